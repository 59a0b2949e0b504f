package com.melnerio.app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.utils.FontHelper;

/**
 * TextView that applies the custom font named in its attributes.
 * 
 * @see FontView#FontView(Context)
 * @see FontView#FontView(Context, AttributeSet)
 * @see FontView#FontView(Context, AttributeSet, int)
 */
public class FontView extends TextView {

	/**
	 * Built in code there are no attributes, so the default TextView typeface stays.
	 */
	public 
	FontView(Context context) 
	{
		super(context);
		init(null, 0);
	}

	public
	FontView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(attrs, 0);
	}

	public 
	FontView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * Index 0 of R.styleable.FontView holds a font path handed to FontHelper. With no path, or in
	 * the editor preview, the typeface is left unchanged.
	 */
	private void 
	init(AttributeSet attrs, int defStyle) 
	{
		init(this, attrs, defStyle);
	}

	/** The same for any TextView, such as FontButton and FontEditText. */
	static void 
	init(TextView view, AttributeSet attrs, int defStyle) 
	{
		final TypedArray tArray = view.getContext().obtainStyledAttributes(attrs, R.styleable.FontView, defStyle, 0);
		
		String textFont = tArray.getString(0);
		if(!view.isInEditMode())
		{
			if(textFont != null)
			{
				Typeface customFont = FontHelper.getTypefaceByPath(textFont);
				view.setTypeface(customFont);
			}
		}
		
		// Returns the TypedArray to the pool, so no reads may follow.
		tArray.recycle();
		
	}

}
