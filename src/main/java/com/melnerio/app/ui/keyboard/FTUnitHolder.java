/*
 * A horizontal strip of clickable unit labels, with a divider inflated between each pair of them.
 * A selected position is recorded and used to colour the text: the selected label is purple and
 * the others dark grey. When the parent is a HorizontalScrollView, the selected label can be
 * scrolled to the centre after layout. Positions count only the FontView children, so the dividers
 * do not shift the indexes.
 */
package com.melnerio.app.ui.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.melnerio.app.R;
import com.melnerio.app.ui.FontView;

import java.util.ArrayList;

public class FTUnitHolder extends LinearLayout {

    private int selection;
    /**
     * Cached colour ints. Zero means not yet loaded, so a resource colour that resolves to 0 would
     * be looked up again on each call.
     */
    int purple;
    int grey;

    public FTUnitHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FTUnitHolder(Context context) {
        super(context);
    }

    /**
     * Passes this view as the parent so that layout params are generated, but does not attach the
     * view. The caller adds it.
     */
    private View inflate(int resource) {
        return LayoutInflater.from(getContext()).inflate(resource, this, false);
    }

    public void addUnit(String unit, View.OnClickListener onClickListener) {
        // A divider goes before every unit except the first, so the children alternate as unit,
        // divider, unit.
        if (getChildCount() > 0) {
            View divider = inflate(R.layout.view_divider_horizontal);
            this.addView(divider);
        }

        FontView unitView = (FontView) inflate(R.layout.item_unit_holder);
        unitView.setBackgroundResource(R.drawable.selector_button_overlay_blue);
        unitView.setOnClickListener(onClickListener);
        unitView.setText(unit);

        addView(unitView);
    }

    private int getGrey() {
        if (grey == 0)
            grey = getResources().getColor(R.color.fitcolor_darkgrey);
        return grey;
    }

    private int getPurple() {
        if (purple == 0)
            purple = getResources().getColor(R.color.fitcolor_purple);
        return purple;
    }

    public int getSelectedUnitPosition() {
        return selection;
    }

    /**
     * An out-of-range position turns every label grey and scrolls nowhere, but it is still stored
     * and returned by getSelectedUnitPosition.
     */
    public void setSelection(int position, boolean scroll) {
        selection = position;

        int index = 0;
        for (final FontView unitView : getFontViews()) {
            if (selection == index) {
                unitView.setTextColor(getPurple());
                scrollToSelection(unitView, scroll);
            } else {
                unitView.setTextColor(getGrey());
            }
            index++;
        }
    }

    private void scrollToSelection(final FontView unitView, boolean scroll) {
        if (getParent() instanceof HorizontalScrollView && scroll) {
            // The scroll is posted so it runs after pending layout, once getLeft and the widths
            // hold real values.
            post(new Runnable() {
                @Override
                public void run() {
                    HorizontalScrollView parent = (HorizontalScrollView) getParent();
                    int left = unitView.getLeft();
                    // Subtracts half of the spare width to centre the label. For example, a label
                    // at left 400 and width 100 in a 300-wide parent scrolls to 400 - (300 - 100)
                    // / 2 = 300.
                    left -= (parent.getWidth() - unitView.getWidth()) / 2;
                    parent.smoothScrollTo(left, 0);
                }
            });
        }
    }

    /**
     * Builds a new list on each call, keeping child order and skipping any view that is not a
     * FontView.
     */
    private ArrayList<FontView> getFontViews() {
        ArrayList<FontView> list = new ArrayList<FontView>();
        for (int index = 0; index < getChildCount(); index++) {
            View unitView = getChildAt(index);
            if (unitView instanceof FontView) {
                list.add((FontView) unitView);
            }
        }
        return list;
    }

}
