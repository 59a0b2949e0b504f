// Stand-in for the older com.astuetz.viewpager.extensions.PagerSlidingTabStrip (not served): the
// served com.astuetz.PagerSlidingTabStrip plus setDisabledTabs, which dims the given tabs and makes
// them not clickable.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    private List<Integer> mDisabledTabs;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisabledTabs(List<Integer> disabledTabs) {
        mDisabledTabs = disabledTabs;
        applyDisabledTabs();
    }

    /** The tabs are rebuilt here, so the disabled state is applied again. */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        applyDisabledTabs();
    }

    private void applyDisabledTabs() {
        if (mDisabledTabs == null) return;

        // The served strip keeps its tabs in its only child.
        ViewGroup tabsContainer = (ViewGroup) getChildAt(0);
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            boolean disabled = mDisabledTabs.contains(i);
            tab.setEnabled(!disabled);
            tab.setAlpha(disabled ? 0.4f : 1f);
        }
    }
}
