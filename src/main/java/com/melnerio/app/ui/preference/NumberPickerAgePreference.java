package com.melnerio.app.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

import net.simonvt.widget.NumberPicker;

/**
 * Dialog preference for a birthdate, entered with month, day and year pickers and persisted as
 * epoch milliseconds.
 */
public class NumberPickerAgePreference extends NumberPickerPreference {

    private Calendar mBirthdate;
    private Calendar mSavedBirthdate;

    public NumberPickerAgePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * A null date falls back to exactly 18 years before now, the latest year the year picker
     * allows. This must run before the dialog opens, because mBirthdate is only assigned here.
     */
    public void setBirthday(Date birthdate) {
        Calendar cal = Calendar.getInstance();
        if (birthdate != null) {
            cal.setTime(birthdate);
        } else {
            cal.add(Calendar.YEAR, -18);
        }
        mBirthdate = cal;
    }

    private long getBirthday() {
        return mBirthdate.getTimeInMillis();
    }

    @Override
    protected void initalizeNumberPickerForCase() {

        // Varies for each of the custom preferences.
        // Set the min and max number value, then the current values of the number pickers.
        mSavedBirthdate = (Calendar) mBirthdate.clone();
        mNumberPickers[0].setVisibility(View.VISIBLE);
        mNumberPickers[1].setVisibility(View.VISIBLE);
        mNumberPickers[2].setVisibility(View.VISIBLE);
        mNumberPickers[3].setVisibility(View.GONE);
        mNumberPickers[4].setVisibility(View.GONE);

        // MONTH/DATE/YEAR
        mNumberPickers[0].setValue(0);
        // Labels are cleared before the range changes, so the old label array never has to match
        // the new bounds.
        mNumberPickers[0].setDisplayedValues(null);
        // Calendar.MONTH is zero-based (January = 0), so index i maps straight to the i-th label.
        mNumberPickers[0].setMaxValue(11);
        mNumberPickers[0].setMinValue(0);
        mNumberPickers[0].setDisplayedValues(new String[]{"Jan", "Feb", "Mar", "Apr", "May", "June", "July", "Aug", "Sep", "Oct", "Nov", "Dec"});
        mNumberPickers[0].setWrapSelectorWheel(false);

        mNumberPickers[1].setValue(0);
        mNumberPickers[1].setDisplayedValues(null);
        // Days start at 1..31. Once a value changes, the range is narrowed to the chosen month's
        // length, so no day past the month's end is stored.
        mNumberPickers[1].setMaxValue(31);
        mNumberPickers[1].setMinValue(1);
        mNumberPickers[1].setWrapSelectorWheel(false);

        int thisYear = Calendar.getInstance().get(Calendar.YEAR);

        mNumberPickers[2].setValue(0);
        mNumberPickers[2].setDisplayedValues(null);
        // The year range spans 71 years, from 88 to 18 years before the current year.
        mNumberPickers[2].setMaxValue(thisYear - 18);
        mNumberPickers[2].setMinValue(thisYear - 88);
        mNumberPickers[2].setWrapSelectorWheel(false);

        // Values are applied only after all ranges are set, because setValue keeps a value inside
        // the picker's current min and max.
        mNumberPickers[0].setValue(mBirthdate.get(Calendar.MONTH));
        mNumberPickers[1].setValue(mBirthdate.get(Calendar.DAY_OF_MONTH));
        mNumberPickers[2].setValue(mBirthdate.get(Calendar.YEAR));

        // The values are set a second time.
        mNumberPickers[0].setValue(mBirthdate.get(Calendar.MONTH));
        mNumberPickers[1].setValue(mBirthdate.get(Calendar.DAY_OF_MONTH));
        mNumberPickers[2].setValue(mBirthdate.get(Calendar.YEAR));

    }

    @Override
    protected void onNumberPickerValueChanged(NumberPicker picker, int oldVal, int newVal) {
        // updates the values of the viewed values.

        mBirthdate.set(Calendar.DAY_OF_MONTH, 1);
        mBirthdate.set(Calendar.MONTH, mNumberPickers[0].getValue());
        mBirthdate.set(Calendar.YEAR, mNumberPickers[2].getValue());
        int maxDay = mBirthdate.getActualMaximum(Calendar.DAY_OF_MONTH);
        mNumberPickers[1].setMaxValue(maxDay);
        mBirthdate.set(Calendar.DAY_OF_MONTH, Math.min(mNumberPickers[1].getValue(), maxDay));

    }

    @Override
    protected void onNumberPickerDialogClosed(boolean positiveResult) {

        // Cancelling persists nothing and puts back the birthdate the dialog opened with.
        if (positiveResult) {
            persistLong(getBirthday());
            callChangeListener(getBirthday());
        } else {
            mBirthdate = mSavedBirthdate;
        }
    }

}
