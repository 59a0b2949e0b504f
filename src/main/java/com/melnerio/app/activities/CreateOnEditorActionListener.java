/*
 * Runs the step 2 email fragment's create action when the soft keyboard's Go key is pressed.
 */
package com.melnerio.app.activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class CreateOnEditorActionListener implements TextView.OnEditorActionListener {
    final RegisterActivity.RegisterStep2EmailFragment fragment;

    CreateOnEditorActionListener(RegisterActivity.RegisterStep2EmailFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;
        // Only IME_ACTION_GO is consumed; returning false for any other action leaves it to the
        // editor's default handling.
        if (actionId == EditorInfo.IME_ACTION_GO)
        {
            fragment.onCreateButtonClicked();
            handled = true;
        }
        return handled;
    }
}
