package com.melnerio.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.google.gdata.util.common.base.Preconditions;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

/**
 * A CursorAdapter that allows inserting of sections (aka separators) into the Cursor data. Each
 * section carries its own data object and will always be the same type of view.
 */
public abstract class SectionCursorAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * These values match the range 0..getViewTypeCount()-1 that the list expects from
     * getItemViewType.
     */
    protected static final int VIEW_TYPE_CHILD = 0;
    protected static final int VIEW_TYPE_SECTION = 1;

    /**
     * Keys are the adapter positions of section rows, kept in ascending order; values are the
     * section data. The field is null while no open cursor is set.
     */
    private SortedMap<Integer, Object> sections;
    private Context context;
    private Object[] fastObjects;

    public SectionCursorAdapter(Context context, Cursor cursor, int flags) {
        // The flags argument is not passed on; the base adapter always receives 0.
        super(context, cursor, 0);
        this.context = context;
        if (cursor != null) {
            initializeSections();
        }
    }

    private void initializeSections() {
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) {
            // Rewinds to before the first row, which is the state initializeSections(Cursor) is
            // documented to receive.
            cursor.moveToPosition(-1);
            sections = initializeSections(cursor);
        }
    }

    /**
     * Initialize the sectional data for the cursor. Implement this method to iterate over the
     * cursor and determine which sections have been added to the data.
     *
     * @param cursor The cursor containing the data for which we want to provide separators.
     *   This cursor is positioned before its first row when passed to this method.
     * @return Returns a sorted map of section positions (as adapter position) along with the data
     *   for the section (such as a Date object, or a String).
     */
    protected abstract SortedMap<Integer, Object> initializeSections(Cursor cursor);

    protected abstract View newSeparatorView(Context context, Object object, ViewGroup parent);

    protected abstract void bindSeparatorView(View view, Context context,
            int position, Object object);

    protected boolean isSection(int position) {
        return getCursorSections() != null && getCursorSections().containsKey(position);
    }

    /**
     * Get the adapter positions of the sections.
     */
    public Set<Integer> getSectionPositions() {
        return getCursorSections() != null ? getCursorSections().keySet() : null;
    }

    /**
     * Get the sorted map of section positions (as positions in the adapter) to section data.
     */
    public SortedMap<Integer, Object> getCursorSections() {
        return sections;
    }

    /**
     * Adjust for the sections to get the position in the underlying cursor for the position in the
     * adapter.
     *
     * @param position Position in the adapter.
     * @return Position in the cursor.
     */
    protected int getCursorPositionFromAdapterPosition(int position) {
        // Counts the sections at or before the position. Example: with sections at 0 and 4,
        // adapter position 6 has two sections before it, so it maps to cursor row 4.
        int numPreviousSections = 0;
        if (sections != null) {
            for (Integer sectionPos : sections.keySet()) {
                if (position >= sectionPos) {
                    numPreviousSections += 1;
                } else {
                    break;
                }
            }
        }

        return position - numPreviousSections;
    }

    /**
     * Adjust for which section to get the position in the adapter for the item in the given cursor
     * position.
     */
    protected int getSectionPositionFromCursorPosition(int position) {
        // Example: with sections at 0 and 4, cursor row 3 sits at adapter position 5, so this
        // returns 4. The section map must be non-null here.
        int offset = 0;
        int sectionPos = 0;
        for (Integer sectionPositionIter : getCursorSections().keySet()) {
            if (position + offset >= sectionPositionIter) {
                sectionPos = sectionPositionIter;
                offset += 1;
            } else {
                // We've gone past it.
                break;
            }
        }
        return sectionPos;
    }

    /**
     * Adjust for the sections to get the position in the adapter for the position in the
     * underlying cursor.
     *
     * @param position Position in the cursor.
     * @return Position in the adapter.
     */
    protected int getAdapterPositionFromCursorPosition(int position) {
        // Example: with sections at 0 and 4, cursor row 3 gives offset 2 and adapter position 5.
        // The sections map must be non-null here.
        int offset = 0;
        for (Integer sectionPosition : sections.keySet()) {
            if (position + offset < sectionPosition) {
                // cursorPosition is before current section position. We can break and return the
                // actual adapter position.
                break;
            }
            offset += 1;
        }
        return position + offset;
    }

    /**
     * Get the last position to which this section contains data. Depending on the
     * position passed, this method returns the last position before the next section. If this
     * is the last section, then the last position in the adapter is returned.
     *
     * @throws IllegalArgumentException if there are no items in the adapter.
     */
    protected int getLastPositionInSection(int position) {
        // Example: with 10 rows and sections at 0 and 4, position 2 gives 3 and position 6 gives
        // 9.
        int resultPosition = getCount() - 1;
        Preconditions.checkArgument(resultPosition != -1, "There are no items in the cursor.");
        for (int sectionPos : getSectionPositions()) {
            if (sectionPos > position) {
                resultPosition = sectionPos - 1;
                break;
            }
        }
        return resultPosition;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sections are recomputed and the cached section array dropped before observers are told,
        // so they see counts that include the sections. With a missing or closed cursor, the old
        // map is kept.
        if (getCursor() != null && !getCursor().isClosed()) {
            initializeSections();
            fastObjects = null;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        if (getCursor() != null && !getCursor().isClosed()) {
            initializeSections();
        } else {
            sections = null;
        }
        fastObjects = null;
        super.notifyDataSetInvalidated();
    }

    @Override
    public Object getItem(int position) {
        return isSection(position) ? sections.get(position) : super
                .getItem(getCursorPositionFromAdapterPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Section rows use their adapter position as their id; child rows use the cursor's id.
        return isSection(position) ? position :
                super.getItemId(getCursorPositionFromAdapterPosition(position));
    }

    @Override
    public int getCount() {
        // The total is the cursor rows plus one row per section.
        return sections != null ? super.getCount() + sections.size() : super.getCount();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled section views from being handed to child rows, and the
        // reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? VIEW_TYPE_SECTION : VIEW_TYPE_CHILD;
    }

    protected static class CursorViewHolder {

    }

    protected static class SectionCursorViewHolder {

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (isSection(position)) {
            // This is a section!
            if (convertView != null && convertView.getTag() instanceof SectionCursorViewHolder) {
                v = convertView;
            } else {
                v = newSeparatorView(context, getItem(position), parent);
            }
            bindSeparatorView(v, context, position, getItem(position));
        } else {
            // The cursor must sit on the matching row before newView and bindView read from it.
            if (!getCursor().moveToPosition(getCursorPositionFromAdapterPosition(position))) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            // A convertView is reused only when its tag is the matching holder type. Subclasses
            // must tag their views with these holder classes, or a new view is built on every
            // call.
            if (convertView != null && convertView.getTag() instanceof CursorViewHolder) {
                v = convertView;
            } else {
                v = newView(context, getCursor(), parent);
            }
            bindView(v, context, getCursor());
        }
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Only the position is translated to a cursor row; section rows get no separate drop-down
        // view.
        int cursorPosition = getCursorPositionFromAdapterPosition(position);
        return super.getDropDownView(cursorPosition, convertView, parent);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns 0 when the index is out of range or no section's data equals that entry from
        // getSections.
        int pos = 0;
        Object[] sections = getSections();
        if (sectionIndex < sections.length) {
            String sectionLetter = (String)sections[sectionIndex];
            SortedMap<Integer, Object> sectionMap = getCursorSections();
            Set<Integer> keys = sectionMap.keySet();
            Iterator<Integer> iterator = keys.iterator();
            while (iterator.hasNext()) {
                Integer i = iterator.next();
                if (sectionMap.get(i).equals(sectionLetter)) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        int sectionIndex = 0;
        int sectionStartPosition = 0;

        // Find the first (adapter) position of the section for the given (adapter) position.
        for (Integer i : getCursorSections().keySet()) {
            // Only section positions greater than 0 and at most position are considered. If none
            // qualifies, the section at adapter position 0 is used.
            if (i > sectionStartPosition && i <= position) {
                sectionStartPosition = i;
            }
        }

        // Compare the data for that section position to the sections in getSections() and return
        // the index of the section that matches (because the SectionIndexer implementation uses
        // *positions* to define sections)
        String sectionLetterAtPosition = (String)getCursorSections().get(sectionStartPosition);
        int sectionCounter = 0;
        for (Object section : getSections()) {
            if (sectionLetterAtPosition.equals(section)) {
                sectionIndex = sectionCounter;
                break;
            }
            sectionCounter += 1;
        }
        return sectionIndex;
    }

    @Override
    public Object[] getSections() {
        // Ensure the Object[] is initialized.
        Collection<Object> sections = getCursorSections().values();
        // Built lazily from the map values in ascending position order, and reused until
        // notifyDataSetChanged or notifyDataSetInvalidated clears it.
        if (fastObjects == null) {
            fastObjects = new Object[getCursorSections().size()];
            int counter = 0;
            for (Object section : sections) {
                fastObjects[counter] = section;
                counter += 1;
            }
        }
        return fastObjects;
    }
}
