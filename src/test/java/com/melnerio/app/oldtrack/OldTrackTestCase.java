package com.melnerio.app.oldtrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnerio.app.AppTestCase;
import com.melnerio.app.FitApp;
import com.melnerio.app.db.DatabaseManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.simonvt.widget.NumberPicker;

import server.Store;

/**
 * The older tracking screens are started by the host with the extras they read, after the app's
 * own login (which loads the exercise list, and with it the Action tables).
 */
public abstract class OldTrackTestCase extends AppTestCase {
	private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

	protected DatabaseManager db() {
		return DatabaseManager.getSharedInstance(FitApp.getInstance());
	}

	/** Today's workout holding these actions, as the older screens keep it. */
	protected int workoutWith(int... actionIds) {
		db().createWorkoutForToday();
		int workoutId = db().getWorkoutIdForToday();
		for (int actionId : actionIds) {
			db().addActionToWorkout(workoutId, actionId);
		}
		return workoutId;
	}

	/**
	 * A workout tree for the server: one exercise with one set of (type, unit, value) inputs, a
	 * weightassist input taking its assist type after the value, e.g. "weightassist", "lb", "25",
	 * "weighted".
	 */
	protected static JsonNode tree(long exerciseId, String... inputs) {
		ObjectNode data = NODES.objectNode();
		data.put("workout_timestamp", Store.serverTime(System.currentTimeMillis()));
		ObjectNode exercise = data.putObject("root_group").putArray("children").addObject().put("type", "exercise").putObject("exercise");
		exercise.put("exercise_id", exerciseId);
		ArrayNode set = exercise.putArray("sets").addObject().putArray("inputs");
		for (int i = 0; i < inputs.length; i += 3) {
			ObjectNode input = set.addObject().put("type", inputs[i]).put("unit", inputs[i + 1]).put("value", Double.parseDouble(inputs[i + 2]));
			if (inputs[i].equals("weightassist")) {
				input.put("assist_type", inputs[++i + 2]);
			}
		}
		return data;
	}

	protected Store.User me() {
		return server.store().user(FitApp.getLoggedInUserId());
	}

	/** Turns a wheel to a value as a fling does: the value changes and the listener hears it. */
	protected static void spin(NumberPicker picker, int value) throws Exception {
		Method set = android.widget.NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
		set.setAccessible(true);
		set.invoke(picker, value, true);
	}

	/** Presses a dialog button; the dialog hands the press to its listener through the looper. */
	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run until the condition holds; fails after thirty seconds. */
	protected static void runUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			run(50);
			Thread.sleep(10);
		}
	}

	/** Lets the main looper's clock run, for posted and frame-driven work. */
	protected static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
