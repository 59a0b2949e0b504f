/*
 * Swallows touch input while the flag is off. Both touch hooks then return false without passing
 * the event to ViewPager, so no swipe starts and the pager never takes touches from its children.
 */
package com.melnerio.app.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be turned off. Pages can still be changed from code.
 */
public class FragmentPager extends ViewPager {

    /**
     * True by default, so the pager swipes like a plain ViewPager until paging is turned off.
     */
    private boolean pagingEnabled = true;

    public FragmentPager(Context context) {
        super(context);
    }

    public FragmentPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaginEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
