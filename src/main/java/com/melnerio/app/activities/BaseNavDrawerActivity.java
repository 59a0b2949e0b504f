package com.melnerio.app.activities;

import android.content.res.Configuration;

import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.adapters.DrawerListAdapter;
import com.melnerio.app.db.tasks.CheckExerciseDatabaseVersionTask;
import com.melnerio.app.utils.NavDrawerHelper;

/**
 * Screen with the main navigation drawer, handled by a {@link NavDrawerHelper}. The home button
 * toggles the drawer unless a subclass handles it first.
 */
public class BaseNavDrawerActivity extends BaseFitActivity
{
	private NavDrawerHelper navHelper;

	/**
	 * Lazily instantiates the drawer helper.
	 */
	public NavDrawerHelper getNavHelper()
	{
		if (navHelper == null)
		{
			navHelper = new NavDrawerHelper(this);
		}
		return navHelper;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		getNavHelper().onConfigurationChanged(newConfig);
	}

	protected void setupDrawerLayout(int drawerLayoutResId)
	{
		getNavHelper().setupDrawerLayout(getSupportActionBar(), drawerLayoutResId);
	}

	protected void setupMainDrawer(int listDrawerResId, DrawerListAdapter.DrawerItemEnum which)
	{
		getNavHelper().setupMainDrawer(listDrawerResId, which);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			getNavHelper().toggleDrawer();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the server whether a newer exercise database exists. If so, an
	 * ExerciseDatabaseVersionCheckEvent is hailed.
	 */
	protected void checkExercises()
	{
		new CheckExerciseDatabaseVersionTask().executeOnCustomExecutor();
	}
}
