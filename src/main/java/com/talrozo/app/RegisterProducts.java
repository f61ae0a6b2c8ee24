/*
 * Runs the product step of registration. It lists the products passed in and lets the user tick up
 * to three, keeping their ids in the productIds array. Forward stores that array in the Register
 * and opens RegisterStepOneActivity. Back returns the Register to the caller with cancelPressed
 * false, and cancel returns cancelPressed true. Views are set up on the first onResume.
 * loadPassedData reads the launch extras, the saved state or, after a result, the merged extras.
 * The checkboxes are drawn from productIds, so that array alone decides which rows show as
 * selected.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.Register;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class RegisterProducts extends BaseActivity
{
	/**
	 * Passed through unchanged between steps; 0 when the extras lack it.
	 */
	private int			type;
	private Register	register;
	private ArrayList<Product>	products;
	private LinkedHashMap<String, String>	countries, titles;
	private ListView	mList;
	private ProductAdapter	mAdapter;
	/**
	 * Selected product ids. Clicks keep them packed at the front with nulls after them, so the
	 * count of non-null slots is also the next free index.
	 */
	private String[] productIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_products);
		setImageLoader();
		loadPassedData(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Buttons, navigation, list and count are set up only on the first resume. firstRun is set
		// false here after that setup.
		if(firstRun){
			initButtons();
			initNav();
			createView();
			setTitleCount();
			firstRun = false;
		}
	}
	
	public void createView()
	{
		// The adapter draws from the products list loaded by loadPassedData.
		mAdapter = new ProductAdapter(getApplicationContext(), R.layout.product_recruitment_row, products);
		mList = (mList == null) ? (ListView) findViewById(R.id.productList) : mList;
		mList.setEmptyView(findViewById(R.id.textEmptyList));
		if (mList != null && mAdapter != null) {
			mList.setHeaderDividersEnabled(false);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String productId = mAdapter.getItem(position).productId;
					// A click on a selected product removes it, and a click on an unselected one
					// fills the next free slot unless three are taken. E.g. with {a, b, null},
					// clicking b gives {a, null, null}, then clicking c gives {a, c, null}.
					if(Arrays.asList(productIds).contains(productId))
					{
						// rebuild the selection without the clicked id, keeping it packed at the front
						String[] keptIds = new String[3];
						int keptCount = 0;
						for(int i = 0; i < productIds.length; i++)
						{
							if(productIds[i] != null && !productIds[i].equals(productId))
							{
								keptIds[keptCount] = productIds[i];
								keptCount++;
							}
						}
						productIds = keptIds;
						((CheckBox)mList.findViewWithTag(position)).setChecked(false);
					} else {
						// Because the ids are packed, the count of selected ids is the index of
						// the first empty slot.
						int selectedCount = getSelectedIdsLength();
						if(selectedCount < 3) {
							productIds[selectedCount] = productId;
							((CheckBox)mList.findViewWithTag(position)).setChecked(true);
						} else {
							// A fourth pick is refused and leaves productIds unchanged.
							showAlertDialogOk(getString(R.string.error_to_many_items_selected));
						}
					}
					// The header count is refreshed after each click, including a refused one.
					setTitleCount();
				}
			});
		}
	}
	
	/**
	 * Shows the selected count in brackets before the title string, e.g. two picks give "(2) "
	 * followed by the title.
	 */
	public void setTitleCount()
	{
		((TextView)findViewById(R.id.textSelectedTitle)).setText("(" + Integer.toString(getSelectedIdsLength()) + ") " + getString(R.string.text_num_selected_title));
	}
	
	/**
	 * Counts the non-null slots; a null slot is free.
	 */
	public int getSelectedIdsLength()
	{
		int count = 0;
		for(int i = 0; i < productIds.length; i++) { count = (productIds[i] != null) ? count + 1 : count; }
		return count;
	}
	
	public void initNav()
	{
		// Marks step two in the navigation header by showing its pointer and darkening its title.
		findViewById(R.id.imageNavStepTwoPointer).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.textNavStepTwoTitle)).setTextColor(getResources().getColor(R.color.black));
	}
	
	private void initButtons() {
		findViewById(R.id.btnForward).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The incoming extras are copied first, so register, countries, titles and
					// type written below replace the caller's values.
					Bundle bundle = (getIntent().getExtras() == null) ? new Bundle() : getIntent().getExtras();
        			Intent intent = new Intent(getApplicationContext(), RegisterStepOneActivity.class);
        			Bundle extras = new Bundle();
        			extras.putAll(bundle);
        			// The working array is handed to the Register only here, so the Register sent
        			// forward carries the current ticks.
        			register.productIdArray = productIds;
        			extras.putSerializable("register", register);
        			extras.putSerializable("countries", countries);
        			extras.putSerializable("titles", titles);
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
					// Reports cancelPressed true as RESULT_OK, which RegisterFreeGift's
					// onActivityResult passes on before it also finishes.
					Intent i = new Intent();
					i.putExtra("cancelPressed", true);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		);
		findViewById(R.id.btnBack).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns the incoming extras plus the updated Register and type.
					// RegisterFreeGift merges them and keeps this Register, so the ticks survive
					// going back and then forward again.
					Bundle bundle = (getIntent().getExtras() == null) ? new Bundle() : getIntent().getExtras();
					register.productIdArray = productIds;
					Intent i = new Intent();
					i.putExtras(bundle);
					i.putExtra("register", register);
					i.putExtra("type", type);
					// False tells the caller this is a step back, not a cancel.
					i.putExtra("cancelPressed", false);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		);
	}
	
	protected void loadPassedData(Bundle savedInstance) {
		// Saved state comes before the launch Intent, and onActivityResult passes a merged bundle
		// here. Missing keys fall back to empty or zero values.
		Bundle extras = (savedInstance == null) ? getIntent().getExtras() : savedInstance;
		if (extras != null) {
			type = (extras.containsKey("type")) ? extras.getInt("type") : 0;
			if(extras.containsKey("register"))
			{
				register = (Register) extras.getSerializable("register");
				// Works on a clone, so clicks here leave the register's array unchanged until
				// forward, back or onSaveInstanceState assigns productIds to it.
				if(register.productIdArray != null) productIds = register.productIdArray.clone();
			}
			else
				register = new Register();
			countries = (extras.containsKey("countries")) ? new LinkedHashMap<String, String>((HashMap<String, String>) extras.getSerializable("countries")) : new LinkedHashMap<String, String>();
			titles = (extras.containsKey("titles")) ? new LinkedHashMap<String, String>((HashMap<String, String>) extras.getSerializable("titles")) : new LinkedHashMap<String, String>();
			products = (extras.containsKey("products")) ? (ArrayList<Product>)extras.getSerializable("products") : new ArrayList<Product>();
		} else {
			type = 0;
			countries = new LinkedHashMap<String, String>();
			titles = new LinkedHashMap<String, String>();
			register = new Register();
			products = new ArrayList<Product>();
		}
		// Filled only when neither the Register nor earlier state supplied an array. A reload
		// after a result therefore keeps the current selection if the returned Register has no
		// array.
		if(productIds == null) productIds = new String[3];
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys loadPassedData reads back when the activity is recreated, with the selection.
		register.productIdArray = productIds;
		outState.putInt("type", type);
		outState.putSerializable("register", register);
		outState.putSerializable("countries", countries);
		outState.putSerializable("titles", titles);
		outState.putSerializable("products", products);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, from the forward button, is handled.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// A cancel from a later step is passed on in the same form, and this screen
					// closes.
					if(data.getBooleanExtra("cancelPressed", false)){
						Intent i = new Intent();
						i.putExtra("cancelPressed", true);
						setResult(RESULT_OK, i);
						finish();
						return;
					}
					// The returned extras are merged over this screen's own extras before
					// reloading.
					Bundle currentExtras = (getIntent().getExtras() == null) ? new Bundle() : getIntent().getExtras();
					currentExtras.putAll(data.getExtras() == null ? new Bundle() : data.getExtras());
					// Reloading replaces productIds with a clone of the returned Register's array
					// when it has one. getView reads that field on every bind, so the returned
					// ticks show on redraw.
					loadPassedData(currentExtras);
				}
				else {
					// Any other result calls onBackPressed after a 10 ms delay, posted through a
					// Handler instead of run inside this callback.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							onBackPressed();
						}}, 10);
				}
				break;
		}
	}
	
	/**
	 * Draws each product row with its type-specific image layout, its text fields and a checkbox
	 * whose state comes from productIds.
	 */
	public class ProductAdapter extends ArrayAdapter<Product> {
		private LayoutInflater mLayoutInflater;
		private ArrayList<Product> products;
		
		public ProductAdapter(Context context, int textViewResourceId, ArrayList<Product> products) {
			super(context, textViewResourceId, products);
			this.products = products;
			mLayoutInflater = getLayoutInflater();
		}
		
		public void setData(ArrayList<Product> data) {
			products = data;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			Product product = getItem(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.product_recruitment_row, null, false);
				viewHolder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
				viewHolder.textProductFormat = (TextView) convertView.findViewById(R.id.textProductFormat);
				viewHolder.textProductRoleValue = (TextView) convertView.findViewById(R.id.textProductRoleValue);
				viewHolder.textProductMemberPrice = (TextView) convertView.findViewById(R.id.textProductMemberPrice);
				viewHolder.textProductNonMemberPrice = (TextView) convertView.findViewById(R.id.textProductNonMemberPrice);
				viewHolder.checkProductSelected = (CheckBox) convertView.findViewById(R.id.checkProductSelected);
				// Clicks find a row's checkbox by this position tag, which is updated when the row
				// is recycled.
				viewHolder.checkProductSelected.setTag(position);
				viewHolder.layoutImageContainer = (ViewGroup) convertView.findViewById(R.id.layoutImageContainer);
				// The image layout is chosen by the product's productTypeId and added at index 0
				// of the container.
				ViewGroup layoutImage = getImageLayoutByProductType(product.productTypeId);
				if (layoutImage != null) {
					viewHolder.layoutImageContainer.addView(layoutImage, 0);
				}
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.checkProductSelected.setTag(position);
				// A recycled row may hold another product type's image layout, so it is replaced.
				viewHolder.layoutImageContainer.removeAllViews();
				viewHolder.layoutImageContainer.addView(getImageLayoutByProductType(product.productTypeId), 0);
			}
			
			// The ImageView comes from the added image layout; when there is none, loading the
			// image is skipped.
			ImageView imageProduct = (ImageView) viewHolder.layoutImageContainer.findViewById(R.id.imageProduct);
			if(imageProduct != null) {
				// Clearing the bitmap first keeps a recycled row from showing the previous
				// product's image while the new one loads.
				imageProduct.setImageBitmap(null);
				imageLoader.displayImage(product.thumbTinyName, imageProduct);
			}
			
			// The checked state is recomputed from productIds on every bind, so a recycled row
			// never keeps the previous product's tick.
			if(Arrays.asList(productIds).contains(product.productId))
				viewHolder.checkProductSelected.setChecked(true);
			else
				viewHolder.checkProductSelected.setChecked(false);
			
			viewHolder.textTitle.setText(product.title);
			viewHolder.textProductFormat.setText("[" + String.valueOf(product.format).toUpperCase() + "]");
			viewHolder.textProductRoleValue.setText(product.productRoleValue);
			// Both prices are the money-sign string followed by formatPrice's text for that price.
			viewHolder.textProductMemberPrice.setText(new StringBuilder(getResources().getString(R.string.text_money_sign)).append(formatPrice(product.welcomePrice)).toString());
			viewHolder.textProductNonMemberPrice.setText(new StringBuilder(getResources().getString(R.string.text_money_sign)).append(formatPrice(product.nonMemberPrice)).toString());
			return convertView;
		}
	}
	
	/**
	 * Cached child views of one product row, kept as that row's tag.
	 */
	static class ViewHolder {
		ViewGroup layoutImageContainer;
		TextView textTitle, textProductFormat, textProductRoleValue, textProductMemberPrice, textProductNonMemberPrice;
		CheckBox checkProductSelected;
	}
}
