package com.melnerio.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;

/**
 * A {@link SectionCursorAdapter} whose rows can be reordered by a DragSortListView. A drop only
 * changes the order shown; the cursor is left as it is until a new one is swapped in, which
 * resets the order.
 * <p>
 * List positions here count data rows only, without the section rows.
 */
public abstract class CursorSectionDragSortAdapter extends SectionCursorAdapter
        implements DragSortListView.DropListener {

    /**
     * List position to cursor position, for the rows that have moved.
     */
    private SparseIntArray listMapping = new SparseIntArray();

    public CursorSectionDragSortAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    /**
     * The separators here are bound without their adapter position.
     */
    protected abstract void bindSeparatorView(View view, Context context, Object object);

    @Override
    protected void bindSeparatorView(View view, Context context, int position, Object object) {
        bindSeparatorView(view, context, object);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A new cursor comes in the stored order, so the moves made on the old one are dropped.
        listMapping.clear();
        return super.swapCursor(newCursor);
    }

    /**
     * The position in the list, without section rows, at which the row at the given cursor
     * position is shown.
     */
    public int getListPosition(int cursorPosition) {
        int index = listMapping.indexOfValue(cursorPosition);
        return index < 0 ? cursorPosition : listMapping.keyAt(index);
    }

    public int getCursorPosition(int listPosition) {
        return listMapping.get(listPosition, listPosition);
    }

    @Override
    protected int getCursorPositionFromAdapterPosition(int position) {
        return getCursorPosition(super.getCursorPositionFromAdapterPosition(position));
    }

    /**
     * from and to are adapter positions, section rows included, as DragSortListView gives them.
     */
    @Override
    public void drop(int from, int to) {
        int listFrom = super.getCursorPositionFromAdapterPosition(from);
        int listTo = super.getCursorPositionFromAdapterPosition(to);

        if (listFrom != listTo) {
            int cursorFrom = getCursorPosition(listFrom);

            // The rows between the two positions shift by one toward the gap the moved row left.
            if (listFrom > listTo) {
                for (int i = listFrom; i > listTo; --i) {
                    listMapping.put(i, getCursorPosition(i - 1));
                }
            } else {
                for (int i = listFrom; i < listTo; ++i) {
                    listMapping.put(i, getCursorPosition(i + 1));
                }
            }
            listMapping.put(listTo, cursorFrom);

            notifyDataSetChanged();
        }
    }
}
