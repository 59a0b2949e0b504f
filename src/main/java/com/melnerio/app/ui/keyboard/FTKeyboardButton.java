/*
 * A button that carries an integer key code, read from the FTKeyboard styleable attributes when
 * the view is created, and that applies a fixed text colour selector, background selector and
 * centred gravity.
 */
package com.melnerio.app.ui.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;

import com.melnerio.app.R;
import com.melnerio.app.ui.FontButton;

public class FTKeyboardButton extends FontButton {

    /**
     * Holds the -1 default when the layout gives no key code, and can be overwritten later through
     * setKeyCode.
     */
    private int mKeyCode;

    public FTKeyboardButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public FTKeyboardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public FTKeyboardButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.FTKeyboard, defStyle, 0);
        // Index 0 is the first attribute in the FTKeyboard styleable array. The TypedArray must be
        // recycled after reading, so the value is copied into the field first.
        setKeyCode(a.getInt(0, -1));
        a.recycle();

        setTextColor(getResources().getColorStateList(R.color.selector_color_purple));
        setBackgroundResource(R.drawable.selector_button_overlay_blue);
        setGravity(Gravity.CENTER);
    }

    public int getKeyCode() {
        return mKeyCode;
    }

    public void setKeyCode(int keyCode) {
        mKeyCode = keyCode;
    }
}
