package com.melnerio.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that applies the custom font named in its attributes, as {@link FontView} does.
 */
public class FontButton extends Button {

	public FontButton(Context context)
	{
		super(context);
		FontView.init(this, null, 0);
	}

	public FontButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		FontView.init(this, attrs, 0);
	}

	public FontButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		FontView.init(this, attrs, defStyle);
	}
}
