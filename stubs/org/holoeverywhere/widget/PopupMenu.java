// Stand-in for HoloEverywhere's org.holoeverywhere.widget.PopupMenu (not served): the platform
// PopupMenu, with the item handed to the listener as an ActionBarSherlock MenuItem.
package org.holoeverywhere.widget;

import android.content.Context;
import android.view.Menu;
import android.view.View;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.view.MenuItem;

/**
 * Only inflate, getMenu, the click listener and show exist here; the platform PopupMenu also has
 * dismiss and a dismiss listener.
 */
public class PopupMenu {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final android.widget.PopupMenu mPopup;

    public PopupMenu(Context context, View anchor) {
        mPopup = new android.widget.PopupMenu(context, anchor);
    }

    public void inflate(int menuRes) {
        mPopup.inflate(menuRes);
    }

    public Menu getMenu() {
        return mPopup.getMenu();
    }

    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        mPopup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                return listener.onMenuItemClick(new MenuItemWrapper(item));
            }
        });
    }

    public void show() {
        mPopup.show();
    }
}
