package com.melnerio.app.activities;

import android.view.View;

/**
 * Sends the Step 1 fragment's newsletter choice to RegisterActivity, then opens the email sign-up
 * screen. The hosting activity must be a RegisterActivity.
 */
class EmailButtonClickListener implements View.OnClickListener
{
    final RegisterActivity.RegisterStep1Fragment fragment;

    EmailButtonClickListener(RegisterActivity.RegisterStep1Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        // pass the news setting to the main register activity
        ((RegisterActivity) fragment.getActivity()).setNewsSetting(fragment.mNewsToggle.isChecked());
        // Swap out to register with email fragment
        ((RegisterActivity) fragment.getActivity()).showRegisterByEmail();
    }
}
