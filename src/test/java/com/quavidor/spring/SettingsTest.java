/*
 * Drives the settings screen, SpringSetting, reached from HomeTab's menu, and checks that its
 * changes reach the home timeline, the repeating notification alarm and the notifications each
 * poll raises. Preference rows and dialog buttons are tapped as a user does, and the main looper
 * is idled so their handlers run. Tests that need HomeTab to reread settings build their own
 * HomeTab with an ActivityController and pause and resume it. Notification tests fire the alarm
 * HomeTab scheduled, deliver the broadcasts by hand to the manifest's receivers, and wait for
 * AlarmReceiver's threads to end before reading the NotificationManager shadow.
 */
package com.quavidor.spring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import com.quavidor.widget.AdvancedTextView;

import weibo4j.Weibo;

/** Settings: reached from the menu, changed as the user does, and followed by the lists. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * JUnit applies this AppDriver rule around each test method, including setUp.
	 */
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	@Before
	public void setUp() {
		// Resets AppDriver's state but not the static settings values, which tearDown restores.
		AppDriver.reset();
	}

	@After
	public void tearDown() {
		// the settings live in a static that AppDriver.reset keeps: back to the defaults for the lists
		WeiboConfig.getSettingValue().mWeiboFontSize = 15;
		WeiboConfig.getSettingValue().mAutoExtendPic = false;
	}

	/** The home tab's activity with its controller, so that it can be paused and resumed. */
	static ActivityController<HomeTab> homeTab(Spring spring) {
		// Switches the tab host to tab 0 and takes the intent of that tab's content.
		TabHost host = spring.getTabHost();
		host.setCurrentTab(0);
		Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		// Builds a separate HomeTab from that intent with its own controller, so a test can pause
		// and resume it, which makes the screen reread the settings.
		return Robolectric.buildActivity(HomeTab.class, intent).setup();
	}

	/** Opens the settings from the home tab's menu. */
	static SpringSetting openSettings(HomeTab home) {
		shadowOf(home).clickMenuItem(HomeTab.MENU_ID_SETTING);
		// AppDriver.next returns the activity that the menu item started.
		return AppDriver.next(home);
	}

	/** Taps the row of a preference. */
	static void tap(PreferenceActivity settings, String key) {
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity with the Preference object, since the adapter items are
			// the preferences themselves.
			if (adapter.getItem(i) == pref) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				// Idling lets the click's handler finish, such as saving a checkbox or showing a
				// dialog, before the caller checks the result.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Reached only when no row of the list holds the preference with that key.
		fail("no row " + key);
	}

	static AlertDialog dialogOf(PreferenceActivity settings, String key) {
		// getDialog returns the dialog only after the row has been tapped and the dialog shown, so
		// call tap first.
		return (AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog();
	}

	/** Hands the broadcasts sent so far to the manifest's receivers, a new instance each, as the system does. */
	public static void deliver() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Loops until nothing is left to deliver, because a receiver may send further broadcasts
		// while handling one.
		while (!shadowOf(app).getBroadcastIntents().isEmpty()) {
			// Copies the list before clearing it, so broadcasts sent during delivery are collected
			// for the next pass and not lost.
			List<Intent> sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
			shadowOf(app).clearBroadcastIntents();
			for (Intent intent : sent) {
				// Each receiver registered for the intent gets a new instance, and onReceive runs
				// directly on the test thread with the application as context.
				for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
					((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
				}
			}
		}
	}

	/** Whether a text view in the activity's window shows the text. */
	static boolean shows(View view, String text) {
		// Matches on contains, so a row holding more text still counts, and it returns at the
		// first match in a depth-first walk.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Fires the notification alarm that HomeTab armed; waits until its poll has been shown. */
	static NotificationManager fireNotifyAlarm(Activity home) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		// Firing the next scheduled alarm sends its PendingIntent, and deliver then runs
		// AlarmReceiver on it.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		deliver();
		AppDriver.waitFor("poll", () -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// The poll runs on threads whose class is nested in AlarmReceiver; the wait ends
				// once none of them is alive.
				if (t.getClass().getEnclosingClass() == AlarmReceiver.class && t.isAlive()) {
					return false;
				}
			}
			return true;
		});
		// Runs whatever those threads posted to the main looper, so the notifications are in place
		// before the manager is returned.
		ShadowLooper.idleMainLooper();
		return (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Opens the notification's page, as a tap on it does. */
	static Activity open(Notification n, Class<? extends Activity> page) {
		// Reads the intent stored in the notification's content PendingIntent, checks which screen
		// it targets and starts that screen with it.
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(page.getName(), intent.getComponent().getClassName());
		return AppDriver.start(page, intent);
	}

	static void waitShows(Activity a, String text) {
		// Searches the whole window, because the text may load into a list after the screen opens.
		AppDriver.waitFor(text, () -> shows(a.getWindow().getDecorView(), text));
	}

	@Test
	public void eachNewItemRaisesItsNotificationThatOpensItsPage() throws Exception {
		Weibo alice = AppDriver.client("alice", "secret");
		Weibo bob = AppDriver.client("bob", "pw");
		weibo4j.Status mine = alice.updateStatus("mine");
		// The signed-in user follows the other one, so the other user's new status reaches the
		// home timeline.
		alice.createFriendship(String.valueOf(bob.mUserSpID));
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		final ListView list = (ListView) home.findViewById(R.id.home_listview);
		AppDriver.waitFor("timeline", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		SpringSetting settings = openSettings(home);
		tap(settings, HomeTab.NOTIFY_CONTENT_KEY);
		AlertDialog dialog = dialogOf(settings, HomeTab.NOTIFY_CONTENT_KEY);
		ListView items = dialog.getListView();
		// Picks the first entry of the notify-content list and confirms it; the default leaves new
		// statuses untold, as the ringtone test shows.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		settings.finish();

		// These four actions raise five notifications: the new status, both as a home item and as
		// a mention, plus the comment, the direct message and the new follower.
		bob.updateStatus("hello @alice");
		bob.updateComment("nice", String.valueOf(mine.getId()), null);
		bob.sendDirectMessage("alice", "psst");
		bob.createFriendship(String.valueOf(alice.mUserSpID));
		List<Notification> shown = shadowOf(fireNotifyAlarm(home)).getAllNotifications();
		assertEquals(5, shown.size());

		// The home list does not show the new status yet; it appears after the first notification
		// opens Spring on its home tab.
		assertFalse(shows(home.getWindow().getDecorView(), "hello @alice"));
		assertEquals(0, ((Spring) open(shown.get(0), Spring.class)).getTabHost().getCurrentTab());
		waitShows(home, "hello @alice");
		waitShows(open(shown.get(1), InfoTab.class), "psst");
		waitShows(open(shown.get(2), InfoTab.class), "nice");
		waitShows(open(shown.get(3), InfoTab.class), "hello @alice");
		waitShows(open(shown.get(4), FansUser.class), "bob");
	}

	@Test
	public void changedFontSizeAndPicturesShowInTheTimeline() throws Exception {
		Weibo alice = AppDriver.client("alice", "secret");
		// Posts with the user's avatar file as the picture, so the timeline row has an image.
		alice.uploadStatus("a picture", new File(Weibo.DIR, "avatar-" + alice.mUserSpID + ".png"));
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		ActivityController<HomeTab> controller = homeTab(spring);
		HomeTab home = controller.get();
		final ListView list = (ListView) home.findViewById(R.id.home_listview);
		AppDriver.waitFor("timeline", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		View row = list.getChildAt(1);
		// By default rows use size 15 and show the small picture.
		assertEquals(15f, ((AdvancedTextView) row.findViewById(R.id.content)).getTextSize(), 0.01);
		assertEquals(View.VISIBLE, row.findViewById(R.id.smallpicture).getVisibility());

		SpringSetting settings = openSettings(home);
		tap(settings, HomeTab.AUTO_EXTEND_KEY);
		tap(settings, HomeTab.FONT_SIZE);
		AlertDialog dialog = dialogOf(settings, HomeTab.FONT_SIZE);
		((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(22);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		settings.finish();
		// Pausing and resuming HomeTab makes it reread the new settings.
		controller.pause().resume();

		AppDriver.waitFor("picture in the row", () -> ((AdvancedTextView) list.getChildAt(1)
				.findViewById(R.id.content)).getImageWidth() > 0);
		row = list.getChildAt(1);
		assertEquals(22f, ((AdvancedTextView) row.findViewById(R.id.content)).getTextSize(), 0.01);
		// With auto-extend on, the picture is drawn inside the text, and the small picture is
		// hidden but keeps its space.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.smallpicture).getVisibility());
	}

	@Test
	public void notifyContentAndRingtoneChooseWhatIsToldAndShownCountsStartAgain() throws Exception {
		Weibo alice = AppDriver.client("alice", "secret");
		Weibo bob = AppDriver.client("bob", "pw");
		weibo4j.Status mine = alice.updateStatus("mine");
		alice.createFriendship(String.valueOf(bob.mUserSpID));
		HomeTab home = AppDriver.tab(AppDriver.launchAndSignIn("alice", "secret"), HomeTab.class, 0);
		final ListView list = (ListView) home.findViewById(R.id.home_listview);
		AppDriver.waitFor("timeline", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

		SpringSetting settings = openSettings(home);
		// Tapping the ringtone row toggles it, and after that the comment notification carries
		// only DEFAULT_VIBRATE in its defaults.
		tap(settings, HomeTab.RINGTONE_NOTIFY_KEY);
		settings.finish();

		// by default new statuses are not told
		bob.updateStatus("news");
		bob.updateComment("nice", String.valueOf(mine.getId()), null);
		NotificationManager nm = fireNotifyAlarm(home);
		// Only the comment raises a notification, under the id UNREAD_ID + 2.
		assertEquals(1, shadowOf(nm).size());
		assertEquals(Notification.DEFAULT_VIBRATE, shadowOf(nm).getNotification(HomeTab.UNREAD_ID + 2).defaults);
		nm.cancelAll();
		// Once the notifications are cleared, the test waits until the service reports no unread
		// comments; the next poll then raises nothing.
		AppDriver.waitFor("count reset", () -> alice.getUnreadCount().getComments() == 0);
		assertEquals(0, shadowOf(fireNotifyAlarm(home)).size());
	}

	@Test
	public void notificationsOffStopTheAlarmAndANewIntervalArmsItOnReturn() throws Exception {
		ActivityController<HomeTab> controller = homeTab(AppDriver.launchAndSignIn("alice", "secret"));
		deliver(); // the sign-in reaches the widget provider, with no widget placed
		HomeTab home = controller.get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		// After sign-in, HomeTab's alarm repeats every 120000 ms.
		assertEquals(120000, alarms.peekNextScheduledAlarm().getIntervalMs());

		SpringSetting settings = openSettings(home);
		// The first tap turns automatic notification off and removes the alarm; the second turns
		// it back on at the same interval.
		tap(settings, HomeTab.AUTO_NOTIFY_KEY);
		assertNull(alarms.peekNextScheduledAlarm());
		tap(settings, HomeTab.AUTO_NOTIFY_KEY);
		assertEquals(120000, alarms.peekNextScheduledAlarm().getIntervalMs());

		tap(settings, HomeTab.VERIFY_SPACE_KEY);
		AlertDialog dialog = dialogOf(settings, HomeTab.VERIFY_SPACE_KEY);
		ListView items = dialog.getListView();
		// The entry at index 2 takes effect only when HomeTab resumes, after which the alarm
		// repeats every 300000 ms.
		items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
		ShadowLooper.idleMainLooper();
		settings.finish();
		controller.pause().resume();
		assertEquals(300000, alarms.peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void leavingMyStatusesKeepsTheNotifyAlarm() throws Exception {
		ActivityController<HomeTab> controller = homeTab(AppDriver.launchAndSignIn("alice", "secret"));
		deliver(); // the sign-in reaches the widget provider, with no widget placed
		HomeTab home = controller.get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		shadowOf(home).clickMenuItem(HomeTab.MENU_ID_MYWEIBO);
		controller.pause();
		// Opening "my statuses" starts a second HomeTab, which is set up while the first one is
		// paused.
		ActivityController<HomeTab> mine = Robolectric.buildActivity(HomeTab.class,
				shadowOf(home).getNextStartedActivity()).setup();
		AppDriver.waitFor("my statuses", () -> mine.get().findViewById(R.id.hometab_refresh_btn).getVisibility() == View.VISIBLE);
		// Destroying the second HomeTab must leave the alarm armed, as the check after the first
		// one resumes shows.
		mine.pause().stop().destroy();
		controller.resume();
		assertEquals(120000, alarms.peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void fontSizeDialogKeepsTheSizeOnCancelAndResetsTo15() throws Exception {
		HomeTab home = AppDriver.tab(AppDriver.launchAndSignIn("alice", "secret"), HomeTab.class, 0);
		SpringSetting settings = openSettings(home);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// The three rounds run side by side: moving to 25 and confirming stores 25; moving to 9
		// and cancelling keeps 25; pressing reset and confirming stores 15.
		int[] moves = { 25, 9, -1 };
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE };
		int[] stored = { 25, 25, 15 };
		for (int i = 0; i < 3; i++) {
			tap(settings, HomeTab.FONT_SIZE);
			AlertDialog dialog = dialogOf(settings, HomeTab.FONT_SIZE);
			SeekBar bar = (SeekBar) dialog.findViewById(R.id.seek_bar);
			// Each dialog opens at the stored size, and the first round falls back to 15 before
			// anything is stored.
			assertEquals(prefs.getInt(HomeTab.FONT_SIZE, 15), bar.getProgress());
			if (moves[i] < 0)
				dialog.findViewById(R.id.reset_font_size).performClick();
			else
				bar.setProgress(moves[i]);
			dialog.getButton(buttons[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(stored[i], prefs.getInt(HomeTab.FONT_SIZE, 15));
		}
	}
}
