/*
 * Shows a four-page swipeable picker for users. The pager adapter gives the first three pages a
 * list fragment, told by an integer "type" argument whether to show top friends, following or
 * followers, and gives the last page a search fragment. onCreate connects the adapter, the pager
 * and the title indicator on the shared picker layout. goToUserById opens a profile by numeric id
 * with a slide-in animation, and both Up and Back leave with a slide-out animation.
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
import com.melnerio.app.fragments.PickUserListFragment;
import com.melnerio.app.fragments.PickUserSearchFragment;
import com.melnerio.app.utils.FontHelper;
import com.viewpagerindicator.TitlePageIndicator;

public class PickUserActivity extends SherlockFragmentActivity {
	
	public static class PickUserActivityPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Both the page count and the titles come from this array, so getItem's switch has to
		 * cover positions 0 to 3 to match its four entries.
		 */
		private static String[] TITLES = new String[] { "Top Friends", "Following", "Followers", "Search" };
		
		public PickUserActivityPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			return TITLES.length;
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment f = new PickUserListFragment();
			Bundle args = new Bundle();
			
			// Position 3 swaps in the search fragment and leaves args empty. A position past 3
			// would return a list fragment with no "type" argument.
			switch(position){
			case 0:
				args.putInt("type", PickUserListFragment.PickUserFragmentType.TOP.value());
				
				break;
			case 1:
				args.putInt("type", PickUserListFragment.PickUserFragmentType.FOLLOWING.value());
				
				break;
			case 2:
				args.putInt("type", PickUserListFragment.PickUserFragmentType.FOLLOWERS.value());
				
				break;
			case 3:
				f = new PickUserSearchFragment();
				break;
			}
			
			f.setArguments(args);
			
			return f;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index in range; for example, position 5 gives 5 % 4 = 1 and the
			// title "FOLLOWING".
			return TITLES[position % TITLES.length].toUpperCase();
		}
	};
    
	private ViewPager viewPager;
	private TitlePageIndicator viewPagerIndicator;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same layout and view ids as the group picker, so the two screens differ only
        // in adapter, title and target activity.
        setContentView(R.layout.ui_pick_user);
        
        getSupportActionBar().setTitle("Go To User");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.feed_type_everyone);
        
        viewPager = (ViewPager) findViewById(R.id.ui_pick_user_fragment_container);
        viewPagerIndicator = (TitlePageIndicator) findViewById(R.id.ui_pick_user_fragment_indicator);
        
        // The adapter is attached before the indicator is bound, so the indicator can read titles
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
    
    public void goToUserById(long userId){
    	Intent i = new Intent(this, ProfileActivity.class);
		
		// The id is put as a long under "user_id", so a reader has to fetch it as a long.
		i.putExtra("user_id", userId);
		
		startActivity(i);
    	// The transition has to follow startActivity directly to apply to this launch.
    	overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case android.R.id.home:
    		// Up finishes rather than navigating to a parent. The 0 gives the revealed screen no
    		// enter animation.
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
    	// This matches the Up animation so both exits look the same.
    	overridePendingTransition(0, R.anim.slide_right_out);
    }
}
