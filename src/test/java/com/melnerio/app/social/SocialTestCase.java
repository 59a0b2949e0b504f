package com.melnerio.app.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerio.app.AppTestCase;
import com.melnerio.app.R;
import com.melnerio.app.model.StreamItem;

import org.robolectric.Robolectric;

/**
 * Helpers for the profile, group, picker and quest screens: start a screen from an intent,
 * follow to the next one, press an action bar item, read the profile header.
 */
public abstract class SocialTestCase extends AppTestCase {

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next screen the activity started, waiting for it. */
	protected static Intent next(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Taps an action bar item as shown; a disabled item does nothing. */
	protected static void pressAction(Activity activity, int id) {
		activity.getWindow().getDecorView().findViewById(id).performClick();
	}

	/** The follow / join button's label in a profile or group header. */
	protected static String headerButton(Activity activity) {
		return ((TextView) activity.findViewById(R.id.ui_stream_header_track_text)).getText().toString();
	}

	protected static String bio(Activity activity) {
		return ((TextView) activity.findViewById(R.id.ui_profile_bio_text)).getText().toString();
	}

	/** Waits for a profile or group header to show. */
	protected static View header(final Activity activity) throws Exception {
		waitFor(() -> activity.findViewById(R.id.ui_stream_header_track_rel) != null);
		return activity.findViewById(R.id.ui_profile_listview);
	}

	/** Waits for a profile or group stream to show rows under its header. */
	protected static ListView stream(Activity activity) throws Exception {
		final ListView list = (ListView) activity.findViewById(R.id.ui_profile_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		return list;
	}

	/** The text of the stream's top entry. */
	protected static String firstEntry(ListView list) {
		return ((StreamItem) list.getItemAtPosition(list.getHeaderViewsCount())).getStatusText();
	}
}
