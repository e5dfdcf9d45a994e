package com.quavidor.spring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import weibo4j.Comment;
import weibo4j.Weibo;

/** InfoTab's @me and comments pages, and the comments of a status (CheckComment). */
@RunWith(RobolectricTestRunner.class)
public class InfoTabTest {
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	Weibo bob;
	Spring spring;
	Weibo alice;

	/** The InfoTab list once the page of that button has shown rows of the given type. */
	static ListView page(InfoTab info, int button, Class<?> rows) {
		ListView list = (ListView) info.findViewById(R.id.info_content_listview);
		info.findViewById(button).performClick();
		// Item 0 is not a row of the page; checking item 1's type tells the new page apart from
		// the one shown before, for instance mentions before comments.
		AppDriver.waitFor("page", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2
				&& rows.isInstance(list.getAdapter().getItem(1)));
		return list;
	}

	/** Lays the list out tall enough to hold every row. */
	static ListView show(ListView list) {
		// An exact 320x4000 layout gives every row a child, and nothing is scrolled, so a child
		// index equals the adapter position.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 4000);
		return list;
	}

	/** Long-presses a row and picks that item of the context menu the screen builds. */
	static void menu(ListView list, int position, int item) {
		// Clears the last dialog so that a press which builds no menu is not mistaken for one that
		// does.
		ShadowDialog.reset();
		// performLongClick returns true only when the press was handled.
		assertTrue(show(list).getChildAt(position).performLongClick());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	static void tap(ListView list, int position) {
		// The position is passed as the row id as well.
		show(list).performItemClick(list.getChildAt(position), position, position);
	}

	/**
	 * Runs what a tap queued (a thread starts), then lets the app's threads finish while the main
	 * looper waits: the rows the list counts are still those its adapter holds (a layout pass
	 * would throw otherwise).
	 */
	static void settled(ListView list) {
		ShadowLooper.idleMainLooper();
		AppDriver.settle();
		assertEquals("rows changed off the main thread", list.getCount(), list.getAdapter().getCount());
	}

	static String toast() {
		// Any toast ends the wait, so callers reset ShadowToast before expecting a second one.
		AppDriver.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		bob = AppDriver.client("bob", "pw");
		// Nobody is followed here, so only mentions and comments reach alice.
		spring = AppDriver.launchAndSignIn("alice", "secret");
		alice = AppDriver.client("alice", "secret");
	}

	long aliceStatus() throws Exception {
		return alice.updateStatus("alice status").getId();
	}

	@Test
	public void atMeShowsMentionOpensItAndItsMenuFavours() throws Exception {
		long id = bob.updateStatus("hello @alice").getId();
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		ListView list = page(info, R.id.btn_at_me, WeiboInfo.class);
		assertEquals("hello @alice", ((WeiboInfo) list.getAdapter().getItem(1)).mContent);

		tap(list, 1);
		assertTrue(AppDriver.next(info) instanceof WeiboContent);
		assertEquals(id, WeiBoData.mShowWeiboContent.mId);
		menu(list, 1, 2); // forward, comment, favourite, view user
		assertEquals(info.getString(R.string.add_to_favorite), toast());
		assertEquals(id, alice.getFavorites().get(0).getId());
		bob.destroyStatus(id); // a failure is told
		ShadowToast.reset();
		menu(list, 1, 2);
		// The failed favourite shows the server's message for the destroyed status.
		assertEquals("no such status: " + id, toast());
	}

	/** A repost gets one item more (forward the original), and the later items move down one. */
	@Test
	public void atMeMenuOfARepostOffersTheOriginal() throws Exception {
		bob.repost("" + aliceStatus(), "see @alice");
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		ListView list = page(info, R.id.btn_at_me, WeiboInfo.class);
		// For a repost, item 1 forwards the original and item 4 views the user who reposted.
		menu(list, 1, 1);
		assertTrue(shadowOf(info).getNextStartedActivity().getBooleanExtra("isoriginal", false));
		menu(list, 1, 4);
		assertEquals(bob.mUserSpID, shadowOf(info).getNextStartedActivity().getLongExtra("userId", 0));
	}

	@Test
	public void atMeLoadsOlderMentions() throws Exception {
		for (int i = 0; i < 25; i++) {
			bob.updateStatus("m" + i + " @alice");
		}
		ListView list = page(AppDriver.tab(spring, InfoTab.class, 1), R.id.btn_at_me, WeiboInfo.class);
		// 20 mentions plus row 0 and the footer make 22, with the footer at 21.
		assertEquals(22, list.getAdapter().getCount());
		tap(list, 21); // the footer
		settled(list);
		// After loading older, 25 + 2 = 27 children, since show() lays out every row.
		AppDriver.waitFor("older", () -> show(list).getChildCount() == 27);
		// m0 is the oldest, so it sits last before the footer at 26.
		assertEquals("m0 @alice", ((WeiboInfo) list.getAdapter().getItem(25)).mContent);
	}

	@Test
	public void commentsTimelineRepliesToAComment() throws Exception {
		long sid = aliceStatus();
		long cid = bob.updateComment("nice one", "" + sid, null).getId();
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		tap(page(info, R.id.btn_comment, CommentInfo.class), 1);

		// turned while open: a new screen on the same comment
		ReplyCommentActivity reply = Robolectric.buildActivity(ReplyCommentActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().recreate().get();
		EditText text = (EditText) reply.findViewById(R.id.edit_msg_content);
		// The reply starts filled with the reply word and "@bob:".
		assertEquals(reply.getString(R.string.reply) + "@bob:", text.getText().toString());
		text.append("thanks");
		reply.findViewById(R.id.send_btn).performClick();
		AppDriver.waitFor("sent", reply::isFinishing);
		Comment sent = alice.getCommentsByMe().get(0);
		assertTrue(sent.getText().endsWith("thanks"));
		assertEquals(cid, sent.getReplyComment().getId());
	}

	@Test
	public void commentsTimelineDeletesOwnCommentOnlyAndKeepsOthers() throws Exception {
		long sid = aliceStatus();
		bob.updateComment("bob says", "" + sid, null);
		alice.updateComment("alice says", "" + sid, null);
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		ListView list = page(info, R.id.btn_comment, CommentInfo.class);

		// Newest first: row 1 is alice's comment and row 2 is bob's; item 0 deletes.
		menu(list, 2, 0); // bob's
		assertEquals(info.getString(R.string.error_not_your_own_comment), toast());
		assertEquals(2, alice.getCommentsTimeline().size());
		ShadowToast.reset();
		menu(list, 1, 0); // alice's own
		settled(list);
		assertEquals(info.getString(R.string.delete_success), toast());
		assertEquals("bob says", alice.getCommentsTimeline().get(0).getText());
		assertEquals(1, alice.getCommentsTimeline().size());
		// One comment left, plus row 0 and the footer, makes 3.
		AppDriver.waitFor("row gone", () -> list.getAdapter().getCount() == 3);
	}

	/** With no comments, the comments page builds no menu on a long press and opens nothing on a tap. */
	@Test
	public void commentsPageWithoutCommentsHasNoMenu() throws Exception {
		bob.updateStatus("hello @alice");
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		ListView list = page(info, R.id.btn_at_me, WeiboInfo.class);
		info.findViewById(R.id.btn_comment).performClick();
		AppDriver.settle();
		// With no comments there is no row type to wait for, so the wait is on the list showing.
		AppDriver.waitFor("comments", () -> list.getVisibility() == View.VISIBLE);
		ShadowDialog.reset();
		show(list).getChildAt(1).performLongClick();
		assertNull(ShadowDialog.getLatestDialog());
		tap(list, 1); // opens nothing
	}

	/** A refresh tapped with no network says so, and one tapped once it is back runs. */
	@Test
	public void refreshWithoutNetworkLetsALaterOneRun() throws Exception {
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		ListView list = (ListView) info.findViewById(R.id.info_content_listview);
		// The first page only has to load before the network is turned off.
		AppDriver.waitFor("mentions", () -> list.getAdapter() != null);
		WeiboConfig.setNetWorkState(false);
		info.findViewById(R.id.refresh_btn).performClick();
		assertEquals(info.getString(R.string.network_error), toast());
		WeiboConfig.setNetWorkState(true);
		bob.updateStatus("hello @alice");
		info.findViewById(R.id.refresh_btn).performClick();
		// One mention plus row 0 and the footer makes 3.
		AppDriver.waitFor("refreshed", () -> list.getAdapter().getCount() == 3);
	}

	/** HomeTab's @me menu item opens the page without the tab bar: its title button goes back. */
	@Test
	public void atMeWithoutTheTabBarHasABackButton() throws Exception {
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		shadowOf(home).clickMenuItem(HomeTab.MENU_ID_ATME);
		InfoTab info = AppDriver.next(home);
		// Without the tab bar, the title's write button serves as back.
		View back = info.findViewById(R.id.writeblog_btn);
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(R.drawable.title_back, shadowOf(back.getBackground()).getCreatedFromResId());
		back.performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void olderCommentsAppearOnce() throws Exception {
		long sid = aliceStatus();
		for (int i = 0; i < 25; i++) {
			bob.updateComment("c" + i, "" + sid, null);
		}
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		ListView list = page(info, R.id.btn_comment, CommentInfo.class);
		assertEquals(22, list.getAdapter().getCount());
		tap(list, 21); // the footer
		settled(list);
		AppDriver.waitFor("older", () -> list.getAdapter().getCount() > 22);
		// 25 comments plus 2 make 27.
		assertEquals(27, list.getAdapter().getCount());
		assertEquals("c0", ((CommentInfo) list.getAdapter().getItem(25)).mContent);
		// The timeline keeps 25 comments, so none was added twice.
		assertEquals(25, WeiboConfig.getWeiboData().mCommentTimeLineList.size());
	}

	/** From a mention through the status to its comments: more, write, and reply. */
	@Test
	public void commentsOfStatusLoadMoreWriteAndReply() throws Exception {
		String sid = "" + bob.updateStatus("look @alice").getId();
		for (int i = 0; i < 25; i++) {
			bob.updateComment("c" + i, sid, null);
		}
		InfoTab info = AppDriver.tab(spring, InfoTab.class, 1);
		tap(page(info, R.id.btn_at_me, WeiboInfo.class), 1);
		WeiboContent content = AppDriver.next(info);
		content.findViewById(R.id.button_show_comment).performClick();
		CheckComment check = AppDriver.next(content);
		ListView list = (ListView) check.findViewById(R.id.comment_listview);
		// CheckComment has no row 0: 20 comments plus the footer make 21.
		AppDriver.waitFor("comments", () -> list.getAdapter() != null && list.getAdapter().getCount() == 21);

		tap(list, 20); // the footer
		// 25 comments plus the footer make 26.
		AppDriver.waitFor("more", () -> list.getAdapter().getCount() == 26);
		check.findViewById(R.id.title_btn_comment).performClick();
		Intent write = shadowOf(check).getNextStartedActivity();
		assertEquals(CommentBlog.class.getName(), write.getComponent().getClassName());
		// With no "cid", the title button comments on the status rather than replying to a
		// comment.
		assertNull(write.getStringExtra("cid"));

		tap(list, 24); // c0, the oldest
		CommentBlog reply = AppDriver.next(check);
		reply.findViewById(R.id.send_btn).performClick();
		AppDriver.waitFor("sent", reply::isFinishing);
		Comment sent = alice.getCommentsByMe().get(0);
		// Nothing was typed, so the text is just the reply prefix.
		assertEquals(check.getString(R.string.reply) + "@bob:", sent.getText());
		assertEquals("c0", sent.getReplyComment().getText());
	}

	/** Comments posted after the first page push the older ones down: "more" skips them. */
	@Test
	public void commentsOfStatusMoreSkipsTheOffsetOfNewComments() throws Exception {
		String sid = "" + aliceStatus();
		for (int i = 0; i < 25; i++) {
			bob.updateComment("c" + i, sid, null);
		}
		Intent intent = new Intent().putExtra("weiboId", Long.parseLong(sid));
		CheckComment check = AppDriver.start(CheckComment.class, intent);
		ListView list = (ListView) check.findViewById(R.id.comment_listview);
		AppDriver.waitFor("comments", () -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
		for (int i = 0; i < 3; i++) {
			bob.updateComment("new" + i, sid, null);
		}
		// The 3 new comments push c7, c6 and c5 onto a plain second page.
		tap(list, 20);
		AppDriver.waitFor("more", () -> list.getAdapter().getCount() > 21);
		// A plain page 2 (items 21 to 40 of the new order) would hold c7 to c0 and repeat c7, c6
		// and c5, giving 29 rows instead of 26.
		assertEquals(26, list.getAdapter().getCount());
		assertEquals("c0", ((CheckComment.CommentDetail) list.getAdapter().getItem(24)).comment);
	}
}
