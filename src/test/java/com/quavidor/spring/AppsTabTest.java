/*
 * Drives the apps tab under Robolectric as a user would. Each test signs alice in through
 * AppDriver and seeds the service through separate client sessions for alice and other accounts.
 * It then taps buttons and reads the screens that result. Helpers read the chart's bars by
 * reflection, tap through the view dialog and list topic rows, so that most checks compare short
 * strings. The service lock rule keeps the app's worker threads in step with the main looper, and
 * every wait goes through AppDriver.waitFor.
 */
package com.quavidor.spring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.spreadcomm.BarChartDemo.org.achartengine.GraphicalView;
import com.spreadcomm.BarChartDemo.org.achartengine.chart.BarChart;
import com.spreadcomm.BarChartDemo.org.achartengine.model.XYMultipleSeriesDataset;
import com.spreadcomm.BarChartDemo.org.achartengine.model.XYSeries;
import com.spreadcomm.BarChartDemo.org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import weibo4j.Status;
import weibo4j.Weibo;

/** The apps tab (FilterTab): counting charts, the square menu, topics. */
@RunWith(RobolectricTestRunner.class)
public class AppsTabTest {
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	private Spring spring;
	private Weibo alice;

	@Before
	public void setUp() throws Exception {
		// Must run before launch: it clears static app state left behind by the previous test.
		AppDriver.reset();
		// the timelines CountResultActivity caches by user id outlive a test (ids restart with the store)
		CountResultActivity.mUserWeiboMap = null;
		spring = AppDriver.launchAndSignIn("alice", "secret");
		// A second session on alice's account posts and follows for her without going through the
		// screens.
		alice = AppDriver.client("alice", "secret");
		// Drops the intents that launch and sign-in started, so next() sees only what the test
		// itself starts.
		shadowOf(spring).clearNextStartedActivities();
	}

	private FilterTab appsTab() {
		return AppDriver.tab(spring, FilterTab.class, 3);
	}

