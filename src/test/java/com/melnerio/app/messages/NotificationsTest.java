/*
 * Checks the stream screen's notifications drawer end to end. Four notifications for ann are
 * seeded in the store: a follow, props and a comment on her entry, and a group. Ann then logs in
 * and goes from Track to Feed, after which the list and the shared NotificationManager count are
 * checked. The bell opens the drawer; each tap must start the right screen and mark the matching
 * notifications read on the server, and clearing marks the rest read. slide stands in for the
 * frames Robolectric never draws.
 */
package com.melnerio.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.melnerio.app.AppTestCase;
import com.melnerio.app.R;
import com.melnerio.app.activities.GroupActivity;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.activities.StreamActivity;
import com.melnerio.app.activities.StreamEntryActivity;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.adapters.DrawerListAdapter.DrawerItemEnum;
import com.melnerio.app.utils.NotificationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import server.Store;

/**
 * The notifications drawer of the stream screen.
 */
public class NotificationsTest extends AppTestCase {

	@Test
	public void theBellShowsTheUsersNotificationsAndATapOpensWhatItIsAbout() throws Exception {
		Store store = server.store();
		Store.User ann = MessagesTest.user(server, "ann", false);
		Store.User bob = MessagesTest.user(server, "bob", false);
		// Bob is the actor; the last test step opens bob's profile from this row.
		store.notify(ann.id, bob.id, "FOLLOW", 0, 0, null);
		Store.Entry entry = store.postStatus(ann, ann, null, "ran 5k", null, null);
		// The props and the comment each add a notification about ann's entry.
		store.prop(bob, entry.id);
		store.comment(bob, entry.id, "nice");
		Store.Group runners = store.createGroup(bob.id, "Runners");
		// The store now holds, in order, 0 follow, 1 props, 2 comment and 3 group, and the list
		// shows them in reverse.
		store.notify(ann.id, bob.id, "GROUP", 0, runners.id, null);

		ActivityController<TrackActivity> track = Robolectric.buildActivity(TrackActivity.class, MessagesTest.logInAs(ann)).setup();
		Intent feed = MessagesTest.tapDrawerRow(track.get(), DrawerItemEnum.FEED);
		track.pause().stop();
		StreamActivity stream = Robolectric.buildActivity(StreamActivity.class, feed).setup().get();
		ListView list = (ListView) stream.findViewById(R.id.ui_stream_notifications_drawer);
		waitFor(() -> list.getAdapter().getCount() == 4);
		// The shared counter must agree with the list's four unread items.
		assertEquals(4, NotificationManager.getSharedInstance().getNotificationCount());

		shadowOf(stream).clickMenuItem(R.id.actionbar_menu_notification);
		// The menu click only starts the drawer opening; the slide must run for it to finish.
		slide((DrawerLayout) stream.findViewById(R.id.ui_stream_drawer_layout));
		assertTrue(stream.isNotificationsDrawerOpen());
		assertEquals("Notifications", stream.getSupportActionBar().getTitle());

		// newest first: group, comment, props, follow
		shadowOf(list).performItemClick(0);
		// The group row is first and opens the group by its id.
		assertEquals(runners.id, shadowOf(stream).getNextStartedActivity().getLongExtra("group_id", -1));
		shadowOf(list).performItemClick(1);
		Intent entryScreen = shadowOf(stream).getNextStartedActivity();
		assertEquals(StreamEntryActivity.class.getName(), entryScreen.getComponent().getClassName());
		assertEquals(entry.id, entryScreen.getLongExtra("itemId", -1));
		// the props on the same entry are read with the comment; the follow stays unread
		waitFor(() -> store.notifications.get(1).read && store.notifications.get(2).read && store.notifications.get(3).read);
		assertFalse(store.notifications.get(0).read);
		// Only the follow is still counted.
		assertEquals(1, NotificationManager.getSharedInstance().getNotificationCount());

		// Clearing marks the follow read on the server and drops the count to zero.
		shadowOf(stream).clickMenuItem(R.id.actionbar_menu_clear_notifications);
		waitFor(() -> store.notifications.get(0).read);
		assertEquals(0, NotificationManager.getSharedInstance().getNotificationCount());
		// The follow row is still in the list after clearing and still opens bob's profile.
		shadowOf(list).performItemClick(3);
		Intent profile = shadowOf(stream).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(bob.id, profile.getLongExtra("user_id", -1));
	}

	/**
	 * Robolectric draws nothing, so the drawer's slide is stepped here as each drawn frame would.
	 */
	private static void slide(DrawerLayout drawers) {
		// Twenty steps of 20 ms advance the main looper by 400 ms in all, and each computeScroll
		// moves the drawer as one frame would.
		for (int frame = 0; frame < 20; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawers.computeScroll();
		}
	}
}
