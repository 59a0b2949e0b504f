/*
 * Walks RegisterActivity's steps in order against the stub server, each helper building on the one
 * before: openEmailStep, then pictureAndUsername, then bodyDetails inside bodyDetailsAndQuestions.
 * The steps are fragments tagged email_fragment, pic_fragment, settings_fragment and achievement,
 * and onStep waits for the tagged one to be resumed, not merely added. The field register holds
 * the activity every helper clicks in. The server's User for the new account is found through the
 * id the app stores as logged in, and tests read the server store to see what each step sent.
 */
package com.melnerio.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;
import com.melnerio.app.activities.MainActivity;
import com.melnerio.app.activities.RegisterActivity;

import net.simonvt.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import server.Store;

/**
 * Signing up by email, then the picture and username, the body details with the interests, gym
 * and fitness questions, and the badge page.
 */
public class SignUpJobsTest extends AccountTestCase {

	/**
	 * Set by openEmailStep; every helper below needs it.
	 */
	private RegisterActivity register;

	private void click(int id) {
		register.findViewById(id).performClick();
		// Each click is followed by idle() so that the work it posted to the main thread has run.
		idle();
	}

	private boolean onStep(String tag) {
		// A fragment can still be found by its tag while paused; requiring isResumed waits until
		// that step is the one on screen.
		return register.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& register.getSupportFragmentManager().findFragmentByTag(tag).isResumed();
	}

	private String subtitle() {
		return ((TextView) register.findViewById(R.id.ui_register_subtitle)).getText().toString();
	}

	/** The landing screen's Register, then step 1 by email with the news switch on. */
	private void openEmailStep() throws Exception {
		MainActivity landing = Robolectric.buildActivity(MainActivity.class).setup().get();
		landing.findViewById(R.id.ui_main_registerButton).performClick();
		register = next(landing);
		((org.holoeverywhere.widget.Switch) register.findViewById(R.id.ui_register_news_button)).setChecked(true);
		click(R.id.ui_register_button_email);
		waitFor(() -> onStep("email_fragment"));
	}

	private void signUp(String email) {
		((EditText) register.findViewById(R.id.ui_register_edittext_email)).setText(email);
		((EditText) register.findViewById(R.id.ui_register_edittext_password)).setText("secret");
		// The header's right button submits the current step.
		click(R.id.ui_register_header_right_button);
	}

	private Store.User signedUpUser() {
		return server.store().user(FitApp.getLoggedInUserId());
	}

	@Test
	public void emailSignUpCreatesTheAccountOrShowsTheServersErrorForATakenEmail() throws Exception {
		server.store().register("ann", "ann@example.com", "secret");
		openEmailStep();
		signUp("ann@example.com");
		// A taken email shows the server's error as the subtitle and leaves the submit button
		// enabled for another try.
		waitFor(() -> subtitle().equals("email already registered"));
		assertTrue(register.findViewById(R.id.ui_register_header_right_button).isEnabled());

		signUp("bob@example.com");
		waitFor(() -> onStep("pic_fragment"));
		assertEquals("bob@example.com", signedUpUser().email);
		assertTrue(signedUpUser().newsletter);
		// The server gives the new account a username, and step 3 fills it in.
		assertEquals(signedUpUser().username, ((EditText) register.findViewById(R.id.ui_register_edittext_username)).getText().toString());
	}

	/** Signs bob up, then chooses a picture from the gallery and the username on step 3. */
	private void pictureAndUsername() throws Exception {
		openEmailStep();
		signUp("bob@example.com");
		waitFor(() -> onStep("pic_fragment"));

		click(R.id.ui_register_button_choose_pic);
		// Item 1 of the picture-source dialog is the gallery. The app wraps its GET_CONTENT intent
		// in a chooser, so the inner intent is read from EXTRA_INTENT.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(register).getNextStartedActivityForResult();
		Intent chooser = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		// A blank 600 by 800 PNG written to the app's cache folder is returned as the gallery's
		// choice.
		ImageIO.write(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "png", picture);
		shadowOf(register).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		((EditText) register.findViewById(R.id.ui_register_edittext_username)).setText("bobby");
		click(R.id.ui_register_header_right_button);
		waitFor(() -> onStep("settings_fragment"));
	}

	@Test
	public void stepThreeStoresTheUsernameAndTheGalleryPicture() throws Exception {
		pictureAndUsername();
		waitFor(() -> "bobby".equals(signedUpUser().username) && signedUpUser().pic != null);
		BufferedImage stored = ImageIO.read(new ByteArrayInputStream(server.store().media.get(signedUpUser().pic)));
		// The 600x800 picture arrives as 480x640, keeping its 3:4 shape, and the chosen file is
		// still in the cache.
		assertEquals(480, stored.getWidth());
		assertEquals(640, stored.getHeight());
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png").exists());
	}

	private void turn(int pickerId, int value) {
		turn((NumberPicker) register.findViewById(pickerId), value);
	}

	private String buttonText(int id) {
		return ((Button) register.findViewById(id)).getText().toString();
	}

