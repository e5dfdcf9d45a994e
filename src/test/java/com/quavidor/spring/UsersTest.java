/*
 * Exercises the user-list screens — fans, following, hot users by category, guess-you-like and
 * another user's following — in a Robolectric-run app signed in as alice. Each test first builds
 * accounts and friendships through AppDriver clients, then launches and signs in, opens a list and
 * waits on its row count with ProfileTest.count, reading rows with name and tapping them with
 * ProfileTest.tap. A follow button is taken from a view the adapter builds and polled until its
 * text switches between follow_ta and remove_follow, and the outcome is then checked on the server
 * with existsFriendship.
 */
package com.quavidor.spring;

import static com.quavidor.spring.ProfileTest.count;
import static com.quavidor.spring.ProfileTest.tap;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import weibo4j.User;
import weibo4j.Weibo;

/** Following, fans, hot users and guess-you-like: the user lists and their follow buttons. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	@Before
	public void setUp() {
		AppDriver.reset();
	}

	/**
	 * Casts the adapter item to User, so callers pass only positions that hold users, not
	 * refresh-header or footer rows.
	 */
	static String name(ListView list, int position) {
		return ((User) list.getAdapter().getItem(position)).getName();
	}

	@Test
	public void fansPageByCursorAndAreFollowedAndUnfollowedFromTheList() throws Exception {
		Weibo alice = AppDriver.client("alice", "secret");
		// Twenty-one fans: one page of 20 is full and a single fan is left for the cursor's next
		// page.
		for (int i = 0; i < 21; i++) {
			AppDriver.client("fan" + i, "pw").createFriendship("alice");
		}
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		DataTab data = ProfileTest.dataTab(spring, "alice");
		data.findViewById(R.id.data_fenshi).performClick();
		FansUser fans = AppDriver.next(data);
		ListView list = (ListView) fans.findViewById(R.id.regards_listview);
		AppDriver.waitFor("first page", () -> count(list) == 22); // refresh header, 20 fans, footer
		// Newest fan first: fan20 sits just under the refresh header.
		assertEquals("fan20", name(list, 1));
		// Row 21 is the footer; tapping it loads the next page, giving header, 21 fans and footer,
		// with fan0 last at 21.
		tap(list, 21);
		AppDriver.waitFor("next page", () -> count(list) == 23);
		assertEquals("fan0", name(list, 21));

		// Built from the adapter for fan20's row; alice does not follow fan20 yet, so the text
		// must settle on follow_ta.
		Button follow = (Button) list.getAdapter().getView(1, null, list).findViewById(R.id.userlist_button);
		AppDriver.waitFor("follow state", () -> fans.getString(R.string.follow_ta).equals(follow.getText().toString()));
		follow.performClick();
		AppDriver.waitFor("followed", () -> fans.getString(R.string.remove_follow).equals(follow.getText().toString()));
		assertTrue(alice.existsFriendship("alice", "fan20"));
		assertEquals(fans.getString(R.string.remove_follow), follow.getText().toString());
		follow.performClick();
		AppDriver.waitFor("unfollowed", () -> fans.getString(R.string.follow_ta).equals(follow.getText().toString()));
		assertFalse(alice.existsFriendship("alice", "fan20"));
		assertEquals(fans.getString(R.string.follow_ta), follow.getText().toString());
	}

	@Test
	public void hotUsersByCategoryAndGuessYouLikeFromTheSquare() throws Exception {
		// bob gets two fans, carol and dave, and alice follows carol, which decides the hot-user
		// order and the button states below.
		Weibo carol = AppDriver.client("carol", "pw"), dave = AppDriver.client("dave", "pw");
		AppDriver.register("bob", "pw");
		carol.createFriendship("bob");
		dave.createFriendship("bob");
		AppDriver.client("alice", "secret").createFriendship("carol");
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		FilterTab apps = AppDriver.tab(spring, FilterTab.class, 3);
		apps.findViewById(R.id.btn_weibo_squre).performClick();
		SqureMain square = AppDriver.next(apps);
		ListView menu = (ListView) square.findViewById(R.id.main_listview);
		tap(menu, 2);
		FansUser hot = AppDriver.next(square);
		ListView list = (ListView) hot.findViewById(R.id.regards_listview);
		AppDriver.waitFor("hot users", () -> count(list) == 5); // refresh header, bob, carol, the official account, dave
		assertEquals("bob", name(list, 1));
		assertEquals("carol", name(list, 2));
		// Row 2 is carol, whom alice follows, so her button must read remove_follow.
		Button follow = (Button) list.getAdapter().getView(2, null, list).findViewById(R.id.userlist_button);
		AppDriver.waitFor("follow state", () -> hot.getString(R.string.remove_follow).equals(follow.getText().toString()));

		// erin gets three fans only after the list has loaded, so she can only appear through the
		// category reload.
		AppDriver.register("erin", "pw");
		for (Weibo fan : new Weibo[] { carol, dave, AppDriver.client("bob", "pw") }) {
			fan.createFriendship("erin");
		}
		hot.findViewById(R.id.fans_filter_btn).performClick();
		// Choosing entry 5 of the category dialog reloads the list with erin first, and the filter
		// button takes that entry's label.
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListViewName), 5);
		AppDriver.waitFor("category", () -> count(list) == 6 && "erin".equals(name(list, 1)));
		assertEquals(hot.getResources().getStringArray(R.array.hotuser_category)[5],
				((Button) hot.findViewById(R.id.fans_filter_btn)).getText().toString());

		tap(menu, 3);
		FansUser guess = AppDriver.next(square);
		ListView guessed = (ListView) guess.findViewById(R.id.regards_listview);
		AppDriver.waitFor("guess you like", () -> count(guessed) == 5); // erin, bob, the official account, dave: not carol
		assertEquals("erin", name(guessed, 1));
		assertEquals("dave", name(guessed, 4));
	}

	@Test
	public void followingListHoldsAllFollowedRefreshesAndUnfollows() throws Exception {
		Weibo alice = AppDriver.client("alice", "secret");
		for (int i = 0; i < 21; i++) {
			AppDriver.register("friend" + i, "pw");
			alice.createFriendship("friend" + i);
		}
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		DataTab data = ProfileTest.dataTab(spring, "alice");
		data.findViewById(R.id.data_regards).performClick();
		GroupPage page = AppDriver.next(data);
		ListView list = (ListView) page.findViewById(R.id.content_listview);
		// All 21 followed users come in one load, newest first, with the footer as the 22nd row
		// and no refresh header.
		AppDriver.waitFor("all friends", () -> count(list) == 22); // 21 friends, footer
		assertEquals("friend20", name(list, 0));
		assertEquals("friend0", name(list, 20));

		AppDriver.register("zoe", "pw");
		alice.createFriendship("zoe");
		// The refresh must bring zoe, followed after the first load, to the top.
		page.findViewById(R.id.refresh_btn).performClick();
		AppDriver.waitFor("refresh", () -> count(list) == 23);
		assertEquals("zoe", name(list, 0));
		// The toast joins two strings around the new total: 21 plus zoe is 22.
		assertEquals(page.getString(R.string.got_friends_list_count) + 22 + page.getString(R.string.tiao),
				ShadowToast.getTextOfLatestToast());
		Button unfollow = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.userlist_button);
		assertEquals(page.getString(R.string.remove_follow), unfollow.getText().toString());
		unfollow.performClick();
		AppDriver.waitFor("unfollowed", () -> page.getString(R.string.follow_ta).equals(unfollow.getText().toString()));
		assertFalse(alice.existsFriendship("alice", "zoe"));
		assertEquals(page.getString(R.string.follow_ta), unfollow.getText().toString());
	}

	/** My following list: one unfollowed there is followed again from the same button. */
	@Test
	public void followingListFollowsAgainOneItUnfollowed() throws Exception {
		Weibo alice = AppDriver.client("alice", "secret");
		AppDriver.register("bob", "pw");
		alice.createFriendship("bob");
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		DataTab data = ProfileTest.dataTab(spring, "alice");
		data.findViewById(R.id.data_regards).performClick();
		ListView list = (ListView) AppDriver.next(data).findViewById(R.id.content_listview);
		// Two rows: bob and the footer.
		AppDriver.waitFor("following", () -> count(list) == 2); // bob, footer
		Button button = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.userlist_button);
		button.performClick();
		AppDriver.waitFor("unfollowed", () -> data.getString(R.string.follow_ta).equals(button.getText().toString()));
		// The same button toggles back, so unfollowing does not remove the row or disable the
		// button.
		button.performClick();
		AppDriver.waitFor("followed again", () -> data.getString(R.string.remove_follow).equals(button.getText().toString()));
		assertTrue(alice.existsFriendship("alice", "bob"));
	}

	/** A new phone: my following list holds those followed elsewhere besides the one followed here. */
	@Test
	public void followingFromAProfileKeepsThoseFollowedElsewhere() throws Exception {
		// carol and dave are followed from another client before this sign-in, so the app has no
		// local record of them.
		Weibo alice = AppDriver.client("alice", "secret");
		for (String name : new String[] { "carol", "dave" }) {
			AppDriver.register(name, "pw");
			alice.createFriendship(name);
		}
		AppDriver.client("bob", "pw").createFriendship("alice");
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		DataTab data = ProfileTest.dataTab(spring, "alice");
		data.findViewById(R.id.data_fenshi).performClick();
		FansUser fans = AppDriver.next(data);
		ListView fansList = (ListView) fans.findViewById(R.id.regards_listview);
		// Three rows: refresh header, bob and footer.
		AppDriver.waitFor("my fans", () -> count(fansList) == 3);
		tap(fansList, 1);
		UserInfo bob = AppDriver.next(fans);
		AppDriver.waitFor("bob's profile", () -> "bob".equals(ProfileTest.text(bob, R.id.data_user_name)));
		bob.findViewById(R.id.addfocus).performClick();
		AppDriver.waitFor("followed", () -> bob.findViewById(R.id.focusedtext).getVisibility() == View.VISIBLE);

		data.findViewById(R.id.data_regards).performClick();
		ListView list = (ListView) AppDriver.next(data).findViewById(R.id.content_listview);
		// Newest follow first: bob, then dave, then carol, then the footer.
		AppDriver.waitFor("following", () -> count(list) == 4); // bob, dave, carol, footer
		assertEquals("bob", name(list, 0));
		assertEquals("carol", name(list, 2));
	}

	@Test
	public void aFollowingListPagesForItsOwnUserUnderAnother() throws Exception {
		Weibo bob = AppDriver.client("bob", "pw");
		long bobId = bob.mUserSpID;
		for (int i = 0; i < 21; i++) {
			AppDriver.register("friend" + i, "pw");
			bob.createFriendship("friend" + i);
		}
		Weibo carol = AppDriver.client("carol", "pw");
		carol.createFriendship("bob");
		AppDriver.launchAndSignIn("alice", "secret");
		RegardUser bobs = AppDriver.start(RegardUser.class, new Intent().putExtra("user_id", bobId));
		ListView list = (ListView) bobs.findViewById(R.id.regards_listview);
		// The first page for bob holds 20 of his 21 friends plus the footer.
		AppDriver.waitFor("bob's first page", () -> count(list) == 21);
		// A second RegardUser for carol is opened between bob's pages, so bob's paging must not
		// take on carol's user.
		RegardUser carols = AppDriver.start(RegardUser.class, new Intent().putExtra("user_id", carol.mUserSpID));
		ListView other = (ListView) carols.findViewById(R.id.regards_listview);
		AppDriver.waitFor("carol's following", () -> count(other) == 2);
		tap(list, 20);
		// Tapping bob's footer still pages bob's list: friend0, the 21st friend, arrives at row
		// 20.
		AppDriver.waitFor("bob's next page", () -> count(list) == 22);
		assertEquals("friend0", name(list, 20));
	}
}
