// Stand-in for HoloEverywhere's org.holoeverywhere.widget.Switch (not served): the platform Switch
// (isChecked, setSwitchTypeface), inflated from layouts.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
