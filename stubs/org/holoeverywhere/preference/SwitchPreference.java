// Stand-in for HoloEverywhere's org.holoeverywhere.preference.SwitchPreference (not served): an
// on/off value shown with a switch; a click on the row toggles it.
package org.holoeverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

public class SwitchPreference extends Preference {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Android's TwoStatePreference.setChecked also keeps the value in a field and calls
     * notifyChanged when it changes; this stub only passes it to persist.
     */
    public void setChecked(boolean checked) {
        persist(checked);
    }

    private boolean isChecked() {
        Object value = getPersisted();
        if (value == null) value = mDefaultValue;
        return value != null && Boolean.parseBoolean(value.toString());
    }

    @Override
    void onClick() {
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    View getView(ViewGroup parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(super.getView(parent), new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        Switch toggle = new Switch(getContext());
        toggle.setChecked(isChecked());
        toggle.setClickable(false);
        toggle.setFocusable(false);
        row.addView(toggle);
        return row;
    }
}
