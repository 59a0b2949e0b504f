/*
 * Turns the chosen item of the photo source dialog into a call on the step 3 fragment, which it
 * reaches through the PhotoSourceClickListener that created it.
 */
package com.melnerio.app.activities;

import android.content.DialogInterface;

class PhotoSourceDialogClickListener implements DialogInterface.OnClickListener
{
    final PhotoSourceClickListener listener;

    PhotoSourceDialogClickListener(PhotoSourceClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

        // which is the index in the items array, so 0 means camera and 1 means gallery; any other
        // index does nothing.
        switch (which)
        {
            case 0:
                // camera
                listener.fragment.getImageFromCamera();
                break;
            case 1:
                // gallery
                listener.fragment.getImageFromGallery();
                break;
            default:
                break;
        }
        // The dialog is dismissed after every choice, including an unknown index.
        dialog.dismiss();
    }
}
