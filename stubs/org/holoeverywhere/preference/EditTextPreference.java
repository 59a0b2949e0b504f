// Stand-in for HoloEverywhere's org.holoeverywhere.preference.EditTextPreference (not served): a
// text value edited in a dialog with an EditText.
package org.holoeverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class EditTextPreference extends DialogPreference {

    private EditText mEditText;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        persist(text);
    }

    private String getText() {
        Object value = getPersisted();
        if (value == null) value = mDefaultValue;
        return value != null ? value.toString() : null;
    }

    @Override
    protected View onCreateDialogView() {
        // Built without the preference's attributes, so android:inputType and the like are
        // ignored; the library's EditText takes them.
        mEditText = new EditText(getContext());
        mEditText.setText(getText());
        return mEditText;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            String value = mEditText.getText().toString();
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }
}
