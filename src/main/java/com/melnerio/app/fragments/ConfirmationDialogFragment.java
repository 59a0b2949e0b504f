/*
 * Builds a confirmation dialog whose title, message, button labels, button visibility, optional
 * text field and optional custom layout are configured through chained public setters, and reports
 * the user's answer as a ConfirmationEvent through SpaceShip. Each public setter stores its value
 * in a field and then applies it to getView(). Before the view exists the private appliers return
 * early, and onCreateView replays all of them, so settings work whether made before or after
 * showing. The id and event code passed to newInstance travel in the arguments into every posted
 * event, so one subscriber can tell many dialogs apart.
 */
package com.melnerio.app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.ui.FontButton;
import com.melnerio.app.utils.KeyboardHelper;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.StringHelper;
import com.squareup.otto.Subscribe;

/**
 * This fragment creates a dialog box that has two buttons: ok and cancel. A click on one of these
 * buttons posts a ConfirmationEvent to the event bus.
 */
public class ConfirmationDialogFragment extends DialogFragment {

    static final String TAG = ConfirmationDialogFragment.class.getSimpleName();

    /** The constant to store the id in the fragment args bundle. */
    private static final String ID = "id";

    /** The constant to store the event code in the fragment args bundle. */
    private static final String EVENT_CODE = "eventCode";

    /** Variable to indicate if the title text view should be shown. */
    boolean showTitle = true;

    /** Variable to indicate if the cancel button should be shown. */
    boolean showNegativeButton = true;

    /** Variable to indicate if the OK button should be shown. */
    private boolean showPositiveButton = true;

    /** The text resource ID for the OK button. */
    int positiveButtonTextResId = R.string.dialog_button_ok;

    /** The text resource ID for the CANCEL button. */
    int negativeButtonTextResId = R.string.dialog_button_cancel;

    /** The input type for the edit text (if one appears). */
    private int inputType;

    /**
     * Text appended to the edit field when it is shown; it also decides whether OK starts enabled
     * when input is required.
     */
    private String prefilledText;

    /**
     * Only read when the view is built or paused, so it must be set before the dialog's view is
     * created to take effect.
     */
    private boolean isInputRequired;

    /**
     * Created lazily by getTextWatcher and reused, so removeTextWatcher removes the same instance
     * that was added.
     */
    private TextWatcher textWatcher;

    /**
     * A value of -1 means no title, and setTitle(View) then leaves the title view untouched.
     */
    private int titleResId = -1;

    /**
     * Format arguments for the title string; an empty array makes the resource text be used as is.
     */
    private Object[] titleFormatString;

    /** The resource ID for the message text view of the dialog. */
    private int messageResId = -1;

    /**
     * When non-null this text wins over messageResId, even if a message resource was also set.
     */
    private String message;

    /** The resource ID for the hint text of the edit text (if there is one). */
    private int hintResId = -1;

    /**
     * Format arguments for the message resource, used only when message is null and the array is
     * non-empty.
     */
    private Object[] messageFormatString;

    /** The layout resource ID for the custom layout window if one is present. */
    private int layoutResId = -1;

    /** The view ID of the view within the custom layout to return to the listener. */
    private int viewResId = -1;

