/*
 * Dismisses its dialog and opens the fragment's gym dialog. Unlike the other two gym answer
 * listeners here, it leaves mHasGymAccess as it is.
 */
package com.melnerio.app.activities;

import android.content.DialogInterface;

class GymNoListener implements DialogInterface.OnClickListener {
    final RegisterActivity.RegisterStep4Fragment fragment;

    GymNoListener(RegisterActivity.RegisterStep4Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        dialog.dismiss();
        // move on to gym dialog
        fragment.showGymDialog();
    }
}
