/*
 * Shows a summary of one stored workout in a modal, posts it to the server, plays frame animations
 * while waiting, then pages through the points, level-up and quest results and lets the user
 * choose to share to Facebook, Twitter and Tumblr. onCreate reads the workout id and date extras
 * and builds the summary from DatabaseManager. The submit button starts the image view's animation
 * and calls submitWorkout, whose response reaches onAPICallCompleted. That callback stores
 * resultsJsonNode and starts the crunch animation, and polling in checkIfFredEnterAnimationDone
 * then calls hideFredAndShowResults to parse the response and fill the pager. The same callback
 * also receives the social-connect responses, told apart by the isWaitingFor flags, and the
 * awesome button shares and returns the points with RESULT_OK.
 */
package com.melnerio.app.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.Constants;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.db.DbAction;
import com.melnerio.app.db.DbEffort;
import com.melnerio.app.db.DbUnit;
import com.melnerio.app.db.DbWorkoutEffort;
import com.melnerio.app.http.API;
import com.melnerio.app.http.OnAPICallCompleted;
import com.melnerio.app.model.oldapi.BadgeInfoDict;
import com.melnerio.app.model.oldapi.QuestInfoDict;
import com.melnerio.app.model.oldapi.UserSettingsDict;
import com.melnerio.app.ui.CustomBoldTypefaceSpan;
import com.melnerio.app.ui.CustomLightTypefaceSpan;
import com.melnerio.app.ui.CustomTypefaceSpan;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.GenericHelper;
import com.melnerio.app.utils.TrackHelper;
import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.holoeverywhere.app.ProgressDialog;

public class WorkoutDialogActivity extends BaseFitActivity implements OnAPICallCompleted {
	/**
	 * Response of the workout post, set in onAPICallCompleted when no connect flag is raised;
	 * hideFredAndShowResults treats null, a missing "success" or a false "success" as a failed
	 * submit, and showError reads its "errors" node.
	 */
	private JsonNode resultsJsonNode;
	/**
	 * Set only in hideFredAndShowResults on a failed response; it makes that method call showError
	 * once the pager and share options are built.
	 */
	private boolean hasError;
	/**
	 * Points from ag_info.points of a successful response; it is returned to the caller as the
	 * "points" extra and goes into the Twitter message, and it stays 0 when the response failed.
	 */
	private int workout_points;
	/**
	 * Entry id of the workout followed by "+id" for each quest, level and badge entry in the
	 * response, e.g. "512+77+80"; it is passed to every share call and forms the Twitter link
	 * path.
	 */
	private String ag_ids;
	
	/**
	 * Created anew for each connect attempt and shown without a cancel option, so one of
	 * onAPICallCompleted, the cancelled branch of onActivityResult, the closed-session branch or
	 * the Facebook request error must dismiss it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Raised just before the matching connect call; once raised, onAPICallCompleted reads every
	 * later response as a connect response, and the share buttons only appear after the workout
	 * response has already been handled.
	 */
	private boolean isWaitingForFbConnect = false;
	private boolean isWaitingForTwitterConnect = false;
	private boolean isWaitingForTumblrConnect = false;
	/**
	 * Request codes that let onActivityResult tell a Twitter OAuth result from a Tumblr one, since
	 * both launch ConnectOAuthActivity.
	 */
	private int ACTIVITY_FOR_RESULT_TWITTER = 1001;
	private int ACTIVITY_FOR_RESULT_TUMBLR = 1002;
	
    /**
     * Replaced on each Facebook connect attempt and handed to the session open call, so session
     * changes reach onSessionStateChange.
     */
    private SessionStatusCallback fbStatusCallback;
	
	private TextView modalHeaderTextView;
	private ScrollView contentScrollView;
	private ImageView contentImageView;
	private TextView workoutDetailsTextView;
	private Button laterButton;
	private Button submitButton;
	private Button awesomeButton;
	
	/**
	 * Chosen sharing targets: setupShareOptions sets them from connection state and saved
	 * preferences, the share buttons toggle them, and shareWorkout acts on them and saves them
	 * back.
	 */
	private boolean shareToTwitter;
	private boolean shareToTumblr;
	private boolean shareToFacebook;
	
	private RelativeLayout resultsShareContainer;
	private Button shareButtonTwitter;
	private Button shareButtonTumblr;
	private Button shareButtonFacebook;
	
	private RelativeLayout resultsPagerContainer;
	private ViewPager resultsPager;
	private UnderlinePageIndicator resultsPagerIndicator;
	
	/**
	 * Built by hideFredAndShowResults once the response is parsed; its setters must all run before
	 * it is attached to resultsPager.
	 */
	private WorkoutModalResultsFragment resultsAdapter;
	
	/**
	 * Id used for every DatabaseManager lookup in showWorkoutDetails and submitWorkout.
	 */
	private int workoutId;
	/**
	 * Built from the "workout_datetime_millis" extra; submitWorkout sends only its date part.
	 */
	private Date workoutDateTime;
	
	/**
	 * One page of the results pager. Its arguments decide whether it shows the formatted points
	 * (page 0), a new level or a completed quest, and mCurrentType records which so the activity
	 * can change the header when the page changes.
	 */
	public static class ResultsFragment extends Fragment {
	    private View mBaseView;
	    
	    int mNum;
	    String mPointsString;
	    String mCurrentType;
	    QuestInfoDict mQuestInfoDict;
	    /**
	     * Level to show, or -1 when the argument bundle is missing.
	     */
	    int mNewLevel;
	
	    /**
	     * Reads the page arguments written by WorkoutModalResultsFragment.getItem; nothing is
	     * drawn here because the views only exist after onCreateView.
	     */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // num is the fragment page number
	        mNum = getArguments() != null ? getArguments().getInt("num") : 1;
	        // pointsString should just be a string of the number of points this pager is showing
	        mPointsString = getArguments() != null ? getArguments().getString("pointsString") : "";
	        // mQuestInfoDict will only exist if this fragment is meant to show a quest
	        mQuestInfoDict = getArguments() != null ? (QuestInfoDict)getArguments().getParcelable("questInfoDict") : null;
	
	        // Bundle.getInt returns 0 for an absent key, so pages built without "newLevel" (page 0
	        // and quest pages) get 0 here rather than -1.
	        mNewLevel = getArguments() != null ? getArguments().getInt("newLevel") : -1;
	    
	        // by default, points are being show first
	        mCurrentType = "points";
	    }
	
	    /**
	     * Read by onModalPageChangeListener after a swipe to pick the header text: "points",
	     * "levelup" or "quest".
	     */
	    public String getCurrentType() {
	    	return mCurrentType;
	    }
	    
