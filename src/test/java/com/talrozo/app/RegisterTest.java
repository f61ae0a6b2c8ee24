/*
 * Tests registration along three routes. The non-member and existing-member routes start from the
 * login screen's sign-up buttons; the join-the-club route starts from the home screen's fifth tab
 * and first takes a free gift and up to three products. Every route then runs step one (identity
 * and email), step two (address) and step three (password, numbers, terms), and ends on a success
 * screen that logs in. Helpers move between steps with forward and next, or with nextController
 * when the new screen must be recreated as after a rotation. Single steps are also started
 * directly with a prepared Register to test their own checks.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.talrozo.parsedobjects.FreeGift;
import com.talrozo.parsedobjects.PendingOrder;
import com.talrozo.parsedobjects.Register;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.Callable;

public class RegisterTest extends ShopTestCase {

	@Test
	public void anExistingClubMemberIsCheckedThenRegistersAndIsLoggedInAsAMember() throws Exception {
		// The club button's step one asks for a member number, and the refusal message is the same
		// for every mismatch below.
		Activity one = signUp(R.id.btnSignUpClub);
		fillStepOne(one, "6811020456087", "Carla", "Botha", "carla@example.com", "carla@example.com");
		String refused = one.getString(R.string.error_invalid_member_number);
		set(one, R.id.editMemberNumber, "30987655");
		refused(one, refused);
		set(one, R.id.editMemberNumber, "30987654");
		Spinner day = (Spinner) one.findViewById(R.id.spinDobD);
		// The day spinner reads "2" once step one is filled, and setSelection(1) puts it back to
		// that. Moving it to index 2 changes the date of birth, which must also be refused.
		assertEquals("2", day.getSelectedItem());
		day.setSelection(2);
		refused(one, refused);
		day.setSelection(1);
		set(one, R.id.editSurname, "Bothma");
		refused(one, refused);
		set(one, R.id.editSurname, "Botha");

		Activity success = stepsTwoAndThree(forward(one));
		assertTrue(texts(success.findViewById(R.id.textRegisterSuccessMessage)).startsWith("Thank you for registering."));
		// A member's home shows four tabs; the non-member home below has an extra "Join Now".
		assertEquals("Categories\nFeatured\nBest Sellers\nSpecials\n", texts(loggedInHome(success).findViewById(R.id.swipeytabs)));
	}

	@Test
	public void aNonMemberRegistersAndIsLoggedInAsANonMember() throws Exception {
		Activity one = signUp(R.id.btnSignUpNonClub);
		assertEquals(View.GONE, one.findViewById(R.id.editMemberNumber).getVisibility());
		fillStepOne(one, "8001015009087", "Dawie", "Smit", "dawie@example.com", "dawie@example.com");

		Activity home = loggedInHome(stepsTwoAndThree(forward(one)));
		assertEquals("Categories\nFeatured\nBest Sellers\nSpecials\nJoin Now\n", texts(home.findViewById(R.id.swipeytabs)));
		home.findViewById(R.id.btnLogin).performClick();
		// Once logged in, the header login button leads to the dashboard.
		assertTrue(next(home) instanceof MyDashBoardActivity);
	}

	@Test
	public void joiningTheClubTakesAGiftAndUpToThreeProductsThenLogsInAsAMember() throws Exception {
		Activity home = launch();
		((ViewGroup) home.findViewById(R.id.swipeytabs)).getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.btnSignUpClub).performClick();
		Activity gifts = next(home);
		assertTrue(gifts instanceof RegisterFreeGift);
		ListView giftList = (ListView) gifts.findViewById(R.id.freeGiftList);
		assertEquals(3, giftList.getCount());
		// performItemClick is given the row view with position and id both equal to the index, as
		// a tap would be. The gift radios act as a single choice.
		giftList.performItemClick(row(giftList, 1), 1, 1);
		assertTrue(((RadioButton) row(giftList, 1).findViewById(R.id.radioGiftSelected)).isChecked());
		assertTrue(!((RadioButton) row(giftList, 0).findViewById(R.id.radioGiftSelected)).isChecked());
		String gift = texts(row(giftList, 1).findViewById(R.id.textTitle)).trim();

		gifts.findViewById(R.id.btnForward).performClick();
		FragmentActivity products = (FragmentActivity) next(gifts);
		ListView productList = (ListView) products.findViewById(R.id.productList);
		StringBuilder chosen = new StringBuilder();
		// Four products are tapped. The fourth is over the limit of three, so it is refused with
		// an alert and stays unchecked, and only the first three titles are recorded.
		for (int i = 0; i < 4; i++) {
			productList.performItemClick(row(productList, i), i, i);
			if (i < 3) {
				chosen.append(texts(row(productList, i).findViewById(R.id.textTitle)));
			}
		}
		assertEquals(products.getString(R.string.error_to_many_items_selected), alertText(products));
		assertTrue(!((CheckBox) row(productList, 3).findViewById(R.id.checkProductSelected)).isChecked());
		assertTrue(((CheckBox) row(productList, 2).findViewById(R.id.checkProductSelected)).isChecked());
		assertEquals("(3) selected", texts(products.findViewById(R.id.textSelectedTitle)).trim());

		products.findViewById(R.id.btnForward).performClick();
		Activity one = next(products);
		assertEquals(View.GONE, one.findViewById(R.id.editMemberNumber).getVisibility());
		fillStepOne(one, "8001015009087", "Elsa", "Venter", "elsa@example.com", "elsa@example.com");
		Activity success = stepsTwoAndThree(forward(one));
		assertTrue(texts(success.findViewById(R.id.textRegisterSuccessMessage)).startsWith("Welcome to the club!"));
		Activity memberHome = loggedInHome(success);
		assertEquals("Categories\nFeatured\nBest Sellers\nSpecials\n", texts(memberHome.findViewById(R.id.swipeytabs)));

		// The free gift comes first, then the chosen titles; each title from texts already ends
		// its own line.
		assertEquals("Free gift: " + gift + "\n" + chosen, pendingOrders());
	}

	@Test
	public void joiningKeepsEachStepsChoicesWhenItsScreenIsRecreatedAfterARotation() throws Exception {
		Activity home = launch();
		((ViewGroup) home.findViewById(R.id.swipeytabs)).getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.btnSignUpClub).performClick();
		// nextController keeps the controller so each screen can be recreated as after a rotation,
		// and its selections must survive that.
		ActivityController<Activity> gifts = nextController(home);
		ListView giftList = (ListView) gifts.get().findViewById(R.id.freeGiftList);
		giftList.performItemClick(row(giftList, 1), 1, 1);
		giftList = (ListView) gifts.recreate().get().findViewById(R.id.freeGiftList);
		assertEquals(3, giftList.getCount());
		assertTrue(((RadioButton) row(giftList, 1).findViewById(R.id.radioGiftSelected)).isChecked());
		assertTrue(!((RadioButton) row(giftList, 0).findViewById(R.id.radioGiftSelected)).isChecked());
		String gift = texts(row(giftList, 1).findViewById(R.id.textTitle)).trim();

		gifts.get().findViewById(R.id.btnForward).performClick();
		ActivityController<Activity> products = nextController(gifts.get());
		ListView productList = (ListView) products.get().findViewById(R.id.productList);
		String chosen = "";
		// Only rows 0 and 2 are picked, leaving a gap, so the restored state must keep exactly
		// which rows were checked.
		for (int i = 0; i < 3; i += 2) {
			productList.performItemClick(row(productList, i), i, i);
			chosen += texts(row(productList, i).findViewById(R.id.textTitle));
		}
		productList = (ListView) products.recreate().get().findViewById(R.id.productList);
		assertEquals("(2) selected", texts(products.get().findViewById(R.id.textSelectedTitle)).trim());
		assertTrue(((CheckBox) row(productList, 2).findViewById(R.id.checkProductSelected)).isChecked());

		products.get().findViewById(R.id.btnForward).performClick();
		// Step one is recreated before it is filled. The club layout, with no member number field,
		// must survive that.
		Activity one = nextController(products.get()).recreate().get();
		assertEquals(View.GONE, one.findViewById(R.id.editMemberNumber).getVisibility());
		fillStepOne(one, "8001015009087", "Elsa", "Venter", "elsa@example.com", "elsa@example.com");
		one.findViewById(R.id.btnForward).performClick();
		ActivityController<Activity> two = nextController(one);
		set(two.get(), R.id.editAddressLineOne, "12 Long Street");
		set(two.get(), R.id.editAddressCity, "Cape Town");
		set(two.get(), R.id.editAddressPostalCode, "8001");
		// Step two is recreated after its address is typed, and forward is clicked on the new
		// instance, so the typed fields must carry through.
		two.recreate().get().findViewById(R.id.btnForward).performClick();
		Activity three = nextController(two.get()).recreate().get();
		fillStepThree(three, "Secret99", true);
		three.findViewById(R.id.btnForward).performClick();
		Activity success = nextController(three).recreate().get();
		assertTrue(texts(success.findViewById(R.id.textRegisterSuccessMessage)).startsWith("Welcome to the club!"));
		loggedInHome(success);

		assertEquals("Free gift: " + gift + "\n" + chosen, pendingOrders());
	}

	@Test
	public void registrationStepsOpenWithoutExtrasAndTheGiftStepWithNoGiftsGoesNoFurther() throws Exception {
		// Each step is started with no extras at all and must still lay out its forward button.
		Class<?>[] steps = {RegisterFreeGift.class, RegisterProducts.class, RegisterStepOneActivity.class, RegisterStepTwoActivity.class, RegisterStepThreeActivity.class};
		for (Class<?> step : steps) {
			// The unchecked cast lets the one start helper serve every step class.
			Activity screen = start((Class<Activity>) step, new Intent(RuntimeEnvironment.getApplication(), step));
			assertTrue(screen.findViewById(R.id.btnForward).isShown());
		}
		// An empty gift list shows the empty text, and forward then starts nothing.
		Activity gifts = start(RegisterFreeGift.class, new Intent().putExtra("freeGifts", new ArrayList<FreeGift>()));
		assertTrue(gifts.findViewById(R.id.textEmptyList).isShown());
		gifts.findViewById(R.id.btnForward).performClick();
		assertNull(shadowOf(gifts).peekNextStartedActivity());
	}

	@Test
	public void stepTwoKeepsTheForeignPostalCodeOfTheAddressItOpensWith() throws Exception {
		Register register = new Register();
		// The country id differs from the one stepThree uses. Step two must keep the postal code
		// it opens with rather than clear it.
		register.customer.customerAddressCountryId = "22";
		register.customer.customerAddressPostalCode = "9000";
		Intent intent = new Intent().putExtra("register", register).putExtra("type", LBApplication.TYPE_NON)
				.putExtra("countries", new DataLoader(RuntimeEnvironment.getApplication(), null).getCountryList());
		Activity two = start(RegisterStepTwoActivity.class, intent);
		// Idling runs any work posted while the screen opened before the postal code is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("9000", ((EditText) two.findViewById(R.id.editAddressPostalCode)).getText().toString());
	}

	@Test
	public void theLastStepOpensTheEnglishTermsPage() throws Exception {
		Activity three = stepThree("new@example.com");
		three.findViewById(R.id.textAcceptTsAndCs).performClick();
		Activity terms = next(three);
		assertTrue(terms instanceof TsAndCsActivity);
		// The terms link opens a WebView on the English asset. The asset itself is then read to
		// confirm it exists and carries its heading.
		assertEquals("file:///android_asset/ts_and_cs_eng.html", shadowOf((WebView) terms.findViewById(R.id.webContent)).getLastLoadedUrl());
		InputStream page = terms.getAssets().open("ts_and_cs_eng.html");
		assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<h1>Terms and conditions</h1>"));
	}

	@Test
	public void stepOneRefusesAnEmailThatDoesNotMatchItsConfirmation() throws Exception {
		Activity one = signUp(R.id.btnSignUpNonClub);
		// The confirmation email differs from the email only in its domain.
		fillStepOne(one, "8001015009087", "Dawie", "Smit", "dawie@example.com", "dawie@example.org");
		one.findViewById(R.id.btnForward).performClick();
		assertEquals(one.getString(R.string.error_email_mismatch), alertText((FragmentActivity) one).trim());
		assertNull(shadowOf(one).peekNextStartedActivity());
	}

	@Test
	public void stepThreeRefusesAShortPasswordAndUnacceptedTerms() throws Exception {
		Activity three = stepThree("new@example.com");
		fillStepThree(three, "abc12", true);
		three.findViewById(R.id.btnForward).performClick();
		// "abc12" is refused as too short, while "Secret99" passes the length check below.
		assertEquals(three.getString(R.string.error_password_length), alertText((FragmentActivity) three).trim());

		fillStepThree(three, "Secret99", false);
		three.findViewById(R.id.btnForward).performClick();
		// With a valid password but the terms unchecked, the terms error shows and no next step
		// starts.
		assertEquals(three.getString(R.string.error_t_and_cs), alertText((FragmentActivity) three).trim());
		assertNull(shadowOf(three).peekNextStartedActivity());
	}

	@Test
	public void anEmailTheServerAlreadyHoldsIsRefusedWithItsMessage() throws Exception {
		// The server already holds this email. Its refusal arrives asynchronously and carries the
		// server's own message.
		final FragmentActivity three = (FragmentActivity) stepThree("anna@example.com");
		fillStepThree(three, "Secret99", true);
		three.findViewById(R.id.btnForward).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "An account with this email address already exists.".equals(alertText(three));
			}
		});
		assertNull(shadowOf(three).peekNextStartedActivity());
	}

	/** The login screen's sign-up button, as reached from the header, opens step one. */
	private Activity signUp(int button) throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent().putExtra("loginForResult", true));
		login.findViewById(button).performClick();
		Activity one = next(login);
		assertTrue(one instanceof RegisterStepOneActivity);
		return one;
	}

	private Activity stepThree(String email) {
		// The Register holds what steps one and two would have collected, so step three can be
		// opened directly with only the email varying.
		Register register = new Register();
		register.customer.firstName = "Dawie";
		register.customer.surname = "Smit";
		register.customer.emailAddress = email;
		register.customer.dateOfBirth = "1980-01-01T00:00:00";
		register.customer.nationalityId = "29";
		register.customer.titleId = "1";
		register.customer.languageId = "2";
		register.customer.identityNumber = "8001015009087";
		register.customer.customerAddressType = "Postal";
		register.customer.customerAddressLineOne = "12 Long Street";
		register.customer.customerAddressCity = "Cape Town";
		register.customer.customerAddressPostalCode = "8001";
		register.customer.customerAddressCountryId = "29";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterStepThreeActivity.class);
		intent.putExtra("register", register).putExtra("type", LBApplication.TYPE_NON);
		return start(RegisterStepThreeActivity.class, intent);
	}

	private void fillStepOne(Activity one, String id, String first, String surname, String email, String confirm) {
		set(one, R.id.editIdNumber, id);
		set(one, R.id.editFirstName, first);
		set(one, R.id.editSurname, surname);
		set(one, R.id.editEmail, email);
		set(one, R.id.editEmailConfirm, confirm);
		// Idling runs work posted by the text changes before the caller clicks forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fillStepThree(Activity three, String password, boolean acceptTerms) {
		set(three, R.id.editPass, password);
		set(three, R.id.editConfirmPass, password);
		set(three, R.id.editContactNumDay1, "021");
		set(three, R.id.editContactNumDay2, "555");
		set(three, R.id.editContactNumDay3, "0123");
		set(three, R.id.editContactNumCell1, "082");
		set(three, R.id.editContactNumCell2, "555");
		set(three, R.id.editContactNumCell3, "0123");
		((CheckBox) three.findViewById(R.id.checkAcceptTandC)).setChecked(acceptTerms);
	}

	/** Fills in the address, then the password and numbers, and returns the success screen. */
	private Activity stepsTwoAndThree(Activity two) throws Exception {
		// forward from step one must land on step two.
		assertTrue(two instanceof RegisterStepTwoActivity);
		set(two, R.id.editAddressLineOne, "12 Long Street");
		set(two, R.id.editAddressCity, "Cape Town");
		set(two, R.id.editAddressPostalCode, "8001");
		Activity three = forward(two);
		assertTrue(three instanceof RegisterStepThreeActivity);
		fillStepThree(three, "Secret99", true);
		Activity success = forward(three);
		assertTrue(success instanceof RegisterSuccess);
		return success;
	}

	/** Waits for the success screen's own log-in, then starts shopping. */
	private Activity loggedInHome(Activity success) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "You are logged in.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		success.findViewById(R.id.btnStartShopping).performClick();
		Activity home = next(success);
		assertTrue(home instanceof HomeScreenActivity);
		return home;
	}

	/** The descriptions of the pending orders, oldest first, one a line. */
	private static String pendingOrders() {
		StringBuilder pending = new StringBuilder();
		for (PendingOrder order : new DataLoader(RuntimeEnvironment.getApplication(), null).getPendingOrders()) {
			// Each description is inserted at the front, which reverses the order getPendingOrders
			// returns. An empty list gives an empty string.
			pending.insert(0, order.description + "\n");
		}
		return pending.toString();
	}

	/** Waits for the step to start the next one, and starts that, keeping its controller. */
	private ActivityController<Activity> nextController(final Activity from) throws Exception {
		// Polls until the step has started something, because some steps start the next one only
		// after an asynchronous call.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		// getNextStartedActivity consumes the intent. The class it names is built with that same
		// intent through setup(), so the caller can recreate it later.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	private Activity forward(Activity step) throws Exception {
		// next(step) returns the activity the forward click started.
		step.findViewById(R.id.btnForward).performClick();
		return next(step);
	}

	/**
	 * Clicks forward, waits for exactly this dialog message, checks that no step started, then
	 * dismisses the dialog and idles so the next attempt starts clean.
	 */
	private void refused(final Activity one, final String message) throws Exception {
		one.findViewById(R.id.btnForward).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(alertText((FragmentActivity) one));
			}
		});
		assertNull(shadowOf(one).peekNextStartedActivity());
		((DialogFragment) ((FragmentActivity) one).getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the list to the row, as a user does, and returns its view. */
	private static View row(ListView list, int position) {
		// setSelection brings the row into view and idling lays it out. A ListView only has
		// children for its visible rows, so the child index is the position minus the first
		// visible position.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void set(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
