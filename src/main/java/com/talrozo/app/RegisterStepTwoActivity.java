/*
 * Collects the address step of a multi-step registration. It loads a Register, a type and a
 * country map from the launching intent or from saved state, fills the fields and the country
 * spinner, and validates on Forward before launching step three with request code 1. The chosen
 * country sets the shared isSouthAfricanCountry flag through setIsSouthAfricanCountry. That flag
 * decides the postal code input type and filters, whether a postal code is required, and whether
 * the city autocomplete queries the data loader. Back returns the edited Register to the caller,
 * while Cancel, or a cancel reported by step three, finishes with cancelPressed set to true so
 * earlier steps can unwind.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrozo.app.ui.MapSpinnerAdapter;
import com.talrozo.parsedobjects.Register;
import com.talrozo.parsedobjects.SuburbAndPostalCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class RegisterStepTwoActivity  extends BaseActivity{
	
	public static final String TAG = RegisterStepTwoActivity.class.getSimpleName();
	
	/**
	 * Maps country id to display name and is handed to MapSpinnerAdapter; its iteration order is
	 * the order of the spinner items.
	 */
	private LinkedHashMap<String,String> countries;
	/**
	 * The registration flow type from the extras; it selects the nav layout in initNav and is
	 * passed on to the next and previous steps.
	 */
	private int type; 
	private Register register;
	/**
	 * Read by the Forward validation and by the autocomplete filter, which may run on a worker
	 * thread.
	 */
	boolean isSouthAfricanCountry = false;
	/**
	 * The last spinner position already handled, so a repeated report of the same position is
	 * ignored; it is -1 until initSpinners records the restored selection.
	 */
	int countryPosition = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_register_step_two);
		setImageLoader();
		// Must run first, because the spinner needs countries and register and initNav needs type.
		loadPassedData(savedInstanceState);
		initButtons();
		initSpinners(); 
		initPostalCodeLookup();
		// Runs after initSpinners because selecting a country other than COUNTRY_ID clears the
		// postal code field; the saved values are written back here afterwards.
		initPreviousData();
		initNav();
		
	}
	
	private void initPostalCodeLookup(){
		
		AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(RegisterStepTwoActivity.this, R.layout.autocomplete_wrap);
		AutoCompleteTextView editAddressCity = (AutoCompleteTextView)findViewById(R.id.editAddressCity); 
		editAddressCity.setAdapter(autoCompleteAdapter);
		editAddressCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
				
				// Picking a suggestion fills both the postal code and the city field from the
				// selected entry.
				SuburbAndPostalCode suburbAndPostalCode = autoCompleteAdapter.getItem(position);
				setEditTextValue(R.id.editAddressPostalCode, suburbAndPostalCode.postcode);
				setEditTextValue(R.id.editAddressCity, suburbAndPostalCode.useCity);
			}
		});
		
		
	}
	
	
	private void initPreviousData(){
		
		//address
		setEditTextValue(R.id.editAddressLineOne, register.customer.customerAddressLineOne);
		setEditTextValue(R.id.editAddressLineTwo, register.customer.customerAddressLineTwo);
		setEditTextValue(R.id.editAddressPostalCode, register.customer.customerAddressPostalCode );
		setEditTextValue(R.id.editAddressCity, register.customer.customerAddressCity );
	}
	
	private void initSpinners(){
	
		//countries
			final Spinner spinCountry = (Spinner)findViewById(R.id.spinAddressCountry);
			MapSpinnerAdapter adapterCountry = new MapSpinnerAdapter(this, android.R.layout.simple_spinner_item, countries);
			spinCountry.setAdapter(adapterCountry);
			
			// The listener is attached before the selection is restored, so the deferred callback
			// for the restored item arrives with countryPosition already set and returns early.
			spinCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The spinner also reports the selection initSpinners has already handled, after
					// onCreate, which must not clear the restored postal code.
					if(position == countryPosition) return;
					// A real change of country re-runs setIsSouthAfricanCountry, which clears the
					// postal code when the new country is not COUNTRY_ID.
					countryPosition = position;
					String countryId = getStringFromView(spinCountry);
					if(LBApplication.COUNTRY_ID.equals(countryId)){
						setIsSouthAfricanCountry(true);
					}else{
						setIsSouthAfricanCountry(false);
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
		
			/*
			 * set selected
			 */
			if(register.customer.customerAddressCountryId != null && !"".equals(register.customer.customerAddressCountryId)){
				// The preselection order is the saved address country, then the nationality, then
				// COUNTRY_ID when both are null or empty.
				MapSpinnerAdapter.setSelectedValueByKey(spinCountry, register.customer.customerAddressCountryId);
			}else if(register.customer.nationalityId != null && !"".equals(register.customer.nationalityId)){
				MapSpinnerAdapter.setSelectedValueByKey(spinCountry, register.customer.nationalityId);
			}else{
				//default to South Africa
				MapSpinnerAdapter.setSelectedValueByKey(spinCountry, LBApplication.COUNTRY_ID);
			}
			
			//call method to handle based on selected item
			countryPosition = spinCountry.getSelectedItemPosition();
			// Applied directly rather than waiting for the listener, so the postal code rules are
			// in place before initPreviousData fills the field.
			if(LBApplication.COUNTRY_ID.equals(getStringFromView(R.id.spinAddressCountry))){
				setIsSouthAfricanCountry(true);
			}else{
				setIsSouthAfricanCountry(false);
			}
			
	}
	
	/**
	 * Switches the postal code field between two modes. COUNTRY_ID gets digits only with at most 4
	 * characters; any other country gets letters and digits with at most 10 characters, and the
	 * field is emptied.
	 */
	private void setIsSouthAfricanCountry(boolean isSouthAfricanCountry){
		
		
		this.isSouthAfricanCountry = isSouthAfricanCountry;
		final EditText editAddressPostalCode = (EditText)findViewById(R.id.editAddressPostalCode); 
		
		if(isSouthAfricanCountry){
			//setRawInputType numeric, with maxlength 4
			editAddressPostalCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			editAddressPostalCode.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4) });
			
			
			//reset as it updates on change from South africa to Other... 
			final String currentPostCode = getStringFromView(R.id.editAddressPostalCode);
			// Writes the current value back once the new length filter is installed, so text kept
			// from the other mode goes through the new filters.
			setEditTextValue(R.id.editAddressPostalCode, currentPostCode);

			editAddressPostalCode.setInputType(InputType.TYPE_CLASS_NUMBER);
			
		}else{
			// Rejects the whole inserted chunk if any character in it is not a letter or digit,
			// because returning "" drops the insertion and returning null accepts it unchanged.
			// Typing "A" is kept, but pasting "AB 12" inserts nothing because of the space.
			InputFilter alphaNumericFilter = new InputFilter() { 
		        @Override 
		        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
		            for (int i = start; i < end; i++) { 
		                if (!Character.isLetterOrDigit(source.charAt(i))) { 
		                    return ""; 
		                } 
		            } 
		            return null; 
		        } 
		    }; 
		    
		    editAddressPostalCode.setFilters(new InputFilter[]{alphaNumericFilter, new InputFilter.LengthFilter(10)});
		    
		    editAddressPostalCode.setInputType(InputType.TYPE_CLASS_TEXT);
		    
		    // Leaving the numeric mode discards any postal code, so one entered for COUNTRY_ID is
		    // not carried over to another country.
		    setEditTextValue(R.id.editAddressPostalCode, "");
		    
		    
		}
	}
	
	
	
	public void initNav(){
		
		// TYPE_CLUB, TYPE_NON and any unknown type all hide incNavTwo and highlight step two; only
		// TYPE_JOIN hides incNav and highlights step four.
		switch(type){
			case LBApplication.TYPE_CLUB:
			case LBApplication.TYPE_NON:
				findViewById(R.id.incNavTwo).setVisibility(View.GONE);
				findViewById(R.id.imageNavStepTwoPointer).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textNavStepTwoTitle)).setTextColor(getResources().getColor(R.color.black));
				break;
				
			case LBApplication.TYPE_JOIN:
				findViewById(R.id.incNav).setVisibility(View.GONE);
				findViewById(R.id.imageNavStepFourPointer).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textNavStepFourTitle)).setTextColor(getResources().getColor(R.color.black));
				break;
				
			default:
				findViewById(R.id.incNavTwo).setVisibility(View.GONE);
				findViewById(R.id.imageNavStepTwoPointer).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textNavStepTwoTitle)).setTextColor(getResources().getColor(R.color.black));
				break;
		}
	}
	
	public void initButtons(){
		
		final Button btnForward = (Button)findViewById(R.id.btnForward);
		final Button btnCancel = (Button)findViewById(R.id.btnCancel);
		final Button btnBack = (Button)findViewById(R.id.btnBack);
		
			btnBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Back saves whatever is in the fields without validation, so the previous
					// step can reopen this one with the same values.
					register.customer.customerAddressLineOne = getStringFromView(R.id.editAddressLineOne).trim();
					register.customer.customerAddressLineTwo = getStringFromView(R.id.editAddressLineTwo).trim();
					register.customer.customerAddressPostalCode = getStringFromView(R.id.editAddressPostalCode).trim();
					register.customer.customerAddressCountryId = getStringFromView(R.id.spinAddressCountry);
					register.customer.customerAddressCity = getStringFromView(R.id.editAddressCity);
					
					Intent i = new Intent();
					i.putExtra("register", register);
					i.putExtra("type", type);
					// A false value tells the caller this is a step back, not a cancel of the
					// whole registration.
					i.putExtra("cancelPressed", false);
					setResult(RESULT_OK, i);
					finish();
				}
			});
			
			btnForward.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					boolean valid = true;
					boolean firstFail = true;
					String message = "";
					
					String addressLineOne = getStringFromView(R.id.editAddressLineOne).trim();
					String addressLineTwo = getStringFromView(R.id.editAddressLineTwo).trim();
					String addressPostalCode = getStringFromView(R.id.editAddressPostalCode).trim();
					String addressCountryId = getStringFromView(R.id.spinAddressCountry);
					String addressCity = getStringFromView(R.id.editAddressCity);
					
					// Line two, country and postal code are stored before validation, while line
					// one and city are stored only when they pass.
					register.customer.customerAddressLineTwo = addressLineTwo;
					register.customer.customerAddressCountryId = addressCountryId;
					register.customer.customerAddressPostalCode = addressPostalCode;
					
					
					//validate addressLineOne
					if(Validate.notEmpty(addressLineOne)){
						register.customer.customerAddressLineOne = addressLineOne;
						editTextReset(R.id.editAddressLineOne);
					
					
					}else{
						
						//invalid
						valid = false;
						// The return value of editTextError is fed into the next call, so each
						// error call knows whether an earlier field already failed.
						firstFail = editTextError(R.id.editAddressLineOne, firstFail);
						// Each failure appends one entry, so two failures give "<br/>" plus the
						// first message followed by "<br/>" plus the second.
						message += "<br/>" + getString(R.string.error_empty_address_line_one);
					}
					//validate addressPostalCode
					if(isSouthAfricanCountry){
					
						if(Validate.notEmpty(addressPostalCode)){
							register.customer.customerAddressPostalCode = addressPostalCode;
							editTextReset(R.id.editAddressPostalCode);
						
						
						}else{
							
							//invalid
							valid = false;
							firstFail = editTextError(R.id.editAddressPostalCode, firstFail);
							message += "<br/>" + getString(R.string.error_empty_postal_code);
						}
					}
					
					//validate addressCity
					if(Validate.notEmpty(addressCity)){
						register.customer.customerAddressCity = addressCity;
						editTextReset(R.id.editAddressCity);
					
					
					}else{
						
						//invalid
						valid = false;
						 editTextError(R.id.editAddressCity, firstFail);
						message += "<br/>" + getString(R.string.error_empty_address_city);
					}
					
					
					
					
					if(valid){
						
						Intent intent = new Intent(getApplicationContext(), RegisterStepThreeActivity.class);
						Bundle extras = new Bundle();
						extras.putSerializable("register", register);
						extras.putInt("type", type);
						intent.putExtras(extras);
						// Request code 1 is the case handled in onActivityResult.
						startActivityForResult(intent, 1);
						
					
					}else{
						//alert with message
						showAlertDialogOk(message);
					}
					
					
					
				}
			});
		
			
			//cancel 
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					// Only cancelPressed is returned, so the caller gets no Register on cancel.
					i.putExtra("cancelPressed", true);
					setResult(RESULT_OK, i);
					finish();
					
				}
			});
			
	}
	
	
	/**
	 * Reads from the saved state when the activity is recreated and from the intent extras
	 * otherwise. Missing keys fall back to type 0, an empty country map and a new Register.
	 * onActivityResult also calls it with merged extras.
	 */
	protected void loadPassedData(Bundle savedInstanceState){
		
		Bundle extras;
		
		
		if(savedInstanceState == null){
			extras = getIntent().getExtras();
		}else{
			extras = savedInstanceState;
		}
		
		if (extras != null) {
			if(extras.containsKey("type")){
				type = extras.getInt("type");
			}else{
				type = 0;
			}
			
			if(extras.containsKey("countries")){
				@SuppressWarnings("unchecked")
				LinkedHashMap<String,String> copiedMap = new LinkedHashMap<String,String>((HashMap<String,String>)extras.getSerializable("countries"));
				countries = copiedMap;
			}else{
				countries = new LinkedHashMap<String,String>();
			}
			
			if(extras.containsKey("register")){
				register = (Register) extras.getSerializable("register");
			}else{
				register = new Register();
			}
			
			
			
		}else{
			register = new Register();
			countries = new LinkedHashMap<String,String>();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys loadPassedData reads back when the activity is recreated.
		outState.putInt("type", type);
		outState.putSerializable("countries", countries);
		outState.putSerializable("register", register);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		switch(requestCode){
		
		case 1:
			//register step 3 results
			if (resultCode == RESULT_OK) {
				
				// A cancel from step three is passed straight up with the same result, so each
				// earlier step finishes in turn.
				if(data.getBooleanExtra("cancelPressed", false) == true){
					
					Intent i = new Intent();
					i.putExtra("cancelPressed", true);
					setResult(RESULT_OK, i);
					finish();
				
				
				}else{
					//reload passed data, and restore text 
					Bundle currentExtras;
					if(getIntent().getExtras() == null){
						currentExtras = new Bundle();
					}else{
						currentExtras = getIntent().getExtras();
					}
					
					// putAll lets the extras returned by step three override same-named values
					// from the original intent before they are reloaded.
					currentExtras.putAll(data.getExtras() == null ? new Bundle() : data.getExtras());
					loadPassedData(currentExtras);
					
					
				}
			
			
			}else{
				//back was pressed
				finish();
			}
			
			break;
		}
	}
	
	/* For Postal Code Lookup
	 */
	public class AutoCompleteAdapter extends ArrayAdapter<SuburbAndPostalCode> implements Filterable {
		/**
		 * Holds the current suggestions. getCount and getItem read this list instead of the list
		 * inside ArrayAdapter, and only publishResults replaces it.
		 */
		private ArrayList<SuburbAndPostalCode> mData = new ArrayList<SuburbAndPostalCode>();

		public AutoCompleteAdapter(Context context, int textViewResourceId) {
		    super(context, textViewResourceId);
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
		    // Returns a new Filter on each call, and every one of them shares the adapter's mData.
		    return new Filter() {
		        @Override
		        protected FilterResults performFiltering(CharSequence constraint) {
		            FilterResults filterResults = new FilterResults();
		            // Performs filtering on a worker thread, so the list is only built here and
		            // mData is replaced in publishResults. Outside South Africa it reports no
		            // matches.
		            if (!isSouthAfricanCountry) {
		            	//not south African, filter won't work
		            	filterResults.values = new ArrayList<SuburbAndPostalCode>();
		                filterResults.count = 0;
		            }else if(constraint != null) {
		                ArrayList<SuburbAndPostalCode> data = mData;
		                try {
		                	// If the lookup throws, the exception is dropped and the current
		                	// suggestions are returned unchanged.
		                	data = getDataLoader().getSuburbAndPostalCodesListFull(constraint.toString());
		                } catch (Exception e) {
		                }
		                filterResults.values = data;
		                filterResults.count = data.size();
		            }
		            return filterResults;
		        }

		        @Override
		        protected void publishResults(CharSequence constraint, FilterResults results) {
		            // A null constraint for COUNTRY_ID yields results with null values, which
		            // leave mData as it was.
		            if(results != null && results.values != null) {
		                mData = (ArrayList<SuburbAndPostalCode>) results.values;
		            }
		            if(results != null && results.count > 0) {
		                // With no matches the view is invalidated instead of being told the data
		                // changed.
		                notifyDataSetChanged();
		            } else {
		                notifyDataSetInvalidated();
		            }
		        }};
		}
	 }
}
