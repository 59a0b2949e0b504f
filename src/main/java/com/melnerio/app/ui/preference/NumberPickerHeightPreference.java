/*
 * Edits a height through the shared five-picker dialog, showing either feet and inches or metres
 * and centimetres, with the third picker choosing the unit. Opening the dialog snapshots both
 * stored heights and loads the pickers from the inch value. Every picker change rewrites the field
 * that matches the chosen unit and zeroes the other one. On confirm the height is persisted and
 * reported in inches, converted from centimetres when only those are set; on cancel the snapshot
 * is put back.
 */
package com.melnerio.app.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.simonvt.widget.NumberPicker;

public class NumberPickerHeightPreference extends NumberPickerPreference {

    /**
     * Height in inches, zeroed by a picker change while metric is chosen, so a nonzero value marks
     * the imperial reading as the current one.
     */
    private double mHeightInches;
    /**
     * Whole centimetres built from the metric pickers, zeroed by a picker change while imperial is
     * chosen.
     */
    private double mHeightCentimeters;
    /**
     * Only picks the unit the dialog opens with; picker changes do not update this flag.
     */
    private boolean mIsMetric;
    private double mSavedHeightInches;
    private double mSavedHeightCentimeters;

    public NumberPickerHeightPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeightCentimeters = 0.0;
    }

    public void setHeight(double heightIn) {
        mHeightInches = heightIn;
    }

    public void setMetric(boolean metricIn) {
        mIsMetric = metricIn;
    }

    /**
     * Returns inches; when only centimetres are set they are converted and rounded, e.g. 178 cm ×
     * 0.393701 = 70.08, stored back as 70 in.
     */
    private double getHeight() {
        if ((mHeightInches == 0.0) && (mHeightCentimeters != 0.0))
            mHeightInches = Math.round(mHeightCentimeters * 0.393701);

        return mHeightInches;
    }

    @Override
    protected void initalizeNumberPickerForCase() {

        // Varies for each of the custom preferences.
        // Set the min and max number value, then the current values of the number pickers.
        mSavedHeightInches = mHeightInches;
        mSavedHeightCentimeters = mHeightCentimeters;
        mNumberPickers[0].setVisibility(View.VISIBLE);
        mNumberPickers[1].setVisibility(View.VISIBLE);
        mNumberPickers[2].setVisibility(View.VISIBLE);
        mNumberPickers[3].setVisibility(View.GONE);
        mNumberPickers[4].setVisibility(View.GONE);

        mNumberPickers[0].setValue(0);
        mNumberPickers[0].setDisplayedValues(null);
        mNumberPickers[0].setMaxValue(7);
        mNumberPickers[0].setMinValue(0);
        mNumberPickers[0].setDisplayedValues(new String[]{"0'", "1'", "2'", "3'", "4'", "5'", "6'", "7'"});
        mNumberPickers[0].setWrapSelectorWheel(false);

        mNumberPickers[1].setValue(0);
        mNumberPickers[1].setDisplayedValues(null);
        mNumberPickers[1].setMaxValue(11);
        mNumberPickers[1].setMinValue(0);
        mNumberPickers[1].setWrapSelectorWheel(false);

        mNumberPickers[2].setValue(0);
        mNumberPickers[2].setDisplayedValues(null);
        mNumberPickers[2].setMaxValue(1);
        mNumberPickers[2].setMinValue(0);
        mNumberPickers[2].setDisplayedValues(new String[]{"ft/in", "m/cm"});
        mNumberPickers[2].setWrapSelectorWheel(false);

        mNumberPickers[2].setValue(!mIsMetric ? 0 : 1);

        if (!mIsMetric) {
            // For example, 70.4 in rounds to 70 in, giving 5 ft and 10 in.
            int totalInches = (int) Math.round(mHeightInches);
            int feet = totalInches / 12;
            int inches = totalInches - (feet * 12);

            mNumberPickers[0].setValue(feet);
            mNumberPickers[1].setValue(inches);
        } else {

            // In metric the first picker shows plain metres 0 to 7 and the second centimetres 0 to
            // 99, but the start value still comes from the inch field, e.g. 70 in × 2.54 = 177.8,
            // rounded to 178 cm, giving 1 m and 78 cm.
            mNumberPickers[0].setDisplayedValues(null);
            mNumberPickers[1].setMaxValue(99);

            int heightCm = (int) Math.round(mHeightInches * 2.54);
            int meters = heightCm / 100;

            mNumberPickers[0].setValue(meters);
            mNumberPickers[1].setValue(heightCm - (meters * 100));
        }

    }

    @Override
    protected void onNumberPickerValueChanged(NumberPicker picker, int oldVal, int newVal) {
        // updates the values of the viewed values.

        boolean isMetric = mNumberPickers[2].getValue() == 1 ? true : false;

        // When the unit changes, the shown values are converted to the new unit.
        int convertedFirst = -1;
        int convertedSecond = 0;
        // Only a change on the unit picker converts; otherwise convertedFirst stays -1 and the
        // current readings are kept. To metric, 5 ft 10 in = 70 in → 177.8 → 178 cm → 1 m 78 cm;
        // back to imperial, 178 cm × 0.393701 = 70.08 → 70 in → 5 ft 10 in.
        if (picker == mNumberPickers[2] && oldVal != newVal) {
            if (isMetric) {
                int heightCm = (int) Math.round((mNumberPickers[0].getValue() * 12 + mNumberPickers[1].getValue()) * 2.54);
                convertedFirst = heightCm / 100;
                convertedSecond = heightCm - (convertedFirst * 100);
            } else {
                int totalInches = (int) Math.round((mNumberPickers[0].getValue() * 100 + mNumberPickers[1].getValue()) * 0.393701);
                convertedFirst = totalInches / 12;
                convertedSecond = totalInches - (convertedFirst * 12);
            }
        }

        if (isMetric) {
            mNumberPickers[0].setDisplayedValues(null);
            mNumberPickers[1].setMaxValue(99);
            mHeightInches = 0.0;
        } else {
            mNumberPickers[0].setDisplayedValues(new String[]{"0'", "1'", "2'", "3'", "4'", "5'", "6'", "7'"});
            // A centimetre reading above 11 left on the second picker is clamped to the inch range
            // before its maximum shrinks to 11.
            if (mNumberPickers[1].getValue() > 11) {
                mNumberPickers[1].setValue(11);
            }
            mNumberPickers[1].setMaxValue(11);
            mHeightCentimeters = 0.0;
        }

        // Converted values are applied only after the ranges above are set, so 78 cm fits the 0 to
        // 99 range and inches fit 0 to 11.
        if (convertedFirst >= 0) {
            mNumberPickers[0].setValue(convertedFirst);
            mNumberPickers[1].setValue(convertedSecond);
        }

        // Reset and restore the value of the first number picker.
        int firstNumPickerVal = mNumberPickers[0].getValue();
        mNumberPickers[0].setValue(0);
        mNumberPickers[0].setValue(firstNumPickerVal);

        if (isMetric) {
            // The stored value is rebuilt from the pickers in the chosen unit, e.g. 1 m and 78 cm
            // give 178 cm, and 5 ft and 10 in give 70 in.
            int hundredsBase = (mNumberPickers[0].getValue() * 100);
            mHeightCentimeters = hundredsBase + mNumberPickers[1].getValue();
        } else {
            int feetBase = (mNumberPickers[0].getValue() * 12);
            mHeightInches = feetBase + mNumberPickers[1].getValue();
        }

    }

    @Override
    protected void onNumberPickerDialogClosed(boolean positiveResult) {

        // Persists the height as a float in inches and passes the double to the change listener;
        // cancelling puts back both fields saved when the dialog opened.
        if (positiveResult) {
            persistFloat((float) getHeight());
            callChangeListener(getHeight());
        } else {
            mHeightInches = mSavedHeightInches;
            mHeightCentimeters = mSavedHeightCentimeters;
        }
    }

}
