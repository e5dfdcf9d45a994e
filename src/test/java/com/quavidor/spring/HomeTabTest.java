/*
 * Robolectric tests for the home tab's status lists: the friends timeline, own statuses,
 * favourites, a user's statuses, the public timeline and topic timelines, plus the filter, the row
 * menu and the topic buttons. NATIVE graphics mode means Bitmap drawing and PNG compression really
 * happen, which the picture tests need. setUp creates bob, launches the app signed in as alice,
 * and makes alice follow bob. Tests write data through the Weibo clients, then drive the UI.
 * Results are checked in two ways: the list texts, read through texts and waited for with shows,
 * and the service state, read back through alice's client.
 */
package com.quavidor.spring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavidor.widget.AdvancedTextView;
import com.quavidor.widget.TextItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import weibo4j.Weibo;

/** The home tab's timelines, filter, row menu and topic buttons, from the main screen on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTabTest {
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	private Spring spring;
	private Weibo alice, bob;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		// bob's client is created first so his numeric id exists when alice follows him.
		bob = AppDriver.client("bob", "pw");
		spring = AppDriver.launchAndSignIn("alice", "pw");
		alice = AppDriver.client("alice", "pw");
		// Following bob by numeric id puts his statuses on alice's friends timeline.
		alice.createFriendship(String.valueOf(bob.mUserSpID));
	}

	static ListView list(Activity home) {
		return (ListView) home.findViewById(R.id.home_listview);
	}

	/** The texts of the statuses the list shows, top down. */
	static List<String> texts(Activity home) {
		List<String> r = new ArrayList<String>();
		ListAdapter a = list(home).getAdapter();
		// The null check returns an empty list before an adapter is set, and rows that are not
		// WeiboInfo, such as the load-more footer, are skipped.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof WeiboInfo) {
				r.add(((WeiboInfo) a.getItem(i)).mContent);
			}
		}
		return r;
	}

	static void shows(Activity home, String... texts) {
		// The wait ends only on an exact, ordered match, so any extra or missing status keeps it
		// waiting.
		AppDriver.waitFor(Arrays.toString(texts), () -> texts(home).equals(Arrays.asList(texts)));
	}

	HomeTab friends(String... texts) {
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		shows(home, texts);
		// A visible refresh button is taken as the sign that loading has finished.
		AppDriver.waitFor("loaded", () -> home.findViewById(R.id.hometab_refresh_btn).getVisibility() == View.VISIBLE);
		return home;
	}

	/** The shown row of the status at index i of the list. */
	static View row(Activity home, int i) {
		ListView l = list(home);
		// Status i is child i plus the header count; with one header, status 0 is child 1, so more
		// than i + 1 children must exist.
		AppDriver.waitFor("row " + i, () -> l.getChildCount() > i + 1);
		// For example, with one header and the list scrolled to the top, i = 0 gives child 0 + 1 -
		// 0 = 1.
		return l.getChildAt(i + l.getHeaderViewsCount() - l.getFirstVisiblePosition());
	}

	/** Long-presses the row of status i and picks the menu item of that title. */
	static void menu(Activity home, int i, int title) {
		list(home).showContextMenuForChild(row(home, i));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int k = 0; k < items.getCount(); k++) {
			// Items are matched by their text against the string resource, so the menu's order
			// does not matter; if nothing matches, the test fails below.
			if (items.getItem(k).toString().equals(home.getString(title))) {
				shadowOf(menu).clickOnItem(k);
				return;
			}
		}
		fail("no menu item " + home.getString(title));
	}

	/** A red 80x60 PNG file. */
	static File picture() throws Exception {
		// An 80x60 ARGB bitmap filled red; native graphics mode makes compress write real PNG
		// bytes to the temp file.
		Bitmap red = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		File pic = File.createTempFile("pic", ".png");
		red.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(pic));
		return pic;
	}

	SqureMain square() {
		// Tab index 3 is the FilterTab, whose square button opens SqureMain.
		FilterTab apps = AppDriver.tab(spring, FilterTab.class, 3);
		apps.findViewById(R.id.btn_weibo_squre).performClick();
		return AppDriver.next(apps);
	}

	/** The topic of row i of a TrendsPage. */
	static HomeTab topic(TrendsPage trends, int i) {
		ListView topics = (ListView) trends.findViewById(R.id.trends_listview);
		// The wait needs an adapter with more than i rows, because topics load asynchronously.
		AppDriver.waitFor("topics", () -> topics.getAdapter() != null && topics.getAdapter().getCount() > i);
		topics.performItemClick(null, i, 0);
		return AppDriver.next(trends);
	}

	/** The square's hot topic of row i. */
	HomeTab hotTopic(int i) {
		SqureMain square = square();
		((ListView) square.findViewById(R.id.main_listview)).performItemClick(null, 1, 0);
		return topic(AppDriver.next(square), i);
	}

	@Test
	public void friendsTimelineLoadsRefreshesLoadsOlderAndOpens() throws Exception {
		// 21 statuses are one more than the first page of 20, so loading older statuses must bring
		// in s1.
		for (int i = 1; i <= 21; i++) {
			bob.updateStatus("s" + i);
		}
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		AppDriver.waitFor("first page", () -> texts(home).size() == 20);
		assertEquals("s21", texts(home).get(0));

		ListView l = list(home);
		// Clicking the last row, the footer, loads the next older page and appends s1 as the 21st
		// entry.
		l.performItemClick(l.getAdapter().getView(l.getCount() - 1, null, l), l.getCount() - 1, 0);
		AppDriver.waitFor("older", () -> texts(home).size() == 21 && texts(home).get(20).equals("s1"));

		// A short pause so that "new" is not created in the same millisecond as s21.
		Thread.sleep(5);
		bob.updateStatus("new");
		home.findViewById(R.id.hometab_refresh_btn).performClick();
		AppDriver.waitFor("refresh", () -> texts(home).size() == 22 && texts(home).get(0).equals("new"));

		// Position 1 is used because the header row takes position 0.
		l.performItemClick(row(home, 0), 1, 0);
		assertEquals(WeiboContent.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// WeiBoData.mShowWeiboContent holds the status that WeiboContent is about to show.
		assertEquals("new", WeiBoData.mShowWeiboContent.mContent);
	}

	@Test
	public void rowShowsMentionTopicEmotionAndPicture() throws Exception {
		bob.uploadStatus("hi @alice #spring# [嘻嘻]", picture());
		// Auto-extend is switched on before the tab opens, so the row loads the picture inline.
		PreferenceManager.getDefaultSharedPreferences(spring).edit().putBoolean(HomeTab.AUTO_EXTEND_KEY, true).commit();
		HomeTab home = friends("hi @alice #spring# [嘻嘻]");

		AdvancedTextView content = (AdvancedTextView) row(home, 0).findViewById(R.id.content);
		// mTextItems is private, so reflection is used to read how the content was split.
		Field f = AdvancedTextView.class.getDeclaredField("mTextItems");
		f.setAccessible(true);
		List<String> items = new ArrayList<String>();
		for (TextItem item : (List<TextItem>) f.get(content)) {
			// Each item is encoded as type code plus text, with "+" when it carries a bitmap; for
			// example, the emotion becomes "5[嘻嘻]+".
			items.add(item.mType + item.mText + (item.mBitmap != null ? "+" : ""));
		}
		// The codes the content yields: 1 for plain text, including the spaces between parts, 2
		// for the mention, 3 for the topic, and 5 for the emotion with its image.
		assertEquals(Arrays.asList("1hi ", "2@alice", "1 ", "3#spring#", "1 ", "5[嘻嘻]+"), items);
		AppDriver.waitFor("picture", () -> content.getImageWidth() > 0 && content.getImageHeight() > 0);
	}

	@Test
	public void avatarTapOpensThatUser() throws Exception {
		bob.updateStatus("hello");
		HomeTab home = friends("hello");
		View avatar = row(home, 0).findViewById(R.id.userpicture);
		// A down/up pair at (1,1) makes a tap on the avatar view.
		avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		UserInfo info = AppDriver.next(home);
		TextView name = (TextView) info.findViewById(R.id.data_user_name);
		AppDriver.waitFor("bob's profile", () -> "bob".equals(name.getText().toString()));
	}

	@Test
	public void myStatusesFromTheMenu() throws Exception {
		alice.updateStatus("mine");
		bob.updateStatus("his");
		HomeTab home = friends("his", "mine");
		shadowOf(home).clickMenuItem(HomeTab.MENU_ID_MYWEIBO);
		shows(AppDriver.next(home), "mine");
	}

	@Test
	public void favouritesFromTheDataTab() throws Exception {
		bob.updateStatus("one");
		// updateStatus returns the created status, whose id is favourited, so only "two" is a
		// favourite.
		alice.createFavorite(bob.updateStatus("two").getId());
		DataTab data = AppDriver.tab(spring, DataTab.class, 2);
		data.findViewById(R.id.data_favorite).performClick();
		shows(AppDriver.next(data), "two");
	}

	@Test
	public void aUsersStatusesFromHisProfile() throws Exception {
		bob.updateStatus("his");
		alice.updateStatus("mine");
		HomeTab home = friends("mine", "his");
		// Row 1 is bob's "his", because alice's newer "mine" is on top.
		menu(home, 1, R.string.viewinfo);
		UserInfo info = AppDriver.next(home);
		AppDriver.waitFor("profile", () -> "bob".equals(((TextView) info.findViewById(R.id.data_user_name)).getText().toString()));
		info.findViewById(R.id.data_weibo).performClick();
		shows(AppDriver.next(info), "his");
	}

	@Test
	public void publicAndTopicFromTheSquare() throws Exception {
		// carol is not followed, so her status can only come through the public timeline.
		AppDriver.client("carol", "pw").updateStatus("#cats# are nice");
		bob.updateStatus("no topic");
		SqureMain square = square();
		ListView rows = (ListView) square.findViewById(R.id.main_listview);
		rows.performItemClick(null, 0, 0);
		// The public timeline holds statuses from everyone, newest first.
		shows(AppDriver.next(square), "no topic", "#cats# are nice");

		rows.performItemClick(null, 1, 0);
		HomeTab topic = topic(AppDriver.next(square), 1);
		shows(topic, "#cats# are nice");
		// The topic page's title shows the topic name without the # marks.
		assertEquals("cats", ((TextView) topic.findViewById(R.id.current_username)).getText().toString());
	}

	/** Opens the filter dialog, ticks the rows of these labels and presses OK. */
	static void filter(HomeTab home, String... labels) {
		home.findViewById(R.id.hometab_filter_btn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView names = (ListView) dialog.findViewById(R.id.ListViewName);
		// The test waits until the dialog lists more than three rows, so the friend rows are
		// present before it looks for labels.
		AppDriver.waitFor("friends", () -> names.getAdapter() != null && names.getAdapter().getCount() > 3);
		for (String label : labels) {
			for (int k = 0; k < names.getCount(); k++) {
				View v = names.getAdapter().getView(k, null, names);
				TextView text = (TextView) v.findViewById(R.id.TextViewItem);
				// Rows without a TextViewItem are skipped by the null check.
				if (text != null && text.getText().toString().equals(label)) {
					names.performItemClick(v, k, 0);
				}
			}
		}
		dialog.findViewById(R.id.ButtonOk).performClick();
	}

	@Test
	public void filterByAFriend() throws Exception {
		Weibo carol = AppDriver.client("carol", "pw");
		alice.createFriendship(String.valueOf(carol.mUserSpID));
		bob.updateStatus("from bob");
		carol.updateStatus("from carol");
		HomeTab home = friends("from carol", "from bob");
		filter(home, "bob");
		shows(home, "from bob");
		assertEquals("bob", ((TextView) home.findViewById(R.id.hometab_filter_btn)).getText().toString());
	}

	@Test
	public void filterByAGroup() throws Exception {
		Weibo carol = AppDriver.client("carol", "pw"), dave = AppDriver.client("dave", "pw");
		alice.createFriendship(String.valueOf(carol.mUserSpID));
		alice.createFriendship(String.valueOf(dave.mUserSpID));
		bob.updateStatus("from bob");
		carol.updateStatus("from carol");
		dave.updateStatus("from dave");
		HomeTab home = friends("from dave", "from carol", "from bob");
		// The group is built directly in the model: more friends are loaded, then every friend but
		// bob goes into "pals".
		com.quavidor.model.UserFriends friends = WeiboConfig.getWeiboData().getUserFriends(home);
		friends.loadMoreFriends();
		friends.addGroup("pals");
		for (weibo4j.User u : friends.getAllFriends()) {
			if (!u.getName().equals("bob")) {
				friends.addFriendToGroup(u, "pals");
			}
		}
		// A group row reads "<group>: pals [2]", where 2 is carol and dave.
		filter(home, home.getString(R.string.group) + ": pals [2]");
		shows(home, "from dave", "from carol");
		// After filtering, the filter button shows the chosen name.
		assertEquals("pals", ((TextView) home.findViewById(R.id.hometab_filter_btn)).getText().toString());
	}

	@Test
	public void rowMenuRepostsCommentsAndFavourites() throws Exception {
		long id = bob.updateStatus("his").getId();
		HomeTab home = friends("his");
		menu(home, 0, R.string.forward);
		Intent repost = shadowOf(home).getNextStartedActivity();
		assertEquals(RepostBlog.class.getName(), repost.getComponent().getClassName());
		assertEquals(id, repost.getLongExtra("weiboId", 0));
		assertEquals("his", repost.getStringExtra("weiboContent"));
		assertEquals("bob", repost.getStringExtra("ownername"));
		menu(home, 0, R.string.comment);
		Intent comment = shadowOf(home).getNextStartedActivity();
		assertEquals(CommentBlog.class.getName(), comment.getComponent().getClassName());
		assertEquals(id, comment.getLongExtra("weiboId", 0));
		menu(home, 0, R.string.favorite);
		assertTrue(alice.getFavorites().isEmpty()); // the request runs off the main thread
		AppDriver.waitFor("favourite", () -> !alice.getFavorites().isEmpty());
		assertEquals(id, alice.getFavorites().get(0).getId());
	}

	@Test
	public void rowMenuDeletesOwnStatus() throws Exception {
		alice.updateStatus("old");
		Thread.sleep(5);
		alice.updateStatus("oops");
		HomeTab home = friends("oops", "old");
		shadowOf(home).clickMenuItem(HomeTab.MENU_ID_MYWEIBO);
		HomeTab mine = AppDriver.next(home);
		shows(mine, "oops", "old");
		menu(mine, 0, R.string.delete_blog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Work posted to the main looper runs first, before the next assertion.
		ShadowLooper.idleMainLooper();
		assertEquals(2, alice.getUserTimeline().size()); // the delete runs off the main thread
		shows(mine, "old");
		assertEquals(1, alice.getUserTimeline().size());
		// Refreshing the home tab confirms the deleted status is gone from the friends timeline
		// too.
		home.findViewById(R.id.hometab_refresh_btn).performClick();
		shows(home, "old");
	}

	@Test
	public void rowMenuDeleteCancelledKeepsTheStatusInTheLists() throws Exception {
		alice.updateStatus("old");
		Thread.sleep(5);
		alice.updateStatus("keep");
		HomeTab home = friends("keep", "old");
		shadowOf(home).clickMenuItem(HomeTab.MENU_ID_MYWEIBO);
		HomeTab mine = AppDriver.next(home);
		shows(mine, "keep", "old");
		menu(mine, 0, R.string.delete_blog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		home.findViewById(R.id.hometab_refresh_btn).performClick();
		AppDriver.waitFor("refreshed", () -> home.findViewById(R.id.hometab_refresh_btn).getVisibility() == View.VISIBLE);
		// The texts are compared once, after the refresh has finished.
		assertEquals(Arrays.asList("keep", "old"), texts(home));
	}

	@Test
	public void topicFollowUnfollowAndJoin() throws Exception {
		bob.updateStatus("#cats# purr");
		HomeTab topic = hotTopic(1);
		Button follow = (Button) topic.findViewById(R.id.trend_addfocus_button);
		follow.performClick();
		AppDriver.waitFor("followed", () -> follow.getText().equals(topic.getString(R.string.cancel_follow)));
		// Following added "cats" as alice's first followed topic on the service.
		assertEquals("cats", alice.getTrends(alice.mUserSpID).getTrends()[0].getName());
		follow.performClick();
		AppDriver.waitFor("unfollowed", () -> follow.getText().equals(topic.getString(R.string.trend_add_focus)));
		assertEquals(0, alice.getTrends(alice.mUserSpID).getTrends().length);
		topic.findViewById(R.id.trend_join_button).performClick();
		Intent write = shadowOf(topic).getNextStartedActivity();
		assertEquals(WriteBlog.class.getName(), write.getComponent().getClassName());
		// Joining opens WriteBlog with the topic wrapped in # marks as the draft text.
		assertEquals("#cats#", write.getStringExtra("weibo_content"));
	}

	@Test
	public void aNewUsersFirstStatusOpens() throws Exception {
		// With no texts given, friends waits for an empty list.
		HomeTab home = friends();
		alice.updateStatus("first");
		home.findViewById(R.id.hometab_refresh_btn).performClick();
		shows(home, "first");
		// The position equal to the header count is the first status.
		list(home).performItemClick(row(home, 0), list(home).getHeaderViewsCount(), 0);
		assertEquals(WeiboContent.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFullPageOfNewStatusesReplacesTheOldOnes() throws Exception {
		bob.updateStatus("old");
		HomeTab home = friends("old");
		Thread.sleep(5);
		for (int i = 1; i <= 20; i++) {
			bob.updateStatus("n" + i);
		}
		home.findViewById(R.id.hometab_refresh_btn).performClick();
		// Twenty new statuses fill a whole page, and the test then checks that the older "old" is
		// no longer in the list.
		AppDriver.waitFor("new page", () -> texts(home).size() == 20 && texts(home).get(0).equals("n20"));
		assertFalse(texts(home).contains("old"));
	}

	@Test
	public void offlineRefreshAndOlderKeepTheListAndSayWhy() throws Exception {
		bob.updateStatus("kept");
		HomeTab home = friends("kept");
		// With the network state off, bob's "unseen" must not reach the list.
		WeiboConfig.setNetWorkState(false);
		bob.updateStatus("unseen");
		home.findViewById(R.id.hometab_refresh_btn).performClick();
		AppDriver.waitFor("error", () -> home.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		// The toast is reset so the next check sees only the toast from tapping the load-older
		// footer.
		ShadowToast.reset();
		ListView l = list(home);
		l.performItemClick(l.getAdapter().getView(l.getCount() - 1, null, l), l.getCount() - 1, 0);
		// Offline, the load-older tap shows the error at once, without a wait.
		assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		shows(home, "kept");
	}

	@Test
	public void repostRowMenuOffersTheOriginalAndComments() throws Exception {
		Weibo carol = AppDriver.client("carol", "pw");
		long orig = carol.updateStatus("orig").getId();
		long id = bob.repost(String.valueOf(orig), "look").getId();
		HomeTab home = friends("look");
		// "originalforward" opens RepostBlog for carol's original, not for bob's repost.
		menu(home, 0, R.string.originalforward);
		RepostBlog repost = AppDriver.next(home);
		repost.findViewById(R.id.send_btn).performClick();
		AppDriver.waitFor("sent", () -> repost.isFinishing());
		assertEquals(2, alice.getCounts(String.valueOf(orig)).get(0).getRt()); // bob's and mine
		menu(home, 0, R.string.comment);
		// Commenting on a repost row targets the repost's own id.
		assertEquals(id, shadowOf(home).getNextStartedActivity().getLongExtra("weiboId", 0));
		menu(home, 0, R.string.viewinfo);
		// The profile opened from a repost row is the reposter's, bob's.
		assertEquals(bob.mUserSpID, shadowOf(home).getNextStartedActivity().getLongExtra("userId", 0));
	}

	@Test
	public void favouritesMenuRemovesTheFavourite() throws Exception {
		alice.createFavorite(bob.updateStatus("one").getId());
		alice.createFavorite(bob.updateStatus("two").getId());
		DataTab data = AppDriver.tab(spring, DataTab.class, 2);
		data.findViewById(R.id.data_favorite).performClick();
		HomeTab favs = AppDriver.next(data);
		shows(favs, "two", "one");
		menu(favs, 0, R.string.removefavorite);
		shows(favs, "one");
		assertEquals("one", alice.getFavorites().get(0).getText());
		assertEquals(1, alice.getFavorites().size());
	}

	@Test
	public void filterOnEveryoneGoesBackToTheFriendsTimeline() throws Exception {
		bob.updateStatus("his");
		alice.updateStatus("mine");
		HomeTab home = friends("mine", "his");
		filter(home, "bob");
		shows(home, "his");
		// The select-all row brings back the full friends timeline, and its label goes back onto
		// the filter button.
		filter(home, home.getString(R.string.select_all));
		shows(home, "mine", "his");
		assertEquals(home.getString(R.string.select_all), ((TextView) home.findViewById(R.id.hometab_filter_btn)).getText().toString());
	}

	@Test
	public void followingATopicFollowedElsewhereSaysSo() throws Exception {
		bob.updateStatus("#cats# purr");
		HomeTab topic = hotTopic(1);
		// The topic is followed through the service after the page opened, so the page still
		// offers "follow"; tapping it then shows the "already following" toast and switches the
		// button.
		alice.addFocusTrend("cats");
		Button follow = (Button) topic.findViewById(R.id.trend_addfocus_button);
		follow.performClick();
		AppDriver.waitFor("told", () -> topic.getString(R.string.have_follow_trend).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(topic.getString(R.string.cancel_follow), follow.getText().toString());
	}

	@Test
	public void withoutAutoExtendAPictureRowShowsOnlyItsMark() throws Exception {
		bob.uploadStatus("with", picture());
		bob.updateStatus("without");
		HomeTab home = friends("without", "with");
		// The row without a picture has its mark hidden; the row with a picture shows its mark,
		// but with auto-extend at its default its image width stays 0.
		assertEquals(View.INVISIBLE, row(home, 0).findViewById(R.id.smallpicture).getVisibility());
		assertEquals(View.VISIBLE, row(home, 1).findViewById(R.id.smallpicture).getVisibility());
		assertEquals(0, ((AdvancedTextView) row(home, 1).findViewById(R.id.content)).getImageWidth());
	}

	@Test
	public void aTopicOpenedFromMyTopicsUnfollows() throws Exception {
		bob.updateStatus("#cats# purr");
		alice.addFocusTrend("cats");
		DataTab data = AppDriver.tab(spring, DataTab.class, 2);
		data.findViewById(R.id.data_topic).performClick();
		HomeTab topic = topic(AppDriver.next(data), 1);
		Button follow = (Button) topic.findViewById(R.id.trend_addfocus_button);
		// Topics opened from alice's followed topics start with the button offering to unfollow.
		assertEquals(topic.getString(R.string.cancel_follow), follow.getText().toString());
		follow.performClick();
		AppDriver.waitFor("unfollowed", () -> follow.getText().equals(topic.getString(R.string.trend_add_focus)));
		assertEquals(0, alice.getTrends(alice.mUserSpID).getTrends().length);
	}
}
