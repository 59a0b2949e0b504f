/*
 * Tests the private-message screens against the stub server, with users, follows and messages
 * seeded straight into its store. The user helper registers a user and sets the hero flag. logInAs
 * runs DoLoginActivity and returns the Intent it starts, and openInbox follows that Intent to
 * Track and then uses the drawer to reach the inbox. Results between activities are handed over by
 * hand with receiveResult, and each asynchronous load is polled with waitFor. DrawerTest,
 * NotificationsTest and PushTest call the package-private helpers too.
 */
package com.melnerio.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.melnerio.app.AppTestCase;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.DoLoginActivity;
import com.melnerio.app.activities.MessageConversationActivity;
import com.melnerio.app.activities.MessageInboxActivity;
import com.melnerio.app.activities.MessagePickUserActivity;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.adapters.DrawerListAdapter.DrawerItemEnum;
import com.melnerio.app.model.oldapi.PrivateMessageConversationItem;
import com.melnerio.app.model.oldapi.PrivateMessageInboxItem;

import io.filepicker.FilePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Store;
import server.StubServer;

/**
 * Private messages: the inbox, a conversation, and picking a user to write to.
 */
public class MessagesTest extends AppTestCase {

	@Test
	public void heroOpensTheInboxFromTheDrawerAndReadsAConversation() throws Exception {
		Store store = server.store();
		Store.User ann = user(server, "ann", true);
		Store.User bob = user(server, "bob", true);
		// One message from bob gives ann one thread.
		store.sendMessage(bob, ann, "hello ann", null);
		MessageInboxActivity inbox = openInbox(logInAs(ann));
		waitFor(() -> inbox.getListAdapter() != null && inbox.getListAdapter().getCount() == 1);
		PrivateMessageInboxItem bobRow = (PrivateMessageInboxItem) inbox.getListAdapter().getItem(0);
		assertEquals("hello ann", bobRow.snippet);
		// The thread is unread because ann has not opened it yet.
		assertTrue(bobRow.isUnread);

		// This message arrives after the inbox has loaded, so only the refresh can show it; cy's
		// newer thread then sorts first.
		store.sendMessage(user(server, "cy", true), ann, "hi from cy", null);
		shadowOf(inbox).clickMenuItem(R.id.actionbar_menu_pm_refresh);
		waitFor(() -> inbox.getListAdapter().getCount() == 2);
		assertEquals("cy", ((PrivateMessageInboxItem) inbox.getListAdapter().getItem(0)).username);

		// Bob's thread has moved down to position 1.
		shadowOf(inbox.getListView()).performItemClick(1);
		Intent conversation = shadowOf(inbox).getNextStartedActivity();
		assertEquals(bob.id, conversation.getLongExtra("userId", -1));
		// The inbox row is marked read as soon as it is tapped.
		assertFalse(((PrivateMessageInboxItem) inbox.getListAdapter().getItem(1)).isUnread);
		MessageConversationActivity screen = Robolectric.buildActivity(MessageConversationActivity.class, conversation).setup().get();
		waitFor(() -> screen.getListAdapter() != null);
		// Opening the conversation marks the server's first message, bob's, as read.
		assertTrue(store.messages.get(0).read);
	}

