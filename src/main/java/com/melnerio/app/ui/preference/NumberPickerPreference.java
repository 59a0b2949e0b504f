/*
 * Provides the shared dialog for the number-picker preferences: a layout with five pickers, each
 * in its own container, that subclasses set up for their own value. Creating the dialog view binds
 * the pickers and containers, applies the font, gives every picker general defaults and then lets
 * the subclass set ranges, labels and starting values, so subclass settings override the defaults.
 * Every value change and the dialog's close are forwarded to subclass hooks.
 */
package com.melnerio.app.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.melnerio.app.R;
import com.melnerio.app.utils.FontHelper;

import net.simonvt.widget.NumberPicker;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.DialogPreference;

public abstract class NumberPickerPreference extends DialogPreference {

    /**
     * Indexes 0 to 4 match the layout's pickers one to five; the entries stay null until the
     * dialog view is first created.
     */
    protected NumberPicker[] mNumberPickers;
    protected RelativeLayout[] mNumberPickerContainers;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mNumberPickers = new NumberPicker[5];
        mNumberPickerContainers = new RelativeLayout[5];

    }

    @Override
    protected View onCreateDialogView() {
        View v = LayoutInflater.inflate(
                getContext(),
                R.layout.ui_preference_numberpicker_container);

        mNumberPickers[0] = (NumberPicker) v.findViewById(R.id.ui_preference_numberpicker_sliding_one);
        mNumberPickers[1] = (NumberPicker) v.findViewById(R.id.ui_preference_numberpicker_sliding_two);
        mNumberPickers[2] = (NumberPicker) v.findViewById(R.id.ui_preference_numberpicker_sliding_three);
        mNumberPickers[3] = (NumberPicker) v.findViewById(R.id.ui_preference_numberpicker_sliding_four);
        mNumberPickers[4] = (NumberPicker) v.findViewById(R.id.ui_preference_numberpicker_sliding_five);

        mNumberPickerContainers[0] = (RelativeLayout) v.findViewById(R.id.ui_preference_numberpicker_sliding_one_container);
        mNumberPickerContainers[1] = (RelativeLayout) v.findViewById(R.id.ui_preference_numberpicker_sliding_two_container);
        mNumberPickerContainers[2] = (RelativeLayout) v.findViewById(R.id.ui_preference_numberpicker_sliding_three_container);
        mNumberPickerContainers[3] = (RelativeLayout) v.findViewById(R.id.ui_preference_numberpicker_sliding_four_container);
        mNumberPickerContainers[4] = (RelativeLayout) v.findViewById(R.id.ui_preference_numberpicker_sliding_five_container);

        setFonts();

        // General defaults come first so that the ranges, labels and values set in the next call
        // take precedence.
        initalizeNumberPickers();

        initalizeNumberPickerForCase();

        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The superclass handling runs before the subclass hook persists or restores its value.
        super.onDialogClosed(positiveResult);

        onNumberPickerDialogClosed(positiveResult);

    }

    // Set the custom font for the number pickers.
    protected void setFonts() {

        FontHelper fontUtil = FontHelper.getInstance(getContext());

        for (int numPickerIndex = 0; numPickerIndex < mNumberPickers.length; numPickerIndex++) {
            mNumberPickers[numPickerIndex].setBoldTypeface(fontUtil.getFont());
            mNumberPickers[numPickerIndex].setRegularTypeface(fontUtil.getFont());
        }
    }

    // Set the general properties for the numbers pickers used.
    protected void initalizeNumberPickers() {

        // Every picker, hidden ones included, starts at 0 to 9 without wrapping and with typed
        // input disabled, and reports changes to the shared listener.
        for (int numPickerIndex = 0; numPickerIndex < mNumberPickers.length; numPickerIndex++) {

            mNumberPickers[numPickerIndex].setMaxValue(9);
            mNumberPickers[numPickerIndex].setMinValue(0);
            mNumberPickers[numPickerIndex].setWrapSelectorWheel(false);
            mNumberPickers[numPickerIndex].setInputControlsEnabled(false);
            mNumberPickers[numPickerIndex].setSelectionDivider(
                    getContext().getResources().getDrawable(R.drawable.np_numberpicker_selection_divider));
            mNumberPickers[numPickerIndex].setOnValueChangedListener(onNumberPickerValueChangeListener);

        }

    }

    /**
     * Routes changes from all five pickers to one subclass hook, which gets the picker itself so
     * it can tell them apart.
     */
    private NumberPicker.OnValueChangeListener onNumberPickerValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            onNumberPickerValueChanged(picker, oldVal, newVal);
        }

    };

    /**
     * Runs on each dialog creation after the defaults; the subclasses here set visibility, ranges
     * and values and save the current value for a later cancel.
     */
    protected abstract void initalizeNumberPickerForCase();

    protected abstract void onNumberPickerValueChanged(NumberPicker picker, int oldVal, int newVal);

    /**
     * Receives whether the dialog was confirmed; the subclasses here persist on true and restore
     * their saved value on false.
     */
    protected abstract void onNumberPickerDialogClosed(boolean positiveResult);

}
