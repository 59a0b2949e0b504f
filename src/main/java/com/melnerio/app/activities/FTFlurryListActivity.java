/*
 * Lets subclasses wire up a navigation drawer with short protected calls. Every drawer method goes
 * through getNavHelper, so one helper is created on first use and reused for the activity's
 * lifetime.
 */
package com.melnerio.app.activities;

import android.content.res.Configuration;

import com.actionbarsherlock.app.SherlockListActivity;
import com.melnerio.app.Constants;
import com.melnerio.app.adapters.DrawerListAdapter;
import com.melnerio.app.utils.NavDrawerHelper;
import com.flurry.android.FlurryAgent;

/**
 * List activity that starts and ends a Flurry session and delegates
 * navigation drawer handling to a {@link NavDrawerHelper}.
 */
public class FTFlurryListActivity extends SherlockListActivity {
    private NavDrawerHelper navHelper;

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session opens in onStart and closes in onStop, so it spans each visible
        // period of the activity.
        FlurryAgent.onStartSession(this, Constants.FLURRY_API_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Lazily instantiates the drawer helper.
     */
    public NavDrawerHelper getNavHelper() {
        if (navHelper == null) {
            navHelper = new NavDrawerHelper(this);
        }
        return navHelper;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded after the superclass handles the change, so the drawer helper adjusts to the
        // new configuration.
        getNavHelper().onConfigurationChanged(newConfig);
    }

    /**
     * Both overloads pass the Sherlock action bar. This one also lets the caller choose whether
     * the drawer overrides the home button.
     */
    protected void setupDrawerLayout(int drawerLayoutResId, boolean overrideHomeBehavior) {
        getNavHelper().setupDrawerLayout(getSupportActionBar(), drawerLayoutResId, overrideHomeBehavior);
    }

    protected void setupDrawerLayout(int drawerLayoutResId) {
        getNavHelper().setupDrawerLayout(getSupportActionBar(), drawerLayoutResId);
    }

    protected void setupMainDrawer(int listDrawerResId, DrawerListAdapter.DrawerItemEnum which) {
        getNavHelper().setupMainDrawer(listDrawerResId, which);
    }

    protected void onDrawerClosed() {
        getNavHelper().onDrawerClosed();
    }

    protected void onDrawerOpened() {
        getNavHelper().onDrawerOpened();
    }

    protected boolean isDrawerOpen() {
        return getNavHelper().isDrawerOpen();
    }

    protected void toggleDrawer() {
        getNavHelper().toggleDrawer();
    }
}
