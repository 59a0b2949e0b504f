// Stand-in for HoloEverywhere's org.holoeverywhere.preference.ListPreference (not served): a
// value chosen from a single-choice list dialog (android:entries shown, android:entryValues
// stored).
package org.holoeverywhere.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class ListPreference extends DialogPreference {

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private int mClickedIndex;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        int entries = attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
        if (entries != 0) mEntries = context.getResources().getTextArray(entries);
        int entryValues = attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0);
        if (entryValues != 0) mEntryValues = context.getResources().getTextArray(entryValues);
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    @Override
    void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Null entries or entryValues throw nothing here; the library throws IllegalStateException
        // when it prepares the dialog.
        Object value = getPersisted();
        if (value == null) value = mDefaultValue;
        int checked = -1;
        for (int i = 0; mEntryValues != null && i < mEntryValues.length; i++) {
            if (mEntryValues[i].toString().equals(String.valueOf(value))) checked = i;
        }

        mClickedIndex = -1;
        builder.setSingleChoiceItems(mEntries, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mClickedIndex = which;
                mWhichButtonClicked = DialogInterface.BUTTON_POSITIVE;
                dialog.dismiss();
            }
        });
        // A choice in the list closes the dialog, so there is no positive button.
        builder.setPositiveButton((CharSequence) null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && mClickedIndex >= 0 && mEntryValues != null) {
            String value = mEntryValues[mClickedIndex].toString();
            if (callChangeListener(value)) {
                persist(value);
            }
        }
    }
}
