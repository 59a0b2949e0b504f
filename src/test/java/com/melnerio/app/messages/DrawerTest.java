/*
 * Checks the main drawer on every screen that has it, plus the private-messages upsell. The first
 * test chains screens together: each checkDrawer call taps every row, stores the Intent each tap
 * starts in opened, and the next screen is built from one of those Intents. The call order
 * therefore matters, because Track must run first to supply the Feed Intent, and so on down the
 * chain. The conversation screen is reached through an inbox row, so it needs a message seeded
 * beforehand.
 */
package com.melnerio.app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.melnerio.app.AppTestCase;
import com.melnerio.app.R;
import com.melnerio.app.activities.MessageConversationActivity;
import com.melnerio.app.activities.MessageInboxActivity;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.activities.SettingsActivity;
import com.melnerio.app.activities.StreamActivity;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.adapters.DrawerListAdapter.DrawerItemEnum;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.EnumMap;
import java.util.Map;

import server.Store;

/**
 * The main drawer: Feed, Track, Your Profile, Private Messages and Settings from every screen that
 * has it.
 */
public class DrawerTest extends AppTestCase {

	/**
	 * Indexed by each row's getValue(), which is also the row's position in the drawer list, so
	 * this order must match the rows' values.
	 */
	private static final Class<?>[] SCREENS = { StreamActivity.class, TrackActivity.class, ProfileActivity.class,
			MessageInboxActivity.class, SettingsActivity.class };

	/**
	 * Filled by checkDrawer and overwritten on every call; the first test reads the screens it
	 * builds next from here.
	 */
	private final Map<DrawerItemEnum, Intent> opened = new EnumMap<DrawerItemEnum, Intent>(DrawerItemEnum.class);

	@Test
	public void eachRowOpensItsScreenFromEveryDrawerScreenAndTheCurrentOneIsMarked() throws Exception {
		Store.User ann = MessagesTest.user(server, "ann", true);
		// Bob writes to ann so her inbox has a row to open for the conversation screen.
		server.store().sendMessage(MessagesTest.user(server, "bob", true), ann, "hi", null);

		// The first screen is Track, started from the Intent that login produced.
		checkDrawer(Robolectric.buildActivity(TrackActivity.class, MessagesTest.logInAs(ann)).setup(), DrawerItemEnum.TRACK);
		checkDrawer(Robolectric.buildActivity(StreamActivity.class, opened.get(DrawerItemEnum.FEED)).setup(), DrawerItemEnum.FEED);
		checkDrawer(Robolectric.buildActivity(ProfileActivity.class, opened.get(DrawerItemEnum.PROFILE)).setup(), DrawerItemEnum.PROFILE);
		ActivityController<MessageInboxActivity> inbox = Robolectric.buildActivity(MessageInboxActivity.class, opened.get(DrawerItemEnum.PM)).setup();
		// The inbox row can be clicked only once its adapter has been set.
		waitFor(() -> inbox.get().getListAdapter() != null);
		shadowOf(inbox.get().getListView()).performItemClick(0);
		// The conversation Intent is taken off the started-activity queue before checkDrawer's
		// taps push more onto it.
		Intent conversation = shadowOf(inbox.get()).getNextStartedActivity();
		checkDrawer(inbox, DrawerItemEnum.PM);
		// The conversation screen marks Private Messages as its current row.
		checkDrawer(Robolectric.buildActivity(MessageConversationActivity.class, conversation).setup(), DrawerItemEnum.PM);
	}

	@Test
	public void privateMessagesShowsTheUpsellToAUserWhoIsNoHero() throws Exception {
		// Ann is logged in through AppTestCase.logIn and is never made a hero here.
		Activity track = Robolectric.buildActivity(TrackActivity.class, logIn("ann")).setup().get();

		// Tapping Private Messages starts no screen and only shows the dialog.
		assertNull(MessagesTest.tapDrawerRow(track, DrawerItemEnum.PM));
		assertEquals("Heroes only", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * The screen's own row is checked and only closes the drawer; every other row opens its screen.
	 */
	private void checkDrawer(ActivityController<? extends Activity> screen, DrawerItemEnum current) {
		ListView drawer = (ListView) screen.get().findViewById(R.id.ui_main_drawer);
		// The screen's own row must be the one checked in the list.
		assertEquals(current.getValue(), drawer.getCheckedItemPosition());
		for (DrawerItemEnum row : DrawerItemEnum.values()) {
			Intent next = MessagesTest.tapDrawerRow(screen.get(), row);
			if (row == current) {
				assertNull(next);
			} else {
				// Every other row must start the screen that SCREENS holds at that row's value.
				assertEquals(SCREENS[row.getValue()].getName(), next.getComponent().getClassName());
				opened.put(row, next);
			}
		}
		// The screen is paused and stopped so that it leaves the foreground before the next one is
		// built.
		screen.pause().stop();
	}
}
