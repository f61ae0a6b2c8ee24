/*
 * Collects a gift recipient's title, name, message and delivery address, then hands the filled
 * DeliveryAddressGift back to the calling activity as its result. onCreate copies the country and
 * title maps from the intent extras, initForm builds the spinners, buttons and city autocomplete,
 * and loadPassedData refills the fields from any DeliveryAddressGift extra. The country spinner's
 * listener sets isSouthAfricanCountry, which controls the postal code field's input rules, the
 * postal code check in validateAddress and whether the autocomplete filter looks anything up.
 * Submit runs validateAddress and then returnAddress, while cancel finishes with RESULT_CANCELED.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrozo.app.ui.MapSpinnerAdapter;
import com.talrozo.parsedobjects.DeliveryAddressGift;
import com.talrozo.parsedobjects.EditTextTag;
import com.talrozo.parsedobjects.SuburbAndPostalCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * This activity allows a user to collect a gift delivery address.
 */
public class CheckoutGiftActivity extends BaseActivity {

	/**
	 * Key-to-label maps behind the country and title spinners; the selected key is what gets
	 * stored in deliveryAddressGift, and the LinkedHashMap copy keeps the order in which the
	 * passed HashMap iterated.
	 */
	LinkedHashMap<String, String> mapCountry;
	LinkedHashMap<String, String> mapTitle;
	boolean refreshRequired = false;
	DeliveryAddressGift deliveryAddressGift = new DeliveryAddressGift();
	/**
	 * Written only by setIsSouthAfricanCountry and read by validateAddress and by the autocomplete
	 * filter on its background thread.
	 */
	boolean isSouthAfricanCountry = false;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout_gift);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setTitle("Gift details");

		// Handle interim data here
		Bundle bundle = getIntent().getExtras();

		// The extras are cast to HashMap and copied, so the spinner adapters built in initForm
		// work on this activity's own map instances.
		if (mapCountry == null) {
			mapCountry = new LinkedHashMap<String, String>((HashMap) bundle
					.getSerializable("mapCountry"));
		}

		if (mapTitle == null) {
			mapTitle = new LinkedHashMap<String, String>((HashMap) bundle
					.getSerializable("mapTitle"));
		}

		if (deliveryAddressGift == null) {
			deliveryAddressGift = (DeliveryAddressGift) bundle
					.getSerializable("deliveryAddressGift");
		}

		final TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(this.getString(R.string.text_gift_details));
			
		// initForm must run first because loadPassedData selects spinner entries through the
		// adapters that initForm attaches.
		initForm();
		loadPassedData();
	}
	
	/**
	 * Replaces deliveryAddressGift with the "deliveryAddressGift" extra and writes its values into
	 * the form; with extras but no such object it falls back to an empty DeliveryAddressGift and
	 * leaves the fields as they are.
	 */
	public void loadPassedData(){
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){			
			deliveryAddressGift = (DeliveryAddressGift) bundle.getSerializable("deliveryAddressGift");
			
			if(deliveryAddressGift==null){
				deliveryAddressGift = new DeliveryAddressGift();
			}else{
				Spinner spinTitle = (Spinner) findViewById(R.id.spinTitle);
				MapSpinnerAdapter.setSelectedValueByKey(spinTitle, deliveryAddressGift.titleId);
				
				setEditTextValue(R.id.editFirstName, deliveryAddressGift.deliveryFirstName);
				setEditTextValue(R.id.editSurname, deliveryAddressGift.deliverySurname);
				setEditTextValue(R.id.editMessageContent, deliveryAddressGift.deliveryMessage);
				setEditTextValue(R.id.editAddressLineOne, deliveryAddressGift.addressLine1);
				setEditTextValue(R.id.editAddressLineTwo, deliveryAddressGift.addressLine2);
				setEditTextValue(R.id.editAddressCity, deliveryAddressGift.city);
				
				Spinner spinAddressCountry = (Spinner) findViewById(R.id.spinAddressCountry);
				MapSpinnerAdapter.setSelectedValueByKey(spinAddressCountry, deliveryAddressGift.countryId);
				
				// Delay the postal code so the country change does not clear it
				Handler handler = new Handler();
				// Selecting the country leads to setIsSouthAfricanCountry, which blanks the postal
				// code field when the country is COUNTRY_ID, so the stored postal code is written
				// 350 ms later instead of immediately.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setEditTextValue(R.id.editAddressPostalCode, deliveryAddressGift.postalCode);
					}
				}, 350);
			}
		}
	}

	/** Initialise form fields **/
	private void initForm() {
		// Populate the title spinner
		Spinner spinTitle;
		spinTitle = (Spinner) findViewById(R.id.spinTitle);
		MapSpinnerAdapter adapterTitle = new MapSpinnerAdapter(this,
				android.R.layout.simple_spinner_item, mapTitle, false);
		spinTitle.setAdapter(adapterTitle);

		// Every country selection, including ones made from code, goes through this listener,
		// which compares the selected key with LBApplication.COUNTRY_ID and reconfigures the
		// postal code field.
		Spinner spinAddressCountry = (Spinner) findViewById(R.id.spinAddressCountry);
		MapSpinnerAdapter adapterCountry = new MapSpinnerAdapter(this,
				android.R.layout.simple_spinner_item, mapCountry);
		spinAddressCountry.setAdapter(adapterCountry);
		spinAddressCountry
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						String countryId = getStringFromView(spinAddressCountry);
						if (LBApplication.COUNTRY_ID.equals(countryId)) {
							setIsSouthAfricanCountry(true);
						} else {
							setIsSouthAfricanCountry(false);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
						;
					}
				});

		// Address form
		// ---------------------------------------------------------------------
		LinearLayout layoutCheckoutAddressSubmit = (LinearLayout) findViewById(R.id.layoutCheckoutAddressSubmit);
		// Submit returns the address only when every check in validateAddress passes; otherwise
		// the dialog shown by that check stays up and the activity remains open.
		layoutCheckoutAddressSubmit
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Attempt submission
						if (validateAddress()) {
							returnAddress();
						}
					}
				});

		LinearLayout layoutCheckoutAddressCancel = (LinearLayout) findViewById(R.id.layoutCheckoutAddressCancel);
		layoutCheckoutAddressCancel
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		// A missing countryId falls back to LBApplication.COUNTRY_ID, and a missing titleId falls
		// back to the title key "9".
		if (deliveryAddressGift != null) {
			// Has already been populated

			// Default to South Africa
			if (deliveryAddressGift.countryId != null) {
				MapSpinnerAdapter.setSelectedValueByKey(spinAddressCountry,
						deliveryAddressGift.countryId);
			} else {
				MapSpinnerAdapter.setSelectedValueByKey(spinAddressCountry,
						LBApplication.COUNTRY_ID);
			}

			// Default title
			if (deliveryAddressGift.titleId != null) {
				MapSpinnerAdapter.setSelectedValueByKey(spinTitle,
						deliveryAddressGift.titleId);
			} else {
				MapSpinnerAdapter.setSelectedValueByKey(spinTitle, "9");
			}

			setEditTextValue(R.id.editFirstName,
					deliveryAddressGift.deliveryFirstName);
			setEditTextValue(R.id.editSurname,
					deliveryAddressGift.deliverySurname);
			setEditTextValue(R.id.editMessageContent,
					deliveryAddressGift.deliveryMessage);
			setEditTextValue(R.id.editAddressLineOne,
					deliveryAddressGift.addressLine1);
			setEditTextValue(R.id.editAddressLineTwo,
					deliveryAddressGift.addressLine2);
			setEditTextValue(R.id.editAddressCity, deliveryAddressGift.city);
			// This value can still be blanked by the country listener, and loadPassedData writes
			// it again after a delay for that reason.
			setEditTextValue(R.id.editAddressPostalCode,
					deliveryAddressGift.postalCode);
		} else {
			// Create a new address object
			deliveryAddressGift = new DeliveryAddressGift();
		}

		// The adapter reads its suggestions from the filter below, so the city field only offers
		// lookups while the selected country is COUNTRY_ID.
		final AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(
				this, R.layout.autocomplete_wrap);

		// AutoComplete
		AutoCompleteTextView editAddressCity = (AutoCompleteTextView) findViewById(R.id.editAddressCity);
		editAddressCity.setAdapter(autoCompleteAdapter);

		// Taking a suggestion fills in the postal code and replaces the typed city text with the
		// suggestion's useCity, both from the adapter's current list.
		editAddressCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				// When the item is selected, the city & post code should be
				// populated.
				SuburbAndPostalCode suburbAndPostalCode = autoCompleteAdapter
						.getItem(position);
				setEditTextValue(R.id.editAddressPostalCode,
						suburbAndPostalCode.postcode);
				setEditTextValue(R.id.editAddressCity,
						suburbAndPostalCode.useCity);
			}
		});

	}

	/**
	 * Records the country flag and switches the postal code field between a numeric mode with at
	 * most 4 characters and a letter-or-digit mode with at most 10 characters.
	 */
	private void setIsSouthAfricanCountry(boolean isSouthAfricanCountry) {
		this.isSouthAfricanCountry = isSouthAfricanCountry;
		EditText editAddressPostalCode = (EditText) findViewById(R.id.editAddressPostalCode);

		// Restrict the input type depending on whether the country is SA or not
		if (isSouthAfricanCountry) {
			// The South African mode blanks the field, because letters typed for another country
			// would not fit the numeric input type.
			editAddressPostalCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			editAddressPostalCode.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(4) });
			editAddressPostalCode.setInputType(InputType.TYPE_CLASS_NUMBER);

			// Set the value to "" to ensure no alpha characters are present
			setEditTextValue(R.id.editAddressPostalCode, "");

		} else {
			// Returning "" drops the whole inserted chunk when any character in it is not a letter
			// or digit, and returning null keeps the chunk unchanged; pasting "AB 12" is rejected
			// because of the space, while typing "A" is kept.
			InputFilter alphaNumericFilter = new InputFilter() {
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					for (int i = start; i < end; i++) {
						if (!Character.isLetterOrDigit(source.charAt(i))) {
							return "";
						}
					}
					return null;
				}
			};
			editAddressPostalCode.setFilters(new InputFilter[] {
					alphaNumericFilter, new InputFilter.LengthFilter(10) });
			editAddressPostalCode.setInputType(InputType.TYPE_CLASS_TEXT);

			// Force the field to refresh
			String currentPostCode = getStringFromView(R.id.editAddressPostalCode);
			// Writing the current value back makes it take on the new input type and filters.
			setEditTextValue(R.id.editAddressPostalCode, currentPostCode);
		}
	}

	/**
	 * Copies every form value into deliveryAddressGift, with the title label looked up in mapTitle
	 * by the selected key, and returns the object under the same "deliveryAddressGift" key that
	 * loadPassedData reads on entry.
	 */
	public void returnAddress() {

		if (deliveryAddressGift == null) {
			deliveryAddressGift = new DeliveryAddressGift();
		}
		deliveryAddressGift.titleId = getStringFromView(R.id.spinTitle);
		deliveryAddressGift.title = mapTitle.get(deliveryAddressGift.titleId);
		deliveryAddressGift.deliveryFirstName = getStringFromView(R.id.editFirstName);
		deliveryAddressGift.deliverySurname = getStringFromView(R.id.editSurname);
		deliveryAddressGift.deliveryMessage = getStringFromView(R.id.editMessageContent);
		
		deliveryAddressGift.addressLine1 = getStringFromView(R.id.editAddressLineOne);
		deliveryAddressGift.addressLine2 = getStringFromView(R.id.editAddressLineTwo);
		deliveryAddressGift.city = getStringFromView(R.id.editAddressCity);
		deliveryAddressGift.countryId = getStringFromView(R.id.spinAddressCountry);
		deliveryAddressGift.postalCode = getStringFromView(R.id.editAddressPostalCode);

		// Intent data used to return data to the parent activity
		Intent intent = new Intent();

		// Add the address object
		intent.putExtra("deliveryAddressGift", deliveryAddressGift);

		setResult(RESULT_OK, intent);

		finish();
	}

	// Provide error-related functionality
	// ---------------------------------------------------------------------
	public void editTextError(int resId) {
		// A fresh EditTextTag with hasError set replaces any earlier tag, and moving focus takes
		// the user to the field that failed.
		EditText editText = (EditText) findViewById(resId);
		EditTextTag tag = new EditTextTag();
		editText.setBackgroundResource(R.drawable.bg_edittext_incorrect_patch);
		tag.hasError = true;
		editText.setTag(tag);
		editText.requestFocus();
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing one dialog and
	 * returning false; a field that passes has its error look reset by editTextReset.
	 */
	public boolean validateAddress() {
		if (Validate.notEmpty(getStringFromView(R.id.editFirstName))) {
			editTextReset(R.id.editFirstName);
		} else {
			editTextError(R.id.editFirstName);
			showAlertDialogOk(getString(R.string.error_invalid_first_name));
			return false;
		}

		if (Validate.notEmpty(getStringFromView(R.id.editSurname))) {
			editTextReset(R.id.editSurname);
		} else {
			editTextError(R.id.editSurname);
			showAlertDialogOk(getString(R.string.error_invalid_surname));
			return false;
		}

		if (Validate.notEmpty(getStringFromView(R.id.editAddressLineOne))) {
			editTextReset(R.id.editAddressLineOne);

		} else {
			editTextError(R.id.editAddressLineOne);
			showAlertDialogOk(getString(R.string.error_address_address_one));
			return false;
		}

		// Check for Postal Address
		if (Validate.isPostBox(getStringFromView(R.id.editAddressLineOne))) {
			// With Validate.isPostBox true, only countries other than COUNTRY_ID pass; in the
			// other branch a street address passes only for COUNTRY_ID. These two failures show a
			// dialog but do not mark any field.
			if (LBApplication.COUNTRY_ID.equals(getStringFromView(R.id.spinAddressCountry))) {
				// Not allowing P.O. Boxes in South Africa
				showAlertDialogOk(getString(R.string.error_door_to_po_box));
				return false;
			} else {
				// Do nothing
			}
		} else {
			if (LBApplication.COUNTRY_ID.equals(getStringFromView(R.id.spinAddressCountry))) {
				// Do nothing
			} else {
				// Not allowing street addresses outside South Africa
				showAlertDialogOk(getString(R.string.error_door_to_street));
				return false;
			}
		}

		// Check some other fields
		if (Validate.notEmpty(getStringFromView(R.id.editAddressCity))) {
			editTextReset(R.id.editAddressCity);
		} else {
			editTextError(R.id.editAddressCity);
			showAlertDialogOk(getString(R.string.error_address_city));
			return false;
		}

		// The postal code is required only while the flag is set, that is, when the last country
		// selection was COUNTRY_ID.
		if (isSouthAfricanCountry) {
			if (Validate.notEmpty(getStringFromView(R.id.editAddressPostalCode))) {
				editTextReset(R.id.editAddressPostalCode);
			} else {
				editTextError(R.id.editAddressPostalCode);
				showAlertDialogOk(getString(R.string.error_address_postal));
				return false;
			}
		}

		// At this stage, all mandatory fields have been completed
		return true;
	}

	/**
	 * getCount and getItem read mData, not ArrayAdapter's own list, so the suggestions shown are
	 * exactly the last list published by the filter.
	 */
	public class AutoCompleteAdapter extends ArrayAdapter<SuburbAndPostalCode>
			implements Filterable {
		private ArrayList<SuburbAndPostalCode> mData;

		public AutoCompleteAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mData = new ArrayList<SuburbAndPostalCode>();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public SuburbAndPostalCode getItem(int index) {
			return mData.get(index);
		}

		@Override
		public Filter getFilter() {
			// A new Filter is created on every getFilter call; all of them share mData and read
			// isSouthAfricanCountry through the enclosing activity.
			Filter myFilter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();

					// Suburb lookup is only available for South Africa
					if (!isSouthAfricanCountry) {
						filterResults.values = new ArrayList<SuburbAndPostalCode>();
						filterResults.count = 0;
						return filterResults;
					}

					// A null constraint returns an empty result. performFiltering runs off the UI
					// thread, so the loader is called there, and the list it builds is handed to
					// the adapter in publishResults. A failing lookup gives no suggestions.
					if (constraint != null) {
						ArrayList<SuburbAndPostalCode> arrData = null;
						try {
							// The loader gets the typed text and a fixed "0" argument; any
							// exception or null result becomes an empty list, so a failed lookup
							// shows no suggestions.
							arrData = getDataLoader().getSuburbAndPostalCodesListFull(
									constraint.toString(), "0");
						} catch (Exception ex) {
							;
						}
						if (arrData == null) {
							arrData = new ArrayList<SuburbAndPostalCode>();
						}
						filterResults.values = arrData;
						filterResults.count = arrData.size();
					}
					return filterResults;
				}

				// A null constraint reaches this method with a null values field and is turned
				// into an empty list; a count of zero invalidates the adapter, while any other
				// count refreshes the dropdown.
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence contraint,
						FilterResults results) {
					// The list is swapped here, on the UI thread that reads it.
					mData = (results != null && results.values != null) ? (ArrayList<SuburbAndPostalCode>) results.values
							: new ArrayList<SuburbAndPostalCode>();
					if (results != null && results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
			return myFilter;
		}
	}

}
