/*
 * Checks that login registers for GCM and that each push leaves a tray notification opening the
 * right screen. push clears the tray, sends a RECEIVE broadcast carrying the given extras, runs
 * the service that the receiver starts, waits until the service stops itself, and returns the
 * notification under the given tray id. opened reads the screen on top of that notification's
 * intent stack. Pushes here use tray id 109801 for private messages and 109802 for the rest, and
 * the preference switches are shown to suppress pushes.
 */
package com.melnerio.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melnerio.app.AppTestCase;
import com.melnerio.app.FitApp;
import com.melnerio.app.activities.GroupActivity;
import com.melnerio.app.activities.MessageConversationActivity;
import com.melnerio.app.activities.MessageInboxActivity;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.activities.StreamActivity;
import com.melnerio.app.activities.StreamEntryActivity;
import com.melnerio.app.services.GCMIntentService;
import com.melnerio.app.utils.GCMUtilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import server.Store;

/**
 * GCM pushes: registration at login, and the tray notification each push builds.
 */
public class PushTest extends AppTestCase {

	@Test
	public void loginRegistersAndEachPushOpensItsScreen() throws Exception {
		Store.User ann = MessagesTest.user(server, "ann", true);
		Store.User bob = MessagesTest.user(server, "bob", true);
		server.store().sendMessage(bob, ann, "hi", null);
		MessagesTest.logInAs(ann);
		// Logging in must store a non-empty GCM registration id.
		waitFor(() -> GCMUtilities.getRegistrationId(FitApp.getInstance()).length() > 0);

		// Extras arrive as strings and reach the screen as long extras: here "12" becomes itemId
		// 12 and "5" becomes notification_id 5.
		Intent entry = opened(push(109802, "redirect_type", "entry", "redirect_id", "12", "notification_id", "5"));
		assertEquals(StreamEntryActivity.class.getName(), entry.getComponent().getClassName());
		assertEquals(12, entry.getLongExtra("itemId", -1));
		assertEquals(5, entry.getLongExtra("notification_id", -1));
		assertEquals(7, opened(push(109802, "redirect_type", "user", "redirect_id", "7")).getLongExtra("user_id", -1));
		Intent group = opened(push(109802, "redirect_type", "group", "redirect_id", "3"));
		assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
		assertEquals(3, group.getLongExtra("group_id", -1));
		// The redirect type "quest" has no screen of its own and falls back to the stream.
		Intent other = opened(push(109802, "redirect_type", "quest", "redirect_id", "3"));
		assertEquals(StreamActivity.class.getName(), other.getComponent().getClassName());

		// A private-message push opens the inbox, which then goes on to bob's conversation by
		// itself.
		Intent pm = opened(push(109801, "redirect_type", "pm", "redirect_id", String.valueOf(bob.id), "message", "bob: hi"));
		MessageInboxActivity inbox = Robolectric.buildActivity(MessageInboxActivity.class, pm).setup().get();
		// The inbox starts the conversation on its own, so it is polled.
		waitFor(() -> shadowOf(inbox).peekNextStartedActivity() != null);
		Intent conversation = shadowOf(inbox).getNextStartedActivity();
		assertEquals(MessageConversationActivity.class.getName(), conversation.getComponent().getClassName());
		assertEquals(bob.id, conversation.getLongExtra("userId", -1));
	}

	@Test
	public void thePushSwitchesStopThePushesTheyCoverAndManyUnreadCollapseIntoTheNotificationsList() throws Exception {
		logIn("ann");
		// With the PM switch off, a PM push leaves nothing in the tray.
		PreferenceManager.getDefaultSharedPreferences(FitApp.getInstance()).edit().putBoolean("pref_key_user_notif_pms", false).commit();
		assertNull(push(109801, "redirect_type", "pm", "redirect_id", "2"));

		// With num_notifications and related_notifications set, the entry push opens the stream
		// showing its notifications list instead of the entry.
		Intent collapsed = opened(push(109802, "redirect_type", "entry", "redirect_id", "12", "num_notifications", "4",
				"related_notifications", "8+9"));
		assertEquals(StreamActivity.class.getName(), collapsed.getComponent().getClassName());
		assertTrue(collapsed.getBooleanExtra("show_notifications", false));

		// With the master switch off, even an entry push is dropped.
		PreferenceManager.getDefaultSharedPreferences(FitApp.getInstance()).edit().putBoolean("pref_key_user_notif_master", false).commit();
		assertNull(push(109802, "redirect_type", "entry", "redirect_id", "12"));
	}

	/**
	 * Sends a push as GCM does (an ordered broadcast to the app's receiver), runs the service the
	 * receiver starts, and returns the tray notification it left under trayId, or null.
	 */
	private static Notification push(int trayId, String... extras) throws Exception {
		Context app = FitApp.getInstance();
		NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tray is emptied first, so a null result reflects only this push.
		tray.cancelAll();
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Extras come in key and value pairs, so their count must be even.
		for (int i = 0; i < extras.length; i += 2) {
			gcm.putExtra(extras[i], extras[i + 1]);
		}
		app.sendOrderedBroadcast(gcm, null);
		// Robolectric records the service start without running it, so the test builds
		// GCMIntentService from that Intent and calls startCommand itself.
		waitFor(() -> shadowOf(FitApp.getInstance()).peekNextStartedService() != null);
		final ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class,
				shadowOf(FitApp.getInstance()).getNextStartedService()).create().startCommand(0, 1);
		// The service stops itself once the push has been handled, so the tray can be read after
		// that.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		// Returns null if this push posted nothing under trayId.
		return shadowOf(tray).getNotification(trayId);
	}

	/** The screen a tap on the tray notification opens. */
	private static Intent opened(Notification notification) {
		// The saved Intents form the back stack the tap would build, and the last one is the
		// screen shown on top.
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		return stack[stack.length - 1];
	}
}
