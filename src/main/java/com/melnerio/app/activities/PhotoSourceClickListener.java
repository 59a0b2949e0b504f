/*
 * Opens a two-item dialog asking whether the step 3 fragment's photo should come from the camera
 * or the gallery, and hands the choice to PhotoSourceDialogClickListener.
 */
package com.melnerio.app.activities;

import android.app.AlertDialog;
import android.view.View;

class PhotoSourceClickListener implements View.OnClickListener {
    final RegisterActivity.RegisterStep3Fragment fragment;

    PhotoSourceClickListener(RegisterActivity.RegisterStep3Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v)
    {
        // launch dialog asking whether to use camera or gallery
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        // The item order fixes the index that the listener switches on: 0 is Camera and 1 is
        // Gallery.
        builder.setTitle("Choose A Source").setItems(new String[]{"Camera", "Gallery"}, new PhotoSourceDialogClickListener(this));
        builder.create().show();
    }
}
