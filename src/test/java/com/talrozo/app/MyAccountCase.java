/*
 * Shared setup for tests of the member area. dashboard logs in, launches home and taps the header
 * profile button to reach the dashboard. open taps a dashboard row by its title. rows reads the
 * dashboard's titles and counters. alert reads and dismisses a dialog the way a user would.
 * Subclasses use dashboard first and then open or rows on the activity it returns.
 */
package com.talrozo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/** The member's area as a user reaches it: logged in, the header's profile button on the home screen. */
public abstract class MyAccountCase extends ShopTestCase {

	protected MyDashBoardActivity dashboard(String email, String password) throws Exception {
		// Logging in before launch makes home start with a member, so btnLogin opens the dashboard
		// rather than login.
		logIn(email, password);
		Activity home = launch();
		home.findViewById(R.id.btnLogin).performClick();
		return (MyDashBoardActivity) next(home);
	}

	/** The dashboard's row titles, each with its counter in brackets when one shows. */
	protected static String rows(MyDashBoardActivity dashboard) {
		ListView list = (ListView) dashboard.findViewById(R.id.listOptions);
		// The shadow list has to build its rows before getChildAt returns any.
		shadowOf(list).populateItems();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			out.append(((TextView) row.findViewById(R.id.textTitle)).getText());
			// A counter is appended only while its layout is visible, for example My messages (1).
			if (row.findViewById(R.id.layoutCounter).getVisibility() == View.VISIBLE) {
				out.append(" (").append(((TextView) row.findViewById(R.id.textCounter)).getText()).append(')');
			}
			// Puts ", " between entries but not after the last one.
			out.append(i < list.getChildCount() - 1 ? ", " : "");
		}
		return out.toString();
	}

	/** Taps the dashboard row with this title and returns the screen that opens once its data has loaded. */
	protected Activity open(MyDashBoardActivity dashboard, int title) throws Exception {
		ListView list = (ListView) dashboard.findViewById(R.id.listOptions);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Requires a newline right after the title, so a title that is the start of another
			// title cannot match the wrong row.
			if (texts(list.getChildAt(i)).startsWith(dashboard.getString(title) + "\n")) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return next(dashboard);
			}
		}
		// fail always throws. The return is there only so the method compiles.
		fail("no row " + dashboard.getString(title));
		return null;
	}

	/** Waits for the activity's alert, closes it with its button as a user does and returns its message. */
	protected String alert(final FragmentActivity activity) throws Exception {
		waitUntil(() -> alertText(activity) != null);
		String text = alertText(activity);
		// The dialog fragment is found by the tag "dialog", and its positive button closes it.
		activity.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.btnPositive).performClick();
		// Idling the main looper lets the dismissal finish before the next step runs.
		shadowOf(Looper.getMainLooper()).idle();
		return text;
	}
}
