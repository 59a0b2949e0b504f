/*
 * A plain LinearLayout subclass. Its three standard constructors let it be built from code or
 * inflated from XML, and it adds a setWorkout hook.
 */
package com.melnerio.app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExerciseLayout extends LinearLayout
{

	public ExerciseLayout(Context context)
	{
		super(context);
	}

	public ExerciseLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The three-argument LinearLayout constructor exists only from API 11 onward.
	 */
	@TargetApi(11)
	public ExerciseLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setWorkout(final long workoutId)
	{
		
	}

}
