/*
 * Checks where each link in an entry's rendered text leads, by invoking its ClickableSpan and
 * reading the next started intent. @user and group links open the app's own screens directly. The
 * site's own entry, profile and group URLs first open WebViewActivity, which finishes at once and
 * forwards to the matching screen. Outside links stay in the web view, and the entry's photo opens
 * with its URL.
 */
package com.melnerio.app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.activities.GroupActivity;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.activities.StreamEntryActivity;
import com.melnerio.app.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.Store;

/**
 * The links of an entry's text: @user, the group, web links, and the site's own links that the
 * web view sends to the app's screens; the entry's photo.
 */
public class StreamLinksTest extends StreamTestCase {

	@Test
	public void usersGroupsAndTheSitesLinksOpenTheAppsScreensOtherLinksTheWebView() throws Exception {
		logIn("ann");
		Store.User bob = user("bob");
		Store.User cid = user("cid");
		Store.Group lifters = server.store().createGroup(bob.id, "Lifters");
		Store.Entry older = post("cid", "squats");
		String site = "http://127.0.0.1:" + server.port();
		// The status mixes an @user mention, three links to the site's own pages, an outside link
		// and an attached image.
		Store.Entry entry = server.store().postStatus(bob, null, lifters, "ask @cid: " + site + "/entry/" + older.id
				+ "/ " + site + "/profile/cid/ " + site + "/group/" + lifters.id + "/ http://example.com/x",
				site + "/media/squat.png", "image");

		final StreamEntryActivity screen = Robolectric.buildActivity(StreamEntryActivity.class,
				new Intent().putExtra("itemId", entry.id)).setup().get();
		final TextView text = (TextView) screen.findViewById(R.id.ui_stream_entry_text);
		// The text loads asynchronously; an empty text means it has not arrived yet.
		waitFor(() -> text.getText().length() > 0);

		// indexOf finds the first cid, inside @cid rather than in /profile/cid/, so the mention's
		// span is tapped.
		Intent opened = click(screen, text, "cid");
		assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(cid.id, opened.getLongExtra("user_id", 0));
		// The group's name appears in the rendered text even though the status text does not
		// contain it.
		opened = click(screen, text, "Lifters");
		assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(lifters.id, opened.getLongExtra("group_id", 0));

		// A site link goes to the web view first, which hands it to the matching app screen.
		opened = throughTheWebView(click(screen, text, "/entry/"));
		assertEquals(StreamEntryActivity.class.getName(), opened.getComponent().getClassName());
		final StreamEntryActivity linked = Robolectric.buildActivity(StreamEntryActivity.class, opened).setup().get();
		waitFor(() -> "cid\nsquats".equals(((TextView) linked.findViewById(R.id.ui_stream_entry_text)).getText().toString()));
		opened = throughTheWebView(click(screen, text, "/profile/"));
		assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("cid", opened.getStringExtra("username"));
		opened = throughTheWebView(click(screen, text, "/group/"));
		assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(lifters.id, opened.getLongExtra("group_id", 0));

		// Tapping the embedded photo starts a screen with the image's URL.
		screen.findViewById(R.id.ui_stream_entry_embedded_image).performClick();
		assertEquals(site + "/media/squat.png", next(screen).getStringExtra("url"));
		Intent web = click(screen, text, "example.com");
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// An outside link keeps the web view open and loads the URL there.
		WebViewActivity outside = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		assertFalse(outside.isFinishing());
		assertEquals("http://example.com/x", shadowOf((android.webkit.WebView) outside.findViewById(R.id.ui_webview_webview)).getLastLoadedUrl());
	}

	/** Taps the link whose text contains part and returns the screen it opens. */
	private static Intent click(StreamEntryActivity screen, TextView text, String part) {
		// Takes the span covering the first character of the first match of part and taps the
		// first span found there.
		Spanned spanned = (Spanned) text.getText();
		int at = spanned.toString().indexOf(part);
		spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(text);
		return next(screen);
	}

	/** Opens a web link as WebViewActivity and returns the app screen it hands the link to. */
	private static Intent throughTheWebView(Intent web) {
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		WebViewActivity view = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		// A web view that finishes at once has handed the link on to an app screen.
		assertEquals(true, view.isFinishing());
		return next(view);
	}
}
