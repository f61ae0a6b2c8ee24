/*
 * Exercises the delivery step of checkout against the test server. It covers shipping methods and
 * costs; saved, new and edited addresses; recreation; branch-collection and gift orders; city
 * suggestions; and the alert shown when shipping options cannot load. Most tests log in, put one
 * product in the basket through DataLoader and open delivery through the basket. They then drive
 * sub-screens started for a result and pass each result back with handBack. What was sent is
 * checked through the orders the server recorded, and failed lookups are produced by stopping the
 * server.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.talrozo.parsedobjects.DeliveryAddress;
import com.talrozo.parsedobjects.SuburbAndPostalCode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

public class DeliveryTest extends CheckoutFlow {

	@Test
	public void deliveryOffersShippingAndTheSavedAddressAndTheReviewShowsThem() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		CheckoutDeliveryActivity delivery = openDelivery();

		Spinner methods = (Spinner) delivery.findViewById(R.id.spinCheckoutShippingMethod);
		// The full domestic list of six methods, each line ending in a newline as items builds it.
		// An address abroad later replaces this list with a single option.
		assertEquals("Post Office (7-10 working days)\nSpeed Services (2-3 working days)\nDoor to door (1-2 working days)\n"
				+ "Talrozo office (collect after 3-5 working days)\nMWEB (3-5 working days)\nPostNet (2-4 working days)\n", items(methods));
		assertEquals("R35.00", text(delivery, R.id.textCheckoutDeliveryCost));
		// The totals fit a fixed goods amount of 189 plus the delivery cost: 189 + 35 = 224 here,
		// 189 + 95 = 284 after the change below, and 189 + 280 = 469 for the address abroad in the
		// next test.
		assertEquals("R 224.00", text(delivery, R.id.textCheckoutMemberTotalPrice));
		assertEquals("Save R 40.00", text(delivery, R.id.textCheckoutMemberTotalSavePrice));
		Spinner addresses = (Spinner) delivery.findViewById(R.id.spinCheckoutAddress);
		// The message argument prints the actual selection if the prefix check fails.
		assertTrue(selected(addresses), selected(addresses).startsWith("12 Protea Road, Claremont, Cape Town"));
		// The address panel shows one address part per line; trim drops the padding around it.
		assertEquals("12 Protea Road\nClaremont\nCape Town\n7708", text(delivery, R.id.textCheckoutDeliveryAddress).trim());

		select(methods, "Door to door");
		// No wait is needed here, because select has already paused after changing the method.
		assertEquals("R95.00", text(delivery, R.id.textCheckoutDeliveryCost));
		assertEquals("Total R 284.00", text(delivery, R.id.textCheckoutHeaderTotalPrice));

		// The review screen repeats the method, cost, address and total chosen on delivery, and
		// lists the basket line with its quantity.
		CheckoutReviewActivity review = proceed(delivery);
		assertEquals("Door to door (1-2 working days)", text(review, R.id.textShippingType));
		assertEquals("R95.00", text(review, R.id.textShippingCost));
		assertTrue(text(review, R.id.textDeliveryAddress).startsWith("12 Protea Road\nClaremont\nCape Town"));
		assertEquals("R 284.00", text(review, R.id.textCheckoutTotalPrice));
		assertTrue(texts(review.findViewById(R.id.layoutOrderItemsWrapper)).contains("1 x The Drought-Wise Garden"));
	}

	@Test
	public void aNewAddressAbroadComesBackFromTheServerAndItsCountrySetsTheShipping() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		CheckoutDeliveryActivity delivery = openDelivery();

		// Add address opens the form for a result. Its country, first line, city and postal code
		// are filled in, and submit finishes the form; handBack then passes its result to the
		// delivery screen.
		delivery.findViewById(R.id.layoutCheckoutAddAddress).performClick();
		CheckoutAddressActivity address = (CheckoutAddressActivity) next(delivery);
		select((Spinner) address.findViewById(R.id.spinAddressCountry), "Namibia");
		type(address, R.id.editAddressLineOne, "PO Box 310");
		type(address, R.id.editAddressCity, "Windhoek");
		type(address, R.id.editAddressPostalCode, "9000");
		address.findViewById(R.id.layoutCheckoutAddressSubmit).performClick();
		handBack(delivery, address);

		Spinner addresses = (Spinner) delivery.findViewById(R.id.spinCheckoutAddress);
		// The new address is added as the last spinner item, written as line, city and postal
		// code.
		assertTrue(items(addresses), items(addresses).endsWith("PO Box 310, Windhoek, 9000\n"));
		select(addresses, "PO Box 310");
		// Choosing the address in another country reloads the shipping options. The test therefore
		// waits for the new cost rather than reading it at once.
		waitForText(delivery, R.id.textCheckoutDeliveryCost, "R280.00");
		assertEquals("International Speed Services (10-15 working days)\n", items((Spinner) delivery.findViewById(R.id.spinCheckoutShippingMethod)));
		assertEquals("Total R 469.00", text(delivery, R.id.textCheckoutHeaderTotalPrice));
		assertTrue(selected(addresses).startsWith("PO Box 310"));
		assertTrue(text(delivery, R.id.textCheckoutDeliveryAddress).startsWith("PO Box 310"));

		// Switching back to a domestic address restores the default cost and the full list of six
		// methods.
		select(addresses, "PO Box 1234");
		waitForText(delivery, R.id.textCheckoutDeliveryCost, "R35.00");
		assertEquals(6, ((Spinner) delivery.findViewById(R.id.spinCheckoutShippingMethod)).getAdapter().getCount());
		assertEquals("PO Box 1234, Cape Town, 7735", selected(addresses));
	}

	@Test
	public void anEditedAddressComesBackFromTheServerSelected() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		CheckoutDeliveryActivity delivery = openDelivery();
		Spinner addresses = (Spinner) delivery.findViewById(R.id.spinCheckoutAddress);
		// Edit acts on the selected address, so that address is selected first.
		select(addresses, "PO Box 1234");

		delivery.findViewById(R.id.layoutCheckoutEditAddress).performClick();
		CheckoutAddressActivity address = (CheckoutAddressActivity) next(delivery);
		// The form opens filled in with the selected address's first line.
		assertEquals("PO Box 1234", text(address, R.id.editAddressLineOne));
		type(address, R.id.editAddressLineOne, "7 Fynbos Lane");
		type(address, R.id.editAddressLineTwo, "Rondebosch");
		type(address, R.id.editAddressPostalCode, "7700");
		address.findViewById(R.id.layoutCheckoutAddressSubmit).performClick();
		handBack(delivery, address);

		// After the edit the changed address stays selected, now with its second line, so it has
		// four comma-separated parts instead of three.
		assertEquals("7 Fynbos Lane, Rondebosch, Cape Town, 7700", selected(addresses));
		assertEquals("7 Fynbos Lane\nRondebosch\nCape Town\n7700", text(delivery, R.id.textCheckoutDeliveryAddress).trim());
		assertTrue(text(proceed(delivery), R.id.textDeliveryAddress).startsWith("7 Fynbos Lane"));
	}

	@Test
	public void theDeliveryScreenAndTheAddressFormKeepTheirDataWhenRecreated() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		// recreated is applied straight to the opened screen, so everything after this runs on the
		// rebuilt copy. The shown cost proves the shipping data survived recreation.
		CheckoutDeliveryActivity delivery = recreated(openDelivery());
		assertEquals("R35.00", text(delivery, R.id.textCheckoutDeliveryCost));
		Spinner addresses = (Spinner) delivery.findViewById(R.id.spinCheckoutAddress);
		select(addresses, "PO Box 1234");

		delivery.findViewById(R.id.layoutCheckoutEditAddress).performClick();
		// The address form is recreated too. handBack still delivers its result to the delivery
		// copy, because receiveResult needs only the intent, the code and the data.
		CheckoutAddressActivity address = recreated((CheckoutAddressActivity) next(delivery));
		assertEquals("PO Box 1234", text(address, R.id.editAddressLineOne));
		assertEquals("South Africa", selected((Spinner) address.findViewById(R.id.spinAddressCountry)));
		type(address, R.id.editAddressLineOne, "7 Fynbos Lane");
		address.findViewById(R.id.layoutCheckoutAddressSubmit).performClick();
		handBack(delivery, address);
		assertTrue(selected(addresses), selected(addresses).startsWith("7 Fynbos Lane"));
	}

	@Test
	public void aPostNetOrderSendsItsBranchAndCellNumber() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		CheckoutDeliveryActivity delivery = openDelivery();
		// Picking the branch-collection method changes the cost and resets the address spinner to
		// its placeholder.
		select((Spinner) delivery.findViewById(R.id.spinCheckoutShippingMethod), "PostNet");
		assertEquals("R75.00", text(delivery, R.id.textCheckoutDeliveryCost));
		Spinner addresses = (Spinner) delivery.findViewById(R.id.spinCheckoutAddress);
		assertEquals("Select a branch", selected(addresses).trim());

		// With that method selected, the add button opens the branch form instead of the address
		// form.
		delivery.findViewById(R.id.layoutCheckoutAddAddress).performClick();
		final CheckoutPostnetActivity postnet = (CheckoutPostnetActivity) next(delivery);
		type(postnet, R.id.editAddressPostalCode, "7708");
		type(postnet, R.id.editAddressCity, "Claremont");
		final Spinner branches = (Spinner) postnet.findViewById(R.id.spinPostnet);
		// The branch spinner starts its search on a single ACTION_UP touch, so the postal code and
		// city must already be filled in. The obtain arguments are down time, event time, action,
		// x, y and meta state.
		branches.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The spinner first shows a placeholder item, so the wait ends only once a real branch is
		// selected.
		waitUntil(() -> branches.getSelectedItem() != null && !"Select a branch".equals(((DeliveryAddress) branches.getSelectedItem()).addressLine1));
		assertEquals("Shop 14, Cavendish Connect, Dreyer Street, Claremont, 7708", selected(branches));
		// Two malformed cell numbers each raise the same alert and leave the form open; only the
		// third entry is accepted.
		type(postnet, R.id.editContactNumCell, "0121234567");
		postnet.findViewById(R.id.layoutCheckoutAddressSubmit).performClick();
		assertEquals("Please enter a valid cellphone number.", alertText(postnet));
		type(postnet, R.id.editContactNumCell, "082 123 45");
		postnet.findViewById(R.id.layoutCheckoutAddressSubmit).performClick();
		assertEquals("Please enter a valid cellphone number.", alertText(postnet));
		assertFalse(postnet.isFinishing());
		type(postnet, R.id.editContactNumCell, "0821234567");
		postnet.findViewById(R.id.layoutCheckoutAddressSubmit).performClick();
		handBack(delivery, postnet);

		// The chosen branch becomes the delivery screen's selected address.
		assertEquals("Shop 14, Cavendish Connect, Dreyer Street, Claremont, 7708", selected(addresses));
		CheckoutReviewActivity review = proceed(delivery);
		assertEquals("PostNet (2-4 working days)", text(review, R.id.textShippingType));
		proceed(review);
		// Proceeding from review places the order, and the server records it as a map of the
		// fields it was sent. The cell number goes in as typed, the branch's first line becomes
		// the address line, and the country is the home one.
		Map<String, String> order = server.getOrders().get(0);
		assertEquals("7", order.get("DispatchTypeId"));
		assertEquals("0821234567", order.get("CellNumber"));
		assertEquals("Shop 14, Cavendish Connect", order.get("AddressLine1"));
		assertEquals("South Africa", order.get("Country"));
	}

	@Test
	public void theCityFieldsOfferSuggestionsAndNoneWhenTheyCannotBeLookedUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DataLoader loader = new DataLoader(app, null);
		Intent form = new Intent().putExtra("mapCountry", loader.getCountryList()).putExtra("mapTitle", loader.getTitleList());
		// Each form is started fresh from a copy of the same intent, set to its own class, with
		// only the country and title lists. Only its city field is kept, so no login or basket is
		// involved.
		final AutoCompleteTextView[] cities = {
				(AutoCompleteTextView) start(CheckoutAddressActivity.class, new Intent(form).setClass(app, CheckoutAddressActivity.class))
						.findViewById(R.id.editAddressCity),
				(AutoCompleteTextView) start(CheckoutGiftActivity.class, new Intent(form).setClass(app, CheckoutGiftActivity.class))
						.findViewById(R.id.editAddressCity),
				(AutoCompleteTextView) start(CheckoutPostnetActivity.class, new Intent(form).setClass(app, CheckoutPostnetActivity.class))
						.findViewById(R.id.editAddressCity) };
		// The pause lets the forms' setup finish before any text is typed.
		later(400);
		for (AutoCompleteTextView city : cities) {
			city.setText("Claremont");
		}
		// The same city yields one suggestion on the address and gift forms but two on the branch
		// form.
		waitUntil(() -> cities[0].getAdapter().getCount() == 1 && cities[1].getAdapter().getCount() == 1 && cities[2].getAdapter().getCount() == 2);
		// Each suggestion item carries the postcode for its suburb.
		assertEquals("7708", ((SuburbAndPostalCode) cities[0].getAdapter().getItem(0)).postcode);

		// With the server stopped, new city text leaves all three adapters empty. A failed lookup
		// clears the earlier suggestions instead of keeping them.
		server.stop();
		for (AutoCompleteTextView city : cities) {
			city.setText("Rondebosch");
		}
		waitUntil(() -> cities[0].getAdapter().getCount() + cities[1].getAdapter().getCount() + cities[2].getAdapter().getCount() == 0);
	}

	@Test
	public void aPostNetBranchSearchRunsAgainAfterItFailedOrAFieldWasRetyped() throws Exception {
		// Started with an empty cell extra and without logging in, the branch form is used on its
		// own.
		final CheckoutPostnetActivity postnet = start(CheckoutPostnetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CheckoutPostnetActivity.class).putExtra("deliveryAddressCell", ""));
		type(postnet, R.id.editAddressPostalCode, "7708");
		type(postnet, R.id.editAddressCity, "Claremont");
		final Spinner branches = (Spinner) postnet.findViewById(R.id.spinPostnet);
		// Stopping the server before the first search makes it fail and show the not-found alert.
		server.stop();
		branches.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitUntil(() -> "No PostNet branches were found nearby.".equals(alertText(postnet)));

		// Once the server is back, the same touch searches again, so a failed search does not
		// block a retry.
		startServer();
		branches.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitUntil(() -> "Shop 14, Cavendish Connect".equals(((DeliveryAddress) branches.getSelectedItem()).addressLine1));

		// Retyping the city, even back to the same text, resets the selection to the placeholder.
		// The next touch must therefore search again.
		type(postnet, R.id.editAddressCity, "Claremon");
		type(postnet, R.id.editAddressCity, "Claremont");
		assertEquals("Select a branch", ((DeliveryAddress) branches.getSelectedItem()).addressLine1);
		branches.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitUntil(() -> "Shop 14, Cavendish Connect".equals(((DeliveryAddress) branches.getSelectedItem()).addressLine1));
	}

	@Test
	public void aGiftPaidByCardSendsItsRecipientAndMessage() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		CheckoutDeliveryActivity delivery = openDelivery();

		// Ticking the gift box opens the gift form for a result.
		delivery.findViewById(R.id.checkIsGift).performClick();
		CheckoutGiftActivity gift = (CheckoutGiftActivity) next(delivery);
		// The pause lets the gift form's title spinner fill before a title is picked.
		later(400);
		select((Spinner) gift.findViewById(R.id.spinTitle), "Dr");
		type(gift, R.id.editFirstName, "Lindiwe");
		type(gift, R.id.editSurname, "Dube");
		type(gift, R.id.editMessageContent, "Happy birthday!");
		type(gift, R.id.editAddressLineOne, "3 Oak Avenue");
		type(gift, R.id.editAddressCity, "Stellenbosch");
		type(gift, R.id.editAddressPostalCode, "7600");
		gift.findViewById(R.id.layoutCheckoutAddressSubmit).performClick();
		handBack(delivery, gift);

		// A gift address narrows the methods to the first three domestic ones.
		assertEquals("Post Office (7-10 working days)\nSpeed Services (2-3 working days)\nDoor to door (1-2 working days)\n",
				items((Spinner) delivery.findViewById(R.id.spinCheckoutShippingMethod)));
		assertTrue(text(delivery, R.id.textCheckoutGiftAddress).startsWith("3 Oak Avenue\nStellenbosch"));
		CheckoutReviewActivity review = proceed(delivery);
		select((Spinner) review.findViewById(R.id.spinPaymentType), "Credit card");
		review.findViewById(R.id.layoutCheckoutProceed).performClick();
		// Choosing card payment makes proceed open the payment screen, and by then the order has
		// already been recorded.
		assertTrue(next(review) instanceof PaymentActivity);
		// The title is sent as an id, and the recipient as first name and surname joined by a
		// space, trimmed here. The gift address is sent as the order's first address line.
		Map<String, String> order = server.getOrders().get(0);
		assertEquals("CreditCard", order.get("PaymentType"));
		assertEquals("1", order.get("GiftOrder"));
		assertEquals("4", order.get("GiftTitleId"));
		assertEquals("Lindiwe Dube", order.get("GiftRecipient").trim());
		assertEquals("Happy birthday!", order.get("GiftMessage"));
		assertEquals("3 Oak Avenue", order.get("AddressLine1"));
	}

	@Test
	public void whenTheShippingOptionsCannotLoadTheAlertTakesTheUserBack() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		Bundle abroad = new Bundle();
		abroad.putString("AddressLine1", "PO Box 310");
		abroad.putString("City", "Windhoek");
		abroad.putString("CountryId", "22");
		abroad.putString("PostalCode", "9000");
		abroad.putString("CustomerId", "7001");
		// The address abroad is saved straight through DataLoader before delivery opens, so
		// picking it later starts a shipping lookup. The save must answer "Success".
		assertEquals("Success", new DataLoader(RuntimeEnvironment.getApplication(), null).addCustomerAddress(abroad));
		CheckoutDeliveryActivity delivery = openDelivery();

		// the task as a device reports it to BaseActivity.onBackPressed (basket and delivery); Robolectric reports none
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.numActivities = 2;
		task.topActivity = delivery.getComponentName();
		// setTasks makes the shadow ActivityManager report this single task to the screen.
		shadowOf((ActivityManager) delivery.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// With the server stopped, picking the address abroad makes the shipping lookup fail and
		// opens the dialog.
		server.stop();
		select((Spinner) delivery.findViewById(R.id.spinCheckoutAddress), "PO Box 310");
		// confirm taps the dialog's positive button and passes its result back, after which the
		// delivery screen finishes.
		GenericDialogActivity dialog = confirm(delivery);
		assertEquals("The shipping options could not be loaded. Please try again.", text(dialog, R.id.textMessage));
		later(200);
		assertTrue(delivery.isFinishing());
	}
}
