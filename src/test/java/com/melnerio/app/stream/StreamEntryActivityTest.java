/*
 * Tests StreamEntryActivity reached four ways: a tap in the stream, an itemId extra, a shared
 * link, and a push notification handled by GCMIntentService. The local helpers read its views:
 * openEntry waits until the comment button is enabled, commentRow skips the loading text, and menu
 * and shareText read action bar state through reflection. After each action the test checks both
 * the screen and the server store, then reopens or follows intents to confirm the server kept the
 * change.
 */
package com.melnerio.app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.melnerio.app.R;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.activities.StreamActivity;
import com.melnerio.app.activities.StreamEntryActivity;
import com.melnerio.app.model.StreamItem;
import com.melnerio.app.model.StreamUser;
import com.melnerio.app.services.GCMIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import server.Store;

/**
 * The entry screen: its text, props, comments, proppers, sharing and deleting, from a tap on the
 * stream, an id, a link or a notification.
 */
public class StreamEntryActivityTest extends StreamTestCase {

	@Test
	public void fromATapPropsCommentsAndPropsACommentAndTheServerKeepsThem() throws Exception {
		logIn("ann");
		Store.User bob = user("bob");
		Store.User cid = user("cid");
		// ann follows bob so that bob's entry is in the default feed.
		server.store().follow(user("ann").id, bob.id);
		Store.Entry bobs = post("bob", "bob here");
		Store.Comment first = server.store().comment(cid, bobs.id, "first!");
		StreamActivity stream = openStream().get();

		// Position 0 is the list's header, so 1 is the first entry.
		shadowOf(stream.getListView()).performItemClick(1);
		Intent tap = next(stream);
		StreamEntryActivity entry = openEntry(tap);
		// The entry text is the author's name, a newline, then the status text.
		assertEquals("bob\nbob here", text(entry, R.id.ui_stream_entry_text));

		// The prop updates the text and hides the button at once; the server's record is only
		// waited for further down.
		entry.findViewById(R.id.ui_stream_footer_prop_button).performClick();
		assertEquals("ann propped this", text(entry, R.id.ui_stream_entry_props_text));
		assertEquals(View.GONE, entry.findViewById(R.id.ui_stream_footer_prop_button).getVisibility());
		((TextView) entry.findViewById(R.id.ui_stream_footer_comment_edittext)).setText("nice one");
		// Comments post asynchronously, so the test waits for a second comment row.
		entry.findViewById(R.id.ui_stream_footer_comment_button).performClick();
		waitFor(() -> commentRow(entry, 1) != null);
		// Props cid's first comment.
		commentRow(entry, 0).findViewById(R.id.ui_stream_entry_comment_prop_text).performClick();
		assertEquals("1", text(commentRow(entry, 0), R.id.ui_stream_entry_comment_prop_count_text));
		// The server should now hold one prop on the entry, two comments, and one prop on the
		// first comment.
		waitFor(() -> bobs.props.size() == 1 && bobs.comments.size() == 2 && first.props.size() == 1);
		assertEquals("nice one", bobs.comments.get(1).text);

		// The prop count opens the proppers dialog; idling the main looper lets the fragment
		// transaction commit before it is looked up.
		commentRow(entry, 0).findViewById(R.id.ui_stream_entry_comment_prop_count_container).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		StreamEntryActivity.PropListDialogFragment proppers = (StreamEntryActivity.PropListDialogFragment)
				entry.getSupportFragmentManager().findFragmentByTag("comment_prop_list_dialog");
		ListView list = (ListView) proppers.getView().findViewById(R.id.ui_proppers_list_listview);
		assertEquals("ann", ((StreamUser) list.getAdapter().getItem(0)).getUsername());
		shadowOf(list).performItemClick(0);
		Intent profile = next(entry);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(user("ann").id, profile.getLongExtra("user_id", 0));

		entry.onBackPressed();
		// The entry's result is fed back to the stream; the count becomes 3, from one prop plus
		// two comments.
		shadowOf(stream).receiveResult(tap, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		assertEquals(3, ((StreamItem) stream.getListAdapter().getItem(0)).getActivityCount());

		// Reopening by itemId loads everything from the server, proving the earlier actions were
		// kept.
		StreamEntryActivity reopened = openEntry(new Intent(stream, StreamEntryActivity.class).putExtra("itemId", bobs.id));
		assertEquals("ann propped this", text(reopened, R.id.ui_stream_entry_props_text));
		waitFor(() -> commentRow(reopened, 1) != null);
		assertEquals("Propped", text(commentRow(reopened, 0), R.id.ui_stream_entry_comment_prop_text));
		assertEquals("ann\nnice one", text(commentRow(reopened, 1), R.id.ui_stream_entry_comment_text));
	}

	@Test
	public void fromANotificationSharesToTheFeedAndFromItsLinkDeletes() throws Exception {
		logIn("ann");
		Store.User ann = user("ann");
		Store.Entry bobs = post("bob", "bob here");
		Store.Notification told = server.store().notify(ann.id, user("bob").id, "STATUS", bobs.id, 0, null);
		// The push extras carry the redirect and notification ids as strings, as the message
		// delivers them.
		Intent push = new Intent().putExtra("message", "bob said something").putExtra("redirect_type", "entry")
				.putExtra("redirect_id", Long.toString(bobs.id)).putExtra("notification_id", Long.toString(told.id));
		// handleIntent runs the service synchronously, so the notification is already posted under
		// the id read below.
		Robolectric.buildIntentService(GCMIntentService.class, push).handleIntent();
		Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(109802);
		// The last saved intent opens the entry; the earlier ones form the back stack, which is
		// why back then starts StreamActivity.
		Intent[] opened = shadowOf(shown.contentIntent).getSavedIntents();

		StreamEntryActivity entry = openEntry(opened[opened.length - 1]);
		assertEquals("bob\nbob here", text(entry, R.id.ui_stream_entry_text));
		// Opening from the notification marks it read on the server.
		waitFor(() -> told.read);
		entry.findViewById(R.id.ui_stream_footer_prop_button).performClick();
		assertTrue(entry.findViewById(R.id.ui_stream_entry_props_text).isShown());
		assertTrue(menu(entry).findItem(R.id.actionbar_menu_stream_entry_share_fito).isVisible());
		shadowOf(entry).clickMenuItem(R.id.actionbar_menu_stream_entry_share_fito);
		waitFor(() -> "Post shared.".equals(ShadowToast.getTextOfLatestToast()));
		// The shared copy becomes the newest entry of ann's own feed on the server.
		assertEquals("bob here", server.store().feed("you", ann.id, null).items.get(0).text);
		entry.onBackPressed();
		assertEquals(StreamActivity.class.getName(), next(entry).getComponent().getClassName());

		Store.Entry mine = post("ann", "mine");
		// The share text is the entry's link, turned into a VIEW intent as another app would send
		// it.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(shareText(openEntry(
				new Intent(entry, StreamEntryActivity.class).putExtra("itemId", mine.id)))));
		assertEquals("http://127.0.0.1:" + server.port() + "/entry/" + mine.id + "/", link.getDataString());
		StreamEntryActivity linked = openEntry(link);
		assertEquals("ann\nmine", text(linked, R.id.ui_stream_entry_text));
		assertTrue(menu(linked).findItem(R.id.actionbar_menu_stream_entry_delete).isVisible());
		// Deleting ends the screen with RESULT_ENTRY_DELETED and the entry's id, while the server
		// deletion itself is awaited.
		shadowOf(linked).clickMenuItem(R.id.actionbar_menu_stream_entry_delete);
		assertEquals(StreamEntryActivity.RESULT_ENTRY_DELETED, shadowOf(linked).getResultCode());
		assertEquals(mine.id, shadowOf(linked).getResultIntent().getLongExtra("streamItemId", 0));
		waitFor(() -> !server.store().entries.containsKey(mine.id));
	}

	/** The text the Share action hands to the app the user picks. */
	private static String shareText(StreamEntryActivity entry) throws Exception {
		// The Share action's model is reached by reflection; get with a null second argument
		// returns the model whose intent holds the shared text.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Method intent = model.getMethod("getIntent");
		intent.setAccessible(true);
		return ((Intent) intent.invoke(get.invoke(null, entry, null))).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The action bar's menu as the screen last prepared it. */
	private static Menu menu(SherlockFragmentActivity activity) throws Exception {
		// Idling first lets the screen prepare its menu; the menu is then read from
		// ActionBarSherlock's private mMenu field.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Method sherlock = SherlockFragmentActivity.class.getDeclaredMethod("getSherlock");
		sherlock.setAccessible(true);
		Object bar = sherlock.invoke(activity);
		Field menu = bar.getClass().getDeclaredField("mMenu");
		menu.setAccessible(true);
		return (Menu) menu.get(bar);
	}

	/**
	 * An enabled comment button is the signal that the entry has loaded, so callers can read its
	 * text right away.
	 */
	private static StreamEntryActivity openEntry(Intent intent) throws Exception {
		final StreamEntryActivity entry = Robolectric.buildActivity(StreamEntryActivity.class, intent).setup().get();
		waitFor(() -> entry.findViewById(R.id.ui_stream_footer_comment_button).isEnabled());
		return entry;
	}

	/**
	 * Takes either a screen or a view such as a comment row, since both are searched by id.
	 */
	private static String text(Object screen, int id) {
		View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** The index-th comment row, or null while it isn't shown. */
	private static View commentRow(StreamEntryActivity entry, int index) {
		// Index 0 maps to child 1; the row counts as absent until the container has more than
		// index + 1 children.
		ViewGroup comments = (ViewGroup) entry.findViewById(R.id.ui_stream_entry_comments_container);
		// the first child is the "Loading comments..." text
		return comments.getChildCount() > index + 1 ? comments.getChildAt(index + 1) : null;
	}
}
