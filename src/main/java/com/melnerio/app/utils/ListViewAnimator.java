/*
 * Collapses and fades a range of list rows. setListView creates the animator and removeListItems
 * picks the on-screen child views for a position range. setAnimationListener optionally attaches a
 * listener, and startAnimation runs a 300 ms collapse on each picked row. Only the views are
 * animated; the adapter's data is left as it is.
 */
package com.melnerio.app.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

public class ListViewAnimator {
    ListView listView;
    private ArrayList<View> viewsToRemove;
    private Animation.AnimationListener listener;

    private ListViewAnimator(ListView listView) {
        this.listView = listView;
    }


    public static ListViewAnimator setListView(ListView listView) {
        return new ListViewAnimator(listView);
    }

    public ListViewAnimator removeListItems(int startPosition, int endPosition) {
        // Must be called before startAnimation, which iterates this list.
        viewsToRemove = getViews(startPosition, endPosition);
        return this;
    }

    public ListViewAnimator setAnimationListener(Animation.AnimationListener listener) {
        this.listener = listener;
        return this;
    }

    public void startAnimation() {
        for (View view : viewsToRemove) {
            removeView(view);
        }
    }

    private void removeView(final View v) {
        if (v != null) {
            final int initialHeight = v.getMeasuredHeight();

            Animation animationCollapse = new Animation() {

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the last frame the height is pinned to 1 px. Before that, height shrinks
                    // linearly and alpha drops with it: a 200 px row at 0.25 is 150 px tall with
                    // alpha 0.75.
                    if (interpolatedTime == 1) {
                        v.getLayoutParams().height = 1;
                    } else {
                        ViewHelper.setAlpha(v, 1.0f - interpolatedTime);
                        v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // getListener clears the field, so only the first animated row receives the listener;
            // later rows see null and skip this step.
            if (listener != null) {
                animationCollapse.setAnimationListener(getListener());
            }

            animationCollapse.setDuration(300);
            v.startAnimation(animationCollapse);

        }
    }

    private Animation.AnimationListener getListener() {
        Animation.AnimationListener out = this.listener;
        this.listener = null;
        return out;
    }

    private ArrayList<View> getViews(int startPosition, int endPosition) {
        int adjustForHeader = adjustForHeader(startPosition);
        int adjustedEnd = adjustForHeader(endPosition);
        int firstVis = listView.getFirstVisiblePosition();
        ArrayList<View> list = new ArrayList<View>();
        // Adapter positions become child indices by adding the header rows and subtracting the
        // first visible position, clamped to 0 and to getCount()-1. With 2 headers and first
        // visible 3, positions 4 to 6 become children 3 to 5. Rows out of view come back null from
        // getChildAt, and removeView skips them.
        int startIndex = Math.max(adjustForHeader - firstVis, 0);
        int endIndex = Math.min(adjustedEnd - firstVis, listView.getCount() - 1);
        for (int i = startIndex; i <= endIndex; i++) {
            View view = listView.getChildAt(i);
            list.add(view);
        }
        return list;
    }

    private int adjustForHeader(int position) {
        return listView.getHeaderViewsCount() + position;
    }


}
