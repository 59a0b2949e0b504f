package com.melnerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnerio.app.db.DatabaseManager;
import com.melnerio.app.utils.SpaceShip;
import com.melnerio.app.utils.ThreadPoolAsyncTask;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.facebook.Session;
import com.melnerio.app.activities.DoLoginActivity;
import com.melnerio.app.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.Store;
import server.StubServer;

/**
 * Runs a test on the app under Robolectric against the stub server, started on a free port that
 * the app's base URL setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		FitApp.getAppPrefs().edit().putString("api_base_url", "http://127.0.0.1:" + server.port()).commit();
		FitApp.getInstance().resetApi();
	}

	/**
	 * Robolectric makes a new application for each test, but the app's singletons are static:
	 * they are dropped here so the next test starts clean.
	 */
	@After
	public void stopServer() throws Exception {
		server.stop();
		FitApp.getInstance().resetApi();
		Field instance = DatabaseManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field prefs = MainActivity.class.getDeclaredField("sharedPrefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
		Session.setActiveSession(null);
		Field bus = SpaceShip.class.getDeclaredField("BUS");
		bus.setAccessible(true);
		for (String map : new String[] { "handlersByType", "producersByType" }) {
			Field field = com.squareup.otto.Bus.class.getDeclaredField(map);
			field.setAccessible(true);
			((Map<?, ?>) field.get(bus.get(null))).clear();
		}
	}

	/**
	 * Registers a user on the server and logs in as the app does after LoginActivity: the
	 * credentials are stored and DoLoginActivity loads the user's data. Returns the screen it
	 * opens next.
	 */
	protected Intent logIn(String username) throws Exception {
		Store.User user = server.store().register(username, username + "@example.com", "secret");
		FitApp.setUserCredentials(user.id, user.token);
		final ActivityController<DoLoginActivity> login = Robolectric.buildActivity(DoLoginActivity.class).setup();
		waitFor(() -> login.get().isFinishing());
		return shadowOf(login.get()).getNextStartedActivity();
	}

	/** An intent for one of the app's screens. */
	protected static Intent intent(Class<?> screen) {
		return new Intent(FitApp.getInstance(), screen);
	}

	/**
	 * Runs one of the app's tasks as the app does, and waits until it has finished.
	 */
	@SafeVarargs
	public static <P> void runTask(final ThreadPoolAsyncTask<P, ?, ?> task, P... params) throws Exception {
		task.executeOnCustomExecutor(params);
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * The values of one column of a provider's table, ordered by that column.
	 */
	public static List<String> column(Uri uri, String column, String selection, String... args) {
		Cursor cursor = FitApp.getInstance().getContentResolver().query(uri, new String[] { column }, selection, args, column);
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	/**
	 * Runs the main looper until the condition holds; fails after thirty seconds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
