/*
 * Toggles the step 4 fragment's shared number picker in weight mode, the only mode in this code
 * that uses all five columns: hundreds, tens and ones digits, a half step, and an lb/kg switch. It
 * shares the open/close logic and mNumberPickerCase with the age and height listeners. When
 * opening, it splits the integer part of mWeight into decimal digits to preload the columns. It
 * sets the half and unit columns from the fraction and from mIsWeightMetric.
 */
package com.melnerio.app.activities;

import android.view.View;

import com.melnerio.app.R;

class WeightClickListener implements View.OnClickListener {
    final RegisterActivity.RegisterStep4Fragment fragment;

    WeightClickListener(RegisterActivity.RegisterStep4Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        fragment.mNumberPickerTitle.setText(R.string.register_set_weight);
        // first toggling, changing
        if (fragment.mNumberPickerCase != null && fragment.mNumberPickerCase != RegisterActivity.RegisterStep4Fragment.PossibleNumberPickerCase.WEIGHT)
        {
            // change height
            // change age
            fragment.mHeightButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
            fragment.mAgeButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
            // Hiding the root makes the visibility check below take the opening branch, so one
            // click switches modes.
            fragment.mNumberPickerRootContainer.setVisibility(View.GONE);
            fragment.mNumberPickerCase = null;
        }
        // we're toggling off the picker view
        if (fragment.mNumberPickerRootContainer.getVisibility() == View.VISIBLE)
        {
            fragment.mNumberPickerRootContainer.setVisibility(View.GONE);
            // Closing keeps mNumberPickerCase at WEIGHT, so the next click here reopens the
            // picker.
            fragment.mWeightButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
        }
        // need to toggle on the picker view
        else
        {
            fragment.mNumberPickerRootContainer.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer1.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer2.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer3.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer4.setVisibility(View.VISIBLE);
            // Columns 4 and 5 are shown here; the age and height listeners hide them again.
            fragment.mNumberPickerContainer5.setVisibility(View.VISIBLE);
            // Populate picker 1
            fragment.mNumberPicker1.setValue(0);
            // Clearing labels before the range changes keeps a previous mode's label array from
            // being matched to this range.
            fragment.mNumberPicker1.setDisplayedValues(null);
            // Three digit columns from 0 to 9, plus the half step, cover weights from 0.0 to
            // 999.5.
            fragment.mNumberPicker1.setMaxValue(9);
            fragment.mNumberPicker1.setMinValue(0);
            fragment.mNumberPicker1.setWrapSelectorWheel(false);
            // Populate picker 2
            fragment.mNumberPicker2.setValue(0);
            fragment.mNumberPicker2.setDisplayedValues(null);
            fragment.mNumberPicker2.setMaxValue(9);
            fragment.mNumberPicker2.setMinValue(0);
            fragment.mNumberPicker2.setWrapSelectorWheel(false);
            // Populate picker 3
            fragment.mNumberPicker3.setValue(0);
            fragment.mNumberPicker3.setDisplayedValues(null);
            fragment.mNumberPicker3.setMaxValue(9);
            fragment.mNumberPicker3.setMinValue(0);
            fragment.mNumberPicker3.setWrapSelectorWheel(false);
            // Populate picker 4
            fragment.mNumberPicker4.setValue(0);
            fragment.mNumberPicker4.setDisplayedValues(null);
            fragment.mNumberPicker4.setMaxValue(1);
            fragment.mNumberPicker4.setMinValue(0);
            // Index 0 is a whole number and index 1 adds a half, as chosen by the fraction test
            // below.
            fragment.mNumberPicker4.setDisplayedValues(new String[]{".0", ".5"});
            fragment.mNumberPicker4.setWrapSelectorWheel(false);
            // Populate picker 5
            fragment.mNumberPicker5.setValue(0);
            fragment.mNumberPicker5.setDisplayedValues(null);
            fragment.mNumberPicker5.setMaxValue(1);
            fragment.mNumberPicker5.setMinValue(0);
            // Index 0 is lb and index 1 is kg, which matches the mIsWeightMetric test below.
            fragment.mNumberPicker5.setDisplayedValues(new String[]{"lb", "kg"});
            fragment.mNumberPicker5.setWrapSelectorWheel(false);
            // Set the currently selected values
            String weightStr = String.valueOf(fragment.mWeight);
            // Keeps only the digits before the decimal point. Example: mWeight 185.5 becomes
            // "185.5" and then "185".
            weightStr = weightStr.substring(0, weightStr.indexOf("."));
            // There is one slot per digit, so the array length equals the number of integer
            // digits.
            int[] weightSplit = new int[weightStr.length()];
            for (int i = 0; i < weightStr.length(); i++)
            {
                // Each character is parsed as a single decimal digit, so "185" gives {1, 8, 5}.
                weightSplit[i] = Integer.valueOf(Character.toString(weightStr.charAt(i)));
            }
            // Pickers 1, 2 and 3 hold the hundreds, tens and ones digits. Example: 85.0 shows 0, 8, 5.
            if (weightSplit.length == 1)
            {
                // A single digit, such as 7 from 7.0, gets two leading zeros and shows 0, 0, 7.
                fragment.mNumberPicker1.setValue(0);
                fragment.mNumberPicker2.setValue(0);
                fragment.mNumberPicker3.setValue(weightSplit[0]);
            }
            else if (weightSplit.length == 2)
            {
                fragment.mNumberPicker1.setValue(0);
                fragment.mNumberPicker2.setValue(weightSplit[0]);
                fragment.mNumberPicker3.setValue(weightSplit[1]);
            }
            else
            {
                // Three or more digits fill the columns from the first three, so 185.5 shows 1, 8,
                // 5.
                fragment.mNumberPicker1.setValue(weightSplit[0]);
                fragment.mNumberPicker2.setValue(weightSplit[1]);
                fragment.mNumberPicker3.setValue(weightSplit[2]);
            }
            // Only an exact half selects .5. For example, 185.5 − 185 = 0.5 gives column 4 index
            // 1, while fractions such as 0.2 or 0.75 show .0.
            if ((fragment.mWeight - (int) fragment.mWeight) != 0.5)
                fragment.mNumberPicker4.setValue(0);
            else
                fragment.mNumberPicker4.setValue(1);
            // This only chooses the unit label; the digits shown are the same in both cases.
            if (fragment.mIsWeightMetric)
                fragment.mNumberPicker5.setValue(1);
            else
                fragment.mNumberPicker5.setValue(0);
            // Set selected state
            fragment.mWeightButton.setBackgroundColor(0x3308ACEC);
            // Set the case variable
            fragment.mNumberPickerCase = RegisterActivity.RegisterStep4Fragment.PossibleNumberPickerCase.WEIGHT;
        }
    }
}
