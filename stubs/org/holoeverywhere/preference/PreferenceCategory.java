// Stand-in for HoloEverywhere's org.holoeverywhere.preference.PreferenceCategory (not served): a
// header row followed by its preferences.
package org.holoeverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PreferenceCategory extends PreferenceGroup {

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The header is a platform list-separator TextView, so android:layout is ignored; the library
     * inflates that layout.
     */
    @Override
    View getView(ViewGroup parent) {
        TextView header = new TextView(getContext(), null, android.R.attr.listSeparatorTextViewStyle);
        header.setText(getTitle());
        return header;
    }
}
