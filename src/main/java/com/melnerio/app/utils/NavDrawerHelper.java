/*
 * Wires an activity's navigation drawer. It finds the DrawerLayout and the drawer ListView by
 * resource id, fills the list with the five labels in DRAWER_ITEMS_LIST and starts the chosen
 * screen's activity when a row is tapped. The host activity, the drawer layout and the action-bar
 * toggle are all held through weak references, so the methods first check that their target is
 * still alive and do nothing otherwise. The host forwards configuration changes to
 * onConfigurationChanged. When the toggle is created, opening or closing the drawer makes the host
 * rebuild its options menu.
 */
package com.melnerio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBarDrawerToggle;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.melnerio.app.R;
import com.melnerio.app.activities.MessageInboxActivity;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.activities.SettingsActivity;
import com.melnerio.app.activities.StreamActivity;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.adapters.DrawerListAdapter;
import com.melnerio.app.http.API;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public final class NavDrawerHelper {

	/**
	 * Only one of activityRef and activityListRef is set, by whichever constructor ran; the other
	 * stays null.
	 */
	private WeakReference<SherlockFragmentActivity> activityRef;
	private WeakReference<SherlockListActivity> activityListRef;
	private WeakReference<ActionBarDrawerToggle> toggleRef;
	private WeakReference<DrawerLayout> drawerLayoutRef;
	/**
	 * Row labels in display order. A row's position must equal its DrawerItemEnum value, because
	 * that value is used as the checked position and is compared with the tapped position.
	 */
	public static final List<String> DRAWER_ITEMS_LIST = 
			Arrays.asList("Feed", "Track", "Your Profile", "Private Messages", "Settings");

	public NavDrawerHelper(SherlockFragmentActivity activity) {
		activityRef = new WeakReference<SherlockFragmentActivity>(activity);
	}
	
	public NavDrawerHelper(SherlockListActivity activity) {
		activityListRef = new WeakReference<SherlockListActivity>(activity);
	}
	
	/**
	 * Returns the fragment activity if it is set and alive, otherwise the list activity, and null
	 * once the host has been collected.
	 */
	private Activity getActivity() {
		Activity activity = null;
		if (activityRef != null && (activityRef.get() != null)) {
			activity = activityRef.get();
		}
		else if (activityListRef != null && (activityListRef.get() != null)) {
			activity = activityListRef.get();
		}
		
		return activity;
	}
	
    /**
     * Does nothing when no toggle was created, which is the case when overrideHomeIcon was false.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Pass any configuration change to the drawer toggle
    	if (toggleRef != null && toggleRef.get() != null) {
    		toggleRef.get().onConfigurationChanged(newConfig);
    	}
    }
	
	/**
	 * With overrideHomeIcon false, no toggle is made, so the home icon is left alone and opening
	 * or closing the drawer does not refresh the options menu. The layout is still stored for
	 * toggling and click handling.
	 */
	public void setupDrawerLayout(ActionBar actionBar, int drawerLayoutResId, boolean overrideHomeIcon) {
		if (getActivity() != null) {
			// Set the drawer layout container -- this is the whole-screen wrapper.
			DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(drawerLayoutResId);
			if (overrideHomeIcon) {
				ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
						getActivity(),                    /* host Activity */
						actionBar,
						mDrawerLayout,           /* DrawerLayout object */
						R.drawable.ic_drawer,  /* nav drawer icon to replace 'Up' caret */
						R.string.open_drawer,  /* "open drawer" description */
						R.string.close_drawer  /* "close drawer" description */
						) {

					/** Called when the drawer has settled in a completely closed state. */
					@Override
					public void onDrawerClosed(View view) {
						NavDrawerHelper.this.onDrawerClosed();
					}

					/** Called when the drawer has settled in a completely open state. */
					@Override
					public void onDrawerOpened(View drawerView) {
						NavDrawerHelper.this.onDrawerOpened();
					}
				};
				// The toggle becomes the layout's drawer listener, which is how the onDrawerOpened
				// and onDrawerClosed overrides above get called.
				mDrawerLayout.setDrawerListener(mDrawerToggle);

				// Sets the drawer icon to match whether the drawer is open or closed right now.
				mDrawerToggle.syncState();
				
				toggleRef = new WeakReference<ActionBarDrawerToggle>(mDrawerToggle);
			}
			
			drawerLayoutRef = new WeakReference<DrawerLayout>(mDrawerLayout);
		}
	}
	
	/**
	 * Same as the three-argument form with overrideHomeIcon true, so the drawer icon replaces the
	 * home icon.
	 */
	public void setupDrawerLayout(ActionBar actionBar, int drawerLayoutResId) {
		setupDrawerLayout(actionBar, drawerLayoutResId, true);
	}
	
	/**
	 * Call after setupDrawerLayout; until then drawerLayoutRef is null and every click is ignored.
	 * currentItem's row is checked, and tapping it merely closes the drawer.
	 */
	public void setupMainDrawer(int drawerListViewId, DrawerListAdapter.DrawerItemEnum currentItem) {
		if (getActivity() != null) {
			// Set the adapter for the list view
			ListView drawerList = (ListView) getActivity().findViewById(drawerListViewId);
			// A cache colour hint of 0 is transparent, so the list background shows through while
			// it scrolls.
			drawerList.setCacheColorHint(0);
			DrawerListAdapter drawerAdapter = new DrawerListAdapter(getActivity(), 
					R.layout.drawer_list_item, R.id.drawer_list_item_text, DRAWER_ITEMS_LIST);
			drawerList.setAdapter(drawerAdapter);
			// Checks the current screen's row, using getValue() as the row position.
			drawerList.setItemChecked(currentItem.getValue(), true);
			// Set the list's click listener
			drawerList.setOnItemClickListener(new DrawerItemClickListener(currentItem));
		}
	}

	/**
	 * Both drawer callbacks only invalidate the host's options menu so the action bar is redrawn
	 * for the new drawer state.
	 */
	public void onDrawerClosed() {
		// update the ActionBar 
		supportInvalidateOptionsMenu();
	}

	public void onDrawerOpened() {
		// update the ActionBar
		supportInvalidateOptionsMenu();
	}

	/**
	 * Convenience method to update the ActionBar.
	 */
	private void supportInvalidateOptionsMenu() {
		// Prefers the fragment activity, as getActivity does, and does nothing once the host is
		// gone.
		if (activityRef != null && activityRef.get() != null) {
			activityRef.get().supportInvalidateOptionsMenu();
		}
		else if (activityListRef != null && activityListRef.get() != null) {
			activityListRef.get().supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Returns false while no layout is stored or after it has been collected. Only the left drawer
	 * is checked; isDrawerRightOpen covers the right one.
	 */
	public boolean isDrawerOpen() {
		return (drawerLayoutRef == null || drawerLayoutRef.get() == null) ? false : drawerLayoutRef.get().isDrawerOpen(Gravity.LEFT);
	}
	
	public boolean isDrawerRightOpen() {
		return (drawerLayoutRef == null || drawerLayoutRef.get() == null) ? false : drawerLayoutRef.get().isDrawerOpen(Gravity.RIGHT);
	}
	
	public void toggleDrawer() {
		toggleDrawer(Gravity.LEFT);
	}
	
	public void toggleRightDrawer() {
		toggleDrawer(Gravity.RIGHT);
	}
	
	/**
	 * Closes the given drawer if it is open and opens it otherwise. Does nothing when the layout
	 * is gone.
	 */
	public void toggleDrawer(int drawerGravity) {
		if (drawerLayoutRef != null && drawerLayoutRef.get() != null) {
			if ( drawerLayoutRef.get().isDrawerOpen(drawerGravity) ) {
				drawerLayoutRef.get().closeDrawer(drawerGravity);
			} else {
				drawerLayoutRef.get().openDrawer(drawerGravity);
			}
		}
	}

	/** Starts the activity for the selected drawer item, or closes the drawer if it is the current one. */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		private DrawerListAdapter.DrawerItemEnum mCurrentItem;

		public DrawerItemClickListener(DrawerListAdapter.DrawerItemEnum currentItem) {
			mCurrentItem = currentItem;
		}
		
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Needs both the host and the layout alive, so before setupDrawerLayout every tap is
			// ignored.
			if ((getActivity() != null) && (drawerLayoutRef != null && drawerLayoutRef.get() != null)) {
				if (position == mCurrentItem.getValue()) {
					drawerLayoutRef.get().closeDrawers();
				} else if (v.getTag() != null) {
					DrawerListAdapter.DrawerItemEnum itemEnum = ((DrawerListAdapter.DrawerListViewHolder) v.getTag()).type;
					Intent i = handleDrawerItemClick(itemEnum);
					// A null intent, such as private messages without hero status, means nothing
					// starts and the drawer stays as it is.
					if (i != null) {
						Activity activity = getActivity();
						activity.startActivity(i);
						activity.overridePendingTransition(R.anim.slide_left_in, R.anim.hold);

						// Toggles the left drawer after the launch; with that drawer open, this
						// closes it behind the new screen.
						NavDrawerHelper.this.toggleDrawer();
					}
				}
			}
		}

		/**
		 * Maps the chosen item to an intent for its activity, or returns null when there is
		 * nothing to start.
		 */
		public Intent handleDrawerItemClick(DrawerListAdapter.DrawerItemEnum chosenItem) {
	    	Intent i = null;
	    	Context ctx = getActivity();
	        switch(chosenItem){
	            case FEED:			
	            	i = new Intent(ctx, StreamActivity.class);
	                break;
	            case TRACK:
	            	i = new Intent(ctx, TrackActivity.class);
	                break;
	            case PROFILE:
	            	i = new Intent(ctx, ProfileActivity.class);
	            	// ProfileActivity receives the boolean extra user_loggedin set to true.
	            	i.putExtra("user_loggedin", true);
	                break;
	            case PM:
	            	// Private messages open only for a logged-in user whose hero flag is set.
	            	// Anyone else sees the upsell and gets null back.
	            	if (API.getSharedInstance(ctx).getLoggedInUser()!=null && API.getSharedInstance(ctx).getLoggedInUser().hero)
	                {
	                    i = new Intent(ctx, MessageInboxActivity.class);
	                }
	                else
	                {
	                    GenericHelper.showHeroUpsell(ctx);
	                }
	                break;
	            case SETTINGS:
	            	i = new Intent(ctx, SettingsActivity.class);
	                break;
	            // Any other item gives null.
	            default:
	                break;
	        }
	        
	        return i;
	    }
	}
}
