/*
 * Builds users, groups, statuses and notifications straight in the server's store, starts the
 * group, status and profile screens on them, and waits for the screens' server calls to land. The
 * store objects are live, so the assertions read membership, group info and notification read
 * flags from them directly after a screen acts.
 */
package com.melnerio.app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melnerio.app.R;
import com.melnerio.app.activities.GroupActivity;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.activities.SubmitStatusActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Store;

/**
 * GroupActivity: by id and by name, join, post as a member, leave; a profile or group opened
 * from a notification marks it read.
 */
public class GroupJobsTest extends SocialTestCase {

	@Test
	public void joinPostToTheGroupAndLeaveAfterConfirming() throws Exception {
		logIn("ann");
		Store store = server.store();
		final Store.User ann = store.userByUsername("ann");
		Store.User bob = store.register("bob", "bob@example.com", "secret");
		final Store.Group runners = store.createGroup(bob.id, "Runners");
		// This status gives the group's stream a first entry before the logged-in user joins.
		store.postStatus(bob, null, runners, "5k on Saturday", null, null);

		final GroupActivity group = start(GroupActivity.class, intent(GroupActivity.class).putExtra("group_id", runners.id));
		assertEquals("5k on Saturday", firstEntry(stream(group)));
		assertEquals("Runners", group.getSupportActionBar().getTitle());
		assertTrue(bio(group).contains("Created By: bob"));
		assertEquals("Join Group", headerButton(group));
		// The logged-in user is not yet a member, so the add-status control is hidden.
		assertEquals(View.GONE, group.findViewById(R.id.ui_stream_header_add_status_rel).getVisibility());

		// For a non-member the header button joins the group. The join is a server call, so the
		// test waits for the label to flip to Leave Group.
		group.findViewById(R.id.ui_stream_header_track_rel).performClick();
		waitFor(() -> "Leave Group".equals(headerButton(group)));
		assertTrue(runners.members.contains(ann.id));

		group.findViewById(R.id.ui_stream_header_add_status_rel).performClick();
		// The post screen is started with the group's id, read from the intent the group screen
		// issued.
		Intent toPost = next(group);
		assertEquals(runners.id, toPost.getLongExtra("to_group_id", 0));
		final SubmitStatusActivity post = start(SubmitStatusActivity.class, toPost);
		EditText text = (EditText) post.findViewById(R.id.ui_submit_status_textarea);
		shadowOf(post).setCurrentFocus(text); // the user taps the field
		text.setText("count me in");
		pressAction(post, R.id.actionbar_menu_post);
		waitFor(() -> post.isFinishing());
		// Started activities do not run on their own here, so the post screen's result is handed
		// back to the group screen by hand. The group screen then shows the new status first.
		shadowOf(group).receiveResult(toPost, Activity.RESULT_OK, shadowOf(post).getResultIntent());
		assertEquals("count me in", firstEntry(stream(group)));
		// The group's chatter feed holds the first status and the new post.
		assertEquals(2, store.feed("chatter", runners.id, null).items.size());

		// For a member the same button opens a confirmation dialog, and leaving happens once its
		// positive button is pressed.
		group.findViewById(R.id.ui_stream_header_track_rel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Join Group".equals(headerButton(group)));
		assertFalse(runners.members.contains(ann.id));
	}

	@Test
	public void byNameTheGroupIsShownAndRefreshedFromTheServer() throws Exception {
		logIn("ann");
		Store.User bob = server.store().register("bob", "bob@example.com", "secret");
		Store.Group runners = server.store().createGroup(bob.id, "Runners");
		server.store().postStatus(bob, null, runners, "5k on Saturday", null, null);

		// Opened by the group's name instead of its id, the screen still finds the group and shows
		// it.
		final GroupActivity group = start(GroupActivity.class, intent(GroupActivity.class).putExtra("groupname", "Runners"));
		assertEquals("5k on Saturday", firstEntry(stream(group)));
		assertEquals("Runners", group.getSupportActionBar().getTitle());

		// The info changes only in the store, so the bio can show it only after the refresh action
		// fetches the group again.
		runners.info = "We meet at the park";
		pressAction(group, R.id.actionbar_menu_profile_refresh);
		waitFor(() -> bio(group).contains("We meet at the park"));
	}

	@Test
	public void aProfileOrGroupOpenedFromANotificationMarksItRead() throws Exception {
		logIn("ann");
		Store store = server.store();
		Store.User ann = store.userByUsername("ann");
		Store.User bob = store.register("bob", "bob@example.com", "secret");
		Store.Group runners = store.createGroup(bob.id, "Runners");
		final Store.Notification followed = store.notify(ann.id, bob.id, "FOLLOW", 0, 0, null);
		final Store.Notification invited = store.notify(ann.id, bob.id, "GROUP", 0, runners.id, null);

		header(start(ProfileActivity.class, intent(ProfileActivity.class).putExtra("user_id", bob.id).putExtra("notification_id", followed.id)));
		waitFor(() -> followed.read);
		// Opening the profile marks only its own notification read. The group notification stays
		// unread until the group screen opens with its id.
		assertFalse(invited.read);
		header(start(GroupActivity.class, intent(GroupActivity.class).putExtra("group_id", runners.id).putExtra("notification_id", invited.id)));
		waitFor(() -> invited.read);
	}
}
