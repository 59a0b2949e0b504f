/*
 * Selects female on the step 4 fragment by clearing the male flag and setting the female one, then
 * redraws both buttons through updateGenderButtons.
 */
package com.melnerio.app.activities;

import android.view.View;

class FemaleClickListener implements View.OnClickListener {
    final RegisterActivity.RegisterStep4Fragment fragment;

    FemaleClickListener(RegisterActivity.RegisterStep4Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        // A click on the button that is already selected changes nothing, so a gender can be
        // switched but not cleared.
        if (!fragment.mIsFemalePressed)
        {
            fragment.mIsMalePressed = false;
            fragment.mIsFemalePressed = true;
            fragment.updateGenderButtons();
        }
    }
}
