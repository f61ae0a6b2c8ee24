/*
 * Base for app tests. Before each test it starts a fresh ShopServer on a free loopback port,
 * points the app at it through the api.base.url property and clears LBApplication's static login,
 * membership, basket and tab state. Tests drive activities through launch, next and start, and
 * synchronize with background work only through waitUntil, which idles the main looper between
 * polls. After each test it waits for the AsyncTask pool to drain and then stops the server. The
 * other helpers read alerts and visible text back from views.
 */
package com.talrozo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.shopserver.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the app against the shop server replacement from stubs/, started for each test on a free
 * loopback port, with the app's static session state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {

	/**
	 * Replaced by startServer for every test, and subclasses read its base URL.
	 */
	protected ShopServer server;

	@Before
	public void startServer() {
		server = ShopServer.start("127.0.0.1", 0);
		// This is set before any activity is launched in the test.
		System.setProperty("api.base.url", server.getBaseUrl());
		// These statics outlive a single test in the same process, so they are reset here.
		LBApplication.isLoggedIn = false;
		LBApplication.isMember = false;
		LBApplication.basketVerified = false;
		LBApplication.lastHomeScreenTab = 0;
	}

	@After
	public void stopServer() throws Exception {
		// Background work that a test leaves running ends here, not in the next test's looper.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both the active count and the queue are checked, because a task can sit queued while no
		// thread is active yet.
		waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		server.stop();
	}

	/** Runs the main looper and the app's background work until the condition holds. */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		// The overall limit is 20000 ms, and on expiry the assert fails the test with timed out.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first delivers results posted back to the main looper before the condition is
			// tested.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is always tried before the deadline check, so a condition that already
			// holds never times out.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Starts the activity that the manifest names as the launcher, as a launcher does. */
	protected Activity launch() throws Exception {
		// Resolving the launcher intent finds whichever activity the manifest marks MAIN/LAUNCHER,
		// so tests never hard-code the start class.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.talrozo.app");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch.setClassName("com.talrozo.app", launcher.activityInfo.name);
		return start((Class<? extends Activity>) Class.forName(launcher.activityInfo.name), launch);
	}

	protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the returned activity is
		// fully shown.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Waits for the activity to start another one, and starts that. */
	protected Activity next(final Activity from) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		// getNextStartedActivity removes the intent, so a later next waits for a new one. The
		// intent must name a component, since its class is loaded from it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Logs in on the shop server as the app's login does. */
	protected void logIn(String email, String password) {
		// The test fails at once if the login call reports failure.
		assertTrue(new DataLoader(RuntimeEnvironment.getApplication(), null).login(email, password));
	}

	/** The message of the alert (GenericDialogFragment) the activity shows, or null. */
	protected static String alertText(FragmentActivity activity) {
		// Idling first lets a just-committed dialog fragment attach. A null result also covers a
		// fragment whose view does not exist yet.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		if (dialog == null || dialog.getView() == null) {
			return null;
		}
		return ((TextView) dialog.getView().findViewById(R.id.textMessage)).getText().toString();
	}

	/** Lets delayed work of the main looper (postDelayed) run. */
	protected static void later(long millis) {
		// This advances the looper clock, running tasks due within millis, so later(100) runs a
		// 100 ms postDelayed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The first visible TextView under root showing exactly this text, or null. */
	protected static TextView withText(View root, String text) {
		// An invisible view hides its whole subtree, even children that are themselves VISIBLE.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The search is depth-first in child order, so the first match in layout order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A word that a layout lays along the bottom of an image button (style ButtonWord). */
	private static boolean isWordOnImage(View view) {
		// Only RelativeLayout children can carry an ALIGN_BOTTOM rule.
		if (!(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
			return false;
		}
		// getRule gives the anchor id, or 0 for no rule. The word counts only when that sibling is
		// an ImageView.
		int image = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRule(RelativeLayout.ALIGN_BOTTOM);
		return image != 0 && ((View) view.getParent()).findViewById(image) instanceof ImageView;
	}

	/** The texts of the visible TextViews under a view, one per line, without the words on image buttons. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// Invisible views and words on image buttons add nothing, and neither does their subtree.
		if (view.getVisibility() != View.VISIBLE || isWordOnImage(view)) {
			return "";
		}
		// Empty TextViews add no blank line, and each text ends with a newline, which is why
		// expected strings end in \n.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
