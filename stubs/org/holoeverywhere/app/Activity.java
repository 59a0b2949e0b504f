// Stand-in for HoloEverywhere's org.holoeverywhere.app.Activity (not served): an ActionBarSherlock
// fragment activity with HoloEverywhere's getDefaultSharedPreferences().
package org.holoeverywhere.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class Activity extends SherlockFragmentActivity {

    /** The file getPackageName() + "_preferences", where the preferences screens store values. */
    public SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }
}
