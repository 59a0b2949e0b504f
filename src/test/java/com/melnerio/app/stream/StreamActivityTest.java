/*
 * Exercises StreamActivity's feed against the server store, which each test seeds with users,
 * follows, groups and entries before opening the screen. The five spinner positions each select a
 * differently filtered feed, and the test switches between them while paging and refreshing. It
 * also checks what persists across a reopen: the chosen feed in preferences and the last loaded
 * list in LocalCache, which is what is shown while offline. A long press both lists the context
 * menu's titles and picks an item, and the started intents are checked for the screen and ids they
 * carry.
 */
package com.melnerio.app.stream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.GroupActivity;
import com.melnerio.app.activities.StreamActivity;
import com.melnerio.app.activities.StreamEntryActivity;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.api.response.StreamItemList;
import com.melnerio.app.model.StreamItem;
import com.melnerio.app.utils.LocalCache;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import server.Store;

/**
 * The feed: the five feeds of the action bar's spinner, paging, Refresh, the remembered choice.
 */
public class StreamActivityTest extends StreamTestCase {

	@Test
	public void eachFeedShowsItsEntriesPagesRefreshesAndIsRemembered() throws Exception {
		logIn("ann");
		Store.User ann = user("ann");
		Store.User bob = user("bob");
		Store.User cid = user("cid");
		// follow takes the follower first: ann follows bob, so bob's entries make up ann's
		// followed feed.
		server.store().follow(ann.id, bob.id);
		Store.Group lifters = server.store().createGroup(cid.id, "Lifters");
		server.store().joinGroup(lifters.id, ann.id);
		// Entries are posted oldest first; every feed lists them newest first, as the expected
		// lists below show.
		post("cid", "cid here");
		server.store().postStatus(cid, null, lifters, "in the group", null, null);
		post("ann", "ann here");
		workout("bob");
		post("bob", "bob here");
		server.store().badgeEntry(cid, "got a badge");

		ActivityController<StreamActivity> controller = openStream();
		StreamActivity stream = controller.get();
		// With no remembered choice the screen opens on position 1, the entries of the users ann
		// follows.
		assertEquals(Arrays.asList("bob here", "workout"), texts(stream));

		// Indexed by spinner position: 0 every entry, 1 followed users, 2 ann's groups, 3 ann's
		// own, 4 only the workout.
		String[][] feeds = {
				{ "got a badge", "bob here", "workout", "ann here", "in the group", "cid here" },
				{ "bob here", "workout" },
				{ "in the group" },
				{ "ann here" },
				{ "workout" } };
		// Starting at 0 and ending back at 0 means each step changes the feed, so every assertion
		// follows a real reload.
		for (int position : new int[] { 0, 2, 3, 4, 1, 0 }) {
			stream.getSupportActionBar().setSelectedNavigationItem(position);
			waitForLoad(stream);
			assertEquals(Arrays.asList(feeds[position]), texts(stream));
		}

		// 25 more posts bring the everyone feed to 31 entries, more than one page, so Refresh
		// shows only the newest PAGE_SIZE.
		for (int i = 0; i < 25; i++) {
			post("cid", "more " + i);
		}
		shadowOf(stream).clickMenuItem(R.id.actionbar_menu_refresh);
		waitForLoad(stream);
		assertEquals(Store.PAGE_SIZE, stream.getListAdapter().getCount());
		assertEquals("more 24", texts(stream).get(0));

		// Selecting the last row triggers the next page; after three loads all 31 entries are
		// listed and the oldest, cid here, sits at index 30.
		for (int page = 0; page < 3; page++) {
			stream.getListView().setSelection(stream.getListView().getCount() - 1);
			waitForLoad(stream);
		}
		assertEquals(31, stream.getListAdapter().getCount());
		assertEquals("cid here", texts(stream).get(30));

		// Position 2 is chosen before destroying the screen, so the reopened screen must restore
		// it and load that feed.
		stream.getSupportActionBar().setSelectedNavigationItem(2);
		waitForLoad(stream);
		controller.pause().stop().destroy();
		StreamActivity reopened = openStream().get();
		assertEquals(2, reopened.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(Arrays.asList(feeds[2]), texts(reopened));
	}

	@Test
	public void longPressPropsDeletesAndOpensTheEntryItsUsersAndGroup() throws Exception {
		logIn("ann");
		Store.User bob = user("bob");
		Store.User cid = user("cid");
		Store.Group lifters = server.store().createGroup(cid.id, "Lifters");
		Store.Entry inGroup = server.store().postStatus(cid, null, lifters, "in the group", null, null);
		Store.Entry toBob = server.store().postStatus(cid, bob, null, "hi bob", null, null);
		Store.Entry mine = post("ann", "mine");
		Store.Entry bobs = post("bob", "bob here");
		// Stored as the remembered feed so the screen opens on every entry, which lists the four
		// entries the test long-presses.
		FitApp.getAppPrefs().edit().putString("last_stream_type", "EVERYONE").commit();
		StreamActivity stream = openStream().get();

		// longPress returns the menu's titles and then picks the given item; bob's entry offers
		// Prop but not Delete to ann.
		assertEquals(Arrays.asList("Prop", "View entry", "View bob"), longPress(stream, bobs.id, R.id.stream_context_prop));
		waitFor(() -> bobs.props.size() == 1);
		assertEquals(user("ann").id, bobs.props.get(0).userId);
		assertEquals(1, ((StreamItem) stream.getListAdapter().getItem(0)).getActivityCount());
		// Once propped, Prop drops out of the menu, and picking item 0 selects nothing.
		assertEquals(Arrays.asList("View entry", "View bob"), longPress(stream, bobs.id, 0));

		// Only ann's own entry offers Delete, and it offers no Prop.
		assertEquals(Arrays.asList("View entry", "Delete", "View ann"), longPress(stream, mine.id, R.id.stream_context_delete));
		waitFor(() -> !server.store().entries.containsKey(mine.id));
		// The deleted entry disappears from the list, leaving the other three newest first.
		assertEquals(Arrays.asList("bob here", "hi bob", "in the group"), texts(stream));

		longPress(stream, toBob.id, R.id.stream_context_view_entry);
		Intent entry = next(stream);
		assertEquals(StreamEntryActivity.class.getName(), entry.getComponent().getClassName());
		assertEquals(toBob.id, ((StreamItem) entry.getSerializableExtra("streamItem")).getId());
		// An entry from cid to bob offers a view item for each user.
		assertEquals(Arrays.asList("Prop", "View entry", "View cid", "View bob"), longPress(stream, toBob.id, R.id.stream_context_view_destination_user));
		assertEquals(bob.id, next(stream).getLongExtra("user_id", 0));
		longPress(stream, toBob.id, R.id.stream_context_view_source_user);
		assertEquals(cid.id, next(stream).getLongExtra("user_id", 0));
		longPress(stream, inGroup.id, R.id.stream_context_view_group);
		Intent group = next(stream);
		assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
		assertEquals(lifters.id, group.getLongExtra("group_id", 0));
	}

	/**
	 * The feed is cached under the key stream; the test waits for the cache to hold ann's feed
	 * before stopping the server, so the offline reopen has something to show.
	 */
	@Test
	public void reopenedOfflineItShowsTheLastFeedItLoaded() throws Exception {
		logIn("ann");
		server.store().follow(user("ann").id, user("bob").id);
		post("bob", "bob here");
		post("ann", "ann here");
		ActivityController<StreamActivity> controller = openStream();
		// Position 3 is ann's own feed, which holds only ann here.
		controller.get().getSupportActionBar().setSelectedNavigationItem(3);
		waitForLoad(controller.get());
		waitFor(() -> {
			StreamItemList cached = (StreamItemList) LocalCache.deserializeInstance(StreamItemList.class, "stream");
			return cached != null && cached.getItems().get(0).getStatusText().equals("ann here");
		});
		controller.pause().stop().destroy();

		server.stop();
		assertEquals(Arrays.asList("ann here"), texts(openStream().get()));
	}

	@Test
	public void theHeadersTrackButtonOpensTrack() throws Exception {
		logIn("ann");
		StreamActivity stream = openStream().get();
		// The track button sits in the list's header view, so it is found through the list view.
		stream.getListView().findViewById(R.id.ui_stream_header_track_rel).performClick();
		assertEquals(TrackActivity.class.getName(), next(stream).getComponent().getClassName());
	}
}
