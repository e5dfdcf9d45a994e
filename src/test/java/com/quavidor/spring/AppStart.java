package com.quavidor.spring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app from its launcher activity under Robolectric, on the service stand-in, and writes
 * a picture of each screen it reaches under target/screens/ (the main screen's tab bar is left out:
 * Robolectric's TabHost draws no tab indicators, so each tab's screen is pictured on its own):
 * {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Rule
	public final TestRule serviceLock = AppDriver.serviceLock();

	private static final String NAME = "demo";
	private static final String PASSWORD = "demo-pass";

	@Test
	public void start() throws Exception {
		AppDriver.reset();
		Activity splash = AppDriver.start(FullScreenActivity.class, new Intent(Intent.ACTION_MAIN));
		AppDriver.screenshot(splash, "1-splash");
		// Runs the main looper's tasks due within two seconds, so the splash screen has already
		// started Spring when next() asks for it.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		Spring spring = AppDriver.next(splash);

		// Spring asks for a result from Login only when no account is stored; otherwise nothing is
		// pending and the sign-in steps are skipped.
		ShadowActivity.IntentForResult started = shadowOf(spring).getNextStartedActivityForResult();
		Intent loginIntent = started == null ? null : started.intent;
		if (loginIntent != null) {
			// no account stored: sign a demo account in, and give it a first status
			Login login = AppDriver.start(Login.class, loginIntent);
			AppDriver.screenshot(login, "2-login");
			AppDriver.signIn(login, NAME, PASSWORD);
			// Hands Login's result code and data back to Spring as if Login had finished in front
			// of it.
			shadowOf(spring).receiveResult(loginIntent, shadowOf(login).getResultCode(),
					shadowOf(login).getResultIntent());
			WeiboConfig.GetWeiboInstance().updateStatus("Hello from the " + NAME + " account");
		}

		HomeTab home = AppDriver.tab(spring, HomeTab.class, 0);
		final ListView list = (ListView) home.findViewById(R.id.home_listview);
		// The picture should show a loaded timeline, so it waits for more than two rows in the
		// adapter.
		AppDriver.waitFor("friends timeline", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		shot(home, "3-home");
		shot(AppDriver.tab(spring, InfoTab.class, 1), "4-info");
		shot(AppDriver.tab(spring, DataTab.class, 2), "5-data");
		shot(AppDriver.tab(spring, FilterTab.class, 3), "6-app");
		System.out.println("Screens written to target/screens/");
	}

	private static void shot(Activity activity, String name) throws Exception {
		// The condition is true at once, so this only runs AppDriver.waitFor's own pass. The sleep
		// and the idle that follow let work posted in the meantime reach the views before they are
		// drawn.
		AppDriver.waitFor(name, () -> true);
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		AppDriver.screenshot(activity, name);
	}
}
