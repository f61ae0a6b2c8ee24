/*
 * Shows the shopping basket as the first checkout step and lets the user change it before
 * proceeding. A Cart comes from saved state or the launching intent, and the inner adapter
 * inflates one row per CartItem, which initList adds by hand to a LinearLayout. Quantity edits,
 * removals, wishlist moves and product-detail taps each run a LoadTask against the data loader. A
 * successful basket change replaces cart and arrProducts with the cart the server returns and
 * rebuilds every row through initList. Proceeding opens the review step directly for an ebook-only
 * cart, or first loads addresses, countries, shipping methods and the customer and opens the
 * delivery step.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.talrozo.app.LoadTask.LoadCallback;
import com.talrozo.parsedobjects.Cart;
import com.talrozo.parsedobjects.CartItem;
import com.talrozo.parsedobjects.Customer;
import com.talrozo.parsedobjects.DeliveryAddress;
import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.ShippingMethod;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Checkout activity
 */

public class CheckoutBasketActivity extends BaseActivity {
	@SuppressWarnings("unused")
	public static final String TAG = CheckoutBasketActivity.class.getSimpleName();
	/**
	 * Passed to showAlertDialog as the dialog's function code and read back from the
	 * "resultFunction" extra in onActivityResult, where it triggers the pending removal.
	 */
	public static final int DIALOG_FUNCTION_REMOVE_ITEM = 1002;

	/**
	 * The basket being shown. It is replaced as a whole by the server's cart after each successful
	 * change, written to the saved state and passed on to the next checkout activity.
	 */
	Cart cart;

	/**
	 * Starts empty so that loadPassedData fills it. From then on it is the same list object as
	 * cart.arrCartItem, and the adapter wraps that same list.
	 */
	ArrayList<CartItem> arrProducts = new ArrayList<CartItem>();

	private ProductListAdapter mAdapter;
	private LinearLayout mList;

	/**
	 * Set by updateQuantity and refreshData and cleared in their callbacks; while it is true the
	 * proceed button does nothing. Removal and wishlist moves do not touch it.
	 */
	private boolean isOperationBusy = false;

