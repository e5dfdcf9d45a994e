/*
 * Robolectric tests that drive the app from the launcher: the splash screen, the Login screen
 * opened for a result, the tabs of the Spring activity, the account-management screen and a
 * restart with no network. Static helpers read what the home list and the profile tab show, and
 * pick options-menu items by their title. The add helper completes the Login round trip by passing
 * Login's result back to the caller with receiveResult. Each test runs under the serviceLock rule
 * and after AppDriver.reset. The WeiboConfig statics carry client and account state between
 * screens, and WeiboConfig.ResetInstance is how a test stands in for a new process.
 */
package com.quavidor.spring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.quavidor.widget.springwidgetprovider;

/** Start, sign-in, accounts and the offline cache, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The rule AppDriver.serviceLock supplies wraps every test method in this class.
	 */
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	@Before
	public void setUp() {
		// Runs before every test, so each test starts from AppDriver's reset state and not from
		// what an earlier test left.
		AppDriver.reset();
	}

	/** The statuses that the home list shows. */
	static List<String> shown(HomeTab home) {
		// Only WeiboInfo items are collected, in list order; adapter rows of any other type are
		// skipped, so the result holds status texts alone.
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = ((ListView) home.findViewById(R.id.home_listview)).getAdapter();
		// A null adapter, meaning the list is not filled yet, gives an empty list instead of a
		// NullPointerException, so waitShown can check before loading ends.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof WeiboInfo)
				texts.add(((WeiboInfo) adapter.getItem(i)).mContent);
		}
		return texts;
	}

	static void waitShown(HomeTab home, String text) {
		// The text doubles as the wait label, and the condition reads the list again on each
		// check, so later adapter changes are seen.
		AppDriver.waitFor(text, () -> shown(home).contains(text));
	}

	/** Picks the item of that title from the screen's options menu. */
	static void menu(Activity activity, int title) {
		// A fresh RoboMenu, filled by the activity's own onCreateOptionsMenu, stands in for the
		// real menu, so no menu needs to be opened through the UI.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The match is on the resolved string of the title resource, and the first matching
			// item wins because the loop returns there.
			if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
				activity.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		}
		// Reached only when no item matched, failing the test with the missing title.
		fail("no menu item " + activity.getString(title));
	}

	/** The add button of AccountManage, signing in on the Login screen it opens. */
	static void add(AccountManage accounts, String name, String password) {
		accounts.findViewById(R.id.add_accout_button).performClick();
		// The add button starts Login for a result; the captured intent is used to build that
		// Login screen.
		Intent intent = shadowOf(accounts).getNextStartedActivityForResult().intent;
		Login login = AppDriver.start(Login.class, intent);
		AppDriver.signIn(login, name, password);
		// Handing Login's result code and intent back through receiveResult is the step that lets
		// AccountManage act on the new account; without it the sign-in would never reach the
		// account list.
		shadowOf(accounts).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	static ListView rows(AccountManage accounts) {
		ListView list = (ListView) accounts.findViewById(R.id.accout_list);
		// The list is laid out at a fixed 320 by 1000 so that it creates its child views; without
		// a layout getChildAt returns null, and remove and the row clicks would have nothing to
		// press.
		list.layout(0, 0, 320, 1000);
		return list;
	}

	/** Long-presses the account row and picks Delete. */
	static void remove(AccountManage accounts, int position) {
		ListView list = rows(accounts);
		// The context menu appears as an AlertDialog, and item index 1 is taken to be Delete, so
		// reordering that menu would break this helper.
		list.showContextMenuForChild(list.getChildAt(position));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
	}

	/** Waits for the cache writes that the app has queued. */
	static void saved() throws Exception {
		// An empty task is submitted to WeiboConfig.exec and its Future is awaited. If that
		// executor runs its tasks one at a time in order, the wait covers every write queued
		// before it.
		WeiboConfig.exec.submit(() -> { }).get();
	}

	static String name(DataTab data) {
		return ((TextView) data.findViewById(R.id.data_user_name)).getText().toString();
	}

	static String active() {
		// Accout is an inner class, so it is created through an AccoutPersist instance;
		// getActiveAccout is given that object to fill, and its name is read afterwards.
		AccoutPersist.Accout accout = new AccoutPersist().new Accout();
		WeiboConfig.getAccoutPersist().getActiveAccout(RuntimeEnvironment.getApplication(), accout);
		return accout.name;
	}

	/** Back on the splash screen leaves the app: the main screen does not open two seconds later. */
	@Test
	public void backOnTheSplashOpensNothingLater() {
		// setup runs create, start and resume, so the splash has already scheduled its next step
		// before back is pressed.
		ActivityController<FullScreenActivity> splash = Robolectric.buildActivity(FullScreenActivity.class).setup();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		// The main looper is advanced by two seconds so that any delayed post from the splash gets
		// its chance to run; the assertion then expects no activity to have been started.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void newUserSignsInPostsFromWriteButtonAndSeesIt() throws Exception {
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		assertEquals("alice", active());
		assertTrue(WeiboConfig.GetWeiboInstance().isAuthentication());
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		View refresh = home.findViewById(R.id.hometab_refresh_btn);
		// The refresh button becoming visible is used as the signal that the first timeline load
		// has ended.
		AppDriver.waitFor("timeline", () -> refresh.getVisibility() == View.VISIBLE); // loaded, empty

		home.findViewById(R.id.writeblog_btn).performClick();
		WriteBlog write = AppDriver.next(home);
		((EditText) write.findViewById(R.id.blog_content)).setText("my first status");
		write.findViewById(R.id.send_btn).performClick();
		// isFinishing turning true marks that the send completed and WriteBlog closed; only after
		// that is the timeline refreshed, so the new status can be in the reload.
		AppDriver.waitFor("sent", write::isFinishing);
		refresh.performClick();
		waitShown(home, "my first status");
	}

	@Test
	public void loginRefusesEmptyFieldAndWrongPasswordAndBackLeavesTheApp() throws Exception {
		AppDriver.register("alice", "secret");
		Spring spring = AppDriver.launch();
		Intent intent = shadowOf(spring).getNextStartedActivityForResult().intent;
		Login login = AppDriver.start(Login.class, intent);
		// An empty password is refused with the input-null toast, and a wrong one with the
		// password-error toast, while Login stays open.
		AppDriver.signIn(login, "alice", "");
		assertEquals(login.getString(R.string.login_input_null), ShadowToast.getTextOfLatestToast());
		AppDriver.signIn(login, "alice", "wrong");
		assertEquals(login.getString(R.string.login_password_error), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// Neither refused attempt may store an account, so the persisted user list stays empty.
		assertEquals(0, WeiboConfig.getAccoutPersist().getAllUser(login).size());

		// Delivering RESULT_CANCELED for the Login request models pressing back on Login; Spring
		// must then finish instead of staying open with no user.
		shadowOf(spring).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertTrue(spring.isFinishing());
	}

	@Test
	public void secondAccountIsAddedSwitchedToAndListsReload() throws Exception {
		// Bob's status is posted before Alice signs in, so it is already on the service when the
		// account switch reloads; its @bob mention is what later puts it in bob's @me list.
		AppDriver.client("bob", "pw").updateStatus("bob news @bob");
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		AppDriver.client("alice", "secret").updateStatus("alice news");
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		waitShown(home, "alice news");
		spring.getTabHost().setCurrentTab(1); // the info tab, kept to pause and resume it
		// The info tab's content is built as its own ActivityController from the tab spec's
		// intent, so the test can drive that activity's pause and resume.
		ActivityController<InfoTab> infoTab = Robolectric.buildActivity(InfoTab.class,
				shadowOf(shadowOf(spring.getTabHost()).getCurrentTabSpec()).getContentAsIntent()).setup();
		InfoTab info = infoTab.get();
		DataTab data = AppDriver.tab(spring, DataTab.class, 2);
		AppDriver.waitFor("alice profile", () -> name(data).equals("alice"));

		menu(data, R.string.accouts);
		AccountManage accounts = AppDriver.next(data);
		add(accounts, "bob", "pw");
		assertEquals("bob", active());
		assertEquals(2, rows(accounts).getAdapter().getCount());
		waitShown(home, "bob news @bob");
		assertFalse(shown(home).contains("alice news"));
		AppDriver.waitFor("bob profile", () -> name(data).equals("bob"));
		infoTab.pause().resume(); // the user opens the tab
		ListView atMe = (ListView) info.findViewById(R.id.info_content_listview);
		// Items are read from position 1 and the count must be above 2, so rows that are not
		// statuses are counted too; the first status expected is bob's mention.
		AppDriver.waitFor("bob's @me", () -> atMe.getAdapter() != null && atMe.getAdapter().getCount() > 2
				&& ((WeiboInfo) atMe.getAdapter().getItem(1)).mContent.equals("bob news @bob"));

		// Clicking row 0, alice's account, switches back to her, and the home list must reload her
		// timeline.
		rows(accounts).performItemClick(rows(accounts).getChildAt(0), 0, 0);
		assertEquals("alice", active());
		waitShown(home, "alice news");
	}

	@Test
	public void removingTheActiveAccountSwitchesAndRemovingTheLastClearsTheWidget() throws Exception {
		AppDriver.client("bob", "pw").updateStatus("bob news");
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		AppDriver.client("alice", "secret").updateStatus("alice news");
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		waitShown(home, "alice news");
		menu(home, R.string.accouts);
		AccountManage accounts = AppDriver.next(home);
		add(accounts, "bob", "pw");
		waitShown(home, "bob news");

		// Row 1 is bob, the account made active by the add; removing it makes alice active again
		// and leaves one row.
		remove(accounts, 1);
		assertEquals("alice", active());
		assertEquals(1, rows(accounts).getAdapter().getCount());
		waitShown(home, "alice news");

		// Removing the last account must leave the client unauthenticated and end with a broadcast
		// of the widget provider's DELETE_ALL_USER action.
		remove(accounts, 0);
		assertEquals(0, rows(accounts).getAdapter().getCount());
		assertFalse(WeiboConfig.GetWeiboInstance().isAuthentication());
		// Only the newest broadcast is checked, so broadcasts sent earlier in the test do not
		// affect the result.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(springwidgetprovider.DELETE_ALL_USER, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void offlineStartShowsTheCachedTimelineOfTheActiveAccountOnly() throws Exception {
		AppDriver.client("bob", "pw").updateStatus("bob news");
		Spring spring = AppDriver.launchAndSignIn("alice", "secret");
		AppDriver.client("alice", "secret").updateStatus("alice news");
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		waitShown(home, "alice news");
		DataTab data = AppDriver.tab(spring, DataTab.class, 2);
		AppDriver.waitFor("alice profile", () -> name(data).equals("alice"));
		// The first wait follows alice's timeline and profile loads, and the second follows bob's,
		// so both accounts have cached data before the restart.
		saved();
		menu(home, R.string.accouts);
		AccountManage accounts = AppDriver.next(home);
		add(accounts, "bob", "pw");
		waitShown(home, "bob news");
		AppDriver.waitFor("bob profile", () -> name(data).equals("bob"));
		saved();

		// a new process, started from the launcher with no network
		WeiboConfig.ResetInstance();
		// Clearing the active network info makes the device look offline to the restarted app.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		Spring restarted = AppDriver.launch();
		HomeTab offline = AppDriver.tab(restarted, HomeTab.class, 0);
		// getNetWorkState must report offline, so what the home list shows next can only come from
		// the cache.
		assertFalse(WeiboConfig.getNetWorkState());
		waitShown(offline, "bob news");
		// Exactly one status shows: bob's cached one. Alice's cached timeline, though written
		// earlier, must not be mixed in.
		assertEquals(1, shown(offline).size());
		DataTab offlineData = AppDriver.tab(restarted, DataTab.class, 2);
		AppDriver.waitFor("bob's cached profile", () -> name(offlineData).equals("bob"));
	}
}
