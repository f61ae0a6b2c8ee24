/*
 * Exercises checkout payment end to end against the test server held in `server`. Each test logs
 * in, fills the basket, walks through delivery and review with proceed, then checks both the order
 * the server recorded and what the confirmation screen shows. Card payments go through
 * PaymentActivity's WebView, which never navigates under Robolectric. For that reason
 * payOnTheGatewayPage fetches the gateway HTML itself, feeds the page's return link to the WebView
 * client and hands the activity result back to the review. Orders are read with
 * getOrders().get(0), so each test expects its order to be the first one the server records.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentTest extends CheckoutFlow {

	@Test
	public void payingOnAccountPlacesTheOrderEmptiesTheBasketAndShowsTheOrderNumber() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1001", "1");
		addToBasket("1004", "1");
		CheckoutReviewActivity review = proceed(openDelivery());
		Spinner paymentType = (Spinner) review.findViewById(R.id.spinPaymentType);
		// The spinner items are joined one per line. This login is offered the account option and
		// has it preselected, so proceeding places the order without any gateway.
		assertEquals("Account\nCredit card\n", items(paymentType));
		assertEquals("Account", selected(paymentType));
		// The review shows the total as "R 373.00"; the server must record the same figure as the
		// plain Amount "373.00".
		assertEquals("R 373.00", text(review, R.id.textCheckoutTotalPrice));

		CheckoutReviewActivity confirmed = proceed(review);
		Map<String, String> order = server.getOrders().get(0);
		assertEquals("Account", order.get("PaymentType"));
		assertEquals("373.00", order.get("Amount"));
		assertEquals("Thank you, your order has been placed.", text(confirmed, R.id.textCheckoutSubHeading));
		assertEquals("Order number: " + order.get("OrderId"), text(confirmed, R.id.textOrderId));
		assertEquals("Payment method: Account", text(confirmed, R.id.textPaid));
		// The confirm button wrapper shows once the order is placed. No alert is expected here,
		// whereas a paid card order shows a success alert.
		assertEquals(View.VISIBLE, confirmed.findViewById(R.id.layoutConfirmButtonWrapper).getVisibility());
		assertNull(alertText(confirmed));

		confirmed.findViewById(R.id.btnDone).performClick();
		Activity home = next(confirmed);
		// Placing the order emptied the basket, so the home header hides its basket count badge.
		assertEquals(View.GONE, home.findViewById(R.id.layoutBasketCountWrapper).getVisibility());
		Activity basket = fromHeader(home, R.id.btnBasket);
		// later(100) gives the basket screen time to load before its heading is read.
		later(100);
		assertEquals("Your basket is empty.", text(basket, R.id.textCheckoutSubHeading));
	}

	@Test
	public void aRecreatedReviewKeepsTheOrderAndPlacesIt() throws Exception {
		logIn("ben@example.com", "Books456");
		addToBasket("1001", "1");
		// recreated rebuilds the review as after a rotation; the order lines and payment options
		// must survive it.
		CheckoutReviewActivity review = recreated(proceed(openDelivery()));
		assertEquals("Credit card\n", items((Spinner) review.findViewById(R.id.spinPaymentType)));
		assertTrue(texts(review.findViewById(R.id.layoutOrderItemsWrapper)).contains("1 x The Drought-Wise Garden"));

		// On a card-only review, proceeding opens PaymentActivity. The order already exists on the
		// server at that point, and the recreation must not have added a second one.
		review.findViewById(R.id.layoutCheckoutProceed).performClick();
		assertTrue(next(review) instanceof PaymentActivity);
		assertEquals(1, server.getOrders().size());
	}

	@Test
	public void anEbookOnlyBasketSkipsDeliveryAndIsPlacedWithoutShipping() throws Exception {
		logIn("anna@example.com", "Garden123");
		addToBasket("1401", "1");
		// An ebook-only basket goes from the basket straight to the review with no delivery step,
		// so the address is hidden and shipping shows as "R0.00".
		CheckoutReviewActivity review = proceed(openBasket());
		assertEquals(View.GONE, review.findViewById(R.id.layoutDeliveryAddress).getVisibility());
		assertEquals("R0.00", text(review, R.id.textShippingCost));
		assertEquals("R 119.00", text(review, R.id.textCheckoutTotalPrice));

		CheckoutReviewActivity confirmed = proceed(review);
		Map<String, String> order = server.getOrders().get(0);
		// An empty DispatchTypeId marks the order as placed without a dispatch type.
		assertEquals("", order.get("DispatchTypeId"));
		assertEquals("119.00", order.get("Amount"));
		assertEquals("Order number: " + order.get("OrderId"), text(confirmed, R.id.textOrderId));
	}

	@Test
	public void aCardPaymentLeftUnpaidFailsAndOncePaidShowsTheOrder() throws Exception {
		logIn("ben@example.com", "Books456");
		addToBasket("1001", "1");
		CheckoutReviewActivity review = proceed(openDelivery());
		assertEquals("Credit card\n", items((Spinner) review.findViewById(R.id.spinPaymentType)));

		review.findViewById(R.id.layoutCheckoutProceed).performClick();
		// First pass: the gateway page is followed, but the reference is still unpaid on the
		// server, so the review shows the failure dialog and keeps its back button hidden.
		String reference = payOnTheGatewayPage(review);
		assertEquals("The payment failed. Please try again.", dialogMessage(review));
		assertEquals(View.GONE, review.findViewById(R.id.layoutCheckoutBack).getVisibility());

		// markPaid settles the reference on the server. The retry must return the same reference,
		// which shows that proceeding again reuses the payment rather than starting a new one.
		server.markPaid(reference);
		review.findViewById(R.id.layoutCheckoutProceed).performClick();
		assertEquals(reference, payOnTheGatewayPage(review));
		CheckoutReviewActivity confirmed = (CheckoutReviewActivity) next(review);
		// later(200) lets the confirmation load the order before its status and texts are checked.
		later(200);
		Map<String, String> order = server.getOrders().get(0);
		assertEquals("Paid", order.get("Status"));
		assertEquals("Order number: " + order.get("OrderId"), text(confirmed, R.id.textOrderId));
		assertEquals("Payment method: Credit card", text(confirmed, R.id.textPaid));
		assertEquals("Thank you, your payment was successful.", alertText(confirmed));
	}

	@Test
	public void aPaymentThatCannotBeVerifiedIsShownAsFailed() throws Exception {
		logIn("ben@example.com", "Books456");
		addToBasket("1001", "1");
		CheckoutReviewActivity review = proceed(openDelivery());
		review.findViewById(R.id.layoutCheckoutProceed).performClick();
		PaymentActivity payment = (PaymentActivity) next(review);
		// The server is stopped once the payment screen is open, so verifying the result cannot
		// reach it.
		server.stop();

		WebView page = (WebView) payment.findViewById(R.id.webPayment);
		// The return link is driven through the WebView client as payOnTheGatewayPage does, but
		// here it has no ref query; it must still end in the same failure dialog as an unpaid
		// payment.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://lb/result");
		handBack(review, payment);
		assertEquals("The payment failed. Please try again.", dialogMessage(review));
	}

	@Test
	public void aPaymentScreenStartedWithoutAPaymentReturnsAFailureWithTheOrderError() throws Exception {
		// The intent has no payment extras. The activity must finish at once with RESULT_CANCELED
		// and put the order-creation error in the "message" extra.
		PaymentActivity payment = start(PaymentActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class));
		assertTrue(payment.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		assertEquals("Your order could not be created. Please try again.", shadowOf(payment).getResultIntent().getStringExtra("message"));
	}

	/**
	 * The payment screen opened by the review: reads the stand-in gateway page its WebView loads, follows the page's
	 * return link as the WebView would (the WebView doesn't navigate here), hands the result back; returns the reference.
	 */
	private String payOnTheGatewayPage(Activity review) throws Exception {
		// next(review) is the activity the review started, here the payment screen.
		PaymentActivity payment = (PaymentActivity) next(review);
		WebView page = (WebView) payment.findViewById(R.id.webPayment);
		String url = shadowOf(page).getLastLoadedUrl();
		// The loaded URL is the server base URL with "/api/" replaced by "/pay?ref=", so the test
		// can fetch the same page over HTTP.
		assertTrue(url, url.startsWith(server.getBaseUrl().replace("/api/", "/pay?ref=")));
		// Nothing is loaded into the WebView under Robolectric, so the page is read directly with
		// URL.openStream and decoded as UTF-8.
		String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// group(1) is the whole return URL the page links to. group(2) is the reference after
		// "ref=", up to the closing quote.
		Matcher back = Pattern.compile("id=\"return\" href=\"(https://lb/result\\?ref=([^\"]+))\"").matcher(html);
		assertTrue(html, back.find());
		// Passing the return URL to shouldOverrideUrlLoading is how PaymentActivity learns that
		// the gateway step is over.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back.group(1));
		// handBack passes the payment screen's result back to the review, which then shows either
		// the failure dialog or the confirmation.
		handBack(review, payment);
		return back.group(2);
	}
}
