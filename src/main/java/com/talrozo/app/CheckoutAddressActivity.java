/*
 * Runs a dialog-sized form for adding or editing one delivery address during checkout.
 * loadPassedData fills the shared fields (country map, customer id, address, edit flag) from saved
 * state or intent extras, and the first onResume builds the form from them. Choosing a country
 * sets isSouthAfricanCountry, which switches the postal-code input rules and drives validation and
 * city suggestions. Submit validates, sends an add or update request through LoadTask, and on
 * "Success" re-fetches the customer's addresses and returns them to the caller with RESULT_OK.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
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
import com.talrozo.parsedobjects.DeliveryAddress;
import com.talrozo.parsedobjects.EditTextTag;
import com.talrozo.parsedobjects.SuburbAndPostalCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class CheckoutAddressActivity extends BaseActivity{
	@SuppressWarnings("unused")
	private static final String TAG = CheckoutAddressActivity.class.getSimpleName();
	/**
	 * Read from the extras on every load and sent unchanged as IsDefaultAddress.
	 */
	private boolean						isDefaultAddress		= false;
	/**
	 * Keys are what the spinner yields through getStringFromView, compared with
	 * LBApplication.COUNTRY_ID and sent as CountryId; values are the displayed labels.
	 */
	LinkedHashMap<String, String>		mapCountry				= null;
	/**
	 * Becomes true only after a successful submit; it decides whether leaving the form re-fetches
	 * addresses or simply cancels.
	 */
	boolean 							refreshRequired			= false;
	private String						customerId				= null;
	/**
	 * Not null once loadPassedData has run, because a blank DeliveryAddress is put in its place.
	 */
	DeliveryAddress 					deliveryAddress			= null;
	/**
	 * Picks update versus add for the request name, the result key and whether CustomerAddressId
	 * is sent.
	 */
	private boolean 					isEdit					= false;
	/**
	 * Lets initForm run only once, so returning to the activity does not overwrite what the user
	 * typed; a state restore sets it back to true.
	 */
	boolean 							firstRun 				= true;
	/**
	 * Set by the country spinner's listener, not by loadPassedData.
	 */
	boolean								isSouthAfricanCountry 	= false;

	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_checkout_address);

		// Setup the layout
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// This must run before onResume, because initForm reads mapCountry and deliveryAddress; on
		// a fresh start savedInstanceState is null, so the extras are used.
		loadPassedData(savedInstanceState);
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume(){
		super.onResume();
		
		if(firstRun){
			TextView textTitle = (TextView)findViewById(R.id.textTitle);
			textTitle.setText(getString(R.string.text_address_popup_title));
			
			// Init the form
			initForm();
			
			firstRun = false;
		}
	}
	
	/**
	 * onRestoreInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		loadPassedData(savedInstanceState);
		
		// Setting firstRun again and calling onResume rebuilds the form and its listeners from the
		// restored data.
		firstRun = true;
		onResume();
	}

	/**
	 * onSaveInstanceState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		// The keys loadPassedData reads back when the activity is recreated
		outState.putSerializable("mapCountry", mapCountry);
		outState.putString("customerId", customerId);
		outState.putSerializable("deliveryAddress", deliveryAddress);
	}

	/**
	 * Load the passed in data
	 * 
	 * @param savedInstanceState
	 */
	@SuppressWarnings("unchecked")
	private void loadPassedData(Bundle savedInstanceState){
		// Read the data passed into the activity
		Bundle extras = getIntent().getExtras();
			
		// The launching intent must carry extras: a null Bundle from getExtras would throw here.
		isDefaultAddress		= extras.getBoolean("isDefaultAddress");
		
		// Load the country map
		if(mapCountry == null || mapCountry.size() == 0){
			if(savedInstanceState != null){
				// A map that is already loaded and non-empty is kept. The saved map is cast to
				// HashMap, which also accepts the LinkedHashMap saved in onSaveInstanceState, and
				// it is copied in that map's iteration order.
				mapCountry = new LinkedHashMap<String, String>((HashMap<String, String>)savedInstanceState.getSerializable("mapCountry"));
			}else{
				mapCountry = new LinkedHashMap<String, String>((HashMap<String, String>)extras.getSerializable("mapCountry"));
			}
		}
		
		// Load the customer id
		if(customerId == null){
			if(savedInstanceState != null){
				customerId = savedInstanceState.getString("customerId");
			}else{
				customerId = extras.getString("customerId");
			}
		}
		
		// Load the delivery address object
		if(deliveryAddress == null){
			if(savedInstanceState != null){
				deliveryAddress = (DeliveryAddress)savedInstanceState.getSerializable("deliveryAddress");
			}else{
				deliveryAddress = (DeliveryAddress)extras.getSerializable("deliveryAddress");
			}
		}
		
		// Verify the deliveryAddress instance was loaded properly
		if(deliveryAddress == null){
			// The blank object lets initForm and submitAddress read its fields without null
			// checks.
			deliveryAddress = new DeliveryAddress();
		}
		
		// Set if this form is editing an existing
		if(deliveryAddress != null && deliveryAddress.customerAddressId != null && !"".equals(deliveryAddress.customerAddressId)){
			isEdit = true;
		}else{
			isEdit = false;
		}
	}
	
	/**
	 * Init the form
	 */
	private void initForm(){
		// Country spinner
		final Spinner spinAddressCountry = (Spinner)findViewById(R.id.spinAddressCountry);
		// The spinner's entries come straight from mapCountry, so an empty map leaves nothing to
		// choose.
		MapSpinnerAdapter adapterCountry = new MapSpinnerAdapter(this, android.R.layout.simple_spinner_item, mapCountry);
		spinAddressCountry.setAdapter(adapterCountry);
		spinAddressCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				// Each selection re-applies the postal-code rules for that country and records
				// whether it is South Africa.
				String countryId = CheckoutAddressActivity.getStringFromView(spinAddressCountry);
				
				// South Africa
				if(LBApplication.COUNTRY_ID.equals(countryId)){
					setIsSouthAfricanCountry(true);						
				}else{	
					setIsSouthAfricanCountry(false);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent){
			}
		});
		
		// Set the default country to South Africa
		if(deliveryAddress.countryId != null && !"".equals(deliveryAddress.countryId)){
			// An id stored on the address takes priority; otherwise the spinner starts on the
			// application's country id.
			MapSpinnerAdapter.setSelectedValueByKey(spinAddressCountry, deliveryAddress.countryId);
		}else{
			MapSpinnerAdapter.setSelectedValueByKey(spinAddressCountry, LBApplication.COUNTRY_ID);
		}

		// Submit button
		LinearLayout layoutCheckoutAddressSubmit = (LinearLayout)findViewById(R.id.layoutCheckoutAddressSubmit);
		layoutCheckoutAddressSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// validateAddress shows its own alert and marks the field, so a failed check only
				// needs to skip the submit.
				if(validateAddress()){
					submitAddress();
				}
			}
		});
		
		// Cancel button
		LinearLayout layoutCheckoutAddressCancel = (LinearLayout)findViewById(R.id.layoutCheckoutAddressCancel);
		layoutCheckoutAddressCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Before any successful submit this just cancels; after one, it re-fetches the
				// address list.
				refreshAddressesAndFinish();
			}
		});
		
		// City auto-complete using the suburb and postal code service
		final AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(this, R.layout.autocomplete_wrap);

		AutoCompleteTextView editAddressCity = (AutoCompleteTextView)findViewById(R.id.editAddressCity);
		editAddressCity.setAdapter(autoCompleteAdapter);
		editAddressCity.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id){
				// Picking a suggestion fills the postal code and replaces the typed text with the
				// suggestion's useCity.
				SuburbAndPostalCode suburbAndPostalCode = autoCompleteAdapter.getItem(position);
				
				setEditTextValue(R.id.editAddressPostalCode, suburbAndPostalCode.postcode);
				setEditTextValue(R.id.editAddressCity, suburbAndPostalCode.useCity);
			}
		});
		
		// Fill in form data if available
		if(deliveryAddress != null){

			setEditTextValue(R.id.editAddressLineOne, deliveryAddress.addressLine1);
			setEditTextValue(R.id.editAddressLineTwo, deliveryAddress.addressLine2);
			setEditTextValue(R.id.editAddressCity, deliveryAddress.city);
			// This runs after the default selection above and passes the stored id even when it is
			// empty.
			MapSpinnerAdapter.setSelectedValueByKey(spinAddressCountry, deliveryAddress.countryId);			
			setEditTextValue(R.id.editAddressPostalCode, deliveryAddress.postalCode);	
		}
	}
	
	/**
	 * Call this function to set the values for the UI when the user selects the
	 * country.
	 * 
	 * @param isSouthAfricanCountry
	 */
	private void setIsSouthAfricanCountry(boolean isSouthAfricanCountry){
		// Besides storing the flag, this swaps the postal-code field's keyboard, filters and
		// current text for the chosen country.
		this.isSouthAfricanCountry = isSouthAfricanCountry;
		
		// Address postal - Number-only - 4 chars
		final EditText editAddressPostalCode = (EditText)findViewById(R.id.editAddressPostalCode);
		
		if(isSouthAfricanCountry){
			// only allow numbers in the edit field
			editAddressPostalCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			
			// Max length of 4
			InputFilter[] arrInputFilter = new InputFilter[1];
			// The single LengthFilter replaces any filters set by an earlier selection, including
			// the letter-or-digit filter from the other branch.
			arrInputFilter[0] = new InputFilter.LengthFilter(4);
			editAddressPostalCode.setFilters(arrInputFilter);
			editAddressPostalCode.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			// Get the exisiting postal code
			String currentPostCode = getStringFromView(R.id.editAddressPostalCode);
			
			// Strip to only digits
			currentPostCode = currentPostCode.replaceAll("[^\\d]", ""); // only digits
			
			// Example: "0181-A" becomes "0181" when written back to the field.
			setEditTextValue(R.id.editAddressPostalCode, currentPostCode);
		}else{
			// Only letters and digits, max length of 10
			InputFilter filter = new InputFilter(){
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					// A null return keeps the typed text as it is; returning "" drops the whole
					// inserted chunk.
					CharSequence returnValue = null;
					
					for (int k = start; k < end; k++) {
				        if(!Character.isLetterOrDigit(source.charAt(k))){
				        	// One character that is not a letter or digit rejects the whole
				        	// insert, so pasting "AB 12" adds nothing because of the space.
				        	returnValue = "";
				        	break;
			        	}
				    }
					
				    return returnValue;
				}
			};

			// The character check runs first, then the 10-character limit.
			InputFilter[] arrInputFilter = new InputFilter[2];
			arrInputFilter[0] = filter;
			arrInputFilter[1] = new InputFilter.LengthFilter(10);
			editAddressPostalCode.setFilters(arrInputFilter);
			editAddressPostalCode.setInputType(InputType.TYPE_CLASS_TEXT);
			
			// Get the exisiting postal code
			String currentPostCode = getStringFromView(R.id.editAddressPostalCode);
			// The current text is written back unchanged after the new rules are set.
			setEditTextValue(R.id.editAddressPostalCode, currentPostCode);
		}
	}
	
	/**
	 * Take the user's entered address and submit it to the server.
	 */
	public void submitAddress(){
		LoadTask loadTask;
		
		if(isEdit){
			// The operation name given here is also the key the callback reads the result from.
			loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading), "updateCustomerAddress");
		} else {
			loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_submitting_address), "addCustomerAddress");
		}

		Bundle bundle = new Bundle();

		bundle.putString("AddressLine1", getStringFromView(R.id.editAddressLineOne));
		bundle.putString("AddressLine2", getStringFromView(R.id.editAddressLineTwo));
		bundle.putString("City", getStringFromView(R.id.editAddressCity));
		bundle.putString("CountryId", getStringFromView(R.id.spinAddressCountry));
		bundle.putString("PostalCode", getStringFromView(R.id.editAddressPostalCode));
		bundle.putString("AddressType", "Delivery");
		bundle.putString("AddressTypeId", DeliveryAddress.TYPE_DELIVERY_ID);
		// The customer id comes from loadPassedData, not from the form.
		bundle.putString("CustomerId", customerId);
		
		// Only an edit names the existing address; an add lets the server assign the id.
		if(isEdit){
			bundle.putString("CustomerAddressId", deliveryAddress.customerAddressId);
		}
		
		bundle.putBoolean("IsDefaultAddress", isDefaultAddress);

		loadTask.addParam(bundle);
		// Only the result map is read below; a non-empty message other than "Success" is shown to
		// the user as it stands.
		loadTask.setContext(this);
		
		loadTask.setCallback(new LoadTask.LoadCallback(){
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults){
				String result;
				
				if(isEdit){
					result = (String)mapResults.get("updateCustomerAddress");
				}else{
					result = (String)mapResults.get("addCustomerAddress");
				}

				// Only the exact string "Success" counts as success.
				if(success &&  "Success".equals(result)){
					// The flag must be set first, or refreshAddressesAndFinish would just cancel.
					refreshRequired = true;
					refreshAddressesAndFinish();
					
					// Hide the submit button and relabel cancel as back
					LinearLayout layoutCheckoutAddressSubmit = (LinearLayout)findViewById(R.id.layoutCheckoutAddressSubmit);
					// With submit hidden, the relabelled cancel button calls
					// refreshAddressesAndFinish again, which re-fetches because refreshRequired
					// stays true.
					layoutCheckoutAddressSubmit.setVisibility(View.GONE);
					
					TextView textCheckoutAddressCancel = (TextView)findViewById(R.id.textCheckoutAddressCancel);
					textCheckoutAddressCancel.setText(getString(R.string.btn_back_caps));
				}else if(result != null && !"".equals(result)){					
					showAlertDialogOk(result);
				}else{
					showAlertDialogOk(getString(R.string.error_checkout_address_add));
				}
			}
		});
		loadTask.execute();
	}
	
	/**
	 * Call this function to get back to the checkout page and refresh the list
	 * of addresses
	 */
	public void refreshAddressesAndFinish(){		
		// If there is no refresh required, simply go back to the checkout page
		if(!refreshRequired){
			// No data is attached, so the caller keeps its current list.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// Make a request to the web service load up the addresses
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_refresh_address_details), "getCustomerAddresses");

		loadTask.setContext(this);

		loadTask.setCallback(new LoadTask.LoadCallback(){
			@SuppressWarnings("unchecked")
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults){
				// The list goes back to the caller under the same key it was fetched with.
				ArrayList<DeliveryAddress> arrCustomerDeliveryAddress = (ArrayList<DeliveryAddress>)mapResults.get("getCustomerAddresses");
				
				if(success && arrCustomerDeliveryAddress != null){
					Intent intent = new Intent();
					intent.putExtra("getCustomerAddresses", arrCustomerDeliveryAddress);
					
					// Pass back the ID of the edited address
					if(isEdit){
						try{
							// Example: id "57" returns 57, while a non-numeric id omits the extra
							// but still returns RESULT_OK.
							intent.putExtra("defaultAddressId", Integer.parseInt(deliveryAddress.customerAddressId));
						}catch(NumberFormatException e){}
					}
					
					setResult(RESULT_OK, intent);
					finish();
				}else{
					// On failure the form stays open, so the user can try back or cancel again.
					showAlertDialogOk(getString(R.string.error_checkout_address_add));
				}
			}
		});

		loadTask.execute();
	}

	/**
	 * Call this function switch to edit text field to incorrect mode
	 * 
	 * @param resId
	 */
	public void editTextError(int resId){
		// A new EditTextTag replaces any tag already on the field.
		EditText editText				= (EditText)findViewById(resId);
		EditTextTag editTextTag			= new EditTextTag();
		
		// Set the field in error
		editText.setBackgroundResource(R.drawable.bg_edittext_incorrect_patch);
		// Focus moves here, so the field marked last holds the focus.
		editTextTag.hasError = true;
		editText.setTag(editTextTag);
		editText.requestFocus();
	}

	/**
	 * Validate the address field
	 * 
	 * @return
	 */
	public boolean validateAddress(){
		// Built-in validation variables
		boolean passedValidation = false;
		
		// Address line one
		if(Validate.notEmpty(getStringFromView(R.id.editAddressLineOne))){
			// Checks run in order (line one, post-box rule, city, then the South African postal
			// code), and only the first failure is reported.
			editTextReset(R.id.editAddressLineOne);
			
			// Door to PO verification
			if(Validate.isPostBox(getStringFromView(R.id.editAddressLineOne)) && LBApplication.COUNTRY_ID.equals(getStringFromView(R.id.spinAddressCountry))){
				// With the application's country selected, line one must not be a post box; with
				// any other country it must be one.
				showAlertDialogOk(getString(R.string.error_door_to_po_box));
			}else if(!Validate.isPostBox(getStringFromView(R.id.editAddressLineOne)) && !LBApplication.COUNTRY_ID.equals(getStringFromView(R.id.spinAddressCountry))){
				// Neither post-box error marks a field, and both leave passedValidation false.
				showAlertDialogOk(getString(R.string.error_door_to_street));
			}else{
				// City
				if(Validate.notEmpty(getStringFromView(R.id.editAddressCity))){
					editTextReset(R.id.editAddressCity);
					
					// From here the result is true unless the postal check below fails.
					passedValidation = true;

					// Here the stored flag from the spinner listener is used, not a fresh spinner
					// read; outside South Africa the postal code is optional.
					if(isSouthAfricanCountry){
						if(Validate.notEmpty(getStringFromView(R.id.editAddressPostalCode))){
							editTextReset(R.id.editAddressPostalCode);
						}else{
							editTextError(R.id.editAddressPostalCode);			
							showAlertDialogOk(getString(R.string.error_address_postal));
							passedValidation = false;
						}
					}
				}else{
					editTextError(R.id.editAddressCity);
					
					showAlertDialogOk(getString(R.string.error_address_city));
				}
			}
		}else{
			editTextError(R.id.editAddressLineOne);

			passedValidation = false;
			showAlertDialogOk(getString(R.string.error_address_address_one));
		}

		// The result is true only when line one and the city are filled, the post-box rule holds
		// and, for South Africa, the postal code is filled.
		return passedValidation;
	}
	
	/** 
	 * Adapter for city field responsible for handling suburb and postal codes.
	 */
	public class AutoCompleteAdapter extends ArrayAdapter<SuburbAndPostalCode> implements Filterable{
	    /**
	     * This list is replaced wholesale in publishResults; getCount and getItem read only this
	     * list, not ArrayAdapter's own storage.
	     */
	    private ArrayList<SuburbAndPostalCode> mData = new ArrayList<SuburbAndPostalCode>();

	    public AutoCompleteAdapter(Context context, int textViewResourceId){
	        super(context, textViewResourceId);
	    }

	    @Override
	    public int getCount(){
	        return mData.size();
	    }

	    @Override
	    public SuburbAndPostalCode getItem(int index){
	        return mData.get(index);
	    }

	    @Override
	    public Filter getFilter(){
	        Filter myFilter = new Filter(){
	            @Override
	            protected FilterResults performFiltering(CharSequence constraint){
	                // Filter runs performFiltering on a worker thread, which lets the web-service
	                // call below block.
	                FilterResults filterResults = new FilterResults();
	                
	                // Don't request. Use logic and provide default response instead
	                if(!isSouthAfricanCountry){
	                	// The city field then gets no suggestions and works as plain text.
	                	filterResults.values = new ArrayList<String>();	    	            filterResults.count = 0;
	                }else{	                	
	                	// A null constraint leaves values null and count 0, which publishResults
	                	// treats as an empty list.
	                	if(constraint != null){
	                		// Built here and handed to the adapter in publishResults; a failed
	                		// lookup gives no suggestions.
	                		ArrayList<SuburbAndPostalCode> arrData = null;
	                		// Any exception, like a null reply, ends in an empty suggestion list.
	                		try{
	                			// Make the webservice request 
	                			arrData = getDataLoader().getSuburbAndPostalCodesListFull(constraint.toString(), "0");
	                		}catch(Exception e){}
	                		if(arrData == null){
	                			arrData = new ArrayList<SuburbAndPostalCode>();
	                		}
		    	          
	                		filterResults.values = arrData;
		    	            filterResults.count = arrData.size();
	                	}
	                }
	                
	                return filterResults;
	            }

	            @SuppressWarnings("unchecked")
	            @Override
	            protected void publishResults(CharSequence contraint, FilterResults results){
	                // The list is swapped here, on the UI thread that reads it.
	                mData = (results != null && results.values != null) ? (ArrayList<SuburbAndPostalCode>)results.values : new ArrayList<SuburbAndPostalCode>();
	                // Results with items refresh the dropdown; an empty result invalidates it.
	                if((results != null) && (results.count > 0)){ 
	                    notifyDataSetChanged();
	                }else{
	                    notifyDataSetInvalidated();
	                }
	            }
	        };
	        return myFilter;
	    }
	}
}
