/*
 * A registration step that collects a password, a day and a cell contact number (each split over
 * three fields), terms acceptance and an offers preference for a Register passed in. onCreate
 * reads the Register and type from the Intent extras or from saved state. On the first onResume
 * the buttons, field listeners, step navigation and previously entered values are set up. Back
 * writes the fields into the register and returns it. Forward validates, runs a load task named
 * registerCustomer and opens RegisterSuccess when the result is "Success".
 */
package com.talrozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.Customer;
import com.talrozo.parsedobjects.Register;

import java.io.Serializable;
import java.util.HashMap;

public class RegisterStepThreeActivity extends BaseActivity {
	public static final String TAG = RegisterStepThreeActivity.class.getSimpleName();

	/**
	 * Registration flow kind from the extras. It selects the navigation bar in initNav and is
	 * passed back to the caller and on to RegisterSuccess; it stays 0 when the extras carry no
	 * type.
	 */
	private int type;

	/**
	 * Same object as register.customer when the register comes from the extras or saved state.
	 * Forward writes validated values into this field, while the save request sends
	 * register.customer.
	 */
	public Customer customer;
	public Register register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step_three);

		setImageLoader();

		// Must run here, before onResume, because initForms and initPreviousData dereference
		// register.customer.
		loadPassedData(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guarded by firstRun so the text watchers and click listeners are attached only once. It
		// also keeps initPreviousData from overwriting what the user typed on later resumes.
		if (firstRun) {
			initButtons();
			initForms();
			initNav();

			initPreviousData();

			firstRun = false;
		}
	}

	/**
	 * The first two fields of each number get watchers that move focus to the next field once they
	 * reach 3 characters, placing the caret at that field's end so typing continues without a tap.
	 * The third fields get no watcher.
	 */
	public void initForms() {
		final EditText editContactNumCell1 = (EditText) this.findViewById(R.id.editContactNumCell1);
		final EditText editContactNumCell2 = (EditText) this.findViewById(R.id.editContactNumCell2);
		final EditText editContactNumCell3 = (EditText) this.findViewById(R.id.editContactNumCell3);

		editContactNumCell1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// For example, typing the third digit into Cell1 makes its length 3, so focus
				// jumps to Cell2.
				if (editContactNumCell1.getText().length() == 3) {
					editContactNumCell2.requestFocus();
					editContactNumCell2.setSelection(editContactNumCell2.getText().length());
				}
			}
		});

		editContactNumCell2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (editContactNumCell2.getText().length() == 3) {
					editContactNumCell3.requestFocus();
					editContactNumCell3.setSelection(editContactNumCell3.getText().length());
				}
			}
		});

		final EditText editContactNumDay1 = (EditText) this.findViewById(R.id.editContactNumDay1);
		final EditText editContactNumDay2 = (EditText) this.findViewById(R.id.editContactNumDay2);
		final EditText editContactNumDay3 = (EditText) this.findViewById(R.id.editContactNumDay3);

		editContactNumDay1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (editContactNumDay1.getText().length() == 3) {
					editContactNumDay2.requestFocus();
					editContactNumDay2.setSelection(editContactNumDay2.getText().length());
				}
			}
		});

		editContactNumDay2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (editContactNumDay2.getText().length() == 3) {
					editContactNumDay3.requestFocus();
					editContactNumDay3.setSelection(editContactNumDay3.getText().length());
				}
			}
		});

		// Outside country 29 the last number fields accept up to 20 characters
		if (!LBApplication.COUNTRY_ID.equals(register.customer.customerAddressCountryId)) {
			// Any LengthFilter already on the last day field is replaced in place by a
			// 20-character one. If there is none, the array is copied into one a slot larger and
			// the new filter is appended, so other filters on the field are kept.
			boolean foundLengthFilter = false;
			InputFilter[] filterArrayDay = editContactNumDay3.getFilters();

			for (int i = 0; i < filterArrayDay.length; i++) {
				if (filterArrayDay[i] instanceof InputFilter.LengthFilter) {
					filterArrayDay[i] = new InputFilter.LengthFilter(20);
					foundLengthFilter = true;
				}
			}

			if (foundLengthFilter) {
				editContactNumDay3.setFilters(filterArrayDay);
			}
			else {
				InputFilter[] FilterArray = new InputFilter[filterArrayDay.length + 1];
				System.arraycopy(filterArrayDay, 0, FilterArray, 0, filterArrayDay.length);
				FilterArray[filterArrayDay.length] = new InputFilter.LengthFilter(20);
				editContactNumDay3.setFilters(FilterArray);
			}

			// Same replace-or-append step for the last cell field, with the flag reset first.
			foundLengthFilter = false;
			InputFilter[] filterArrayCell = editContactNumCell3.getFilters();
			for (int i = 0; i < filterArrayCell.length; i++) {
				if (filterArrayCell[i] instanceof InputFilter.LengthFilter) {
					filterArrayCell[i] = new InputFilter.LengthFilter(20);
					foundLengthFilter = true;
				}
			}
			if (foundLengthFilter) {
				editContactNumCell3.setFilters(filterArrayCell);
			}
			else {
				InputFilter[] FilterArray = new InputFilter[filterArrayCell.length + 1];
				System.arraycopy(filterArrayCell, 0, FilterArray, 0, filterArrayCell.length);
				FilterArray[filterArrayCell.length] = new InputFilter.LengthFilter(20);
				editContactNumCell3.setFilters(FilterArray);
			}

		}

	}

	/**
	 * Refills the form from register.customer. The stored password goes into both password fields
	 * so the pair still matches when Forward checks it.
	 */
	private void initPreviousData() {
		this.setEditTextValue(R.id.editPass, register.customer.password);
		this.setEditTextValue(R.id.editConfirmPass, register.customer.password);

		int length;
		// The number is split from the right: the last 4 characters go to field 3, the next 3 to
		// field 2 and the rest to field 1. For 0215551234 that gives Day3 1234, Day2 555 and Day1
		// 021. For 555123 it gives Day3 5123 and Day2 55, leaving Day1 untouched.
		if (register.customer.contactDay != null && !"".equals(register.customer.contactDay)) {

			String contactDayToSplit = register.customer.contactDay + "";

			length = contactDayToSplit.length();
			if (length <= 4) {
				this.setEditTextValue(R.id.editContactNumDay3, contactDayToSplit);
			}
			else {
				this.setEditTextValue(R.id.editContactNumDay3, contactDayToSplit.substring(length - 4, length));
				contactDayToSplit = contactDayToSplit.substring(0, length - 4);

				length = contactDayToSplit.length();
				if (length <= 3) {
					this.setEditTextValue(R.id.editContactNumDay2, contactDayToSplit);
				}
				else {
					this.setEditTextValue(R.id.editContactNumDay2, contactDayToSplit.substring(length - 3, length));
					contactDayToSplit = contactDayToSplit.substring(0, length - 3);
					this.setEditTextValue(R.id.editContactNumDay1, contactDayToSplit);
				}
			}

		}

		// Cell number split the same way as the day number.
		if (register.customer.contactCell != null && !"".equals(register.customer.contactCell)) {

			String contactCellToSplit = register.customer.contactCell + "";

			length = contactCellToSplit.length();
			if (length <= 4) {
				this.setEditTextValue(R.id.editContactNumCell3, contactCellToSplit);
			}
			else {
				this.setEditTextValue(R.id.editContactNumCell3, contactCellToSplit.substring(length - 4, length));
				contactCellToSplit = contactCellToSplit.substring(0, length - 4);

				length = contactCellToSplit.length();
				if (length <= 3) {
					this.setEditTextValue(R.id.editContactNumCell2, contactCellToSplit);
				}
				else {
					this.setEditTextValue(R.id.editContactNumCell2, contactCellToSplit.substring(length - 3, length));
					contactCellToSplit = contactCellToSplit.substring(0, length - 3);
					this.setEditTextValue(R.id.editContactNumCell1, contactCellToSplit);
				}
			}

		}

		this.setEditTextValue(R.id.editContactNumCell, register.customer.contactCell);

		// Flags are stored as the strings "true" and "false". Anything else, including null,
		// leaves the terms box unchecked.
		if ("true".equals(register.customer.tOCFlag)) {
			((CheckBox) this.findViewById(R.id.checkAcceptTandC)).setChecked(true);
		}
		else {
			((CheckBox) this.findViewById(R.id.checkAcceptTandC)).setChecked(false);
		}

		// The offers box is the inverse of optOut: it is checked unless optOut is "true".
		if ("true".equals(register.customer.optOut)) {
			((CheckBox) this.findViewById(R.id.checkReceiverOffers)).setChecked(false);
		}
		else {
			((CheckBox) this.findViewById(R.id.checkReceiverOffers)).setChecked(true);
		}

	}

	public void initEditText() {
	}

	/**
	 * TYPE_JOIN hides incNav and marks step five. Club, non and every other type hide incNavTwo
	 * and mark step three.
	 */
	public void initNav() {

		switch (type) {
			case LBApplication.TYPE_CLUB:
			case LBApplication.TYPE_NON:
				findViewById(R.id.incNavTwo).setVisibility(View.GONE);
				findViewById(R.id.imageNavStepThreePointer).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textNavStepThreeTitle)).setTextColor(this.getResources().getColor(
						R.color.black));

				break;
			case LBApplication.TYPE_JOIN:
				findViewById(R.id.incNav).setVisibility(View.GONE);
				findViewById(R.id.imageNavStepFivePointer).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textNavStepFiveTitle)).setTextColor(this.getResources().getColor(
						R.color.black));

				break;
			default:
				findViewById(R.id.incNavTwo).setVisibility(View.GONE);
				findViewById(R.id.imageNavStepThreePointer).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textNavStepThreeTitle)).setTextColor(this.getResources().getColor(
						R.color.black));

				break;
		}

	}

	public void initButtons() {
		final Button btnForward = (Button) this.findViewById(R.id.btnForward);
		final Button btnCancel = (Button) this.findViewById(R.id.btnCancel);
		final Button btnBack = (Button) this.findViewById(R.id.btnBack);
		final TextView textAcceptTsAndCs = (TextView) this.findViewById(R.id.textAcceptTsAndCs);

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Back stores what was typed without validating it. The three parts are joined
				// with no separators, which is the form initPreviousData splits again.
				register.customer.password = getStringFromView(R.id.editPass).trim();

				register.customer.contactDay = getStringFromView(R.id.editContactNumDay1) + "" + getStringFromView(R.id.editContactNumDay2) + "" + getStringFromView(R.id.editContactNumDay3);
				register.customer.contactCell = getStringFromView(R.id.editContactNumCell1) + "" + getStringFromView(R.id.editContactNumCell2) + "" + getStringFromView(R.id.editContactNumCell3);

				if (((CheckBox) findViewById(R.id.checkAcceptTandC)).isChecked()) {
					register.customer.tOCFlag = "true";
				}
				else {
					register.customer.tOCFlag = "false";
				}

				if (((CheckBox) findViewById(R.id.checkReceiverOffers)).isChecked()) {
					register.customer.optOut = "false";
				}
				else {
					register.customer.optOut = "true";
				}

				// RESULT_OK with cancelPressed false, along with the register and type, marks this
				// as a step back rather than a cancel.
				Intent i = new Intent();
				i.putExtra("register", register);
				i.putExtra("type", type);
				i.putExtra("cancelPressed", false);
				setResult(RESULT_OK, i);
				finish();

			}
		});

		btnForward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// valid collects every failed check so that one dialog lists all errors. firstFail
				// lets only the first failing field take focus.
				boolean valid = true;
				boolean firstFail = true;

				String message = "";

				String password = getStringFromView(R.id.editPass);
				String confirmPassword = getStringFromView(R.id.editConfirmPass);

				String contactDay = getStringFromView(R.id.editContactNumDay1) + "" + getStringFromView(R.id.editContactNumDay2) + "" + getStringFromView(R.id.editContactNumDay3);
				String contactCell = getStringFromView(R.id.editContactNumCell1) + "" + getStringFromView(R.id.editContactNumCell2) + "" + getStringFromView(R.id.editContactNumCell3);

				CheckBox checkTandC = (CheckBox) findViewById(R.id.checkAcceptTandC);
				CheckBox checkReceiveOffers = (CheckBox) findViewById(R.id.checkReceiverOffers);

				final LinearLayout layoutContactNumDay1 = (LinearLayout) findViewById(R.id.layoutContactNumDay1);

				// The day and cell formats are checked only when the address country equals
				// LBApplication.COUNTRY_ID. For any other country, any text, including empty, is
				// accepted.
				if ((LBApplication.COUNTRY_ID.equals(register.customer.customerAddressCountryId)) && !Validate.phoneNumber(contactDay)) {
					EditText editText = (EditText) findViewById(R.id.editContactNumDay1);
					if (firstFail) {
						editText.requestFocus();
						firstFail = false;
					}

					// Day1 sits in a LinearLayout, so its error background is set on that layout,
					// while Day2 and Day3 are marked through editTextError.
					layoutContactNumDay1.setBackgroundResource(R.drawable.bg_edittext_incorrect_patch);
					editTextError(R.id.editContactNumDay2, firstFail);
					editTextError(R.id.editContactNumDay3, firstFail);
					message += "<br/>" + getString(R.string.error_invalid_contact_day);

					valid = false;
				}
				else {
					customer.contactDay = contactDay;

					layoutContactNumDay1.setBackgroundResource(R.drawable.bg_edittext);
					editTextReset(R.id.editContactNumDay2);
					editTextReset(R.id.editContactNumDay3);
				}
				final LinearLayout layoutContactNumCell1 = (LinearLayout) findViewById(R.id.layoutContactNumCell1);

				if ((LBApplication.COUNTRY_ID.equals(register.customer.customerAddressCountryId)) && !Validate.cellNumber(contactCell)) {
					EditText editText = (EditText) findViewById(R.id.editContactNumCell1);
					if (firstFail) {
						editText.requestFocus();
						firstFail = false;
					}
					layoutContactNumCell1.setBackgroundResource(R.drawable.bg_edittext_incorrect_patch);
					editTextError(R.id.editContactNumCell2, firstFail);
					editTextError(R.id.editContactNumCell3, firstFail);
					message += "<br/>" + getString(R.string.error_invalid_contact_cell);

					valid = false;
				}
				else {
					customer.contactCell = contactCell;

					layoutContactNumCell1.setBackgroundResource(R.drawable.bg_edittext);
					editTextReset(R.id.editContactNumCell1);
					editTextReset(R.id.editContactNumCell2);
					editTextReset(R.id.editContactNumCell3);
				}

				// The return value of editTextError is carried into firstFail so that the confirm
				// field does not also take focus.
				if ((!"".equals(password) && password != null)) {
					if (!Validate.password(password, confirmPassword)) {
						firstFail = editTextError(R.id.editPass, firstFail);
						editTextError(R.id.editConfirmPass, firstFail);
						message += "<br/>" + getString(R.string.error_password_length);

						valid = false;
					}
					else {
						customer.password = password;
						editTextReset(R.id.editPass);
						editTextReset(R.id.editConfirmPass);
					}
				}
				else {
					firstFail = editTextError(R.id.editPass, firstFail);
					editTextError(R.id.editConfirmPass, firstFail);
					message += "Please enter a password.<br/>";

					valid = false;
				}

				// The terms box must be checked. Its button drawable switches between the normal
				// and error styles to show the result.
				if (checkTandC.isChecked()) {
					customer.tOCFlag = "true";
					checkTandC.setButtonDrawable(R.drawable.bg_checkbox_button);
				}
				else {
					checkTandC.setButtonDrawable(R.drawable.bg_checkbox_button_error);
					message += "<br/>" + getString(R.string.error_t_and_cs);
					valid = false;
				}

				// optOut is stored inverted from the offers box, mirroring initPreviousData.
				if (checkReceiveOffers.isChecked()) {
					customer.optOut = "false";
				}
				else {
					customer.optOut = "true";
				}

				// Nothing is sent when any check failed. The dialog shows the accumulated
				// messages, most of them prefixed with a <br/> separator.
				if (!valid) {
					showAlertDialogOk(message);
				}
				else {
					// The request carries register.customer, the free gift id and the product id
					// array.
					Bundle bundle = new Bundle();
					bundle.putSerializable("customer", register.customer);
					bundle.putString("freeGiftId", register.freeGiftId);
					bundle.putStringArray("products", register.productIdArray);

					// The task is named registerCustomer, and its result is read back from
					// mapResults under the same key.
					LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_saving), "registerCustomer");
					loadTask.addParam(bundle);
					loadTask.setContext(RegisterStepThreeActivity.this);
					loadTask.setCallback(new LoadTask.LoadCallback() {
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							boolean valid = true;
							String message = (String) mapResults.get("registerCustomer");
							// A failed task or a "Failure" result shows the generic error. Any
							// other string that is not "Success" is shown as returned.
							if (!success || "Failure".equals(message)) {
								valid = false;
								message = getString(R.string.generic_loading_error);
							}
							else {
								if (!"Success".equals(message)) {
									valid = false;
								}
							}

							if (valid) {
								Intent intent = new Intent(getApplicationContext(), RegisterSuccess.class);

								Bundle extras = new Bundle();
								extras.putString("email", register.customer.emailAddress);
								extras.putString("password", register.customer.password);
								extras.putInt("type", type);

								// RegisterSuccess receives the email, password and type.
								// RESULT_CANCELED differs from the RESULT_OK that Back and Cancel
								// return.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtras(extras);
								startActivity(intent);
								setResult(RESULT_CANCELED);
								finish();
							}
							else {
								showAlertDialogOk(message);
							}
						}
					});

					loadTask.execute();
				}
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel also returns RESULT_OK, with no register. It is told apart from Back only
				// by cancelPressed being true.
				Intent i = new Intent();
				i.putExtra("cancelPressed", true);
				setResult(RESULT_OK, i);

				finish();
			}
		});

		textAcceptTsAndCs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), TsAndCsActivity.class));
			}
		});
	}

	/**
	 * On restore, all three saved keys must be present because register is dereferenced directly.
	 * Otherwise the extras supply type (0 if absent) and register, and a new Register and Customer
	 * are created when the extras or the register key are missing.
	 */
	protected void loadPassedData(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();

		// When restoring from saved state, customer, type and register are read, and customer is
		// set back into the register, as they are one object when the register came in the extras.
		if (savedInstanceState != null) {
			customer = (Customer) savedInstanceState.getSerializable("customer");
			type = savedInstanceState.getInt("type");
			register = (Register) savedInstanceState.getSerializable("register");
			register.customer = customer;
		}
		else {
			if (extras != null) {

				if (extras.containsKey("type")) {
					type = extras.getInt("type");
				}
				else {
					type = 0;
				}

				if (extras.containsKey("register")) {
					register = (Register) extras.getSerializable("register");
					customer = register.customer;
				}
				else {
					register = new Register();
					customer = new Customer();
				}
			}
			else {
				register = new Register();
				customer = new Customer();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys loadPassedData reads back when the activity is recreated.
		outState.putSerializable("customer", customer);
		outState.putInt("type", type);
		outState.putSerializable("register", register);
	}

}
