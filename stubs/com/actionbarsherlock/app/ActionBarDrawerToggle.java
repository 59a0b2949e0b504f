// Stand-in for an ActionBarSherlock ActionBarDrawerToggle (ABS 4.4.0 has none): support-v4's
// drawer toggle, which drives the activity's native action bar that ABS uses; the ABS ActionBar
// argument is not needed for that.
package com.actionbarsherlock.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

public class ActionBarDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {

    public ActionBarDrawerToggle(Activity activity, ActionBar actionBar, DrawerLayout drawerLayout,
            int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
