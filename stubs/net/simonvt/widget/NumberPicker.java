// Stand-in for net.simonvt.widget.NumberPicker (not served; the app used a fork of simonvt's
// NumberPicker backport): the platform NumberPicker, which it extends, plus the fork's members that
// the app calls (own OnValueChangeListener, typefaces, selection divider, input controls, fling stop,
// delayed change notice). Values, ranges and displayed values behave as on the platform.
package net.simonvt.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NumberPicker extends android.widget.NumberPicker {

    /**
     * The fork's listener, which gets this class. It is also a platform listener, so the platform
     * calls it, and setOnValueChangedListener(null) is not ambiguous.
     */
    public interface OnValueChangeListener extends android.widget.NumberPicker.OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);

        @Override
        default void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
            onValueChange((NumberPicker) picker, oldVal, newVal);
        }
    }

    private android.widget.NumberPicker.OnValueChangeListener mOnValueChangeListener;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private int mNotifyChangedDelay;
    private Drawable mSelectionDivider;
    private int mSelectionDividerMaxWidth;
    private int mSelectionDividerMaxHeight;

    /** Tells the listener, with old and new value equal, once the wheel has come to rest. */
    private final Runnable mNotifyChangedCommand = new Runnable() {
        @Override
        public void run() {
            if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                postDelayed(this, mNotifyChangedDelay);
            } else if (mOnValueChangeListener != null) {
                mOnValueChangeListener.onValueChange(NumberPicker.this, getValue(), getValue());
            }
        }
    };

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChange(android.widget.NumberPicker view, int scrollState) {
                mScrollState = scrollState;
            }
        });
    }

    @Override
    public void setOnValueChangedListener(android.widget.NumberPicker.OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
        super.setOnValueChangedListener(listener);
    }

    public void postNotifyChangedCommand(int delayMillis) {
        mNotifyChangedDelay = delayMillis;
        removeCallbacks(mNotifyChangedCommand);
        postDelayed(mNotifyChangedCommand, delayMillis);
    }

    /** Stops a running fling and lets the wheel settle on the current value. */
    public void forceFinishFling() {
        Scroller fling = (Scroller) field("mFlingScroller");
        Scroller adjust = (Scroller) field("mAdjustScroller");
        if (fling == null || adjust == null || fling.isFinished()) return;

        fling.forceFinished(true);
        adjust.forceFinished(true);
        try {
            Method onScrollerFinished = android.widget.NumberPicker.class
                    .getDeclaredMethod("onScrollerFinished", Scroller.class);
            onScrollerFinished.setAccessible(true);
            onScrollerFinished.invoke(this, fling);
        } catch (Exception e) {
            // the wheel then stops where it is
        }
    }

    /** With input controls off, a tap on the value does not open the keyboard. */
    public void setInputControlsEnabled(boolean enabled) {
        EditText input = getInputText();
        if (input != null) {
            input.setFocusable(enabled);
            input.setFocusableInTouchMode(enabled);
        }
    }

    /** Typeface of the selected value. */
    public void setBoldTypeface(Typeface typeface) {
        EditText input = getInputText();
        if (input != null) {
            input.setTypeface(typeface);
        }
    }

    /** Typeface of the other values on the wheel. */
    public void setRegularTypeface(Typeface typeface) {
        Paint wheelPaint = (Paint) field("mSelectorWheelPaint");
        if (wheelPaint != null) {
            wheelPaint.setTypeface(typeface);
            invalidate();
        }
    }

    /** Draws this divider above and below the selected value instead of the theme's. */
    public void setSelectionDivider(Drawable selectionDivider) {
        mSelectionDivider = selectionDivider;
        if (Build.VERSION.SDK_INT >= 29) {
            setSelectionDividerHeight(0);
        }
        invalidate();
    }

    public Drawable getSelectionDivider() {
        return mSelectionDivider;
    }

    public void setSelectionDividerMaxWidth(int maxWidth) {
        mSelectionDividerMaxWidth = maxWidth;
        invalidate();
    }

    public void setSelectionDividerMaxHeight(int maxHeight) {
        mSelectionDividerMaxHeight = maxHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSelectionDivider == null) return;

        int width = getWidth();
        if (mSelectionDividerMaxWidth > 0) width = Math.min(width, mSelectionDividerMaxWidth);
        int height = mSelectionDivider.getIntrinsicHeight();
        if (height <= 0) height = 2;
        if (mSelectionDividerMaxHeight > 0) height = Math.min(height, mSelectionDividerMaxHeight);
        int left = (getWidth() - width) / 2;

        // Placed as the platform places its dividers: 48dp apart, around the middle.
        int distance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());
        int top = (getHeight() - distance) / 2 - height;
        mSelectionDivider.setBounds(left, top, left + width, top + height);
        mSelectionDivider.draw(canvas);
        int bottom = (getHeight() + distance) / 2;
        mSelectionDivider.setBounds(left, bottom, left + width, bottom + height);
        mSelectionDivider.draw(canvas);
    }

    private EditText getInputText() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
        }
        return null;
    }

    /** A private field of the platform NumberPicker, or null where it cannot be read. */
    private Object field(String name) {
        try {
            Field f = android.widget.NumberPicker.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(this);
        } catch (Exception e) {
            return null;
        }
    }
}
