/*
 * Shows the user's wish list as a scrolling list of product rows and lets them open a product,
 * remove an entry, or move one or all entries to the cart. The list comes from saved state or
 * intent extras when present; otherwise it is fetched through a LoadTask named "getWishList".
 * After each successful remove or move, that fetch runs again with isUpdate true, and its callback
 * rebuilds the id arrays, the item-count title, the buttons and the adapter. The shared wishList
 * field feeds the adapter, the title count and the two parallel id arrays that the move-all
 * request sends.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.WishList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class WishListActivity extends BaseActivity {

	private SharedPreferences prefs;
	/**
	 * Parallel arrays: index i holds the entry id and the product id of wishList item i. Both are
	 * rebuilt by setWishListArrays.
	 */
	private int[] wishListIdArray;
	private int[] productIdArray;
	private ArrayList<WishList> wishList;
	
	private WishListAdapter mAdapter;
	private ListView mList;
	
	/**
	 * Caches a row's child views. It is stored as the row's tag so that recycled rows skip the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		ImageView imageProduct;
		TextView textProductTitle;
		TextView textProductFormat;
		TextView textProductRoleValue;
		TextView textProductMemberPrice;
		TextView textProductSalePrice;
		ImageView imageRemoveProductWishlist;
		ImageView imageProductBasket;
		ViewGroup layoutImageContainer;
	 }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wish_list);
		
		setImageLoader();
		
		// Order matters here. loadPassedData may fill wishList, and initialize fetches from the
		// server only while wishList is still null. initButtons and initText call wishList.size(),
		// so they run after initialize has set at least an empty list.
		loadPassedData(savedInstanceState);
		initialize();
		
		initButtons();
		initText();
	}
	
	private void initButtons() {
		
		findViewById(R.id.btnContinueShopping).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LBApplication.lastHomeScreenTab = 0;
				onBackPressed();
			}
		});
		
		// Move-all is shown only when the list has entries. The listener checks the size again at
		// click time because wishList may have been replaced by a later fetch.
		if (wishList.size() > 0) {
			setViewVisibility(R.id.btnMoveAll,View.VISIBLE);
			findViewById(R.id.btnMoveAll).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (wishList.size() > 0)
						moveToCart(wishListIdArray, productIdArray);
					
				}
			});
		}
		else {
			setViewVisibility(R.id.btnMoveAll,View.INVISIBLE);
		}
	}
	
	/**
	 * Both id arrays go to "moveFromWishListToCart" in one Bundle. On success the list is fetched
	 * again as an update, so the removed entries disappear from the screen.
	 */
	private void moveToCart(int[] wishListIdArray, int[] productIdArray) {
		LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_adding),"moveFromWishListToCart");
		Bundle bundle = new Bundle();
		
		bundle.putIntArray("wishListIdArray", wishListIdArray);
		bundle.putIntArray("productIdArray", productIdArray);
		loadTask.addParam(bundle);
		loadTask.setContext(this);
		loadTask.setCallback(new LoadTask.LoadCallback() {
			
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success,
					HashMap<String, Serializable> mapResults) {
				
				if (!success) {
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
				else {
					getWishlist(true);
				}
			}

		});
		loadTask.execute();
	}
	
	private void initText() {
		
		TextView textTitleItemCount = (TextView)findViewById(R.id.textTitleItemCount);
		int itemCount = wishList.size();
		String text;
		
		// Only a count of exactly 1 takes the singular label; 0 and 2 or more take the plural,
		// e.g. "3 " plus the plural label.
		if (itemCount == 1) {
			text = getResources().getString(R.string.text_title_item_single);
		}
		else {
			text = getResources().getString(R.string.text_title_item);
		}
		
		textTitleItemCount.setText(
				Integer.toString(itemCount) + " " + 
				text);
	}
	
	private void initialize() {
		prefs = getSharedPreferences("com.talrozo", MODE_PRIVATE);
		// With nothing passed in, an empty list keeps the size-based UI code working until the
		// fetch returns. A passed list is shown at once.
		if (wishList == null) {
			wishList = new ArrayList<WishList>();
			getWishlist(false);
		}
		else {
			createView();
		}
		
		setWishListArrays();
	}

	private void getWishlist(boolean isUpdate) {
		LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_loading_wishlist),"getWishList");			
		// Only the first load sets the activity as the task's context; refreshes after a remove or
		// move leave it unset.
		if (!isUpdate) {
			loadTask.setContext(WishListActivity.this);
		}	
		loadTask.setCallback(new LoadTask.LoadCallback() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success,
					HashMap<String, Serializable> mapResults) {
				
				// The result is read from the map under the same key as the task name.
				ArrayList<WishList> tmpWishlist = (ArrayList<WishList>)mapResults.get("getWishList");
				
				if (success && tmpWishlist != null) {	
					
					wishList = tmpWishlist;
					
					// The arrays are rebuilt first so that move-all sends the ids of the newly
					// loaded list. initButtons then re-evaluates the move-all visibility for the
					// new size.
					setWishListArrays();
					closeDialogs();
					initText();
					initButtons();
					createView();
					
				}
				else {
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
				
			}
		});
		
		loadTask.execute();
	}
	
	public void setWishListArrays() {
		
		try {
			// Both arrays are sized to the list. For example, entries with ids 5 and 9 for
			// products 101 and 202 give {5, 9} and {101, 202}. A NullPointerException at any
			// point, such as a null list or a null entry, leaves both arrays empty.
			wishListIdArray = new int[wishList.size()];
			productIdArray = new int[wishList.size()];
			
			for (int i=0; i < wishList.size(); i++) {
				wishListIdArray[i] = wishList.get(i).id;
				productIdArray[i] = wishList.get(i).productId;
			}
			
		} catch (NullPointerException e) {
			wishListIdArray = new int[0];
			productIdArray = new int[0];
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void loadPassedData(Bundle savedInstanceState) {
		
		Bundle extras = getIntent().getExtras();
		
		// Saved state takes precedence over intent extras. If neither supplies the list, wishList
		// keeps its current value.
		if (savedInstanceState != null) {
			wishList = (ArrayList<WishList>)savedInstanceState.getSerializable("wishList");
		}
		else if (extras != null && extras.containsKey("wishList")) {
			wishList = (ArrayList<WishList>)extras.getSerializable("wishList");
		}
	}
	
	/**
	 * Opens ProductDetailActivity for the fetched product with a generic header, then finishes
	 * this activity so it leaves the back stack.
	 */
	public void launchProductDetailActivity(Product product) {
		closeDialogs();
		
		Intent intent = new Intent(WishListActivity.this, ProductDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("product", product);
		bundle.putInt("headerType", ProductDetailActivity.HEADER_GENERIC);
		bundle.putString("headerTitle", getString(R.string.text_heading_item_title));
		intent.putExtras(bundle);
		
		startActivity(intent);
		finish();
	}
	
	public void launchProductDetail(String productId) {
		
		// The product id string is passed to "getProductById", and the product is read back from
		// the result map under that same key.
		LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_loading_product),"getProductById",productId);			
		loadTask.setContext(WishListActivity.this);			
		loadTask.setCallback(new LoadTask.LoadCallback() {
			
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success,
					HashMap<String, Serializable> mapResults) {
				
				Product product = (Product)mapResults.get("getProductById");
				
				if (product != null && success) {
					launchProductDetailActivity(product);
				}
				else {
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
						
			}
		});
		
		loadTask.execute();
	}
	
	public void createView() {
		
		mAdapter = new WishListAdapter(getApplicationContext(),R.layout.wish_list_row,wishList);
		// The ListView is looked up once and reused. Each call builds a new adapter over the
		// current wishList, which is how a refetch refreshes the rows.
		mList = (mList == null) ? (ListView)findViewById(R.id.listWishList) : mList;
		mList.setEmptyView(findViewById(R.id.textEmptyList));
		
		if (mList != null && mAdapter != null) {	
			mList.setHeaderDividersEnabled(false);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    @Override
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			    	// The local wishList shadows the activity field and holds the entry at the
			    	// tapped position.
			    	WishList wishList = mAdapter.getItem(position);
			    	launchProductDetail(wishList.product.productId.toString());
				}
	        });
		}	
	}
	
	public class WishListAdapter extends ArrayAdapter<WishList> {
		
		private LayoutInflater mLayoutInflater;

		public WishListAdapter(Context context, int textViewResourceId, ArrayList<WishList> arrWishList) {
			super(context,textViewResourceId,arrWishList);	
			
			// Assigns the passed list to the activity's wishList field and reopens the same
			// preferences file that initialize uses.
			wishList = arrWishList;
			mLayoutInflater = getLayoutInflater();
			
			prefs = getSharedPreferences("com.talrozo",Context.MODE_PRIVATE);
			
		}
		
		/**
		 * Only the activity's field is replaced; the adapter keeps showing the list passed to its
		 * constructor.
		 */
		public void setData(ArrayList<WishList> newWishList) {
			wishList = newWishList;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			final WishList wishListItem = getItem(position);
			final Product product = wishListItem.product;
			// The product id string is parsed to an int, so a non-numeric id throws
			// NumberFormatException here.
			final int productId = Integer.parseInt(product.productId);
			final int wishListId = wishListItem.id;
	
			ViewHolder layoutHolder;
			
			// A new row is inflated, its children are cached, and the image layout for the product
			// type is inserted at index 0 of the container.
			if (convertView == null) {
				
				layoutHolder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.wish_list_row, null, false);	
				
				layoutHolder.imageProduct = (ImageView)convertView.findViewById(R.id.imageProduct);
				layoutHolder.textProductTitle = (TextView)convertView.findViewById(R.id.textProductTitle);
				layoutHolder.textProductFormat = (TextView)convertView.findViewById(R.id.textProductFormat);
				layoutHolder.textProductRoleValue = (TextView)convertView.findViewById(R.id.textProductRoleValue);
				layoutHolder.textProductMemberPrice = (TextView)convertView.findViewById(R.id.textProductMemberPrice);
				layoutHolder.textProductSalePrice = (TextView)convertView.findViewById(R.id.textProductSalePrice);
				layoutHolder.imageRemoveProductWishlist = (ImageView)convertView.findViewById(R.id.imageRemoveProductWishlist);
				layoutHolder.imageProductBasket = (ImageView)convertView.findViewById(R.id.imageProductBasket);
				layoutHolder.layoutImageContainer = (ViewGroup)convertView.findViewById(R.id.layoutImageContainer);
				
				final ViewGroup layoutImage = getImageLayoutByProductType(product.productTypeId);	
				
				if (layoutImage != null) {
					layoutHolder.layoutImageContainer.addView(layoutImage, 0);
				}
				
				convertView.setTag(layoutHolder);
			}
			else {	
				layoutHolder = (ViewHolder)convertView.getTag();	
				// A recycled row takes the image layout of its current product's type.
				layoutHolder.layoutImageContainer.removeAllViews();
				layoutHolder.layoutImageContainer.addView(getImageLayoutByProductType(product.productTypeId), 0);
			}
			
			// The image view is looked up inside the container so that it comes from the current
			// type layout. Its bitmap is cleared first so a recycled row does not show the
			// previous product while loading.
			ImageView imageProduct = (ImageView)layoutHolder.layoutImageContainer.findViewById(R.id.imageProduct);
			imageProduct.setImageBitmap(null);
			
			if (imageProduct != null) {
				imageLoader.displayImage(product.thumbTinyName, imageProduct);
			}
			
			final ImageView imageProductBasket = (ImageView)convertView.findViewById(R.id.imageProductBasket);

			final boolean inCart;
			
			// The basket icon shows whether the product is already in the cart, as reported by
			// inBasket.
			if (inBasket(product.productId)) {
				inCart = true;
				imageProductBasket.setImageResource(R.drawable.btn_basket_small_added);
			}
			else {
				inCart = false;
				imageProductBasket.setImageResource(R.drawable.btn_basket_small);
			}
			
			layoutHolder.imageRemoveProductWishlist.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_removing_from_wishlist),"removeFromWishList");
					
					// Sends the entry id, then the product id, as strings. On success the whole
					// list is fetched again rather than one row being dropped locally.
					loadTask.addParam(Integer.toString(wishListId));					
					loadTask.addParam(Integer.toString(productId));					
					loadTask.setContext(WishListActivity.this);
					
					loadTask.setCallback(new LoadTask.LoadCallback() {
						
						@Override
						public void onLoadTaskCompleted(int loadingTaskId,
								boolean success,
								HashMap<String, Serializable> mapResults) {
							
							if (success) {	
								
								getWishlist(true); 								
							}
							else {
								showAlertDialogOk(getString(R.string.generic_loading_error));
							}
						}
					});
					
					loadTask.execute();	
					
				}
			});
			
			layoutHolder.imageProductBasket.setOnClickListener(new View.OnClickListener() {
				
				// Each listener keeps its own copy of the cart state. After a first tap switches
				// the icon and sends the move, a second tap on that listener shows the
				// already-in-basket dialog instead of sending another request.
				boolean inCartTemp = inCart;
				
				@Override
				public void onClick(View v) {
					
					if (!inCartTemp) {
						imageProductBasket.setImageResource(R.drawable.btn_basket_small_added);
						moveToCart(new int[] {wishListId}, new int[] {productId});
						inCartTemp = true;
					}
					else {
						showAlertDialogOk(getString(R.string.dialog_item_in_basket));
					}
					
				}
			});
			
			layoutHolder.textProductTitle.setText(product.title);
			// The format is wrapped in brackets and upper-cased, e.g. "cd" becomes "[CD]".
			layoutHolder.textProductFormat.setText(("[" + product.format + "]").toUpperCase());
			layoutHolder.textProductRoleValue.setText(product.productRoleValue);
			
			// Both prices take the money-sign string as a prefix, followed by the value returned
			// by formatPrice.
			layoutHolder.textProductMemberPrice.setText(getString(R.string.text_money_sign)
					+ formatPrice(product.memberPrice));
			layoutHolder.textProductSalePrice.setText(getString(R.string.text_money_sign)
					+ formatPrice(product.sellingPrice));
			
			return convertView;
			
		}
	}

}
