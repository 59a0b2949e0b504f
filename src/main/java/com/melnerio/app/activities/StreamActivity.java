/*
 * Shows the user's activity feed as a paged list with a header of post and track shortcuts, main
 * and notifications drawers, and an action-bar spinner that picks the stream type. On first launch
 * it shows any cached first page at once and then fetches a fresh one. Each network reply goes
 * through onStreamLoadedCallback, which appends items, caches the first page and stores the
 * next-page key. onScroll uses that key to fetch further pages, and isRefreshing keeps to one
 * request in flight at a time. The adapter, paging key and flags are shared by the lifecycle,
 * menu, context menu and result handlers, and the chosen stream type is kept in shared preferences
 * across launches.
 */
package com.melnerio.app.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.OnNavigationListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melnerio.app.Constants;
import com.melnerio.app.Constants.StreamType;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.adapters.DrawerListAdapter;
import com.melnerio.app.adapters.StreamActivityListAdapter;
import com.melnerio.app.api.ApiCallback;
import com.melnerio.app.api.response.BaseResponse;
import com.melnerio.app.api.response.StreamItemList;
import com.melnerio.app.event.CroutonEvent;
import com.melnerio.app.http.API;
import com.melnerio.app.model.StreamItem;
import com.melnerio.app.model.StreamProp;
import com.melnerio.app.utils.ApiHelper;
import com.melnerio.app.utils.CroutonHelper;
import com.melnerio.app.utils.FontHelper;
import com.melnerio.app.utils.LocalCache;
import com.melnerio.app.utils.LocalCache.DeserializationEvent;
import com.melnerio.app.utils.LocalCache.DeserializeInstanceTask;
import com.melnerio.app.utils.LocalCache.SerializableObject;
import com.melnerio.app.utils.LocalCache.SerializeInstanceTask;
import com.melnerio.app.utils.Logger;
import com.melnerio.app.utils.SpaceShip;
import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class StreamActivity extends FTListWithNotificationsActivity implements AbsListView.OnScrollListener {

	/**
	 * Bundle keys for the restored list and its paging position; all three are written together in
	 * onSaveInstanceState and only when the adapter holds at least one item.
	 */
	private static final String STATE_KEY_WAS_LAST_PAGE = "wasLastPage";
	private static final String STATE_KEY_NEXT_PAGE = "nextPage";
	private static final String STATE_KEY_ITEMS = "items";

	/**
	 * Request code for opening a single entry; onActivityResult uses it to replace or remove that
	 * entry in the list.
	 */
	private static final int REQUEST_CODE_STREAM_ENTRY = 102;

	/**
	 * Preference key holding the StreamType name; onCreate and setupActionbarNavigation read it
	 * back upper-cased, defaulting to FRIENDS.
	 */
	private static final String PREFS_KEY_LAST_STREAM_TYPE = "last_stream_type";

	private StreamActivityListAdapter streamAdapter = null;
	private View streamHeader;

	private SharedPreferences sharedPrefs;

	/**
	 * Null until the first load or restore; loadStreamByType compares against it to skip reloading
	 * the stream already shown.
	 */
	private Constants.StreamType currentStreamType = null;

	/**
	 * Set from the reply's isLastPage flag; while true, onScroll requests no more pages.
	 */
	private boolean mWasLastPageEmpty;
	/**
	 * Sort key of the next page to request; null means the next reply is a first page, which
	 * onSuccess caches.
	 */
	private String mNextPageKey;
	/**
	 * True from the moment a request is sent until its callback runs; it blocks a second load or
	 * page request and switches the menu to the progress spinner.
	 */
	private boolean isRefreshing;

	/**
	 * Set in onPause and cleared in onResume; onScroll and refreshFeed skip network work while it
	 * is true.
	 */
	private boolean isPaused;

	/**
	 * User id captured in onCreate; shouldFinishOnResume compares it with the current one to spot
	 * a change of account.
	 */
	private long userId;

	/**
	 * If we restore this activity from cache,
	 * we need to be able to force a stream load.
	 *
	 * Otherwise we won't execute a request
	 * for the actual stream to load.
	 */
	private Constants.StreamType mStreamTypeToLoad = null;

	/**
	 * When true, the next successful reply replaces the list instead of appending; a refresh keeps
	 * old items visible until new ones arrive.
	 */
	private boolean mCleanBeforePopulating;
	/**
	 * Set from the "show_notifications" intent extra; opening the drawer waits until the window
	 * has focus.
	 */
	private boolean mNeedToShowNotificationsOnUILoad;

	/**
	 * Shared callback for first-page loads, refreshes and page fetches alike; each reply appends
	 * to the adapter unless a clear was requested.
	 */
	private ApiCallback<StreamItemList> onStreamLoadedCallback = new ApiCallback<StreamItemList>() {

		@Override
		public void onSuccess(StreamItemList apiResponse, Response response) {
			// The flag is reset at once so later page replies append instead of wiping the list.
			if (mCleanBeforePopulating) {
				streamAdapter.clear();
				mCleanBeforePopulating = false;
			}

			for (StreamItem streamItem: apiResponse.getItems()) {
				streamAdapter.add(streamItem);
			}

			// This test must run before mNextPageKey is overwritten below, since null is what
			// marks the reply as a first page.
			if (mNextPageKey == null) {
				//only cache first page
				cacheData(apiResponse);
			}

			isRefreshing = false;
			mNextPageKey = apiResponse.getNextSortKey();
			mWasLastPageEmpty = apiResponse.isLastPage();
			supportInvalidateOptionsMenu();

			// Paging is re-enabled only after a successful reply; onScroll and loadStreamByType
			// detach the listener while a load is pending.
			getListView().setOnScrollListener(StreamActivity.this);

		}

		@Override
		public void onFailure(RetrofitError rError, BaseResponse apiResponse, Response response) {

			isRefreshing = false;
			supportInvalidateOptionsMenu();

			// With the listener gone, no further page is requested until a later load succeeds.
			getListView().setOnScrollListener(null);

			SpaceShip.hail(new CroutonEvent("Unable to load stream.", CroutonHelper.STYLE_ERROR));

		}

	};

	/**
	 * Order matters here: the window feature must be requested before super.onCreate and
	 * setContentView, and the header must be added before setListAdapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

        //Allows the indeterminate progress indicator in the action bar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ui_stream);

        userId = ApiHelper.getUserId();

		getWindow().setBackgroundDrawable(null);

		// Preferences must be set before setupActionbarNavigation, which reads the last stream
		// type from them.
		sharedPrefs = FitApp.getAppPrefs();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.feed_type_everyone);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);


		// currentStreamType is still null at this point, so the spinner selection comes from the
		// stored preference.
		setupActionbarNavigation();

		setupDrawerLayout(R.id.ui_stream_drawer_layout);

		setupMainDrawer(R.id.ui_main_drawer, DrawerListAdapter.DrawerItemEnum.FEED);
		setupNotificationsDrawer(R.id.ui_stream_notifications_drawer);

		streamHeader = getLayoutInflater().inflate(R.layout.ui_stream_header, getListView(), false);
		// Adding the header with no data makes list position 0 the header, so getItemAtPosition(0)
		// returns null and adapter indexes sit one below list positions.
		getListView().addHeaderView(streamHeader);

		setupHeaderListeners();
		setupHeaderFonts();

		registerForContextMenu(getListView());

		streamAdapter = new StreamActivityListAdapter(StreamActivity.this, R.id.ui_stream_list_item_status_text, new ArrayList<StreamItem>());
		setListAdapter(streamAdapter);

		// valueOf needs the stored string, upper-cased, to name a StreamType constant exactly;
		// with nothing stored it resolves to FRIENDS.
		Constants.StreamType toLoadType = Constants.StreamType.valueOf(sharedPrefs.getString(PREFS_KEY_LAST_STREAM_TYPE, StreamType.FRIENDS.name()).toUpperCase());
		// Three start paths: restore saved items, show the cache and then refresh, or load
		// straight from the network.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_ITEMS)) {

			try {

				for (StreamItem s: (StreamItem[]) savedInstanceState.get(STATE_KEY_ITEMS)) {
					streamAdapter.add(s);
				}
				// Setting the type without a request means a later spinner pick of the same type
				// does not reload what was restored.
				currentStreamType = toLoadType;
				mNextPageKey = savedInstanceState.getString(STATE_KEY_NEXT_PAGE);
				mWasLastPageEmpty = savedInstanceState.getBoolean(STATE_KEY_WAS_LAST_PAGE, false);

				getListView().setOnScrollListener(this);

			} catch (Throwable e) {
				Logger.log(Log.WARN, "StreamActivity.onCreate", e.getMessage(), e);
				loadStreamByType(toLoadType, false);
			}

		} else {

			if (hasCache()) {
				// Kept for onCacheLoaded, which runs later and loads the fresh stream of this
				// type.
				mStreamTypeToLoad = toLoadType;
				loadFromCache();
			} else {
				loadStreamByType(toLoadType, false);
			}

		}


		// The flag only arms the drawer; onWindowFocusChanged opens it once the window is shown.
		if (getIntent().getBooleanExtra("show_notifications", false) == true) {
			mNeedToShowNotificationsOnUILoad = true;
		}

		// Update the last page.
		Editor editor = sharedPrefs.edit();
		editor.putString("last_page", "stream");
		editor.commit();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Runs once per arming: the flag is cleared whether or not the drawer had to be toggled.
		if (hasFocus && mNeedToShowNotificationsOnUILoad) {

			//Notifications activity redirects. Show the drawer.
			if (!isNotificationsDrawerOpen()) {
				toggleNotificationsDrawer();
			}

			mNeedToShowNotificationsOnUILoad = false;
		}

	}

	@Override
	public void onPause() {
		// SpaceShip.disembark here pairs with SpaceShip.board in onResume.
		SpaceShip.disembark(this);
		super.onPause();
		isPaused =  true;
	}

	@Override
	public void onResume() {
		SpaceShip.board(this);
		super.onResume();

		// Finishing on resume stops the feed of one account from showing after a logout or switch
		// of user.
		if (shouldFinishOnResume()) {
			finish();
		}

		isPaused = false;
	}

	/**
	 * True when the current API user id differs from the one captured in onCreate, or when no user
	 * is logged in.
	 */
	private boolean shouldFinishOnResume() {

		long apiUserId = ApiHelper.getUserId();
		boolean isLoggedIn = API.isUserLoggedIn();

		return (apiUserId != userId) || !isLoggedIn;

	}

	private void setupActionbarNavigation(){

		// Spinner order matches the setSelectedNavigationItem indexes below and the switch in
		// onNavigationItemSelected: 0 EVERYONE, 1 FRIENDS, 2 GROUPS, 3 YOU, 4 ACTIVITIES.
		String[] feedFilterStrings = new String[] {
				"Everyone",
				"Your Friends",
				"Groups",
				"You",
				"Activities"
		};

		ArrayAdapter<String> navAdapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
				R.layout.widget_spinner_item,
				feedFilterStrings);
		navAdapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item);

		getSupportActionBar().setListNavigationCallbacks(navAdapter, onActionbarNavigationListener);

		String defaultStreamType = sharedPrefs.getString(PREFS_KEY_LAST_STREAM_TYPE, StreamType.FRIENDS.name()).toUpperCase();
		if (currentStreamType != null)
			defaultStreamType = currentStreamType.toString();

		// A stored name matching none of these leaves the spinner at its default selection.
		if (defaultStreamType.equals(StreamType.EVERYONE.name()))
			getSupportActionBar().setSelectedNavigationItem(0);
		else if (defaultStreamType.equals(StreamType.FRIENDS.name()))
			getSupportActionBar().setSelectedNavigationItem(1);
		else if (defaultStreamType.equals(StreamType.GROUPS.name()))
			getSupportActionBar().setSelectedNavigationItem(2);
		else if (defaultStreamType.equals(StreamType.YOU.name()))
			getSupportActionBar().setSelectedNavigationItem(3);
		else if (defaultStreamType.equals(StreamType.ACTIVITIES.name()))
			getSupportActionBar().setSelectedNavigationItem(4);

	}


	/**
	 * This listens for events within the actionbar navigation.
	 * This switches the stream type.
	 */
	OnNavigationListener onActionbarNavigationListener = new OnNavigationListener() {

		/**
		 * Kind of a hack. When the listener is attached to the spinner,
		 * it gets called immediately, so everything would fire needlessly
		 * when the spinner gets initialized.
		 *
		 * To solve this, the flag starts out true. The first call only
		 * clears the flag without loading anything; every subsequent
		 * call is handled normally.
		 */
		private boolean mIsFirstUse = true;

		// Returns false only for a position outside 0 to 4; otherwise the event counts as handled
		// even when nothing loads.
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {

			boolean handled = true;

			// The current type is compared with the StreamType at index itemPosition of values();
			// picking the type already shown does nothing once the first call has passed.
			if (mIsFirstUse || currentStreamType == null || (currentStreamType != StreamType.values()[itemPosition])) {

				if (mIsFirstUse) {

					//Hacky - for whatever reason, this fires up before it should.
					mIsFirstUse = false;

				} else {

					switch (itemPosition) {
						case 0:
							loadStreamByType(StreamType.EVERYONE, false);
							break;
						case 1:
							loadStreamByType(StreamType.FRIENDS, false);
							break;
						case 2:
							loadStreamByType(StreamType.GROUPS, false);
							break;
						case 3:
							loadStreamByType(StreamType.YOU, false);
							break;
						case 4:
							loadStreamByType(StreamType.ACTIVITIES, false);
							break;
						default:
							handled = false;
							break;
					}

				}

			}

			return handled;
		}
	};

	/**
	 * Applies the single font from FontHelper to the three header labels; streamHeader must
	 * already be inflated.
	 */
	public void setupHeaderFonts(){

		FontHelper fontUtil = FontHelper.getInstance(this);

		TextView addStatusText = (TextView)streamHeader.findViewById(R.id.ui_stream_header_add_status_text);
		TextView addPhotoText = (TextView)streamHeader.findViewById(R.id.ui_stream_header_add_photo_text);
		TextView headerTrackText = (TextView)streamHeader.findViewById(R.id.ui_stream_header_track_text);

		addStatusText.setTypeface(fontUtil.getFont());
		addPhotoText.setTypeface(fontUtil.getFont());
		headerTrackText.setTypeface(fontUtil.getFont());

	}

	/**
	 * Both post buttons open SubmitStatusActivity with request code 103, which onActivityResult
	 * turns into an item at the top of the list; the photo button only adds "from_photo".
	 */
	private void setupHeaderListeners(){

		View addStatusButton = streamHeader.findViewById(R.id.ui_stream_header_add_status_rel);
		View addPhotoButton = streamHeader.findViewById(R.id.ui_stream_header_add_photo_rel);
		View headerTrackButton = streamHeader.findViewById(R.id.ui_stream_header_track_rel);

		addStatusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(),SubmitStatusActivity.class);
				startActivityForResult(i, 103);
				overridePendingTransition(R.anim.slide_left_in, R.anim.hold);

			}
		});

		addPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(), SubmitStatusActivity.class);
				i.putExtra("from_photo", true);
				startActivityForResult(i, 103);
				overridePendingTransition(R.anim.slide_left_in, R.anim.hold);

			}
		});

		headerTrackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Logs the "track_tab_tapped" event with "from" set to "header" before opening
				// TrackActivity.
				HashMap<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("from", "header");
				FlurryAgent.logEvent("track_tab_tapped", eventParams);

				Intent i = new Intent(getApplicationContext(), TrackActivity.class);
				i.putExtra("last_activity", "stream");
				startActivity(i);
				overridePendingTransition(R.anim.slide_left_in, R.anim.hold);


			}
		});

	}

	/**
	 * Only a non-empty list is saved; with nothing saved, onCreate takes the cache or network path
	 * on recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		if (getListAdapter() != null && getListAdapter().getCount() > 0) {

			// The array is stored as one Serializable, and onCreate casts it back to StreamItem[]
			// when restoring.
			StreamItem[] items = new StreamItem[getListAdapter().getCount()];

			//Save the old items so we don't have to refresh.
			for (int indx = 0; indx < getListAdapter().getCount(); indx++) {
				items[indx] = (StreamItem) getListAdapter().getItem(indx);
			}

			outState.putSerializable(STATE_KEY_ITEMS, items);
			// Saving the next-page key and last-page flag lets a restored list keep paging where
			// it stopped.
			outState.putString(STATE_KEY_NEXT_PAGE, mNextPageKey);
			outState.putBoolean(STATE_KEY_WAS_LAST_PAGE, mWasLastPageEmpty);

		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Restores the spinner in place of a title; onDrawerOpened swaps the two the other way.
	 */
	@Override
	protected void onDrawerClosed() {

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setTitle("");

		super.onDrawerClosed();
	}

	@Override
	protected void onDrawerOpened(boolean notificationsDrawer) {

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		if (notificationsDrawer) {

			getSupportActionBar().setTitle("Notifications");

			// Opening the notifications drawer clears every notification this app has posted to
			// the status bar.
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();

		} else {

			getSupportActionBar().setTitle("Melnerio");

		}

		super.onDrawerOpened();
	}

	/**
	 * Called again after each supportInvalidateOptionsMenu, so the refresh icon and progress
	 * spinner follow isRefreshing and the drawer state.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		// The clear action is shown only while the notifications drawer is open.
		menu.findItem(R.id.actionbar_menu_clear_notifications).setVisible(isNotificationsDrawerOpen());

		//Hide the stream actions while a drawer is open.
		if (isMainDrawerOpen() || isNotificationsDrawerOpen()) {

			menu.findItem(R.id.actionbar_menu_refresh).setVisible(false);
			menu.findItem(R.id.actionbar_menu_notification).setVisible(false);
			menu.findItem(R.id.actionbar_menu_user).setVisible(false);
			menu.findItem(R.id.actionbar_menu_group).setVisible(false);
			setSupportProgressBarIndeterminateVisibility(false);

		} else {

			//Else we have the default "stream" actionbar.
			menu.findItem(R.id.actionbar_menu_notification).setIcon(getNotificationBitmap());

			if (isRefreshing) {

				menu.findItem(R.id.actionbar_menu_refresh).setVisible(false);
				setSupportProgressBarIndeterminateVisibility(true);

			} else {

				setSupportProgressBarIndeterminateVisibility(false);

			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_actionbar_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

		// The home button closes the notifications drawer if it is open, and otherwise toggles the
		// main drawer.
		case android.R.id.home:

			if (isNotificationsDrawerOpen()) {

				toggleNotificationsDrawer();

			} else {

				toggleMainDrawer();

			}

			break;

		case R.id.actionbar_menu_refresh:

			refreshFeed();
			break;

		case R.id.actionbar_menu_notification:

			toggleNotificationsDrawer();
			break;

		case R.id.actionbar_menu_clear_notifications:

			clearUnreadNotifications();
			break;

		case R.id.actionbar_menu_user:

			showSelectUserActivity();
			break;

		case R.id.actionbar_menu_group:

			showSelectGroupActivity();
			break;

		default:

			handled = super.onOptionsItemSelected(item);
			break;

		}

		return handled;
	}

	/**
	 * The header row has no data, so item is null for it and no menu is built.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {


		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		StreamItem item =  (StreamItem)getListView().getItemAtPosition(info.position);

		if (item != null) {

			getMenuInflater().inflate(R.menu.stream_context_menu, menu);

			// Hidden when canUserPropEntry returns false for this item.
			if (!canUserPropEntry(item)) {
				menu.findItem(R.id.stream_context_prop).setVisible(false);
			}

			menu.findItem(R.id.stream_context_view_source_user).setTitle("View " +
					item.getSourceUser().getUsername());

			//For deleting status entries and wall posts.
			if (((item.getType() == StreamItem.FeedItemType.status || item.getType() == StreamItem.FeedItemType.wall_post)
					&& (item.getSourceUser().getId() == ApiHelper.getUserId()))
					|| ((item.getType() == StreamItem.FeedItemType.wall_post)
					&& (item.getDestinationUser().getId() == ApiHelper.getUserId()))) {
				// Delete appears for a status or wall post by the current user, or for a wall post
				// written to the current user.
				menu.findItem(R.id.stream_context_delete).setVisible(true);
			}

			// The destination user and group entries are shown only when the item has one.
			if (item.getDestinationUser() != null) {
				menu.findItem(R.id.stream_context_view_destination_user).setVisible(true);
				menu.findItem(R.id.stream_context_view_destination_user).setTitle("View " +
						item.getDestinationUser().getUsername());
			}

			if (item.getDestinationGroup() != null) {
				menu.findItem(R.id.stream_context_view_group).setVisible(true);
				menu.findItem(R.id.stream_context_view_group).setTitle("View " +
						item.getDestinationGroup().getName());
			}

		}


	}


	/**
	 * Reads the same list position as onCreateContextMenu, so a selection on the header row
	 * returns false.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean handled = false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		StreamItem streamItem =  (StreamItem)getListView().getItemAtPosition(info.position);
		if (streamItem != null) {
			switch (item.getItemId()) {

			case R.id.stream_context_prop:

				handled = true;
				propEntry(streamItem);
				break;

			case R.id.stream_context_view_entry:

				handled = true;
				goToEntryPage(streamItem);
				break;

			case R.id.stream_context_delete:

				handled = true;
				deleteEntry(streamItem);
				break;

			case R.id.stream_context_view_source_user:

				handled = true;
				goToUser(streamItem.getSourceUser().getId());
				break;

			case R.id.stream_context_view_destination_user:

				handled = true;
				goToUser(streamItem.getDestinationUser().getId());
				break;

			case R.id.stream_context_view_group:

				handled = true;
				goToGroup(streamItem.getDestinationGroup().getId());
				break;

			default:
				break;
			}

		}

		return handled;
	}

	/**
	 * Returns false when the current user is the item's source or destination, or already appears
	 * among its props. Example: another user's status with no props gives true; if one prop's user
	 * id equals the current id, it gives false.
	 */
	private boolean canUserPropEntry(StreamItem item) {


		boolean canUserProp = (item.getSourceUser().getId() != ApiHelper.getUserId());


		if (canUserProp && item.getDestinationUser() != null) {
			canUserProp = (item.getDestinationUser().getId() != ApiHelper.getUserId());
		}

		if (canUserProp) {

			StreamProp[] props = item.getProps();
			// getProps is iterated directly, so it must not be null here.
			for (StreamProp prop : props) {
				if (prop.getUser().getId() == ApiHelper.getUserId()) {
					return false;
				}
			}

		}

		return canUserProp;
	}

	private void goToEntryPage(StreamItem item){
		Intent i = new Intent(getApplicationContext(), StreamEntryActivity.class);
		i.putExtra("streamItem", item);
		startActivityForResult(i, REQUEST_CODE_STREAM_ENTRY);
		overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
	}

	/**
	 * Does nothing when no user is logged in; otherwise it posts the prop and adds a local
	 * placeholder prop so the row updates before any refresh.
	 */
	private void propEntry(StreamItem item){

		if (API.getSharedInstance(getApplicationContext()).getLoggedInUser() != null) {
			API.getSharedInstance(getApplicationContext()).postProp(null, item.getId());
			StreamProp thisProp = StreamProp.createFakeFromLoggedInUser(getApplicationContext());

			item.addFakeProp(thisProp);
			((StreamActivityListAdapter) getListAdapter()).notifyDataSetChanged();
		}

	}

	/**
	 * Removes the row at once, without waiting for the delete request to finish.
	 */
	private void deleteEntry(StreamItem item){
		API.getSharedInstance(getApplicationContext()).deleteEntry(item.getId());
		((StreamActivityListAdapter) getListAdapter()).remove(item);
	}

	private void goToUser(long user_id){

		Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
		i.putExtra("user_id", user_id);
		startActivity(i);
		overridePendingTransition(R.anim.slide_left_in, R.anim.hold);

	}

	private void goToGroup(long groupId){
		Intent i = new Intent(getApplicationContext(), GroupActivity.class);
		i.putExtra("group_id", groupId);
		startActivity(i);
		overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
	}

	/**
	 * Forces a reload of the current type; does nothing before the first type is known.
	 */
	private void refreshFeed() {
		if (currentStreamType != null) {
			supportInvalidateOptionsMenu();
			loadStreamByType(currentStreamType, true);

			// Notifications are refreshed only while the activity is in the foreground.
			if (!isPaused) {
				refreshNotifications();
			}

		}

	}

	/**
	 * Skipped when the type is unchanged and this is no refresh, or when a request is already
	 * running.
	 */
	private void loadStreamByType(StreamType streamType, boolean fromRefresh) {

		if ((currentStreamType != streamType || fromRefresh) && !isRefreshing) {

			// Switching type empties the list at once, while a refresh keeps the old rows until
			// onSuccess clears them.
			if (streamAdapter != null && !fromRefresh) {

				// Stop paging while the list is reset.
				getListView().setOnScrollListener(null);

				streamAdapter.clearContents();
				getListView().setAdapter(streamAdapter);

			}

			// Only a change of type is written to preferences, so a refresh leaves them as they
			// are.
			if(streamType != currentStreamType){

				Editor editor = sharedPrefs.edit();
				editor.putString(PREFS_KEY_LAST_STREAM_TYPE, streamType.name());
				editor.commit();

			}

			mCleanBeforePopulating = fromRefresh;
			isRefreshing = true;
			// The first page's reply is the one cached.
			mNextPageKey = null;

			supportInvalidateOptionsMenu();
			FitApp.getApi()
			.getStream(ApiHelper.getUserId(),
					streamType.value(), null, onStreamLoadedCallback);

			// Set after the request is sent; the callback may arrive much later, and isRefreshing
			// keeps other loads out meanwhile.
			currentStreamType = streamType;

		}

	}

	/**
	 * Example: tapping list position 3 opens adapter item 2, because the header occupies position
	 * 0.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		//Position - 1 because we have a header
		if (position != 0) {
			StreamItem item = streamAdapter.getItem(position - 1);
			goToEntryPage(item);
		}

	}

	private void showSelectUserActivity() {

		Intent i = new Intent(this, PickUserActivity.class);
		startActivity(i);

		overridePendingTransition(R.anim.slide_left_in, R.anim.hold);

	}

	private void showSelectGroupActivity() {

		Intent i = new Intent(this, PickGroupActivity.class);
		startActivity(i);

		overridePendingTransition(R.anim.slide_left_in, R.anim.hold);

	}

	/**
	 * Request code 103 comes from the header's post buttons; the new item goes to the top of the
	 * list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 103) {

			if (resultCode == Activity.RESULT_OK && data.hasExtra("streamItem")) {
				StreamItem postItem =  (StreamItem)data.getExtras().getSerializable("streamItem");
				streamAdapter.insert(postItem, 0);
			}

		} else if (requestCode == REQUEST_CODE_STREAM_ENTRY) {

			// An edited entry replaces the item with the same id at the same index, so its place
			// in the list is kept.
			if (resultCode == Activity.RESULT_OK && data.hasExtra("streamItem")) {

				StreamItem thisStreamItem = (StreamItem)data.getExtras().getSerializable("streamItem");
				if (streamAdapter != null) {

					int index = -1;
					for (int i = 0; i < streamAdapter.getCount(); i++) {
						if (streamAdapter.getItem(i) != null && streamAdapter.getItem(i).getId() == thisStreamItem.getId()) {
							index = i;
							break;
						}
					}

					if (index != -1) {

						StreamItem oldStreamItem = streamAdapter.getItem(index);
						streamAdapter.remove(oldStreamItem);
						streamAdapter.insert(thisStreamItem, index);

					}

				}

			} else if (resultCode == StreamEntryActivity.RESULT_ENTRY_DELETED &&
					data.hasExtra("streamItemId")) {

				long itemId = data.getExtras().getLong("streamItemId");
				if (streamAdapter != null) {

					int index = -1;
					for (int i = 0; i < streamAdapter.getCount(); i++) {
						if (streamAdapter.getItem(i) != null && streamAdapter.getItem(i).getId() == itemId) {
							index = i;
							break;
						}
					}

					if (index != -1) {

						StreamItem oldStreamItem = streamAdapter.getItem(index);
						streamAdapter.remove(oldStreamItem);

					}

				}

			}

		}

	}

	/**
	 * Starts the next page when the last visible row is within two of the end. Example: first 10,
	 * visible 5, total 16 gives 15 > 14, so a page is requested; totalItemCount counts the header
	 * row too.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Paging stops once a reply marked itself the last page.
		if (totalItemCount != 0 && !mWasLastPageEmpty) {

			boolean lastItemReached = (firstVisibleItem + visibleItemCount > totalItemCount-2); // We can preload a little bit.

			//only when not already loading and not in the background
			if(lastItemReached &&
					currentStreamType != null && !isRefreshing && !isPaused){

				// mNextPageKey was stored by the previous reply; onSuccess replaces it and
				// re-attaches this listener.
				FitApp.getApi().getStream(ApiHelper.getUserId(),
						currentStreamType.value(), mNextPageKey, onStreamLoadedCallback);

				// Sentinel so the next page isn't requested again
				// before the response arrives.
				isRefreshing = true;

				//Obviously, we don't want to scroll anymore
				getListView().setOnScrollListener(null);

				supportInvalidateOptionsMenu();

			}

			// Begin process of "linking" the views. Only process the
			// ones that are visible.

			if(streamAdapter != null && streamAdapter.getCount() > 0){
				// Asks each visible row's embed view to redraw; only tags of exactly the
				// StreamActivityViewHolder class qualify, so other tags are skipped.
				for (int i=0; i < firstVisibleItem + visibleItemCount; i++) {
					// getChildAt returns null past the attached children

					View v = getListView().getChildAt(i);

					if (v != null) {

						if (v.getTag() != null) {

							Object tag = v.getTag();
							if (tag.getClass() == StreamActivityListAdapter.StreamActivityViewHolder.class) {
								((StreamActivityListAdapter.StreamActivityViewHolder)tag).embedView.invalidate();
							}

						}

					}

				}
			}

		}
	}

	/**
	 * Required by AbsListView.OnScrollListener; scroll state changes need no handling here.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Stores the stream response in the local cache.
	 *
	 * @param apiResponse: StreamItemList response
	 */
	protected void cacheData(StreamItemList apiResponse){
		//Serialize this Java object
		SerializableObject serial = new SerializableObject(apiResponse, "stream");

		// Serialization runs in SerializeInstanceTask under the key "stream", the same key
		// hasCache and loadFromCache use.
		SerializeInstanceTask serializer = new SerializeInstanceTask();
		serializer.execute(serial);
	}

	/**
	 * Checks to see if the stream is already stored in the cache.
	 *
	 * @return true if a cached stream exists
	 */
	private boolean hasCache() {

		// Looks up a StreamItemList stored under "stream".
		return LocalCache.hasSerializedInstance(StreamItemList.class, "stream");

	}

	/**
	 * Starts loading the cached stream. The result is delivered to
	 * onCacheLoaded(). Typically preceded by a call to hasCache().
	 */
	private void loadFromCache() {

		// The empty StreamItemList only supplies the type to read back under "stream"; the result
		// arrives later as a DeserializationEvent.
		DeserializeInstanceTask loadingTask = new DeserializeInstanceTask();
		SerializableObject serial = new SerializableObject(new StreamItemList(), "stream");
		loadingTask.executeOnCustomExecutor(serial);

	}

	/**
	 * Handles the returning of cache data.
	 *
	 * Shows the cached stream if there is one, then requests
	 * a fresh copy of the stream.
	 */
	@Subscribe
	public void onCacheLoaded(DeserializationEvent event) {

		// An empty list means nothing could be read, so the stream is fetched from the network.
		ArrayList<SerializableObject> list = event.getObjectList();

		if(list.size() == 0){

			loadStreamByType(mStreamTypeToLoad, true);

		} else {

			//For stream, we've only got one. Just retrieve the first spot
			SerializableObject serial = list.get(0);

			// A first entry with another key is ignored and no fresh load starts.
			if(serial.getKey().equals("stream")){

				//Use the specified response.
				StreamItemList apiResponse = (StreamItemList)serial.getObject();
				// The cached page goes through the normal success path with a null Response, which
				// also stores its paging key and last-page flag.
				onStreamLoadedCallback.onSuccess(apiResponse, null);
				// Set after the cached page is shown so the network reply that follows replaces it
				// instead of appending.
				mCleanBeforePopulating = true;

				//Obviously, we don't want to scroll anymore
				getListView().setOnScrollListener(null);

				// Passing true as a refresh gets past the unchanged-type check, since the cached
				// page does not set currentStreamType.
				loadStreamByType(mStreamTypeToLoad, true);

			}

		}
	}
}
