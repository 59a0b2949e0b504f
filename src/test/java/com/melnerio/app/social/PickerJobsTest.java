/*
 * Fills the server store with follows and groups, starts the user and group pickers, and walks
 * their pager pages. Some pages hold fixed lists, one list loads more rows when scrolled to its
 * last loaded row, and a search page shows its minimum length, empty state and replacement of
 * earlier results. A tap on a search result is checked through the intent the picker starts.
 */
package com.melnerio.app.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnerio.app.R;
import com.melnerio.app.activities.GroupActivity;
import com.melnerio.app.activities.PickGroupActivity;
import com.melnerio.app.activities.PickUserActivity;
import com.melnerio.app.activities.ProfileActivity;
import com.melnerio.app.model.oldapi.GroupInfoDict;
import com.melnerio.app.model.oldapi.UserInfoDict;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.Store;

/**
 * PickUserActivity and PickGroupActivity: the lists of their pager, paging, search, and a tap
 * opening the profile or group.
 */
public class PickerJobsTest extends SocialTestCase {

	/** Swipes the pager to the page and waits for its list to hold rows (or an empty search list). */
	private static ListView page(FragmentActivity picker, int position, final int rows) throws Exception {
		((ViewPager) picker.findViewById(R.id.ui_pick_user_fragment_container)).setCurrentItem(position);
		// Idling lets the pager create the page's fragment before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// Both pickers use the same container id, and the lookup uses the tag format that a
		// FragmentPagerAdapter gives each page position.
		final ListFragment fragment = (ListFragment) picker.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.ui_pick_user_fragment_container + ":" + position);
		// With rows at 0 the wait only needs an adapter, as on the search page before any search.
		waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() >= rows);
		return fragment.getListView();
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			names.add(row instanceof UserInfoDict ? ((UserInfoDict) row).username : ((GroupInfoDict) row).name);
		}
		return names;
	}

	private static EditText field(ListView searchList) {
		// The search field sits three levels above the list, in the page header, and both pickers
		// reuse the add-activity header's field id.
		return (EditText) ((View) searchList.getParent().getParent().getParent()).findViewById(R.id.ui_track_add_activity_list_header_edittext);
	}

	/** Types into the search page's field and waits for the answer to replace the rows. */
	private static void search(final ListView rows, String text, final String expectedFirst) throws Exception {
		field(rows).setText(text);
		// Searches fire after a delay on the looper clock, so 200 ms pass before the wait for the
		// answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// A null expectation means waiting for an empty answer with the empty view shown.
		// Otherwise the first row must match.
		waitFor(() -> expectedFirst == null ? rows.getAdapter().isEmpty() && rows.getEmptyView().isShown()
				: !rows.getAdapter().isEmpty() && expectedFirst.equals(names(rows).get(0)));
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void usersTopFriendsFollowingPagedFollowersAndSearch() throws Exception {
		logIn("ann");
		Store store = server.store();
		Store.User ann = store.userByUsername("ann");
		Store.User bob = store.register("bob", "bob@example.com", "secret");
		Store.User carl = store.register("carl", "carl@example.com", "secret");
		store.follow(ann.id, bob.id);
		// These are 32 followers, more than the 30 rows the followers page loads first.
		for (int i = 0; i < 32; i++) {
			store.follow(store.register("fan" + i, null, "secret").id, ann.id);
		}

		PickUserActivity picker = start(PickUserActivity.class, intent(PickUserActivity.class));
		assertEquals("[bob]", names(page(picker, 0, 1)).toString());
		// The logged-in user follows only bob, so pages 0 and 1 both list him alone.
		assertEquals("[bob]", names(page(picker, 1, 1)).toString());
		ListView followers = page(picker, 2, 30);
		assertEquals(30, followers.getAdapter().getCount());
		// Selecting row 29, the last one loaded, makes the list fetch the remaining two followers,
		// up to 32 with fan31 last.
		followers.setSelection(29);
		page(picker, 2, 32);
		assertEquals("fan31", names(followers).get(31));

		ListView found = page(picker, 3, 0);
		search(found, "carl", "carl");
		search(found, "bob", "bob");
		// The bob search replaced carl's row rather than adding to it.
		assertEquals(1, found.getAdapter().getCount());
		search(found, "zzz", null);
		assertEquals("No Users Found", ((TextView) found.getEmptyView()).getText().toString());
		field(found).setText("ca"); // under three letters: no search
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The list still holds no rows from the earlier "zzz" answer, which shows that "ca"
		// brought none.
		assertEquals(0, found.getAdapter().getCount());
		search(found, "car", "carl");
		tap(found, 0);
		Intent profile = next(picker);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(carl.id, profile.getLongExtra("user_id", 0));
	}

	@Test
	public void groupsTopYourGroupsPagedAndSearch() throws Exception {
		logIn("ann");
		Store store = server.store();
		Store.User ann = store.userByUsername("ann");
		Store.User bob = store.register("bob", "bob@example.com", "secret");
		Store.Group runners = store.createGroup(bob.id, "Runners");
		store.joinGroup(runners.id, ann.id);
		store.createGroup(bob.id, "Rowers");
		// Creating 31 clubs and joining Runners gives the user 32 groups, again more than a 30-row
		// first page.
		for (int i = 0; i < 31; i++) {
			store.createGroup(ann.id, "Club " + i);
		}

		PickGroupActivity picker = start(PickGroupActivity.class, intent(PickGroupActivity.class));
		assertEquals("Runners", names(page(picker, 0, 30)).get(0));
		ListView yours = page(picker, 1, 30);
		yours.setSelection(29);
		page(picker, 1, 32);
		// After the scroll the list holds 32 rows, with Club 30, the last club created, at the
		// end.
		assertEquals("Club 30", names(yours).get(31));

		ListView found = page(picker, 2, 0);
		search(found, "Runners", "Runners");
		// Lowercase "rowers" still finds Rowers, and it finds only that group, not Runners.
		search(found, "rowers", "Rowers");
		assertEquals(1, found.getAdapter().getCount());
		tap(found, 0);
		Intent group = next(picker);
		assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
		// A group row opens the group screen by name, through the "groupname" extra, not by id.
		assertEquals("Rowers", group.getStringExtra("groupname"));
	}
}
