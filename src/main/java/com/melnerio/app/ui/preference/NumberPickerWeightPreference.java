/*
 * Edits a weight from three whole digits, a half step and a unit flag: pickers 0 to 2 are
 * hundreds, tens and ones, picker 3 adds .0 or .5, and picker 4 chooses lb or kg. Opening the
 * dialog snapshots the weight and unit and splits the whole part of the weight into digits for the
 * pickers. Every change recomputes the weight from all pickers without converting between units,
 * so switching lb to kg keeps the same number. Confirming persists the number and notifies the
 * listener; cancelling restores both saved values.
 */
package com.melnerio.app.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.simonvt.widget.NumberPicker;

public class NumberPickerWeightPreference extends NumberPickerPreference {

	private double mWeight;
	private boolean mIsMetric;
	private double mSavedWeight;
	private boolean mSavedIsMetric;
	
	public NumberPickerWeightPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public void setWeight(double weightIn) {
		mWeight = weightIn;
	}
	
	public void setMetric(boolean metricIn) {
		mIsMetric = metricIn;
	}
	
	private double getWeight() {
		return mWeight;
	}
	
	public boolean getIsWeightMetric() {
		return mIsMetric;
	}
	
	
    @Override
    protected void initalizeNumberPickerForCase(){
    	
    	// Varies for each of the custom preferences. 
        // Set the min and max number value, then the current values of the number pickers.
    	
    	mSavedWeight = mWeight;
    	mSavedIsMetric = mIsMetric;
    	
    	// All five containers are shown; only the three digit pickers get 0 to 9 here, and the
    	// last two get their own two-value ranges below.
    	for (int numberPickerIndex = 0; numberPickerIndex < mNumberPickers.length; numberPickerIndex++) {
    		
    		mNumberPickerContainers[numberPickerIndex].setVisibility(View.VISIBLE);
    		
    		if (numberPickerIndex <= 2) {
    			
    			mNumberPickers[numberPickerIndex].setValue(0);
    	        mNumberPickers[numberPickerIndex].setDisplayedValues(null);
    	        mNumberPickers[numberPickerIndex].setMaxValue(9);
    	        mNumberPickers[numberPickerIndex].setMinValue(0);    	        
    	        mNumberPickers[numberPickerIndex].setWrapSelectorWheel(false);
    	        
    		}
    		
    	}
    	
        mNumberPickers[3].setValue(0);
        mNumberPickers[3].setDisplayedValues(null);
        mNumberPickers[3].setMaxValue(1);
        mNumberPickers[3].setMinValue(0);   
        mNumberPickers[3].setDisplayedValues(new String[] { ".0", ".5" });
        mNumberPickers[3].setWrapSelectorWheel(false);
        
        mNumberPickers[4].setValue(0);
        mNumberPickers[4].setDisplayedValues(null);
        mNumberPickers[4].setMaxValue(1);
        mNumberPickers[4].setMinValue(0);   
        mNumberPickers[4].setDisplayedValues(new String[] { "lb", "kg" });
        mNumberPickers[4].setWrapSelectorWheel(false);
        
        String weightStr = String.valueOf(mWeight);

        // Strip off the decimal point and the fraction
        weightStr = weightStr.substring(0, weightStr.indexOf("."));

        int weightSplit[] = new int[weightStr.length()];

        for (int charIndex = 0; charIndex < weightStr.length(); charIndex++) {
            weightSplit[charIndex] = Integer.valueOf(Character.toString(weightStr.charAt(charIndex)));
        }

        // Pickers 0, 1 and 2 hold the hundreds, tens and ones digits
        if (weightSplit.length == 1) {
            mNumberPickers[0].setValue(0);
            mNumberPickers[1].setValue(0);
            mNumberPickers[2].setValue(weightSplit[0]);
        } else if (weightSplit.length == 2) {
            mNumberPickers[0].setValue(0);
            mNumberPickers[1].setValue(weightSplit[0]);
            mNumberPickers[2].setValue(weightSplit[1]);
        } else {
            mNumberPickers[0].setValue(weightSplit[0]);
            mNumberPickers[1].setValue(weightSplit[1]);
            mNumberPickers[2].setValue(weightSplit[2]);
        }

        // Only a fractional part of exactly 0.5 selects .5; any other fraction, e.g. 150.3, shows
        // as .0.
        double halfPoundTest = mWeight - ((int) mWeight);

        if (halfPoundTest != 0.5) {
            mNumberPickers[3].setValue(0);
        } else {
            mNumberPickers[3].setValue(1);
        }

        mNumberPickers[4].setValue(!mIsMetric ? 0 : 1); 
        
    }

    @Override
    protected void onNumberPickerValueChanged(NumberPicker picker, int oldVal, int newVal){
        // updates the values of the viewed values. 	
    	 
    	 mWeight = 0.0;
    	 
    	 // The weight is rebuilt from every picker on any change, e.g. digits 1, 7, 2 with .5 give
    	 // 172.5, so values run from 0 to 999.5.
    	 mWeight = mWeight + (mNumberPickers[0].getValue() * 100.0);
    	 mWeight = mWeight + (mNumberPickers[1].getValue() * 10.0);
    	 mWeight = mWeight + (mNumberPickers[2].getValue()) * 1.0;
    	 mWeight = mWeight + (mNumberPickers[3].getValue() == 1 ? 0.5 : 0.0);

    	 // The unit flag follows picker 4 and is what getIsWeightMetric returns; the number itself
    	 // is not converted.
    	 mIsMetric = mNumberPickers[4].getValue() == 1 ? true : false;
    	
    }
   
    @Override
    protected void onNumberPickerDialogClosed(boolean positiveResult){
           
		// Persists the weight as a float and passes the double to the change listener; cancelling
		// restores the weight and unit saved when the dialog opened.
		if (positiveResult) { 
			persistFloat((float) getWeight());
			callChangeListener(getWeight());
        } else {
			mWeight = mSavedWeight;
			mIsMetric = mSavedIsMetric;
        }
            
    }

}
