/*
 * Runs the free-gift step of a multi-screen registration. It shows the gifts passed in as a
 * single-choice list and, on forward, opens RegisterProducts with the chosen gift's product id
 * stored in a Register. Data arrives as Intent extras or, after recreation, from saved state, and
 * loadPassedData turns either source into the fields. The selection is held in two places that
 * must agree: the isSelected flag on each FreeGift, which the adapter reads when drawing rows, and
 * the selectedGift index, which clicks and the forward button use. A result from the next screen
 * either closes this one on cancel or merges its extras back in.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talrozo.parsedobjects.FreeGift;
import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.Register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class RegisterFreeGift extends BaseActivity
{
	/**
	 * Passed through unchanged to the next screen; 0 when the extras lack it.
	 */
	private int			type;
	/**
	 * Index into freeGifts of the chosen gift. It is also the Integer tag used to find that gift's
	 * radio button in the list.
	 */
	public int			selectedGift;
	/**
	 * Null until forward creates one or a result from RegisterProducts supplies one.
	 */
	private Register	register;
	private ArrayList<Product>	products;
	/**
	 * Copied from the stored HashMaps into LinkedHashMaps and only passed on to later steps.
	 */
	private LinkedHashMap<String, String>	countries, titles;
	private ArrayList<FreeGift>	freeGifts;
	private ListView	mList;
	private FreeGiftAdapter	mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_free_gift);
		setImageLoader();
		loadPassedData(savedInstanceState);
		// Must match loadPassedData, which marks gift 0 as selected, or the gift saved before the
		// activity was recreated. The model flag and this index have to point at the same row.
		selectedGift = (savedInstanceState == null) ? 0 : savedInstanceState.getInt("selectedGift");
		initButtons();
		initNav();
		createView();
	}
	
	public void createView()
	{
		// The adapter draws from the freeGifts list, so an isSelected flag set on an item from
		// getItem changes the same objects that onSaveInstanceState saves.
		mAdapter = new FreeGiftAdapter(getApplicationContext(), R.layout.free_gift_row, freeGifts);
		// Reuses a ListView that was already found instead of looking it up again.
		mList = (mList == null) ? (ListView) findViewById(R.id.freeGiftList) : mList;
		mList.setEmptyView(findViewById(R.id.textEmptyList));
		if (mList != null && mAdapter != null) {
			mList.setHeaderDividersEnabled(false);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A click on the row already chosen does nothing. Otherwise the new row is
					// checked first and the old one cleared, e.g. moving from 0 to 2 checks tag 2,
					// unchecks tag 0 if its view exists, clears gift 0's flag and stores 2.
					if(position != selectedGift){
						FreeGift gift = mAdapter.getItem(position);
						gift.isSelected = true;
						((RadioButton)mList.findViewWithTag(position)).setChecked(true);
						try
						{
							// the previously selected row may be scrolled out of view
							((RadioButton)mList.findViewWithTag(selectedGift)).setChecked(false);
						} catch (NullPointerException e) {
						} 
						// The old gift's flag is cleared even when its row had no view, so that
						// row is drawn unchecked when it scrolls back.
						mAdapter.getItem(selectedGift).isSelected = false;
						selectedGift = position;
					}
				}
			});
		}
	}
	
	public void initNav()
	{
		// Marks step one in the navigation header by showing its pointer and darkening its title.
		findViewById(R.id.imageNavStepOnePointer).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.textNavStepOneTitle)).setTextColor(getResources().getColor(R.color.black));
	}
	
	private void initButtons() {
		findViewById(R.id.btnForward).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no gifts there is nothing to choose, so the step can't go on.
					if(freeGifts.isEmpty()) return;
					// The incoming extras are copied first and the fields are written after them,
					// so keys set here replace the same keys from the caller.
					Bundle bundle = (getIntent().getExtras() == null) ? new Bundle() : getIntent().getExtras();
        			Intent intent = new Intent(getApplicationContext(), RegisterProducts.class);
        			Bundle extras = new Bundle();
        			extras.putAll(bundle);
        			// A Register is created on the first forward. After a result from the next
        			// screen, the returned one is reused, so fields set there carry over.
        			if(register == null) register = new Register();
        			// Only the chosen gift's productId is written into the Register; its other
        			// fields keep their values.
        			register.freeGiftId = mAdapter.getItem(selectedGift).productId;
        			extras.putSerializable("register", register);
        			extras.putSerializable("countries", countries);
        			extras.putSerializable("titles", titles);
        			extras.putSerializable("products", products);
        			extras.putInt("type", type);
        			intent.putExtras(extras);
        			// Request code 1 is the only one onActivityResult handles.
        			startActivityForResult(intent, 1);
				}
			}
		);
		findViewById(R.id.btnCancel).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes without setting a result, so the caller receives the default
					// cancelled result.
					finish();
				}
			}
		);
	}
	
	protected void loadPassedData(Bundle savedInstance) {
		// Saved state comes before the launch Intent, and onActivityResult passes a merged bundle
		// here. Each missing key falls back to an empty or zero value, and a null bundle empties
		// every field.
		Bundle extras = (savedInstance == null) ? getIntent().getExtras() : savedInstance;
		if (extras != null) {
			type = (extras.containsKey("type")) ? extras.getInt("type") : 0;
			// Copying into a LinkedHashMap fixes the order the entries had in the stored map.
			countries = (extras.containsKey("countries")) ? new LinkedHashMap<String, String>((HashMap<String, String>) extras.getSerializable("countries")) : new LinkedHashMap<String, String>();
			titles = (extras.containsKey("titles")) ? new LinkedHashMap<String, String>((HashMap<String, String>) extras.getSerializable("titles")) : new LinkedHashMap<String, String>();
			if(extras.containsKey("freeGifts"))
			{
				// On a fresh launch the bundle has no selectedGift key, so getInt returns 0.
				freeGifts = (ArrayList<FreeGift>)extras.getSerializable("freeGifts");
				// Gift 0 starts selected, or the saved one on a restore, which matches selectedGift
				// in onCreate.
				if(!freeGifts.isEmpty()) freeGifts.get(extras.getInt("selectedGift")).isSelected = true;
			}
			else
				freeGifts = new ArrayList<FreeGift>();
			products = (extras.containsKey("products")) ? (ArrayList<Product>)extras.getSerializable("products") : new ArrayList<Product>();
			
		} else {
			// Uses the same defaults as missing keys, so later code can read every field without
			// null checks.
			type = 0;
			countries = new LinkedHashMap<String, String>();
			titles = new LinkedHashMap<String, String>();
			freeGifts = new ArrayList<FreeGift>();
			products = new ArrayList<Product>();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys loadPassedData reads back when the activity is recreated.
		outState.putInt("type", type);
		outState.putInt("selectedGift", selectedGift);
		outState.putSerializable("countries", countries);
		outState.putSerializable("titles", titles);
		outState.putSerializable("freeGifts", freeGifts);
		outState.putSerializable("products", products);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, from the forward button, is handled.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// A cancel from a later step comes back as RESULT_OK with cancelPressed set.
					// It is passed on to this screen's caller in the same form.
					if(data.getBooleanExtra("cancelPressed", false)){
						Intent i = new Intent();
						i.putExtra("cancelPressed", true);
						setResult(RESULT_OK, i);
						finish();
						return;
					}
					// The returned extras are merged over this screen's own extras, so values sent
					// back, such as an updated register or type, replace the old ones before the
					// reload.
					Bundle currentExtras = (getIntent().getExtras() == null) ? new Bundle() : getIntent().getExtras();
					currentExtras.putAll(data.getExtras() == null ? new Bundle() : data.getExtras());
					loadPassedData(currentExtras);
					// Takes the Register from the merged bundle, which may be the one
					// RegisterProducts sent back holding its product selection.
					register = (Register) currentExtras.getSerializable("register");
				}
				else {
					// Any other result closes this step too, including the default cancelled
					// result from a system back on the next screen.
					finish();
				}
				break;
		}
	}
	
	/**
	 * Draws each gift row with its image, title, value and radio button. The checked state comes
	 * from isSelected, not from the view.
	 */
	public class FreeGiftAdapter extends ArrayAdapter<FreeGift> {
		private LayoutInflater mLayoutInflater;
		private ArrayList<FreeGift> freeGifts;
		
		public FreeGiftAdapter(Context context, int textViewResourceId, ArrayList<FreeGift> freeGifts) {
			super(context, textViewResourceId, freeGifts);
			this.freeGifts = freeGifts;
			// Uses the activity's inflater, not the Context passed in.
			mLayoutInflater = getLayoutInflater();
		}
		
		public void setData(ArrayList<FreeGift> data) {
			freeGifts = data;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			FreeGift freeGift = getItem(position);
			ViewHolder viewHolder;
			// A new row is inflated once and its views are cached in a ViewHolder. A recycled row
			// only gets its radio button retagged with the new position, and click handling finds
			// radios by that tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.free_gift_row, null, false);
				viewHolder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
				viewHolder.textValued = (TextView) convertView.findViewById(R.id.textValued);
				viewHolder.radioGiftSelected = (RadioButton) convertView.findViewById(R.id.radioGiftSelected);
				viewHolder.radioGiftSelected.setTag(position);
				viewHolder.layoutImageContainer = (ViewGroup) convertView.findViewById(R.id.layoutImageContainer);
				// Every gift row gets the image layout for product type "1", with its shadow
				// hidden, added at index 0 of the container.
				ViewGroup layoutImage = getImageLayoutByProductType("1");
				if (layoutImage != null) {
					layoutImage.findViewById(R.id.imageProductShadow).setVisibility(View.INVISIBLE);
					viewHolder.layoutImageContainer.addView(layoutImage, 0);
				}
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.radioGiftSelected.setTag(position);
			}
			
			// The ImageView lives in the added image layout. When no layout was added it is null,
			// and loading the image is skipped.
			ImageView imageProduct = (ImageView) viewHolder.layoutImageContainer.findViewById(R.id.imageProduct);
			if(imageProduct != null) {
				// Clearing the bitmap first keeps a recycled row from showing the previous gift's
				// image while the new one loads.
				imageProduct.setImageBitmap(null);
				imageProduct.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageLoader.displayImage(freeGift.thumbBigName, imageProduct);
			}
			
			if(freeGift.isSelected)
				viewHolder.radioGiftSelected.setChecked(true);
			else
				viewHolder.radioGiftSelected.setChecked(false);

			viewHolder.textTitle.setText(freeGift.title);
			viewHolder.textValued.setText(new StringBuilder(getResources().getString(R.string.text_money_sign)).append(freeGift.giftValue).toString());
			return convertView;
		}
	}
	
	/**
	 * Cached child views of one row, kept as that row's tag.
	 */
	static class ViewHolder {
		ViewGroup layoutImageContainer;
		TextView textTitle, textValued;
		RadioButton radioGiftSelected;
	}
}
