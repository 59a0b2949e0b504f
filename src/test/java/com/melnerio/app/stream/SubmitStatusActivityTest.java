/*
 * Tests of the status composer, SubmitStatusActivity, driven through Robolectric against the stub
 * server, with each result checked by reading the entry back from the server's store. Each test
 * logs in as "ann" and builds the composer from the intent that a stream, profile or group screen
 * started. It then types into the text area one character at a time at the cursor, taps the post
 * menu item and waits for the composer to finish. The chips and pickChip helpers read and tap the
 * clickable spans of the mention strip. The photo test writes a PNG to the cache directory and
 * passes it through the file picker's result to the composer.
 */
package com.melnerio.app.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.activities.GroupActivity;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.activities.StreamActivity;
import com.melnerio.app.activities.SubmitStatusActivity;
import com.melnerio.app.model.StreamItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.filepicker.FilePicker;
import server.Store;

/**
 * Posting a status: to the user's own wall with a photo, to another user's wall, to a group; the
 * @mention strip; an empty status.
 */
public class SubmitStatusActivityTest extends StreamTestCase {

	@Test
	public void aPhotoStatusFromTheStreamHeaderReachesTheServerAndTopsTheStream() throws Exception {
		logIn("ann");
		// The earlier post gives the stream a row already, so the new post being item 0 afterwards
		// shows it was put above "older".
		post("ann", "older");
		StreamActivity stream = openStream().get();

		stream.getListView().findViewById(R.id.ui_stream_header_add_photo_rel).performClick();
		Intent compose = next(stream);
		SubmitStatusActivity submit = Robolectric.buildActivity(SubmitStatusActivity.class, compose).setup().get();
		// The composer starts the file picker as it opens. The picker starts a screen of its own,
		// whose result (the photo's uri) is handed to the picker. The picker's result code and
		// intent then go back to the composer, in the order a device would deliver them.
		Intent pickerIntent = next(submit);
		Activity picker = Robolectric.buildActivity(FilePicker.class, pickerIntent).setup().get();
		Uri photo = Uri.fromFile(photoFile());
		shadowOf(picker).receiveResult(next(picker), Activity.RESULT_OK, new Intent().setData(photo));
		shadowOf(submit).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(android.view.View.VISIBLE, submit.findViewById(R.id.ui_submit_status_embedded_imageview).getVisibility());

		type(submit, "leg day");
		shadowOf(submit).clickMenuItem(R.id.actionbar_menu_post);
		waitFor(submit::isFinishing);
		// Robolectric does not deliver a finished activity's result by itself, so the composer's
		// result is handed to the stream here; only then can the stream's top row be checked.
		shadowOf(stream).receiveResult(compose, shadowOf(submit).getResultCode(), shadowOf(submit).getResultIntent());

		Store.Entry posted = server.store().feed("you", user("ann").id, null).items.get(0);
		// The stored text is the typed text with the photo's uri appended after a space, e.g. "leg
		// day file:…/photo.png". The uri is also kept on its own as mediaUrl.
		assertEquals("leg day " + photo, posted.text);
		assertEquals(photo.toString(), posted.mediaUrl);
		StreamItem top = (StreamItem) stream.getListAdapter().getItem(0);
		assertEquals(posted.id, top.getId());
		assertEquals(photo.toString(), top.getEmbeddedMedia().getUrl());
	}

	@Test
	public void postsToAnotherUsersWallWithAPickedMentionAndToAGroupButNotWhenEmpty() throws Exception {
		logIn("ann");
		Store.User ann = user("ann");
		Store.User bob = user("bob");
		// bea exists so that the mention search for "b" has two answers.
		user("bea");
		server.store().follow(bob.id, ann.id);
		Store.Group lifters = server.store().createGroup(bob.id, "Lifters");
		server.store().joinGroup(lifters.id, ann.id);

		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
				new Intent().putExtra("user_id", bob.id)).setup().get();
		View postToBob = profile.findViewById(R.id.ui_stream_header_add_status_rel);
		// The test clicks the header only once it has a click listener, which it gets some time
		// after the profile is set up.
		waitFor(postToBob::hasOnClickListeners);
		postToBob.performClick();
		SubmitStatusActivity submit = Robolectric.buildActivity(SubmitStatusActivity.class, next(profile)).setup().get();
		type(submit, "hey @b");
		assertEquals(Arrays.asList("bob", "bea"), chips(submit));
		pickChip(submit, "bob");
		// Picking the chip turns "@b" into "@bob" and adds a space after it.
		assertEquals("hey @bob ", field(submit).getText().toString());
		shadowOf(submit).clickMenuItem(R.id.actionbar_menu_post);
		waitFor(submit::isFinishing);
		Store.Entry toBob = server.store().feed("you", bob.id, null).items.get(0);
		// A post by ann on bob's wall is stored in bob's feed with the type "wall_post" and ann as
		// the source user.
		assertEquals("wall_post", toBob.type);
		assertEquals(ann.id, toBob.sourceUserId);
		assertEquals("hey @bob ", toBob.text);

