/*
 * Sends every value change from a picker to the step 4 fragment's figureOutNumberPickerChange. The
 * picker and its old and new values are not passed on.
 */
package com.melnerio.app.activities;

import net.simonvt.widget.NumberPicker;

class NumberPickerChangeListener implements NumberPicker.OnValueChangeListener {
    final RegisterActivity.RegisterStep4Fragment fragment;

    NumberPickerChangeListener(RegisterActivity.RegisterStep4Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
    {
        fragment.figureOutNumberPickerChange();
    }
}
