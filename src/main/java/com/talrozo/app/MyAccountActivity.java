/*
 * Shows a member's account balance and lets them view transaction history or pay an amount with a
 * chosen payment type. Data comes from intent extras or, after recreation, from saved state, and
 * must be loaded before populateView and initSpinner read account and paymentTypes. Paying runs
 * doSetTransaction to get a Payment with a redirect URL and opens PaymentActivity. On its result,
 * the payment is checked with doGetTransaction using the payment's reference, and a "1" success
 * opens MyAccountPaymentSuccess. The fields payment, amount and paymentTypeId carry one payment
 * attempt across these steps and through saved state.
 */
package com.talrozo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrozo.app.LoadTask.LoadCallback;
import com.talrozo.app.ui.MapSpinnerAdapter;
import com.talrozo.parsedobjects.Account;
import com.talrozo.parsedobjects.Payment;
import com.talrozo.parsedobjects.Transaction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MyAccountActivity extends BaseActivity {
	/**
	 * Passed to showAlertDialog as the function of the retry button; onActivityResult reruns
	 * verifyTransaction when a result with request code 12012 carries this value as
	 * "resultFunction".
	 */
	public static final int DIALOG_FUNCTION_RETRY_PAYMENT = 1899;

	private Account account;
	private LinkedHashMap<String, String> paymentTypes = new LinkedHashMap<String, String>();
	/**
	 * Starts true, but populateView recomputes it, and initButtons reads it, so populateView has
	 * to run first.
	 */
	boolean isPaymentRequired = true;
	private Payment payment = new Payment();
	/**
	 * Kept so viewPaymentSuccess can show the paid amount and type after the payment page returns.
	 */
	String amount = "", paymentTypeId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);

		// Load the data
		loadPassedData(savedInstanceState);

		setImageLoader();
		// This must come before initButtons, since it sets isPaymentRequired, which decides
		// whether Pay Now gets a listener.
		populateView();
		initSpinner();

		initButtons();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The activity can be recreated while PaymentActivity is in front; saving payment keeps
		// the reference that verifyTransaction needs afterwards.
		outState.putSerializable("account", account);
		outState.putSerializable("paymentTypes", paymentTypes);
		outState.putSerializable("payment", payment);
		outState.putString("amount", amount);
		outState.putString("paymentTypeId", paymentTypeId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 12012 && resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			// Defaults to -1, so a result without "resultFunction" is passed on to the superclass.
			int resultFunction = extras.getInt("resultFunction", -1);

			if (DIALOG_FUNCTION_RETRY_PAYMENT == resultFunction) {
				verifyTransaction();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}

		} else if (requestCode == 1723) {

			// With no result intent nothing happens, even for RESULT_OK.
			if (data != null) {
				String message = data.getStringExtra("message");
				if (resultCode == RESULT_OK) {
					verifyTransaction();
				}
				else {
					// A null or empty message from the payment page falls back to the generic
					// order error text.
					if (message == null || "".equals(message)) {
						message = getString(R.string.generic_order_create_error);
					}
					showAlertDialogOk(message);
				}

			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void verifyTransaction() {
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_finalizing_transaction), "doGetTransaction");

		// "AccountPayment" is the same transaction type sent with doSetTransaction, and
		// payUReferenceField comes from that call's Payment.
		loadTask.addParam("AccountPayment");
		loadTask.addParam(payment.payUReferenceField);

		loadTask.setContext(this);
		loadTask.setCallback(new LoadCallback() {

			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {

				Payment paymentResult = (Payment) mapResults.get("doGetTransaction");
				// A missing result or an empty success value counts as an unknown outcome, so this
				// dialog offers a retry, unlike the definite failure below, which offers only OK.
				if (paymentResult == null || paymentResult.success == null || "".equals(paymentResult.success)) {
					showAlertDialog(getString(R.string.dialog_payment_verification_failed), (Integer) DIALOG_FUNCTION_RETRY_PAYMENT, getString(R.string.btn_ok_caps),
							(Integer) 3, getString(R.string.btn_cancel_caps));
					return;
				}
				// Only exactly "1" is success; any other non-empty value, for example "0", is a
				// failed payment.
				if ("1".equals(paymentResult.success)) {
					viewPaymentSuccess();
				}
				else {
					showAlertDialog(getString(R.string.dialog_payment_failed), (Integer) 3, getString(R.string.btn_ok_caps));
				}

			}

		});

		loadTask.execute();
	}

	private void initSpinner() {
		Spinner spinPaymentType = (Spinner) findViewById(R.id.spinPaymentType);
		// paymentTypes is a LinkedHashMap, so its entries keep the order in which they were
		// loaded.
		MapSpinnerAdapter adapterPaymentType = new MapSpinnerAdapter(this, android.R.layout.simple_spinner_item, paymentTypes);

		spinPaymentType.setAdapter(adapterPaymentType);
	}

	private void populateView() {
		TextView textMemberName = (TextView) findViewById(R.id.textMemberName);
		TextView textMemberNumber = (TextView) findViewById(R.id.textMemberNumber);
		TextView textWarningMessage = (TextView) findViewById(R.id.textWarningMessage);
		TextView textOverdueNotice = (TextView) findViewById(R.id.textOverdueNotice);

		TextView textAmountDueNow = (TextView) findViewById(R.id.textAmountDueNow);
		TextView textAmountDue = (TextView) findViewById(R.id.textAmountDue);
		TextView textAmountDueNowRadio = (TextView) findViewById(R.id.textAmountDueNowRadio);

		textMemberName.setText(account.memberName);
		textMemberNumber.setText(account.memberNumber);
		textWarningMessage.setText(account.warningMessage);
		textOverdueNotice.setText(account.overDueDays);

		textAmountDueNow.setText(getString(R.string.text_money_sign) + formatPrice(account.amountDueNow));
		textAmountDue.setText(getString(R.string.text_money_sign) + formatPrice(account.amountDue));
		textAmountDueNowRadio.setText(getString(R.string.text_money_sign) + formatPrice(account.amountDueNow));

		LinearLayout layoutPaymentType = (LinearLayout) findViewById(R.id.layoutPaymentType);
		LinearLayout layoutPaymentMethod = (LinearLayout) findViewById(R.id.layoutPaymentMethod);

		// This compares formatted text, so it relies on formatPrice producing "0.00" for a zero
		// balance; any other text keeps the payment sections visible.
		isPaymentRequired = !"0.00".equals(formatPrice(account.amountDue));
		if (isPaymentRequired) {
			layoutPaymentType.setVisibility(View.VISIBLE);
			layoutPaymentMethod.setVisibility(View.VISIBLE);
		}
		else {
			layoutPaymentType.setVisibility(View.GONE);
			layoutPaymentMethod.setVisibility(View.GONE);
		}
	}

	protected void loadPassedData(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		// Saved state is checked before extras, so a recreated screen keeps the payment in
		// progress instead of restarting from the intent.
		if (savedInstanceState != null) {
			// Restore the account, the payment types and the payment under way from saved state
			account = (Account) savedInstanceState.getSerializable("account");
			// Copying into a new LinkedHashMap keeps the field's type whatever HashMap the Bundle
			// returns, and the copy keeps the source's iteration order.
			paymentTypes = new LinkedHashMap<String, String>((HashMap<String, String>) savedInstanceState.getSerializable("paymentTypes"));
			payment = (Payment) savedInstanceState.getSerializable("payment");
			amount = savedInstanceState.getString("amount");
			paymentTypeId = savedInstanceState.getString("paymentTypeId");

		}
		else if (extras != null) {
			// Set account
			if (extras.containsKey("account")) {
				account = (Account) extras.getSerializable("account");
			}
			else {
				account = new Account();
			}

			// Set Payment Types and remove account from list
			if (extras.containsKey("paymentTypes")) {
				paymentTypes = new LinkedHashMap<String, String>((HashMap<String, String>) extras.getSerializable("paymentTypes"));
				// The removal is needed only here; saved state already holds the list without
				// "Account".
				paymentTypes.remove("Account");
			}
		}
		else {
			// With no extras, an empty Account is used and paymentTypes stays empty.
			account = new Account();
		}

	}

	private boolean isValidPrice(String price) {

		boolean result = false;

		try {
			// The check formats the price, moves the decimal point two places right and truncates
			// to a long, so at least one cent is needed; a formatted "12.50" becomes 1250 and
			// passes, while "0.00" or a negative amount fails.
			String formattedPrice = formatPrice(price);
			BigDecimal bigPrice = new BigDecimal(formattedPrice);

			BigDecimal whole = bigPrice.movePointRight(2);

			if (whole.longValue() > 0) {
				result = true;
			}
		} catch (Exception e) {
			// A price that can't be parsed is not valid
			return false;
		}

		return result;
	}

	private void initButtons() {
		Button btnTransactionHistory = (Button) findViewById(R.id.btnTransactionHistory);
		btnTransactionHistory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading), "getTransactionHistory");
				loadTask.setContext(MyAccountActivity.this);
				loadTask.setCallback(new LoadCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {

						// Results are ignored once the activity is finishing, so no dialog or
						// activity is started from a closing screen.
						if (!isFinishing()) {
							ArrayList<Transaction> transactions = (ArrayList<Transaction>) mapResults.get("getTransactionHistory");
							if (success && transactions != null) {
								// An empty list gets a message instead of opening an empty history
								// screen.
								if (transactions.size() == 0) {
									showAlertDialogOk(getString(R.string.text_empty_transaction_list));
								}
								else {
									Intent intent = new Intent(getApplicationContext(), TransactionHistory.class);
									Bundle extras = new Bundle();
									extras.putSerializable("transactions", transactions);
									intent.putExtras(extras);
									startActivityForResult(intent, 1);
								}
							}
							else {
								showAlertDialogOk(getString(R.string.generic_loading_error));
							}
						}

					}
				});
				loadTask.execute();

				showLoadingDialog(getResources().getString(R.string.dialog_loading));
				try {
					closeDialogs();
				} catch (NullPointerException e) {
					showAlertDialogOk(getString(R.string.generic_loading_error));
					return;
				}

			}
		});

		// When no payment is required, Pay Now gets no listener, so tapping it does nothing.
		if (isPaymentRequired) {
			Button btnPayNow = (Button) findViewById(R.id.btnPayNow);
			btnPayNow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// A transaction that already has a redirect URL only needs the payment page
					if (payment != null && payment.payURedirectUrl != null && payment.payURedirectUrl.startsWith("http")) {
						// Returning here skips doSetTransaction, so tapping again after coming
						// back from the page reuses the existing transaction.
						showPaymentWebView();
						return;
					}

					// Stored in the field so viewPaymentSuccess can look up this type's label in
					// paymentTypes.
					paymentTypeId = getStringFromView(R.id.spinPaymentType);

					RadioButton radioAmountDue = (RadioButton) findViewById(R.id.radioAmountDue);
					if (radioAmountDue.isChecked()) {
						// The amount due now is used as it is; only a typed amount goes through
						// isValidPrice.
						amount = account.amountDueNow;
					}
					else {
						amount = getStringFromView(R.id.editAmountOther);
						if (!isValidPrice(amount)) {

							showAlertDialogOk(getString(R.string.error_invalid_amount));
							return;

						}
					}

					LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading), "doSetTransaction");
					// The request starts from the intent's extras, so values passed by the caller
					// travel with it; an empty Bundle is used when there are none.
					Bundle bundle = getIntent().getExtras();
					if (bundle == null) {
						bundle = new Bundle();
					}
					bundle.putString("paymentType", getStringFromView(R.id.spinPaymentType));
					bundle.putString("transactionType", "AccountPayment");
					bundle.putString("amount", formatPrice(amount));
					loadTask.addParam(bundle);
					loadTask.setContext(MyAccountActivity.this);
					loadTask.setCallback(new LoadCallback() {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							// Stored in the field before any check, so the page, verifyTransaction
							// and saved state all use this response.
							payment = (Payment) mapResults.get("doSetTransaction");

							if (success && payment != null) {
								if (payment.payURedirectUrl == null || ("".equals(payment.payURedirectUrl) && !"Account".equals(payment))) {
									showAlertDialogOk(getString(R.string.generic_transaction_create_error));
								}
								else {
									showPaymentWebView();
								}
							}
							else {
								showAlertDialogOk(getString(R.string.generic_transaction_create_error));
							}
						}
					});
					loadTask.execute();
				}
			});
		}
	}

	public void viewPaymentSuccess() {

		String paymentTypeText = paymentTypes.get(paymentTypeId);
		// The success date is the device's current date, formatted in the default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
		String date = dateFormat.format(new Date());

		Intent intent = new Intent(getApplicationContext(), MyAccountPaymentSuccess.class);
		Bundle extras = new Bundle();
		extras.putSerializable("amount", amount);
		extras.putSerializable("date", date);
		extras.putSerializable("paymentType", paymentTypeText);
		intent.putExtras(extras);
		startActivity(intent);
		// finish() keeps back from the success screen from returning to a paid account form.
		finish();
	}

	public void showPaymentWebView() {
		Intent intent = new Intent(this, PaymentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("payment", payment);
		intent.putExtras(bundle);

		// This request code selects the payment-result branch in onActivityResult.
		startActivityForResult(intent, 1723);
	}
}