		GroupActivity group = Robolectric.buildActivity(GroupActivity.class,
				new Intent().putExtra("group_id", lifters.id)).setup().get();
		View postToGroup = group.findViewById(R.id.ui_stream_header_add_status_rel);
		waitFor(postToGroup::hasOnClickListeners);
		postToGroup.performClick();
		submit = Robolectric.buildActivity(SubmitStatusActivity.class, next(group)).setup().get();
		// With nothing typed, posting neither finishes the composer nor shows a dialog. The count
		// of shown dialogs taken here is compared after the tap.
		int dialogs = ShadowDialog.getShownDialogs().size();
		shadowOf(submit).clickMenuItem(R.id.actionbar_menu_post);
		assertFalse(submit.isFinishing());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		type(submit, "see you at six");
		shadowOf(submit).clickMenuItem(R.id.actionbar_menu_post);
		waitFor(submit::isFinishing);
		// Group posts are read from the group's "chatter" feed rather than a user's feed.
		Store.Entry inGroup = server.store().feed("chatter", lifters.id, null).items.get(0);
		assertEquals("see you at six", inGroup.text);
		assertEquals(ann.id, inGroup.sourceUserId);
		// The composer's result carries the new entry as a serializable "streamItem" extra, with
		// the same id as the stored entry.
		assertEquals(inGroup.id, ((StreamItem) shadowOf(submit).getResultIntent().getSerializableExtra("streamItem")).getId());
	}

	@Test
	public void theMentionStripSearchesTheNameAfterTheAtAndFillsInOnlyThatMention() throws Exception {
		logIn("ann");
		user("bob");
		SubmitStatusActivity submit = Robolectric.buildActivity(SubmitStatusActivity.class).setup().get();
		type(submit, "great workout");
		// The cursor is put after "great", so the next typing goes into the middle of the text.
		field(submit).setSelection(5);
		type(submit, " @ ");
		// Inserting " @ " at index 5 gives "great @  workout" with the cursor at 8. Deleting index
		// 7 leaves "great @ workout" with the cursor at 7, right after the "@", so the "b" typed
		// next makes "great @b workout".
		field(submit).getText().delete(7, 8);
		type(submit, "b");
		assertEquals(Arrays.asList("bob"), chips(submit));
		pickChip(submit, "bob");
		// Only the "@b" word is replaced; " workout" after it stays, with no second space added.
		assertEquals("great @bob workout", field(submit).getText().toString());
	}

	private static EditText field(SubmitStatusActivity submit) {
		return (EditText) submit.findViewById(R.id.ui_submit_status_textarea);
	}

	/** Taps into the status field and types text at the cursor. */
	private static void type(SubmitStatusActivity submit, String text) {
		EditText field = field(submit);
		field.requestFocus();
		// Robolectric's activity reports focus only as a test sets it.
		shadowOf(submit).setCurrentFocus(field);
		// Each character goes in at the current selection start as a separate edit of the
		// Editable. The cursor therefore moves past it, and the text builds up where the cursor
		// stands, as with typing.
		for (char c : text.toCharArray()) {
			field.getText().insert(field.getSelectionStart(), String.valueOf(c));
		}
	}

	/** The usernames of the mention strip, once the search that typing starts has answered. */
	private static List<String> chips(SubmitStatusActivity submit) throws Exception {
		final TextView strip = (TextView) submit.findViewById(R.id.ui_submit_tag_textview);
		// The main looper's clock is moved on 100 ms so that tasks due by then run. waitFor then
		// polls until the strip has text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> strip.getText().length() > 0);
		List<String> names = new ArrayList<String>();
		// The strip's text is split on single spaces, e.g. "bob bea" gives [bob, bea].
		for (String name : strip.getText().toString().split(" ")) {
			names.add(name);
		}
		return names;
	}

	private static void pickChip(SubmitStatusActivity submit, String username) {
		TextView strip = (TextView) submit.findViewById(R.id.ui_submit_tag_textview);
		Spanned chips = (Spanned) strip.getText();
		int start = chips.toString().indexOf(username);
		// getSpans over the name's characters yields the chip's ClickableSpan. Clicking it with
		// the strip as the view is what a tap on that chip would do.
		chips.getSpans(start, start + username.length(), ClickableSpan.class)[0].onClick(strip);
	}

	private static File photoFile() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		// A 64 x 48 bitmap is compressed as PNG at quality 100, so the picker hands the composer a
		// real image file.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
