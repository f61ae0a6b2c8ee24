/*
 * Drives the forgot-password screen through three emails. A malformed one is rejected at once with
 * the invalid-email alert. An unknown one waits for the not-found alert and starts no activity. A
 * known one starts the generic dialog carrying the reset-success message.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import java.util.concurrent.Callable;

public class ForgotPasswordTest extends ShopTestCase {

	@Test
	public void aResetIsSentForAKnownEmailOnly() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		login.findViewById(R.id.textForgotPass).performClick();
		final ForgotPasswordActivity forgot = (ForgotPasswordActivity) next(login);
		EditText email = (EditText) forgot.findViewById(R.id.editEmail);

		email.setText("anna@example");
		forgot.findViewById(R.id.btnSend).performClick();
		// No wait is used here, because the format check answers at once, before any lookup.
		assertEquals(forgot.getString(R.string.error_invalid_email), alertText(forgot));

		email.setText("nobody@example.com");
		forgot.findViewById(R.id.btnSend).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "No account was found for this email address.".equals(alertText(forgot));
			}
		});
		// peek is used so that the queue of started activities is left untouched for the next
		// step.
		assertNull(shadowOf(forgot).peekNextStartedActivity());

		email.setText("anna@example.com");
		forgot.findViewById(R.id.btnSend).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(forgot).peekNextStartedActivity() != null;
			}
		});
		// Only the started intent is checked, for its target class and its message extra.
		Intent dialog = shadowOf(forgot).getNextStartedActivity();
		assertTrue(dialog.getComponent().getClassName().endsWith("GenericDialogActivity"));
		assertEquals(forgot.getString(R.string.dialog_password_reset_success), dialog.getStringExtra("message"));
	}
}
