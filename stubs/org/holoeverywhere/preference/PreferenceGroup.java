// Stand-in for HoloEverywhere's org.holoeverywhere.preference.PreferenceGroup (not served): the
// preferences nested in a PreferenceScreen or PreferenceCategory of a preferences XML.
package org.holoeverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PreferenceGroup extends Preference {

    final List<Preference> mPreferences = new ArrayList<Preference>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addPreference(Preference preference) {
        mPreferences.add(preference);
    }

    public boolean removePreference(Preference preference) {
        boolean removed = mPreferences.remove(preference);
        notifyChanged();
        return removed;
    }

    /** The preference with this android:key, searched in nested groups too. */
    Preference findPreference(CharSequence key) {
        for (Preference preference : mPreferences) {
            if (key.toString().equals(preference.getKey())) return preference;
            if (preference instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) preference).findPreference(key);
                if (found != null) return found;
            }
        }
        return null;
    }
}
