package com.melnerio.app.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnerio.app.AppTestCase;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.ChooseExerciseActivity;
import com.melnerio.app.activities.DoLoginActivity;
import com.melnerio.app.activities.ExerciseActivity;
import com.melnerio.app.activities.InputActivity;
import com.melnerio.app.activities.SearchExerciseActivity;
import com.melnerio.app.activities.TrackActivity;
import com.melnerio.app.activities.TrackWorkoutActivity;
import com.melnerio.app.db.providers.AwardProvider;
import com.melnerio.app.db.providers.ExerciseProvider;
import com.melnerio.app.db.providers.WorkoutProvider;
import com.melnerio.app.fragments.TrackingHomeFragment;
import com.melnerio.app.ui.FontEditText;
import com.melnerio.app.ui.InputField;
import com.melnerio.app.ui.keyboard.FTKeyboardNumeric;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

import server.Store;

/**
 * Drives the tracking screens as the user "ann" does. Screens are kept in a stack as on a device:
 * the one below is paused and stopped while another is on top, and gets its result back.
 */
public abstract class TrackTestCase extends AppTestCase {
	protected static final String USER = "ann";

	protected TrackActivity home;

	/** The open screens, the one on top first. */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();

	/**
	 * Closes the screens left open. Crouton's queue is one for the whole run, so croutons left in
	 * it would hold back the next test's.
	 */
	@After
	public void closeScreens() {
		while (!screens.isEmpty()) {
			screens.pop().pause().stop().destroy();
		}
		Crouton.cancelAllCroutons();
	}

