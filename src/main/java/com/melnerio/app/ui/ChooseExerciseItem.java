/*
 * A clickable horizontal row for choosing an exercise. It inflates its own child layout, then
 * fills an icon, a title and a subtitle from XML attributes of the ChooseExerciseItem styleable.
 * Each value goes to a child view found by id.
 */
package com.melnerio.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnerio.app.R;

public class ChooseExerciseItem extends LinearLayout
{
	public ChooseExerciseItem(Context context)
	{
		super(context);
		
		init(context, null, 0);
	}

	public ChooseExerciseItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init(context, attrs, 0);
	}

	@SuppressLint("NewApi")
	public ChooseExerciseItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		// The layout is attached to this view, so it must be inflated before the setters below can
		// find their child ids.
		LayoutInflater.from(context).inflate(R.layout.item_choose_workout, this, true);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setClickable(true);
		this.setBackgroundResource(R.drawable.selector_button_overlay);
		
		// attrs is null when the one-argument constructor is used, so every read below returns
		// null and the layout's defaults stay. Indices 0 to 2 are positions in the styleable
		// array.
		final TypedArray tArray = getContext().obtainStyledAttributes(attrs, R.styleable.ChooseExerciseItem, defStyle, 0);
		
		Drawable drawableLeft = tArray.getDrawable(0);
		// In the layout editor preview none of the attributes are applied.
		if(!isInEditMode())
		{
			if(drawableLeft != null)
			{
				setDrawableLeft(drawableLeft);		
			}
		}
		
		String textTitle = tArray.getString(1);
		if(!isInEditMode())
		{
			if(textTitle != null)
			{
				setTextTitle(textTitle);
			}
		}
		
		String textSubTitle = tArray.getString(2);
		if(!isInEditMode())
		{
			if(textSubTitle != null)
			{
				setTextSubtitle(textSubTitle);
			}
		}
		
		// Recycled only after all three reads; the array must not be read afterwards.
		tArray.recycle();
	}
	
	private void setDrawableLeft(Drawable drawableLeft)
	{
		((ImageView)findViewById(R.id.image_view_choose_workout)).setImageDrawable(drawableLeft);
	}
	
	private void setTextTitle(String textTitle)
	{
		((FontView)findViewById(R.id.font_view_choose_exercise_title)).setText(textTitle);
	}
	
	private void setTextSubtitle(String textSubTitle)
	{
		((FontView)findViewById(R.id.font_view_choose_exercise_subtitle)).setText(textSubTitle);
	}
}
