/*
 * Robolectric tests that drive the local friend-group screens end to end, against accounts created
 * through AppDriver. setUp registers three users and makes alice follow all three, so the groups
 * tab sees exactly three friends. The static helpers are used in a set order: groupsTab opens the
 * page, newGroup creates a group from the footer row, and pick ticks names in whichever dialog was
 * shown last. Because of that last point, pick must come after the step that opens the picker. row
 * reads a group's label, which has the form "name [members]".
 */
package com.quavidor.spring;

import static com.quavidor.spring.ProfileTest.count;
import static com.quavidor.spring.ProfileTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weibo4j.Weibo;

/** Local friend groups: GroupPage's groups tab, the friend picker and GroupUserListPage. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	private Weibo alice;
	/**
	 * Id returned by register; the first test compares it with the userId extra of the profile
	 * intent.
	 */
	private long bob;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		bob = AppDriver.register("bob", "pw");
		AppDriver.register("carol", "pw");
		AppDriver.register("dave", "pw");
		// alice's client uses the same credentials that groupsTab later signs in with.
		alice = AppDriver.client("alice", "secret");
		// Following all three is what makes groupsTab's wait for a friends count of 3 succeed.
		for (String friend : new String[] { "bob", "carol", "dave" }) {
			alice.createFriendship(friend);
		}
	}

	/** DataTab's groups row: GroupPage on its groups tab, once the friends are loaded. */
	static GroupPage groupsTab() {
		DataTab data = ProfileTest.dataTab(AppDriver.launchAndSignIn("alice", "secret"), "alice");
		data.findViewById(R.id.data_groups).performClick();
		GroupPage page = AppDriver.next(data);
		// The test then waits until the cached friends reach the three from setUp, since the
		// picker lists these names.
		AppDriver.waitFor("friends", () -> WeiboConfig.getWeiboData().getUserFriends(page).getFriendsCount() == 3);
		return page;
	}

	/** The footer row "new group": types the name; returns the input dialog. */
	static Dialog newGroup(ListView groups, String name) {
		// The footer is always the last row, so with no groups yet count is 1 and the tap lands on
		// position 0.
		tap(groups, count(groups) - 1);
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.group_name)).setText(name);
		input.findViewById(R.id.ok).performClick();
		// The condition holds at once, so this call is only the wait step of AppDriver.waitFor,
		// labelled idle.
		AppDriver.waitFor("idle", () -> true);
		// The dialog is returned so callers can check that a rejected name left it showing.
		return input;
	}

	/** Ticks the named rows of the latest FilterDialog and presses OK. */
	static void pick(String... names) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) dialog.findViewById(R.id.ListViewName);
		for (String name : names) {
			// Every row is scanned for each name, so a name matching several rows ticks each of
			// them, and a name with no row is skipped without failing.
			for (int i = 0; i < count(rows); i++) {
				// String.equals is true only for an equal String, so this matches only when
				// adapter items are plain name strings.
				if (name.equals(rows.getAdapter().getItem(i))) {
					tap(rows, i);
				}
			}
		}
		dialog.findViewById(R.id.ButtonOk).performClick();
		AppDriver.waitFor("idle", () -> true);
	}

	static String row(ListView groups, int position) {
		// A fresh view is built from the adapter rather than taken from the shown children, so the
		// label can be read whether or not the row is on screen.
		return ((TextView) groups.getAdapter().getView(position, null, groups).findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void groupCreatedWithTwoFriendsListsThem() {
		GroupPage page = groupsTab();
		ListView groups = (ListView) page.findViewById(R.id.content_listview);
		newGroup(groups, "work");
		pick("bob", "carol");
		// Two members give "work [2]", and the new group sits at row 0 above the footer.
		assertEquals("work [2]", row(groups, 0));

		tap(groups, 0);
		GroupUserListPage members = AppDriver.next(page);
		assertEquals("work", ((TextView) members.findViewById(R.id.group_name_title)).getText().toString());
		ListView list = (ListView) members.findViewById(R.id.group_user_listview);
		assertEquals(2, count(list));
		// The member order is not fixed, so bob's row is found first; if bob is at 1, carol must
		// be at 1 - 1 = 0.
		int bobRow = "bob".equals(UsersTest.name(list, 0)) ? 0 : 1;
		assertEquals("carol", UsersTest.name(list, 1 - bobRow));
		tap(list, bobRow);
		Intent profile = shadowOf(members).getNextStartedActivity();
		assertEquals(UserInfo.class.getName(), profile.getComponent().getClassName());
		assertEquals(bob, profile.getLongExtra("userId", 0));
	}

	@Test
	public void groupNamesAreCheckedRefreshDropsUnfollowedAndDeleteRemovesGroup() throws Exception {
		GroupPage page = groupsTab();
		ListView groups = (ListView) page.findViewById(R.id.content_listview);
		newGroup(groups, "work");
		pick("bob", "carol");
		// A second "work" is refused: the input dialog stays open and the "group exists" toast is
		// shown.
		assertTrue(newGroup(groups, "work").isShowing());
		assertEquals(page.getString(R.string.error_group_exist), ShadowToast.getTextOfLatestToast());
		assertTrue(newGroup(groups, "9lives").isShowing());
		assertEquals(page.getString(R.string.error_invalid_group_name), ShadowToast.getTextOfLatestToast());

		alice.destroyFriendship("carol");
		// The row's refresh button recounts the group against the current friends, so unfollowing
		// carol drops the count from 2 to 1.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.refresh_btn).performClick();
		AppDriver.waitFor("group refresh", () -> "work [1]".equals(row(groups, 0)));

		// Menu item 2 opens a picker; picking "work" in it removes the group.
		shadowOf(page).clickMenuItem(2);
		pick("work");
		assertEquals(1, count(groups)); // only the "new group" footer
		assertFalse(WeiboConfig.getWeiboData().getUserFriends(page).hasGroup("work"));
	}

	@Test
	public void groupsAndFriendsAreKeptForTheNextStart() {
		GroupPage page = groupsTab();
		newGroup((ListView) page.findViewById(R.id.content_listview), "work");
		pick("bob", "dave");
		WeiboConfig.ResetInstance(); // the app's memory of a new process; its databases stay
		// Tab index 2 is the DataTab, reached this time by launch without a new sign-in.
		DataTab data = AppDriver.tab(AppDriver.launch(), DataTab.class, 2);
		data.findViewById(R.id.data_groups).performClick();
		ListView groups = (ListView) AppDriver.next(data).findViewById(R.id.content_listview);
		assertEquals("work [2]", row(groups, 0));
		// Checked without waiting: after the reset, the three friends come straight from what was
		// saved.
		assertEquals(3, WeiboConfig.getWeiboData().getUserFriends(data).getFriendsCount());
	}
}