	/**
	 * On a device a change notified for a provider's authority reaches the observers of every uri
	 * under it; Robolectric tells only the observers of that very uri. The providers notify their
	 * authority on each write, so here it is passed on to their uris, as a device does.
	 */
	@Before
	public void notifyUrisUnderEachAuthority() throws Exception {
		for (Class<?> provider : new Class<?>[] { WorkoutProvider.class, ExerciseProvider.class, AwardProvider.class }) {
			final List<Uri> uris = new ArrayList<Uri>();
			for (Class<?> table : provider.getClasses()) {
				for (Field field : table.getFields()) {
					if (field.getType() == Uri.class) {
						uris.add((Uri) field.get(null));
					}
				}
			}
			final ContentResolver resolver = FitApp.getInstance().getContentResolver();
			resolver.registerContentObserver(Uri.parse("content://" + provider.getField("AUTHORITY").get(null)), false, new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange, Uri uri) {
					for (Uri under : uris) {
						resolver.notifyChange(under, this);
					}
				}
			});
		}
	}

	// ------------------------------------------------------------------ screens

	/**
	 * Logs in as AppTestCase.logIn does, then opens the screen the app opens next (TrackActivity).
	 * The login screen is destroyed once it has finished, as on a device: left resumed, it would
	 * stay on the bus and take every crouton, which would then wait in Crouton's queue for good.
	 */
	protected TrackActivity openHome() throws Exception {
		Store.User user = user();
		FitApp.setUserCredentials(user.id, user.token);
		final ActivityController<DoLoginActivity> login = Robolectric.buildActivity(DoLoginActivity.class).setup();
		waitFor(() -> login.get().isFinishing());
		Intent next = shadowOf(login.get()).getNextStartedActivity();
		login.pause().stop().destroy();
		home = open(TrackActivity.class, next);
		return home;
	}

	/**
	 * Opens a screen on top of the others in a device's order: the one below is paused, the new
	 * one comes up, and the one below is stopped a moment later (work it started, such as a
	 * loader's reload, would be cut short by an earlier stop).
	 */
	protected <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		ActivityController<? extends Activity> below = screens.peek();
		if (below != null) {
			below.pause();
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.push(controller);
		if (below != null) {
			for (int i = 0; i < 3; i++) {
				pass(100);
				Thread.sleep(100);
			}
			below.stop();
		}
		return controller.get();
	}

	/** Waits for the top screen to start the next one, checks its type and opens it. */
	protected <T extends Activity> T go(Class<T> type) throws Exception {
		final Activity top = top();
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(top).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return open(type, started[0]);
	}

	/** The top screen, once it has finished, goes; its result goes to the screen below, which comes back. */
	protected Activity back() throws Exception {
		final ActivityController<? extends Activity> top = screens.pop();
		waitFor(() -> top.get().isFinishing());
		top.pause();
		Activity below = top();
		try {
			shadowOf(below).receiveResult(top.getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
		} catch (RuntimeException startedWithoutResult) {
			// nothing to hand back
		}
		screens.peek().restart().resume();
		top.stop().destroy();
		return below;
	}

	/** The user leaves the top screen (back). */
	protected Activity close() throws Exception {
		top().finish();
		return back();
	}

	/** The user leaves the app from the top screen while its work goes on, then comes back to it. */
	protected void leaveAndComeBack() throws Exception {
		ActivityController<? extends Activity> top = screens.peek();
		top.pause().stop();
		settle();
		top.restart().resume();
	}

	/** The device is turned: the top screen is made anew, keeping its saved state and retained fragments. */
	protected <T extends Activity> T turn() {
		screens.peek().recreate();
		pass(0);
		return top();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T top() {
		return (T) screens.peek().get();
	}

	// ------------------------------------------------------------------ what the user sees and does

	/** Every shown TextView with this text under the view. */
	protected static List<TextView> texts(View v, String text) {
		List<TextView> found = new ArrayList<TextView>();
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				found.add((TextView) v);
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				found.addAll(texts(((ViewGroup) v).getChildAt(i), text));
			}
		}
		return found;
	}

	/** The texts shown under the view, in order. */
	protected static List<String> shown(View v) {
		List<String> texts = new ArrayList<String>();
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				texts.add(((TextView) v).getText().toString());
			}
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				texts.addAll(shown(((ViewGroup) v).getChildAt(i)));
			}
		}
		return texts;
	}

	protected static boolean shows(Activity a, String text) {
		return !texts(a.getWindow().getDecorView(), text).isEmpty();
	}

	protected static TextView text(Activity a, String text) {
		List<TextView> found = texts(a.getWindow().getDecorView(), text);
		assertNotNull(text + " not in " + shown(a.getWindow().getDecorView()), found.isEmpty() ? null : found.get(0));
		return found.get(0);
	}

	/** Waits until the screen shows the text; time passes (croutons show one after another). */
	protected static void waitShows(final Activity a, final String text) throws Exception {
		try {
			waitFor(() -> {
				pass(500);
				return shows(a, text);
			});
		} catch (AssertionError e) {
			throw new AssertionError("\"" + text + "\" not shown; shown: " + shown(a.getWindow().getDecorView()));
		}
	}

	/**
	 * Waits until the text is gone. A crouton still up when its screen goes away holds back the
	 * croutons queued after it: Crouton's queue moves on when one times out.
	 */
	protected static void waitGone(final Activity a, final String text) throws Exception {
		waitFor(() -> {
			pass(500);
			return !shows(a, text);
		});
	}

	/** The first shown view of the type under the view, or null. */
	protected static <T extends View> T find(View v, Class<T> type) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the shown text, or the row holding it, on the top screen. */
	protected void click(String text) {
		View v = text(top(), text);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
		pass(0);
	}

	/** A finger tap on the view, through its window: the touch goes where it would on a device. */
	protected static void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		pass(500);
	}

	/** Drags a finger across the pager horizontally by dx pixels. */
	protected static void swipe(View pager, float dx) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f, x = dx > 0 ? pager.getWidth() * 0.1f : pager.getWidth() * 0.9f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
		// A pager settles as it is drawn; nothing is drawn here, so its scroll is stepped.
		for (int i = 0; i < 10; i++) {
			pass(100);
			pager.computeScroll();
		}
		pass(0);
	}

	/** Picks the menu item of the top screen's action bar. */
	protected void menu(int id) {
		shadowOf(screens.peek().get()).clickMenuItem(id);
		pass(0);
	}

	/** The back key on the top screen (it closes an action mode first). */
	protected void backKey() {
		View decor = top().getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pass(0);
	}

	/** Opens the popup menu of the overflow button and picks the item with this title. */
	protected static void popup(View overflow, String title) {
		overflow.performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < menu.getMenu().size(); i++) {
			if (title.equals(menu.getMenu().getItem(i).getTitle().toString())) {
				shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
			}
		}
		pass(0);
	}

	/** Answers the app's confirmation dialog: types the text (unless null) and taps OK. */
	protected static void confirm(String text) {
		pass(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (text != null) {
			((TextView) dialog.findViewById(R.id.edit_text_dialog)).setText(text);
		}
		dialog.findViewById(R.id.button_dialog_ok).performClick();
		pass(0);
	}

	/** Picks the entry with this text in the list of the dialog on top. */
	protected static void pick(String text) {
		pass(100);
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (!texts(list.getChildAt(i), text).isEmpty()) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				pass(0);
				return;
			}
		}
		throw new AssertionError("no entry " + text);
	}

	// ------------------------------------------------------------------ time

	/** Runs the main thread's due tasks while the given milliseconds pass on its clock. */
	protected static void pass(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the app's background work end, the main thread running meanwhile. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 5; i++) {
			pass(300);
			Thread.sleep(100);
		}
	}

	/** Lets frames of 16 ms pass, running at most 100 due tasks in each (animations repost themselves). */
	private static void frames(int count) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < count; i++) {
			SystemClock.sleep(16);
			for (int k = 0; k < 100 && looper.getNextScheduledTaskTime().toMillis() > 0
					&& looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); k++) {
				looper.runOneTask();
			}
		}
	}

	// ------------------------------------------------------------------ the server's data

	private Store.User user() {
		Store.User user = server.store().userByUsername(USER);
		return user != null ? user : server.store().register(USER, USER + "@example.com", "secret");
	}

	/** The workouts the server holds for the user, newest first. */
	protected List<Store.Workout> serverWorkouts() {
		return server.store().workoutsOf(user().id, false);
	}

	/**
	 * Stores on the server, as submitted by the user, a workout done some days ago: each exercise
	 * (by id) with the sets given as weight in lb and reps, e.g. 100, 5, 110, 5.
	 */
	protected Store.Workout serverWorkout(String name, int daysAgo, long[] exercises, int... weightsAndReps) {
		return server.store().submitWorkout(user(), workoutData(name, daysAgo, exercises, weightsAndReps));
	}

	/** Stores on the server a routine of the user, made as serverWorkout's workouts are. */
	protected Store.Workout serverRoutine(String name, long[] exercises, int... weightsAndReps) {
		return server.store().createRoutine(user(), workoutData(name, 0, exercises, weightsAndReps));
	}

	/** The "data" of a submitted workout or routine, as the app sends it. */
	private static ObjectNode workoutData(String name, int daysAgo, long[] exercises, int... weightsAndReps) {
		ObjectNode data = new ObjectMapper().createObjectNode();
		data.put("workout_timestamp", Store.serverTime(System.currentTimeMillis() - daysAgo * 86400000L));
		ObjectNode root = data.putObject("root_group").put("name", name).put("type", "group");
		ArrayNode children = root.putArray("children");
		for (long exerciseId : exercises) {
			ObjectNode exercise = children.addObject().put("type", "exercise").putObject("exercise").put("exercise_id", exerciseId);
			ArrayNode sets = exercise.putArray("sets");
			for (int i = 0; i < weightsAndReps.length; i += 2) {
				ArrayNode inputs = sets.addObject().putArray("inputs");
				inputs.addObject().put("id", 1).put("type", "weight").put("unit", "lb").put("value", weightsAndReps[i]).put("input_ordinal", 1);
				inputs.addObject().put("id", 2).put("type", "reps").put("unit", "reps").put("value", weightsAndReps[i + 1]).put("input_ordinal", 2);
			}
		}
		return data;
	}

	// ------------------------------------------------------------------ the home screen

	/** The page of the day the pager shows. */
	protected View day() {
		ViewPager pager = (ViewPager) home.findViewById(R.id.tracking_home_view_pager);
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof TrackingHomeFragment && f.getArguments().getInt("position") == pager.getCurrentItem()) {
				return f.getView();
			}
		}
		return null;
	}

	/** The workout cards of the day shown, by name. */
	protected List<String> cards() throws Exception {
		settle();
		List<String> names = new ArrayList<String>();
		ViewGroup cards = (ViewGroup) day().findViewById(R.id.workout_layout_tracking_home);
		for (int i = 0; i < cards.getChildCount(); i++) {
			names.add(((TextView) cards.getChildAt(i).findViewById(R.id.font_view_workoutlayout_name)).getText().toString());
		}
		return names;
	}

	/** Waits until the day shown has the workout cards with these names, in any order. */
	protected void assertCards(String... names) throws Exception {
		assertSoon(sorted(Arrays.asList(names)), () -> sorted(cards()));
	}

	private static List<String> sorted(List<String> names) {
		List<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted);
		return sorted;
	}

	/** Waits until what is read equals what is expected; fails showing the last read. */
	protected static void assertSoon(final List<String> expected, final Callable<List<String>> read) throws Exception {
		final List<List<String>> last = new ArrayList<List<String>>();
		try {
			waitFor(() -> {
				last.add(0, read.call());
				return expected.equals(last.get(0));
			});
		} catch (AssertionError e) {
			assertEquals(expected, last.get(0));
		}
	}

	/** Opens the day's workout card with this name. */
	protected TrackWorkoutActivity openCard(final String name) throws Exception {
		waitFor(() -> {
			settle();
			return !texts(day(), name).isEmpty();
		});
		ViewGroup cards = (ViewGroup) day().findViewById(R.id.workout_layout_tracking_home);
		for (int i = 0; i < cards.getChildCount(); i++) {
			if (!texts(cards.getChildAt(i), name).isEmpty()) {
				cards.getChildAt(i).performClick();
				break;
			}
		}
		return go(TrackWorkoutActivity.class);
	}

	/** Creates a workout for the day shown with the day's create button; the exercise chooser opens. */
	protected TrackWorkoutActivity newWorkout() throws Exception {
		waitFor(() -> !home.isOverlayShowing());
		day().findViewById(R.id.button_tracking_home_create_workout).performClick();
		TrackWorkoutActivity workout = go(TrackWorkoutActivity.class);
		go(ChooseExerciseActivity.class);
		return workout;
	}

	// ------------------------------------------------------------------ adding exercises

	/** In the chooser, lists the exercises (Search, A to Z, ...) and waits for the list. */
	protected ListView list(String way) throws Exception {
		click(way);
		final ListView list = (ListView) go(SearchExerciseActivity.class).findViewById(R.id.list_view_search_exercise);
		waitFor(() -> list.getCount() > 0);
		return list;
	}

	/** Types into the search field of the exercise list on top and lets the filter run. */
	protected void search(String query) throws Exception {
		find(top().getWindow().getDecorView(), FontEditText.class).setText(query);
		settle();
	}

	/** From the chooser, adds the exercise each query finds first with its "+"; back to the workout. */
	protected void add(String... queries) throws Exception {
		ListView list = list("Search");
		for (String query : queries) {
			search(query);
			final int before = count(WorkoutProvider.WorkoutAction.CONTENT_URI);
			list.getChildAt(0).findViewById(R.id.button_add_exercise).performClick();
			waitFor(() -> count(WorkoutProvider.WorkoutAction.CONTENT_URI) > before);
		}
		close();
		close();
	}

	private static int count(Uri uri) {
		Cursor c = FitApp.getInstance().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** From the chooser: searches, opens the first exercise found and taps "Do it"; the input screen opens. */
	protected InputActivity doIt(String query) throws Exception {
		ListView list = list("Search");
		search(query);
		list.getChildAt(0).performClick();
		go(ExerciseActivity.class).findViewById(R.id.button_exercise_do_it).performClick();
		back();
		back();
		back();
		return go(InputActivity.class);
	}

	// ------------------------------------------------------------------ the workout screen

	/** The rows of the workout screen: exercise names, and group headers as "[name]". */
	protected List<String> rows() throws Exception {
		settle();
		ListView list = (ListView) top().findViewById(R.id.list_view_track_workout);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.font_view_title_workout_list_item);
			TextView group = (TextView) list.getChildAt(i).findViewById(R.id.font_view_group_section);
			rows.add(title != null ? title.getText().toString() : "[" + group.getText() + "]");
		}
		return rows;
	}

	/** Waits until the workout screen shows these rows. */
	protected void assertRows(String... rows) throws Exception {
		assertSoon(Arrays.asList(rows), () -> rows());
	}

	/** The row of the workout screen showing this exercise (the first such), once it shows. */
	protected View row(final String exercise) throws Exception {
		final View[] row = new View[1];
		waitFor(() -> {
			pass(100);
			ListView list = (ListView) top().findViewById(R.id.list_view_track_workout);
			for (int i = list.getChildCount() - 1; i >= 0; i--) {
				if (!texts(list.getChildAt(i), exercise).isEmpty()) {
					row[0] = list.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		return row[0];
	}

	/** Drags the row of the exercise by its handle down onto the row of the other one. */
	protected void drag(String exercise, String onto) throws Exception {
		View handle = row(exercise).findViewById(R.id.drag_handle);
		View target = row(onto);
		View root = top().getWindow().getDecorView();
		int[] from = new int[2];
		handle.getLocationInWindow(from);
		int[] to = new int[2];
		target.getLocationInWindow(to);
		float x = from[0] + handle.getWidth() / 2f, y = from[1] + handle.getHeight() / 2f;
		float y2 = to[1] + target.getHeight() * 0.75f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(6);
		for (int i = 1; i <= 20; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (y2 - y) * i / 20, 0));
			frames(2);
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y2, 0));
		frames(60);
	}

	/** Taps the workout screen's submit button, once the loaded exercises have enabled it. */
	protected void submit() throws Exception {
		final View button = top().findViewById(R.id.button_track_workout);
		waitFor(() -> button.isEnabled());
		tap(button);
	}

	// ------------------------------------------------------------------ the input screen

	/** Presses keys and unit chips of the app's keyboard, e.g. keys("1", "3", "5", "kg", "Done"). */
	protected void keys(String... keys) {
		View keyboard = find(top().getWindow().getDecorView(), FTKeyboardNumeric.class);
		for (String key : keys) {
			texts(keyboard, key).get(0).performClick();
			pass(500);
		}
	}

	/** The input fields of the input screen's page as its list shows them: value and unit, e.g. "135 lb". */
	protected List<String> fields() {
		ListView list = inputList();
		List<String> fields = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof InputField) {
				fields.add(((TextView) row.findViewById(R.id.font_view_input_values)).getText() + " "
						+ ((TextView) row.findViewById(R.id.font_view_input_unit)).getText());
			}
		}
		return fields;
	}

	/** Waits until the input screen's page shows these fields. */
	protected void assertFields(String... fields) throws Exception {
		assertSoon(Arrays.asList(fields), () -> fields());
	}

	/** The n-th input field (from 0) of the page, scrolled into view. */
	protected View field(int n) {
		return shownRow(n, true);
	}

	/** The overflow button of the n-th set (from 0) of the page, scrolled into view. */
	protected View setMenu(int n) {
		return shownRow(n, false).findViewById(R.id.button_overflow_set);
	}

	/** The n-th input field, or else set header, of the page's list, on screen. */
	private View shownRow(int n, boolean field) {
		ListView list = inputList();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if ((field ? row instanceof InputField : row.findViewById(R.id.button_overflow_set) != null) && n-- == 0) {
				// The list may still be scrolling (to a new set): select the row until it rests.
				for (int tries = 0; tries < 20; tries++) {
					list.setSelection(i);
					list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
					list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
					View shown = list.getChildAt(i - list.getFirstVisiblePosition());
					if (shown != null) {
						return shown;
					}
					pass(100);
				}
			}
		}
		throw new AssertionError("no such row");
	}

	/** The list of the input screen's page shown. */
	protected ListView inputList() {
		InputActivity input = top();
		ViewPager pager = (ViewPager) input.findViewById(R.id.view_pager_inputs);
		pass(100);
		for (Fragment f : input.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getArguments().getInt("position") == pager.getCurrentItem() && f.getView() != null) {
				return (ListView) f.getView().findViewById(R.id.list_view_inputs);
			}
		}
		return null;
	}
}
