/*
 * Lets the user choose a Postnet branch at checkout: they type or autocomplete a postal code and
 * city, tapping the spinner loads nearby branches for that pair, and Submit returns the chosen
 * branch, cell number, city, postal code and spinner position as the activity result. The text
 * watchers, the spinner touch listener, both load callbacks and the submit handler all share the
 * branch list arrPostnetBranch and the last searched pair strLastPostalCode and strLastCity. An
 * edit to either field empties the list and forgets the pair. On start, loadPassedData refills the
 * fields from the launching intent. When a saved position parses, it reloads the branches and
 * reselects that position.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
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

import com.talrozo.app.ui.SpinnerObjectAdapter;
import com.talrozo.parsedobjects.DeliveryAddress;
import com.talrozo.parsedobjects.SuburbAndPostalCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CheckoutPostnetActivity extends BaseActivity {
	/**
	 * Rebuilt by initDeliveryAddressSpinner whenever the branch list changes, so its items always
	 * match arrPostnetBranch or, when that list is empty, the single placeholder; Submit reads the
	 * chosen branch from it.
	 */
	private SpinnerObjectAdapter<DeliveryAddress> adapterDeliveryAddressAdapter;
	Spinner spinPostnet;
	EditText editAddressCity;
	EditText editAddressPostalCode;
    EditText editContactNumCell;
	
	/**
	 * Clearing strLastPostalCode to empty is enough to force a reload, because the touch handler
	 * rejects an empty current postal code before it compares against the pair.
	 */
	String strLastPostalCode = "",strLastCity = "";

	/**
	 * Replaced by each load callback, which turns a null result into an empty list; the watchers
	 * clear it in place. Submit refuses while it is empty.
	 */
	private ArrayList<DeliveryAddress> arrPostnetBranch = new ArrayList<DeliveryAddress>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout_postnet);
		getIntent().getExtras();
		spinPostnet = (Spinner) findViewById(R.id.spinPostnet);
		editAddressCity = (EditText) findViewById(R.id.editAddressCity);
		editAddressPostalCode = (EditText) findViewById(R.id.editAddressPostalCode);
        editContactNumCell = (EditText) findViewById(R.id.editContactNumCell);
		setImageLoader();

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(getString(R.string.text_postnet_popup_title));

		initForm();
		loadPassedData();
	}

	/**
	 * The fields are filled before the pair is recorded, because setting their text fires the
	 * watchers installed by initForm, which clear the list and the pair. A missing or non-numeric
	 * lastPostNetPosition makes Integer.parseInt throw NumberFormatException, so only the fields
	 * are filled and no branches are preloaded.
	 */
	protected void loadPassedData() {
		Bundle extras = getIntent().getExtras();
		String lastPostNetAddressCity = extras.getString("lastPostNetAddressCity");
		setEditTextValue(R.id.editAddressCity, lastPostNetAddressCity);
		
		String lastPostNetPostalCode = extras.getString("lastPostNetPostalCode");
		setEditTextValue(R.id.editAddressPostalCode, lastPostNetPostalCode);
		
		String deliveryAddressCell = extras.getString("deliveryAddressCell");
		setEditTextValue(R.id.editContactNumCell, deliveryAddressCell);

		String lastPostNetPosition = extras.getString("lastPostNetPosition");
		int parsedPosition;
		try {
			parsedPosition = Integer.parseInt(lastPostNetPosition);
		} catch (NumberFormatException e) {
			return;
		}
		// Final copy so the callback can restore the saved selection once the branches arrive.
		final int defaultAddressPos = parsedPosition;

		// Recorded as loadPostNetBranches does, so a tap after the preload keeps its branches.
		strLastPostalCode = lastPostNetPostalCode;
		strLastCity = lastPostNetAddressCity;
		// Parameters go in the same order loadPostNetBranches uses, postal code first and city
		// second.
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_searching), "getClosestPostnetStores");
		loadTask.addParam(lastPostNetPostalCode);
		loadTask.addParam(lastPostNetAddressCity);
		loadTask.setContext(this);
		loadTask.setCallback(new LoadTask.LoadCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
				arrPostnetBranch = (ArrayList<DeliveryAddress>) mapResults.get("getClosestPostnetStores");

				// A failed load forgets the pair, so tapping again retries it.
				if (!success || arrPostnetBranch == null)
					strLastPostalCode = "";
				if (arrPostnetBranch == null)
					arrPostnetBranch = new ArrayList<DeliveryAddress>();
				// A failed or empty load still rebuilds the spinner, so it shows the
				// select-a-branch placeholder.
				if (!success || arrPostnetBranch.size() == 0) {
					showAlertDialogOk(getString(R.string.error_no_branches_found_nearby));
					initDeliveryAddressSpinner();
				} else {
					initDeliveryAddressSpinner();
					// Restores the earlier choice and then opens the dropdown; for example, a
					// saved position of "2" selects the third branch returned by the new load.
					spinPostnet.setSelection(defaultAddressPos);
					spinPostnet.performClick();
				}
			}
		});

		loadTask.execute();

	}

	/**
	 * Wires every listener; afterwards editing the fields, tapping the spinner and submitting all
	 * act on the shared list and pair.
	 */
	public void initForm() {
		editAddressCity.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			// Any edit to the city clears the loaded branches and forgets the last searched pair,
			// so the next tap loads them again. Submit stays blocked until then.
			public void afterTextChanged(Editable s) {
				arrPostnetBranch.clear();
				strLastPostalCode = "";
				initDeliveryAddressSpinner();
			}
		});

		editAddressPostalCode.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				arrPostnetBranch.clear();
				strLastPostalCode = "";
				initDeliveryAddressSpinner();
			}
		});

        // On Enter key-down it closes the keyboard, and returning false lets the key event
        // continue to the field.
        editContactNumCell.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        closeKeyboard();
                    default:
                        break;
                    }
                }
                return false;
            }
        });
		// The touch is consumed unless branches for the current postal code and city are already loaded
		spinPostnet.setOnTouchListener(new View.OnTouchListener() {

			// Returning true consumes the touch. Key-down and other actions return false and pass
			// through. On key-up the touch passes through only when both fields match the last
			// searched pair and branches are loaded. For example, with postal code 1234 and a city
			// already searched and three branches loaded, the dropdown opens normally. If the city
			// changed, the touch is consumed and a load starts, and its callback opens the
			// dropdown with performClick.
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = true;  
				if (event.getAction() == MotionEvent.ACTION_UP) {  
					final String strCurrentPostalCode = getStringFromView(editAddressPostalCode);
					final String strCurrentCity = getStringFromView(editAddressCity);
					if ("".equals(strCurrentPostalCode) || "".equals(strCurrentCity)) {
						showAlertDialogOk(getString(R.string.error_postnet_postal_and_city));
					} else{
						if (strCurrentPostalCode.equals(strLastPostalCode) && strCurrentCity.equals(strLastCity) && arrPostnetBranch != null){
							if(arrPostnetBranch.size() == 0)
								showAlertDialogOk(getString(R.string.error_no_branches_found_nearby));
							else
								handled = false;                          
						}else{
							loadPostNetBranches(strCurrentPostalCode, strCurrentCity);
						} 
					} 
				}else
					handled = false;
				return handled;
			}
		});

		initDeliveryAddressSpinner();

		LinearLayout layoutCheckoutAddressSubmit = (LinearLayout) findViewById(R.id.layoutCheckoutAddressSubmit);
		layoutCheckoutAddressSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent;

                final String deliveryAddressCell = getStringFromView(R.id.editContactNumCell);

				// The checks run in order: a branch must be loaded, then the cell number must be
				// present, then it must pass Validate.cellNumber.
				if (arrPostnetBranch.size() == 0) {
					showAlertDialogOk(getString(R.string.error_select_postnet));
				} else if ( deliveryAddressCell == null || "".equals(deliveryAddressCell)){
                   showAlertDialogOk(getString(R.string.error_empty_cellphone));
                } else if (!Validate.cellNumber(deliveryAddressCell)){
                   showAlertDialogOk(getString(R.string.error_invalid_cellphone));
                }else{
					// Because the list is non-empty here, the adapter was built from
					// arrPostnetBranch, so the selected position indexes a real branch and never
					// the placeholder.
					final DeliveryAddress deliveryAddressResult = adapterDeliveryAddressAdapter.getItem(spinPostnet.getSelectedItemPosition());
					intent = new Intent();
					intent.putExtra("deliveryAddress", deliveryAddressResult);
                    intent.putExtra("deliveryAddressCell", getStringFromView(R.id.editContactNumCell));
					intent.putExtra("lastPostNetAddressCity", getStringFromView(editAddressCity));
					intent.putExtra("lastPostNetPostalCode", getStringFromView(editAddressPostalCode));
					// Sent as a string because loadPassedData reads it back with Integer.parseInt
					// on the next launch.
					intent.putExtra("lastPostNetPosition",Integer.toString(spinPostnet.getSelectedItemPosition()));

					setResult(RESULT_OK,intent);
					finish();
				}
			}
		});

		LinearLayout layoutCheckoutAddressCancel = (LinearLayout) findViewById(R.id.layoutCheckoutAddressCancel);
		layoutCheckoutAddressCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel returns no data, so the caller keeps its previous values.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Supplies suburb suggestions while the city is typed, filling mData from the data loader.
		final AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(this,R.layout.autocomplete_wrap);
		// This is the same view as the editAddressCity field, cast to AutoCompleteTextView so the
		// adapter and item listener can be attached.
		AutoCompleteTextView editAddressCity = (AutoCompleteTextView) findViewById(R.id.editAddressCity);
		editAddressCity.setAdapter(autoCompleteAdapter);

		editAddressCity.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parentView, View view,  int position, long id) {
						// Picking a suggestion sets the postal code and then replaces the city
						// with useCity. Each set fires its watcher, so any loaded branches are
						// cleared and the next spinner tap reloads them.
						SuburbAndPostalCode suburbAndPostalCode = autoCompleteAdapter.getItem(position);

						setEditTextValue(
								R.id.editAddressPostalCode,
								suburbAndPostalCode.postcode);

						setEditTextValue(R.id.editAddressCity,
								suburbAndPostalCode.useCity);
					}
				}
        );
	}

	/**
	 * Rejects any postal code that is not exactly four characters, such as "123" or "12345", and
	 * moves focus to the postal field. In that case nothing is loaded and the pair is left as it
	 * was.
	 */
	public void loadPostNetBranches(final String postalCode, final String city) {
		if (postalCode == null || "".equals(postalCode) || postalCode.length() != 4) {
			showAlertDialogOk(getString(R.string.error_address_postal));
			findViewById(R.id.editAddressPostalCode).requestFocus();
			return;
		}
		// The pair is cached before the load finishes. If the load finds nothing, tapping again
		// with the same values shows the no-branches alert rather than retrying; a failed load
		// forgets the pair.
		strLastPostalCode = postalCode;
		strLastCity = city;
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_searching), "getClosestPostnetStores");
		loadTask.addParam(postalCode);
		loadTask.addParam(city);
		loadTask.setContext(this);

		loadTask.setCallback(new LoadTask.LoadCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
				arrPostnetBranch = (ArrayList<DeliveryAddress>) mapResults.get("getClosestPostnetStores");

				// A failed load forgets the pair, so tapping again retries it.
				if (!success || arrPostnetBranch == null)
					strLastPostalCode = "";
				if (arrPostnetBranch == null)
					arrPostnetBranch = new ArrayList<DeliveryAddress>();
				if (!success || arrPostnetBranch.size() == 0) {
					showAlertDialogOk(getString(R.string.error_no_branches_found_nearby));
					initDeliveryAddressSpinner();
				} else {
					initDeliveryAddressSpinner();
					// No saved position applies here, so the spinner keeps the first branch
					// selected by the new adapter. The dropdown opens at once, so the tap that
					// started the load ends in the list.
					spinPostnet.performClick();
				}
			}
		});

		loadTask.execute();
	}

	/**
	 * Builds a fresh adapter from the current list; an empty list gets one placeholder entry
	 * carrying the select-a-branch text, so the spinner never shows zero items.
	 */
	private void initDeliveryAddressSpinner() {
		if (arrPostnetBranch.size() == 0) {

			DeliveryAddress deliveryAddressEmpty = new DeliveryAddress();
			deliveryAddressEmpty.addressLine1 = getString(R.string.text_select_a_branch);
			deliveryAddressEmpty.addressLine2 = "";
			deliveryAddressEmpty.addressType = "Delivery";
			deliveryAddressEmpty.city = "";
			deliveryAddressEmpty.addressTypeId = DeliveryAddress.TYPE_DELIVERY_ID;
			deliveryAddressEmpty.countryId = LBApplication.COUNTRY_ID;
			deliveryAddressEmpty.customerAddressId = "0";
			deliveryAddressEmpty.deliveryDefaultFlag = "0";
			deliveryAddressEmpty.postalCode = "";
			deliveryAddressEmpty.lastUsedAddress = true;

			ArrayList<DeliveryAddress> arrEmptyAddress = new ArrayList<DeliveryAddress>();

			arrEmptyAddress.add(deliveryAddressEmpty);

			adapterDeliveryAddressAdapter = new SpinnerObjectAdapter<DeliveryAddress>(
					this, android.R.layout.simple_spinner_item,
					arrEmptyAddress);

			spinPostnet.setAdapter(adapterDeliveryAddressAdapter);
		} else {
			adapterDeliveryAddressAdapter = new SpinnerObjectAdapter<DeliveryAddress>(
					this, android.R.layout.simple_spinner_item,
					arrPostnetBranch);

			spinPostnet.setAdapter(adapterDeliveryAddressAdapter);
		}

		// The listener is set again on every rebuild; selecting an item only reads it from the
		// adapter.
		spinPostnet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				DeliveryAddress deliveryAddress = adapterDeliveryAddressAdapter.getItem(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});

	}    

	/**
	 * Keeps suggestions in its own mData rather than in ArrayAdapter's list, so getCount and
	 * getItem both read mData.
	 */
	public class AutoCompleteAdapter extends ArrayAdapter<SuburbAndPostalCode> implements Filterable {

		/**
		 * Replaced only in publishResults; the filter's worker thread never touches it.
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
			Filter myFilter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();

					// A null constraint leaves the results empty, so publishResults installs an
					// empty list.
					if (constraint != null) {
						ArrayList<SuburbAndPostalCode> arrData = null;
						try {
							// Filter runs performFiltering on a worker thread, so the list is
							// handed to the adapter in publishResults. If the lookup fails,
							// there are no suggestions.
							arrData = getDataLoader().getSuburbAndPostalCodesListFull(constraint.toString());
						} catch (Exception e) {
						}
						// A null list from the loader becomes an empty one, so count is zero
						// rather than a null dereference.
						if (arrData == null) {
							arrData = new ArrayList<SuburbAndPostalCode>();
						}

						filterResults.values = arrData;
						filterResults.count = arrData.size();
					}

					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence contraint, FilterResults results) {
					// The list is swapped here, on the UI thread that reads it.
					mData = (results != null && results.values != null) ? (ArrayList<SuburbAndPostalCode>) results.values
							: new ArrayList<SuburbAndPostalCode>();
					// Any results notify a change so the dropdown redraws; zero results call
					// notifyDataSetInvalidated instead.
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
