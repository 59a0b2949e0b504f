/*
 * A LinearLayout that draws its children and then, when the flag is on, covers its whole canvas
 * with a translucent black rectangle. Changing the flag invalidates the view, so the shadow
 * appears or disappears on the next draw.
 */
package com.melnerio.app.ui.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that can draw a translucent black shadow over its contents.
 */
public class FTShadowLinearLayout extends LinearLayout {
    /**
     * Opaque black with its alpha then set to 0x3f, which is 63 of 255, or roughly a quarter
     * opacity.
     */
    private Paint mShadowPaint;
    private boolean mShouldDisplayShadow;

    public FTShadowLinearLayout(Context context) {
        super(context);

        // ViewGroups skip onDraw by default; clearing the flag makes onDraw run.
        setWillNotDraw(false);

        setup();
    }

    
    public FTShadowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // As in the other constructor, this is needed for the view's own drawing to run.
        setWillNotDraw(false);

        setup();
    }

    
    private void setup() {
        mShadowPaint = new Paint();
        mShadowPaint.setColor(0xff000000);
        mShadowPaint.setAlpha(0x3f);

        mShouldDisplayShadow = false;
    }

    
    /**
     * Invalidates the view so that dispatchDraw runs again with the new flag.
     */
    public void setShouldDisplayShadow(boolean shouldDisplay) {
        mShouldDisplayShadow = shouldDisplay;

        invalidate();
    }

    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the rectangle drawn afterwards lies on top of them.
        super.dispatchDraw(canvas);

        if (mShouldDisplayShadow) {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mShadowPaint);
        }
    }
}
