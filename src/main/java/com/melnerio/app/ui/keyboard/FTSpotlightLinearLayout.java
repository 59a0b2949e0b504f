/*
 * A linear layout that, when one child index is selected, shades everything except that child's
 * bounds with translucent black. The selection is a plain index, where -1 means none. Setting or
 * clearing it invalidates the view, and draw paints four shadow rectangles after the normal
 * drawing. Helpers map a child view to its index and sum the children's heights.
 */
package com.melnerio.app.ui.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsLinearLayout;

public class FTSpotlightLinearLayout extends IcsLinearLayout {
    /**
     * Index into the children, or -1 for no selection. No range check is made when it is set.
     */
    private int mSelectedChildIndex = -1;
    private Paint mShadowPaint;

    public FTSpotlightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    
    private void setup() {
        mShadowPaint = new Paint();
        mShadowPaint.setColor(0xff000000);
        mShadowPaint.setAlpha(0x3f);
    }

    
    public void setSelectedChildIndex(int selectedIndex) {
        mSelectedChildIndex = selectedIndex;

        invalidate();
    }

    
    public int getSelectedChildIndex() {
        return mSelectedChildIndex;
    }

    
    public void deselectChild() {
        mSelectedChildIndex = -1;

        invalidate();
    }

    
    public boolean hasChildSelected() {
        return mSelectedChildIndex != -1;
    }

    
    /**
     * Compares by reference among the direct children only, and returns -1 when the view is not
     * one of them.
     */
    public int getIndexForChild(View v) {
        int index = -1;
        for (int i = 0; i < this.getChildCount(); i++) {
            if (this.getChildAt(i) == v) {
                index = i;
                break;
            }
        }

        return index;
    }

    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (hasChildSelected()) {
            // An index beyond the child count makes getChildAt return null, and the lines below
            // then throw.
            View childToUnshadow = getChildAt(mSelectedChildIndex);
            int childTop = childToUnshadow.getTop();
            int childBottom = childToUnshadow.getBottom();
            int childLeft = childToUnshadow.getLeft();
            int childRight = childToUnshadow.getRight();

            // Draws four rectangles around the child: a full-height left strip, a full-height
            // right strip, and the areas above and below the child within its own columns. For
            // example, in a 300 by 60 layout with a child at left 100, right 200, top 10 and
            // bottom 50, the rectangles are (0,0,100,60), (200,0,300,60), (100,0,200,10) and
            // (100,50,200,60).
            canvas.drawRect(0, 0, childLeft, getHeight(), mShadowPaint);
            canvas.drawRect(childRight, 0, getWidth(), getHeight(), mShadowPaint);
            canvas.drawRect(childLeft, 0, childRight, childTop, mShadowPaint);
            canvas.drawRect(childLeft, childBottom, childRight, getHeight(), mShadowPaint);
        }
    }

    /**
     * Adds up only the children's current heights, leaving out padding, margins and dividers. It
     * returns 0 before layout or when there are no children.
     */
    public int getInnerHeight() {
        int height = 0;
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            height += getChildAt(childIndex).getHeight();
        }
        return height;
    }
}
