/*
 * Tests MyProfileActivity, opened from the dashboard: it shows the stored customer details and
 * saves each section separately (personal, email, contact, offers, password). A section's heading
 * is clicked before its fields are edited, then its update button sends the change and an alert
 * reports the outcome. Saved values are checked by opening the profile again from the dashboard.
 * Password changes are checked by calling the login directly through takes.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrozo.app.ui.MapSpinnerAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProfileTest extends MyAccountCase {

	/**
	 * The alert every successful section update shows.
	 */
	private static final String UPDATED = "Your details have been updated.";

	private static String text(MyProfileActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	private static void type(MyProfileActivity profile, int id, String text) {
		((EditText) profile.findViewById(id)).setText(text);
	}

	private static String selected(MyProfileActivity profile, int spinner) {
		return (String) ((Spinner) profile.findViewById(spinner)).getSelectedItem();
	}

	/** Whether the shop takes this login now (the app's login skips the call while logged in). */
	private static boolean takes(String email, String password) {
		// Clearing isLoggedIn first makes login actually ask the server.
		LBApplication.isLoggedIn = false;
		return new DataLoader(RuntimeEnvironment.getApplication(), null).login(email, password);
	}

	@Test
	public void theProfileShowsTheDetailsAndSavesThePersonalDetails() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		MyProfileActivity profile = (MyProfileActivity) open(dashboard, R.string.text_profile_title);
		assertEquals("Anna Pretorius", text(profile, R.id.textDashboardHeadingSubtext));
		assertEquals("Mrs", selected(profile, R.id.spinTitle));
		assertEquals("anna@example.com", text(profile, R.id.editEmail));
		// Each phone number is split over three fields. The cell and day numbers are joined with
		// spaces so one assertion covers all six fields.
		assertEquals("082 123 4567 021 685 1234", text(profile, R.id.editContactNumCell1) + " " + text(profile, R.id.editContactNumCell2) + " "
				+ text(profile, R.id.editContactNumCell3) + " " + text(profile, R.id.editContactNumDay1) + " " + text(profile, R.id.editContactNumDay2)
				+ " " + text(profile, R.id.editContactNumDay3));
		assertEquals("PO Box 1234, Cape Town 7735, South Africa", text(profile, R.id.editAddressLineOne) + ", " + text(profile, R.id.editAddressCity) + " "
				+ text(profile, R.id.editAddressPostalCode) + ", " + selected(profile, R.id.spinAddressCountry));
		assertTrue(((CheckBox) profile.findViewById(R.id.checkReceiverOffers)).isChecked());

		profile.findViewById(R.id.layoutPersonalDetailsHeading).performClick();
		// Selects "Dr" in the title spinner through its MapSpinnerAdapter.
		MapSpinnerAdapter.setSelectedValueByValue((Spinner) profile.findViewById(R.id.spinTitle), "Dr");
		type(profile, R.id.editSurname, "Pretorius-Smit");
		profile.findViewById(R.id.layoutPersonalDetailsUpdate).performClick();
		assertEquals(UPDATED, alert(profile));

		// Opening the profile again reloads it, so the heading and title show what was saved.
		profile = (MyProfileActivity) open(dashboard, R.string.text_profile_title);
		assertEquals("Anna Pretorius-Smit", text(profile, R.id.textDashboardHeadingSubtext));
		assertEquals("Dr", selected(profile, R.id.spinTitle));
	}

	@Test
	public void emailContactDetailsOffersAndPasswordAreSavedAndShownAgain() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		MyProfileActivity profile = (MyProfileActivity) open(dashboard, R.string.text_profile_title);

		profile.findViewById(R.id.layoutEmailHeading).performClick();
		type(profile, R.id.editEmail, "anna.p@example.com");
		type(profile, R.id.editEmailConfirm, "anna.p@example.com");
		profile.findViewById(R.id.layoutEmailUpdate).performClick();
		assertEquals(UPDATED, alert(profile));

		profile.findViewById(R.id.layoutContactDetailsHeading).performClick();
		type(profile, R.id.editContactNumCell1, "083");
		type(profile, R.id.editContactNumCell2, "555");
		type(profile, R.id.editContactNumCell3, "0101");
		type(profile, R.id.editAddressLineOne, "7 Kloof Street");
		type(profile, R.id.editAddressCity, "Stellenbosch");
		type(profile, R.id.editAddressPostalCode, "7600");
		profile.findViewById(R.id.layoutContactDetailsUpdate).performClick();
		assertEquals(UPDATED, alert(profile));

		profile.findViewById(R.id.layoutClubDetailsHeading).performClick();
		((CheckBox) profile.findViewById(R.id.checkReceiverOffers)).setChecked(false);
		profile.findViewById(R.id.layoutClubDetailsUpdate).performClick();
		assertEquals(UPDATED, alert(profile));

		profile.findViewById(R.id.layoutPasswordHeading).performClick();
		type(profile, R.id.editPass, "Garden123");
		type(profile, R.id.editNewPass, "Roses789");
		type(profile, R.id.editConfirmPass, "Roses789");
		profile.findViewById(R.id.layoutPasswordUpdate).performClick();
		assertEquals(UPDATED, alert(profile));

		profile = (MyProfileActivity) open(dashboard, R.string.text_profile_title);
		assertEquals("anna.p@example.com", text(profile, R.id.editEmail));
		// The cell parts read back as the typed digits. The day number was not edited and keeps
		// its earlier value.
		assertEquals("0835550101", text(profile, R.id.editContactNumCell1) + text(profile, R.id.editContactNumCell2) + text(profile, R.id.editContactNumCell3));
		assertEquals("0216851234", text(profile, R.id.editContactNumDay1) + text(profile, R.id.editContactNumDay2) + text(profile, R.id.editContactNumDay3));
		assertEquals("7 Kloof Street, Stellenbosch 7600", text(profile, R.id.editAddressLineOne) + ", " + text(profile, R.id.editAddressCity) + " "
				+ text(profile, R.id.editAddressPostalCode));
		assertFalse(((CheckBox) profile.findViewById(R.id.checkReceiverOffers)).isChecked());
		// Under the new email the old password is refused and the new one accepted.
		assertFalse(takes("anna.p@example.com", "Garden123"));
		assertTrue(takes("anna.p@example.com", "Roses789"));
	}

	@Test
	public void aWrongOldPasswordIsRefused() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		MyProfileActivity profile = (MyProfileActivity) open(dashboard, R.string.text_profile_title);
		profile.findViewById(R.id.layoutPasswordHeading).performClick();
		// The current password is left blank, so the update is refused with a prompt before
		// anything is sent.
		type(profile, R.id.editNewPass, "Roses789");
		type(profile, R.id.editConfirmPass, "Roses789");
		profile.findViewById(R.id.layoutPasswordUpdate).performClick();
		assertEquals("Please enter your current password.", alert(profile));

		// A wrong current password is sent, and the refusal shows as the generic loading error.
		// The checks below confirm the password did not change.
		type(profile, R.id.editPass, "Garden999");
		profile.findViewById(R.id.layoutPasswordUpdate).performClick();
		assertEquals("Something went wrong while loading. Please try again.", alert(profile));
		assertFalse(takes("anna@example.com", "Roses789"));
		assertTrue(takes("anna@example.com", "Garden123"));
	}
}
