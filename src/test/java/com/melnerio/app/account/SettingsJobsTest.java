/*
 * Tests the settings screen by logging ann in for real, opening Settings from Track's drawer, then
 * tapping preference rows and driving their dialogs. The fields ann, settingsIntent, controller
 * and settings are set by openSettingsFromTheDrawer and open, so every helper below needs that
 * call first. Edits are made through text dialogs and number wheels. leave() presses Back and
 * destroys the activity, after which tests wait for the server's User record or the app's cached
 * profile to change. The weight preference reads the weight log cached in DatabaseManager, so
 * tests that look at it wait for that cache first.
 */
package com.melnerio.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.DoLoginActivity;
import com.melnerio.app.activities.SettingsActivity;
import com.melnerio.app.activities.StreamActivity;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.services.GCMIntentService;

import net.simonvt.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.Store;
import server.Views;

/**
 * Settings: the screen opened from the nav drawer shows the user's values, edits are posted when
 * leaving it, weight, social networks, push and stream settings, About and log out.
 */
public class SettingsJobsTest extends AccountTestCase {

	/**
	 * The server's record of the user; tests read its fields after leaving to see what the app
	 * posted.
	 */
	private Store.User ann;
	private Intent settingsIntent;
	/**
	 * Kept so that leave() can drive the lifecycle on past onBackPressed.
	 */
	private ActivityController<SettingsActivity> controller;
	private SettingsActivity settings;

	private void openSettingsFromTheDrawer() throws Exception {
		openSettingsFromTheDrawer("Lifts daily");
	}

	/** Logs ann, with this bio, in, opens Track, and Settings from its drawer. */
	private void openSettingsFromTheDrawer(String bio) throws Exception {
		ann = server.store().register("ann", "ann@example.com", "secret");
		ann.info = bio;
		ann.birthdate = "1990-03-07";
		// Height is held in inches: 71 shows on the wheels as 5 ft 11 in.
		ann.height = 71;
		ann.facebookUid = "77";
		ann.twitterId = "88";
		ann.hasTumblr = true;
		// One seeded weight entry of 185.5, which the weight dialog later shows as 1 8 5 1 0.
		server.store().logWeight(ann, "2024-01-02", 185.5, true);
		server.store().submitWorkout(ann, new ObjectMapper().readTree("{\"root_group\":{\"name\":\"Legs\",\"children\":[]},"
				+ "\"workout_timestamp\":\"" + Store.serverTime(System.currentTimeMillis()) + "\"}"));
		// last_username is set by hand because the login screen, which normally stores it, is
		// skipped here.
		FitApp.getAppPrefs().edit().putString("last_username", "ann").commit();
		FitApp.setUserCredentials(ann.id, ann.token);
		Activity loading = Robolectric.buildActivity(DoLoginActivity.class).setup().get();
		waitFor(() -> loading.isFinishing());
		TrackActivity track = next(loading);
		ListView drawer = (ListView) track.findViewById(R.id.ui_main_drawer);
		// Row 4 of the drawer opens Settings; performItemClick needs the row view, its position
		// and its id, all built here from index 4. The intent Track starts is kept so that open()
		// can rebuild the screen later.
		drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
		settingsIntent = shadowOf(track).getNextStartedActivity();
		open();
	}

	private void open() {
		// setup() runs create through resume, and idle() then runs the work posted to the main
		// thread before any tap.
		controller = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
		settings = controller.get();
		idle();
	}

	/** Back, and the screen goes away. */
	private void leave() {
		// onBackPressed alone only finishes the activity. The controller must still pause, stop
		// and destroy it, because Robolectric does not run those steps itself, and the changes are
		// posted only on leaving.
		settings.onBackPressed();
		controller.pause().stop().destroy();
	}

