/*
 * Runs the first screen of a multi-step registration. It collects title, name, nationality, ID or
 * member number, date of birth, language and email into a shared Register object and hands that
 * object on to RegisterStepTwoActivity. onCreate reads the type, the country and title maps and
 * any Register from saved state or the launching intent, and onResume then builds the buttons,
 * spinners, navigation and fields and restores stored values. The type value decides which fields
 * show, whether Back exists and how Forward validates; club members are first checked through a
 * LoadTask request. Results go back to the caller through setResult extras such as register and
 * cancelPressed, and results from step two are merged in again through loadPassedData.
 */
package com.talrozo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrozo.app.ui.MapSpinnerAdapter;
import com.talrozo.parsedobjects.Register;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class RegisterStepOneActivity extends BaseActivity {
	public static final String TAG = RegisterStepOneActivity.class.getSimpleName();
	
	/**
	 * These bound the birth-year spinner. The years run from the current year minus AGE_YOUNGEST
	 * down to the current year minus AGE_OLDEST, which is 85 entries, newest first.
	 */
	private static final int AGE_OLDEST = 100;
	private static final int AGE_YOUNGEST = 16;
	/**
	 * Registration data carried between the steps. It is loaded in loadPassedData, filled from the
	 * form by the Back and Forward paths, and passed on in extras and saved state.
	 */
	private Register register;
	
	/**
	 * Key-to-label maps for the nationality and title spinners, kept in insertion order so the
	 * spinners list entries in the order of the supplied map.
	 */
	private LinkedHashMap<String, String> countries;
	private LinkedHashMap<String, String> titles;
	
	/**
	 * Flow selector compared against the LBApplication.TYPE_ constants; it is 0 when nothing was
	 * passed.
	 */
	private int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step_one);
		setImageLoader();
		// This must run before onResume, because every init method reads type, the maps or
		// register.
		loadPassedData(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// firstRun is cleared after one pass, so a later resume, such as after step two returns,
		// does not rebuild the spinners, reattach listeners or overwrite what was typed.
		// initPreviousData runs after initSpinners, so the spinners and the ID-number watcher
		// already exist when stored values are put back.
		if (firstRun) {
			initButtons();
			initSpinners();
			initNav();
			initEditText();
			initPreviousData();
			firstRun = false;
		}
	}
	
	/**
	 * The stored email fills both email fields, so an address accepted earlier passes the
	 * confirmation match again.
	 */
	private void initPreviousData() {
		setEditTextValue(R.id.editMemberNumber, register.customer.memberNumber);
		setEditTextValue(R.id.editIdNumber, register.customer.identityNumber);
		setEditTextValue(R.id.editFirstName, register.customer.firstName);
		setEditTextValue(R.id.editSurname, register.customer.surname);
		setEditTextValue(R.id.editEmail, register.customer.emailAddress);
		setEditTextValue(R.id.editEmailConfirm, register.customer.emailAddress);
	}
	
	
	public void initEditText() {
		// The join and non-member flows have no member number, so that field and its label are
		// hidden and focus moves from nationality straight to the ID number.
		switch(type) {
			case LBApplication.TYPE_NON:
			case LBApplication.TYPE_JOIN:
				findViewById(R.id.editMemberNumber).setVisibility(View.GONE);
				findViewById(R.id.textMemberNumberTitle).setVisibility(View.GONE);
				findViewById(R.id.spinNationality).setNextFocusDownId(R.id.editIdNumber);
				break;
			default:
				break;
		}
		
		((EditText) findViewById(R.id.editIdNumber)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
				boolean result = false;
				// On the keyboard's Next action the title spinner is focused and opened. Returning
				// true stops the default Next handling.
				if (actionID == EditorInfo.IME_ACTION_NEXT) {
					findViewById(R.id.spinTitle).requestFocus();
					findViewById(R.id.spinTitle).performClick();
					result = true;
				}
				return result;
			}
		});
		
		((EditText) findViewById(R.id.editSurname)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
				boolean result = false;
				// In the same way, Next from the surname opens the language spinner.
				if (actionID == EditorInfo.IME_ACTION_NEXT) {
					findViewById(R.id.spinLanguage).requestFocus();
					findViewById(R.id.spinLanguage).performClick();
					result = true;
				}
				return result;
			}
		});
	}
	
	private void loadPassedData() {
		loadPassedData(null);
	}
	
	@SuppressWarnings("unchecked")
	protected void loadPassedData(Bundle savedInstance) {
		Bundle extras;
		// Saved state takes precedence over the intent extras. onActivityResult also passes a
		// merged bundle here.
		if (savedInstance == null) {
			extras = getIntent().getExtras();
		} else {
			extras = savedInstance;
		}
		
		if (extras != null) {
			if (extras.containsKey("type")) {
				type = extras.getInt("type");
			} else {
				type = 0;
			}
			// The maps are filled only while they are null, so a later call from onActivityResult
			// keeps the existing maps. Type and register are always replaced by the incoming
			// values.
			if (countries == null) {
				if (extras.containsKey("countries")) {
					countries = new LinkedHashMap<String, String>((HashMap<String, String>) extras.getSerializable("countries"));
				} else {
					countries = new LinkedHashMap<String, String>();
				}
			}
			if (titles == null) {
				if (extras.containsKey("titles")) {
					titles = new LinkedHashMap<String, String>((HashMap<String, String>) extras.getSerializable("titles"));
				} else {
					titles = new LinkedHashMap<String, String>();
				}
			}
			if (extras.containsKey("register")) {
				register = (Register) extras.getSerializable("register");
			} else {
				register = new Register();
			}
		} else {
			// With no extras at all, every field starts from an empty default.
			type = 0;
			countries = new LinkedHashMap<String, String>();
			titles = new LinkedHashMap<String, String>();
			register = new Register();
		}
	}
	
	public void initNav() {
		// Every type hides the second step marker. The join flow marks step three as current, and
		// all other types mark step one.
		switch(type) {
			case LBApplication.TYPE_CLUB:
			case LBApplication.TYPE_NON:
				findViewById(R.id.incNavTwo).setVisibility(View.GONE);
				findViewById(R.id.imageNavStepOnePointer).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textNavStepOneTitle)).setTextColor(getResources().getColor(R.color.black));
				break;
			case LBApplication.TYPE_JOIN:
				findViewById(R.id.incNavTwo).setVisibility(View.GONE);
				findViewById(R.id.imageNavStepThreePointer).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textNavStepThreeTitle)).setTextColor(getResources().getColor(R.color.black));
				break;
			default:
				findViewById(R.id.incNavTwo).setVisibility(View.GONE);
				findViewById(R.id.imageNavStepOnePointer).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textNavStepOneTitle)).setTextColor(getResources().getColor(R.color.black));
				break;
		}
	}
	
	public void initSpinners() {
		final Spinner spinDobD = (Spinner) findViewById(R.id.spinDobD);
		final Spinner spinDobM = (Spinner) findViewById(R.id.spinDobM);
		final Spinner spinDobY = (Spinner) findViewById(R.id.spinDobY);
		Spinner spinNationality = (Spinner) findViewById(R.id.spinNationality);
		final Spinner spinTitle = (Spinner) findViewById(R.id.spinTitle);
		final Spinner spinLanguage = (Spinner) findViewById(R.id.spinLanguage);
		
		// date of birth spinners
		Calendar calendar = Calendar.getInstance();
		int curYear  = calendar.get(Calendar.YEAR);
		// The day list starts as 1 to 31 and is narrowed later by the month and year listeners.
		populateSpinnerInt(R.id.spinDobD, 1, 31);
		populateSpinnerInt(R.id.spinDobM, 1, 12);
		// start is greater than end here, so populateSpinnerInt lists the years newest first.
		populateSpinnerInt(R.id.spinDobY, curYear - AGE_YOUNGEST, curYear - AGE_OLDEST);
		
		// Nationality
		MapSpinnerAdapter adapterNationality = new MapSpinnerAdapter(this, android.R.layout.simple_spinner_item, countries);
		spinNationality.setAdapter(adapterNationality);
		// Preselects the home country. Its selection listener below shows the ID-number field only
		// for that country.
		MapSpinnerAdapter.setSelectedValueByKey(spinNationality, LBApplication.COUNTRY_ID);
		
		spinNationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!isFinishing()) {
					String nationalityId = getStringFromView(R.id.spinNationality);
					TextView textIdNumberTitle = (TextView) findViewById(R.id.textIdNumberTitle);
					EditText editIdNumber = (EditText) findViewById(R.id.editIdNumber);
					EditText editMemberNumber = (EditText) findViewById(R.id.editMemberNumber);
					
					// For the home country the ID number is shown and focused. For any other
					// nationality it is hidden, and focus from the member number goes to the title
					// spinner instead.
					if (LBApplication.COUNTRY_ID.equals(nationalityId)) {
						textIdNumberTitle.setVisibility(View.VISIBLE);
						editIdNumber.setVisibility(View.VISIBLE);
						findViewById(R.id.editIdNumber).requestFocus();
						findViewById(R.id.editIdNumber).performClick();
					} else {
						textIdNumberTitle.setVisibility(View.GONE);
						editIdNumber.setVisibility(View.GONE);
						editMemberNumber.setNextFocusDownId(R.id.spinTitle);
						editMemberNumber.setNextFocusRightId(R.id.spinTitle);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Title
		MapSpinnerAdapter adapterTitle = new MapSpinnerAdapter(this, android.R.layout.simple_spinner_item, titles, false);
		spinTitle.setAdapter(adapterTitle);
		// A stored title is restored only when one exists; otherwise no selection is set here. The
		// language spinner below follows the same rule.
		if (register.customer.titleId != null && !"".equals(register.customer.titleId)) {
			MapSpinnerAdapter.setSelectedValueByKey(spinTitle, register.customer.titleId);
		}
		
		// Language
		LinkedHashMap<String, String> map = getDataLoader().getLanguageList();
		MapSpinnerAdapter adapter = new MapSpinnerAdapter(this, android.R.layout.simple_spinner_item, map, false);
		spinLanguage.setAdapter(adapter);
		if (register.customer.languageId != null && !"".equals(register.customer.languageId)) {
			MapSpinnerAdapter.setSelectedValueByKey(spinLanguage, register.customer.languageId);
		}
		// The title and language listeners are attached only after 400 ms, so selection events
		// reported while the screen is first laid out do not jump focus to the first name or email
		// fields.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				spinTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						
						if (!isFinishing()) {
							// show keyboard for the next item
							findViewById(R.id.editFirstName).requestFocus();
							findViewById(R.id.editFirstName).performClick();
						}
						
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				spinLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!isFinishing()) {
							// show keyboard for the next item
							findViewById(R.id.editEmail).requestFocus();
							findViewById(R.id.editEmail).performClick();
						}
						
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		}, 400);
		
		spinDobM.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (!isFinishing()) {
					// The day is read before the list is replaced. For example, day 31 followed by
					// choosing April gives 30 days, so 31 is not reselected, while day 15 is
					// reselected at index 14 because the list starts at 1.
					int selectedDay = getIntFromView(R.id.spinDobD);
					int daysInMonth = getDaysInMonth(
							getIntFromView(R.id.spinDobM),
							getIntFromView(R.id.spinDobY)
							);
					populateSpinnerInt(R.id.spinDobD, 1, daysInMonth);
					if (selectedDay <= daysInMonth) {
						spinDobD.setSelection(selectedDay - 1, true);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Runs the same recalculation when the year changes, which matters for February in leap
		// years.
		spinDobY.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (!isFinishing()) {
					int selectedDay = getIntFromView(R.id.spinDobD);
					int daysInMonth = getDaysInMonth(
							getIntFromView(R.id.spinDobM),
							getIntFromView(R.id.spinDobY)
							);
					populateSpinnerInt(R.id.spinDobD, 1, daysInMonth);
					if (selectedDay <= daysInMonth) {
						spinDobD.setSelection(selectedDay - 1, true);
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		EditText editIdNumber = (EditText) findViewById(R.id.editIdNumber);
		// Fills the date-of-birth spinners from the leading digits of the ID number as they are
		// typed: digits 0 and 1 give the year, 2 and 3 the month, and 4 and 5 the day.
		editIdNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (text.length() >= 2) {
					String strYear = text.substring(0, 2);
					int year = -1;
					try {
						year = Integer.parseInt(strYear);
					} catch (NumberFormatException e) {}
					// Two-digit years from 20 to 99 become 19xx, and 00 to 19 become 20xx. For
					// example, text starting 850312 selects year 1985, month 3 and day 12.
					if (year != -1) { // is a valid number
						if (year >= 20 && year <= 99) {
							strYear = "19" + strYear;
						} else {
							strYear = "20" + strYear;
						}
						MapSpinnerAdapter.setSelectedValueByKey(spinDobY, strYear);
					}
				}
				if (text.length() >= 4) {
					String strMonth = text.substring(2, 4);
					int month = -1;
					try {
						month = Integer.parseInt(strMonth);
					} catch (NumberFormatException e) {}
					if (month >= 1 && month <= 12) { // is a valid number
						// Integer.toString drops the leading zero, so 03 matches the spinner key
						// 3.
						MapSpinnerAdapter.setSelectedValueByKey(spinDobM, Integer.toString(month));
					}
				}
				if (text.length() >= 6) {
					String strDay = text.substring(4, 6);
					int day = -1;
					try {
						day = Integer.parseInt(strDay);
					} catch (NumberFormatException e) {}
					if (day >= 1 && day <= 32) { // is a valid number
						MapSpinnerAdapter.setSelectedValueByKey(spinDobD, Integer.toString(day));
					}
				}
			}
		});
	}
	
	/**
	 * Calendar months are zero-based, hence month - 1. The default calendar is lenient, so an
	 * out-of-range day rolls into the next month. Only the date is formatted, followed by a fixed
	 * midnight suffix; for example, day 5 and month 3 give yyyy-03-05T00:00:00 with the chosen
	 * year.
	 */
	private String formatDob(int day, int month, int year) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day);
		Date date = new Date(cal.getTimeInMillis());
		return dateFormat.format(date) + "T00:00:00";
	}
	
	/**
	 * Builds the first of the month so the date is valid, then asks for its last day: 30 for
	 * April, or 29 for February in a leap year.
	 */
	private int getDaysInMonth(int month, int year) {
		return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Each key and label is the decimal number, and both bounds are included. The loop counts down
	 * when start exceeds end, so the bounds may be given in either order.
	 */
	private void populateSpinnerInt(int resId, int start, int end) {
		Spinner spinner = (Spinner) findViewById(resId);
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		if (start > end) {
			for(int i = start; i >= end; i--) {
				map.put(Integer.toString(i), Integer.toString(i));
			}
		} else {
			for(int i = start; i <= end; i++) {
				map.put(Integer.toString(i), Integer.toString(i));
			}			
		}
		MapSpinnerAdapter adapter = new MapSpinnerAdapter(this, android.R.layout.simple_spinner_item, map, false);
		spinner.setAdapter(adapter);
	}
	
	public void initButtons() {
		Button btnForward = (Button) findViewById(R.id.btnForward);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		Button btnBack = (Button) findViewById(R.id.btnBack);
		
		// Back exists only for flows other than non-member and club.
		if ((type == LBApplication.TYPE_NON) || (type == LBApplication.TYPE_CLUB)) {
			btnBack.setVisibility(View.GONE);
		} else {
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// get all the data & store in the register object
					
					String firstName = getStringFromView(R.id.editFirstName);
					String lastName = getStringFromView(R.id.editSurname);
					String email = getStringFromView(R.id.editEmail);
					String idNumber = getStringFromView(R.id.editIdNumber);
					String memberNumber = getStringFromView(R.id.editMemberNumber);
					String nationalityId = getStringFromView(R.id.spinNationality);
					String titleId = getStringFromView(R.id.spinTitle);
					String languageId = getStringFromView(R.id.spinLanguage);
					
					// Back stores the current form values without validating them, so the previous
					// step receives what has been entered so far.
					register.customer.customerAddressType = "Postal";
					register.customer.memberNumber = memberNumber;
					register.customer.dateOfBirth = formatDob(
							getIntFromView(R.id.spinDobD),
							getIntFromView(R.id.spinDobM),
							getIntFromView(R.id.spinDobY)
							);
					register.customer.nationalityId = nationalityId;
					register.customer.titleId = titleId;
					register.customer.languageId = languageId;
					register.customer.identityNumber = idNumber;
					register.customer.firstName = firstName;
					register.customer.surname = lastName;
					register.customer.emailAddress = email;
					
					// The original extras are returned together with the updated register, so the
					// caller keeps its other values.
					Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
					Intent i = new Intent();
					i.putExtras(bundle);
					i.putExtra("register", register);
					i.putExtra("type", type);
					// Both Back and Cancel report RESULT_OK, so this flag is how the caller tells
					// a normal return from a cancel.
					i.putExtra("cancelPressed", false);
					setResult(Activity.RESULT_OK, i);
					finish();
				}
			});
		}
		
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String lastName = getStringFromView(R.id.editSurname);
				String dateOfBirth = formatDob(
						getIntFromView(R.id.spinDobD),
						getIntFromView(R.id.spinDobM),
						getIntFromView(R.id.spinDobY)
						);
				String memberNumber = getStringFromView(R.id.editMemberNumber);
				
				// Club members are checked remotely first, and that check then calls validateData.
				// Join and non-member flows validate locally, and any other type does nothing on
				// Forward.
				switch(type) {
					case LBApplication.TYPE_CLUB: validateMemberNumber(memberNumber, dateOfBirth, lastName);
						break;
					case LBApplication.TYPE_NON:
					case LBApplication.TYPE_JOIN:
						validateData(true, "", true);
						break;
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("cancelPressed", true);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
	}
	
	/**
	 * Checks the form and copies values into register, then either opens step two or shows every
	 * problem in one dialog. validateMemberNumber presets valid, message and firstFail, so a
	 * member-number error is reported together with the others. firstFail is passed through
	 * editTextError, and that call's boolean result replaces it.
	 */
	public boolean validateData(boolean valid, String message, boolean firstFail) {
		Calendar calendar = Calendar.getInstance();
		calendar.get(Calendar.YEAR);
		
		String firstName = getStringFromView(R.id.editFirstName);
		String lastName = getStringFromView(R.id.editSurname);
		String email = getStringFromView(R.id.editEmail);
		String emailConfirm = getStringFromView(R.id.editEmailConfirm);
		String idNumber = getStringFromView(R.id.editIdNumber);
		String memberNumber = getStringFromView(R.id.editMemberNumber);
		String nationalityId = getStringFromView(R.id.spinNationality);
		String titleId = getStringFromView(R.id.spinTitle);
		String languageId = getStringFromView(R.id.spinLanguage);
		
		// These fields are written to register whether or not validation passes. Name, email and
		// ID number are stored only once they pass.
		register.customer.customerAddressType = "Postal";
		register.customer.memberNumber = memberNumber;
		register.customer.dateOfBirth = formatDob(
				getIntFromView(R.id.spinDobD),
				getIntFromView(R.id.spinDobM),
				getIntFromView(R.id.spinDobY)
				);
		register.customer.nationalityId = nationalityId;
		register.customer.titleId = titleId;
		register.customer.languageId = languageId;
		
		// ID Number
		if(LBApplication.COUNTRY_ID.equals(nationalityId)) {
			if (Validate.idNumber(idNumber)) {
				register.customer.identityNumber = idNumber;
				editTextReset(R.id.editIdNumber);
			} else {
				firstFail = editTextError(R.id.editIdNumber, firstFail);
				message += "<br/>" + getString(R.string.error_invalid_id_number);
				valid = false;
			}
		}
		
		// First Name
		if (Validate.notEmpty(firstName)) {
			register.customer.firstName = firstName;
			editTextReset(R.id.editFirstName);
		} else {			
			firstFail = editTextError(R.id.editFirstName, firstFail);
			message += "<br/>" + getString(R.string.error_invalid_first_name);
			valid = false;
		}
		
		// Last Name
		if (Validate.notEmpty(lastName)) {
			register.customer.surname = lastName;
			editTextReset(R.id.editSurname);
		} else {			
			firstFail = editTextError(R.id.editSurname, firstFail);
			message += "<br/>" + getString(R.string.error_invalid_surname);
			valid = false;
		}			
		
		// Email
		editTextReset(R.id.editEmail);
		editTextReset(R.id.editEmailConfirm);
		if (Validate.notEmpty(email) && Validate.email(email) && email.equals(emailConfirm)) {
			register.customer.emailAddress = email;
			editTextReset(R.id.editEmail);
			editTextReset(R.id.editEmailConfirm);
		} else {
			// Set Errors
			if (!Validate.notEmpty(email)) {
				editTextError(R.id.editEmail, firstFail);
				message += "<br/>" + getString(R.string.error_invalid_email);
			} else if (!Validate.email(email)) {
				editTextError(R.id.editEmail, firstFail);
				message += "<br/>" + getString(R.string.error_invalid_email);
			} else {
				editTextError(R.id.editEmailConfirm, firstFail);
				message += "<br/>" + getString(R.string.error_email_mismatch);
			}
			valid = false;
		}
		
		if (valid) {
			// Step two receives countries, register and type but not titles. Request code 1 is
			// handled in onActivityResult.
			Intent intent = new Intent(getApplicationContext(), RegisterStepTwoActivity.class);
			Bundle extras = new Bundle();
			extras.putSerializable("countries", countries);
			extras.putSerializable("register", register);
			extras.putInt("type", type);
			intent.putExtras(extras);
			startActivityForResult(intent, 1);
		} else {
			showAlertDialogOk(message);
		}
		return valid;
	}
	
	private void validateMemberNumber(final String memberNumber, final String DOB, final String surname) {
		// If member number is blank or too short then automatically return failure
		if (memberNumber == null || memberNumber.length() < 8) {
			String message = getResources().getString(R.string.error_invalid_member_number);
			boolean firstFail = editTextError(R.id.editMemberNumber, true);
			validateData(false, message, firstFail);
		} else {
			LoadTask loadTaskValidate = new LoadTask(getDataLoader(), getString(R.string.dialog_loading));
			// The result is read back under this same name. The parameters are sent in the order
			// member number, date of birth, surname.
			loadTaskValidate.addRequest("validateMemberNumber");
			loadTaskValidate.addParam(memberNumber);
			loadTaskValidate.addParam(DOB);
			loadTaskValidate.addParam(surname);
			loadTaskValidate.setContext(this);
			loadTaskValidate.setCallback(new LoadTask.LoadCallback() {
				@Override
				public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
					String validResponse = (String) mapResults.get("validateMemberNumber");
					String message = "";
					boolean firstFail = true;
					
					// A response of "1" accepts the member number, and any other value marks it
					// invalid. A failed load or a missing value shows a generic error and skips
					// the rest of the validation.
					if (success && validResponse != null) {
						boolean valid;
						if (validResponse.equals("1")) {
							valid = true;
							
							message = "";
							register.customer.memberNumber = memberNumber;
							editTextReset(R.id.editMemberNumber);
						} else {
							message = getResources().getString(R.string.error_invalid_member_number);
							firstFail = editTextError(R.id.editMemberNumber, firstFail);
							valid = false;
						}
						validateData(valid, message, firstFail);
					} else {
						showAlertDialogOk(getString(R.string.generic_loading_error));
					}
				}
			});
			loadTaskValidate.execute();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
		// The keys loadPassedData reads back when the activity is recreated.
		outState.putInt("type", type);
		outState.putSerializable("countries", countries);
		outState.putSerializable("titles", titles);
		outState.putSerializable("register", register);
	}
	
	
	/**
	 * Stores the data returned from the next registration step
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1: {
				if (resultCode == Activity.RESULT_OK) {
					// A cancel in step two is passed on to this screen's caller in the same form.
					if (data.getBooleanExtra("cancelPressed", false)) {
						Intent i = new Intent();
						i.putExtra("cancelPressed", true);
						setResult(Activity.RESULT_OK, i);
						finish();
					} else {
						// Step two's extras are laid over this screen's intent extras and
						// reloaded, so its register and type replace the current ones while the
						// maps stay as they are.
						Bundle currentExtras = (getIntent().getExtras() == null) ? new Bundle() : getIntent().getExtras();
						Bundle dataExtras = (data.getExtras() == null) ? new Bundle() : data.getExtras();
						currentExtras.putAll(dataExtras);
						
						loadPassedData(currentExtras);
					}
				} else {
					(new Handler()).postDelayed(new Runnable() {
							@Override
							public void run() {
								onBackPressed();
							}
					}, 10);
				}
				break;
			}
		}
	}
}
