/*
 * Drives ProfileActivity under Robolectric against the in-process server store, for the user's own
 * profile and for another user's. Each test logs in, seeds the store with users, statuses or
 * follows, and starts the screen from an intent. It then waits for the asynchronous load through
 * the inherited helpers (stream, header, waitFor, next). Checks cover both what the screen shows
 * and what the store recorded, so a follow, an unfollow or a bio change is verified at both ends.
 */
package com.melnerio.app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melnerio.app.R;
import com.melnerio.app.activities.DoLoginActivity;
import com.melnerio.app.activities.MessageInboxActivity;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.db.DatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Store;

/**
 * ProfileActivity: the own profile from the drawer, another user's by id and by username, follow
 * and unfollow, Refresh, the message button.
 */
public class ProfileJobsTest extends SocialTestCase {

	@Test
	public void theDrawersYourProfileRowOpensTheOwnProfileAndStream() throws Exception {
		// The status is posted after TrackActivity starts; that still works because the profile
		// only loads its stream once it is opened further down.
		TrackActivity track = start(TrackActivity.class, logIn("ann"));
		Store.User ann = server.store().userByUsername("ann");
		server.store().postStatus(ann, ann, null, "ann's first status", null, null);

		ListView drawer = (ListView) track.findViewById(R.id.ui_main_drawer);
		// Position 2 is the drawer row this test expects to open the user's own profile, so
		// reordering the drawer breaks the test here.
		shadowOf(drawer).performItemClick(2);
		Intent opened = next(track);
		// The user_loggedin flag marks the own profile, which hides the follow button and shows
		// the add-status row, as the last two assertions check.
		assertTrue(opened.getBooleanExtra("user_loggedin", false));

		ProfileActivity profile = start(ProfileActivity.class, opened);
		assertEquals("ann", profile.getSupportActionBar().getTitle());
		assertEquals("ann's first status", firstEntry(stream(profile)));
		assertEquals(View.GONE, profile.findViewById(R.id.ui_stream_header_track_rel).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.ui_stream_header_add_status_rel).getVisibility());
	}

	@Test
	public void followAndUnfollowAfterConfirmingReachTheServerAndTheHeader() throws Exception {
		logIn("ann");
		Store store = server.store();
		final Store.User ann = store.userByUsername("ann");
		final Store.User bob = store.register("bob", "bob@example.com", "secret");
		store.postStatus(bob, bob, null, "bob runs", null, null);

		// Opening by user_id shows bob's profile as seen by ann; it starts unfollowed, so the
		// header button reads Follow.
		final ProfileActivity profile = start(ProfileActivity.class, intent(ProfileActivity.class).putExtra("user_id", bob.id));
		assertEquals("bob runs", firstEntry(stream(profile)));
		assertEquals("bob", profile.getSupportActionBar().getTitle());
		assertEquals("Follow", headerButton(profile));

		// Following needs no confirmation, but the request is asynchronous, so the test waits for
		// the label before checking the store.
		profile.findViewById(R.id.ui_stream_header_track_rel).performClick();
		waitFor(() -> "Following".equals(headerButton(profile)));
		assertTrue(store.isFollowing(ann.id, bob.id));

		profile.findViewById(R.id.ui_stream_header_track_rel).performClick();
		// Unfollowing opens a confirmation dialog; only its positive button sends the request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Follow".equals(headerButton(profile)));
		assertFalse(store.isFollowing(ann.id, bob.id));
	}

	@Test
	public void byUsernameTheProfileIsShownCachedAndRefreshedFromTheServer() throws Exception {
		logIn("ann");
		Store.User bob = server.store().register("bob", "bob@example.com", "secret");
		server.store().postStatus(bob, bob, null, "bob runs", null, null);

		final ProfileActivity profile = start(ProfileActivity.class, intent(ProfileActivity.class).putExtra("username", "bob"));
		assertEquals("bob runs", firstEntry(stream(profile)));
		assertEquals("bob", profile.getSupportActionBar().getTitle());

		// cached under its id, where opening it by id looks first
		assertTrue(DatabaseManager.getSharedInstance(profile).getCachedAPIResponse("user_profile_" + bob.id).contains("\"username\":\"bob\""));

		// The bio is changed on the server only after the profile has been cached, so seeing it
		// proves Refresh went to the server rather than the cache.
		bob.info = "Rows on Sundays";
		pressAction(profile, R.id.actionbar_menu_profile_refresh);
		waitFor(() -> bio(profile).contains("Rows on Sundays"));
	}

	@Test
	public void theMessageButtonShowsForAHeroOnTheProfileOfAFollower() throws Exception {
		logIn("ann");
		Store.User ann = server.store().userByUsername("ann");
		Store.User bob = server.store().register("bob", "bob@example.com", "secret");
		// follow takes the follower first (compare isFollowing(ann.id, bob.id) above), so bob
		// follows ann and is her follower.
		server.store().follow(bob.id, ann.id);
		Intent toBob = intent(ProfileActivity.class).putExtra("user_id", bob.id);

		ProfileActivity plain = start(ProfileActivity.class, toBob);
		header(plain);
		assertEquals(View.GONE, plain.findViewById(R.id.ui_stream_header_message_rel).getVisibility());

		// The app learns about the hero flag only on a fresh login, so DoLoginActivity is run and
		// the test waits for it to finish before reopening bob's profile.
		ann.hero = true;
		final DoLoginActivity relogin = Robolectric.buildActivity(DoLoginActivity.class).setup().get();
		waitFor(() -> relogin.isFinishing());
		ProfileActivity asHero = start(ProfileActivity.class, toBob);
		View message = header(asHero).findViewById(R.id.ui_stream_header_message_rel);
		assertEquals(View.VISIBLE, message.getVisibility());
		message.performClick();
		Intent inbox = next(asHero);
		assertEquals(MessageInboxActivity.class.getName(), inbox.getComponent().getClassName());
		// The inbox is opened for a conversation with bob, identified by the userId extra.
		assertEquals(bob.id, inbox.getLongExtra("userId", 0));
	}
}
