/*
 * Confirms the fitness level dialog. It stores the seek bar's progress in the fragment's
 * mFitnessLevel, dismisses the dialog, and then submits the answers through postModalAnswers.
 */
package com.melnerio.app.activities;

import android.content.DialogInterface;

import org.holoeverywhere.widget.SeekBar;

class FitnessLevelConfirmListener implements DialogInterface.OnClickListener {
    final RegisterActivity.RegisterStep4Fragment fragment;
    private final SeekBar levelSpinner;

    FitnessLevelConfirmListener(RegisterActivity.RegisterStep4Fragment fragment, SeekBar levelSpinner) {
        this.fragment = fragment;
        this.levelSpinner = levelSpinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        // The level is stored before postModalAnswers runs, so that call sees the chosen value.
        fragment.mFitnessLevel = levelSpinner.getProgress();
        dialog.dismiss();
        fragment.postModalAnswers();
    }
}
