// Stand-in for HoloEverywhere's org.holoeverywhere.preference.PreferenceScreen (not served): the
// root of a preferences XML; a nested one is a row that opens its preferences in a dialog, titled
// with the screen's title and the icon set by setActionbarIcon.
package org.holoeverywhere.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ListView;

public class PreferenceScreen extends PreferenceGroup {

    private int mActionbarIcon;

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActionbarIcon(int iconResId) {
        mActionbarIcon = iconResId;
    }

    @Override
    void onClick() {
        final PreferenceFragment.Rows rows = new PreferenceFragment.Rows(this);
        ListView list = new ListView(getContext());
        list.setAdapter(rows);
        list.setOnItemClickListener(rows);
        if (mFragment != null) mFragment.mRows.add(rows);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setIcon(mActionbarIcon)
                .setView(list)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (mFragment != null) mFragment.mRows.remove(rows);
            }
        });
        dialog.show();
    }
}
