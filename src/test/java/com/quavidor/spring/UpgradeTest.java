/*
 * Drives the signed-in app under Robolectric against the loopback UpgradeServer, with each test
 * choosing which folder of stubs/upgrade/ the update URL points at, then checks the dialogs,
 * screens, toasts, preferences and files that follow. signIn sets the system property before
 * launching, so the app's check reaches the chosen folder. press and click stand in for taps on
 * dialog buttons and list rows. Downloads end in assertInstaller, which drains started activities
 * until an ACTION_VIEW intent appears and checks its APK type and its file under mDir. The static
 * WeiboConfig.mIsTheFirstTime is set by some tests to pick which theme-prompt path runs.
 */
package com.quavidor.spring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavidor.util.ThemeHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Update check, first-login dialog, theme prompt and themes, against the update server stand-in
 * (UpgradeServer, stubs/upgrade/).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	/**
	 * Folder on the mounted external storage where downloads land; assertInstaller resolves file
	 * names against it, and serverWithNothingNewOffersNothing expects it to stay empty.
	 */
	private File mDir;

	@Before
	public void setUp() {
		// requests is static in UpgradeServer, so it must be cleared here too, or a waitFor on
		// requests.contains could pass on a fetch from an earlier test.
		AppDriver.reset();
		UpgradeServer.requests.clear();
		// the phone has its SD card in (Robolectric's default is none)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built only after the storage is marked mounted, by plain string concatenation of the
		// storage directory and ClientUpgrade.LOGIN_PICTURE_PATH.
		mDir = new File(Environment.getExternalStorageDirectory() + ClientUpgrade.LOGIN_PICTURE_PATH);
	}

	@Test
	public void updateCheckDownloadsLoginPictureAndInstallsNewVersion() throws Exception {
		// The root folder offers a newer version, so an offer dialog follows sign-in.
		Spring spring = signIn("");
		AlertDialog offer = offer();
		assertEquals(spring.getString(R.string.new_version), shadowOf(offer).getMessage());

		// the new login picture came with the check; the login screen (adding an account) shows it
		FilterTab apps = AppDriver.tab(spring, FilterTab.class, 3);
		// The added account's login screen is reached from the options menu of the apps tab.
		shadowOf(apps).clickMenuItem(203);
		AccountManage accounts = AppDriver.next(apps);
		accounts.findViewById(R.id.add_accout_button).performClick();
		Login login = AppDriver.next(accounts);
		ImageView picture = (ImageView) login.findViewById(R.id.login_picture);
		// The drawable must be a bitmap 96 pixels wide, the width expected of the picture fetched
		// during the check.
		assertEquals(96, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		// Accepting downloads the APK and starts the installer, after which the main screen
		// finishes; that is polled for with waitFor rather than asserted at once.
		press(offer, AlertDialog.BUTTON_POSITIVE);
		assertInstaller("Spring_1.1.apk");
		AppDriver.waitFor("main screen to close", spring::isFinishing);
	}

	/** 1.10 is newer than 1.9: versions are compared part by part, as numbers. */
	@Test
	public void versionWithATwoDigitPartIsNewer() throws Exception {
		// Set before signIn because the version check runs at launch, comparing this 1.9 with the
		// 1.10 the folder offers.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
		Spring spring = signIn("1.10/");
		assertEquals(spring.getString(R.string.new_version), shadowOf(offer()).getMessage());
	}

	@Test
	public void firstLoginShowsWelcomeThenThemePrompt() throws Exception {
		Spring spring = signIn("");
		// Declining the offer leaves the first-login welcome as the next screen that home starts.
		press(offer(), AlertDialog.BUTTON_NEGATIVE);
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		ActivityController<UpdateDialog> welcome = Robolectric.buildActivity(UpdateDialog.class,
				shadowOf(home).getNextStartedActivity()).setup();
		// The first-time flag is already cleared by the time the welcome screen is up.
		assertFalse(WeiboConfig.mIsTheFirstTime);
		((CheckBox) welcome.get().findViewById(R.id.addspringcheck)).setChecked(true);
		welcome.get().findViewById(R.id.ButtonAddfocus).performClick();
		assertTrue(welcome.get().isFinishing());
		// Checking the box and pressing the button must lead the server to record alice following
		// the account with id 1234567890.
		AppDriver.waitFor("official account followed",
				() -> AppDriver.client("alice", "secret").existsFriendship("alice", "1234567890"));
		// Closing the welcome screen and idling the looper lets the theme prompt that follows its
		// close be shown.
		welcome.pause().stop().destroy();
		ShadowLooper.idleMainLooper();

		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(spring.getString(R.string.confirm_install_theme), shadowOf(prompt).getTitle());
		press(prompt, AlertDialog.BUTTON_POSITIVE);
		// Accepting the prompt opens ThemeSettingPage, which downloads the latest theme and starts
		// its installer.
		ThemeSettingPage page = AppDriver.next(home);
		assertInstaller(ThemeSettingPage.LATEST_THEME_NAME);
	}

	@Test
	public void themesListChooseCheckAndDownload() throws Exception {
		Spring spring = signIn("");
		press(offer(), AlertDialog.BUTTON_NEGATIVE);
		WeiboConfig.mIsTheFirstTime = false; // a later start of the app: the theme prompt comes at once
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		ThemeSettingPage page = AppDriver.next(home);
		assertInstaller(ThemeSettingPage.LATEST_THEME_NAME);

		// the app itself is the installed theme
		ListView list = (ListView) page.findViewById(R.id.theme_list);
		// Before the server is asked there are two rows: the app's own theme at 0 and the footer
		// at 1.
		assertEquals(2, list.getCount());
		assertEquals("Spring", list.getItemAtPosition(0));
		// the footer checks the server's themes
		click(list, 1);
		// After the footer check, two server themes are added, with Green at position 2; tapping
		// it downloads and installs that APK.
		AppDriver.waitFor("server's themes", () -> list.getCount() == 4);
		assertEquals("Green", list.getItemAtPosition(2));
		click(list, 2);
		assertInstaller("Spring_Theme_Green.apk");

		// choosing the app's own theme re-skins the open home screen
		home.findViewById(R.id.title_layout).setBackground(null);
		// The background was cleared just before, so a non-null background after idling proves the
		// re-skin set it again.
		click(list, 0);
		assertTrue(page.isFinishing());
		assertEquals(spring.getPackageName(), ThemeHelper.getThemePackageName(spring));
		ShadowLooper.idleMainLooper();
		assertNotNull(home.findViewById(R.id.title_layout).getBackground());
	}

	/** After the prompt was turned down, the settings open the themes, as its message says. */
	@Test
	public void themesFromTheSettingsAfterThePromptWasDeclined() throws Exception {
		Spring spring = signIn("");
		press(offer(), AlertDialog.BUTTON_NEGATIVE);
		WeiboConfig.mIsTheFirstTime = false;
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		// Declining here is what sends the user to the settings route instead.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		SpringSetting settings = SettingsTest.openSettings(home);
		SettingsTest.tap(settings, "theme_setting");
		ThemeSettingPage page = AppDriver.next(settings);
		ListView list = (ListView) page.findViewById(R.id.theme_list);
		click(list, 1);
		AppDriver.waitFor("server's themes", () -> list.getCount() == 4);
		click(list, 0);
		assertTrue(page.isFinishing());
		assertEquals(spring.getPackageName(), ThemeHelper.getThemePackageName(spring));
	}

	/** A chosen theme package that has no window colour: the screens still open. */
	@Test
	public void themeWithoutAWindowColourStillOpensTheScreens() throws Exception {
		// current/ offers no newer version, so no offer dialog gets in the way.
		Spring spring = signIn("current/");
		PackageInfo blue = new PackageInfo();
		blue.packageName = ThemeSettingPage.LATEST_THEME_PACKAGE;
		// Only packageName is set on the installed package, and it is saved as the chosen theme
		// before any tab opens.
		shadowOf(spring.getPackageManager()).installPackage(blue);
		ThemeHelper.saveThemePackageName(spring, ThemeSettingPage.LATEST_THEME_PACKAGE);
		DataTab data = AppDriver.tab(spring, DataTab.class, 2);
		// Reading the name back through the opened DataTab shows that the screen opened with this
		// theme chosen.
		assertEquals(ThemeSettingPage.LATEST_THEME_PACKAGE, ThemeHelper.getThemePackageName(data));
	}

	@Test
	public void serverWithNothingNewOffersNothing() throws Exception {
		Spring spring = signIn("current/");
		// Waits until the version file was fetched, so the later checks that nothing was offered
		// are made only after the check ran.
		AppDriver.waitFor("version check", () -> UpgradeServer.requests.contains("/current/Spring_APK_Version_Config.xml"));
		WeiboConfig.mIsTheFirstTime = false;
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		// Clears activities started earlier, so only what the prompt starts is left for
		// AppDriver.next.
		shadowOf(home).clearNextStartedActivities();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		ThemeSettingPage page = AppDriver.next(home);
		// current/ has no themes, so this request gets a 404, no installer starts and mDir stays
		// empty.
		AppDriver.waitFor("theme download", () -> UpgradeServer.requests.contains("/current/Spring_Theme_Blue.apk"));
		ListView list = (ListView) page.findViewById(R.id.theme_list);
		click(list, 1);
		// The footer check finds nothing new: a no_new_theme toast appears and the list stays at
		// two rows.
		AppDriver.waitFor("no new theme", () -> spring.getString(R.string.no_new_theme).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(2, list.getCount());
		for (Dialog dialog : ShadowAlertDialog.getShownDialogs())
			assertNotEquals(spring.getString(R.string.new_version), shadowOf((AlertDialog) dialog).getMessage());
		// No login picture was stored, because this folder offers none.
		assertNull(PreferenceManager.getDefaultSharedPreferences(spring).getString(Spring.LOGIN_PICTURE_KEY, null));
		assertEquals(0, mDir.list().length);
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void themePromptOnlyWhileBlueThemeMissingAndOnce() throws Exception {
		Spring spring = signIn("current/");
		WeiboConfig.mIsTheFirstTime = false;
		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		// Declining shows a second dialog carrying the cancel_install_theme message.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(spring.getString(R.string.cancel_install_theme), shadowOf(later).getMessage());
		AppDriver.tab(spring, HomeTab.class, 0);
		ShadowLooper.idleMainLooper();
		// Opening home again shows no new dialog: the prompt comes only once.
		assertSame(later, ShadowAlertDialog.getLatestAlertDialog());

		// with the blue theme installed, closing the first-login dialog prompts no more
		ResolveInfo blue = new ResolveInfo();
		// Registering an activity for ACTION_PICK_THEME under the blue theme's package makes that
		// theme look installed.
		blue.activityInfo = new ActivityInfo();
		blue.activityInfo.packageName = ThemeSettingPage.LATEST_THEME_PACKAGE;
		blue.activityInfo.name = "Theme";
		shadowOf(spring.getPackageManager()).addResolveInfoForIntent(new Intent(ThemeHelper.ACTION_PICK_THEME), blue);
		// Setting up and destroying the first-login screen with a default intent stands for the
		// user closing it.
		Robolectric.buildActivity(UpdateDialog.class).setup().destroy();
		ShadowLooper.idleMainLooper();
		assertSame(later, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Presses a dialog button (the dialog hands the click to the main looper). */
	private static void press(AlertDialog dialog, int which) {
		// The click is only queued; idling the main looper runs the dialog's listener before the
		// caller continues.
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void click(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// Passes the adapter's own view, position and id, so the item listener gets the same
		// arguments as from a real tap.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	private Spring signIn(String folder) throws Exception {
		UpgradeServer.use(folder);
		return AppDriver.launchAndSignIn("alice", "secret");
	}

	private AlertDialog offer() {
		// Whatever dialog shows first after sign-in is taken as the update offer.
		AppDriver.waitFor("update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the package installer to be started on the downloaded file. */
	private void assertInstaller(String file) {
		// A one-slot array lets the lambda hand the found intent back, since locals captured by a
		// lambda must be effectively final.
		Intent[] view = new Intent[1];
		AppDriver.waitFor("installer", () -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Each call consumes one started activity, so non-VIEW intents ahead of the installer
			// are skipped and gone.
			while (next != null && !Intent.ACTION_VIEW.equals(next.getAction()))
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			view[0] = next;
			return next != null;
		});
		assertEquals("application/vnd.android.package-archive", view[0].getType());
		// Both the intent's path and a non-empty file on disk are checked, so the download must
		// really have been written.
		assertEquals(new File(mDir, file).getPath(), view[0].getData().getPath());
		assertTrue(new File(mDir, file).length() > 0);
	}
}