    /**
     * Returns an instance of this fragment.
     */
    public static ConfirmationDialogFragment newInstance(long id, int eventCode) {
        // Keeping the id and event code in the arguments bundle lets them survive fragment
        // recreation, unlike the builder fields.
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ID, id);
        bundle.putInt(EVENT_CODE, eventCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The retained instance keeps all builder fields across configuration changes, since those
        // fields are not saved to the bundle.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        // Paired with disembark in onPause, so the fragment is boarded only while it is resumed.
        SpaceShip.board(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        // The watcher is removed before disembarking so no text callback touches the view after
        // the fragment is paused.
        removeTextWatcher();
        SpaceShip.disembark(this);
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Set the dialog window background.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_full_holo_light);
        // Remove dialog title bar.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        // DialogFragment registers itself as the dialog's dismiss listener; clearing it on a
        // retained instance keeps the dialog's teardown during view destruction from reaching the
        // fragment's onDismiss.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_dialog_confirmation, container, false);
        // A touch outside the dialog cancels it, which leads to an unconfirmed event just like the
        // back button.
        getDialog().setCanceledOnTouchOutside(true);

        // Replays every stored setting onto the fresh view, because the public setters could not
        // apply them while getView() was null.
        setTitle(v);
        setMessage(v);
        setCustomLayout(v);
        setPositiveButtonTextResId(v);
        setNegativeButtonTextResId(v);
        // Both visibility calls also set the shared button divider, so the later call,
        // showPositiveButton, decides its visibility.
        showNegativeButton(v);
        showPositiveButton(v);
        setEditText(v);
        setTextWatcher(v);

        FontButton button = (FontButton) v.findViewById(R.id.button_dialog_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postConfirmationEvent(true);
            }
        });

        button = (FontButton) v.findViewById(R.id.button_dialog_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postConfirmationEvent(false);
            }
        });

        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                postConfirmationEvent(false);
            }
        });

        return v;

    }

    /**
     * Called when this dialog is cancelled. (The user pressed on the "back" button while this
     * dialog box is displayed.)
     *
     * @param dialog
     *            The dialog box
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        postConfirmationEvent(false);
    }

    /**
     * Posts the ConfirmationEvent to the event bus.
     *
     * @param confirmed
     *            A flag to indicate if the user clicked OK or not.
     */
    private void postConfirmationEvent(boolean confirmed) {

        String editTextString = null;

        // When the view is gone the event carries a null string; otherwise it carries the field's
        // text, which is empty if the field was hidden or left blank.
        if (getView() != null) {
            EditText et = (EditText) getView().findViewById(R.id.edit_text_dialog);
            editTextString = et.getText().toString();
        }

        ConfirmationEvent event = new ConfirmationEvent(confirmed, getArguments().getLong(ID),
                getArguments().getInt(EVENT_CODE), editTextString);
        SpaceShip.hail(event);

        // Every answer, OK, cancel, back or keyboard done, closes the dialog after the event is
        // posted.
        dismiss();
    }

    public ConfirmationDialogFragment setTitle(int titleResId, Object... formatArgs) {
        this.titleFormatString = formatArgs;
        this.titleResId = titleResId;
        setTitle(getView());
        return this;
    }

    private void setTitle(View v) {
        if (v == null || titleResId == -1) return;
        TextView title = (TextView) v.findViewById(R.id.font_view_dialog_confirmation_title);
        if (title != null) {
            title.setVisibility(View.VISIBLE);
            // The varargs form with no arguments passes an empty array, so setTitle(R.string.x)
            // uses setText(resId) rather than getString with formatting.
            if (titleFormatString != null && titleFormatString.length > 0) {
                title.setText(FitApp.getInstance().getString(titleResId, titleFormatString));
            }
            else {
                title.setText(titleResId);
            }
        }
        // The divider under the title is shown only together with a title.
        View divider = v.findViewById(R.id.view_dialog_title_line);
        if (divider != null) {
            divider.setVisibility(View.VISIBLE);
        }
    }

    public ConfirmationDialogFragment setMessage(int messageResId, Object... formatArgs) {
        this.messageFormatString = formatArgs;
        this.messageResId = messageResId;
        setMessage(getView());
        return this;
    }

    public ConfirmationDialogFragment setMessage(String message) {
        this.message = message;
        setMessage(getView());
        return this;
    }

    private void setMessage(View v) {
        if (v == null) return;
        TextView messageView = (TextView) v.findViewById(R.id.font_view_dialog_confirmation_message);
        // The message view is made visible even when neither a string nor a resource was set,
        // leaving it empty.
        if (messageView != null) {
            messageView.setVisibility(View.VISIBLE);
            if (message != null) {
                messageView.setText(message);
            }
            else if (messageResId != -1) {
                if (messageFormatString != null && messageFormatString.length > 0) {
                    messageView.setText(FitApp.getInstance().getString(messageResId,
                            messageFormatString));
                }
                else {
                    messageView.setText(messageResId);
                }
            }
        }
    }

    /**
     * Sets the layout resource ID.
     */
    public ConfirmationDialogFragment setCustomLayout(int layoutResId, int viewResId) {
        this.layoutResId = layoutResId;
        this.viewResId = viewResId;
        setCustomLayout(getView());
        return this;
    }

    private void setCustomLayout(View v) {
        // Both the layout and the view to report must be set, or nothing is inflated.
        if (v == null || layoutResId == -1 || viewResId == -1) return;
        ViewStub vs = (ViewStub) v.findViewById(R.id.view_stub_confirmation_dialog);
        // ViewStub.inflate replaces the stub in its parent, so after the first inflation the stub
        // lookup returns null and later calls do nothing.
        if (vs != null) {
            vs.setLayoutResource(layoutResId);
            vs.inflate();
            View inflatedView = v.findViewById(viewResId);
            // The inflated child named by viewResId is posted together with the event code, so a
            // subscriber can fill in the custom content for the right dialog.
            SpaceShip.hail(new ConfirmationLayoutInflatedEvent(inflatedView, getArguments().getInt(
                    EVENT_CODE)));
        }
    }

    public ConfirmationDialogFragment setEditText(int hintResId, String text, int inputType) {
        this.hintResId = hintResId;
        this.prefilledText = text;
        this.inputType = inputType;
        setEditText(getView());
        return this;
    }

    private void setEditText(View v) {
        // The edit field is shown only when a hint resource was given; hintResId == -1 means no
        // text input.
        if (v == null || hintResId == -1) return;
        EditText et = (EditText) v.findViewById(R.id.edit_text_dialog);
        if (et != null) {
            et.setVisibility(View.VISIBLE);
            et.setHint(hintResId);
            if (prefilledText != null) {
                // append places the prefilled text after any existing content with the cursor at
                // its end.
                et.append(prefilledText);
            }
            et.setInputType(inputType);
            // The KeyboardDoneEvent given here is the type that keyboardDone subscribes to.
            KeyboardHelper.setDone(et, true, new KeyboardDoneEvent());
            setTextWatcher(v);
        }
    }

    /**
     * Stores the flag only; it does not touch an existing view.
     */
    public ConfirmationDialogFragment setRequiresInput(boolean isInputRequired) {
        this.isInputRequired = isInputRequired;
        return this;
    }

    private void setTextWatcher(View v) {
        // Input can be required only when the edit field is shown, which needs a hint resource.
        if (!isInputRequired || hintResId == -1) return;
        EditText et = (EditText) v.findViewById(R.id.edit_text_dialog);
        if (et != null) {
            et.addTextChangedListener(getTextWatcher());
            View button = v.findViewById(R.id.button_dialog_ok);
            // The initial OK state comes from prefilledText, for example a required field with no
            // prefilled text starts with OK disabled until something is typed.
            button.setEnabled(!StringHelper.isNullOrEmpty(prefilledText));
        }
    }

    private void removeTextWatcher() {
        if (!isInputRequired || getView() == null) return;
        EditText et = (EditText) getView().findViewById(R.id.edit_text_dialog);
        if (et != null) {
            et.removeTextChangedListener(getTextWatcher());
        }
    }

    private TextWatcher getTextWatcher() {
        if (textWatcher == null) {
            textWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    View v = getView();
                    if (v != null) {
                        boolean isEnabled = !StringHelper.isNullOrEmpty(s);
                        View button = v.findViewById(R.id.button_dialog_ok);
                        // OK is enabled only while StringHelper.isNullOrEmpty reports the new text
                        // as non-empty, so clearing the field disables it again.
                        button.setEnabled(isEnabled);
                    }
                }
            };
        }
        return textWatcher;
    }

    public ConfirmationDialogFragment showNegativeButton(boolean showNegativeButton) {
        this.showNegativeButton = showNegativeButton;
        showNegativeButton(getView());
        return this;
    }

    private void showNegativeButton(View v) {
        if (v == null) return;
        int visibility = showNegativeButton ? View.VISIBLE : View.GONE;
        v.findViewById(R.id.button_dialog_cancel).setVisibility(visibility);
        v.findViewById(R.id.button_divider).setVisibility(visibility);
    }

    public ConfirmationDialogFragment showPositiveButton(boolean showPositiveButton) {
        this.showPositiveButton = showPositiveButton;
        showPositiveButton(getView());
        return this;
    }

    private void showPositiveButton(View v) {
        if (v == null) return;
        int visibility = showPositiveButton ? View.VISIBLE : View.GONE;
        v.findViewById(R.id.button_dialog_ok).setVisibility(visibility);
        v.findViewById(R.id.button_divider).setVisibility(visibility);
    }

    public ConfirmationDialogFragment setPositiveButtonTextResId(int positiveButtonTextResId) {
        this.positiveButtonTextResId = positiveButtonTextResId;
        setPositiveButtonTextResId(getView());
        return this;
    }

    private void setPositiveButtonTextResId(View v) {
        if (v == null) return;
        TextView button = (TextView) v.findViewById(R.id.button_dialog_ok);
        if (button != null) {
            button.setText(positiveButtonTextResId);
        }
    }

    public ConfirmationDialogFragment setNegativeButtonTextResId(int negativeButtonTextResId) {
        this.negativeButtonTextResId = negativeButtonTextResId;
        setNegativeButtonTextResId(getView());
        return this;
    }

    private void setNegativeButtonTextResId(View v) {
        if (v == null) return;
        TextView button = (TextView) v.findViewById(R.id.button_dialog_cancel);
        if (button != null) {
            button.setText(negativeButtonTextResId);
        }
    }

    /**
     * Simulates clicking the "OK" button when the user hits the "done" button on the keyboard.
     */
    @Subscribe
    public void keyboardDone(KeyboardDoneEvent event) {
        View v = getView();
        // A disabled OK button, for example required input left empty, makes the keyboard's done
        // action do nothing; when the view is gone the confirmation is still posted.
        if (v != null && !v.findViewById(R.id.button_dialog_ok).isEnabled()) return;
        postConfirmationEvent(true);
    }

    /**
     * Payload posted on every answer: whether OK was chosen, the id and event code from
     * newInstance, and the edit field's text.
     */
    public static class ConfirmationEvent {

        /**
         * Event codes 100 to 105 are passed to newInstance and come back in getEventCode so
         * subscribers know which question was answered.
         */
        public static final int CODE_WORKOUT_CHANGE_NAME = 100;

        public static final int CODE_WORKOUT_DELETE = 101;

        public static final int CODE_GROUP_EDITOR = 102;

        public static final int CODE_ADD_ROUTINE = 103;

        public static final int CODE_SAVE_ROUTINE = 104;

        public static final int CODE_ADD_NOTES = 105;

        boolean confirmed;

        long id;

        int eventCode;

        String editTextString;

        public ConfirmationEvent(boolean confirmed, long id, int eventCode, String editTextString) {
            this.confirmed = confirmed;
            this.id = id;
            this.eventCode = eventCode;
            this.editTextString = editTextString;
        }

        public boolean isConfirmed() {
            return confirmed;
        }

        public long getId() {
            return id;
        }

        public int getEventCode() {
            return eventCode;
        }

        public String getEditTextString() {
            return editTextString;
        }

    }

    /**
     * Posted once a custom layout has been inflated, carrying the view found by viewResId and the
     * dialog's event code.
     */
    public static class ConfirmationLayoutInflatedEvent {

        private View inflatedView;

        private int eventCode;

        public ConfirmationLayoutInflatedEvent(View inflatedView, int eventCode) {
            this.inflatedView = inflatedView;
            this.eventCode = eventCode;
        }

        public View getInflatedView() {
            return inflatedView;
        }

        public int getEventCode() {
            return eventCode;
        }

    }

    public static class KeyboardDoneEvent {}

}
