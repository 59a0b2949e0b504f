// Stand-in for HoloEverywhere's org.holoeverywhere.preference.DialogPreference (not served): a
// click opens a dialog showing onCreateDialogView() (or the dialog message); when it closes,
// onDialogClosed says whether the positive button was pressed.
package org.holoeverywhere.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

public class DialogPreference extends Preference {

    private CharSequence mDialogTitle;
    private CharSequence mDialogMessage;
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    /** The button that closed the dialog; a subclass sets BUTTON_POSITIVE for its own choices. */
    int mWhichButtonClicked;

    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDialogTitle = text(context, attrs, "dialogTitle");
        mDialogMessage = text(context, attrs, "dialogMessage");
        mPositiveButtonText = text(context, attrs, "positiveButtonText");
        if (mPositiveButtonText == null) mPositiveButtonText = context.getText(android.R.string.ok);
        mNegativeButtonText = text(context, attrs, "negativeButtonText");
        if (mNegativeButtonText == null) mNegativeButtonText = context.getText(android.R.string.cancel);
    }

    public void setDialogMessage(CharSequence dialogMessage) {
        mDialogMessage = dialogMessage;
    }

    public void setNegativeButtonText(CharSequence negativeButtonText) {
        mNegativeButtonText = negativeButtonText;
    }

    @Override
    void onClick() {
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mWhichButtonClicked = which;
            }
        };
        mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(mDialogTitle != null ? mDialogTitle : getTitle())
                .setPositiveButton(mPositiveButtonText, buttons)
                .setNegativeButton(mNegativeButtonText, buttons);
        // android:dialogLayout is never read, so the dialog shows only what a subclass returns
        // from onCreateDialogView, or the message.
        View view = onCreateDialogView();
        if (view != null) {
            builder.setView(view);
        } else {
            builder.setMessage(mDialogMessage);
        }
        onPrepareDialogBuilder(builder);

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onDialogClosed(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);
            }
        });
        // The open dialog is not saved with the preference's state, so it is lost on a
        // configuration change; the library saves and restores it.
        dialog.show();
    }

    void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    }

    /**
     * Always null here; the library inflates android:dialogLayout when one is set.
     */
    protected View onCreateDialogView() {
        return null;
    }

    protected void onDialogClosed(boolean positiveResult) {
    }
}
