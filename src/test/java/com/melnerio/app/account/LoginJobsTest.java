/*
 * Drives the login flows end to end against the stub server from AppTestCase, which each test
 * seeds first through server.store(). Most tests open the landing MainActivity, click Log in and
 * start the resulting screen with next(). They then type into LoginActivity and run the main
 * looper until the screen finishes or a dialog shows the expected message. Password login passes
 * through DoLoginActivity, which loads the user's data before it opens Track. The cold-start test
 * relies on logIn having stored credentials, then revokes the token on the server so that a
 * refused request logs the app out.
 */
package com.melnerio.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.DoLoginActivity;
import com.melnerio.app.activities.LoginActivity;
import com.melnerio.app.activities.MainActivity;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.Store;

/**
 * The landing screen, logging in with a password or Facebook, resetting the password, and a cold
 * start with a good or a refused token.
 */
public class LoginJobsTest extends AccountTestCase {

	@Test
	public void landingPagesSevenPicturesAndOpensRegisterOrLogin() throws Exception {
		MainActivity landing = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) landing.findViewById(R.id.ui_main_viewpager);
		// The adapter holds seven pages, and moving the indicator to the last one must also move
		// the pager.
		assertEquals(7, pager.getAdapter().getCount());
		((CirclePageIndicator) landing.findViewById(R.id.ui_main_viewpagerindicator)).setCurrentItem(6);
		assertEquals(6, pager.getCurrentItem());
		// The tag follows the pattern FragmentPagerAdapter gives its pages,
		// "android:switcher:<pager id>:<position>", so it names the page at position 6. That
		// fragment is added asynchronously, hence the waitFor.
		String lastPage = "android:switcher:" + R.id.ui_main_viewpager + ":6";
		waitFor(() -> landing.getSupportFragmentManager().findFragmentByTag(lastPage) != null);
		View page = landing.getSupportFragmentManager().findFragmentByTag(lastPage).getView();
		ImageView picture = (ImageView) page.findViewById(R.id.landing_pager_item_imageview);
		assertEquals(R.drawable.landing_pager_07, shadowOf(picture.getDrawable()).getCreatedFromResId());

