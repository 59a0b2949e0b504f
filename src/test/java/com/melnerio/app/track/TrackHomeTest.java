/*
 * Tests of TrackActivity, the tracking home screen. A day pager titles each page with its date and
 * stops at today. A newer exercise list on the server is loaded when the screen is opened again,
 * behind an overlay. A day allows at most three workouts, named A, B and C. A recent workout
 * tapped on a day's page is copied into that day, and its card opens it again. Workouts are put on
 * the stub server with TrackTestCase.serverWorkout before the screen opens.
 */
package com.melnerio.app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnerio.app.R;
import com.melnerio.app.activities.ChooseExerciseActivity;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.activities.TrackWorkoutActivity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * TrackActivity: the day pager, the exercise list and workouts loaded on opening, creating a
 * workout, opening and copying one.
 */
public class TrackHomeTest extends TrackTestCase {

	private static String day(int daysAgo) {
		// The date is formatted as "MMM d" for now minus daysAgo days of 86,400,000 ms each, so
		// day(1) is yesterday's date in the form the action bar title uses.
		return new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
	}

	private String title() {
		return home.getSupportActionBar().getTitle().toString();
	}

	@Test
	public void theDayPagerMovesBetweenDaysButNotPastTodayAndShowsEachDaysWorkouts() throws Exception {
		serverWorkout("Yesterday's run", 1, new long[] { 1 }, 100, 5);
		serverWorkout("Today's lift", 0, new long[] { 2 }, 100, 5);
		openHome();
		ViewPager pager = (ViewPager) home.findViewById(R.id.tracking_home_view_pager);
		assertEquals(day(0), title());
		assertCards("Today's lift");

		// A swipe of +200 px goes to the day before.
		swipe(pager, 200);
		assertEquals(day(1), title());
		assertCards("Yesterday's run");

		swipe(pager, -200);
		// The second swipe would go past today, so the title stays on today.
		swipe(pager, -200);
		assertEquals(day(0), title());
		assertCards("Today's lift");

		swipe(pager, 200);
		swipe(pager, 200);
		// After going back two days, the Today menu item returns the pager to today.
		menu(R.id.menu_tracking_home_today);
		assertEquals(day(0), title());
	}

	@Test
	public void aNewerExerciseListIsLoadedOnTheNextOpenAndTheWorkoutsSyncedAgain() throws Exception {
		serverWorkout("Monday", 0, new long[] { 1 }, 100, 5);
		openHome();
		assertCards("Monday");
		ObjectNode walk = server.store().exercises.get(26).deepCopy();
		// The copy of the exercise at index 26 gets the new id 43, a new name and an empty alias
		// list, so it is found only by its new name.
		walk.put("id", 43).put("name", "Farmer's Walk").putArray("aliases");
		server.store().exercises.add(walk);
		server.setExerciseVersion(2, false);

		home.finish();
		closeScreens();
		// The screen is opened again with its first intent, and an overlay shows until the newer
		// exercise list has loaded.
		home = open(TrackActivity.class, home.getIntent());
		assertTrue(home.isOverlayShowing());
		waitFor(() -> !home.isOverlayShowing());
		assertCards("Monday");
		newWorkout();
		ListView list = list("Search");
		search("farmer");
		assertEquals("Farmer's Walk", ((TextView) list.getChildAt(0).findViewById(R.id.font_view_title_search_list_item)).getText().toString());
	}

	@Test
	public void workoutsAreCreatedForADayUpToThree() throws Exception {
		openHome();
		newWorkout();
		close();
		close();
		menu(R.id.menu_tracking_home_add_workout);
		assertEquals("Workout B", go(TrackWorkoutActivity.class).getSupportActionBar().getTitle());
		go(ChooseExerciseActivity.class);
		close();
		close();
		newWorkout();
		close();
		close();
		assertCards("Workout A", "Workout B", "Workout C");

		// A fourth workout for the day is refused: the create button shows this message instead.
		day().findViewById(R.id.button_tracking_home_create_workout).performClick();
		waitShows(home, "The workout could not be duplicated.");
		menu(R.id.menu_tracking_home_add_workout);
		settle();
		// The add menu item started no screen either.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertCards("Workout A", "Workout B", "Workout C");
	}

	@Test
	public void aWorkoutIsOpenedAndARecentOneCopiedIntoTheDay() throws Exception {
		// The Legs workout, done two days ago, holds exercises 2 and 3, shown below as Squat and
		// Deadlift.
		serverWorkout("Legs", 2, new long[] { 2, 3 }, 100, 5);
		openHome();
		waitShows(home, "Recent workouts");
		View recent = texts(day(), "Legs").get(0);
		while (!recent.isClickable()) {
			// Starting at the text, the loop climbs parents until it reaches the clickable row of
			// the recent workout.
			recent = (View) recent.getParent();
		}
		recent.performClick();
		// Tapping the recent workout opens a copy in today's page with the same name and
		// exercises.
		TrackWorkoutActivity copy = go(TrackWorkoutActivity.class);
		assertEquals("Legs", copy.getSupportActionBar().getTitle());
		assertRows("Squat", "Deadlift");
		close();
		assertCards("Legs");

		// The card of the copy opens it again with the same rows.
		openCard("Legs");
		assertRows("Squat", "Deadlift");
	}
}
