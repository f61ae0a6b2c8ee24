/*
 * Shows the receipt of a finished account payment: the amount with a currency sign, the payment
 * type and the date, all read from intent extras. loadPassedData must run before populateView, and
 * it replaces every missing extra, or missing extras, with an empty string.
 */
package com.talrozo.app;

import android.os.Bundle;
import android.widget.TextView;

public class MyAccountPaymentSuccess extends BaseActivity {
	private String amount;
	private String date;
	private String paymentType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account_payment_success);

		setImageLoader();
		loadPassedData();
		populateView();
	}

	private void populateView() {
		((TextView) findViewById(R.id.textPaid)).setText(getString(R.string.text_money_sign) + formatPrice(amount));
		((TextView) findViewById(R.id.textTransactionPaymentType)).setText(paymentType);
		((TextView) findViewById(R.id.textTransactionDate)).setText(date);
	}

	protected void loadPassedData() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("amount")) {
				// The sender stores these values with putSerializable, and getString reads them
				// because they are Strings.
				amount = extras.getString("amount");
			}
			else {
				amount = "";
			}

			if (extras.containsKey("date")) {
				date = extras.getString("date");
			}
			else {
				date = "";
			}

			if (extras.containsKey("paymentType")) {
				paymentType = extras.getString("paymentType");
			}
			else {
				paymentType = "";
			}

		}
		else {
			amount = "";
			date = "";
			paymentType = "";
		}

	}
}
