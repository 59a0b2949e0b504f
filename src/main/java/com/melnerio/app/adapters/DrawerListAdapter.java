package com.melnerio.app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of the main navigation drawer. Each row view is tagged with a {@link DrawerListViewHolder}
 * naming its item, and the row index is the item's {@link DrawerItemEnum#getValue()}.
 */
public class DrawerListAdapter extends ArrayAdapter<String> {

    /**
     * The drawer items, in the order of NavDrawerHelper.DRAWER_ITEMS_LIST.
     */
    public enum DrawerItemEnum {
        FEED(0), TRACK(1), PROFILE(2), PM(3), SETTINGS(4);

        private final int value;

        DrawerItemEnum(int value) {
            this.value = value;
        }

        /**
         * The item's row index in the drawer.
         */
        public int getValue() {
            return value;
        }
    }

    public static class DrawerListViewHolder {
        public DrawerItemEnum type;
    }

    public DrawerListAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        DrawerListViewHolder holder = (DrawerListViewHolder) v.getTag();
        if (holder == null) {
            holder = new DrawerListViewHolder();
            v.setTag(holder);
        }
        // A recycled row gets the item of its new position.
        holder.type = DrawerItemEnum.values()[position];

        return v;
    }
}
