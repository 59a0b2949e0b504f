// Stand-in for HoloEverywhere's org.holoeverywhere.LayoutInflater (not served): the static inflate
// the app calls, on the platform's LayoutInflater.
package org.holoeverywhere;

import android.content.Context;
import android.view.View;

public final class LayoutInflater {

    public static View inflate(Context context, int layout) {
        return android.view.LayoutInflater.from(context).inflate(layout, null);
    }
}
