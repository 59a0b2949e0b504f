package com.melnerio.app.activities;

import android.view.View;

/**
 * Sends the Step 1 fragment's newsletter choice to RegisterActivity, then starts Facebook sign-up.
 * The hosting activity must be a RegisterActivity.
 */
class FacebookButtonClickListener implements View.OnClickListener
{
    final RegisterActivity.RegisterStep1Fragment fragment;

    FacebookButtonClickListener(RegisterActivity.RegisterStep1Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        // pass the news setting to the main register activity
        ((RegisterActivity) fragment.getActivity()).setNewsSetting(fragment.mNewsToggle.isChecked());
        // trigger fb register
        ((RegisterActivity) fragment.getActivity()).showRegisterByFb();
    }
}