	/**
	 * Hold the row that the pending remove dialog refers to, because the dialog's answer arrives
	 * later in onActivityResult with only a function code.
	 */
	private CartItem cartItemDialog;
	private EditText editTextQtyDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_checkout_basket);
		// Must run before onResume, because initList reads arrProducts.
		loadPassedData(savedInstanceState);

		setImageLoader();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Views are wired only on the first resume; after that the load callbacks rebuild the rows
		// through initList, not onResume.
		if (firstRun) {
			initStepScrollPosition();
			initList();
			initButtons();
			firstRun = false;
		}
	}

	private void initButtons() {
		LinearLayout layoutCheckoutProceed = (LinearLayout) findViewById(R.id.layoutCheckoutProceed);
		layoutCheckoutProceed.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Guests get a log-in prompt with function code 5; onActivityResult here handles
				// only the remove code and hands every other result to the superclass.
				if (!LBApplication.isLoggedIn) {
					showAlertDialog(getString(R.string.dialog_please_log_in), 5,
							getString(R.string.btn_ok_caps), 1,
							getString(R.string.btn_cancel_caps));
				} else {
					// Clearing focus fires each quantity field's focus listener at once, so a
					// pending edit can start updateQuantity and set isOperationBusy before the
					// check below. Proceeding is then skipped until the user taps again.
					clearAllQuantityFocus();
					if (!isOperationBusy) {
						// An ebook-only cart needs no delivery details, so it skips the delivery
						// step and goes straight to loading payment types.
						if (cart.isEbookOnly) {
							submitOrder(); // EBOOK ONLY
						} else {
							goToDelivery(); // EBOOK AND PHYSICAL.
						}
					}
				}
			}
		});

		findViewById(R.id.layoutCheckoutBack).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Tab 0 is chosen before the home screen is launched so that it opens on that tab.
				LBApplication.lastHomeScreenTab = 0;
				launchHomeScreenActivity();
			}
		});

		findViewById(R.id.btnJoin).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				LBApplication.lastHomeScreenTab = HomeScreenActivity.FRAGMENT_POSITION_JOIN_IN;
				launchHomeScreenActivity();
			}
		});

		// The join button is hidden only when the user is both logged in and a member; in every
		// other case it stays visible.
		if (LBApplication.isLoggedIn && LBApplication.isMember) {
			findViewById(R.id.btnJoin).setVisibility(View.GONE);
		}

	}

	public void goToDelivery() {
		// All four requests share one task and one loading dialog, and their results come back in
		// a single map keyed by request name.
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_shipping_options));
		loadTask.addRequest("getCustomerAddresses");
		loadTask.addRequest("getCountryList");
		loadTask.addRequest("getShippingMethodList");
		loadTask.addParam(LBApplication.isMember ? "1" : "0"); // isMember param
		loadTask.addRequest("getCustomerByGuid");

		loadTask.setContext(this);
		loadTask.setCallback(new LoadCallback() {
			@SuppressWarnings("unchecked")
			@Override public void onLoadTaskCompleted(int loadingTaskId, boolean success,
					HashMap<String, Serializable> mapResults) {
				ArrayList<ShippingMethod> arrShippingMethod = (ArrayList<ShippingMethod>) mapResults
						.get("getShippingMethodList");
				HashMap<String, String> mapCountry = (HashMap<String, String>) mapResults
						.get("getCountryList");
				Customer customer = (Customer) mapResults.get("getCustomerByGuid");

				// Addresses are optional, but all of these are required: a non-empty shipping
				// list, a country map and a customer with an id. A customer with a null customerId
				// shows the shipping error even when the task itself succeeded.
				if (success && arrShippingMethod != null && arrShippingMethod.size() != 0 && mapCountry != null
						&& customer != null && customer.customerId != null) {
					ArrayList<DeliveryAddress> arrCustomerDeliveryAddress = (ArrayList<DeliveryAddress>) mapResults
							.get("getCustomerAddresses");
					// A missing address result becomes an empty list, so the delivery activity
					// always receives a list.
					if (arrCustomerDeliveryAddress == null) {
						arrCustomerDeliveryAddress = new ArrayList<DeliveryAddress>();
					}

					Intent intent = new Intent(CheckoutBasketActivity.this, CheckoutDeliveryActivity.class);
					intent.putExtra("cart", cart);
					intent.putExtra("arrShippingMethod", arrShippingMethod);
					intent.putExtra("mapCountry", mapCountry);
					intent.putExtra("arrCustomerDeliveryAddress", arrCustomerDeliveryAddress);
					intent.putExtra("customer", customer);
					startActivity(intent);
				} else {
					showAlertDialogOk(getString(R.string.error_shipping_method_load));
				}
			}
		});
		loadTask.execute();
	}

	/**
	 * Used for ebook-only carts. It builds a free shipping method with a null type, no delivery
	 * address and no gift flag, loads the payment types and opens the review step with all of
	 * these as extras.
	 */
	public void submitOrder() {
		Bundle bundle = new Bundle();

		ShippingMethod shippingMethod = new ShippingMethod();
		shippingMethod.dispatchTypeId = null;
		shippingMethod.dispatchCost = "0";
		shippingMethod.dispatchType = null;
		bundle.putString("dispatchTypeId", null);

		bundle.putBoolean("isGift", false);
		bundle.putSerializable("deliveryAddress", null);

		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_submitting_order),
				"getPaymentTypeList");

		loadTask.setContext(this);
		// A final copy is made so that the callback can add the payment map to the extras after
		// the load finishes.
		final Bundle fBundle = new Bundle(bundle);
		fBundle.putSerializable("cart", cart);
		fBundle.putSerializable("shippingMethod", shippingMethod);
		loadTask.setCallback(new LoadCallback() {
			@SuppressWarnings("unchecked")
			@Override public void onLoadTaskCompleted(int loadingTaskId, boolean success,
					HashMap<String, Serializable> mapResults) {
				HashMap<String, String> mapPaymentType = (HashMap<String, String>) mapResults
						.get("getPaymentTypeList");
				// A null or empty payment map counts as a failure even if the task reported
				// success, since review has nothing to offer.
				if (mapPaymentType != null && !mapPaymentType.isEmpty()) {
					Intent intent = new Intent(CheckoutBasketActivity.this, CheckoutReviewActivity.class);
					fBundle.putSerializable("mapPaymentType", mapPaymentType);
					intent.putExtras(fBundle);
					startActivity(intent);
				} else {
					showAlertDialogOk(getString(R.string.error_order_submit));
				}
			}
		});
		loadTask.execute();
	}

	public void initStepScrollPosition() {
		// ENABLE SELECTED COLOR FOR FIRST TAB
		HorizontalScrollView hscrollCheckoutTabs = (HorizontalScrollView) findViewById(R.id.hscrollCheckoutTabs);
		LinearLayout layoutToCenter = (LinearLayout) hscrollCheckoutTabs.findViewById(R.id.layoutCheckoutTabsOne); // Begin on first visible
		// Returning true consumes every touch, so the user cannot scroll the step strip by hand.
		hscrollCheckoutTabs.setOnTouchListener(new OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				return true; // Lock checkout progress steps from scroll
			}
		});

		// Only the first step's number and label are coloured as selected.
		TextView textCheckoutTabNumber = (TextView) layoutToCenter.findViewById(R.id.textCheckoutTabNumber);
		TextView textCheckoutTabText = (TextView) layoutToCenter.findViewById(R.id.textCheckoutTabText);
		textCheckoutTabNumber.setTextColor(getResources().getColor(R.color.text_tab_selected));
		textCheckoutTabText.setTextColor(getResources().getColor(R.color.text_tab_selected));
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A confirmed remove dialog removes the item and returns without calling the superclass.
		// Cancelled dialogs, other function codes and other requests all fall through to the
		// superclass.
		if (requestCode == CUSTOM_ALERT_DIALOG && resultCode == RESULT_OK) {
			final int resultFunction = data.getExtras().getInt("resultFunction", -1);

			switch (resultFunction) {
			case DIALOG_FUNCTION_REMOVE_ITEM:
				removeFromBasket(cartItemDialog.basketId, cartItemDialog.product.productId, editTextQtyDialog);
				return;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// loadPassedData reads the cart back from here when the activity is recreated.
		outState.putSerializable("cart", cart);
	}

	/**
	 * Keeps a cart that is already loaded and non-empty. Otherwise it reads the cart from the
	 * saved state when recreating, or from the intent extras on a fresh start.
	 */
	protected void loadPassedData(final Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();

		if (cart == null || cart.arrCartItem.size() == 0) { // User can update quantity - keep as most up to date data
			if (savedInstanceState != null) {
				this.cart = (Cart) savedInstanceState.getSerializable("cart");
			} else {
				this.cart = (Cart) extras.getSerializable("cart");
			}
		}

		// Replaced only while empty, so a list that a refresh has already set is not overwritten.
		if (cart != null && arrProducts.size() == 0) {
			arrProducts = cart.arrCartItem; // Set "current products"
		}
	}

	/**
	 * Rebuilds the whole basket display from arrProducts: heading, proceed button, footer, totals
	 * and one row per item. It does nothing while the activity is finishing.
	 */
	public void initList() {
		if (!isFinishing()) {
			mAdapter = new ProductListAdapter(getApplicationContext(), R.layout.product_list_row, arrProducts);
			mList = (mList == null) ? (LinearLayout) findViewById(R.id.layoutList) : mList;

			if (this.mList == null || this.mAdapter == null) {
				return; // Avoid null pointer error when backing out to
						// homescreen too fast after observing checkout basket
						// screen
			}

			findViewById(R.id.progressLoader).setVisibility(View.GONE);
			findViewById(R.id.layoutMainContent).setVisibility(View.VISIBLE); // Display once loaded

			TextView textCheckoutSubHeading = (TextView) findViewById(R.id.textCheckoutSubHeading);
			if (arrProducts.size() != 0) { // Products in cart
				int totalQty = 0;
				// The item count is summed from the local basket map, not from arrProducts, and
				// uses the number after the first colon in each value. For example, values "x:2"
				// and "y:1" give 3. Values whose part after the colon is not an integer are
				// skipped.
				for (Map.Entry<String, String> entry : getDataLoader().getLocalBasketMap().entrySet()) {
					try {
						totalQty += Integer.parseInt(entry.getValue().split(":")[1]);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				String itemsToBuy = getString(R.string.text_item_to_buy);
				// Only a total of exactly 1 uses the singular text; 0, 2 and above use the
				// formatted plural.
				if (totalQty != 1) {
					itemsToBuy = String.format(getString(R.string.text_items_to_buy), totalQty);
				}
				textCheckoutSubHeading.setText(itemsToBuy);

				findViewById(R.id.layoutCheckoutProceed).setVisibility(View.VISIBLE);
				findViewById(R.id.incCheckoutBasketFooter).setVisibility(View.VISIBLE);

				// The footer totals come from the cart's own total fields, not from adding up the
				// rows.
				mAdapter.setTotalPrice();

			} else { // No products in cart
				textCheckoutSubHeading.setText(getString(R.string.text_empty_basket));

				findViewById(R.id.layoutCheckoutProceed).setVisibility(View.INVISIBLE);
				findViewById(R.id.incCheckoutBasketFooter).setVisibility(View.GONE);

			}

			// Clears the old rows and their quantity listeners before rebuilding, so a refresh
			// does not append duplicate rows.
			clearListView(); // Destroy stored views

			// Add rows manually to scrollview. No scrolling will be done here.
			// Save processing on a listview.
			final int dividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
					.getDisplayMetrics());
			// Each row is followed by a 1 dp grey divider, including the last row, so n items add
			// 2n children to mList.
			for (int i = 0; i < arrProducts.size(); i++) {
				// A null convertView makes the adapter inflate a fresh row every time; no views
				// are recycled here.
				View rowView = mAdapter.getView(i, null, mList);
				LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lpRow.weight = 1;
				rowView.setLayoutParams(lpRow);
				mList.addView(rowView);

				// Add a divider view between rows
				View viewDivider = new View(CheckoutBasketActivity.this);
				viewDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						dividerHeight));
				viewDivider.setBackgroundColor(getResources().getColor(R.color.divider_grey));
				mList.addView(viewDivider);
			}

		}
	}

	/**
	 * The divider views are plain Views, so the ViewGroup cast fails for them and the catch skips
	 * them. Only row layouts have their quantity listeners detached before all children are
	 * removed.
	 */
	protected void clearListView() {
		if (mList != null) {
			final int numChildren = mList.getChildCount();

			for (int i = 0; i < numChildren; i++) {
				ViewGroup childAt;
				try {
					childAt = (ViewGroup) mList.getChildAt(i);
				} catch (Exception e) {
					continue; // Not a viewgroup
				}

				EditText editQuantity = (EditText) childAt.findViewById(R.id.editQuantity);
				if (editQuantity != null) {
					editQuantity.setOnEditorActionListener(null);
					editQuantity.setOnClickListener(null);
					editQuantity.setOnFocusChangeListener(null);
				}
			}

			mList.removeAllViews();
		}
	}

	/**
	 * Clearing focus makes each row's focus listener commit whatever quantity was typed, as if the
	 * user had left the field.
	 */
	protected void clearAllQuantityFocus() {
		if (mList != null) {
			final int numChildren = mList.getChildCount();

			for (int i = 0; i < numChildren; i++) {
				ViewGroup childAt;
				try {
					childAt = (ViewGroup) mList.getChildAt(i);
				} catch (Exception e) {
					continue; // Not a viewgroup
				}

				EditText editQuantity = (EditText) childAt.findViewById(R.id.editQuantity);
				if (editQuantity != null) {
					editQuantity.clearFocus();
				}
			}
		}
	}

	/**
	 * Only shows the confirmation. The removal itself happens in onActivityResult, using
	 * cartItemDialog and editTextQtyDialog.
	 */
	private void showRemoveDialog(final CartItem cartItem) {
		showAlertDialog(
				String.format(getString(R.string.dialog_cart_checkout_remove_confirm), cartItem.product.title),
				DIALOG_FUNCTION_REMOVE_ITEM, getString(R.string.btn_ok_caps), 1,
				getString(R.string.btn_cancel_caps));

	}

	/**
	 * The new quantity goes to the server as a string alongside the basket id. On success the
	 * whole cart is reloaded through refreshData instead of patching the local row, so prices and
	 * totals come from the server.
	 */
	private void updateQuantity(String basketId, int quantity) {
		closeKeyboard();

		isOperationBusy = true;
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_updating_quantities),
				"updateBasket");
		loadTask.addParam(basketId);
		loadTask.addParam(Integer.toString(quantity));

		loadTask.setContext(this);
		loadTask.setCallback(new LoadCallback() {
			@Override public void onLoadTaskCompleted(int loadingTaskId, boolean success,
					HashMap<String, Serializable> mapResults) {
				// Cleared before refreshData, which sets the flag again for its own load, so there
				// is only a brief gap between the two tasks.
				isOperationBusy = false;
				if (success) {
					refreshData();
				} else {
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
			}
		});
		loadTask.execute();

	}

	/**
	 * Fetches the cart again and rebuilds the list. On failure the old cart and rows stay as they
	 * were.
	 */
	public void refreshData() {
		closeKeyboard();

		isOperationBusy = true;
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_basket),
				"getCart");

		loadTask.setContext(this);
		loadTask.setCallback(new LoadCallback() {
			@Override public void onLoadTaskCompleted(int loadingTaskId, boolean success,
					HashMap<String, Serializable> results) {
				isOperationBusy = false;
				Cart tmpCart = (Cart) results.get("getCart");

				if (success && tmpCart != null) {
					cart = tmpCart;
					arrProducts = cart.arrCartItem;
					initList();
				} else {
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
			}
		});
		loadTask.execute();
	}

	/**
	 * Sends the removal and a fresh getCart in one task. All three must hold: the task succeeded,
	 * the removal result is exactly Boolean.TRUE, and a cart came back. A null or non-Boolean
	 * result counts as failure.
	 */
	public void removeFromBasket(String basketId, String productId, final EditText editTextQty) {
		closeKeyboard();

		LoadTask basketTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_basket),
				"removeFromBasket");
		basketTask.addParam(basketId);
		basketTask.addParam(productId);
		basketTask.addRequest("getCart");

		basketTask.setContext(CheckoutBasketActivity.this);
		basketTask.setCallback(new LoadCallback() {
			@Override public void onLoadTaskCompleted(int loadingTaskId, boolean success,
					HashMap<String, Serializable> mapResults) {
				boolean removeSuccess = Boolean.TRUE.equals(mapResults.get("removeFromBasket"));
				Cart tmpCart = (Cart) mapResults.get("getCart");

				if (success && removeSuccess && tmpCart != null) {
					// The removed row's quantity field loses its editor listener before initList
					// detaches the rest and rebuilds.
					editTextQty.setOnEditorActionListener(null); // Disregard old listener

					Toast.makeText(getApplicationContext(), getString(R.string.toast_removed), Toast.LENGTH_SHORT)
							.show();

					// Update local cart
					cart = tmpCart;
					arrProducts = cart.arrCartItem;

					initList();
				} else {
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
			}
		});
		basketTask.execute();

	}

	/**
	 * Works like removeFromBasket, but the move result must be Boolean.TRUE, and success is
	 * confirmed with a dialog rather than a toast.
	 */
	public void moveToWishList(String basketId, String productId) {
		closeKeyboard();

		LoadTask basketTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading),
				"moveFromCartToWishList");
		basketTask.addParam(basketId);
		basketTask.addParam(productId);
		basketTask.addRequest("getCart");

		basketTask.setContext(CheckoutBasketActivity.this);
		basketTask.setCallback(new LoadCallback() {
			@Override public void onLoadTaskCompleted(int loadingTaskId, boolean success,
					HashMap<String, Serializable> mapResults) {
				boolean successMove = Boolean.TRUE.equals(mapResults.get("moveFromCartToWishList"));
				Cart tmpCart = (Cart) mapResults.get("getCart");
				if (success && successMove && tmpCart != null) {
					showAlertDialogOk(getString(R.string.moved_success));

					// Update local cart
					cart = tmpCart;
					arrProducts = cart.arrCartItem;

					initList();
				} else {
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
			}
		});
		basketTask.execute();
	}

	/**
	 * Binds CartItems to row views and wires each row's actions to the activity's methods. It also
	 * writes the per-row prices and the footer totals.
	 */
	public class ProductListAdapter extends ArrayAdapter<CartItem> {
		private ArrayList<CartItem> mProducts;
		private LayoutInflater mLayoutInflater;

		public ProductListAdapter(Context context, int textViewResourceId, ArrayList<CartItem> arrProducts) {
			super(context, textViewResourceId, arrProducts);
			mProducts = arrProducts;
			// Uses the activity's inflater, not the application context passed to the constructor.
			mLayoutInflater = getLayoutInflater();
		}

		@Override public View getView(final int position, View convertView, ViewGroup parent) {
			final CartItem cartItem = getItem(position);
			final Product product = cartItem.product;
			final ViewHolder holder;

			// The product-type image layout is added only when a row is inflated, so a recycled
			// view would keep the image of the product it was first built for.
			if (convertView == null) {
				holder = new ViewHolder();

				// Inflate and setup holder
				convertView = mLayoutInflater.inflate(R.layout.checkout_basket_row, null, false);
				holder.imageProduct = (ImageView) convertView.findViewById(R.id.imageProduct);
				holder.textProductTitle = (TextView) convertView.findViewById(R.id.textProductTitle);
				holder.textProductFormat = (TextView) convertView.findViewById(R.id.textProductFormat);
				holder.textProductRoleValue = (TextView) convertView.findViewById(R.id.textProductRoleValue);
				holder.textProductSalePrice = (TextView) convertView.findViewById(R.id.textProductSalePrice);
				holder.textProductMemberPrice = (TextView) convertView.findViewById(R.id.textProductMemberPrice);
				holder.editQuantity = (EditText) convertView.findViewById(R.id.editQuantity);

				holder.imageArrow = (ImageView) convertView.findViewById(R.id.imageArrow);
				holder.imageProductWishlist = (ImageView) convertView.findViewById(R.id.imageProductWishlist);
				holder.imageProductBasketRemove = (ImageView) convertView.findViewById(R.id.imageProductBasketRemove);

				holder.layoutImageContainer = (ViewGroup) convertView.findViewById(R.id.layoutImageContainer);
				ViewGroup layoutImage = getImageLayoutByProductType(product.productTypeId);
				if (layoutImage != null) {
					// Inserted at index 0, so the type-specific image sits before any other
					// children of the container.
					holder.layoutImageContainer.addView(layoutImage, 0); // Add full layout image
				}

				holder.textProductMemberPriceHeading = (TextView) convertView
						.findViewById(R.id.textProductMemberPriceHeading);
				holder.textProductSalePriceHeading = (TextView) convertView
						.findViewById(R.id.textProductSalePriceHeading);
				holder.viewDivider = convertView.findViewById(R.id.viewDivider);

				convertView.setTag(holder);
			} else {
				holder = (CheckoutBasketActivity.ViewHolder) convertView.getTag();
			}

			// Image
			ImageView imageProduct = (ImageView) holder.layoutImageContainer.findViewById(R.id.imageProduct);
			if (imageProduct != null) {
				// The bitmap is cleared first so that no previous image shows while the thumbnail
				// loads.
				imageProduct.setImageBitmap(null); // Remove old image first
				imageLoader.displayImage(product.thumbTinyName, imageProduct);
			}

			// Populate content
			holder.textProductTitle.setText(product.title);
			// String.valueOf turns a null format into "null", which is shown as "[NULL]"; for
			// example, "ebook" becomes "[EBOOK]".
			holder.textProductFormat.setText("[" + String.valueOf(product.format).toUpperCase() + "]");
			holder.textProductRoleValue.setText(product.productRoleValue);
			holder.editQuantity.setText(Integer.toString(cartItem.quantity));

			if (position == 0) {
				// The first row hides its own top divider. Rows after it show theirs in addition
				// to the divider views that initList adds.
				holder.viewDivider.setVisibility(View.GONE);
			}

			// Change wishlist image for in/not in list
			if (inWishlist(product.productId)) {
				holder.imageProductWishlist.setImageResource(R.drawable.btn_wishlist_small_added);
			} else {
				holder.imageProductWishlist.setImageResource(R.drawable.btn_wishlist_small);
			}

			holder.imageProductWishlist.setOnClickListener(new OnClickListener() {

				@Override public void onClick(View v) {
					// Membership is checked again at click time, because the icon state was only
					// set when the row was bound.
					if (!inWishlist(product.productId)) {
						moveToWishList(cartItem.basketId, product.productId);
					} else {
						showAlertDialogOk(getString(R.string.dialog_item_in_wishlist));
					}
				}

			});

			holder.imageProductBasketRemove.setOnClickListener(new OnClickListener() {

				@Override public void onClick(View v) {
					// The remove icon removes the item at once; only a quantity of zero goes
					// through the confirmation dialog.
					removeFromBasket(cartItem.basketId, product.productId, holder.editQuantity);
				}
			});

			holder.editQuantity.setOnEditorActionListener(new OnEditorActionListener() {

				@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// GO or DONE toggles the soft keyboard and clears focus, which makes the focus
					// listener commit the quantity. A hardware Enter key press only clears focus.
					if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_DONE)) {

						// Toggle keyboard and lose focus
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

						holder.editQuantity.clearFocus();

						return true;
					} else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						holder.editQuantity.clearFocus();
						return true;
					}
					return false;
				}
			});
			holder.editQuantity.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override public void onFocusChange(View view, boolean hasFocus) {
					// Quantities are committed only when the field loses focus, not as the user
					// types.
					if (!hasFocus) {
						EditText editView = ((EditText) view);
						String strQuantity = getStringFromView(editView);
						int newQuantity = 0;
						try {
							// Text that cannot be parsed leaves newQuantity at 0 and is treated as
							// a removal.
							newQuantity = Integer.parseInt(strQuantity);
						} catch (Exception e) {
						}

						// A quantity of 0, an empty field or any text that fails to parse all
						// count as a request to remove the item. The field is set back to the
						// item's quantity first because the remove dialog takes focus and fires
						// this listener again. With the field matching the quantity, that second
						// call sends no update and opens no second dialog, and a cancelled
						// dialog leaves the item as the server has it.
						if (newQuantity == 0 && cartItem.quantity != 0) { // User trying to delete item
							// Note that remove dialog calls focus change as well.
							// Avoid this by prospective setting back to the quantity
							editView.setText(Integer.toString(cartItem.quantity));

							// The dialog is posted 50 ms later rather than opened inside the focus
							// callback. The row it refers to is recorded only when the dialog is
							// actually shown, and nothing is posted if the activity is finishing.
							if (!isFinishing()) {
								view.postDelayed(new Runnable() {
									@Override public void run() {
										cartItemDialog = cartItem;
										editTextQtyDialog = holder.editQuantity;
										showRemoveDialog(cartItem);
									}
								}, 50);
							}
						} else if (cartItem.quantity != newQuantity) {
							// Only a real change is sent; for example, quantity 2 changed to 3
							// sends 3, and re-entering 2 sends nothing.
							updateQuantity(cartItem.basketId, newQuantity);
							closeKeyboard();

						}
					}
				}
			});

			// Beginning of Hack to get the keyboard to hide //
			Handler openHandler = new Handler();
			// Every bind schedules a task that makes the quantity field focusable and focusable in
			// touch mode half a second after the row is bound.
			openHandler.postDelayed(new Runnable() {
				@Override public void run() {
					holder.editQuantity.setFocusable(true);
					holder.editQuantity.setFocusableInTouchMode(true);
				}
			}, 500); // End of Hack to get the keyboard to hide

			// setItemPrice also stores the quantity back into the CartItem before it computes the
			// prices.
			setItemPrice(position, cartItem.quantity, holder);

			// One listener serves both the image and the arrow. It loads the full product by id
			// and, on success, opens the detail screen with a basket heading.
			View.OnClickListener onClickProductDetail = new OnClickListener() {
				@Override public void onClick(View view) {
					LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_product),
							"getProductById", product.productId);
					loadTask.setContext(CheckoutBasketActivity.this);
					loadTask.setCallback(new LoadCallback() {
						@Override public void onLoadTaskCompleted(int loadingTaskId, boolean success,
								HashMap<String, Serializable> mapResults) {
							closeDialogs();
							Product product = (Product) mapResults.get("getProductById");
							if (product == null || success == false) {
								showAlertDialogOk(getString(R.string.generic_loading_error));
							} else {
								Intent intent = new Intent(CheckoutBasketActivity.this, ProductDetailActivity.class);

								Bundle extras = new Bundle();
								extras.putSerializable("product", product);
								extras.putInt("headerType", ProductDetailActivity.HEADER_GENERIC);
								extras.putString("headerTitle",
										getString(R.string.text_heading_basket));

								intent.putExtras(extras);
								startActivity(intent);
								// This activity is finished once the detail screen has started, so
								// it is removed from the back stack.
								finish();
							}

						}
					});
					loadTask.execute();
				}
			};

			holder.layoutImageContainer.setOnClickListener(onClickProductDetail);
			holder.imageArrow.setOnClickListener(onClickProductDetail);

			return convertView;
		}

		/**
		 * Prices are worked out in whole cents. For example, a member price of "49.99" becomes
		 * 4999, times a quantity of 3 gives 14997, and moving the point back gives "149.97", shown
		 * as "R " plus the formatted value. longValue drops any digits below one cent, so "10.005"
		 * gives 1000 cents.
		 */
		public void setItemPrice(final int position, final int quantity, final ViewHolder viewHolder) {
			CartItem cartItem = getItem(position);
			Product product = cartItem.product;
			cartItem.quantity = quantity;

			long centPrice = (new BigDecimal(product.memberPrice)).movePointRight(2).longValue();
			centPrice *= cartItem.quantity;
			String strPrice = "R "
					+ BaseActivity.formatPrice((new BigDecimal(centPrice)).movePointLeft(2).toPlainString());
			viewHolder.textProductMemberPrice.setText(strPrice);

			// Members see one price, their member price. Everyone else also sees the selling
			// price, computed the same way from sellingPrice.
			if (LBApplication.isMember) {
				// One price as member is above sale price
				viewHolder.textProductSalePriceHeading.setVisibility(View.INVISIBLE);
				viewHolder.textProductSalePrice.setVisibility(View.INVISIBLE);

			} else {
				centPrice = (new BigDecimal(product.sellingPrice)).movePointRight(2).longValue();
				centPrice *= cartItem.quantity;
				strPrice = "R " + BaseActivity.formatPrice((new BigDecimal(centPrice)).movePointLeft(2).toPlainString());
				viewHolder.textProductSalePrice.setText(strPrice);

				viewHolder.textProductSalePriceHeading.setVisibility(View.VISIBLE);
				viewHolder.textProductSalePrice.setVisibility(View.VISIBLE);
			}

		}

		/**
		 * Fills the footer and header totals from the cart's server-side totals. The regular-price
		 * total row is hidden for members.
		 */
		public void setTotalPrice() {
			TextView textCheckoutMemberTotalPrice = (TextView) findViewById(R.id.textCheckoutMemberTotalPrice);
			TextView textCheckoutMemberTotalSavePrice = (TextView) findViewById(R.id.textCheckoutMemberTotalSavePrice);
			TextView textCheckoutRegularTotalPrice = (TextView) findViewById(R.id.textCheckoutRegularTotalPrice);
			TextView textCheckoutHeaderTotalPrice = (TextView) findViewById(R.id.textCheckoutHeaderTotalPrice);

			if (LBApplication.isMember) {
				findViewById(R.id.layoutCheckoutRegularTotalPrice).setVisibility(View.GONE);
			}

			if (null == textCheckoutMemberTotalPrice || null == textCheckoutMemberTotalSavePrice
					|| null == textCheckoutRegularTotalPrice) {
				textCheckoutMemberTotalPrice.setText("?");
				textCheckoutMemberTotalSavePrice.setText("?");
				textCheckoutRegularTotalPrice.setText("?");
			} else {

				// The cart totals go through BigDecimal.toPlainString before formatting, so a
				// value such as "1.5E+2" is formatted as "150".
				String strCheckoutMemberTotal = "R "
						+ BaseActivity.formatPrice((new BigDecimal(cart.memberBasketTotal)).toPlainString());
				String strCheckoutMemberTotalSave = getString(R.string.text_save_title)
						+ " R "
						+ BaseActivity.formatPrice((new BigDecimal(cart.memberBasketSaving)).toPlainString());
				String strCheckoutRegularTotal = "R "
						+ BaseActivity.formatPrice((new BigDecimal(cart.sellingBasketTotal)).toPlainString());

				textCheckoutMemberTotalPrice.setText(strCheckoutMemberTotal);
				textCheckoutMemberTotalSavePrice.setText(strCheckoutMemberTotalSave);
				textCheckoutRegularTotalPrice.setText(strCheckoutRegularTotal);

				// The header shows the member total to members and the regular total to everyone
				// else.
				if (LBApplication.isMember) {
					textCheckoutHeaderTotalPrice.setText(strCheckoutMemberTotal);
				} else {
					textCheckoutHeaderTotalPrice.setText(strCheckoutRegularTotal);
				}
			}
		}

	}

	/**
	 * Holds the row's view references, found once at inflation and kept as the row's tag so a
	 * reused row need not look them up again.
	 */
	static class ViewHolder {
		ImageView imageProduct;
		TextView textProductTitle;
		TextView textProductFormat;
		TextView textProductRoleValue;
		TextView textProductSalePrice;
		TextView textProductMemberPrice;

		ImageView imageArrow;
		ImageView imageProductWishlist;
		ImageView imageProductBasketRemove;
		EditText editQuantity;

		ViewGroup layoutImageContainer;

		TextView textProductMemberPriceHeading;
		TextView textProductSalePriceHeading;
		View viewDivider; // Top divider
	}

}