	@Test
	public void conversationPagesBackSendsTextAndAPhotoThatThePartnerSees() throws Exception {
		Store store = server.store();
		Store.User ann = user(server, "ann", true);
		Store.User bob = user(server, "bob", true);
		// Bob follows ann, which lets ann write to bob.
		store.follow(bob.id, ann.id);
		// Twenty messages m0 to m19 alternate: even ones go from bob to ann, odd ones from ann to
		// bob.
		for (int i = 0; i < 20; i++) {
			store.sendMessage(i % 2 == 0 ? bob : ann, i % 2 == 0 ? ann : bob, "m" + i, null);
		}
		MessageInboxActivity inbox = openInbox(logInAs(ann));
		// All twenty messages share one thread.
		waitFor(() -> inbox.getListAdapter() != null && inbox.getListAdapter().getCount() == 1);
		shadowOf(inbox.getListView()).performItemClick(0);
		MessageConversationActivity screen = Robolectric.buildActivity(MessageConversationActivity.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
		waitFor(() -> screen.getListAdapter() != null);
		// The first load ends with the newest message; scrolling to the top below loads older ones
		// until all 20 are shown.
		assertEquals("m19", message(screen, screen.getListAdapter().getCount() - 1));

		screen.getListView().setSelection(0);
		waitFor(() -> screen.getListAdapter().getCount() == 20);
		assertEquals("m0", message(screen, 0));
		assertEquals("m19", message(screen, 19));

		EditText text = (EditText) screen.findViewById(R.id.ui_messages_footer_comment_edittext);
		// The user taps the field first (Robolectric's activity keeps its own focus record).
		shadowOf(screen).setCurrentFocus(text);
		text.setText("see you");
		// Sending appends the text as row 20 and clears the field.
		screen.findViewById(R.id.ui_messages_footer_comment_button).performClick();
		waitFor(() -> screen.getListAdapter().getCount() == 21);
		assertEquals("see you", message(screen, 20));
		assertEquals("", text.getText().toString());

		// The screen starts FilePicker for a result, and FilePicker starts its own chooser; the
		// test answers the chooser with an image URI, then passes FilePicker's result back to the
		// screen.
		screen.findViewById(R.id.ui_messages_footer_attachment_button).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		FilePicker picker = Robolectric.buildActivity(FilePicker.class, pick).setup().get();
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitFor(() -> screen.getListAdapter().getCount() == 22);
		// The photo message becomes row 21 and keeps the picked URI as its attachment.
		assertEquals("content://media/external/images/media/7",
				((PrivateMessageConversationItem) screen.getListAdapter().getItem(21)).attachmentUrl);

		screen.onBackPressed();
		// Leaving the conversation returns RESULT_OK to the screen that opened it.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// Bob logs in afterwards and must see ann's thread first and unread, because of ann's new
		// messages.
		MessageInboxActivity bobsInbox = openInbox(logInAs(bob));
		waitFor(() -> bobsInbox.getListAdapter() != null && "ann".equals(((PrivateMessageInboxItem) bobsInbox.getListAdapter().getItem(0)).username));
		assertTrue(((PrivateMessageInboxItem) bobsInbox.getListAdapter().getItem(0)).isUnread);
	}

	@Test
	public void newMessagePicksAUserBySearchAndStartsTheConversationTheServerAllows() throws Exception {
		Store.User ann = user(server, "ann", true);
		Store.User nat = user(server, "nat", true);
		// Nat follows ann, so ann may message nat.
		server.store().follow(nat.id, ann.id);
		MessageInboxActivity inbox = openInbox(logInAs(ann));
		waitFor(() -> inbox.getListAdapter() != null);

		shadowOf(inbox).clickMenuItem(R.id.actionbar_menu_pm_new);
		Intent pick = shadowOf(inbox).getNextStartedActivity();
		MessagePickUserActivity picker = Robolectric.buildActivity(MessagePickUserActivity.class, pick).setup().get();
		((EditText) picker.findViewById(R.id.ui_pick_user_search_edittext)).setText("N");
		ListView users = (ListView) picker.findViewById(R.id.ui_pick_user_listview);
		waitFor(() -> users.getAdapter() != null);
		assertEquals(1, users.getAdapter().getCount()); // ann, who also matches, is left out
		shadowOf(users).performItemClick(0);
		// Picking a user finishes the picker with its result.
		assertTrue(picker.isFinishing());

		shadowOf(inbox).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The conversation starts only after the inbox has checked with the server, so it is
		// polled.
		waitFor(() -> shadowOf(inbox).peekNextStartedActivity() != null);
		Intent conversation = shadowOf(inbox).getNextStartedActivity();
		assertEquals(MessageConversationActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals(nat.id, conversation.getLongExtra("userId", -1));
		assertEquals("nat", conversation.getStringExtra("userName"));
	}

	@Test
	public void aPickedUserOpensTheirThreadOrTellsWhyTheyCantBeMessaged() throws Exception {
		Store.User ann = user(server, "ann", true);
		Store.User bob = user(server, "bob", true);
		Store.User dan = user(server, "dan", false);
		Store.User eve = user(server, "eve", true);
		server.store().follow(dan.id, ann.id);
		server.store().sendMessage(bob, ann, "hi", null);
		MessageInboxActivity inbox = openInbox(logInAs(ann));
		waitFor(() -> inbox.getListAdapter() != null && inbox.getListAdapter().getCount() == 1);
		shadowOf(inbox).clickMenuItem(R.id.actionbar_menu_pm_new);
		Intent pick = shadowOf(inbox).getNextStartedActivity();

		shadowOf(inbox).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("userId", bob.id));
		// Bob already has a thread in the inbox, so it opens at once with no wait.
		assertEquals(bob.id, shadowOf(inbox).getNextStartedActivity().getLongExtra("userId", -1));

		// Eve is a hero but does not follow ann, so a dialog explains why and nothing opens.
		shadowOf(inbox).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("userId", eve.id));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Sorry, you can't message this user because they're not following you.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Dan follows ann but is no hero, so the dialog mentions Hero and no conversation starts.
		shadowOf(inbox).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("userId", dan.id));
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Hero"));
		assertEquals(null, shadowOf(inbox).getNextStartedActivity());
	}

	private static String message(MessageConversationActivity screen, int position) {
		return ((PrivateMessageConversationItem) screen.getListAdapter().getItem(position)).message;
	}

	/**
	 * Registers a user with an email derived from the name and sets the hero flag directly on the
	 * store's user.
	 */
	static Store.User user(StubServer server, String name, boolean hero) {
		Store.User user = server.store().register(name, name + "@example.com", "secret");
		user.hero = hero;
		return user;
	}

	/**
	 * Logs in as a user already on the server, as AppTestCase.logIn does after registering.
	 */
	static Intent logInAs(Store.User user) throws Exception {
		FitApp.setUserCredentials(user.id, user.token);
		final ActivityController<DoLoginActivity> login = Robolectric.buildActivity(DoLoginActivity.class).setup();
		// The login screen finishes once it has started the next screen, which is returned.
		waitFor(() -> login.get().isFinishing());
		return shadowOf(login.get()).getNextStartedActivity();
	}

	/**
	 * From the screen the app opened after login (Track), the drawer's Private Messages row.
	 */
	private static MessageInboxActivity openInbox(Intent start) {
		ActivityController<TrackActivity> track = Robolectric.buildActivity(TrackActivity.class, start).setup();
		Intent inbox = tapDrawerRow(track.get(), DrawerItemEnum.PM);
		track.pause().stop();
		return Robolectric.buildActivity(MessageInboxActivity.class, inbox).setup().get();
	}

	/**
	 * Returns null when tapping the row starts no activity.
	 */
	static Intent tapDrawerRow(Activity screen, DrawerItemEnum row) {
		ListView drawer = (ListView) screen.findViewById(R.id.ui_main_drawer);
		shadowOf(drawer).performItemClick(row.getValue());
		return shadowOf(screen).getNextStartedActivity();
	}
}
