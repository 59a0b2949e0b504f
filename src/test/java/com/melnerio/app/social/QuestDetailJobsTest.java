/*
 * Starts QuestDetailActivity with the user's quest state in its extras, while the quest itself and
 * its checklist come from the app's database. Each quest is therefore seeded twice, with one id:
 * in the local database for display and in the server store for requests. Taps on save and
 * activate are checked against the server quest's favoriteOf and activeSince records, and the
 * screen's result on back carries the final state.
 */
package com.melnerio.app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.QuestDetailActivity;
import com.melnerio.app.db.DatabaseManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Date;

import server.Store;

/**
 * QuestDetailActivity, started with the extras it reads: the quest from the app's database, the
 * user's state from the extras; save, unsave, activate and deactivate reach the server. Native
 * graphics, so text is measured at its size when the points are drawn.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestDetailJobsTest extends SocialTestCase {

	/**
	 * State the screen is given: not active, not saved, not complete, 50 percent done, and a
	 * two-item checklist whose first item is completed at 100 percent and whose second is not
	 * started.
	 */
	private static Intent questIntent(int questId) {
		return intent(QuestDetailActivity.class).putExtra("questId", questId).putExtra("isActive", false)
				.putExtra("isFave", false).putExtra("isComplete", false).putExtra("completion", 50)
				.putExtra("checklistCompleted", new int[] { 1, 0 }).putExtra("checklistCompletion", new int[] { 100, 0 });
	}

	/**
	 * Reads a TextView's text by id; findViewById returns the first match, so for repeated
	 * checklist rows this is the first row.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheQuestAndSavesAndActivatesItOnTheServer() throws Exception {
		logIn("ann");
		final Store.User ann = server.store().userByUsername("ann");
		// The server quest and the database row below share id 7, because the screen reads the
		// quest locally but sends its requests by that id.
		final Store.Quest quest = server.store().createQuest(7, "Couch to 5k");
		DatabaseManager db = DatabaseManager.getSharedInstance(FitApp.getInstance());
		db.insertQuest(7, "Couch to 5k", "Run three times a week", "", "", 150, true, true, false, 1, 0);
		db.insertQuestChecklistItem(7, "Run a mile", "At any pace");
		db.insertQuestChecklistItem(7, "Run 5k", "Without stopping");

		QuestDetailActivity detail = start(QuestDetailActivity.class, questIntent(7));
		assertEquals("Couch to 5k", text(detail, R.id.quest_explorer_quest_name));
		// This caption follows from isComplete being false in the intent.
		assertEquals("You haven't completed this quest yet!", text(detail, R.id.quest_explorer_quest_completed));
		assertNotNull(((ImageView) detail.findViewById(R.id.quest_explorer_quest_image)).getDrawable());
		LinearLayout checklist = (LinearLayout) detail.findViewById(R.id.quest_explorer_quest_checklist_container);
		assertEquals(2, checklist.getChildCount());
		assertEquals("Run a mile", text(detail, R.id.quest_explorer_quest_checklist_item_name));
		// The checkmarks follow checklistCompleted {1, 0}: visible on the first row, invisible on
		// the second.
		assertEquals(View.VISIBLE, checklist.getChildAt(0).findViewById(R.id.quest_explorer_quest_checklist_item_checkmark).getVisibility());
		assertEquals(View.INVISIBLE, checklist.getChildAt(1).findViewById(R.id.quest_explorer_quest_checklist_item_checkmark).getVisibility());

		View save = detail.findViewById(R.id.quest_explorer_quest_save_button);
		// Save toggles, so a second click unsaves; each request is asynchronous, hence the waits.
		save.performClick();
		waitFor(() -> quest.favoriteOf.contains(ann.id));
		save.performClick();
		waitFor(() -> !quest.favoriteOf.contains(ann.id));

		View activate = detail.findViewById(R.id.quest_explorer_quest_activate_button);
		activate.performClick();
		waitFor(() -> quest.activeSince.containsKey(ann.id));
		// Activation records today's date on the server in yyyy-MM-dd form.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), quest.activeSince.get(ann.id));
		assertEquals("Deactivate quest", text(detail, R.id.quest_explorer_quest_active_caption));
		activate.performClick();
		waitFor(() -> !quest.activeSince.containsKey(ann.id));
		assertEquals("Activate quest", text(detail, R.id.quest_explorer_quest_active_caption));

		// A third save click leaves the quest saved, so the back result reports saved and
		// inactive.
		save.performClick();
		detail.onBackPressed();
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(7, result.getIntExtra("questId", 0));
		assertTrue(result.getBooleanExtra("fave", false));
		assertFalse(result.getBooleanExtra("active", true));
	}

	@Test
	public void aQuestWithoutChecklistOpens() throws Exception {
		logIn("ann");
		DatabaseManager.getSharedInstance(FitApp.getInstance())
				.insertQuest(8, "Rest day", "Take a day off", "", "", 20, true, true, false, 0, 0);
		// The intent still carries the two-item checklist arrays from questIntent, yet the
		// container stays empty because no checklist rows exist in the database for quest 8.
		QuestDetailActivity detail = start(QuestDetailActivity.class, questIntent(8));
		assertEquals("Rest day", text(detail, R.id.quest_explorer_quest_name));
		assertEquals(0, ((LinearLayout) detail.findViewById(R.id.quest_explorer_quest_checklist_container)).getChildCount());
	}
}