	    /**
	     * Picks one of two containers in the shared layout: page 0 shows points; later pages show
	     * the level, and a quest argument overrides that, because the quest branch runs second and
	     * sets visibility and type last. On a quest page mNewLevel is 0, so the level branch also
	     * fills the points container before the quest branch hides it.
	     */
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        // mBaseView is kept so showErrorMessageInView can reach the same views later without
	        // being passed a view.
	        mBaseView = inflater.inflate(R.layout.track_modal_pager, container, false);
	        if (mNum == 0) {
	        	mBaseView.findViewById(R.id.ui_track_modal_quest_container).setVisibility(View.GONE);
	        	mBaseView.findViewById(R.id.ui_track_modal_points_container).setVisibility(View.VISIBLE);
	        	showPointsInView(mBaseView);
	        	mCurrentType = "points";
	        }
	        else {
	        	if(mNewLevel != -1) {
	        		mBaseView.findViewById(R.id.ui_track_modal_quest_container).setVisibility(View.GONE);
	        		mBaseView.findViewById(R.id.ui_track_modal_points_container).setVisibility(View.VISIBLE);
	        		showLevelupInView(mBaseView);
	        		mCurrentType = "levelup";
	        	}
	        	if(mQuestInfoDict != null) {
	        		mBaseView.findViewById(R.id.ui_track_modal_points_container).setVisibility(View.GONE);
	        		mBaseView.findViewById(R.id.ui_track_modal_quest_container).setVisibility(View.VISIBLE);
	        		showQuestInView(mBaseView, inflater, mQuestInfoDict);
	        		mCurrentType = "quest";
	        	}
	        }
	        return mBaseView;
	    }
	    
	    /**
	     * Called by showError on the page 0 fragment after it has been added; it replaces the
	     * formatted points with the plain error text, drops the POINTS caption and adds side
	     * padding so the longer text fits.
	     */
	    private void showErrorMessageInView(String textIn) {
	    	TextView workoutPoints = (TextView)mBaseView.findViewById(R.id.ui_track_modal_workout_points);
	    	TextView workoutPointsCaption = (TextView)mBaseView.findViewById(R.id.ui_track_modal_workout_points_caption);
	    	
	    	workoutPointsCaption.setVisibility(View.GONE);
	    	
	    	workoutPoints.setText(textIn);
	    	workoutPoints.setPadding(10, 0, 15, 0);
	    	
	    }
	    
	    /**
	     * Sizes the points text by its character count, including grouping separators: "950" (3)
	     * stays large, "1,250" (5) becomes medium, and "12,345" (6) becomes small and also gets a
	     * zero top margin on the caption.
	     */
	    private void showPointsInView(View v) {
	    	TextView workoutPoints = (TextView)v.findViewById(R.id.ui_track_modal_workout_points);
	    	TextView workoutPointsCaption = (TextView)v.findViewById(R.id.ui_track_modal_workout_points_caption);
	    	
	    	int textSize;
	    	int textSizeLarge = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_points_textsize_large);
	    	int textSizeMedium = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_points_textsize_medium);
	    	int textSizeSmall = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_points_textsize_small);
	    	
	    	textSize = textSizeLarge;
	    	
	    	if(mPointsString.length() == 5) {
	    		textSize = textSizeMedium;
	    	} else if (mPointsString.length() > 5) {
	    		textSize = textSizeSmall;
	    		
	    		// if the user's point total is over 10k, we nudge the points caption up
	    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)workoutPointsCaption.getLayoutParams();
	    		lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
	    		workoutPointsCaption.setLayoutParams(lp);
	    	}
	    	
	    	// The failure text set in hideFredAndShowResults contains this phrase; this check
	    	// comes after the length checks, so the description size wins even though that text is
	    	// longer than five characters.
	    	if(mPointsString.contains("something went wrong")) {
	    		textSize = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_set_description_textsize);
	    	}
	    	
	    	SpannableString pointsSpannable = new SpannableString(mPointsString);
	    	pointsSpannable.setSpan(new CustomBoldTypefaceSpan(getActivity(), textSize), 0, pointsSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	workoutPoints.setText(pointsSpannable);
	    	
	    	Spannable pointsCaptionSpannable = new SpannableString("POINTS");
	    	pointsCaptionSpannable.setSpan(new CustomLightTypefaceSpan(getActivity()), 0, pointsCaptionSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	workoutPointsCaption.setText(pointsCaptionSpannable);
	    }
	    
	    /**
	     * Same sizing as the points page but on plain digits with thresholds of four, e.g. level
	     * 1000 (4 digits) gets medium; the caption is hidden because the header already reads
	     * "YOU'RE NOW LEVEL".
	     */
	    private void showLevelupInView(View v) {
	    	String mNewLevelString = String.valueOf(mNewLevel);
	    	TextView workoutPoints = (TextView)v.findViewById(R.id.ui_track_modal_workout_points);
	    	TextView workoutPointsCaption = (TextView)v.findViewById(R.id.ui_track_modal_workout_points_caption);
	    	
	    	int textSize;
	    	int textSizeLarge = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_points_textsize_large);
	    	int textSizeMedium = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_points_textsize_medium);
	    	int textSizeSmall = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_points_textsize_small);
	    	
	    	textSize = textSizeLarge;
	    	
	    	if(mNewLevelString.length() == 4) {
	    		textSize = textSizeMedium;
	    	} else if (mNewLevelString.length() > 4) {
	    		textSize = textSizeSmall;
	    		
	    		// for long level numbers, we nudge the caption up
	    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)workoutPointsCaption.getLayoutParams();
	    		lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
	    		workoutPointsCaption.setLayoutParams(lp);
	    	}
	    	
	    	SpannableString levelSpannable = new SpannableString(mNewLevelString);
	    	levelSpannable.setSpan(new CustomBoldTypefaceSpan(getActivity(), textSize), 0, levelSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	workoutPoints.setText(levelSpannable);
	    	
	    	workoutPointsCaption.setVisibility(View.GONE);
	    }
	    
	    /**
	     * Fills the quest container: bold name, a light caption such as "(+50 pts)" when points is
	     * 50, and one checklist row per milestone description; null milestones leave the checklist
	     * empty.
	     */
	    private void showQuestInView(View v, LayoutInflater inflater, QuestInfoDict questInfoDict) {
	    	String questName = questInfoDict.name;
			String questPoints = "(";
			if(questInfoDict.points > 0) {
				questPoints += "+";
			} else {
				questPoints += "-";
			}
			
			questPoints += questInfoDict.points + " pts)";
			
			TextView questNameText = (TextView)v.findViewById(R.id.ui_track_modal_quest_name);
			TextView questCaptionText = (TextView)v.findViewById(R.id.ui_track_modal_quest_caption);
			
			SpannableString questNameSpannable = new SpannableString(questName);
			questNameSpannable.setSpan(new CustomBoldTypefaceSpan(getActivity()), 0, questNameSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			questNameText.setText(questNameSpannable);
			
			SpannableString questCaptionSpannable = new SpannableString(questPoints);
			questCaptionSpannable.setSpan(new CustomLightTypefaceSpan(getActivity()), 0, questCaptionSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			questCaptionText.setText(questCaptionSpannable);
			
			LinearLayout questChecklistContainer = (LinearLayout)v.findViewById(R.id.ui_track_modal_quest_checklist_container);
			if(questInfoDict.milestones == null) {
				return;
			}
			
			for(int milestoneIndex = 0; milestoneIndex < questInfoDict.milestones.length; milestoneIndex++) {
				// Inflated without a parent and then added with addView, so the rows stack in
				// questChecklistContainer in milestone order.
				View questChecklistRow = inflater.inflate(R.layout.track_modal_quest_checklist_row, null, false);
				
				String questChecklistDescription = questInfoDict.milestones[milestoneIndex].description;
				
				TextView questChecklistText = (TextView)questChecklistRow.findViewById(R.id.ui_track_modal_quest_checklist_item_text);
				
				SpannableString questChecklistSpannable = new SpannableString(questChecklistDescription);
				questChecklistSpannable.setSpan(new CustomLightTypefaceSpan(getActivity()), 0, questChecklistSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				questChecklistText.setText(questChecklistSpannable);
				
				questChecklistContainer.addView(questChecklistRow);
			}
	    }
	}
	
	/**
	 * Pager adapter whose page layout is: 0 points, then a level page when newLevel is not -1,
	 * then one page per quest. getItem reads the setter values when each page is first created, so
	 * they must be set before the adapter is attached.
	 */
	public static class WorkoutModalResultsFragment extends FragmentPagerAdapter {

		/**
		 * Page count computed by hideFredAndShowResults as 1 plus one for a level plus the number
		 * of quests; getCount returns it unchanged.
		 */
		private int NUM_ITEMS;
		private String pointsString;
		private QuestInfoDict[] questInfoDicts;
		private int newLevel;
		
		public WorkoutModalResultsFragment(FragmentManager fm) {
			super(fm);
		}

		public void setNumItems(int mNumItems) {
			NUM_ITEMS = mNumItems;
		}
		
		public void setPointsString(String mPointsString) {
			pointsString = mPointsString;
		}
		
		public void setQuestInfoDicts(QuestInfoDict[] mQuestInfoDicts) {
			questInfoDicts = mQuestInfoDicts;
		}
		
		public void setNewLevel(int mNewLevel) {
			newLevel = mNewLevel;
		}
		   
	    @Override
	    public int getCount() {
	        return NUM_ITEMS;
	    }

	    /**
	     * Example with newLevel 5 and two quests (count 4): position 0 gets the points string, 1
	     * gets level 5, 2 gets quest[0] and 3 gets quest[1]; with newLevel -1 and two quests,
	     * position 1 gets quest[0] and 2 gets quest[1].
	     */
	    @Override
	    public Fragment getItem(int position) {
	        Fragment f = new ResultsFragment();
	        
	        Bundle args = new Bundle();
	        args.putInt("num", position);
	        if(position == 0) {
	        	args.putString("pointsString", pointsString);
	        }
	        else if(position > 0) {
	        	if(newLevel != -1) {
	        		if(position == 1) {
	        			args.putInt("newLevel", newLevel);
	        		}
	        		else if(questInfoDicts != null) {
	        			// The offset of 2 skips the points page and the level page; in the branch
	        			// below the offset is 1 because there is no level page.
	        			args.putParcelable("questInfoDict", questInfoDicts[position - 2]);
	        		}
	        		
	        	}
	        	else if(questInfoDicts != null) {
	        		args.putParcelable("questInfoDict", questInfoDicts[position - 1]);
	        	}
	        }
	        // Arguments are set before the fragment is returned so ResultsFragment.onCreate can
	        // read them when the pager attaches it.
	        f.setArguments(args);
	        
	        return f;
	    }
	}
	
	/**
	 * Requires both "workout_id" and "workout_datetime_millis" extras, because getExtras() is used
	 * directly; after binding views, fonts and listeners it fills the summary through
	 * showWorkoutDetails, which may finish the activity at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_track_modal);
		
		// get the workout_id we were started with
		workoutId = getIntent().getExtras().getInt("workout_id");
		
		// Calendar turns the millisecond extra into the Date that submitWorkout later formats.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getIntent().getExtras().getLong("workout_datetime_millis"));
		// get the workout datetime, so we can submit the workout for that datetime
		workoutDateTime = cal.getTime();
		
		// A transparent window background and fade animation make the activity appear as a box
		// over the screen beneath it.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().getAttributes().windowAnimations = R.style.FadeInFadeOutAnimation;
		
		modalHeaderTextView = (TextView)findViewById(R.id.ui_track_modal_header);
		
		contentScrollView = (ScrollView)findViewById(R.id.ui_track_modal_scrollview);
		contentImageView = (ImageView)findViewById(R.id.ui_track_modal_imageview);
		
		workoutDetailsTextView = (TextView)findViewById(R.id.ui_track_modal_workout_contents);
	
		laterButton = (Button)findViewById(R.id.ui_track_modal_later_button);
		submitButton = (Button)findViewById(R.id.ui_track_modal_submit_button);
		awesomeButton = (Button)findViewById(R.id.ui_track_modal_awesome_button);		

		resultsShareContainer = (RelativeLayout)findViewById(R.id.ui_track_modal_share_container);
		shareButtonTwitter = (Button)findViewById(R.id.ui_track_modal_share_twitter);
		shareButtonTumblr = (Button)findViewById(R.id.ui_track_modal_share_tumblr);
		shareButtonFacebook = (Button)findViewById(R.id.ui_track_modal_share_facebook);
		
		resultsPagerContainer = (RelativeLayout)findViewById(R.id.ui_track_modal_viewpager_container);
		resultsPager = (ViewPager)findViewById(R.id.ui_track_modal_viewpager);
		resultsPagerIndicator = (UnderlinePageIndicator)findViewById(R.id.ui_track_modal_viewpagerindicator);
		
		// Adjust the background linearlayout margins so it shows up as a box over the dashboard
		LinearLayout baseContainer = (LinearLayout)findViewById(R.id.ui_track_modal_base_linearlayout);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)baseContainer.getLayoutParams();

		Display display = getWindowManager().getDefaultDisplay();
		// Top and bottom margins are each 10% of the display height, e.g. 128 px each on a 1280 px
		// tall display, which leaves the box centred.
		int marginHeight = (int) Math.round(display.getHeight() * 0.1);
		lp.setMargins(lp.leftMargin, marginHeight, lp.rightMargin, marginHeight);
		baseContainer.setLayoutParams(lp);
		
		FontHelper fontUtil = FontHelper.getInstance(this);
		
		modalHeaderTextView.setTypeface(fontUtil.getFontBold());
		
		laterButton.setTypeface(fontUtil.getFont());
		submitButton.setTypeface(fontUtil.getFont());
		awesomeButton.setTypeface(fontUtil.getFont());
		
		shareButtonTwitter.setTypeface(fontUtil.getFont());
		shareButtonTumblr.setTypeface(fontUtil.getFont());
		shareButtonFacebook.setTypeface(fontUtil.getFont());
		
		// The share listeners are bound now, but their buttons sit in resultsShareContainer, which
		// hideFredAndShowResults makes visible only after the results are parsed.
		laterButton.setOnClickListener(onLaterButtonClickListener);
		submitButton.setOnClickListener(onSubmitButtonClickListener);
		awesomeButton.setOnClickListener(onImAwesomeButtonClickListener);
		
		shareButtonTwitter.setOnClickListener(onShareButtonTwitterClickListener);
		shareButtonTumblr.setOnClickListener(onShareButtonTumblrClickListener);
		shareButtonFacebook.setOnClickListener(onShareButtonFacebookClickListener);
		
		showWorkoutDetails();
	}
	
	/**
	 * Builds the summary text action by action: a bold name, one indented line per set from
	 * TrackHelper, and any notes. Efforts are collected into two maps until setNumber increases,
	 * then the collected set is written and the maps cleared; e.g. set 1 reps, set 1 weight, set 2
	 * reps writes set 1 when the set 2 effort is reached, and set 2 after the loop.
	 */
	@SuppressLint("UseSparseArrays")
	private void showWorkoutDetails() { 
		DatabaseManager dbManager = DatabaseManager.getSharedInstance(getApplicationContext());
		
		DbAction[] workoutActions = dbManager.getActionsForWorkout(workoutId);
		
		int actionNameTextSize = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_action_name_textsize);
		int setDescriptionTextSize = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_set_description_textsize);
		int actionSpacerTextSize = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_action_spacer_textsize);
		
		// if we've reached here, then this means this activity may have mistakenly been started, so just go ahead and escape out
		if(workoutActions == null || workoutActions[0] == null) {
			// Cancelling here, before any view work, gives the caller RESULT_CANCELED without
			// showing an empty modal.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// When offline, only this message is shown and submit is disabled, so the user can only
		// leave with the later button.
		if(GenericHelper.isConnectedToInternet(this) == false) {
			SpannableString errorMsg = new SpannableString("Whoa there, doesn't look like you're connected to the internet!\nCome back when you're connected to submit your workout.");
			errorMsg.setSpan(
					new CustomTypefaceSpan(getApplicationContext(), setDescriptionTextSize), 
					0, 
					errorMsg.toString().length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			workoutDetailsTextView.append(errorMsg);
			
			submitButton.setEnabled(false);
			
			return;
		}
		
		// actionIndex counts every action, including ones skipped below for having no efforts, and
		// the spacer check uses it.
		for(int actionIndex = 0; actionIndex < workoutActions.length; actionIndex++) {
			DbAction action = workoutActions[actionIndex];

			DbEffort[] actionDbEfforts = dbManager.getEffortsForAction(action.action_id);
			// Efforts are stored per workout-action row, so the action id is first mapped to that
			// row's id for this workout.
			DbWorkoutEffort[] actionEfforts = dbManager.getWorkoutEffortsForAction(dbManager.getWorkoutActionId(workoutId, action.action_id));

			// Actions with no recorded efforts are skipped entirely, including their name, so they
			// add nothing to the text.
			if(actionEfforts == null) {
				continue;
			}
			
			SpannableString actionNameSpannable = new SpannableString(action.name);
			actionNameSpannable.setSpan(
					new CustomBoldTypefaceSpan(getApplicationContext(), actionNameTextSize), 
					0, 
					action.name.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// The spacer line goes before each action except index 0, separating consecutive
			// action blocks.
			if(actionIndex != 0) {
				SpannableString lineBreak = new SpannableString("\n\0\n");
				lineBreak.setSpan(
						new CustomLightTypefaceSpan(getApplicationContext(), actionSpacerTextSize),
						0,
						lineBreak.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				workoutDetailsTextView.append(lineBreak);
			}
			
			workoutDetailsTextView.append(actionNameSpannable);
			
			// Highest set number written so far; an effort with a larger set number closes the set
			// being collected.
			int lastSetDone = 0;
			
			// Values are keyed by the DbEffort object and units by effort id; TrackHelper receives
			// both maps to format one set.
			HashMap<DbEffort, Double> workoutEffortValues = new HashMap<DbEffort, Double>();
			HashMap<Integer, DbUnit> chosenUnits = new HashMap<Integer, DbUnit>();
			
			// go through each workoutEffort, and add the proper formatting to it
			for(int effortIndex = 0; effortIndex < actionEfforts.length; effortIndex++) {
				DbWorkoutEffort workoutEffort = actionEfforts[effortIndex];
				DbEffort chosenEffort = null;
				DbUnit chosenUnit = null;

				// Grouping relies on the efforts arriving ordered by setNumber; an effort whose
				// set number is not above lastSetDone is merged into the set currently being
				// collected.
				if(workoutEffort.setNumber > lastSetDone) {
					SpannableString effortDescription = new SpannableString(TrackHelper.getDisplayStringForEffort(getContext(), action, workoutEffortValues, chosenUnits));
					effortDescription.setSpan(
							new CustomLightTypefaceSpan(getApplicationContext(), 
									setDescriptionTextSize, 
									0xAAFFFFFF), 
							0, 
							effortDescription.length(), 
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					workoutDetailsTextView.append("\n\t");
					workoutDetailsTextView.append(effortDescription);
					
					// The line just written describes the values collected so far; the maps are
					// then cleared so the current effort starts the next set.
					lastSetDone = workoutEffort.setNumber;
					
					workoutEffortValues.clear();
					chosenUnits.clear();
				}
				
				// Finds the action's effort definition whose id matches this recorded effort, so
				// its units can be searched.
				for(DbEffort thisEffort : actionDbEfforts) {
					if(thisEffort.effortId != workoutEffort.effort) {
						continue;
					}
					
					chosenEffort = thisEffort;
					break;
				}
				
				// Finds the unit matching the recorded unit id among the units of that effort
				// definition.
				for(DbUnit thisUnit : chosenEffort.units) {
					if(thisUnit.unitId != workoutEffort.unitId) {
						continue;
					}
					
					chosenUnit = thisUnit;
					break;
				}
				
				// A later effort with the same definition in the same set replaces the earlier
				// value in the map.
				workoutEffortValues.put(chosenEffort, workoutEffort.value);
				chosenUnits.put(chosenEffort.effortId, chosenUnit);
			}
			
			// After the loop, the last collected set has not been written yet, so it is written
			// here.
			SpannableString effortDescription = new SpannableString(TrackHelper.getDisplayStringForEffort(getContext(), action, workoutEffortValues, chosenUnits));
			effortDescription.setSpan(
					new CustomLightTypefaceSpan(getApplicationContext(), 
							setDescriptionTextSize, 
							0xAAFFFFFF), 
					0, 
					effortDescription.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			workoutDetailsTextView.append("\n\t");
			workoutDetailsTextView.append(effortDescription);

			// now show any workout_action notes
			String notes = dbManager.getWorkoutActionNotes(dbManager.getWorkoutActionId(workoutId, action.action_id));
			// Notes are read through the same workout-action id and appear on their own line after
			// that action's sets.
			if(notes != null && notes.length() > 0) {
				SpannableString notesDescription = new SpannableString(notes);
				notesDescription.setSpan(
						new CustomLightTypefaceSpan(getApplicationContext(), 
								setDescriptionTextSize, 
								0xAAFFFFFF), 
								0, 
								notes.length(), 
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				workoutDetailsTextView.append("\n");
				workoutDetailsTextView.append(notesDescription);
			}
		}
		
		// Empty text means every action was skipped for having no efforts, so the placeholder
		// replaces it and submit is disabled.
		if(workoutDetailsTextView.getText().length() == 0) {
			SpannableString emptyWorkoutSpan = new SpannableString("Nothing to log!");
			emptyWorkoutSpan.setSpan(
					new CustomTypefaceSpan(getApplicationContext(), setDescriptionTextSize, 0xAAFFFFFF),
					0, 
					emptyWorkoutSpan.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			workoutDetailsTextView.setText(emptyWorkoutSpan);
			
			submitButton.setEnabled(false);
		}
	}
	
	/**
	 * Called from hideFredAndShowResults. A target starts enabled only when the account is
	 * connected to that service and the saved preference is not false; preferences default to
	 * true, so a newly connected service starts enabled.
	 */
	private void setupShareOptions() {
		// check if we have been connected to each type of share service, so we can 
		// enable or disable based on that
		final UserSettingsDict userSettingsInfo = API.getSharedInstance(getApplicationContext()).getLoggedInUserSettings();
		boolean has_tumblr = userSettingsInfo != null && userSettingsInfo.has_tumblr;
		boolean has_twitter = userSettingsInfo != null && userSettingsInfo.has_twitter;
		boolean has_facebook = userSettingsInfo != null && userSettingsInfo.has_facebook;
		
		// while initial button state will use whether the user is connected to each service,
		// further button states will be based on what the user presets them to
		final SharedPreferences prefs = FitApp.getAppPrefs();
		
		// An unconnected service is false here whatever its saved preference, and tapping its
		// button starts a connect flow instead of toggling.
		shareToTumblr = has_tumblr && prefs.getBoolean("share_tumblr", true);
		shareToTwitter = has_twitter && prefs.getBoolean("share_twitter", true);
		shareToFacebook = has_facebook && prefs.getBoolean("share_facebook", true);
		
		TextView shareTitle = (TextView)findViewById(R.id.ui_track_modal_share_title);
		
		FontHelper fontUtil = FontHelper.getInstance(this);
		
		shareTitle.setTypeface(fontUtil.getFontLight());
		shareButtonTwitter.setTypeface(fontUtil.getFontLight());
		shareButtonTumblr.setTypeface(fontUtil.getFontLight());
		shareButtonFacebook.setTypeface(fontUtil.getFontLight());
		
		// Applies the flags chosen above to the button icons and text colors.
		setShareButtonStates();
	}
	
	/**
	 * Redraws all three share buttons from the current flags; it is called after setup and after
	 * every toggle, so the buttons match what shareWorkout will do.
	 */
	private void setShareButtonStates() {
		if(shareToTwitter) {
			shareButtonTwitter.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.track_share_twitter_on), 
					null, 
					null);
			shareButtonTwitter.setTextColor(Color.BLACK);
		}
		else {
			shareButtonTwitter.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.track_share_twitter_off), 
					null, 
					null);
			shareButtonTwitter.setTextColor(0x55000000);
		}
		
		if(shareToTumblr) {
			shareButtonTumblr.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.track_share_tumblr_on), 
					null, 
					null);
			shareButtonTumblr.setTextColor(Color.BLACK);
		}
		else {
			shareButtonTumblr.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.track_share_tumblr_off), 
					null, 
					null);
			shareButtonTumblr.setTextColor(0x55000000);
		}
		
		if(shareToFacebook) {
			shareButtonFacebook.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.track_share_facebook_on), 
					null, 
					null);
			shareButtonFacebook.setTextColor(Color.BLACK);
		}
		else {
			shareButtonFacebook.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					getResources().getDrawable(R.drawable.track_share_facebook_off), 
					null, 
					null);
			shareButtonFacebook.setTextColor(0x55000000);
		}
	}
	
	/**
	 * Sends one share request per enabled service using ag_ids, then saves the three flags so the
	 * next results screen starts with the same choices; commit writes them before finish runs.
	 */
	private void shareWorkout() {
		if(shareToFacebook) {
			API.getSharedInstance(getApplicationContext()).shareWorkoutToFacebook(ag_ids);
		}
		if(shareToTwitter) { 
			// Example: with 120 points and ag_ids "512+77" the message carries 120 and the link is
			// the base site URL plus "/entry/512+77/".
			String message = "I earned " + workout_points + " points for my workout on @ExampleFitness!";
			String rawUrl = ApiHelper.getBaseSiteUrl() + "/entry/" + ag_ids + "/";
			API.getSharedInstance(getApplicationContext()).shareWorkoutToTwitter(message, ag_ids, rawUrl);
		}
		if(shareToTumblr) {
			API.getSharedInstance(getApplicationContext()).shareWorkoutToTumblr(ag_ids);
		}
		
		SharedPreferences prefs = FitApp.getAppPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("share_tumblr", shareToTumblr);
		editor.putBoolean("share_twitter", shareToTwitter);
		editor.putBoolean("share_facebook", shareToFacebook);
		editor.commit();
	}
	
	/**
	 * Polls an AnimationDrawable until its last frame shows and then hands over to the next step.
	 * Each check posts a new Runnable 25 ms later on a Handler for the calling thread, which here
	 * is the UI thread. The submit listener calls it with forEnter true; startFredCrunchAnimation
	 * calls it with false.
	 */
	private void checkIfFredEnterAnimationDone(final AnimationDrawable anim, final boolean forEnter) {
		// Poll interval in milliseconds between frame checks.
		final int timeBetweenChecks = 25;
		
		final Handler h = new Handler();
		
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
		        // AnimationDrawable has no completion callback, so this polls every 25 ms and
		        // treats reaching the last frame as done. With forEnter the calculate loop follows
		        // the enter animation; otherwise the results replace the crunch animation. A
		        // drawable that never shows its last frame keeps this polling, and a poll whose
		        // drawable has been replaced (the response came first) ends.
		        if(contentImageView.getDrawable() != anim) {
		        	return;
		        }
		        // Compares the frame now shown with the drawable's last frame; until they match,
		        // this method schedules itself again.
		        if(anim.getCurrent() != anim.getFrame(anim.getNumberOfFrames() - 1)) {
		        	checkIfFredEnterAnimationDone(anim, forEnter);
		        }
		        else {
		        	if(forEnter) {
		        		startFredCalculateAnimation();
		        	}
		        	else {
		        		hideFredAndShowResults();
		        	}
		        }
			}
		}, timeBetweenChecks);
	}
	
	/**
	 * Stops the drawable shown now, which is expected to be an AnimationDrawable, and loops the
	 * calculate animation. No poll is attached, so it runs until startFredCrunchAnimation replaces
	 * it when the server responds.
	 */
	private void startFredCalculateAnimation() {
		((AnimationDrawable)(contentImageView.getDrawable())).stop();
		contentImageView.setImageDrawable(null);
		contentImageView.setImageResource(R.drawable.fred_calculate_animation);
       	
		AnimationDrawable frameAnimation = (AnimationDrawable) contentImageView.getDrawable();
		// setVisible(true, true) restarts the drawable from its first frame before start().
		frameAnimation.setVisible(true, true);
		frameAnimation.start();
	}
	
	/**
	 * Called from onAPICallCompleted once the workout response is stored. Swapping the drawable
	 * ends any pending enter poll, since that poll checks for its own drawable, and the new poll
	 * calls hideFredAndShowResults after the crunch's last frame.
	 */
	private void startFredCrunchAnimation() {
		((AnimationDrawable)(contentImageView.getDrawable())).stop();
		contentImageView.setImageDrawable(null);
		contentImageView.setImageResource(R.drawable.fred_crunch_animation);
       	
		AnimationDrawable frameAnimation = (AnimationDrawable) contentImageView.getDrawable();
		frameAnimation.setVisible(true, true);
		frameAnimation.start();
		
		checkIfFredEnterAnimationDone(frameAnimation, false);
	}
	
	/**
	 * Hides the animation and summary, swaps the later and submit buttons for the awesome button,
	 * then parses resultsJsonNode into points, ag_ids, the highest new level and completed quests.
	 * It builds the pager and share options from those values, and finally shows the level banner
	 * or the error when needed.
	 */
	private void hideFredAndShowResults() {
		contentImageView.clearAnimation();
        contentImageView.setVisibility(View.GONE);
        
        contentScrollView.setVisibility(View.GONE);
        
        resultsPagerContainer.setVisibility(View.VISIBLE);
        resultsShareContainer.setVisibility(View.VISIBLE);
        
        laterButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        awesomeButton.setVisibility(View.VISIBLE);

        // -1 means no level was gained
        int newLevel = -1;
        // The failure text doubles as the page 0 value, which ResultsFragment detects by its
        // wording to shrink the text size.
        String pointsString;
        QuestInfoDict[] questsCompleted = null;
        
        // path() returns a missing node instead of null, so only a null resultsJsonNode needs its
        // own check before the "success" tests.
        if ((resultsJsonNode == null) || (resultsJsonNode.path("success").isMissingNode()) || (resultsJsonNode.path("success").asBoolean() == false)) {
        	hasError = true;
        	pointsString = "Oh no, something went wrong :(\n";
        } else {
        	// Missing fields read as 0 through path().asInt(), so a success without ag_info shows
        	// 0 points.
        	workout_points = resultsJsonNode.path("ag_info").path("points").asInt();
        	// Formats with the default locale's grouping, e.g. 12345 becomes "12,345" in a US
        	// locale; the separator counts toward the text-size thresholds in ResultsFragment.
        	pointsString = NumberFormat.getInstance().format(workout_points);
        	ag_ids = String.valueOf(resultsJsonNode.path("ag_id").asLong());
        	
        	// Quests come as an object keyed "0", "1", and so on: the keys are counted first, then
        	// each is read back by its index string, which assumes consecutive keys starting at
        	// "0".
        	if(resultsJsonNode.path("quests").isMissingNode() == false && resultsJsonNode.path("quests").isNull() == false) {
        		Iterator<String> fieldNames = resultsJsonNode.path("quests").fieldNames();
        		
        		int numQuestsCompleted = 0;
        		while(fieldNames.hasNext()) {
        			numQuestsCompleted++;
        			fieldNames.next();
        		}
        		
        		questsCompleted = new QuestInfoDict[numQuestsCompleted];

        		for(int questIndex = 0; questIndex < numQuestsCompleted; questIndex++) {
        			// Each quest object is parsed into a QuestInfoDict, which the pager passes to
        			// a quest page as a parcelable.
        			questsCompleted[questIndex] = new QuestInfoDict(resultsJsonNode.path("quests").path(String.valueOf(questIndex)));
        			
                	// add the quest ag_id, if any
                	if(resultsJsonNode.path("quest_entries").path(String.valueOf(questIndex)).isMissingNode() == false) {
                		// Entry ids are appended in quest order after the workout id, e.g. "512"
                		// becomes "512+77".
                		ag_ids += "+" + resultsJsonNode.path("quest_entries").path(String.valueOf(questIndex)).path("id").asLong();
                	}
        		}
        	}
        	
        	// Levels use the same indexed-object layout; all entries are scanned because several
        	// levels can be unlocked at once and only the highest is shown.
        	if(resultsJsonNode.path("levels").isMissingNode() == false && resultsJsonNode.path("levels").isNull() == false) {
        		Iterator<String> fieldNames = resultsJsonNode.path("levels").fieldNames();
        		
        		int numLevelsUnlocked = 0;
        		while(fieldNames.hasNext()) {
        			numLevelsUnlocked++;
        			fieldNames.next();
        		}
        		
        		// we have to do this so we can get the highest level reached (user could have leveled
        		// up from minor to a much higher level)
        		for(int levelIndex = 0; levelIndex < numLevelsUnlocked; levelIndex++) {
        			// Non-integer entries are skipped for the level, but their level_entries id is
        			// still appended below.
        			if(resultsJsonNode.path("levels").path(String.valueOf(levelIndex)).isInt()) {
        				int thisNewLevel = resultsJsonNode.path("levels").path(String.valueOf(levelIndex)).asInt();
        				// Example: levels {"0": 3, "1": 5} raises newLevel from -1 to 3 and then
        				// to 5.
        				if(thisNewLevel > newLevel) {
        					newLevel = thisNewLevel;
        				}
        			}
        			
                	// add the level_entry ag_id, if any
                	if(resultsJsonNode.path("level_entries").path(String.valueOf(levelIndex)).isMissingNode() == false) {
                		ag_ids += "+" + resultsJsonNode.path("level_entries").path(String.valueOf(levelIndex)).path("id").asLong();
                	}
        		}
        	}
        	
        	// Badges follow the same indexed layout; here their badge_entries ids are appended to
        	// ag_ids so shares cover them.
        	if(resultsJsonNode.path("badges").isMissingNode() == false && resultsJsonNode.path("badges").isNull() == false) {
        		Iterator<String> fieldNames = resultsJsonNode.path("badges").fieldNames();
        		
        		int numBadgesGained = 0;
        		while(fieldNames.hasNext()) {
        			numBadgesGained++;
        			fieldNames.next();
        		}
        		
        		BadgeInfoDict[] badgesGained = new BadgeInfoDict[numBadgesGained];
        		
        		for(int badgeIndex = 0; badgeIndex < numBadgesGained; badgeIndex++) {
        			badgesGained[badgeIndex] = new BadgeInfoDict(resultsJsonNode.path("badges").path(String.valueOf(badgeIndex)));

                	// add the badge_entry ag_id, if any
                	if(resultsJsonNode.path("badge_entries").path(String.valueOf(badgeIndex)).isMissingNode() == false) {
                		ag_ids += "+" + resultsJsonNode.path("badge_entries").path(String.valueOf(badgeIndex)).path("id").asLong();
                	}
        		}
        	}
        	
        	// Logged only on a successful response, after all parsing.
        	FlurryAgent.logEvent("workout_submitted");
		}
        
        // Example: a new level and two quests give 1 + 1 + 2 = 4 pages, matching the order in
        // WorkoutModalResultsFragment.getItem.
        int numPages = 1;
        
        if(newLevel != -1) {
        	numPages++;
        }
        
        if(questsCompleted != null) {
        	numPages += questsCompleted.length;
        }
        
        // All setters run before setAdapter, because the adapter builds pages from these values as
        // soon as the pager asks for them.
        resultsAdapter = new WorkoutModalResultsFragment(getSupportFragmentManager());
        resultsAdapter.setNumItems(numPages);
        resultsAdapter.setPointsString(pointsString);
        resultsAdapter.setQuestInfoDicts(questsCompleted);
        resultsAdapter.setNewLevel(newLevel);
        
        resultsPager.setAdapter(resultsAdapter);
        resultsPagerIndicator.setFades(false);
        resultsPagerIndicator.setViewPager(resultsPager);
        resultsPagerIndicator.setOnPageChangeListener(onModalPageChangeListener);
        // The pager opens on page 0 and the change listener only fires on later page selections,
        // so the header is set for the points page here.
        onResultsModalPageChanged("points");
        
        setupShareOptions();
        
        // Any level above -1 triggers the banner, alongside the level page in the pager.
        if(newLevel > -1) {
        	showLevelupBanner();
        }
        
        // The page 0 fragment may not be attached yet at this point; showError then only changes
        // the buttons and share container, and page 0 still shows the failure text from
        // pointsString.
        if(hasError) {
        	showError();
        }
	}
	
	/**
	 * Adds a full-size dimming view and the level-up banner to the base layout, slides the banner
	 * up from the bottom, and removes both views when the animation ends, so the overlay lasts
	 * exactly one animation run.
	 */
	private void showLevelupBanner() {
		final ImageView v = new ImageView(this);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		v.setImageResource(R.drawable.track_levelup_banner);
		v.setScaleType(ImageView.ScaleType.FIT_XY);
		v.setLayoutParams(lp);
		
		final View bgMaskView = new View(this);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT);
		bgMaskView.setLayoutParams(lp2);
		bgMaskView.setBackgroundColor(0x55000000);
		
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_bottom_to_top);
		final RelativeLayout baseLayout = (RelativeLayout)findViewById(R.id.ui_track_modal_base_relativelayout);
		
		// The mask is added before the banner so the banner is drawn above it.
		baseLayout.addView(bgMaskView);
		baseLayout.addView(v);
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation anim) {
				baseLayout.removeView(v);
				baseLayout.removeView(bgMaskView);
			}
		});

		// The animation runs on the banner only; the mask stays still and is removed in the same
		// onAnimationEnd call.
		v.startAnimation(anim);
	}
	
	/**
	 * Builds a longer error text for page 0 and turns the awesome button into "Go Back", which
	 * cancels through the later listener. With no response only the base text is used; with errors
	 * but no action_history_errors, "Unknown error!" is added; otherwise error_message and the
	 * failing action's name are added.
	 */
	private void showError() {
		String errorText = "Oh no, something went wrong :(\n";
		
		if(resultsJsonNode != null) {
			JsonNode errorNode = resultsJsonNode.path("errors");
			
			if(!errorNode.has("action_history_errors")) {
				errorText += "Unknown error!";
			}
			else {
				// Only the entry under key "1" is read; its action_id is looked up in the local
				// database to name the action the user should check.
				int action_id = errorNode.path("action_history_errors").path("1").path("action_id").asInt();
				DbAction action = DatabaseManager.getSharedInstance(getApplicationContext()).getActionById(action_id);
				
				errorText += errorNode.path("error_message").asText();
				if(action != null) {
					errorText += "\n\nPlease look at your input for " + action.name;
				}
			}
		}
		
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// position 0 finds the points page if the pager has created it.
		ResultsFragment fragment = (ResultsFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ui_track_modal_viewpager + ":0");
		if(fragment != null && fragment.isAdded()) {
			fragment.showErrorMessageInView(errorText);
		}
		
		// Hiding the share container also hides all three share buttons, since the workout has no
		// entry to share.
		resultsShareContainer.setVisibility(View.GONE);
		
		awesomeButton.setText("Go Back");
		awesomeButton.setOnClickListener(onLaterButtonClickListener);
	}
	
	/**
	 * On each page selection, finds the shown page's fragment by the adapter's tag and updates the
	 * header from that fragment's type.
	 */
	private ViewPager.OnPageChangeListener onModalPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			// Builds the same tag form as showError, with the selected position in place of 0.
			ResultsFragment fragment = (ResultsFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ui_track_modal_viewpager + ":" + position);
			onResultsModalPageChanged(fragment.getCurrentType());
		}
		
	};
	
	/**
	 * Builds the form pairs for the workout post from the local database. Example: action 12 at
	 * index 0 with effort 3, set 1, value 10.0 and unit 4 adds activity_order[0]=12,
	 * effort3[12][1]=10.0, effort3_unit[12][1]=4 and api_source[12][1]=android. The response
	 * arrives in onAPICallCompleted because this activity is passed as the callback.
	 */
	private void submitWorkout() {
		// data map init
		List<NameValuePair> workoutDetails = new ArrayList<NameValuePair>();
		// Every post carries this fixed log option.
		workoutDetails.add(new BasicNameValuePair("log_option", "log_and_save_option"));
		
		// log_option = "log_and_save_option"
		// workout_time_hidden = MM/dd/yyyy
		// api_source[{ACTIONID}][{SET_NUMBER}] = "android"
		// activity_order[ACTIONINDEX] = action_id
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		// Only the calendar date is sent, e.g. a workout on 4 March 2021 gives "03/04/2021"; the
		// time of day is dropped.
		workoutDetails.add(new BasicNameValuePair("workout_time_hidden", dateFormat.format(workoutDateTime)));
		
		DatabaseManager dbManager = DatabaseManager.getSharedInstance(this);
		DbAction[] todayActions = dbManager.getActionsForWorkout(workoutId);
		
		// With no actions, nothing is posted and the activity cancels.
		if(todayActions == null) {
			setResult(RESULT_CANCELED);
			finish();
		}
		else {
			for(int i = 0; i < todayActions.length; i++) {
				DbAction thisAction = todayActions[i];
				// activity_order is added for each action before the efforts check, so actions
				// without efforts still keep their order slot.
				workoutDetails.add(new BasicNameValuePair("activity_order[" + i + "]", String.valueOf(thisAction.action_id)));
				
				DbWorkoutEffort[] efforts = dbManager.getWorkoutEffortsForAction(dbManager.getWorkoutActionId(workoutId, thisAction.action_id));
				
				if(efforts == null) {
					continue;
				}
				
				// add workout_action notes
				String notes = dbManager.getWorkoutActionNotes(dbManager.getWorkoutActionId(workoutId, thisAction.action_id));
				// Notes are keyed by action id, not by index, unlike activity_order.
				if(notes != null && notes.length() > 0) {
					workoutDetails.add(new BasicNameValuePair("notes[" + thisAction.action_id + "]", notes));
				}
				
				for(int j = 0; j < efforts.length; j++) {
					DbWorkoutEffort thisEffort = efforts[j];
					
					// effort#[ACTIONID][SET_NUMBER] = value 
					String thisEffortName = "effort" + thisEffort.effort + "[" + thisAction.action_id + "][" + thisEffort.setNumber + "]";
					
					// String.valueOf on the stored value gives its Java text form, e.g. 10.0
					// becomes "10.0".
					workoutDetails.add(new BasicNameValuePair(thisEffortName, String.valueOf(thisEffort.value)));
					
					// effort#_unit[ACTIONID][SET_NUMBER] = unit_id 
					String thisEffortUnitName = "effort" + thisEffort.effort + "_unit[" + thisAction.action_id + "][" + thisEffort.setNumber + "]";
					
					workoutDetails.add(new BasicNameValuePair(thisEffortUnitName, String.valueOf(thisEffort.unitId)));
					
					// Several efforts can share one action and set, so the api_source name is
					// looked up among the pairs added so far to keep one entry per action and set.
					String apiSourceName = "api_source[" + thisAction.action_id + "][" + thisEffort.setNumber + "]";
					// only add one api_source per action and set
					boolean hasApiSource = false;
					for(NameValuePair pair : workoutDetails) {
						if(apiSourceName.equals(pair.getName())) {
							hasApiSource = true;
							break;
						}
					}
					if(!hasApiSource) {
						workoutDetails.add(new BasicNameValuePair(apiSourceName, "android"));
					}
				}
			}
			
			// Posted with this activity as listener; until the response arrives the enter and
			// calculate animations play.
			API.getSharedInstance(getApplicationContext()).postWorkout(this, workoutDetails);
		}
	}
	
	/**
	 * Sets the two-line header: a small subheader over a large bold line. "points" keeps the
	 * defaults, "quest" and "levelup" replace them, and any other value also keeps the defaults.
	 */
	public void onResultsModalPageChanged(String newPageType) {
		String smallText = "CONGRATULATIONS!";
		String largeText = "YOU EARNED";
		
		if(newPageType.equals("quest")) {
			smallText = "FANCY PANTS!";
			largeText = "QUEST COMPLETE";
		}
		
		if(newPageType.equals("levelup")) {
			smallText = "CONGRATULATIONS!";
			largeText = "YOU'RE NOW LEVEL";
		}
		
		int headerTextSize = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_header_textsize);
		int subHeadertextSize = getResources().getDimensionPixelSize(R.dimen.ui_track_modal_subheader_textsize);
		
		SpannableString smallSpannable = new SpannableString(smallText);
		smallSpannable.setSpan(new CustomTypefaceSpan(getApplicationContext(), subHeadertextSize), 0, smallSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		modalHeaderTextView.setText(smallSpannable);
		
		SpannableString largeSpannable = new SpannableString(largeText);
		largeSpannable.setSpan(new CustomBoldTypefaceSpan(getApplicationContext(), headerTextSize), 0, largeSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		modalHeaderTextView.append("\n");
		modalHeaderTextView.append(largeSpannable);
	}

	/**
	 * Cancels without saving shares; showError also reuses it for the "Go Back" button.
	 */
	private View.OnClickListener onLaterButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	/**
	 * Disables both buttons at once so the workout cannot be posted twice, shows the image view in
	 * place of the summary, and starts its animation. The enter-animation poll starts before the
	 * post so the animation plays while the request runs.
	 */
	private View.OnClickListener onSubmitButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			laterButton.setEnabled(false);
			submitButton.setEnabled(false);
			
			FlurryAgent.logEvent("workout_submit_start");
			
			contentScrollView.setVisibility(View.GONE);
			contentImageView.setVisibility(View.VISIBLE);
			
			// The image view's drawable at this point comes from the layout and must be an
			// AnimationDrawable for this cast.
			AnimationDrawable frameAnimation = (AnimationDrawable) contentImageView.getDrawable();
			frameAnimation.setVisible(true, true);
			frameAnimation.start();
		        	
			checkIfFredEnterAnimationDone(frameAnimation, true);
			
			submitWorkout();
		}
	};
	
	/**
	 * Shares to the chosen targets first, then returns the earned points to the caller with
	 * RESULT_OK.
	 */
	private View.OnClickListener onImAwesomeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shareWorkout();
			
			Intent data = new Intent();
			data.putExtra("points", workout_points);
			
			setResult(RESULT_OK, data);
			finish();
		}
	};
	
	/**
	 * When Twitter is already connected this only flips the share flag. Otherwise it starts the
	 * OAuth flow; after onActivityResult and a successful connect, onAPICallCompleted marks
	 * Twitter connected and calls this listener again, which then flips the flag on.
	 */
	private View.OnClickListener onShareButtonTwitterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// check if we've connected to Twitter yet
			final UserSettingsDict userSettingsInfo = API.getSharedInstance(getApplicationContext()).getLoggedInUserSettings();
			boolean has_twitter = userSettingsInfo != null && userSettingsInfo.has_twitter;
			if(has_twitter) {
				// Flips the flag, e.g. true becomes false, before the buttons are redrawn.
				shareToTwitter = (shareToTwitter) ? false : true;
				setShareButtonStates();
			}
			else {
				mProgressDialog = new ProgressDialog(WorkoutDialogActivity.this);
   			 	mProgressDialog.setTitle("One Moment");
   			 	mProgressDialog.setMessage("Attempting connection to Twitter...");
   			 	mProgressDialog.setIndeterminate(true);
   			 	mProgressDialog.setCancelable(false);
   			// also need to show the progress circle
				mProgressDialog.show();
				
				// The request-token fetch does network work, so it runs in the AsyncTask rather
				// than on the UI thread.
				new StartOAuthConnectionTask("Twitter").execute();
			}
			
		}
	};
	
	/**
	 * Fetches an OAuth request-token URL in the background, then opens ConnectOAuthActivity with
	 * that URL and the request token pair. A type matching "twitter" in any case uses the Twitter
	 * endpoints; any other type uses Tumblr's.
	 */
	private class StartOAuthConnectionTask extends AsyncTask<Void, Void, String> {
		private OAuthConsumer mConsumer;
		private String mType;
		
		public StartOAuthConnectionTask(String type) {
			mType = type;
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			String authUrl = null;
			
			// first we need to set the consumer and provider
			mConsumer = null;
			OAuthProvider mProvider = null;
			
			if(mType.equalsIgnoreCase("twitter")) {
				mConsumer = new CommonsHttpOAuthConsumer(Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_SECRET_KEY);
				mProvider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token",
	                    "https://api.twitter.com/oauth/access_token",
	                    "https://api.twitter.com/oauth/authenticate");
			}
			else {
				mConsumer = new CommonsHttpOAuthConsumer(Constants.TUMBLR_CONSUMER_KEY, Constants.TUMBLR_SECRET_KEY);
				mProvider = new CommonsHttpOAuthProvider("https://www.tumblr.com/oauth/request_token",
	                    "https://www.tumblr.com/oauth/access_token",
	                    "https://www.tumblr.com/oauth/authorize");
			}
			
			// then we try to get the auth token url from this provider
			try {
				// The redirect address passed with the request token differs by service so the
				// server can tell the callbacks apart.
				String redirect= "https://www.app.example/social/twitter/redirect/";
				if(mType.equalsIgnoreCase("tumblr")) {
					redirect = "https://www.app.example/social/tumblr/redirect/";
				}
	        	// retrieveRequestToken also stores the request token and secret on mConsumer,
	        	// which onPostExecute reads back to pass to the connect activity.
	        	authUrl = mProvider.retrieveRequestToken(mConsumer, redirect);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

			return authUrl;
		}

		// now that we have our auth_url, we can start it off
		@Override
		protected void onPostExecute(String authUrl) {
			// onPostExecute runs on the UI thread, so it can start the activity; the type extra
			// lets ConnectOAuthActivity handle both services.
			Intent i = new Intent(getApplicationContext(), ConnectOAuthActivity.class);
			i.putExtra("auth_url", authUrl);
			i.putExtra("request_token", mConsumer.getToken());
			i.putExtra("request_token_secret", mConsumer.getTokenSecret());
			i.putExtra("type", mType);
			// The request code picked here is what onActivityResult checks to route the returned
			// tokens.
			if(mType.equalsIgnoreCase("twitter")) {
				startActivityForResult(i, ACTIVITY_FOR_RESULT_TWITTER);	
			}
			else {
				startActivityForResult(i, ACTIVITY_FOR_RESULT_TUMBLR);
			}
			// Slides the connect activity in from the side instead of the default transition.
			overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
		}
	}
	
	/**
	 * Same flow as the Twitter listener, with the Tumblr flag, type and request code; a successful
	 * connect leads onAPICallCompleted to call this listener again.
	 */
	private View.OnClickListener onShareButtonTumblrClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// check if we've connected to Tumblr yet
			final UserSettingsDict userSettingsInfo = API.getSharedInstance(getApplicationContext()).getLoggedInUserSettings();
			boolean has_tumblr = userSettingsInfo != null && userSettingsInfo.has_tumblr;
			if(has_tumblr) {
				shareToTumblr = (shareToTumblr) ? false : true;
				setShareButtonStates();
			}
			else {
				mProgressDialog = new ProgressDialog(WorkoutDialogActivity.this);
   			 	mProgressDialog.setTitle("One Moment");
   			 	mProgressDialog.setMessage("Attempting connection to Tumblr...");
   			 	mProgressDialog.setIndeterminate(true);
   			 	mProgressDialog.setCancelable(false);
   			// also need to show the progress circle
				mProgressDialog.show();
				
				new StartOAuthConnectionTask("Tumblr").execute();
			}
			
		}
	};
	
	/**
	 * Flips the Facebook flag when connected. Otherwise it opens a Facebook session with a status
	 * callback, so onSessionStateChange gets the access token and sends it to the server.
	 */
	private View.OnClickListener onShareButtonFacebookClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final UserSettingsDict userSettingsInfo = API.getSharedInstance(getApplicationContext()).getLoggedInUserSettings();
			boolean has_facebook = userSettingsInfo != null && userSettingsInfo.has_facebook;
			if(has_facebook) {
				shareToFacebook = (shareToFacebook) ? false : true;
				setShareButtonStates();
			}
			else {
				// use the status callback so we can catch the access_token ourselves
				fbStatusCallback = new SessionStatusCallback();
	   		
				mProgressDialog = new ProgressDialog(WorkoutDialogActivity.this);
   			 	mProgressDialog.setTitle("One Moment");
   			 	mProgressDialog.setMessage("Attempting connection to Facebook...");
   			 	mProgressDialog.setIndeterminate(true);
   			 	mProgressDialog.setCancelable(false);
   			 	
   			 	// also need to show the progress circle
				mProgressDialog.show();
				
				// A session that exists but is neither opened nor closed is opened for reading
				// with the callback; in any other case a new active session is opened, allowing
				// the login UI.
				Session session = Session.getActiveSession();
				if (session != null && !session.isOpened() && !session.isClosed()) {
					session.openForRead(new Session.OpenRequest(WorkoutDialogActivity.this).setCallback(fbStatusCallback));
				} else {
					Session.openActiveSession(WorkoutDialogActivity.this, true, fbStatusCallback);
				}
			}
		}
	};
	
	/**
	 * Receives every API response for this activity. When a connect flag is raised, the response
	 * is read as a connect result: on success the service is marked connected in the stored user
	 * settings and that service's listener is invoked again to flip its flag; on failure an
	 * "error" field is shown in a toast. Otherwise the response is the workout result.
	 */
	@Override
	public void onAPICallCompleted(int responseCode, Object responseObj) {
		if(isWaitingForFbConnect || isWaitingForTwitterConnect || isWaitingForTumblrConnect) {
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
	    		mProgressDialog.dismiss();
	    	}
			
			// Connect responses are expected to be JsonNode objects, like the workout response.
			JsonNode rootNode = (JsonNode)responseObj;
			
			if(isWaitingForFbConnect) {
				// A "uid" field marks a successful Facebook connect; Twitter uses "twitter_id" and
				// Tumblr a true "success".
				if (rootNode.has("uid")) {
    				UserSettingsDict user = API.getSharedInstance(getApplicationContext()).getLoggedInUserSettings();
    				user.has_facebook = true;
    				API.getSharedInstance(getApplicationContext()).setUserSettingsDict(user);
    				
    				// has_facebook is now true, so calling the listener flips the share flag
    				// instead of starting another connect.
    				onShareButtonFacebookClickListener.onClick(shareButtonFacebook);
        		}
        		else {
        			if (rootNode.has("error")) {
        				Toast.makeText(getApplicationContext(), 
        						"Sorry, something went wrong: " + rootNode.path("error").asText(), 
        						Toast.LENGTH_LONG).show();
        			}
        		}
				return;
			}
			else if(isWaitingForTwitterConnect) {
				if (rootNode.has("twitter_id")) {
					UserSettingsDict user = API.getSharedInstance(getApplicationContext()).getLoggedInUserSettings();
    				user.has_twitter = true;
    				API.getSharedInstance(getApplicationContext()).setUserSettingsDict(user);
    				
    				onShareButtonTwitterClickListener.onClick(shareButtonTwitter);
				}
				else {
					if (rootNode.has("error")) {
        				Toast.makeText(getApplicationContext(), 
        						"Sorry, something went wrong: " + rootNode.path("error").asText(), 
        						Toast.LENGTH_LONG).show();
        			}
				}
				return;
			}
			else if(isWaitingForTumblrConnect) {
				if(rootNode.has("success") && rootNode.path("success").asBoolean()) {
					UserSettingsDict user = API.getSharedInstance(getApplicationContext()).getLoggedInUserSettings();
    				user.has_tumblr = true;
    				API.getSharedInstance(getApplicationContext()).setUserSettingsDict(user);
    				
    				onShareButtonTumblrClickListener.onClick(shareButtonTumblr);
				}
				else {
					if (rootNode.has("error")) {
        				Toast.makeText(getApplicationContext(), 
        						"Sorry, something went wrong: " + rootNode.path("error").asText(), 
        						Toast.LENGTH_LONG).show();
        			}
				}
				return;
			}
		}
		else {
			// Storing the response before the crunch animation starts matters because
			// hideFredAndShowResults reads it only after that animation's last frame.
			resultsJsonNode = (JsonNode)responseObj;
			startFredCrunchAnimation();
		}
	}

	/**
	 * Returns the application context; TrackHelper formatting and the banner animation loading
	 * receive it through getContext().
	 */
	@Override
	public Context getContext() {
		return getApplicationContext();
	}
	
	// Twitter and Tumblr both return their access tokens and access token secret 
	// back to the calling activity so that we can save them with our server
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  	// On RESULT_OK the returned tokens are sent to the server, with the waiting flag raised
	  	// first so the response takes the connect branch; on any other result the progress dialog
	  	// is dismissed. Other request codes are ignored here.
	  	if(requestCode == ACTIVITY_FOR_RESULT_TWITTER) {
	  		if(resultCode == RESULT_OK) {
                String accessToken = data.getStringExtra("access_token");
                String accessTokenSecret = data.getStringExtra("access_token_secret");
                
                isWaitingForTwitterConnect = true;
                API.getSharedInstance(getApplicationContext()).connectToTwitter(WorkoutDialogActivity.this, accessToken, accessTokenSecret);
            }
	  		else {
	  			if(mProgressDialog != null && mProgressDialog.isShowing()) {
	  	    		mProgressDialog.dismiss();
	  	    	}
	  		}
	  	}
	  	else if(requestCode == ACTIVITY_FOR_RESULT_TUMBLR) {
	  		if(resultCode == RESULT_OK) {
                String accessToken = data.getStringExtra("access_token");
                String accessTokenSecret = data.getStringExtra("access_token_secret");
                
                isWaitingForTumblrConnect = true;
                API.getSharedInstance(getApplicationContext()).connectToTumblr(WorkoutDialogActivity.this, accessToken, accessTokenSecret);
            }
	  		else {
	  			if(mProgressDialog != null && mProgressDialog.isShowing()) {
	  	    		mProgressDialog.dismiss();
	  	    	}
	  		}
	  	}
	}
	
	// FACEBOOK CALLBACK STUFF:
	private class SessionStatusCallback implements Session.StatusCallback {
		/**
		 * Passes every session state change on to onSessionStateChange.
		 */
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(state, exception);
		}
	}

	/**
	 * When the session is open, re-shows the progress dialog if hidden, requests the user's
	 * Facebook profile, and on success sends its id with the access token to the server. A closed
	 * session only dismisses the dialog, and other states do nothing.
	 */
	private void onSessionStateChange(SessionState state, Exception exception) {		
		Session session = Session.getActiveSession();
		
		if(state.isOpened() == true) {
			// The token is read before the async request so the callback below can pass it with
			// the user id.
			final String accessToken = session.getAccessToken();
			
			if(mProgressDialog != null && mProgressDialog.isShowing() == false) {
				mProgressDialog.show();
			}
			
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				
				@Override
				public void onCompleted(GraphUser me, Response response) {
					// A failed profile request ends the attempt with a toast and leaves
					// isWaitingForFbConnect down.
					if(response.getError() != null) {
						mProgressDialog.dismiss();
						Toast.makeText(getApplicationContext(), "Unable to connect to Facebook: \n" + response.getError().toString(), Toast.LENGTH_LONG).show();
					}
					else {
						// Raised before connectToFacebook so its response is routed to the
						// Facebook branch of onAPICallCompleted.
						isWaitingForFbConnect = true;
						API.getSharedInstance(getApplicationContext()).connectToFacebook(WorkoutDialogActivity.this, me.getId(), accessToken);
					}
				}
			});
			// Runs the profile request asynchronously; onCompleted then reports success or
			// failure.
			Request.executeBatchAsync(request);
		}
        else if (session.isClosed()) {
        	if(mProgressDialog != null && mProgressDialog.isShowing()) {
	    		mProgressDialog.dismiss();
	    	}
        }
	}
}
