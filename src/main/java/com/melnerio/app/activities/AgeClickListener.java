/*
 * Toggles the step 4 fragment's shared number picker in age mode: month, day and year columns
 * filled from the stored birthdate. The fragment's mNumberPickerCase records which of age, height
 * or weight owns the picker, and the height and weight listeners follow the same pattern. A click
 * on another mode's button resets that mode's state first and then opens age at once.
 */
package com.melnerio.app.activities;

import android.view.View;

import com.melnerio.app.R;

import java.util.Calendar;

class AgeClickListener implements View.OnClickListener
{
    final RegisterActivity.RegisterStep4Fragment fragment;

    AgeClickListener(RegisterActivity.RegisterStep4Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        // The title is set on every click, including one that closes the picker.
        fragment.mNumberPickerTitle.setText(R.string.register_set_age);
        // first toggling, changing
        if (fragment.mNumberPickerCase != null && fragment.mNumberPickerCase != RegisterActivity.RegisterStep4Fragment.PossibleNumberPickerCase.AGE)
        {
            // change height
            // change weight
            fragment.mHeightButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
            fragment.mWeightButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
            // Hiding the root here makes the visibility check below see GONE, so switching from
            // height or weight opens the age picker in one click instead of closing it.
            fragment.mNumberPickerRootContainer.setVisibility(View.GONE);
            fragment.mNumberPickerCase = null;
        }
        // we're toggling off the picker view
        if (fragment.mNumberPickerRootContainer.getVisibility() == View.VISIBLE)
        {
            // Closing leaves mNumberPickerCase at AGE, so the next click here finds the root GONE
            // and reopens the picker.
            fragment.mNumberPickerRootContainer.setVisibility(View.GONE);
            fragment.mAgeButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
        }
        // need to toggle on the picker view
        else
        {
            fragment.mNumberPickerRootContainer.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer1.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer2.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer3.setVisibility(View.VISIBLE);
            // Age uses three columns; in this code only the weight mode shows containers 4 and 5.
            fragment.mNumberPickerContainer4.setVisibility(View.GONE);
            fragment.mNumberPickerContainer5.setVisibility(View.GONE);
            // Populate picker 1
            fragment.mNumberPicker1.setValue(0);
            // Labels from a previous mode are cleared before the range changes, so an old label
            // array is never matched against the new range.
            fragment.mNumberPicker1.setDisplayedValues(null);
            fragment.mNumberPicker1.setMaxValue(11);
            fragment.mNumberPicker1.setMinValue(0);
            // Index 0 is Jan, which matches Calendar.MONTH, since it also counts from 0.
            fragment.mNumberPicker1.setDisplayedValues(new String[]{"Jan", "Feb", "Mar", "Apr", "May", "June", "July", "Aug", "Sep", "Oct", "Nov", "Dec"});
            fragment.mNumberPicker1.setWrapSelectorWheel(false);
            // Populate picker 2
            fragment.mNumberPicker2.setValue(0);
            fragment.mNumberPicker2.setDisplayedValues(null);
            fragment.mNumberPicker2.setMaxValue(31);
            fragment.mNumberPicker2.setMinValue(1);
            fragment.mNumberPicker2.setWrapSelectorWheel(false);
            // Populate picker 3
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            fragment.mNumberPicker3.setValue(0);
            fragment.mNumberPicker3.setDisplayedValues(null);
            // For a current year Y the years run from Y − 88 to Y − 18, which is 71 choices, so
            // only ages from 18 to 88 in whole years can be picked.
            fragment.mNumberPicker3.setMaxValue(thisYear - 18);
            fragment.mNumberPicker3.setMinValue(thisYear - 88);
            fragment.mNumberPicker3.setWrapSelectorWheel(false);
            // Set the currently selected values
            fragment.mNumberPicker1.setValue(fragment.mBirthdate.get(Calendar.MONTH));
            fragment.mNumberPicker2.setValue(fragment.mBirthdate.get(Calendar.DAY_OF_MONTH));
            fragment.mNumberPicker3.setValue(fragment.mBirthdate.get(Calendar.YEAR));
            // Set selected state
            fragment.mAgeButton.setBackgroundColor(0x3308ACEC);
            // Set the case variable
            fragment.mNumberPickerCase = RegisterActivity.RegisterStep4Fragment.PossibleNumberPickerCase.AGE;
        }
    }
}
