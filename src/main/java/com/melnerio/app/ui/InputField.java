/*
 * A compound input row that inflates its own layout and shows a value label and a unit label. Both
 * labels can come from XML attributes or from the public setters. Focus listeners go to an inner
 * layout instead of this view. Callers can store a type string and a numeric id on the field and
 * read them back.
 */
package com.melnerio.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melnerio.app.R;

public class InputField extends LinearLayout
{
	private String type;
	/**
	 * It is 0 until setInputId is called; type stays null until setType is called.
	 */
	private long inputId;

	public InputField(Context context)
	{
		super(context);
		
		init(context, null, 0);
	}

	public InputField(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init(context, attrs, 0);
	}

	

	@SuppressLint("NewApi")
	public InputField(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{
		LayoutInflater.from(context).inflate(R.layout.layout_input_field, this, true);
		
		// With the one-argument constructor attrs is null and both reads return null, so the
		// labels keep their layout text.
		final TypedArray tArray = getContext().obtainStyledAttributes(attrs, R.styleable.InputField, defStyle, 0);
		
		String value = tArray.getString(0);
		// In the layout editor preview no attribute values are applied.
		if(!isInEditMode())
		{
			if(value != null)
			{
				setTextValue(value);
			}
		}
		
		String unit = tArray.getString(1);
		if(!isInEditMode())
		{
			if(unit != null)
			{
				setTextUnit(unit);
			}
		}
		
		
		tArray.recycle();
	}
	
	/**
	 * The listener is attached to the inner layout, so its callback receives that child view, not
	 * this InputField. The getter below reads it back from the same child.
	 */
	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener listener)
	{
		findViewById(R.id.linear_layout_input_field).setOnFocusChangeListener(listener);
	}
	
	@Override
	public View.OnFocusChangeListener getOnFocusChangeListener()
	{
		return findViewById(R.id.linear_layout_input_field).getOnFocusChangeListener();
	}
	
	/**
	 * The layout must already be inflated, which init does in every constructor.
	 */
	public void setTextValue(String value)
	{
		FontView fontValue = ((FontView)findViewById(R.id.font_view_input_values));
		fontValue.setText(value);
	}
	
	public void setTextUnit(String unit)
	{
		FontView fontUnit = ((FontView)findViewById(R.id.font_view_input_unit));
		fontUnit.setText(unit);
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public void setInputId(long inputId)
	{
		this.inputId = inputId;
	}
	
	public long getInputId()
	{
		return this.inputId;
	}
}
