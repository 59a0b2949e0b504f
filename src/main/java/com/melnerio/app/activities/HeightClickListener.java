/*
 * Toggles the step 4 fragment's shared number picker in height mode, with columns for the whole
 * unit, the remainder, and a ft/in or m/cm switch. It shares mNumberPickerCase and the open/close
 * logic with the age and weight listeners. It preloads the columns from mHeightInches or
 * mHeightCentimeters, whichever is non-zero, checking inches first.
 */
package com.melnerio.app.activities;

import android.view.View;

import com.melnerio.app.R;

class HeightClickListener implements View.OnClickListener
{
    final RegisterActivity.RegisterStep4Fragment fragment;

    HeightClickListener(RegisterActivity.RegisterStep4Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        fragment.mNumberPickerTitle.setText(R.string.register_set_height);
        // first toggling, changing
        if (fragment.mNumberPickerCase != null && fragment.mNumberPickerCase != RegisterActivity.RegisterStep4Fragment.PossibleNumberPickerCase.HEIGHT)
        {
            // change age
            // change weight
            fragment.mAgeButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
            fragment.mWeightButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
            // Hiding the root lets the visibility check below fall through to the opening branch,
            // so switching from another mode opens height straight away.
            fragment.mNumberPickerRootContainer.setVisibility(View.GONE);
            fragment.mNumberPickerCase = null;
        }
        // we're toggling off the picker view
        if (fragment.mNumberPickerRootContainer.getVisibility() == View.VISIBLE)
        {
            fragment.mNumberPickerRootContainer.setVisibility(View.GONE);
            // mNumberPickerCase stays HEIGHT after closing, so the next click here reopens the
            // picker.
            fragment.mHeightButton.setBackgroundResource(R.drawable.background_empty_hover_blue);
        }
        // need to toggle on the picker view
        else
        {
            fragment.mNumberPickerRootContainer.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer1.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer2.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer3.setVisibility(View.VISIBLE);
            fragment.mNumberPickerContainer4.setVisibility(View.GONE);
            fragment.mNumberPickerContainer5.setVisibility(View.GONE);
            // Populate picker 1
            fragment.mNumberPicker1.setValue(0);
            // Old labels are dropped before the range is set, so another mode's label array is not
            // matched to this range.
            fragment.mNumberPicker1.setDisplayedValues(null);
            // Feet run from 0 to 7.
            fragment.mNumberPicker1.setMaxValue(7);
            fragment.mNumberPicker1.setMinValue(0);
            fragment.mNumberPicker1.setDisplayedValues(new String[]{"0'", "1'", "2'", "3'", "4'", "5'", "6'", "7'"});
            fragment.mNumberPicker1.setWrapSelectorWheel(false);
            // Populate picker 2
            fragment.mNumberPicker2.setValue(0);
            fragment.mNumberPicker2.setDisplayedValues(null);
            // Inches run from 0 to 11; the centimetre branch below widens this column.
            fragment.mNumberPicker2.setMaxValue(11);
            fragment.mNumberPicker2.setMinValue(0);
            fragment.mNumberPicker2.setWrapSelectorWheel(false);
            // Populate picker 3
            fragment.mNumberPicker3.setValue(0);
            fragment.mNumberPicker3.setDisplayedValues(null);
            fragment.mNumberPicker3.setMaxValue(1);
            fragment.mNumberPicker3.setMinValue(0);
            // Index 0 means ft/in and index 1 means m/cm, which is the order the branches below
            // rely on.
            fragment.mNumberPicker3.setDisplayedValues(new String[]{"ft/in", "m/cm"});
            fragment.mNumberPicker3.setWrapSelectorWheel(false);
            // Set the currently selected values
            if (fragment.mHeightInches != 0)
            {
                // Inches take priority when both heights are stored; when neither is stored, the
                // columns stay at 0' 0 in ft/in.
                fragment.mNumberPicker3.setValue(0);
                // Example: 70 inches gives 70 / 12 = 5 feet, shown as 5', and 70 − 60 = 10 in
                // column 2.
                int feet = fragment.mHeightInches / 12;
                fragment.mNumberPicker1.setValue(feet);
                fragment.mNumberPicker2.setValue(fragment.mHeightInches - (feet * 12));
            }
            else if (fragment.mHeightCentimeters != 0)
            {
                // For metric, column 1 drops its foot labels and shows a plain number, still
                // within 0 to 7, and column 2 widens to 0 to 99 for centimetres.
                fragment.mNumberPicker3.setValue(1);
                // Populate picker 1
                fragment.mNumberPicker1.setDisplayedValues(null);
                // Populate picker 2
                fragment.mNumberPicker2.setMaxValue(99);
                // Example: 183 cm gives 183 / 100 = 1 meter and 183 − 100 = 83 centimetres.
                int meters = fragment.mHeightCentimeters / 100;
                fragment.mNumberPicker1.setValue(meters);
                fragment.mNumberPicker2.setValue(fragment.mHeightCentimeters - (meters * 100));
            }
            // Set selected state
            fragment.mHeightButton.setBackgroundColor(0x3308ACEC);
            // Set the case variable
            fragment.mNumberPickerCase = RegisterActivity.RegisterStep4Fragment.PossibleNumberPickerCase.HEIGHT;
        }
    }
}
