/*
 * One flow through login and logout. The header button on home opens login. A wrong password turns
 * the instructions red and keeps the screen open. The right password closes it with RESULT_OK and
 * a toast. Once the result is delivered back, the same button opens the dashboard. Logging out
 * from settings returns to a home screen whose button leads to login again.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class LoginTest extends ShopTestCase {

	@Test
	public void headerLogInRefusesAWrongPasswordThenOpensTheDashboardAndSettingsLogsOut() throws Exception {
		final Activity home = launch();
		home.findViewById(R.id.btnLogin).performClick();
		// peek leaves the intent in place so next(home) still finds it. The test keeps it to
		// deliver login's result later.
		Intent loginIntent = shadowOf(home).peekNextStartedActivity();
		final LoginActivity login = (LoginActivity) next(home);

		((EditText) login.findViewById(R.id.editEmail)).setText("anna@example.com");
		((EditText) login.findViewById(R.id.editPass)).setText("Garden124");
		login.findViewById(R.id.btnSignIn).performClick();
		final TextView instructions = (TextView) login.findViewById(R.id.textLoginInstructions);
		// Sign-in runs in the background, so the test waits for the incorrect-login text before
		// checking its colour.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.getString(R.string.text_incorrect_login).equals(instructions.getText().toString());
			}
		});
		assertEquals(login.getResources().getColor(R.color.red), instructions.getCurrentTextColor());
		assertTrue(!login.isFinishing());

		((EditText) login.findViewById(R.id.editPass)).setText("Garden123");
		login.findViewById(R.id.btnSignIn).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals("You are logged in.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// Robolectric does not return results on its own. This hands login's RESULT_OK to home as
		// a real return would.
		shadowOf(home).receiveResult(loginIntent, Activity.RESULT_OK, null);

		// After the result, the header button opens the dashboard instead of login.
		home.findViewById(R.id.btnLogin).performClick();
		Activity dashboard = next(home);
		assertTrue(dashboard instanceof MyDashBoardActivity);

		home.findViewById(R.id.btnSettings).performClick();
		Activity settings = next(home);
		assertTrue(settings instanceof SettingsActivity);
		settings.findViewById(R.id.btnLogout).performClick();
		// Logging out starts a new home screen, which the test follows instead of the old one.
		Activity homeAgain = next(settings);
		assertTrue(homeAgain instanceof HomeScreenActivity);
		homeAgain.findViewById(R.id.btnLogin).performClick();
		assertTrue(next(homeAgain) instanceof LoginActivity);
	}
}
