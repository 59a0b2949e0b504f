package com.melnerio.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.melnerio.app.R;
import com.melnerio.app.utils.FontHelper;

/**
 * EditText that applies the custom font named in its attributes, as {@link FontView} does.
 */
public class FontEditText extends EditText {

	public FontEditText(Context context)
	{
		super(context);
		init(null, 0);
	}

	public FontEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs, 0);
	}

	public FontEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Index 0 of R.styleable.FontView holds a font path handed to FontHelper. With no path, or in
	 * the editor preview, the typeface is left unchanged.
	 */
	private void init(AttributeSet attrs, int defStyle)
	{
		final TypedArray tArray = getContext().obtainStyledAttributes(attrs, R.styleable.FontView, defStyle, 0);

		String textFont = tArray.getString(0);
		if(!isInEditMode())
		{
			if(textFont != null)
			{
				Typeface customFont = FontHelper.getTypefaceByPath(textFont);
				this.setTypeface(customFont);
			}
		}

		tArray.recycle();
	}
}
