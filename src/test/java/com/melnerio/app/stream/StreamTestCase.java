package com.melnerio.app.stream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.AppTestCase;
import com.melnerio.app.FitApp;
import com.melnerio.app.activities.MainActivity;
import com.melnerio.app.activities.StreamActivity;
import com.melnerio.app.model.StreamItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import server.Store;

/**
 * The stream screens' tests share a logged-in user who reaches the stream from the app's start,
 * and other users on the stub server who post, follow and comment there.
 */
public abstract class StreamTestCase extends AppTestCase {

	/** Opens the app, as its launcher does, on the stream (the last page) of the logged-in user. */
	protected ActivityController<StreamActivity> openStream() throws Exception {
		FitApp.getAppPrefs().edit().putString("last_page", "stream").commit();
		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActivityController<StreamActivity> stream = Robolectric.buildActivity(StreamActivity.class,
				shadowOf(start).getNextStartedActivity()).setup();
		waitForLoad(stream.get());
		return stream;
	}

	/** Waits until the stream has chosen its feed (after its cached page, if any) and no page is loading. */
	protected static void waitForLoad(final StreamActivity stream) throws Exception {
		final Field type = StreamActivity.class.getDeclaredField("currentStreamType");
		final Field refreshing = StreamActivity.class.getDeclaredField("isRefreshing");
		type.setAccessible(true);
		refreshing.setAccessible(true);
		waitFor(() -> type.get(stream) != null && !refreshing.getBoolean(stream));
	}

	/** The texts of the stream's rows, in order ("workout" for a workout). */
	protected static List<String> texts(StreamActivity stream) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < stream.getListAdapter().getCount(); i++) {
			StreamItem item = (StreamItem) stream.getListAdapter().getItem(i);
			texts.add(item.getType() == StreamItem.FeedItemType.workout ? "workout"
					: item.getType() == StreamItem.FeedItemType.bonus ? item.getBonusText() : item.getStatusText());
		}
		return texts;
	}

	protected Store.Entry post(String username, String text) {
		Store.User user = user(username);
		return server.store().postStatus(user, user, null, text, null, null);
	}

	protected Store.User user(String username) {
		Store.User user = server.store().userByUsername(username);
		return user != null ? user : server.store().register(username, username + "@example.com", "secret");
	}

	protected Store.Workout workout(String username) throws Exception {
		return server.store().submitWorkout(user(username),
				new ObjectMapper().readTree("{\"root_group\":{\"name\":\"Legs\",\"children\":[]}}"));
	}

	/**
	 * Long-presses the stream's row of the entry and returns the titles of the context menu it
	 * shows; with itemId, that item is then picked.
	 */
	protected static List<String> longPress(StreamActivity stream, long entryId, int itemId) {
		ListView list = stream.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			Object item = list.getItemAtPosition(list.getPositionForView(row));
			if (item instanceof StreamItem && ((StreamItem) item).getId() == entryId) {
				list.showContextMenuForChild(row);
				shadowOf(Looper.getMainLooper()).idle();
				AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
				List<String> titles = new ArrayList<String>();
				ListAdapter items = menu.getListView().getAdapter();
				for (int j = 0; j < items.getCount(); j++) {
					MenuItem menuItem = (MenuItem) items.getItem(j);
					titles.add(menuItem.getTitle().toString());
					if (menuItem.getItemId() == itemId) {
						shadowOf(menu.getListView()).performItemClick(j);
					}
				}
				shadowOf(Looper.getMainLooper()).idle();
				return titles;
			}
		}
		throw new AssertionError("no row of entry " + entryId);
	}

	/** Follows the screen the activity started last. */
	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
