/*
 * Forwards a click to shareBadgeToTwitter on the step 5 fragment's hosting activity, which must be
 * a RegisterActivity for the cast to succeed.
 */
package com.melnerio.app.activities;

import android.view.View;

class ShareTwitterClickListener implements View.OnClickListener {
    final RegisterActivity.RegisterStep5Fragment fragment;

    ShareTwitterClickListener(RegisterActivity.RegisterStep5Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        ((RegisterActivity) fragment.getActivity()).shareBadgeToTwitter();
    }
}
