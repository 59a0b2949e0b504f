package com.melnerio.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can consume any touch events that it wouldn't otherwise
 * catch (e.g. if touch event happens on non-clickable view). While intercepting is enabled,
 * this container consumes all touch events anywhere on the container.
 * 
 * Will not consume touch while intercepting is disabled (e.g. touches pass through to
 * everything below).
 */
public class InterceptableRelativeLayout extends RelativeLayout {

    private boolean mShouldIntercept;

    public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * To be called by interceptors in order to let this container know whether it should consume
     * other touch events.
     */
    public void setShouldIntercept(boolean intercept) {
        mShouldIntercept = intercept;
    }

    public boolean getShouldIntercept() {
        return mShouldIntercept;
    }

    /**
     * Returning true takes every touch away from the children, so the whole gesture goes to
     * onTouchEvent below instead.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mShouldIntercept;
    }

    /**
     * Returning the flag claims the gesture only while intercepting; otherwise the touch falls
     * through to whatever lies beneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mShouldIntercept;
    }

}