	/** Fills step 4: female, born 7 March 1990, 5'11" then 178 cm, 85.5 kg. */
	private void bodyDetails() throws Exception {
		// Submit stays disabled until a gender is picked.
		assertFalse(register.findViewById(R.id.ui_register_header_right_button).isEnabled());
		click(R.id.ui_register_gender_female_button);
		assertTrue(register.findViewById(R.id.ui_register_header_right_button).isEnabled());

		click(R.id.ui_register_age_button);
		// The age wheels take the year, a zero-based Calendar month and the day.
		turn(R.id.ui_register_4_sliding_three, 1990);
		turn(R.id.ui_register_4_sliding_one, Calendar.MARCH);
		turn(R.id.ui_register_4_sliding_two, 7);

		click(R.id.ui_register_height_button);
		// Height starts in feet and inches, so 5 and 11 read 5'11". Turning the third wheel to 1
		// switches to centimetres, where the first two wheels then give 1 and 78, shown as 178 cm.
		turn(R.id.ui_register_4_sliding_one, 5);
		turn(R.id.ui_register_4_sliding_two, 11);
		assertEquals("5'11\"", buttonText(R.id.ui_register_height_button));
		turn(R.id.ui_register_4_sliding_three, 1);
		turn(R.id.ui_register_4_sliding_one, 1);
		turn(R.id.ui_register_4_sliding_two, 78);
		assertEquals("178 cm", buttonText(R.id.ui_register_height_button));

		click(R.id.ui_register_weight_button);
		// The weight dialog opens with its first wheel at 1; setting the wheels to 0 8 5 1 1 then
		// reads 85.5kg.
		assertEquals(1, ((NumberPicker) register.findViewById(R.id.ui_register_4_sliding_one)).getValue());
		turn(R.id.ui_register_4_sliding_one, 0);
		turn(R.id.ui_register_4_sliding_two, 8);
		turn(R.id.ui_register_4_sliding_three, 5);
		turn(R.id.ui_register_4_sliding_four, 1);
		turn(R.id.ui_register_4_sliding_five, 1);
		assertEquals("85.5kg", buttonText(R.id.ui_register_weight_button));
		// Closing and reopening the weight picker must bring back the value entered: the second
		// wheel is still 8.
		click(R.id.ui_register_weight_button);
		click(R.id.ui_register_weight_button);
		assertEquals(8, ((NumberPicker) register.findViewById(R.id.ui_register_4_sliding_two)).getValue());
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Step 4 filled, then the interests (two kept of three checked), gym yes and level 60. */
	private void bodyDetailsAndQuestions() throws Exception {
		pictureAndUsername();
		bodyDetails();
		click(R.id.ui_register_header_right_button);
		AlertDialog interests = (AlertDialog) latestDialog();
		// Item 4 is clicked twice, so it ends unchecked and items 0 and 2 are posted as "weight
		// loss,cardio".
		for (int item : new int[] { 0, 2, 4, 4 }) {
			shadowOf(interests).clickOnItem(item);
		}
		press(interests);
		// The dialog after the interests is the gym question; accepting it is posted as gym-member
		// 1.
		press((AlertDialog) latestDialog());
		AlertDialog level = (AlertDialog) latestDialog();
		((SeekBar) level.findViewById(R.id.ui_alertdialog_fitness_level_seekbar)).setProgress(60);
		press(level);
		waitFor(() -> onStep("achievement"));
	}

	@Test
	public void stepFourStoresTheBodyDetailsAndAnswersAndShowsTheBadge() throws Exception {
		bodyDetailsAndQuestions();
		Store.User bob = signedUpUser();
		assertEquals("F", bob.gender);
		assertEquals("1990-03-07", bob.birthdate);
		// 178 cm is stored in inches, 178 / 2.54 ≈ 70.08, and the account is metric because the
		// height was last entered in centimetres.
		assertEquals(178 / 2.54, bob.height, 0.01);
		assertFalse(bob.imperial);
		// The weight arrives as a new weight log entry, the latest one.
		assertEquals(85.5, server.store().weightLogs.get(server.store().weightLogs.size() - 1).weight, 0);
		// The answers arrive under the ftue "modal" entry, with the interests joined by a comma.
		JsonNode answers = server.store().ftue.get(bob.id).get("modal");
		assertEquals("1 weight loss,cardio 60", answers.get("gym-member").asText() + " " + answers.get("interests[]").asText() + " " + answers.get("fitness-level").asText());
		assertNotNull(server.store().badgeEntries.get(bob.id));
	}

	@Test
	public void badgeSharesRunUntilTheSignInAndFinishingLogsIn() throws Exception {
		bodyDetailsAndQuestions();

		click(R.id.ui_register_5_badge_share_button_fb);
		Intent facebook = shadowOf(register).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.LoginActivity", facebook.getComponent().getClassName());
		// A cancelled Facebook sign-in closes the share's dialog and leaves the badge page in
		// place.
		shadowOf(register).receiveResult(facebook, Activity.RESULT_CANCELED, null);
		waitFor(() -> !latestDialog().isShowing());

		for (int share : new int[] { R.id.ui_register_5_badge_share_button_twitter, R.id.ui_register_5_badge_share_button_tumblr }) {
			click(share);
			waitFor(() -> "ConnectOAuthActivity".equals(screenName(shadowOf(register).peekNextStartedActivityForResult().intent)));
			Intent oauth = shadowOf(register).getNextStartedActivityForResult().intent;
			Activity signIn = start(oauth);
			// The OAuth screen finishes at once with a result code, which is passed back;
			// afterwards the share button is enabled again.
			assertTrue(signIn.isFinishing());
			shadowOf(register).receiveResult(oauth, shadowOf(signIn).getResultCode(), null);
			assertFalse(latestDialog().isShowing());
			assertTrue(register.findViewById(share).isEnabled());
		}

		// Finishing the badge step opens the loading screen, which logs bobby in and opens Track.
		click(R.id.ui_register_header_right_button);
		Activity loading = next(register);
		waitFor(() -> loading.isFinishing());
		assertEquals("TrackActivity", screenName(shadowOf(loading).getNextStartedActivity()));
		assertTrue(FitApp.isLoggedIn());
		assertEquals("bobby", FitApp.getUserProfile().username);
	}
}