	private SettingsActivity.SettingsFragment fragment() {
		// The fragment is looked up by its tag on every call, so after open() builds a new
		// activity the helpers follow the new fragment.
		return (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag("settings_fragment");
	}

	/** The row of a preference in a list of preferences (the screen, or a nested one's dialog). */
	private int position(ListView list, String key) {
		// Rows are matched by identity: the adapter's items are the Preference objects themselves,
		// so the row wanted is the one holding the instance findPreference returns. An unknown key
		// fails the test instead of tapping a wrong row.
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == fragment().findPreference(key)) {
				return i;
			}
		}
		throw new AssertionError("no row " + key);
	}

	private void tap(ListView list, String key) {
		int i = position(list, key);
		// The row view is built fresh from the adapter, and idle() then lets the preference's
		// dialog or handler run.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	private void tap(String key) {
		// The first ListView in the fragment's tree is the preference list.
		tap(find(fragment().getView(), ListView.class), key);
	}

	private boolean switchOn(String key) {
		ListView list = find(fragment().getView(), ListView.class);
		// The switch state is read from a freshly built row view, which binds from the
		// preference's current value rather than from a view on screen.
		return find(list.getAdapter().getView(position(list, key), null, list), Switch.class).isChecked();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) latestDialog();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void type(String text) {
		// The first EditText in the latest dialog gets the text, and OK confirms it.
		find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
		ok();
	}

	private static NumberPicker wheel(int n) {
		int[] ids = { R.id.ui_preference_numberpicker_sliding_one, R.id.ui_preference_numberpicker_sliding_two,
				R.id.ui_preference_numberpicker_sliding_three, R.id.ui_preference_numberpicker_sliding_four,
				R.id.ui_preference_numberpicker_sliding_five };
		// Wheel numbers run from 1 to 5; any other n throws ArrayIndexOutOfBoundsException.
		return (NumberPicker) dialog().findViewById(ids[n - 1]);
	}

	/** The wheels' values, "1 8 5" for the first three. */
	private static String wheels(int count) {
		StringBuilder values = new StringBuilder();
		for (int n = 1; n <= count; n++) {
			values.append(n > 1 ? " " : "").append(wheel(n).getValue());
		}
		return values.toString();
	}

	private static void turn(int n, int value) {
		turn(wheel(n), value);
	}

	private void waitForWeightLog() throws Exception {
		// The cached response becomes non-empty once the app has fetched the weight log.
		waitFor(() -> DatabaseManager.getSharedInstance(settings).getCachedAPIResponse("UserWeightLog").length() > 0);
	}

	@Test
	public void opensWithTheUsersValues() throws Exception {
		openSettingsFromTheDrawer();
		waitForWeightLog();
		tap("pref_key_user_info_name");
		assertEquals("ann", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
		dialog().dismiss();
		tap("pref_key_user_info_bio");
		assertEquals("Lifts daily", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
		dialog().dismiss();
		tap("pref_key_user_info_age");
		// The wheels read month, day and year, with the month counted from zero like Calendar: the
		// stored month 03 shows as 2.
		assertEquals("2 7 1990", wheels(3));
		dialog().dismiss();
		tap("pref_key_user_info_height");
		// 71 inches shows as 5 and 11; the third wheel reads 0.
		assertEquals("5 11 0", wheels(3));
		dialog().dismiss();
		tap("pref_key_user_info_weight");
		assertEquals("1 8 5 1 0", wheels(5));
		dialog().dismiss();
		// The metric switch starts off; tapping it below is what makes the posted imperial flag
		// false.
		assertFalse(switchOn("pref_key_user_info_metric"));
	}

	@Test
	public void profileChangesArePostedOnLeavingAndReloaded() throws Exception {
		openSettingsFromTheDrawer();
		tap("pref_key_user_info_name");
		type("annie");
		tap("pref_key_user_info_bio");
		type("Runs daily");
		tap("pref_key_user_info_age");
		// Only the year wheel moves, so the posted birthdate keeps its month and day.
		turn(3, 1991);
		ok();
		tap("pref_key_user_info_height");
		// 6 ft 0 in is 72 inches, checked below as 72.0.
		turn(1, 6);
		turn(2, 0);
		ok();
		tap("pref_key_user_info_metric");
		// Nothing has reached the server yet; the changes are posted only once leave() runs.
		leave();

		// The test waits on the server record because the posts run after the screen is gone.
		waitFor(() -> "1991-03-07".equals(ann.birthdate));
		assertEquals("annie Runs daily 72.0 false", ann.username + " " + ann.info + " " + ann.height + " " + ann.imperial);
		// The age comes from the server's own view of ann, and the app's profile must reload to
		// match it, so the test never works out an age itself.
		int age = Views.userInfo(server.store(), ann, ann).path("age").asInt();
		waitFor(() -> FitApp.getUserProfile().age == age);
		assertEquals("annie", FitApp.getUserProfile().username);
		assertEquals("annie", FitApp.getAppPrefs().getString("last_username", null));
	}

	@Test
	public void aFirstBioIsPostedOnLeaving() throws Exception {
		// A bio that was blank still counts as a change once it is set.
		openSettingsFromTheDrawer("");
		tap("pref_key_user_info_bio");
		type("Runs daily");
		leave();
		waitFor(() -> "Runs daily".equals(ann.info));
	}

	@Test
	public void leavingWithoutChangesPostsNothingAndReloads() throws Exception {
		openSettingsFromTheDrawer();
		// The bio changes only on the server. Leaving with no edits must not overwrite it, yet the
		// reload must pick it up.
		ann.info = "Changed on the web";
		leave();
		waitFor(() -> "Changed on the web".equals(FitApp.getUserProfile().info));
		assertEquals("Changed on the web", ann.info);
	}

	@Test
	public void aNewWeightIsLoggedAndShownOnTheNextOpening() throws Exception {
		openSettingsFromTheDrawer();
		waitForWeightLog();
		tap("pref_key_user_info_weight");
		// The first four wheels become 1 9 0 0, a weight of 190.
		turn(1, 1);
		turn(2, 9);
		turn(3, 0);
		turn(4, 0);
		ok();
		leave();
		// Leaving adds a second log entry after the seeded one.
		waitFor(() -> server.store().weightLogs.size() == 2);
		assertEquals(190, server.store().weightLogs.get(1).weight, 0);

		// A new activity from the same intent; the cache must be refreshed to contain 190 before
		// the dialog can show it.
		open();
		waitFor(() -> DatabaseManager.getSharedInstance(settings).getCachedAPIResponse("UserWeightLog").contains("190"));
		tap("pref_key_user_info_weight");
		assertEquals("1 9 0 0 0", wheels(5));
	}

	@Test
	public void disconnectingReachesTheServerAndConnectingTurnsTheSwitchBack() throws Exception {
		openSettingsFromTheDrawer();
		// Facebook, Twitter and Tumblr are all connected in the seed.
		String[] keys = { "pref_key_user_social_fb", "pref_key_user_social_tw", "pref_key_user_social_tb" };
		for (String key : keys) {
			assertTrue(switchOn(key));
			tap(key);
			// Tapping a connected switch sends a disconnect request behind a dialog, and the
			// dialog closing marks that the request is done.
			waitFor(() -> !dialog().isShowing());
			assertFalse(switchOn(key));
		}
		assertTrue(ann.facebookUid == null && ann.twitterId == null && !ann.hasTumblr);

		// Cancelling the Facebook sign-in twice shows that a failed connect leaves the switch off
		// and can be tried again.
		for (int attempt = 0; attempt < 2; attempt++) {
			tap(keys[0]);
			Intent facebook = shadowOf(settings).getNextStartedActivityForResult().intent;
			assertEquals("com.facebook.LoginActivity", facebook.getComponent().getClassName());
			shadowOf(settings).receiveResult(facebook, Activity.RESULT_CANCELED, null);
			waitFor(() -> !switchOn(keys[0]));
		}
		for (String key : new String[] { keys[1], keys[2] }) {
			tap(key);
			// Twitter and Tumblr start ConnectOAuthActivity for a result after an asynchronous
			// step, so the test peeks until that intent appears. Starting it and passing back its
			// result code replays the sign-in, and the switches stay off afterwards.
			waitFor(() -> "ConnectOAuthActivity".equals(screenName(shadowOf(settings).peekNextStartedActivityForResult().intent)));
			Intent oauth = shadowOf(settings).getNextStartedActivityForResult().intent;
			Activity signIn = start(oauth);
			shadowOf(settings).receiveResult(oauth, shadowOf(signIn).getResultCode(), null);
		}
		for (String key : keys) {
			assertFalse(switchOn(key));
		}
		leave();
		// After leaving, the reloaded user settings report no network connected.
		assertFalse(FitApp.getUserSettings().has_facebook || FitApp.getUserSettings().has_twitter || FitApp.getUserSettings().has_tumblr);
	}

	@Test
	public void pushSwitchStopsPushesAndTheEmbedHeightSizesStreamImages() throws Exception {
		openSettingsFromTheDrawer();
		// This push is handled once before push is switched off, so it is the only notification at
		// the end.
		Intent push = new Intent().putExtra("message", "bob propped your workout");
		Robolectric.buildIntentService(GCMIntentService.class, push).handleIntent();
		// Turns the push master switch off, opens the Other category's nested screen and picks
		// item 2 of the embed height list.
		tap("pref_key_user_notif_master");
		tap("pref_key_other_category");
		tap(find(dialog().getWindow().getDecorView(), ListView.class), "stream_embeded_height");
		shadowOf(dialog()).clickOnItem(2);
		idle();
		leave();

		Robolectric.buildIntentService(GCMIntentService.class, push).handleIntent();
		NotificationManager notifications = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		// The second push, sent after the switch was turned off, adds no notification.
		assertEquals(1, shadowOf(notifications).size());

		Store.User bob = server.store().register("bob", "bob@example.com", "secret");
		server.store().follow(ann.id, bob.id);
		server.store().postStatus(bob, bob, null, "Leg day", null, null);
		StreamActivity stream = Robolectric.buildActivity(StreamActivity.class).setup().get();
		waitFor(() -> stream.getListAdapter() != null && stream.getListAdapter().getCount() > 0);
		View row = stream.getListAdapter().getView(0, null, stream.getListView());
		// Item 2 chosen above must size the stream's status image at the large embed height.
		assertEquals((int) stream.getResources().getDimension(R.dimen.stream_list_item_embeded_height_large),
				row.findViewById(R.id.ui_stream_list_item_status_image).getLayoutParams().height);
	}

	@Test
	public void aboutShowsTheVersionAndTheLicences() throws Exception {
		openSettingsFromTheDrawer();
		tap("pref_key_other_category");
		Dialog other = dialog();
		// The nested Other screen shows the app's version.
		assertTrue(text(other.getWindow().getDecorView()).contains("Version 1.0"));
		tap(find(other.getWindow().getDecorView(), ListView.class), "pref_key_about_licenses");
		assertTrue(showing(settings.getString(R.string.opensource_licenses)));
	}

	@Test
	public void logOutClearsTheUsersDataAndShowsTheLanding() throws Exception {
		openSettingsFromTheDrawer();
		assertFalse(workoutNames().isEmpty());
		waitForWeightLog();
		tap("pref_key_other_category");
		// Log out sits inside the Other category's nested screen.
		tap(find(dialog().getWindow().getDecorView(), ListView.class), "pref_key_other_logout");

		Activity landing = next(settings);
		assertEquals(View.VISIBLE, landing.findViewById(R.id.ui_main_registerButton).getVisibility());
		assertFalse(FitApp.hasUserCredentials() || FitApp.isLoggedIn());
		assertNull(FitApp.getUserProfile());
		// Logging out also clears the cached weight log and the local workouts, along with the
		// credentials and the profile.
		waitFor(() -> DatabaseManager.getSharedInstance(landing).getCachedAPIResponse("UserWeightLog").isEmpty());
		assertTrue(workoutNames().isEmpty());
	}
}
