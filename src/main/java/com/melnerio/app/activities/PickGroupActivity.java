/*
 * Shows a three-page swipeable picker for groups. The pager adapter gives the first two pages a
 * list fragment, told by an integer "type" argument which list to load, and gives the last page a
 * search fragment. onCreate connects the adapter, the pager and the title indicator.
 * goToGroupByName opens the group screen by name with a slide-in animation, and both Up and Back
 * close this screen with a slide-out animation.
 */
package com.melnerio.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.R;
import com.melnerio.app.fragments.PickGroupListFragment;
import com.melnerio.app.fragments.PickGroupSearchFragment;
import com.melnerio.app.utils.FontHelper;
import com.viewpagerindicator.TitlePageIndicator;

public class PickGroupActivity extends SherlockFragmentActivity {
    public static class PickUserActivityPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Both the page count and the page titles come from this array, so getItem's switch has to
		 * cover positions 0 to 2 to match its three entries.
		 */
		private static String[] TITLES = new String[] { "Top Groups", "Your Groups", "Search" };
		
		public PickUserActivityPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			return TITLES.length;
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment f = new PickGroupListFragment();
			Bundle args = new Bundle();
			
			// Position 2 swaps in the search fragment and leaves args empty, so that page gets an
			// empty bundle. A position past 2 would fall through and return a list fragment with
			// no "type".
			switch(position){
			case 0:
				args.putInt("type", PickGroupListFragment.PickGroupFragmentType.TOP.value());
				
				break;
			case 1:
				args.putInt("type", PickGroupListFragment.PickGroupFragmentType.USER.value());
				
				break;
			case 2:
				f = new PickGroupSearchFragment();
				break;
			}
			
			f.setArguments(args);
			
			return f;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the array; for example, position 3 gives 3 % 3 = 0
			// and the title "TOP GROUPS".
			return TITLES[position % TITLES.length].toUpperCase();
		}
	};

    private ViewPager viewPager;
	private TitlePageIndicator viewPagerIndicator;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reuses the user picker's layout and view ids.
        setContentView(R.layout.ui_pick_user);
        
        getSupportActionBar().setTitle("Go To Group");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
        
        viewPager = (ViewPager) findViewById(R.id.ui_pick_user_fragment_container);
        viewPagerIndicator = (TitlePageIndicator) findViewById(R.id.ui_pick_user_fragment_indicator);
        
        // The adapter is set before the indicator is bound, so the indicator can read page titles
        // from it.
        viewPager.setAdapter(new PickUserActivityPagerAdapter(getSupportFragmentManager()));
    	viewPagerIndicator.setViewPager(viewPager);
    	viewPagerIndicator.setTypeface(FontHelper.getInstance(this).getFont());
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Keep the saved state from being empty
    	if(outState.isEmpty()) {
    		outState.putBoolean("fixin", true);
    	}
    }
    
    public void goToGroupByName(String group){
    	Intent i = new Intent(this, GroupActivity.class);
		
		// The group is identified by its name under "groupname", not by a numeric id.
		i.putExtra("groupname", group);
		
		startActivity(i);
    	// Android applies the transition only when it is called right after startActivity, so this
    	// order matters.
    	overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case android.R.id.home:
    		// Up finishes this screen instead of opening a parent. The 0 means no enter animation
    		// for the screen underneath.
    		finish();
    		overridePendingTransition(0, R.anim.slide_right_out);
    		return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// This is the same exit animation as Up, so both ways out look alike.
    	overridePendingTransition(0, R.anim.slide_right_out);
    }
}
