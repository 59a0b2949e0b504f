/*
 * Selects male on the step 4 fragment by clearing the female flag and setting the male one, then
 * redraws both buttons through updateGenderButtons.
 */
package com.melnerio.app.activities;

import android.view.View;

class MaleClickListener implements View.OnClickListener {
    final RegisterActivity.RegisterStep4Fragment fragment;

    MaleClickListener(RegisterActivity.RegisterStep4Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        // Clicking the already selected button does nothing, so the choice can be switched but
        // never cleared.
        if (!fragment.mIsMalePressed)
        {
            fragment.mIsFemalePressed = false;
            fragment.mIsMalePressed = true;
            fragment.updateGenderButtons();
        }
    }
}
