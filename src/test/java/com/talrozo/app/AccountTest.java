/*
 * Drives the account screens end to end against the test server: the dashboard opens My account,
 * whose texts, history list and card payment flow are checked. Payments go through
 * PaymentActivity, whose page is fetched and then left by following its return link. The result is
 * handed back to the account screen by hand, and the server's markPaid decides whether that return
 * counts as paid. Later checks reopen the account or its history to see the new balances and rows.
 */
package com.talrozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountTest extends MyAccountCase {

	/**
	 * Builds the row's view from the adapter with no recycled view and flattens its texts into one
	 * string.
	 */
	private static String row(ListView list, int position) {
		return texts(list.getAdapter().getView(position, null, list));
	}

	/**
	 * The adapter of a ListView with footers also counts the footers, so they are subtracted to
	 * leave only transactions.
	 */
	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private ListView history(MyAccountActivity account) throws Exception {
		account.findViewById(R.id.btnTransactionHistory).performClick();
		return (ListView) next(account).findViewById(R.id.transactionList);
	}

	/** The card payment page as the gateway's browser would end it: with its "return to shop" link. */
	private void leaveThePaymentPage(MyAccountActivity account, PaymentActivity payment) throws Exception {
		WebView web = (WebView) payment.findViewById(R.id.webPayment);
		// Downloads the page the web view last loaded, so the return link is taken from what the
		// server actually served.
		String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher link = Pattern.compile("id=\"return\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(link.find());
		// Handing the link to the web view client stands for the browser following it; the payment
		// screen must then finish.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
		assertTrue(payment.isFinishing());
		// Delivers the payment's result code and intent to the account screen, as if the payment
		// screen had returned them.
		shadowOf(account).receiveResult(payment.getIntent(), shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
	}

	@Test
	public void theAccountShowsTheAmountsDueAndTheTransactionHistory() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		MyAccountActivity account = (MyAccountActivity) open(dashboard, R.string.text_my_account_title);
		assertEquals("My dashboard\nMember name\nAnna Pretorius\nMember number\n20451234\n12\nAmount due now\nR320.00\nTotal amount due\nR855.00\n"
				+ "Transaction history\nHow much do you want to pay?\nThe amount due now\nR320.00\nAnother amount\nPayment method\nCredit card\nPay now\n"
				+ "Help\nSettings\n", texts(account.findViewById(android.R.id.content)));

		ListView history = history(account);
		// The seeded account has six transactions.
		assertEquals(6, history.getAdapter().getCount() - history.getFooterViewsCount());
		assertEquals("12 Jan 2015\nInvoice INV100231\nR513.00\nR513.00\n", row(history, 0));
		// Payments show as negative amounts, and the last column is the running balance after the
		// row.
		assertEquals("15 Mar 2015\nPayment received, thank you\nR-500.00\nR457.00\n", row(history, 3));
		assertEquals("30 Mar 2015\nOrder Ons Eie Treffers\nR169.00\nR855.00\n", row(history, 5));
	}

	@Test
	public void payingTheAccountByCardShowsTheSuccessScreenOnceThePaymentIsPaid() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		final MyAccountActivity account = (MyAccountActivity) open(dashboard, R.string.text_my_account_title);
		account.findViewById(R.id.btnPayNow).performClick();
		PaymentActivity payment = (PaymentActivity) next(account);
		// The ref parameter of the payment page's URL is the reference the server can mark paid.
		String reference = Uri.parse(shadowOf((WebView) payment.findViewById(R.id.webPayment)).getLastLoadedUrl()).getQueryParameter("ref");
		leaveThePaymentPage(account, payment);
		waitUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
		// Leaving an unpaid page starts an activity carrying the failure message under "message".
		assertEquals("The payment failed. Please try again.", shadowOf(account).getNextStartedActivity().getStringExtra("message"));

		account.findViewById(R.id.btnPayNow).performClick();
		payment = (PaymentActivity) next(account);
		// The reference taken from the first page is marked paid before the second page is left,
		// and that return counts as paid.
		server.markPaid(reference);
		leaveThePaymentPage(account, payment);
		Activity success = next(account);
		String today = new SimpleDateFormat("dd MMM yyyy").format(new Date());
		assertEquals("My dashboard\nThank you, your payment was successful.\nAmount paid\nR320.00\nPaid with\nCredit card\nDate\n" + today
				+ "\nHelp\nSettings\n", texts(success.findViewById(android.R.id.content)));

		MyAccountActivity again = (MyAccountActivity) open(dashboard, R.string.text_my_account_title);
		// Paying R320.00 leaves R0.00 due now and R855.00 − R320.00 = R535.00 in total.
		assertEquals("R0.00 R535.00", texts(again.findViewById(R.id.textAmountDueNow)).trim() + " " + texts(again.findViewById(R.id.textAmountDue)).trim());
		ListView history = history(again);
		assertEquals(7, history.getAdapter().getCount() - history.getFooterViewsCount());
		// The seventh row is the new card payment: today's date, a reference of AP and digits, and
		// a R535.00 balance. The row text serves as the failure message.
		assertTrue(row(history, 6), row(history, 6).matches(today + "\nCard payment AP\\d+\nR-320.00\nR535.00\n"));
	}

	@Test
	public void anAccountScreenRecreatedWhileTheCardPageIsOpenShowsTheSuccessScreen() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		Intent opened = open(dashboard, R.string.text_my_account_title).getIntent();
		// A controller is built from the same intent so the account screen can be recreated while
		// the payment page is open.
		ActivityController<MyAccountActivity> account = Robolectric.buildActivity(MyAccountActivity.class, opened).setup();
		account.get().findViewById(R.id.btnPayNow).performClick();
		PaymentActivity payment = (PaymentActivity) next(account.get());
		server.markPaid(Uri.parse(shadowOf((WebView) payment.findViewById(R.id.webPayment)).getLastLoadedUrl()).getQueryParameter("ref"));

		// The result then goes to the recreated instance, which must still know the payment and
		// show the success screen.
		account.recreate();
		leaveThePaymentPage(account.get(), payment);
		Activity success = next(account.get());
		assertTrue(texts(success.findViewById(android.R.id.content)).contains("Amount paid\nR320.00\nPaid with\nCredit card\n"));
	}

	@Test
	public void payingOnAnAccountScreenOpenedWithoutDetailsShowsAnError() throws Exception {
		logIn("anna@example.com", "Garden123");
		// An empty intent carries no account details, so the payment cannot start and an alert is
		// shown.
		MyAccountActivity account = start(MyAccountActivity.class, new Intent());
		account.findViewById(R.id.btnPayNow).performClick();
		assertEquals("Your payment could not be started. Please try again.", alert(account));
	}

	@Test
	public void theHistoryFilterPicksRowsLoadMoreComesBackAfterItAndARecreateKeepsTheHistory() throws Exception {
		MyDashBoardActivity dashboard = dashboard("anna@example.com", "Garden123");
		DataLoader loader = new DataLoader(RuntimeEnvironment.getApplication(), null);
		// Five paid card payments of 10.00 take the history from 6 to 11 rows, more than Last 10
		// shows at once.
		for (int i = 0; i < 5; i++) {
			Bundle payment = new Bundle();
			payment.putString("transactionType", "AccountPayment");
			payment.putString("paymentType", "CreditCard");
			payment.putString("amount", "10.00");
			server.markPaid(loader.doSetTransaction(payment).payUReferenceField);
		}
		MyAccountActivity account = (MyAccountActivity) open(dashboard, R.string.text_my_account_title);
		account.findViewById(R.id.btnTransactionHistory).performClick();
		waitUntil(() -> shadowOf(account).peekNextStartedActivity() != null);
		// Built from the started intent with a controller, so the same history can be recreated at
		// the end.
		ActivityController<TransactionHistory> controller = Robolectric.buildActivity(TransactionHistory.class, shadowOf(account).getNextStartedActivity()).setup();
		TransactionHistory history = controller.get();
		ListView list = (ListView) history.findViewById(R.id.transactionList);
		// The footer's load-more button is kept across filter changes; its visibility tells
		// whether rows are left.
		View loadMore = shadowOf(list).getFooterViews().get(0).findViewById(R.id.btnLoadMore);
		later(250);
		assertEquals(View.VISIBLE, history.findViewById(R.id.layoutSortByFilter).getVisibility());

		history.findViewById(R.id.layoutSortByFilter).performClick();
		withText(history.findViewById(R.id.layoutSortByFilterItems), "Credit").performClick();
		// Credit picks the seeded payment and the five new ones, six rows in all, with the seeded
		// one first.
		assertEquals(6, rows(list));
		assertEquals("15 Mar 2015\nPayment received, thank you\nR-500.00\nR457.00\n", row(list, 0));
		loadMore.performClick();
		// Load more hides itself once the filter has nothing more to show.
		assertEquals(View.GONE, loadMore.getVisibility());

		history.findViewById(R.id.layoutSortByFilter).performClick();
		withText(history.findViewById(R.id.layoutSortByFilterItems), "Last 10").performClick();
		// Last 10 shows ten of the eleven rows and keeps load more, which brings in the eleventh.
		assertEquals(10, rows(list));
		assertEquals(View.VISIBLE, loadMore.getVisibility());
		loadMore.performClick();
		assertEquals(11, rows(list));

		controller.recreate();
		// After recreation the history is back to its first ten rows rather than the eleven it had
		// loaded.
		assertEquals(10, rows((ListView) controller.get().findViewById(R.id.transactionList)));
	}
}