		landing.findViewById(R.id.ui_main_registerButton).performClick();
		assertEquals("RegisterActivity", screenName(shadowOf(landing).getNextStartedActivity()));
		// Register leaves the landing screen open, while Log in finishes it.
		assertFalse(landing.isFinishing());
		landing.findViewById(R.id.ui_main_loginButton).performClick();
		assertEquals("LoginActivity", screenName(shadowOf(landing).getNextStartedActivity()));
		assertTrue(landing.isFinishing());
	}

	/** The landing screen's Log in button, then the login screen it opens. */
	private LoginActivity openLogin() throws Exception {
		MainActivity landing = Robolectric.buildActivity(MainActivity.class).setup().get();
		landing.findViewById(R.id.ui_main_loginButton).performClick();
		return next(landing);
	}

	/**
	 * Fills both fields and clicks the button. The request runs asynchronously, so callers must
	 * wait for its outcome.
	 */
	private static void typeAndLogIn(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.ui_login_username)).setText(username);
		((EditText) login.findViewById(R.id.ui_login_password)).setText(password);
		login.findViewById(R.id.ui_login_login_button).performClick();
	}

	@Test
	public void passwordLoginLoadsTheUsersDataAndOpensTrack() throws Exception {
		Store.User ann = server.store().register("ann", "ann@example.com", "secret");
		server.store().submitWorkout(ann, new ObjectMapper().readTree("{\"root_group\":{\"name\":\"Legs\",\"children\":[]},"
				+ "\"workout_timestamp\":\"" + Store.serverTime(System.currentTimeMillis()) + "\"}"));

		LoginActivity login = openLogin();
		// The spaces around the username check that the app trims it: the stored last_username is
		// plain "ann".
		typeAndLogIn(login, " ann ", "secret");
		waitFor(() -> login.isFinishing());
		DoLoginActivity loading = next(login);
		waitFor(() -> loading.isFinishing());

		// The status label still shows the workouts-loading message after the screen finishes,
		// which shows that loading went through that stage.
		assertEquals(loading.getString(R.string.dologin_status_loading_workouts),
				((TextView) loading.findViewById(R.id.ui_dologin_currentstatus)).getText().toString());
		assertEquals("TrackActivity", screenName(shadowOf(loading).getNextStartedActivity()));
		assertTrue(FitApp.isLoggedIn());
		assertEquals("ann", FitApp.getAppPrefs().getString("last_username", null));
		assertEquals("ann", FitApp.getUserProfile().username);
		assertTrue(FitApp.getUserSettings() != null && FitApp.hasExercises());
		// The workout submitted on the server before login is now in the local provider, so
		// loading reached the workout download.
		assertEquals("Legs", workoutNames().get(0));
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldShowsTheServersError() throws Exception {
		server.store().register("ann", "ann@example.com", "secret");
		LoginActivity login = openLogin();
		// Both a wrong and an empty password reach the server and get its error, so the app does
		// not stop an empty field before sending. Each dialog is dismissed so that the next
		// showing() check needs a new dialog on screen.
		for (String password : new String[] { "wrong", "" }) {
			typeAndLogIn(login, "ann", password);
			waitFor(() -> showing("invalid username or password"));
			latestDialog().dismiss();
		}
		assertFalse(login.isFinishing());
		// A refused login leaves no stored credentials.
		assertFalse(FitApp.hasUserCredentials());
	}

	@Test
	public void facebookLoginThatCannotSignInShowsTheErrorAndTheScreenStaysUsable() throws Exception {
		server.store().register("ann", "ann@example.com", "secret");
		LoginActivity login = openLogin();
		login.findViewById(R.id.ui_login_button_facebook).performClick();

		// The Facebook button starts the Facebook SDK's login activity for a result. Answering it
		// with RESULT_CANCELED and no data makes the sign-in fail.
		Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LoginActivity", facebook.getComponent().getClassName());
		shadowOf(login).receiveResult(facebook, Activity.RESULT_CANCELED, null);
		waitFor(() -> showing(login.getString(R.string.error_login_generic_error)));

		latestDialog().dismiss();
		// A normal login after the dismissed error must still finish the screen, which shows that
		// the Facebook failure left the form usable.
		typeAndLogIn(login, "ann", "secret");
		waitFor(() -> login.isFinishing());
	}

	@Test
	public void resetPasswordSendsTheEmailAndShowsTheServersAnswer() throws Exception {
		server.store().register("ann", "ann@example.com", "secret");
		LoginActivity login = openLogin();
		// Each row pairs an email with the message expected: the app's own success string for a
		// known address, and the server's error text for an unknown one.
		String[][] cases = { { "ann@example.com", login.getString(R.string.login_reset_password_success_message) },
				{ "bob@example.com", "no account with this email" } };
		for (String[] emailAndAnswer : cases) {
			login.findViewById(R.id.ui_login_password_forgot).performClick();
			AlertDialog form = (AlertDialog) latestDialog();
			((EditText) form.findViewById(R.id.ui_login_forgot_password_edittext)).setText(emailAndAnswer[0]);
			form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> showing(emailAndAnswer[1]));
			latestDialog().dismiss();
		}
		// The known address ends up with a reset token stored on the server.
		assertTrue(server.store().userByEmail("ann@example.com").passwordResetToken != null);
	}

	@Test
	public void coldStartOpensTheLastPageAndARefusedTokenLogsOutToTheLanding() throws Exception {
		logIn("ann");
		FitApp.getAppPrefs().edit().putString("last_page", "stream").commit();
		// The token changes only on the server. The app still holds the old one, so its next
		// request is refused.
		server.store().userByUsername("ann").token = "revoked";

		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With credentials stored, MainActivity does not show the landing page; it finishes and
		// opens the page named by last_page.
		assertTrue(start.isFinishing());
		Activity stream = next(start);
		assertEquals("StreamActivity", stream.getClass().getSimpleName());
		// The refused request clears the credentials asynchronously. The landing intent is then
		// read from the application's shadow rather than an activity's, because the app starts it
		// from the application.
		waitFor(() -> !FitApp.hasUserCredentials());

		Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		MainActivity main = start(landing);
		assertFalse(main.isFinishing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ui_main_registerButton).getVisibility());
		assertNull(FitApp.getUserProfile());
	}
}
