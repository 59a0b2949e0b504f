/*
 * Checks the performance screen for one action against workouts submitted straight to the server.
 * The first tab lists logged sets grouped by day, newest first, with the record set marked, and
 * the second tab lists the record alone. A second test saves the screen's state, destroys the
 * screen, and checks that a screen restored from that bundle shows the same log. shown flattens
 * the expandable list into one string for comparison.
 */
package com.melnerio.app.oldtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnerio.app.activities.TrackPerformanceActivity;
import com.melnerio.app.model.oldapi.ActionHistoryInfoDict;
import com.melnerio.app.ui.track.PerformanceWeightliftingTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.Store;

public class TrackPerformanceActivityTest extends OldTrackTestCase {

	/** The sets shown, newest day first: "135.0x5.0 PR" per set, days split by " / ". */
	private static String shown(TrackPerformanceActivity screen) throws Exception {
		ExpandableListView list = (ExpandableListView) screen.findViewById(android.R.id.list);
		// The list is filled after an asynchronous load, so at first it has no adapter.
		waitFor(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter days = list.getExpandableListAdapter();
		String shown = "";
		for (int day = 0; day < days.getGroupCount(); day++) {
			for (int set = 0; set < days.getChildrenCount(day); set++) {
				assertTrue(days.getChildView(day, set, false, null, list) instanceof PerformanceWeightliftingTextView);
				ActionHistoryInfoDict s = (ActionHistoryInfoDict) days.getChild(day, set);
				// The separator goes only before the first set of each later day, so a day holding
				// several sets is never split inside.
				shown += (day > 0 && set == 0 ? "/ " : "") + s.effort0 + "x" + s.effort1 + (s.is_pr ? " PR " : " ");
			}
		}
		return shown;
	}

	@Test
	public void showsTheLogAndTheRecordsFromTheServer() throws Exception {
		logIn("ann");
		JsonNode older = tree(1, "weight", "lb", "135", "reps", "reps", "5");
		((ObjectNode) older).put("workout_timestamp", Store.serverTime(System.currentTimeMillis() - 3 * 86400000L));
		server.store().submitWorkout(me(), older);
		server.store().submitWorkout(me(), tree(1, "weight", "lb", "115", "reps", "reps", "5"));

		TrackPerformanceActivity screen = Robolectric.buildActivity(TrackPerformanceActivity.class,
				intent(TrackPerformanceActivity.class).putExtra("action_id", 1).putExtra("action_name", "Bench Press")).setup().get();
		assertEquals("115.0x5.0 / 135.0x5.0 PR ", shown(screen));

		// Selecting tab 1 reloads the list, which then holds only the 135 lb record.
		screen.getSupportActionBar().selectTab(screen.getSupportActionBar().getTabAt(1));
		run(0);
		assertEquals("135.0x5.0 PR ", shown(screen));
	}

	@Test
	public void theLogIsShownAgainWhenTheScreenIsRestoredFromItsSavedState() throws Exception {
		logIn("ann");
		server.store().submitWorkout(me(), tree(1, "weight", "lb", "135", "reps", "reps", "5"));
		Intent open = intent(TrackPerformanceActivity.class).putExtra("action_id", 1).putExtra("action_name", "Bench Press");
		ActivityController<TrackPerformanceActivity> killed = Robolectric.buildActivity(TrackPerformanceActivity.class, open).setup();
		String log = shown(killed.get());
		Bundle saved = new Bundle();
		killed.saveInstanceState(saved).pause().stop().destroy();

		// The restored screen is built from the same intent plus the saved bundle, so it has to
		// rebuild the log rather than come up empty.
		assertEquals(log, shown(Robolectric.buildActivity(TrackPerformanceActivity.class, open).setup(saved).get()));
	}
}
