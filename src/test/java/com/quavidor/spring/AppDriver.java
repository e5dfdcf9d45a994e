package com.quavidor.spring;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import weibo4j.Weibo;

/**
 * Runs the app as its user does, under Robolectric and on the service stand-in: from the launcher,
 * through the screens each one starts. The app keeps its state in static fields, which outlive a
 * test in Robolectric's shared class loader; {@link #reset()} gives each test a new start.
 */
public final class AppDriver {
	private AppDriver() {
	}

	/** A new phone and a new, empty service: call first in each test. */
	public static void reset() {
		Weibo.reset();
		WeiboConfig.ResetInstance();
		// These statics outlive a test in the shared class loader; a new static field in the app
		// needs its reset here too.
		WeiboConfig.mIsTheFirstTime = false;
		WeiboConfig.mHandler = null;
		// The network starts down; a test that needs the service must set it up.
		WeiboConfig.setNetWorkState(false);
		WeiboConfig.getFriendShips().mShipsMap.clear();
		Spring.mNewStatus = 0;
		// The result is not used; the call is made for what it loads into the account store.
		WeiboConfig.getAccoutPersist().getAllUser(RuntimeEnvironment.getApplication());
		try {
			UpgradeServer.use("current/");
		} catch (java.io.IOException e) {
			// A missing upgrade resource fails the test at once, as an error.
			throw new AssertionError(e);
		}
	}

	/** Registers an account on the service, as another phone would; returns its user id. */
	public static long register(String name, String password) throws Exception {
		Weibo other = new Weibo();
		other.login(name, password);
		return other.mUserSpID;
	}

	/** Another phone's client, signed in as that account. */
	public static Weibo client(String name, String password) throws Exception {
		Weibo other = new Weibo();
		other.login(name, password);
		return other;
	}

	/**
	 * Holds the service's lock while a test runs: the app's threads then reach the service only
	 * while {@link #waitFor} lets them, and the main looper runs only while none of them is at
	 * work. The app's threads change the lists that its adapters show before they tell the main
	 * thread, and a layout pass in between would throw.
	 */
	public static TestRule serviceLock() {
		return (base, description) -> new Statement() {
			@Override
			public void evaluate() throws Throwable {
				// The test thread keeps this lock throughout; pause releases it through wait, and
				// only then can the app's threads enter the service.
				synchronized (Weibo.class) {
					base.evaluate();
				}
			}
		};
	}

	/** Runs the main looper until the condition holds, while the app's threads work; fails after 10 s. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				// The looper waits until no app thread is at work, so it never runs while a list
				// is being changed; after the deadline it runs anyway.
				while (appThreadAtWork() && System.currentTimeMillis() < end) {
					pause(1);
				}
				// Runs what the app's threads have posted to the main thread.
				ShadowLooper.idleMainLooper();
				if (condition.call()) {
					return;
				}
				// The condition is checked once more after the deadline before the test fails.
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				// Releases the lock between rounds, so a thread blocked on the service gets in.
				pause(20);
			}
		} catch (Exception e) {
			// fail throws an AssertionError, which is no Exception and passes through; the checked
			// exceptions of condition.call and pause are wrapped here.
			throw new AssertionError(e);
		}
	}

	/**
	 * Lets the app's threads work until none is at work or waits for the service, while the main
	 * looper does not run: what they hand to the main thread waits there, as a layout pass may
	 * come first on a phone.
	 */
	public static void settle() {
		long end = System.currentTimeMillis() + 10000;
		try {
			// Pauses at least once, so a thread that was waiting for the lock gets to run; after
			// 10 s it returns without failing.
			do {
				pause(20);
			} while ((appThreadAtWork() || appThreadBlocked()) && System.currentTimeMillis() < end);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether one of the app's threads waits for the service. */
	private static boolean appThreadBlocked() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// BLOCKED with the top frame in weibo4j means waiting to enter the service, whose lock
			// the test thread holds.
			if (e.getKey().getState() == Thread.State.BLOCKED && e.getValue().length > 0
					&& e.getValue()[0].getClassName().startsWith("weibo4j.")) {
				return true;
			}
		}
		return false;
	}

	/** Lets the app's threads work for a while (and reach the service, under {@link #serviceLock}). */
	private static void pause(long millis) throws InterruptedException {
		// wait releases the lock for millis, while sleep would keep it; wait without the lock
		// would throw IllegalMonitorStateException.
		if (Thread.holdsLock(Weibo.class)) {
			Weibo.class.wait(millis);
		} else {
			Thread.sleep(millis);
		}
	}

	/** Whether a thread other than this one is running the app's or the service's code. */
	private static boolean appThreadAtWork() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			// Only RUNNABLE threads count, and one matching frame anywhere in the stack is enough,
			// so library code called from the app counts too.
			if (e.getKey() != Thread.currentThread() && e.getKey().getState() == Thread.State.RUNNABLE) {
				for (StackTraceElement frame : e.getValue()) {
					if (frame.getClassName().startsWith("com.quavidor.") || frame.getClassName().startsWith("weibo4j.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Builds and starts the activity that an intent names, as the system would. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs create, start, postCreate, resume and makes the activity visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The activity that this one started last, built and started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity takes the intent off the list, so each started activity is
		// returned once.
		assertNotNull("no activity started by " + from.getLocalClassName(), intent);
		try {
			return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The splash screen's next screen: Spring. */
	public static Spring launch() {
		Activity splash = start(FullScreenActivity.class, new Intent());
		// Runs 2 s of the main looper, so the splash screen's posted start of the next screen has
		// happened.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		return next(splash);
	}

	/** Fills in and sends the login screen; waits until it closes or tells an error. */
	public static void signIn(Login login, String name, String password) {
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// A finishing Login means success; an enabled button again means Login showed an error.
		waitFor("login", () -> login.isFinishing() || login.findViewById(R.id.login_button).isEnabled());
	}

	/** From the launcher, signs in on the login screen that Spring opens; returns the main screen. */
	public static Spring launchAndSignIn(String name, String password) {
		Spring spring = launch();
		Intent loginIntent = shadowOf(spring).getNextStartedActivityForResult().intent;
		Login login = start(Login.class, loginIntent);
		signIn(login, name, password);
		// Hands Login's result back as the system would; with RESULT_OK Spring builds its tabs.
		shadowOf(spring).receiveResult(loginIntent, shadowOf(login).getResultCode(),
				shadowOf(login).getResultIntent());
		return spring;
	}

	/**
	 * The activity of a tab of the main screen, built from that tab's intent (Robolectric's TabHost
	 * holds the tab intents but starts no activity in them).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(Spring spring, Class<T> cls, int index) {
		TabHost host = spring.getTabHost();
		host.setCurrentTab(index);
		// A tab spec that is not there gives a null intent, and the assertion names the index.
		Intent intent = shadowOf(host).getCurrentTabSpec() == null ? null
				: shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
		assertNotNull("no tab " + index, intent);
		return start(cls, intent);
	}

	/** Writes a picture of the activity's window under target/screens/NAME.png. */
	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A window never laid out measures 0, and createBitmap rejects 0, so each side is at least
		// 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
