/*
 * Runs the profile screen: it restores a Customer and two lookup maps, fills five collapsible form
 * sections from them, and sends each section's edits to the data loader on its own. Each section's
 * Update button first runs that section's validateX method and calls the matching submitX method
 * only when it returns true. Each submit queues a LoadTask and reports the outcome in an OK
 * dialog. The country spinner sets the shared isSouthAfricanCountry flag, which changes postal
 * code input, contact number validation and whether the city autocomplete asks for suburb
 * suggestions. Only one section is open at a time; toggleExpandedHeading collapses every section
 * that is not the one asked for.
 */
package com.talrozo.app;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrozo.app.ui.MapSpinnerAdapter;
import com.talrozo.parsedobjects.Customer;
import com.talrozo.parsedobjects.EditTextTag;
import com.talrozo.parsedobjects.SuburbAndPostalCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MyProfileActivity extends BaseActivity {
	/**
	 * Loaded once in loadPassedData and read by every section; submitEmail and
	 * validateContactDetails write fields of it back.
	 */
	private Customer customer;

	/**
	 * Title id to label map for spinTitle; the LinkedHashMap keeps the order of the map it was
	 * copied from.
	 */
	private LinkedHashMap<String, String> mapTitle;
	/**
	 * Country id to label map for spinAddressCountry, ordered like mapTitle.
	 */
	private LinkedHashMap<String, String> mapCountry;
	/**
	 * Looked up in initForms; toggleExpandedHeading uses it to scroll down when the last section
	 * opens.
	 */
	private ScrollView scrollMainContent;
	
	/**
	 * Set only through setIsSouthAfricanCountry from the country spinner. The autocomplete filter
	 * also reads it, on the filter's worker thread.
	 */
	boolean isSouthAfricanCountry = false;
	
	/**
	 * Clickable section headings, paired by index with arrContentHolders, so both arrays must keep
	 * the same length and order.
	 */
	protected final int[] arrContentHeadings = {
		R.id.layoutPersonalDetailsHeading, 
		R.id.layoutEmailHeading, 
		R.id.layoutPasswordHeading, 
		R.id.layoutContactDetailsHeading, 
		R.id.layoutClubDetailsHeading
	};
	
	/**
	 * Content panels shown or hidden under the heading at the same index in arrContentHeadings.
	 */
	protected final int[] arrContentHolders = {
		R.id.layoutPersonalDetailsContent, 
		R.id.layoutEmailContent, 
		R.id.layoutPasswordContent, 
		R.id.layoutContactDetailsContent, 
		R.id.layoutClubDetailsContent
	};	
    
    /* 
     * Overrides of android activity methods...
     */
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the layout and loads the passed data here; building the forms waits for onResume,
        // once customer is known to be present.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        setImageLoader();
        loadPassedData(savedInstanceState);
    }

	/**
	 * With no customer, shows an error dialog whose button runs DIALOG_FUNCTION_BACK. Otherwise
	 * the firstRun flag makes initForms run on the first resume only, so later resumes keep what
	 * the user has typed and do not attach the listeners again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(customer==null){
			showAlertDialog(getString(R.string.generic_loading_error), LBApplication.DIALOG_FUNCTION_BACK, getString(R.string.btn_ok_caps));
		}else if(firstRun){
			initForms();
			firstRun = false;
		}
	}
    
    /**
     * Fills customer, mapTitle and mapCountry, preferring saved instance state over the launching
     * Intent's extras. Each value is loaded only while still null.
     */
    protected void loadPassedData(Bundle savedInstanceState){
    	Bundle extras = getIntent().getExtras();
    	// The saved "customer" key wins over the extras; when neither source has it, customer may
    	// stay null, which onResume reports.
    	if(customer==null){
    		if(savedInstanceState!=null && savedInstanceState.containsKey("customer")){
    			customer = (Customer)savedInstanceState.getSerializable("customer");
    		}else{
    			customer = (Customer)extras.getSerializable("customer");
    		}
    	}
    	
    	// Copying into a new LinkedHashMap fixes the iteration order of the map that was passed
    	// in, and the spinners show entries in that order.
    	if(mapTitle==null){
    		if(savedInstanceState!=null && savedInstanceState.containsKey("mapTitle")) 
    			mapTitle = new LinkedHashMap<String, String>((HashMap<String, String>)savedInstanceState.getSerializable("mapTitle"));
    		else mapTitle = new LinkedHashMap<String, String>((HashMap<String, String>)extras.getSerializable("mapTitle"));
    	}
    	
    	if(mapCountry==null){
    		if(savedInstanceState!=null && savedInstanceState.containsKey("mapCountry")) 
    			mapCountry = new LinkedHashMap<String, String>((HashMap<String, String>)savedInstanceState.getSerializable("mapCountry"));
    		else mapCountry = new LinkedHashMap<String, String>((HashMap<String, String>)extras.getSerializable("mapCountry"));
    	}
    	
    }
    
    /**
     * initToggles is called first, so the section headings respond to clicks. Each init method
     * below then fills its section from customer.
     */
    private void initForms(){
    	initToggles();
    	
    	// The heading subtext shows first name and surname joined by one space.
    	TextView textDashboardHeadingSubtext = (TextView)findViewById(R.id.textDashboardHeadingSubtext);
    	textDashboardHeadingSubtext.setText(String.format("%s %s", customer.firstName, customer.surname));
    	
    	scrollMainContent = (ScrollView)findViewById(R.id.scrollMainContent); 
    	
    	// The order matters only for initContactDetails, which reads the phone and address fields
    	// it fills itself; the other sections do not depend on each other.
    	initPersonalDetails();
    	initEmailAddress();
    	initPassword();
    	initContactDetails();
    	initClubInformation();
    }
    
    
    private void initPersonalDetails(){
    	Spinner spinTitle = (Spinner)findViewById(R.id.spinTitle);
    	// The extra false argument is passed only for the title adapter; the language adapter
    	// below omits it.
    	MapSpinnerAdapter adapterTitle = new MapSpinnerAdapter(MyProfileActivity.this, android.R.layout.simple_spinner_item, mapTitle, false);
    	spinTitle.setAdapter(adapterTitle);
    	// Selects the spinner row whose key equals customer.titleId.
    	MapSpinnerAdapter.setSelectedValueByKey(spinTitle, customer.titleId);

    	// Builds a two-entry language map in code, keyed by the language constants as strings, so
    	// the key matches customer.languageId for selection.
    	LinkedHashMap<String,String> mapLanguage = new LinkedHashMap<String,String>();
    	mapLanguage.put(Integer.toString(LBApplication.LANGUAGE_ENG_INT), "English");
    	mapLanguage.put(Integer.toString(LBApplication.LANGUAGE_AFR_INT), "Afrikaans");
    	
    	Spinner spinLanguage = (Spinner)findViewById(R.id.spinLanguage);
    	MapSpinnerAdapter adapterLanguage = new MapSpinnerAdapter(MyProfileActivity.this, android.R.layout.simple_spinner_item, mapLanguage);
    	spinLanguage.setAdapter(adapterLanguage);
    	MapSpinnerAdapter.setSelectedValueByKey(spinLanguage, customer.languageId);

    	setEditTextValue(R.id.editFirstName, customer.firstName);
    	setEditTextValue(R.id.editSurname, customer.surname);

    	LinearLayout layoutPersonalDetailsCancel = (LinearLayout)findViewById(R.id.layoutPersonalDetailsCancel); 
    	// Cancel closes every section without saving: -1 matches no index in
    	// toggleExpandedHeading.
    	layoutPersonalDetailsCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleExpandedHeading(-1);
			}
		});
    	
    	LinearLayout layoutPersonalDetailsUpdate = (LinearLayout)findViewById(R.id.layoutPersonalDetailsUpdate); 
    	// Submits only when both name fields pass validatePersonalDetails.
    	layoutPersonalDetailsUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validatePersonalDetails()){
					submitPersonalDetails();
				}
			}
		});
    }

   /**
    * Sends "updatePersonalDetails" with four positional params: title, first name, surname and
    * language, in that order. The local customer is not changed on success.
    */
   public void submitPersonalDetails(){
    	LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_submitting_generic), "updatePersonalDetails");
    	loadTask.addParam(getStringFromView(R.id.spinTitle));
    	loadTask.addParam(getStringFromView(R.id.editFirstName));
    	loadTask.addParam(getStringFromView(R.id.editSurname));
    	loadTask.addParam(getStringFromView(R.id.spinLanguage));
    	
    	// The context is set so that the task can show its "submitting" progress text against this
    	// activity.
    	loadTask.setContext(MyProfileActivity.this);
    	// Success or failure depends only on the success flag; mapResults is not read.
    	loadTask.setCallback(new LoadTask.LoadCallback() {
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
				if(!success){
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}else{
					showAlertDialogOk(getString(R.string.dialog_update_sucessful));
				}
			}
		});
    	loadTask.execute();
    }
    
   /**
    * Sends "updateEmailAddress" with the new address as its only param.
    */
   public void submitEmail(){
   	LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_submitting_generic), "updateEmailAddress");
   	loadTask.addParam(getStringFromView(R.id.editEmail));
   	loadTask.setContext(MyProfileActivity.this);
   	loadTask.setCallback(new LoadTask.LoadCallback() {
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
				if(!success){
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}else{
					showAlertDialogOk(getString(R.string.dialog_update_sucessful));
					// The local customer takes the new address only after the server reports
					// success, so submitPassword then sends the updated address.
					customer.emailAddress = getStringFromView(R.id.editEmail);
				}
			}
		});
   	loadTask.execute();
   }
   
   /**
    * Sends "changePassword" with existing, new and confirmed password, then customer.emailAddress,
    * in that order.
    */
   public void submitPassword(){
   	LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_submitting_generic), "changePassword");
   	loadTask.addParam(getStringFromView(R.id.editPass));
   	loadTask.addParam(getStringFromView(R.id.editNewPass));
   	loadTask.addParam(getStringFromView(R.id.editConfirmPass));
   	// This is the stored email address, not the one in editEmail, so an email change that has not
   	// been submitted has no effect here.
   	loadTask.addParam(customer.emailAddress);
   	loadTask.setContext(MyProfileActivity.this);
   	loadTask.setCallback(new LoadTask.LoadCallback() {
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
				if(!success){
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}else{
					showAlertDialogOk(getString(R.string.dialog_update_sucessful));
					// On success the three password fields are emptied and the show-password box
					// is unchecked, which turns the fields back into masked input through its
					// listener.
					setEditTextValue(R.id.editPass, "");
					setEditTextValue(R.id.editNewPass, "");
					setEditTextValue(R.id.editConfirmPass, "");
					CheckBox checkPasswordShow = (CheckBox)findViewById(R.id.checkPasswordShow);
					checkPasswordShow.setChecked(false);
				}
			}
		});
   	loadTask.execute();
   }   
    
    /**
     * Sends "updateContactDetails" with one Bundle param holding the postal address, the
     * customer's ids and both phone numbers.
     */
    public void submitContactDetails(){
    	LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_submitting_generic), "updateContactDetails");
    	// The Bundle keys are sent as named fields. AddressType is always "Postal", and the
    	// customer ids come from the loaded Customer, not from the form.
    	Bundle bundle = new Bundle();
    	bundle.putString("CustomerId", customer.customerId);
    	bundle.putString("CustomerAddressId", customer.customerAddressId);
    	bundle.putString("AddressType", "Postal");
    	bundle.putString("AddressLine1", getStringFromView(R.id.editAddressLineOne));
    	bundle.putString("AddressLine2", getStringFromView(R.id.editAddressLineTwo));
    	bundle.putString("City", getStringFromView(R.id.editAddressCity));
    	bundle.putString("CountryId", getStringFromView(R.id.spinAddressCountry));
    	bundle.putString("PostalCode", getStringFromView(R.id.editAddressPostalCode));

    	// Each number is rebuilt by joining its three parts with no separator, e.g. "021" + "555"
    	// + "1234" gives "0215551234".
    	String strContactDay = getStringFromView(R.id.editContactNumDay1) + getStringFromView(R.id.editContactNumDay2) + getStringFromView(R.id.editContactNumDay3);
    	String strContactCell = getStringFromView(R.id.editContactNumCell1) + getStringFromView(R.id.editContactNumCell2) + getStringFromView(R.id.editContactNumCell3);
    	
    	bundle.putString("CustomerContactId", customer.customerContactId);
    	bundle.putString("CellPhoneNumber", strContactCell);
    	bundle.putString("ContactNumber", strContactDay);
    	loadTask.addParam(bundle);
    	loadTask.setContext(MyProfileActivity.this);
    	loadTask.setCallback(new LoadTask.LoadCallback() {
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
				// Unlike the other submits, the outcome comes from the "updateContactDetails"
				// result string and the success flag is ignored.
				String result = (String)mapResults.get("updateContactDetails");
				// An empty result means a generic error, "Success" means the update worked, and
				// any other text is shown to the user as the message.
				if("".equals(result)){
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}else if("Success".equals(result)){
					showAlertDialogOk(getString(R.string.dialog_update_sucessful));
				}else{
					showAlertDialogOk(result);
				}
			}
		});
    	loadTask.execute();
    }
    
    /**
     * Sends "updateClubInformationDetails" with one param taken from the offers checkbox.
     */
    public void submitClubDetails(){
    	LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_submitting_generic), "updateClubInformationDetails");
    	CheckBox checkReceiverOffers = (CheckBox)findViewById(R.id.checkReceiverOffers);
    	// A checked box sends "1" and an unchecked box sends "0".
    	loadTask.addParam(checkReceiverOffers.isChecked() ? "1" : "0");
    	loadTask.setContext(MyProfileActivity.this);
    	loadTask.setCallback(new LoadTask.LoadCallback() {
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
				if(!success){
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}else{
					showAlertDialogOk(getString(R.string.dialog_update_sucessful));
				}
			}
		});
    	loadTask.execute();
    }
    
    
    /**
     * Marks one field as invalid: error background, a fresh EditTextTag with hasError true, and focus.
     * When several fields are marked, the last call keeps the focus.
     */
    public void editTextError(int resId){
 	   EditText editText = (EditText)findViewById(resId);
 	   EditTextTag tag = new EditTextTag();
	   editText.setBackgroundResource(R.drawable.bg_edittext_incorrect_patch);
	   tag.hasError = true;
	   editText.setTag(tag);
	   editText.requestFocus();
    }
    
    /**
     * Checks the fields in order and stops at the first failure: first name, then surname, each of
     * which must not be empty. Valid fields are reset. Only the first failing field is marked and
     * given its alert.
     */
    public boolean validatePersonalDetails(){
    	boolean rtn = false;
		if(Validate.notEmpty(getStringFromView(R.id.editFirstName))) {
			editTextReset(R.id.editFirstName);
			if(Validate.notEmpty(getStringFromView(R.id.editSurname))) {
				editTextReset(R.id.editSurname);
				rtn = true;
			}else{
				editTextError(R.id.editSurname);
				showAlertDialogOk(getString(R.string.error_invalid_surname));
			}
		}else{
			editTextError(R.id.editFirstName);
			showAlertDialogOk(getString(R.string.error_invalid_first_name));
		}
    	return rtn;
    }
    
    /**
     * Checks in order that the email is not empty, that it passes Validate.email, and that it
     * equals the confirmation field. The first failure marks editEmail and shows one alert.
     */
    public boolean validateEmail(){
    	boolean rtn = false;
    	String strNewEmail = getStringFromView(R.id.editEmail);
		String strConfirmEmail = getStringFromView(R.id.editEmailConfirm);
		
		if(Validate.notEmpty(strNewEmail)){
			editTextReset(R.id.editEmail);
			if(Validate.email(strNewEmail)){
				editTextReset(R.id.editEmail);
				if(strNewEmail.equals(strConfirmEmail)){
					editTextReset(R.id.editEmail);
					editTextReset(R.id.editEmailConfirm);
					rtn = true;
				}else{
					editTextError(R.id.editEmail);
					editTextReset(R.id.editEmailConfirm);
					showAlertDialogOk(getString(R.string.error_email_mismatch));
				}
			}else{
				editTextError(R.id.editEmail);
				showAlertDialogOk(getString(R.string.error_invalid_email));
			}
		}else{
			editTextError(R.id.editEmail);
			showAlertDialogOk(getString(R.string.error_empty_email));
		}
		return rtn;
    }
    
    
    /**
     * Checks in order that the existing, new and confirm fields are not empty, and then that new
     * equals confirm. Only the first failing field is marked. The existing password is checked
     * here only for being non-empty.
     */
    public boolean validatePassword(){
    	boolean rtn = false;
    	
    	String strExistingPassword = getStringFromView(R.id.editPass);
    	String strNewPassword = getStringFromView(R.id.editNewPass);
    	String strConfirmPassword = getStringFromView(R.id.editConfirmPass);
    	
    	if(Validate.notEmpty(strExistingPassword)){
    		editTextReset(R.id.editPass);
    		if(Validate.notEmpty(strNewPassword)){
    			editTextReset(R.id.editNewPass);
    			if(Validate.notEmpty(strConfirmPassword)){
    				editTextReset(R.id.editConfirmPass);
    				// A mismatch marks only the confirm field, and the new field stays reset from
    				// the step before.
    				if(strNewPassword.equals(strConfirmPassword)){
						editTextReset(R.id.editConfirmPass);
						editTextReset(R.id.editNewPass);
    					rtn = true;
    				}else{
    					editTextError(R.id.editConfirmPass);
    					showAlertDialogOk(getString(R.string.error_password_mismatch));
    				}
    			}else{
					editTextError(R.id.editConfirmPass);
					showAlertDialogOk(getString(R.string.error_confirm_new));
    			}
    		}else{
    			editTextError(R.id.editNewPass);
    			showAlertDialogOk(getString(R.string.error_new_password));
    		}
    	}else{
			editTextError(R.id.editPass);
			showAlertDialogOk(getString(R.string.error_existing_password));
    	}
    	
    	return rtn;
    }
    
    /**
     * Validates the day number, then the cell number, then address line one, city and postal code,
     * stopping at the first failure. It also writes the checked phone numbers into customer,
     * before anything has been submitted.
     */
    public boolean validateContactDetails(){
    	boolean rtn = false;
    	String strContactDay = getStringFromView(R.id.editContactNumDay1) + getStringFromView(R.id.editContactNumDay2) +  getStringFromView(R.id.editContactNumDay3);
    	String strContactCell = getStringFromView(R.id.editContactNumCell1) + getStringFromView(R.id.editContactNumCell2) + getStringFromView(R.id.editContactNumCell3);
    	
    	LinearLayout layoutContactNumDay1 = (LinearLayout)findViewById(R.id.layoutContactNumDay1); 
    	// The day number is checked with Validate.phoneNumber only when isSouthAfricanCountry is
    	// set; otherwise any value, even an empty one, is accepted.
    	if(isSouthAfricanCountry && !Validate.phoneNumber(strContactDay)){
    		EditText editText = (EditText)findViewById(R.id.editContactNumDay1);
    		editText.requestFocus();
    		layoutContactNumDay1.setBackgroundResource(R.drawable.bg_edittext_incorrect_patch);
    		// The first part's error background goes on its wrapping layout instead, and the calls
    		// on parts 2 and 3 move focus, so focus ends on part 3.
    		editTextError(R.id.editContactNumDay2);
    		editTextError(R.id.editContactNumDay3);
    		showAlertDialogOk(getString(R.string.error_invalid_contact_day));
    	}else{
   		// The day number goes into customer here, even if a later check in this method fails.
   		customer.contactDay = strContactDay;
    		layoutContactNumDay1.setBackgroundResource(R.drawable.bg_edittext);
    		editTextReset(R.id.editContactNumDay2);
    		editTextReset(R.id.editContactNumDay3);
    		
    		// The cell number is accepted in two ways: left empty while isSouthAfricanCountry is
    		// set, or passing Validate.cellNumber in any country. Outside that country an empty
    		// cell number must still pass Validate.cellNumber.
    		LinearLayout layoutContactNumCell1 = (LinearLayout)findViewById(R.id.layoutContactNumCell1);
    		//if we're in SA and the cell number is blank, don't give an error, but also dont get the value, as this field is optional
    		if(isSouthAfricanCountry && !Validate.notEmpty(strContactCell)){
    			layoutContactNumCell1.setBackgroundResource(R.drawable.bg_edittext);
    			editTextReset(R.id.editContactNumCell2);
    			editTextReset(R.id.editContactNumCell3);
    		}    		
    		else if(Validate.cellNumber(strContactCell)){
    			customer.contactCell = strContactCell;
    			layoutContactNumCell1.setBackgroundResource(R.drawable.bg_edittext);
    			editTextReset(R.id.editContactNumCell2);
    			editTextReset(R.id.editContactNumCell3);
    		}else{
    			// An invalid cell number returns false at once, so the address fields are not
    			// checked or reset.
    			EditText editText = (EditText)findViewById(R.id.editContactNumCell1);
        		editText.requestFocus();
        		layoutContactNumCell1.setBackgroundResource(R.drawable.bg_edittext_incorrect_patch);
        		editTextError(R.id.editContactNumCell2);
        		editTextError(R.id.editContactNumCell3);
        		showAlertDialogOk(getString(R.string.error_invalid_contact_cell));
        		// rtn is still false at this point.
        		return rtn;
    		}
    		
    		// The address checks run in order: line one, then city, then postal code, each only
    		// for being non-empty.
    		if(Validate.notEmpty(getStringFromView(R.id.editAddressLineOne))){
    			editTextReset(R.id.editAddressLineOne);
    			if(Validate.notEmpty(getStringFromView(R.id.editAddressCity))) {
    				editTextReset(R.id.editAddressCity);
    				if(Validate.notEmpty(getStringFromView(R.id.editAddressPostalCode))) {
    					editTextReset(R.id.editAddressPostalCode);
    					
    					//extra validations for SouthAfrican domiciled customers
    					if(isSouthAfricanCountry){
    						if(Validate.notEmpty(getStringFromView(R.id.editAddressPostalCode))){
    							editTextReset(R.id.editAddressPostalCode);
    						}else{
    							editTextError(R.id.editAddressPostalCode);
    							showAlertDialogOk(getString(R.string.error_address_postal));
    						}
    					}
    					
    					// Reached once line one, city and postal code are non-empty, so the method
    					// returns true.
    					rtn = true;
    				}else{
    					editTextError(R.id.editAddressPostalCode);
    					showAlertDialogOk(getString(R.string.error_address_postal));
    				}
    			} else{
    				editTextError(R.id.editAddressCity);
    				showAlertDialogOk(getString(R.string.error_address_city));
    			} 
    		} else{
    			editTextError(R.id.editAddressLineOne);
    			showAlertDialogOk(getString(R.string.error_address_address_one));
    		}
    	}
    	
    	return rtn;
    }
    
    /**
     * Always returns true, so the club Update button always submits.
     */
    public boolean validateClubDetails(){
    	boolean rtn = true;
    	
    	return rtn;
    }    
    
    /**
     * Shows the current email; the confirmation field is not filled, so the user must type the
     * address again.
     */
    private void initEmailAddress(){
    	
    	setEditTextValue(R.id.editEmail, customer.emailAddress);
    	
    	LinearLayout layoutEmailCancel = (LinearLayout)findViewById(R.id.layoutEmailCancel); 
    	layoutEmailCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleExpandedHeading(-1);
			}
		});
    	
    	LinearLayout layoutEmailUpdate = (LinearLayout)findViewById(R.id.layoutEmailUpdate); 
    	layoutEmailUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validateEmail()){
					submitEmail();
				}
			}
		});
    }    
    
    /**
     * Sets up the Cancel and Update buttons and the show-password toggle; the password fields
     * start empty.
     */
    private void initPassword(){
    	
    	LinearLayout layoutPasswordCancel = (LinearLayout)findViewById(R.id.layoutPasswordCancel); 
    	layoutPasswordCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleExpandedHeading(-1);
			}
		});
    	
    	LinearLayout layoutPasswordUpdate = (LinearLayout)findViewById(R.id.layoutPasswordUpdate); 
    	layoutPasswordUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validatePassword()){
					submitPassword();
				}
			}
		});
    	
    	CheckBox checkPasswordShow = (CheckBox)findViewById(R.id.checkPasswordShow);
    	// One checkbox drives all three password fields together.
    	checkPasswordShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	EditText editPass = (EditText)findViewById(R.id.editPass);
		    	EditText editNewPass = (EditText)findViewById(R.id.editNewPass);
		    	EditText editConfirmPass = (EditText)findViewById(R.id.editConfirmPass);
		    	// Checked shows the text as plain visible-password input; unchecked masks all
		    	// three fields again.
		    	if(isChecked){
		    		editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		    		editNewPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		    		editConfirmPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		    	}else{
		    		editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    		editNewPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    		editConfirmPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	}
			}
		});
    }
    
    /**
     * Country comes first because the spinner listener sets isSouthAfricanCountry, which changes
     * postal code input and validation. The method then splits the stored numbers into their three
     * parts, adds focus moves between the parts, fills the address and sets up the city
     * autocomplete, then the buttons.
     */
    private void initContactDetails(){
    	
    	//set the country first, such that we know what to expect for the other fields 
       Spinner spinAddressCountry = (Spinner)findViewById(R.id.spinAddressCountry);
       MapSpinnerAdapter adapterCountry = new MapSpinnerAdapter(MyProfileActivity.this, android.R.layout.simple_spinner_item, mapCountry);
       spinAddressCountry.setAdapter(adapterCountry);
       // The listener is attached before the stored country is selected, so selecting it can also
       // set the flag and the postal code input.
       spinAddressCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
       		String countryId = getStringFromView(spinAddressCountry); 
       		// A country id of exactly "29" turns the flag on, and any other id turns it off.
       		if("29".equals(countryId)){
       			setIsSouthAfricanCountry(true);
       		}else{
       			setIsSouthAfricanCountry(false);
       		}
       		
       		//move focus to the first address field after a country change
       		findViewById(R.id.editAddressLineOne).requestFocus();
       		// Clicking the field as well as focusing it happens on every country selection,
       		// including the one made for the stored country.
       		findViewById(R.id.editAddressLineOne).performClick();
  		
          }
          @Override
          public void onNothingSelected(AdapterView<?> parent) {
          }
       });      
       // Selects the customer's stored country by key.
       MapSpinnerAdapter.setSelectedValueByKey(spinAddressCountry, customer.customerAddressCountryId);
       
   		//split the stored numbers back into their three fields, filling from the end
   		int end, start, length;

   		// Splits from the end: the last 4 characters go into part 3, the 3 before them into part
   		// 2, and the rest into part 1. Example: "0215551234" gives "021", "555", "1234". "555123"
   		// gives part 3 "5123" and part 2 "55", and part 1 stays untouched.
   		if(customer.contactDay!=null && !"".equals(customer.contactDay)){
	   		String contactDayToSplit = customer.contactDay;
	   		length = contactDayToSplit.length();
	   		// Four characters or fewer all go into part 3, and parts 1 and 2 are left as they are.
	   		if(length<=4) setEditTextValue(R.id.editContactNumDay3, contactDayToSplit);
	   		else{
	   			end = length;
	   			start = length-4;
		   		setEditTextValue(R.id.editContactNumDay3, contactDayToSplit.substring(start, end));
		   		contactDayToSplit = contactDayToSplit.substring(0, start);
		   		length = contactDayToSplit.length();
		   		if(length<=3) setEditTextValue(R.id.editContactNumDay2, contactDayToSplit);
		   		else{
		   			end = length;
		   			start = length-3;
			   		setEditTextValue(R.id.editContactNumDay2, contactDayToSplit.substring(start, end));
			   		contactDayToSplit = contactDayToSplit.substring(0, start);
			   		setEditTextValue(R.id.editContactNumDay1, contactDayToSplit);
		   		}
	   		}
   		}
   		
   		// The cell number is split the same way as the day number, into its own three fields.
   		if(customer.contactCell!=null && !"".equals(customer.contactCell)){
    		String contactCellToSplit = customer.contactCell;
	   		length = contactCellToSplit.length();
	   		if(length<=4) setEditTextValue(R.id.editContactNumCell3, contactCellToSplit);
	   		else{
	   			end = length;
	   			start = length-4;
	   			setEditTextValue(R.id.editContactNumCell3, contactCellToSplit.substring(start, end));
	   			contactCellToSplit = contactCellToSplit.substring(0, start);
	   			length = contactCellToSplit.length();
	   			if(length<=3) setEditTextValue(R.id.editContactNumCell2, contactCellToSplit);
	   			else{
	   				end = length;
	   				start = length-3;
	   	   			setEditTextValue(R.id.editContactNumCell2, contactCellToSplit.substring(start, end));
	   	   			contactCellToSplit = contactCellToSplit.substring(0, start);
	   	   			setEditTextValue(R.id.editContactNumCell1, contactCellToSplit);
	   			}
	   		}
   		}
   		
       final EditText editContactNumCell1 = (EditText)findViewById(R.id.editContactNumCell1);
       final EditText editContactNumCell2 = (EditText)findViewById(R.id.editContactNumCell2);
       final EditText editContactNumCell3 = (EditText)findViewById(R.id.editContactNumCell3);

       // When part 1 reaches exactly 3 characters, focus moves to part 2 with the cursor at its
       // end. The day fields below work the same way.
       editContactNumCell1.addTextChangedListener(new TextWatcher(){
	       @Override
	       public void onTextChanged(CharSequence s, int start, int before, int count) {}
	       @Override
	       public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	       @Override
	       public void afterTextChanged(Editable s) {
	    	   	// The check is == 3, so pasting 4 or more characters at once does not move focus.
	    	   	if(editContactNumCell1.getText().length()==3){
	    	       	editContactNumCell2.requestFocus();
	    	       	editContactNumCell2.setSelection(editContactNumCell2.getText().length());	  
	    	   	}
	       }
       });       
       
       editContactNumCell2.addTextChangedListener(new TextWatcher(){
	       @Override
	       public void onTextChanged(CharSequence s, int start, int before, int count) {}
	       @Override
	       public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	       @Override
	       public void afterTextChanged(Editable s) {
	    	   	if(editContactNumCell2.getText().length()==3){
	    	       	editContactNumCell3.requestFocus();
	    	       	editContactNumCell3.setSelection(editContactNumCell3.getText().length());
	    	   	}
	       }
       });
       
       final EditText editContactNumDay1 = (EditText)findViewById(R.id.editContactNumDay1);
       final EditText editContactNumDay2 = (EditText)findViewById(R.id.editContactNumDay2);
       final EditText editContactNumDay3 = (EditText)findViewById(R.id.editContactNumDay3);

       editContactNumDay1.addTextChangedListener(new TextWatcher(){
	       @Override
	       public void onTextChanged(CharSequence s, int start, int before, int count) {}
	       @Override
	       public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	       @Override
	       public void afterTextChanged(Editable s) {
	    	   	if(editContactNumDay1.getText().length()==3){
	    	       	editContactNumDay2.requestFocus();
	    	       	editContactNumDay2.setSelection(editContactNumDay2.getText().length());	  
	    	   	}
	       }
       });       
       
       editContactNumDay2.addTextChangedListener(new TextWatcher(){
	       @Override
	       public void onTextChanged(CharSequence s, int start, int before, int count) {}
	       @Override
	       public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	       @Override
	       public void afterTextChanged(Editable s) {
	    	   	if(editContactNumDay2.getText().length()==3){
	    	       	editContactNumDay3.requestFocus();
	    	       	editContactNumDay3.setSelection(editContactNumDay3.getText().length());
	    	   	}
	       }
       });

       // Only IME_ACTION_NEXT from the last cell field is handled. Returning true consumes it; any
       // other action returns false and falls through to the default handling.
       editContactNumCell3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
  		 @Override
  		 public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
  			boolean rtn = false;
  	 		if (actionID == EditorInfo.IME_ACTION_NEXT) {
  	 			findViewById(R.id.spinAddressCountry).requestFocus();
  	 			// Opens the country spinner's list; the focus request after it puts address line
  	 			// one next in line once a choice is made.
  	 			findViewById(R.id.spinAddressCountry).performClick();
  	 			findViewById(R.id.editAddressLineOne).requestFocus();
  	 			rtn = true;  
  	 		}
  	 		return rtn;
  	 	}
      });

       setEditTextValue(R.id.editAddressLineOne, customer.customerAddressLineOne);
       setEditTextValue(R.id.editAddressLineTwo, customer.customerAddressLineTwo);
       setEditTextValue(R.id.editAddressCity, customer.customerAddressCity); 
       
       // The city field suggests suburbs from the filter below; only isSouthAfricanCountry lets it
       // fetch any.
       final AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(this, R.layout.autocomplete_wrap);
       AutoCompleteTextView editAddressCity = (AutoCompleteTextView)findViewById(R.id.editAddressCity);
       editAddressCity.setAdapter(autoCompleteAdapter);
       editAddressCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
				// Picking a suggestion fills both the postal code and the city from the chosen
				// entry, so the city text is replaced with the entry's useCity value.
				SuburbAndPostalCode suburbAndPostalCode = autoCompleteAdapter.getItem(position);
				setEditTextValue(R.id.editAddressPostalCode, suburbAndPostalCode.postcode);
				setEditTextValue(R.id.editAddressCity, suburbAndPostalCode.useCity);
			}
		});
    	
		// This uses the stored country, not later spinner changes. For other countries, the last
		// day part and the last cell part get a 20-character limit so that longer numbers fit in
		// the final field.
		if(!"29".equals(customer.customerAddressCountryId)){
			
			EditText editCurrent;
			boolean foundLengthFilter;
			
			//just go through the filters and change the length to 20...
			editCurrent = (EditText)findViewById(R.id.editContactNumDay3);
			foundLengthFilter = false;
			InputFilter[] filterArrayDay = editCurrent.getFilters();
		    // Each LengthFilter found in the array is replaced by a 20-character one, and the
		    // other filters stay where they are.
		    for (int i = 0; i < filterArrayDay.length; i++) {
		      if (filterArrayDay[i] instanceof InputFilter.LengthFilter) { 
		    	  filterArrayDay[i] = new InputFilter.LengthFilter(20);
		    	  foundLengthFilter = true;
		      }
			}
		    // The changed array must be set again, since the limit was changed in the copy
		    // returned by getFilters.
		    if(foundLengthFilter){
		    	editCurrent.setFilters(filterArrayDay);
		    }else{
	    	  	//add the filter
	    	  	InputFilter[] newFilterArray = new InputFilter[filterArrayDay.length+1];
	    	  	newFilterArray[filterArrayDay.length] = new InputFilter.LengthFilter(20);	
	    	  	editCurrent.setFilters(newFilterArray);
		    }
		    
			//just go through the filters and change the length to 20...
			editCurrent = (EditText)findViewById(R.id.editContactNumCell3);
			foundLengthFilter = false;
			InputFilter[] filterArrayCell = editCurrent.getFilters();
		    for (int i = 0; i < filterArrayCell.length; i++) {
		      if (filterArrayCell[i] instanceof InputFilter.LengthFilter) { 
		    	  filterArrayCell[i] = new InputFilter.LengthFilter(20);
		    	  foundLengthFilter = true;
		      }
			}
		    if(foundLengthFilter){
		    	editCurrent.setFilters(filterArrayCell);
		    }else{
	    	  	//add the filter
	    	  	InputFilter[] newFilterArray = new InputFilter[filterArrayCell.length+1];
	    	  	newFilterArray[filterArrayCell.length] = new InputFilter.LengthFilter(20);	
	    	  	editCurrent.setFilters(newFilterArray);
		    }
		    
		}       
       // The postal code is set last, after the country selection has had a chance to set its
       // filters.
       setEditTextValue(R.id.editAddressPostalCode, customer.customerAddressPostalCode);
    	   

    	LinearLayout layoutContactDetailsCancel = (LinearLayout)findViewById(R.id.layoutContactDetailsCancel); 
    	layoutContactDetailsCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleExpandedHeading(-1);
			}
		});
    	
    	LinearLayout layoutContactDetailsUpdate = (LinearLayout)findViewById(R.id.layoutContactDetailsUpdate); 
    	layoutContactDetailsUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validateContactDetails()){
					submitContactDetails();
				}
			}
		});
    	
    }
    
    /**
     * Stores the flag and changes the postal code field to match: digits with a 4-character limit
     * while it is set, letters and digits up to 10 characters otherwise. Setting the filters
     * replaces every earlier filter on the field.
     */
    private void setIsSouthAfricanCountry(boolean isSouthAfricanCountry){
    	this.isSouthAfricanCountry = isSouthAfricanCountry;
    	EditText editAddressPostalCode = (EditText)findViewById(R.id.editAddressPostalCode);
    	if(isSouthAfricanCountry){
    		// Numeric raw input type, a one-entry filter array and then the full input type are
    		// applied in that order.
    		editAddressPostalCode.setRawInputType(InputType.TYPE_CLASS_NUMBER); 
    		editAddressPostalCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    		editAddressPostalCode.setInputType(InputType.TYPE_CLASS_NUMBER);
    		// Removes every non-digit from the current text, e.g. "A-1234" becomes "1234", so text
    		// typed under the other mode fits numeric input.
    		setEditTextValue(R.id.editAddressPostalCode, getStringFromView(R.id.editAddressPostalCode).replaceAll("[^\\d]", ""));
    	}else{
    		// Checks each inserted chunk as a whole: one character that is not a letter or digit
    		// rejects the whole chunk by returning "", so pasting "AB 12" inserts nothing.
    		// Returning null accepts the chunk as it is.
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
    	    
    	    // The alphanumeric check runs before the 10-character limit.
    	    editAddressPostalCode.setFilters(new InputFilter[]{alphaNumericFilter, (new InputFilter.LengthFilter(10))});
    	    editAddressPostalCode.setInputType(InputType.TYPE_CLASS_TEXT);
    	    String currentPostCode = getStringFromView(R.id.editAddressPostalCode);
    	    // Writes the current postal code back into the field after its filters and input type
    	    // change.
    	    setEditTextValue(R.id.editAddressPostalCode, currentPostCode);
    	}
    }
    
    
    /**
     * Sets the offers checkbox from customer.optOut and sets up the Cancel and Update buttons.
     */
    private void initClubInformation(){
    	boolean isChecked = false;

    	try{
    		// The box is checked unless optOut parses as true: "true" in any letter case unchecks
    		// it, and null or any other text leaves it checked.
    		isChecked = (Boolean.parseBoolean(customer.optOut)) ? false : true;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	CheckBox checkReceiverOffers = (CheckBox)findViewById(R.id.checkReceiverOffers);
    	checkReceiverOffers.setChecked(isChecked);
    	
    	LinearLayout layoutClubDetailsCancel = (LinearLayout)findViewById(R.id.layoutClubDetailsCancel); 
    	layoutClubDetailsCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleExpandedHeading(-1);
			}
		});

    	
    	LinearLayout layoutClubDetailsUpdate = (LinearLayout)findViewById(R.id.layoutClubDetailsUpdate); 
    	layoutClubDetailsUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validateClubDetails()){
					submitClubDetails();
				}
			}
		});
    	
    }
    
    
	/**
	 * Links each heading to the index it has in arrContentHeadings; fHeadingIndex is a final copy
	 * so that each listener keeps its own index.
	 */
	public void initToggles(){
		for(int i = 0; i < arrContentHeadings.length; i++) {
			final int fHeadingIndex = i;
			int resHeading = arrContentHeadings[i];
			RelativeLayout layoutHeading = (RelativeLayout)findViewById(resHeading);
			layoutHeading.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            toggleExpandedHeading(fHeadingIndex);
				}
			});
		}
	}
	
	/**
	 * Walks every section. Only the section at headingToExpand opens, and only if it is currently
	 * hidden; every other section, and a section that was already open, is collapsed. Passing -1
	 * closes them all, and clicking an open heading closes it.
	 */
	protected void toggleExpandedHeading(final int headingToExpand){
		int colorGreen = getResources().getColor(R.color.green);
		int colorTextGreen = getResources().getColor(R.color.white);
		int colorNormal = getResources().getColor(R.color.background);
		int colorTextNormal = getResources().getColor(R.color.text_body_lighter);
		
		for(int i = 0; i < arrContentHeadings.length; i++) {
			int resHeading = arrContentHeadings[i];
			int resContent = arrContentHolders[i];
			RelativeLayout layoutHeading = (RelativeLayout)findViewById(resHeading);
            TextView textExpandableTitle = (TextView)layoutHeading.findViewById(R.id.textExpandableTitle);
			LinearLayout layoutContent = (LinearLayout)findViewById(resContent);
			
			// An open section gets a green heading, white title text and a minus icon.
			if(i==headingToExpand&&layoutContent.getVisibility()==View.GONE){
				layoutContent.setVisibility(View.VISIBLE);
				layoutHeading.setBackgroundColor(colorGreen);
				textExpandableTitle.setTextColor(colorTextGreen);
				((ImageView)layoutHeading.findViewById(R.id.imageGroupIndicator)).setImageResource(R.drawable.minus_highlight_green);
				// Only the last section scrolls the page to the bottom, so that its content, below
				// the other headings, comes into view.
				if(i == (arrContentHeadings.length-1)){
					scrollMainContent.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}
			else{
				// A closed section gets the normal background, lighter text and a plus icon.
				layoutContent.setVisibility(View.GONE);
				layoutHeading.setBackgroundColor(colorNormal);
				textExpandableTitle.setTextColor(colorTextNormal);
				((ImageView)layoutHeading.findViewById(R.id.imageGroupIndicator)).setImageResource(R.drawable.indicator_plus_grey);
			}
		}
	}
	
	/**
	 * Suggestion list for the city field. It keeps its rows in mData, not in ArrayAdapter's own
	 * storage, which is why getCount and getItem are overridden; getFilter's results replace that
	 * list.
	 */
	public class AutoCompleteAdapter extends ArrayAdapter<SuburbAndPostalCode> implements Filterable {
		/**
		 * Replaced as a whole in publishResults and never changed in place.
		 */
		private ArrayList<SuburbAndPostalCode> mData = new ArrayList<SuburbAndPostalCode>();
		
		/**
		 * The count follows mData, so it changes only after publishResults has run.
		 */
		@Override
		public int getCount() {
		    return mData.size();
		}
		
		@Override
		public SuburbAndPostalCode getItem(int index) {
		    return mData.get(index);
		}
		
		public AutoCompleteAdapter(Context context, int textViewResourceId) {
		    super(context, textViewResourceId);
		}
		
		/**
		 * Builds a new Filter on each call. Its performFiltering fetches matches, and its
		 * publishResults installs them.
		 */
		@Override
		public Filter getFilter() {
		    Filter myFilter = new Filter() {
		        @Override
		        protected FilterResults performFiltering(CharSequence constraint) {
		            FilterResults filterResults = new FilterResults();
		            // Filter runs performFiltering on a worker thread. The new list is built there,
		            // and publishResults puts it in mData and refreshes the list on the UI thread.
		            if(!isSouthAfricanCountry){
		            	// With the flag off, the result is an empty list with count 0, which
		            	// clears the suggestions.
		            	filterResults.values = new ArrayList<SuburbAndPostalCode>();
		            	filterResults.count = 0;
		            }else if (constraint != null) {
		            	// Starts from the current mData, so if the loader throws, the old
		            	// suggestions are published again.
		            	ArrayList<SuburbAndPostalCode> data = mData;
		            	try {
		            		// Asks the data loader for every suburb and postal code entry matching
		            		// the typed text.
		            		data = getDataLoader().getSuburbAndPostalCodesListFull(constraint.toString());
		            	}catch (Exception e) {}
		                filterResults.values = data;
		                filterResults.count = data.size();
		            }
		            return filterResults;
		        }
		        @Override
		        protected void publishResults(CharSequence constraint, FilterResults results) {
		            // mData is replaced only when there is a list; null values keep the old one.
		            if (results != null && results.values != null) {
		            	mData = (ArrayList<SuburbAndPostalCode>) results.values;
		            }
		            // A count above 0 refreshes the dropdown, and 0 invalidates it, which hides
		            // the suggestions.
		            if (results != null && results.count > 0) {
		                notifyDataSetChanged();
		            }
		            else {
		                notifyDataSetInvalidated();
		            }
		        }};
		        return myFilter;
		    }
		}    
}
