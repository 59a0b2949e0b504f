/*
 * Serves as the launch screen: it either forwards a user with stored credentials straight into the
 * app, or shows the logged-out landing page. onCreate resets the API, clears credentials when a
 * logout-on-update is pending or no exercises are stored, and then checks login state together
 * with the cached profile and settings. When all of these are present, it copies the token, user
 * id, profile and settings from FitApp into the API singleton and opens StreamActivity or
 * TrackActivity, then finishes. Otherwise it shows a seven-page image pager with register and
 * login buttons.
 */
package com.melnerio.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.http.API;
import com.melnerio.app.utils.FontHelper;
import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.CirclePageIndicator;

public class MainActivity extends BaseFitActivity {
	
	/**
	 * The tag is kept for logging but is not referenced here.
	 */
	@SuppressWarnings("unused")
    private static final String TAG = MainActivity.class.getSimpleName();
	
	private Button registerButton;
	private Button loginButton;
	private ViewPager landingPager;
	private CirclePageIndicator landingPagerIndicator;
	
	/**
	 * Static, so once fetched the preferences are shared by every instance of this activity for
	 * the life of the process.
	 */
	private static SharedPreferences sharedPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DatabaseManager.getSharedInstance(this);

		FitApp.getInstance().resetApi();

		// Clear user credentials if the user needed to log out
		if (FitApp.getInstance().shouldLogoutOnUpdate()) {
			FitApp.clearUserCredentials();
		}

        // Clear credentials if we don't have exercises
        if (!FitApp.hasExercises()) FitApp.clearUserCredentials();
		
		// Currently logged in properly
		if (FitApp.isLoggedIn()
                && FitApp.hasUserCredentials()
                && isLoggedInProperly()) {

			// Update the api singleton
			API.getSharedInstance(this.getApplicationContext()).setToken(getPrefs().getString("api_token", ""));
			// A missing token or user id falls back to an empty string or 0.
			API.getSharedInstance(this.getApplicationContext()).setUserId(getPrefs().getLong("user_id", 0));
			
			// Set the Crashlytics user info
			Crashlytics.getInstance();
			Crashlytics.setLong("user_id", getPrefs().getLong("user_id", 0));

			// Update user profile and settings dict objects in singleton
			API.getSharedInstance(this.getApplicationContext()).setUserInfoDict(FitApp.getUserProfile());
			API.getSharedInstance(this.getApplicationContext()).setUserSettingsDict(FitApp.getUserSettings());
			
			Intent i;
			// Only a stored value of "stream" opens StreamActivity; any other value, or no value,
			// opens TrackActivity.
			if (getPrefs().getString("last_page", "").equals("stream")) {
				i = new Intent(getApplicationContext(), StreamActivity.class);
			} else {
				i = new Intent(getApplicationContext(), TrackActivity.class);
			}
			i.putExtra("from_mainactivity", true);
			startActivity(i);
			// Finishing means Back from the next screen does not return to this launch screen; the
			// transition call then replaces the default animation with a fade.
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			
		// Not logged in
		} else {
			setContentView(R.layout.ui_main);
			registerButton = (Button) findViewById(R.id.ui_main_registerButton);
			loginButton = (Button) findViewById(R.id.ui_main_loginButton);
			landingPager = (ViewPager) findViewById(R.id.ui_main_viewpager);
			landingPagerIndicator = (CirclePageIndicator) findViewById(R.id.ui_main_viewpagerindicator);

			registerButton.setOnClickListener(registerButtonListener);
			loginButton.setOnClickListener(loginButtonListener);
			
			setFonts();

            landingPager.setAdapter(new LandingPagePagerAdapter(getSupportFragmentManager()));
            landingPagerIndicator.setViewPager(landingPager);

            FlurryAgent.logEvent("logged_out_view");
		}
		
	}

    private boolean isLoggedInProperly() {
        // Both objects are needed before skipping the landing page; LoginTask's profile and
        // settings steps are what store them in FitApp.
        return FitApp.getUserProfile() != null && FitApp.getUserSettings() != null;
    }

    private SharedPreferences getPrefs() {
		// Preferences are fetched from FitApp once and reused afterwards.
		if (sharedPrefs == null) {
			sharedPrefs = FitApp.getAppPrefs();
		}
		return sharedPrefs;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Button heights are known only after layout, so the login button is matched to the
		// register button once the window gains focus.
		if (hasFocus) {
			
			//resize the login button height to the register button height
			loginButton.setHeight(registerButton.getHeight());
			
		}
	}
	
	/**
	 * This activity is not finished here, so Back from registration returns to the landing page.
	 */
	private View.OnClickListener registerButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in,R.anim.hold);
		}
	};
	
	private View.OnClickListener loginButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide_left_in,R.anim.hold);
			// Unlike registration, opening login finishes the landing page.
			finish();
		}
	};
	
	private void setFonts() {
		FontHelper fontUtil = FontHelper.getInstance(this);
		TextView titleView = (TextView) findViewById(R.id.ui_main_title);
		titleView.setTypeface(fontUtil.getFont());
		registerButton.setTypeface(fontUtil.getFontLight());
		loginButton.setTypeface(fontUtil.getFontLight());
	}
	
	public static class LandingPageFragment extends Fragment {
	    /**
	     * The page index, 0 to 6, set by LandingPagePagerAdapter.getItem.
	     */
	    private int mNum = 0;

	    /**
	     * When creating, retrieve this instance's number from its arguments.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Without arguments the fragment falls back to 1, which shows the second image.
	        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	    }

	    /**
	     * The Fragment's UI is a single image chosen by its
	     * instance number.
	     */
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View v = inflater.inflate(R.layout.landing_pager_item, container, false);
	        ImageView img = (ImageView) v.findViewById(R.id.landing_pager_item_imageview);
		    int resourceDrawable = R.drawable.landing_pager_01;
		    // Index n shows image n+1, e.g. 0 shows landing_pager_01. Any value outside 0–6 keeps
		    // the first image.
		    switch(mNum) {
			    case 0: 
				    resourceDrawable = R.drawable.landing_pager_01;
				    break;
			    case 1: 
				    resourceDrawable = R.drawable.landing_pager_02;
				    break;
			    case 2: 
				    resourceDrawable = R.drawable.landing_pager_03;
				    break;
			    case 3: 
				    resourceDrawable = R.drawable.landing_pager_04;
				    break;
			    case 4: 
				    resourceDrawable = R.drawable.landing_pager_05;
				    break;
			    case 5: 
				    resourceDrawable = R.drawable.landing_pager_06;
				    break;
			    case 6: 
				    resourceDrawable = R.drawable.landing_pager_07;
				    break;
		    }
		    img.setImageResource(resourceDrawable);
	        return v;
	    }
	}
	
	public static class LandingPagePagerAdapter extends FragmentPagerAdapter {

		public LandingPagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * getItem is called to instantiate the fragment for the given page. Return a
		 * LandingPageFragment with the page number as its lone argument.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment f = new LandingPageFragment();
			Bundle args = new Bundle();

	        // The position is passed as an argument, not a field, so the page index is kept when
	        // the fragment is recreated from saved state.
	        args.putInt("num", position);
	        f.setArguments(args);

	        return f;
		}

		@Override
		public int getCount() {
			// Must match the seven cases in LandingPageFragment.onCreateView; extra pages would
			// all show the first image.
			return 7;
		}
	}
	
}
