// Stand-in for HoloEverywhere's org.holoeverywhere.preference.Preference (not served): one row
// (title + summary) of a PreferenceFragment, built from a preferences XML; its value is kept under
// android:key in the default shared preferences (getPackageName() + "_preferences").
package org.holoeverywhere.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    private final Context mContext;
    private final String mKey;
    private final CharSequence mTitle;
    private CharSequence mSummary;
    /** android:defaultValue as text, or what setDefaultValue gave; used while nothing is stored. */
    Object mDefaultValue;
    private OnPreferenceChangeListener mOnChangeListener;
    private OnPreferenceClickListener mOnClickListener;
    /** The fragment showing this preference, told when the row must be redrawn. */
    PreferenceFragment mFragment;

    public Preference(Context context, AttributeSet attrs) {
        mContext = context;
        CharSequence key = text(context, attrs, "key");
        mKey = key != null ? key.toString() : null;
        mTitle = text(context, attrs, "title");
        mSummary = text(context, attrs, "summary");
        mDefaultValue = text(context, attrs, "defaultValue");
    }

    /** A text attribute of the android namespace, resolving @string references. */
    static CharSequence text(Context context, AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    public Context getContext() {
        return mContext;
    }

    String getKey() {
        return mKey;
    }

    CharSequence getTitle() {
        return mTitle;
    }

    public void setSummary(CharSequence summary) {
        mSummary = summary;
        notifyChanged();
    }

    public void setDefaultValue(Object defaultValue) {
        mDefaultValue = defaultValue;
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        mOnChangeListener = listener;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        mOnClickListener = listener;
    }

    /** True when the value may be stored: no listener, or the listener accepts it. */
    protected boolean callChangeListener(Object newValue) {
        return mOnChangeListener == null || mOnChangeListener.onPreferenceChange(this, newValue);
    }

    protected boolean persistLong(long value) {
        return persist(value);
    }

    protected boolean persistFloat(float value) {
        return persist(value);
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /** Stores a String, Boolean, Long or Float under the key. */
    boolean persist(Object value) {
        if (mKey == null) return false;

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(mKey, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(mKey, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(mKey, (Float) value);
        } else {
            editor.putString(mKey, value == null ? null : value.toString());
        }
        editor.commit();
        notifyChanged();
        return true;
    }

    /** The stored value, or null when none is stored. */
    Object getPersisted() {
        return mKey == null ? null : getSharedPreferences().getAll().get(mKey);
    }

    void notifyChanged() {
        if (mFragment != null) {
            mFragment.onPreferencesChanged();
        }
    }

    /** A click on the row: the click listener, else the preference's own action. */
    void performClick() {
        if (mOnClickListener != null && mOnClickListener.onPreferenceClick(this)) return;
        onClick();
    }

    void onClick() {
    }

    /** The row: title, and the summary below it when there is one. */
    View getView(ViewGroup parent) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                mContext.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.setMinimumHeight(padding * 3);

        TextView title = new TextView(mContext);
        title.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
        title.setText(mTitle);
        row.addView(title);

        if (mSummary != null && mSummary.length() > 0) {
            TextView summary = new TextView(mContext);
            summary.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
            summary.setText(mSummary);
            row.addView(summary);
        }
        return row;
    }
}
