package com.melnerio.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.melnerio.app.AppTestCase;
import com.melnerio.app.FitApp;
import com.melnerio.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the landing screen for a visitor, Track or Stream for a logged-in user.
 */
public class MainActivityTest extends AppTestCase {

	@Test
	public void startsOnTheLandingScreenThenOnTheLastPageOnceLoggedIn() throws Exception {
		MainActivity landing = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(landing.isFinishing());
		assertEquals(View.VISIBLE, landing.findViewById(R.id.ui_main_registerButton).getVisibility());

		Intent afterLogin = logIn("ann");
		assertEquals(TrackActivity.class.getName(), afterLogin.getComponent().getClassName());

		FitApp.getAppPrefs().edit().putString("last_page", "stream").commit();
		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(start.isFinishing());
		assertEquals(StreamActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
