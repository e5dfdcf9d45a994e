/*
 * Exercises the springwidgetprovider home-screen widget under Robolectric against the in-process
 * weibo4j service. setUp clears the service and the provider's static fields, posts two statuses
 * as bob and builds a widget host view. Each check reads the widget through widget(), which waits
 * for any RefreshThread to end, idles the main looper and reapplies the provider's last
 * RemoteViews to the host, so text() and click() act on current views. Tests sign in as alice, who
 * follows bob, then check the shown status, the "position/total" index, the activities the buttons
 * start and the alarm tagged WIDGETALARM_ACTION.
 */
package com.quavidor.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.quavidor.spring.AccountManage;
import com.quavidor.spring.AppDriver;
import com.quavidor.spring.FullScreenActivity;
import com.quavidor.spring.HomeTab;
import com.quavidor.spring.InfoTab;
import com.quavidor.spring.R;
import com.quavidor.spring.SettingsTest;
import com.quavidor.spring.Spring;
import com.quavidor.spring.WeiBoData;
import com.quavidor.spring.WeiboContent;
import com.quavidor.spring.WeiboInfo;
import com.quavidor.spring.WriteBlog;

import weibo4j.Weibo;

/** The home-screen widget, added as a launcher adds it, on the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The view the provider's RemoteViews are reapplied onto; one test swaps in a freshly inflated
	 * view, as a launcher would.
	 */
	private View host;
	/**
	 * Status ids rise, and timelines come newest first, so bob's posts show as "bob two" at 1/2
	 * and "bob one" at 2/2.
	 */
	private Weibo bob;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		resetProvider();
		bob = AppDriver.client("bob", "pw");
		bob.updateStatus("bob one");
		bob.updateStatus("bob two");
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		host = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(springwidgetprovider.class,
				R.layout.spring_appwidget));
	}

	@After
	public void tearDown() {
		// The wait comes before the reset, so a RefreshThread still running cannot write into the
		// statics after they are cleared and carry into the next test.
		AppDriver.waitFor("widget refresh", () -> !refreshing());
		resetProvider();
	}

	/** The provider keeps its state in statics, which outlive a test here. */
	private static void resetProvider() {
		springwidgetprovider.mContext = null;
		springwidgetprovider.mallwebinfo = new ArrayList<WeiboInfo>();
		springwidgetprovider.mViews = null;
		springwidgetprovider.mInfoNum = springwidgetprovider.mCurrentPos = 0;
		springwidgetprovider.mCurrentLoginUserID = 0;
		springwidgetprovider.mIsDownloadData = springwidgetprovider.mIsSetNotifyAlarm = false;
		springwidgetprovider.mIsDownloading = springwidgetprovider.mIsEnable = false;
		springwidgetprovider.mIsFirstWidget = springwidgetprovider.mIsLoggedIn = true;
	}

	private static boolean refreshing() {
		// Looks at every live thread; a RefreshThread that has finished no longer counts, and with
		// none alive this returns false.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof springwidgetprovider.RefreshThread && t.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The widget as the launcher shows it: Robolectric drops updates sent by provider name, so the
	 * provider's last views are applied to the host view, as the launcher reapplies them.
	 */
	private View widget() throws Exception {
		SettingsTest.deliver();
		AppDriver.waitFor("widget refresh", () -> !refreshing());
		ShadowLooper.idleMainLooper();
		// This needs mViews to be set, so the provider must have built its views at least once
		// since resetProvider nulled them.
		springwidgetprovider.mViews.reapply(app, host);
		return host;
	}

	private String text(int id) throws Exception {
		return ((TextView) widget().findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		widget().findViewById(id).performClick();
		// Delivering again after the click lets the click's effect be handled before the next
		// read.
		SettingsTest.deliver();
	}

	/** Signs in as alice, who follows bob; waits until the widget shows the timeline. */
	private Spring signIn() throws Exception {
		// Following is set up first so alice's timeline holds bob's statuses; createFriendship
		// throws if alice already follows bob, which the per-test reset prevents.
		AppDriver.client("alice", "secret").createFriendship(String.valueOf(bob.mUserSpID));
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		// The index reads "n/total" once the timeline is loaded, so the "/" marks that first load.
		AppDriver.waitFor("widget timeline", () -> text(R.id.index).contains("/"));
		return spring;
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void offersLoginThenShowsAndPagesTheTimeline() throws Exception {
		assertEquals(View.VISIBLE, widget().findViewById(R.id.logoin).getVisibility());
		click(R.id.logoin);
		assertEquals(FullScreenActivity.class.getName(), started().getComponent().getClassName());

		signIn();
		assertEquals(View.GONE, widget().findViewById(R.id.logoin).getVisibility());
		assertEquals("1/2", text(R.id.index));
		assertEquals("bob two", text(R.id.myword));
		// Going forward from 1/2 shows the older status; going forward from 2/2 wraps back to 1/2,
		// and going back from 1/2 wraps to 2/2.
		click(R.id.next);
		assertEquals("bob one", text(R.id.myword));
		click(R.id.next);
		assertEquals("1/2", text(R.id.index));
		click(R.id.previous);
		assertEquals("2/2", text(R.id.index));
	}

	@Test
	public void buttonsOpenTheStatusAndTheAppsScreens() throws Exception {
		Spring spring = signIn();
		final ListView list = (ListView) AppDriver.tab(spring, HomeTab.class, 0).findViewById(R.id.home_listview);
		AppDriver.waitFor("timeline", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// Clears the activities started during sign-in, so started() returns only those the widget
		// buttons start.
		shadowOf(app).clearNextStartedActivities();

		click(R.id.contentcopywidget);
		assertEquals(WeiboContent.class.getName(), started().getComponent().getClassName());
		assertEquals("bob two", WeiBoData.mShowWeiboContent.mContent);
		int[] buttons = { R.id.atme, R.id.messagebubble, R.id.message };
		for (int i = 0; i < 3; i++) {
			click(buttons[i]);
			Intent intent = started();
			assertEquals(InfoTab.class.getName(), intent.getComponent().getClassName());
			// The buttons map in order to the at-me, comment and message pages; -1 comes back when
			// the extra is missing, so the check fails then.
			assertEquals(new int[] { InfoTab.PAGE_AT_ME, InfoTab.PAGE_COMMENT, InfoTab.PAGE_MESSAGE }[i],
					intent.getIntExtra(InfoTab.EXTRA_LOAD_PAGE, -1));
		}
		click(R.id.write);
		assertEquals(WriteBlog.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void refreshesOnItsButtonAndOnItsAlarm() throws Exception {
		signIn();
		bob.updateStatus("bob three");
		// After the refresh the newest status, "bob three", sits at position 1 of 3.
		click(R.id.refresh_btn);
		assertEquals("bob three", text(R.id.myword));
		assertEquals("1/3", text(R.id.index));

		bob.updateStatus("bob four");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Firing the widget alarm refreshes the widget just as the button does.
		alarms.fireAlarm(widgetAlarm(alarms));
		assertEquals("bob four", text(R.id.myword));
	}

	@Test
	public void buttonsStillWorkAfterARefreshWhenTheLauncherBuildsTheWidgetAnew() throws Exception {
		signIn();
		click(R.id.refresh_btn);
		// apply with a null parent inflates a new view, so the click must work on views the
		// provider did not reapply onto.
		host = springwidgetprovider.mViews.apply(app, null);
		click(R.id.next);
		assertEquals("bob one", text(R.id.myword));
	}

	@Test
	public void theTimerKeepsTheIntervalChosenInTheSettings() throws Exception {
		// The interval is kept as a String of seconds: "300" becomes 300 * 1000 ms, that is 5 * 60
		// * 1000.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(HomeTab.VERIFY_SPACE_KEY, "300").commit();
		signIn();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(5 * 60 * 1000, widgetAlarm(alarms).getIntervalMs());
	}

	@Test
	public void removingTheLastAccountOffersLoginAndStopsTheTimer() throws Exception {
		removeTheAccount(signIn());
		assertEquals(View.VISIBLE, widget().findViewById(R.id.logoin).getVisibility());
		assertEquals("0/0", text(R.id.index));
		assertEquals(View.GONE, widget().findViewById(R.id.widgetweibocontent).getVisibility());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// One more alarm tick after the removal lets the provider stop its timer; afterwards no
		// alarm carries the widget action.
		alarms.fireAlarm(widgetAlarm(alarms));
		widget();
		assertNull(widgetAlarm(alarms));
	}

	@Test
	public void anotherAccountSignedInAfterTheLastWasRemovedSeesNoneOfItsTimeline() throws Exception {
		removeTheAccount(signIn());
		widget();
		// carol follows no one and has posted nothing, so the widget's status area stays hidden.
		AppDriver.launchAndSignIn("carol", "pw");
		assertEquals(View.GONE, widget().findViewById(R.id.widgetweibocontent).getVisibility());
	}

	@Test
	public void aWidePictureShowsInATimelineRowWhereTheDecimalSeparatorIsAComma() throws Exception {
		Locale locale = Locale.getDefault();
		// Germany's locale writes decimals with a comma; the finally block restores the old locale
		// so later tests keep it.
		Locale.setDefault(Locale.GERMANY);
		try {
			File pic = File.createTempFile("pic", ".png");
			// 80x60 is wider than tall.
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
					new FileOutputStream(pic));
			bob.uploadStatus("bob picture", pic);
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(HomeTab.AUTO_EXTEND_KEY, true).commit();
			final ListView list = (ListView) AppDriver.tab(signIn(), HomeTab.class, 0).findViewById(R.id.home_listview);
			// The first row after the list headers holds bob's picture status; a height above 0
			// means its image was measured and laid out.
			AppDriver.waitFor("picture", () -> list.getChildCount() > list.getHeaderViewsCount()
					&& ((AdvancedTextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.content))
							.getImageHeight() > 0);
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Deletes the only account on the account screen, through its context menu. */
	private static void removeTheAccount(Spring spring) {
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		shadowOf(home).clickMenuItem(HomeTab.MENU_ID_ACCOUNT);
		AccountManage accounts = AppDriver.next(home);
		ListView list = (ListView) accounts.findViewById(R.id.accout_list);
		// Idling the looper lets the list lay out its rows, so getChildAt(0) returns the account
		// row and not null.
		ShadowLooper.idleMainLooper();
		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// This helper relies on the context menu item at position 1 to delete the account.
		menu.getListView().performItemClick(null, 1, 1);
	}

	private static ShadowAlarmManager.ScheduledAlarm widgetAlarm(ShadowAlarmManager alarms) {
		// Matches by the action of the PendingIntent each alarm saved; returns the first match, or
		// null when no widget alarm is scheduled.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (springwidgetprovider.WIDGETALARM_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}
}