	/** The count screen, once its load (posted with a delay) has run: the chart, or a toast. */
	private static CountResultActivity counted(CountResultActivity count) {
		// Moves the main looper's clock ahead 200 ms so the delayed load runs. Any toast counts as
		// done, so a test that expects a second toast resets ShadowToast first.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		AppDriver.waitFor("count", () -> ((ViewGroup) count.findViewById(R.id.view_layout)).getChildCount() > 0
				|| ShadowToast.getTextOfLatestToast() != null);
		return count;
	}

	private static Object chart(CountResultActivity count, String field) throws Exception {
		View view = ((ViewGroup) count.findViewById(R.id.view_layout)).getChildAt(0);
		assertNotNull("no chart", view);
		// GraphicalView keeps its chart in the private mChart, and BarChart keeps its dataset and
		// renderer in private fields; renaming any of them breaks this helper.
		Field f = GraphicalView.class.getDeclaredField("mChart");
		f.setAccessible(true);
		Field g = BarChart.class.getDeclaredField(field);
		g.setAccessible(true);
		return g.get(f.get(view));
	}

	/** The bars of the chart as "label=value ...", the label being the text label at the bar's x. */
	private static String bars(CountResultActivity count) throws Exception {
		XYSeries series = ((XYMultipleSeriesDataset) chart(count, "mDataset")).getSeriesAt(0);
		XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) chart(count, "mRenderer");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < series.getItemCount(); i++) {
			// Each bar prints as the renderer's text label for its x value, then '=', then its y
			// value cut to an int.
			b.append(i == 0 ? "" : " ").append(renderer.getTextLabels().get(series.getX(i))).append('=')
					.append((int) series.getY(i));
		}
		return b.toString();
	}

	/** Taps "view" and picks a row of its dialog; returns what it started, or null. */
	private static Intent view(CountResultActivity count, int row) {
		count.findViewById(R.id.btn_view).performClick();
		// Clicks the dialog row by position and id, then takes the next started intent, which is
		// null if the row started nothing.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
		return shadowOf(count).getNextStartedActivity();
	}

	@Test
	public void commentCountChartsTopTenStatusesAndViewsOne() throws Exception {
		Weibo bob = AppDriver.client("bob", "pw");
		// Eleven statuses, so the top ten must leave one out; the comments below give status 5
		// three, status 2 two and status 9 one, which are the first three bars, and every other
		// rank is 0.
		Status[] s = new Status[11];
		for (int i = 0; i < s.length; i++) {
			s[i] = alice.updateStatus("status " + i);
		}
		for (int i = 0; i < 3; i++) {
			bob.updateComment("c" + i, s[5].getId() + "", null);
		}
		bob.updateComment("a", s[2].getId() + "", null);
		bob.updateComment("b", s[2].getId() + "", null);
		bob.updateComment("c", s[9].getId() + "", null);

		FilterTab tab = appsTab();
		tab.findViewById(R.id.btn_count_comment).performClick();
		SelectUserActivity select = AppDriver.next(tab);
		select.findViewById(R.id.btn_start_count).performClick();
		CountResultActivity count = counted(AppDriver.next(select));
		assertEquals("我 评论最多的微博", ((TextView) count.findViewById(R.id.chart_lable)).getText().toString());
		assertEquals("第1名=3 第2名=2 第3名=1 第4名=0 第5名=0 第6名=0 第7名=0 第8名=0 第9名=0 第10名=0", bars(count));

		// Row 0 is the top rank, status 5.
		WeiboContent content = AppDriver.start(WeiboContent.class, view(count, 0));
		assertEquals("status 5", ((TextView) content.findViewById(R.id.myword)).getText().toString());
	}

	@Test
	public void forwardCountOfAFriendChartsTheirStatuses() throws Exception {
		Weibo bob = AppDriver.client("bob", "pw");
		Weibo carol = AppDriver.client("carol", "pw");
		Status b1 = bob.updateStatus("b1"), b2 = bob.updateStatus("b2");
		alice.updateStatus("mine");
		// b2 is reposted twice (carol, alice) and b1 once; alice's own status is not bob's, so
		// bob's chart has two bars, 2 then 1.
		carol.repost(b1.getId() + "", "r1");
		carol.repost(b2.getId() + "", "r2");
		alice.repost(b2.getId() + "", "r3");
		alice.createFriendship(bob.mUserSpID + "");
		alice.createFriendship(carol.mUserSpID + "");

		FilterTab tab = appsTab();
		tab.findViewById(R.id.btn_count_forward).performClick();
		SelectUserActivity select = AppDriver.next(tab);
		select.findViewById(R.id.btn_select_user).performClick();
		ListView names = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ListViewName);
		// Three rows apart from the footer: "我" first, then the two friends in an order the test
		// does not fix, hence bobRow.
		AppDriver.waitFor("friends", () -> names.getCount() - names.getFooterViewsCount() == 3);
		assertEquals("我", names.getItemAtPosition(0));
		int bobRow = "bob".equals(names.getItemAtPosition(1)) ? 1 : 2;
		names.performItemClick(null, bobRow, bobRow);
		assertEquals("bob", ((TextView) select.findViewById(R.id.btn_select_user)).getText().toString());
		select.findViewById(R.id.btn_start_count).performClick();

		CountResultActivity count = counted(AppDriver.next(select));
		assertEquals("bob 转发最多的微博", ((TextView) count.findViewById(R.id.chart_lable)).getText().toString());
		assertEquals("第1名=2 第2名=1", bars(count));
		// the dialog offers ten ranks; a rank with no status opens nothing
		assertNull(view(count, 5));
		// Rank 2 is b1; the test reads it from WeiBoData.mShowWeiboContent rather than from the
		// started intent.
		view(count, 1);
		assertEquals("b1", WeiBoData.mShowWeiboContent.mContent);
	}

	@Test
	public void fansCountChartsFriendsViewsOneAndSendsTheChart() throws Exception {
		long bob = AppDriver.register("bob", "pw"), carol = AppDriver.register("carol", "pw");
		long dave = AppDriver.register("dave", "pw");
		// Follows among alice's friends: carol is followed by alice, bob and dave (3), dave by
		// alice and bob (2), bob only by alice (1), which gives the order carol, dave, bob.
		for (long friend : new long[] { bob, carol, dave }) {
			alice.createFriendship(friend + "");
		}
		AppDriver.client("bob", "pw").createFriendship(carol + "");
		AppDriver.client("bob", "pw").createFriendship(dave + "");
		AppDriver.client("dave", "pw").createFriendship(carol + "");

		FilterTab tab = appsTab();
		tab.findViewById(R.id.btn_count_fans).performClick();
		CountResultActivity count = counted(AppDriver.next(tab));
		assertEquals("carol=3 dave=2 bob=1", bars(count));

		// The top row opens carol's profile, passed by user id.
		Intent user = view(count, 0);
		assertEquals(UserInfo.class.getName(), user.getComponent().getClassName());
		assertEquals(carol, user.getLongExtra("userId", 0));

		// Sending shares the chart as a picture file, with text that names the users in rank
		// order.
		count.findViewById(R.id.btn_send_blog).performClick();
		Intent send = shadowOf(count).getNextStartedActivity();
		assertEquals("最热微博统计：alice 关注的人中粉丝最多的 @carol @dave @bob", send.getStringExtra(Intent.EXTRA_TEXT));
		File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(picture.length() > 0);
		WriteBlog write = AppDriver.start(WriteBlog.class, send);
		assertEquals(View.VISIBLE, write.findViewById(R.id.img_thumbnail).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theChartIsSentAgainOnASecondTap() throws Exception {
		alice.createFriendship(AppDriver.register("bob", "pw") + "");
		FilterTab tab = appsTab();
		tab.findViewById(R.id.btn_count_fans).performClick();
		CountResultActivity count = counted(AppDriver.next(tab));
		// Each round deletes the picture, so the second tap must write the file again for delete
		// to return true.
		for (int i = 0; i < 2; i++) {
			count.findViewById(R.id.btn_send_blog).performClick();
			Intent send = shadowOf(count).getNextStartedActivity();
			assertEquals(WriteBlog.class.getName(), send.getComponent().getClassName());
			File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			assertTrue(picture.delete());
		}
	}

	@Test
	public void countsWithNothingToChartSayWhyAndOfferNothing() throws Exception {
		// With no friends and no statuses, both counts end in a toast, and then view and send do
		// nothing: no dialog opens and no activity starts.
		FilterTab tab = appsTab();
		tab.findViewById(R.id.btn_count_fans).performClick();
		counted(AppDriver.next(tab));
		assertEquals("您还没有关注任何人", ShadowToast.getTextOfLatestToast());

		// Cleared so that counted() waits for the second toast and not the one already shown.
		ShadowToast.reset();
		tab.findViewById(R.id.btn_count_comment).performClick();
		SelectUserActivity select = AppDriver.next(tab);
		select.findViewById(R.id.btn_start_count).performClick();
		CountResultActivity count = counted(AppDriver.next(select));
		assertEquals("我还没有发表微博", ShadowToast.getTextOfLatestToast());
		count.findViewById(R.id.btn_view).performClick();
		count.findViewById(R.id.btn_send_blog).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(count).getNextStartedActivity());
	}

	@Test
	public void squareRowsOpenTheirScreens() {
		FilterTab tab = appsTab();
		tab.findViewById(R.id.btn_weibo_squre).performClick();
		SqureMain square = AppDriver.next(tab);
		ListView rows = (ListView) square.findViewById(R.id.main_listview);
		String[] opened = new String[4];
		// Taps each of the four square rows and records its label, the target's short class name
		// and its extras sorted by key, so one array comparison checks them all.
		for (int i = 0; i < 4; i++) {
			rows.performItemClick(null, i, i);
			Intent intent = shadowOf(square).getNextStartedActivity();
			opened[i] = rows.getItemAtPosition(i) + ": " + intent.getComponent().getShortClassName();
			for (String key : new TreeSet<String>(intent.getExtras().keySet())) {
				opened[i] += " " + key + "=" + intent.getExtras().get(key);
			}
		}
		// The people rows pass the current user's id, read from the signed-in instance.
		long me = WeiboConfig.GetWeiboInstance().mUserSpID;
		assertArrayEquals(new String[] {
				"随便看看: .HomeTab weiboType=" + WeiboConfig.WEIBO_TYPE.GLANCE_OVER.getValue(),
				"热门话题: .TrendsPage trends_type=" + TrendsPage.TRENDS_TYPE_PUBLIC,
				"名人堂: .FansUser user_id=" + me + " user_type=hot_users",
				"猜你喜欢: .FansUser user_id=" + me + " user_type=guess_your_like" }, opened);
	}

	/** The topic list once loaded: its rows after the refresh header. */
	private static String rows(TrendsPage page) {
		ListView list = (ListView) page.findViewById(R.id.trends_listview);
		// Row 0 is the refresh header, so a loaded list has more than one row and topic names
		// start at row 1.
		AppDriver.waitFor("topics", () -> list.getAdapter() != null && list.getCount() > 1);
		StringBuilder b = new StringBuilder();
		for (int i = 1; i < list.getCount(); i++) {
			b.append(i == 1 ? "" : " ").append(((TrendsPage.TrendInfo) list.getItemAtPosition(i)).getName());
		}
		return b.toString();
	}

	/** Taps a topic row; checks that it opens HomeTab's topic timeline, and returns the topic's id. */
	private static long openTopic(TrendsPage page, int row, String topic) {
		((ListView) page.findViewById(R.id.trends_listview)).performItemClick(null, row, row);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(HomeTab.class.getName(), intent.getComponent().getClassName());
		assertEquals(WeiboConfig.WEIBO_TYPE.TRENDS.getValue(), intent.getIntExtra("weiboType", 0));
		// The topic name reaches HomeTab through the shared WeiboData field, not through the
		// intent.
		assertEquals(topic, WeiboConfig.getWeiboData().mTrendString);
		// -1 when the intent carries no trend_id.
		return intent.getLongExtra("trend_id", -1);
	}

	@Test
	public void myTopicsFromProfileOpenTheTopicTimeline() throws Exception {
		alice.addFocusTrend("sun");
		long rain = alice.addFocusTrend("rain");
		DataTab data = AppDriver.tab(spring, DataTab.class, 2);
		data.findViewById(R.id.data_topic).performClick();
		TrendsPage page = AppDriver.next(data);
		assertEquals("话题", ((TextView) page.findViewById(R.id.trends_list_title)).getText().toString());
		// The profile's topic list shows followed topics in the order they were added.
		assertEquals("#sun# #rain#", rows(page));
		assertEquals(rain, openTopic(page, 2, "rain"));
	}

	@Test
	public void hotTopicsFromSquareOpenTheTopicTimeline() throws Exception {
		Weibo bob = AppDriver.client("bob", "pw");
		// sun appears in three statuses and rain in two, so the hot list puts sun first; alice
		// follows only sun.
		bob.updateStatus("#sun# again");
		bob.updateStatus("#rain# and #sun#");
		alice.updateStatus("#rain# here");
		alice.updateStatus("#sun# here");
		long sun = alice.addFocusTrend("sun");
		FilterTab tab = appsTab();
		tab.findViewById(R.id.btn_weibo_squre).performClick();
		SqureMain square = AppDriver.next(tab);
		((ListView) square.findViewById(R.id.main_listview)).performItemClick(null, 1, 1);
		TrendsPage page = AppDriver.next(square);
		assertEquals("热门话题", ((TextView) page.findViewById(R.id.trends_list_title)).getText().toString());
		assertEquals("#sun# #rain#", rows(page));
		assertEquals(sun, openTopic(page, 1, "sun"));
		// A hot topic that alice does not follow opens with trend id 0.
		assertEquals(0, openTopic(page, 2, "rain"));
	}

	@Test
	public void topicListHeaderRowRefreshes() throws Exception {
		alice.addFocusTrend("sun");
		Intent intent = new Intent(spring, TrendsPage.class).putExtra("trends_type", TrendsPage.TRENDS_TYPE_MY);
		TrendsPage page = AppDriver.start(TrendsPage.class, intent);
		assertEquals("#sun#", rows(page));
		// rain is followed after the first load, so only a refresh can show it.
		alice.addFocusTrend("rain");
		((ListView) page.findViewById(R.id.trends_listview)).performItemClick(null, 0, 0);
		// The header row starts nothing; the tap reloads the list instead.
		assertNull(shadowOf(page).getNextStartedActivity());
		AppDriver.waitFor("refresh", () -> ((ListView) page.findViewById(R.id.trends_listview)).getCount() == 3);
		assertEquals("#sun# #rain#", rows(page));
	}

	@Test
	public void appsMenuOpensAccountsAndSettingsAndExits() {
		FilterTab tab = appsTab();
		RoboMenu menu = new RoboMenu(tab);
		tab.onCreateOptionsMenu(menu);
		// Three items, in the order: accounts, settings, exit.
		assertEquals(3, menu.size());
		tab.onOptionsItemSelected(menu.getItem(0));
		assertEquals(AccountManage.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		tab.onOptionsItemSelected(menu.getItem(1));
		assertEquals(SpringSetting.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
		tab.onOptionsItemSelected(menu.getItem(2));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", shadowOf(exit).getTitle().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The tab finishes only once the looper runs the confirm button's handler.
		ShadowLooper.idleMainLooper();
		assertTrue(tab.isFinishing());
	}
}
