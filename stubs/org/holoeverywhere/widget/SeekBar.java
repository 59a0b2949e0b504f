// Stand-in for HoloEverywhere's org.holoeverywhere.widget.SeekBar (not served): the platform
// SeekBar, inflated from layouts.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SeekBar extends android.widget.SeekBar {

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
