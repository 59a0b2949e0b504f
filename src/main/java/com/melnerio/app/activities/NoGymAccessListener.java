/*
 * Records that the user has no gym access by setting mHasGymAccess to false, then closes the
 * dialog and continues to the fitness level dialog, like the yes path.
 */
package com.melnerio.app.activities;

import android.content.DialogInterface;

class NoGymAccessListener implements DialogInterface.OnClickListener {
    final RegisterActivity.RegisterStep4Fragment fragment;

    NoGymAccessListener(RegisterActivity.RegisterStep4Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        fragment.mHasGymAccess = false;
        dialog.dismiss();
        // move on to fitness level dialog
        fragment.showFitnessLevelDialog();
    }
}
