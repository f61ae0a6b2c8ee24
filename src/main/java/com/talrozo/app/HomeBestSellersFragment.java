/*
 * Shows the club's best-selling products one at a time, with a product-detail view, tabs and
 * previous/next arrows. On the first resume, getData starts BestSellerTask, which fills
 * arrBestSeller in the background. Its onPostExecute then calls either onDataLoaded or
 * showLoadingError. onDataLoaded and moveToProduct redraw the item at currentProductIndex with
 * initProductDetails, initProductTabs, initButtons and initPagination, in that order, because
 * initProductDetails sets the product field the tabs read. onStop cancels the task and resets
 * firstRun so the list is fetched again. The wishlist, basket and related-product views start
 * LoadTask calls and update the screen from their callbacks.
 */
package com.talrozo.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.Product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeBestSellersFragment extends Fragment {
	
	@SuppressWarnings("unused")
	private static final String TAG = HomeBestSellersFragment.class.getSimpleName();

	/**
	 * Root view inflated in onCreateView; most lookups go through it, while the tabs, pagination,
	 * share button and related-product containers are found through the activity's window, which
	 * includes this view once it is attached.
	 */
	private ViewGroup mViewRoot;
	private LayoutInflater mLayoutInflater;
	/**
	 * Set in onCreateView; the host must be a HomeScreenActivity, or that cast throws
	 * ClassCastException. It supplies the data loader, wishlist and basket state, image loading
	 * and dialogs.
	 */
	private HomeScreenActivity mActivity;
	/**
	 * Most recently started load; onStop is the only place that cancels it.
	 */
	private BestSellerTask asyncBestSeller;
	
	/**
	 * Replaced as a whole by BestSellerTask with whatever the data loader returns, which may be
	 * null or empty; written on the background thread and read on the main thread after
	 * onPostExecute.
	 */
	ArrayList<Product> arrBestSeller = new ArrayList<Product>();
	/**
	 * True until the first resume starts a load; onStop sets it back to true, so the following
	 * resume fetches again instead of only redrawing.
	 */
	private boolean firstRun = true;
	/**
	 * Position in arrBestSeller that is on screen; starts at 0, so a fresh load shows the first
	 * best seller.
	 */
	private int currentProductIndex = 0;
	/**
	 * Written only by initProductDetails and read by initProductTabs to decide whether the More
	 * tab appears.
	 */
	private Product product;
	
	/**
	 * Takes no arguments and puts nothing in a Bundle; all data comes from the load started in
	 * onResume.
	 */
	public static Fragment newInstance() {
		HomeBestSellersFragment f = new HomeBestSellersFragment();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated with a null parent, so the view is not attached here and its root layout params
		// are not resolved against the container; the fragment manager attaches the returned view.
		mViewRoot = (ViewGroup)inflater.inflate(R.layout.fragment_home_best_sellers, null);
		// Kept for inflating the "more" product rows in initProductDetails.
		mLayoutInflater = getLayoutInflater(savedInstanceState);
		mActivity = (HomeScreenActivity)getActivity();
		
		// Content and arrows stay hidden until onDataLoaded shows them, so only the progress
		// loader is visible while the list loads.
		mViewRoot.findViewById(R.id.layoutMainContent).setVisibility(View.GONE);
		mViewRoot.findViewById(R.id.layoutBestSellerPagination).setVisibility(View.GONE);

		return mViewRoot;
	}
	
	@Override
	public void onStart() {
		super.onStart();

	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// The first resume loads the list, in place of any error left by a cancelled load; later
		// resumes redraw from arrBestSeller with no new request.
		if (firstRun) {
			hideLoadingError();
			getData();
			firstRun = false;
		} else {
			// redraw from the already loaded data; any error here is ignored
			try {
				// With an empty or null list, initButtons calls arrBestSeller.get and throws
				// IndexOutOfBoundsException or NullPointerException; this catch absorbs it.
				onDataLoaded();
			} catch (Exception e) {
				
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// isCancelled() also returns false for a task that ran to completion. In that case
		// cancel(true) does nothing, but firstRun still becomes true, so the next resume fetches
		// the list again. A task that was already cancelled, such as one cancelled offline in
		// onPreExecute, leaves firstRun false, so the next resume only redraws.
		if ( asyncBestSeller != null && !asyncBestSeller.isCancelled() ) {
			asyncBestSeller.cancel(true);
			firstRun = true;
		}
	}
	
	public void getData() {
		// onPostExecute and onCancelled are delivered later on the main thread, so showing the
		// loader after execute() still comes before any error view that hides it.
		asyncBestSeller = new BestSellerTask();
		asyncBestSeller.execute();
		
		ProgressBar pl = (ProgressBar) mViewRoot.findViewById(R.id.progressLoader);
		pl.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called by the pagination arrows with the current index plus or minus one. It runs the same
	 * four redraw steps as onDataLoaded, in the same order, but leaves the visibility of the
	 * content, arrows and loader alone.
	 */
	public void moveToProduct(int index) {
		currentProductIndex = index;
		
		if ( index >= arrBestSeller.size() || index < 0 ) {
			// requested index is out of range
		} else {
			currentProductIndex = index;
		
			initProductDetails();
			initProductTabs();
			initButtons();
			initPagination();
		}

	}
	
	/**
	 * Reached from onPostExecute with a non-empty list, and from onResume on later resumes.
	 * Besides redrawing the current item, it reveals the content and arrows and hides the loader.
	 * If the list is empty, initProductDetails returns early and initButtons then throws on get().
	 */
	public void onDataLoaded() {	
		if ( !mActivity.isFinishing() && arrBestSeller != null ) {
			
			initProductDetails();		// must run first, it sets the current product
			initProductTabs();
			initButtons();
			initPagination();
	        
			RelativeLayout layoutMainContent = (RelativeLayout)mViewRoot.findViewById(R.id.layoutMainContent);
			layoutMainContent.setVisibility(View.VISIBLE);
			
			LinearLayout layoutBestSellerPagination = (LinearLayout)mViewRoot.findViewById(R.id.layoutBestSellerPagination);
			layoutBestSellerPagination.setVisibility(View.VISIBLE);
				
	        ProgressBar pl = (ProgressBar)mViewRoot.findViewById(R.id.progressLoader);
	        pl.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both listeners read currentProductIndex when clicked, not when set. Example with 5 products:
	 * at index 0 only Next shows; at index 4 the test 4 < 5-1 fails, so only Previous shows. With
	 * a single product, both arrows are hidden.
	 */
	private void initPagination() {		
		View viewPrevious = mActivity.findViewById(R.id.layoutBestSellerPaginationPrevious);
		View viewNext = mActivity.findViewById(R.id.layoutBestSellerPaginationNext);
		
		if ( currentProductIndex > 0 ) {
			viewPrevious.setVisibility(View.VISIBLE);
			viewPrevious.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveToProduct(currentProductIndex-1);
				}
			});
		} else {
			// INVISIBLE keeps the arrow's space so the layout does not shift, and clearing the
			// listener stops a hidden arrow from moving the index.
			viewPrevious.setVisibility(View.INVISIBLE);
			viewPrevious.setOnClickListener(null);
		}
		
		if ( currentProductIndex < arrBestSeller.size()-1 ) {
			viewNext.setVisibility(View.VISIBLE);
			viewNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveToProduct(currentProductIndex+1);
				}
			});
		} else {
			viewNext.setVisibility(View.INVISIBLE);
			viewNext.setOnClickListener(null);
		}
	}
	
	/**
	 * Wires three tabs that each colour their own label blue, colour the other two as unselected,
	 * and show only their own content layout. It selects no tab itself, so the open tab carries
	 * over from product to product unless the More or Tracks tab is hidden.
	 */
	private void initProductTabs() {
        final TextView textProductTabSynopsis = (TextView)mActivity.findViewById(R.id.textProductTabSynopsis);
        final TextView textProductTabMore = (TextView)mActivity.findViewById(R.id.textProductTabMore);
        final TextView textProductTabTracks = (TextView)mActivity.findViewById(R.id.textProductTabTracks);
        
        final LinearLayout layoutProductTabSynopsis = (LinearLayout)mActivity.findViewById(R.id.layoutProductTabSynopsis);
        final LinearLayout layoutProductTabMore = (LinearLayout)mActivity.findViewById(R.id.layoutProductTabMore);
        final LinearLayout layoutProductTabTracks = (LinearLayout)mActivity.findViewById(R.id.layoutProductTabTracks);

        // The views are final locals so the anonymous listeners can capture them; each listener
        // only switches colours and layouts and does no loading.
        textProductTabSynopsis.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				textProductTabSynopsis.setTextColor(getResources().getColor(R.color.blue));
				textProductTabMore.setTextColor(getResources().getColor(R.color.text_tab_unselected));
				textProductTabTracks.setTextColor(getResources().getColor(R.color.text_tab_unselected));
				
				layoutProductTabSynopsis.setVisibility(View.VISIBLE);
				layoutProductTabMore.setVisibility(View.GONE);
				layoutProductTabTracks.setVisibility(View.GONE);
			}
		});
        
        // The More tab is offered only when the current product has at least one related "more"
        // product; product is null if initProductDetails returned early.
        if (product != null && product.arrMoreProduct != null && product.arrMoreProduct.size() > 0) {
        	textProductTabMore.setVisibility(View.VISIBLE);
        	textProductTabMore.setOnClickListener(new View.OnClickListener() {			
    			@Override
    			public void onClick(View v) {
    				textProductTabSynopsis.setTextColor(getResources().getColor(R.color.text_tab_unselected));
    				textProductTabMore.setTextColor(getResources().getColor(R.color.blue));
    				textProductTabTracks.setTextColor(getResources().getColor(R.color.text_tab_unselected));
    				
    				layoutProductTabSynopsis.setVisibility(View.GONE);
    				layoutProductTabMore.setVisibility(View.VISIBLE);
    				layoutProductTabTracks.setVisibility(View.GONE);
    			}
    		});
        } else {
        	layoutProductTabMore.setVisibility(View.GONE);	// hide the layout also
        	// INVISIBLE rather than GONE keeps the tab's slot in the row, and the cleared listener
        	// keeps the hidden label from opening the empty layout.
        	textProductTabMore.setVisibility(View.INVISIBLE);
        	textProductTabMore.setOnClickListener(null);
        }
        
        textProductTabTracks.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				textProductTabSynopsis.setTextColor(getResources().getColor(R.color.text_tab_unselected));
				textProductTabMore.setTextColor(getResources().getColor(R.color.text_tab_unselected));
				textProductTabTracks.setTextColor(getResources().getColor(R.color.blue));
				
				layoutProductTabSynopsis.setVisibility(View.GONE);
				layoutProductTabMore.setVisibility(View.GONE);
				layoutProductTabTracks.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Reads the product straight from arrBestSeller at currentProductIndex, so it throws on an
	 * empty list. The labels show the activity's wishlist and basket state at draw time. Each
	 * click checks that state again, so add or remove is chosen from the current state, not from
	 * the label.
	 */
	public void initButtons() {
		final Product product = arrBestSeller.get(currentProductIndex);
		
		LinearLayout btnProductWishlist = (LinearLayout)mViewRoot.findViewById(R.id.btnProductWishlist);
		LinearLayout btnProductBasket = (LinearLayout)mViewRoot.findViewById(R.id.btnProductBasket);
		TextView textProductEbookNotice = (TextView)mViewRoot.findViewById(R.id.textProductEbookNotice);
		
		final ImageView imageProductWishList = (ImageView)btnProductWishlist.findViewById(R.id.imageProductWishList);
		final TextView textProductWishlist = (TextView)btnProductWishlist.findViewById(R.id.textProductWishlist);
		
		final ImageView imageProductBasket = (ImageView)btnProductBasket.findViewById(R.id.imageProductBasket);
		final TextView textProductBasket = (TextView)btnProductBasket.findViewById(R.id.textProductBasket);
		
		// The transparent icon with a "remove" label marks a product that is already in the
		// wishlist; the basket button below uses the same convention.
		if ( mActivity.inWishlist(product.productId) ) {
			imageProductWishList.setImageResource(R.drawable.ico_wishlist_transparent);
			textProductWishlist.setText(getString(R.string.btn_remove_from_wishlist));
		} else {
			imageProductWishList.setImageResource(R.drawable.ico_wishlist);
			textProductWishlist.setText(getString(R.string.btn_add_to_wishlist));
		}
		
		if ( mActivity.inBasket(product.productId) ) {
			imageProductBasket.setImageResource(R.drawable.ico_basket_transparent);
			textProductBasket.setText(getString(R.string.btn_remove_from_basket));
		} else {
			imageProductBasket.setImageResource(R.drawable.ico_basket);
			textProductBasket.setText(getString(R.string.btn_add_to_basket));
		}

		// Both action buttons are always shown here and the e-book notice is always hidden,
		// whatever the product type.
		btnProductWishlist.setVisibility(View.VISIBLE);
		btnProductBasket.setVisibility(View.VISIBLE);
		textProductEbookNotice.setVisibility(View.GONE);

		btnProductWishlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Adding sends only the product id. Removing first asks the data loader for the
				// local wishlist id of this product and sends it ahead of the product id.
				if ( !mActivity.inWishlist(product.productId) ) {
					LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), 
							getString(R.string.dialog_adding_to_wishlist), "addToWishList");
					loadTask.addParam(product.productId);
					loadTask.setContext(mActivity);
					loadTask.setCallback(new LoadTask.LoadCallback() {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							// Only a successful call flips the icon and label; a failure leaves
							// the button as it was and shows an error dialog.
							if ( success ) {
								mActivity.showAlertDialogOk(getString(R.string.dialog_wishlist_add_success));
								imageProductWishList.setImageResource(R.drawable.ico_wishlist_transparent);
								textProductWishlist.setText(mActivity.getString(R.string.btn_remove_from_wishlist));
							} else {
								mActivity.showAlertDialogOk(getString(R.string.dialog_wishlist_add_error));
							}
						}
					});
					loadTask.execute();
				} else {
					LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), 
							getString(R.string.dialog_removing_from_wishlist), "removeFromWishList");
					loadTask.addParam(mActivity.getDataLoader().getLocalWishlistId(product.productId));
					loadTask.addParam(product.productId);
					loadTask.setContext(mActivity);
					loadTask.setCallback(new LoadTask.LoadCallback() {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							if ( success ) {
								mActivity.showAlertDialogOk(getString(R.string.dialog_wishlist_remove_success));
								imageProductWishList.setImageResource(R.drawable.ico_wishlist);
								textProductWishlist.setText(mActivity.getString(R.string.btn_add_to_wishlist));
							} else {
								mActivity.showAlertDialogOk(getString(R.string.dialog_wishlist_remove_error));
							}
						}
					});
					loadTask.execute();
				}
			}
		});

		btnProductBasket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Adding to the basket sends the product id and the quantity as the string "1".
				// Removing sends the local basket id from the data loader, then the product id.
				if ( !mActivity.inBasket(product.productId) ) {
					LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), 
							getString(R.string.dialog_adding_to_basket), "addToCart");
					loadTask.addParam(product.productId);
					loadTask.addParam("1");
					loadTask.setContext(mActivity);
					loadTask.setCallback(new LoadTask.LoadCallback() {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							if ( success ) {
								mActivity.showAlertDialogOk(getString(R.string.dialog_cart_add_success));
								imageProductBasket.setImageResource(R.drawable.ico_basket_transparent);
								textProductBasket.setText(getString(R.string.btn_remove_from_basket));
							} else {
								mActivity.showAlertDialogOk(getString(R.string.dialog_cart_add_error));
							}
						}
					});
					loadTask.execute();
				} else {
					LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), 
							getString(R.string.dialog_removing_from_basket), "removeFromBasket");
					loadTask.addParam(mActivity.getDataLoader().getLocalBasketId(product.productId));
					loadTask.addParam(product.productId);
					loadTask.setContext(mActivity);
					loadTask.setCallback(new LoadTask.LoadCallback() {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							if ( success ) {
								mActivity.showAlertDialogOk(getString(R.string.dialog_cart_remove_success));
								// set the button back to the default icon and text
								imageProductBasket.setImageResource(R.drawable.ico_basket);
								textProductBasket.setText(getString(R.string.btn_add_to_basket));
							} else {
								mActivity.showAlertDialogOk(getString(R.string.dialog_cart_remove_error));
							}
						}
					});
					loadTask.execute();
				}
			}
		});
		
		// Found through the activity's window. It shares a plain-text message with a subject and a
		// link ending in the current product's id, and always offers a chooser.
		LinearLayout shareButton = (LinearLayout)mActivity.findViewById(R.id.btnProductShare);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.text_share_title));
				intent.putExtra(android.content.Intent.EXTRA_TEXT, "http://203.0.113.10/products/view/" + product.productId);
				startActivity(Intent.createChooser(intent, "Share via"));
			}
		});
	}

	/**
	 * Fills every detail view for arrBestSeller[currentProductIndex] and rebuilds the
	 * also-available, more and track rows. An early return leaves product and all views as the
	 * previous draw left them.
	 */
	private void initProductDetails() {
		if ( mActivity.isFinishing() || arrBestSeller == null || arrBestSeller.size() == 0 ) {
			return;
		}
		
		// Must be set before initProductTabs runs, since that method reads this field.
		product = arrBestSeller.get(currentProductIndex);
		
		TextView textProductTitle = (TextView)mViewRoot.findViewById(R.id.textProductTitle);
        TextView textProductFormat = (TextView)mViewRoot.findViewById(R.id.textProductFormat);
        TextView textProductRoleValue = (TextView)mViewRoot.findViewById(R.id.textProductRoleValue);
        TextView textProductSalePrice = (TextView)mViewRoot.findViewById(R.id.textProductSalePrice);
        TextView textProductMemberPrice = (TextView)mViewRoot.findViewById(R.id.textProductMemberPrice);
        TextView textProductItemNo = (TextView)mViewRoot.findViewById(R.id.textProductItemNo);
        TextView textProductISBN = (TextView)mViewRoot.findViewById(R.id.textProductISBN);
        TextView textProductDescription = (TextView)mViewRoot.findViewById(R.id.textProductDescription);
        TextView textProductInStock = (TextView)mViewRoot.findViewById(R.id.textProductInStock);
        TextView textProductPages = (TextView)mViewRoot.findViewById(R.id.textProductPages);
        TextView textLeaderProduct = (TextView)mViewRoot.findViewById(R.id.textLeaderProduct);
        
        textProductTitle.setText(product.title);
        // Requires a non-null format; for example "cd" is shown as "[CD]".
        textProductFormat.setText("[" + product.format.toUpperCase() + "]");
		
        // A blank role value is shown as a single space, and its listener is cleared.
        if ( product.productRoleValue.trim().equals("") ) {
        	textProductRoleValue.setText(" ");
        	textProductRoleValue.setOnClickListener(null);
        } else if ( !product.roleValueIds.equals("") || "".equals(product.productRoleValue.trim()) ) {
        	@SuppressWarnings("unused")
			HashMap<String, String> mapRoleIdValue = new HashMap<String, String>();
        	String concatRoleValue = "";
        	// Ids are split on "," and values on ", ". The loop runs once per id and indexes the
        	// values with the same counter, so there must be at least as many values as ids.
        	// Example: ids "7,9" and values "A, B" give "  A, B", which is prefixed with the title
        	// string and parsed as HTML.
        	String[] arrRoleValueId = product.roleValueIds.split(",");
        	String[] arrRoleValue = product.productRoleValue.split(", ");
        	
        	for ( int j = 0; j < arrRoleValueId.length; j++ ) {
        		if ( j > 0 ) concatRoleValue += ", "; else concatRoleValue += "  ";
        		concatRoleValue += arrRoleValue[j];
        	}
        	
        	textProductRoleValue.setText(Html.fromHtml(getString(R.string.text_role_value_title) + concatRoleValue));
        	
        } else {
    		textProductRoleValue.setText(product.productRoleValue);
    		textProductRoleValue.setOnClickListener(null);
        }

        // Both prices go through BaseActivity.formatPrice and get the currency-sign resource in
        // front.
        textProductMemberPrice.setText(getResources().getString(R.string.text_money_sign) + BaseActivity.formatPrice(product.memberPrice));
        textProductSalePrice.setText(getResources().getString(R.string.text_money_sign) + BaseActivity.formatPrice(product.sellingPrice));
        
        // An empty hermesProductCode is shown as "-"; the ISBN on the next line is shown as is.
        textProductItemNo.setText(getString(R.string.text_product_no_title) + ( "".equals(product.hermesProductCode) ? "-" : product.hermesProductCode ) );
        textProductISBN.setText(getResources().getString(R.string.text_isbn_title) + product.ISBN);
        
        // A null or blank description shows the placeholder string; anything else is rendered as
        // HTML.
        if ( product.productDescription == null || "".equals(product.productDescription.trim()) ) {
        	textProductDescription.setText(getString(R.string.empty_product_description));
        } else {
        	textProductDescription.setText(Html.fromHtml(product.productDescription));
        }
        
        LinearLayout layoutProductImageContainer = (LinearLayout)mViewRoot.findViewById(R.id.layoutProductImageContainer);
        mActivity.unbindDrawables(layoutProductImageContainer);
        // A new image layout for the product type is put at position 0 only when the activity
        // returns one and the product has a big thumbnail name; the image then loads
        // asynchronously through the activity's image loader.
        ViewGroup layoutImage = mActivity.getImageLayoutByProductType(product.productTypeId, true); 
        if ( layoutImage != null ) {
	        if ( !"".equals(product.thumbBigName)) {
				layoutProductImageContainer.addView(layoutImage, 0);
				ImageView imageProduct = (ImageView)layoutImage.findViewById(R.id.imageProduct);
				mActivity.imageLoader.displayImage(product.thumbBigName, imageProduct, mActivity.imageLoaderOptions);
	        }
        }
		
        textProductInStock.setText(product.stockIndicator);
        
        // show the first attribute (pages)
        if (product.mapAttributes != null && product.mapAttributes.size() > 0) {        	
	        // The loop stops after one entry, so the map's own iteration order decides which
	        // attribute is shown.
	        for (Map.Entry<String, String> entry : product.mapAttributes.entrySet()) {
	           String key = entry.getKey();
	           String value = entry.getValue();
	           textProductPages.setText(key + ": " + value);
	           break;
	        }     
	        
	        // The right-hand divider is shown and hidden together with the attribute text.
	        textProductPages.setVisibility(View.VISIBLE);
			mViewRoot.findViewById(R.id.viewDividerIdentificationRight).setVisibility(View.VISIBLE);
        } else {
        	textProductPages.setVisibility(View.GONE);
    		mViewRoot.findViewById(R.id.viewDividerIdentificationRight).setVisibility(View.GONE);
        }
        
        LinearLayout layoutProductAlsoAvailable = (LinearLayout)mActivity.findViewById(R.id.layoutProductAlsoAvailable);
        LinearLayout.LayoutParams lpAlsoAvailable = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // remove all previously added rows, keeping the first child
		while (true) {
			// Removing index 1 again and again shifts the later children down until at most the
			// first child remains.
			if ( layoutProductAlsoAvailable.getChildCount() > 1 ) {
				layoutProductAlsoAvailable.removeViewAt(1);
			} else break;
		}
		
		// Only visibility is decided here; the loop below dereferences mapAlsoAvailable in either
		// case.
		if ( product.mapAlsoAvailable != null && product.mapAlsoAvailable.size() != 0 ) {
			layoutProductAlsoAvailable.setVisibility(View.VISIBLE);
		} else {
			layoutProductAlsoAvailable.setVisibility(View.GONE);
		}
		
        // i counts rows so the last entry ends with a space instead of ", ". Example with keys A,
        // B, C: the rows read "A, ", "B, " and "C ", each underlined. Keys are labels and values
        // are product ids.
        int i = 0;
        for (Map.Entry<String, String> entry : product.mapAlsoAvailable.entrySet()) {
        	i++;
		    final String alsoAvailDescription = entry.getKey();
		    final String alsoAvailProductId = entry.getValue();
		    
			TextView textProductAlsoAvailable = (TextView)mActivity.getLayoutInflater().inflate(R.layout.product_detail_also_available_row, null);
		    textProductAlsoAvailable.setText( Html.fromHtml( "<u>" + alsoAvailDescription + "</u>" + ( i == product.mapAlsoAvailable.size() ? " " : ", " ) ) );
		    textProductAlsoAvailable.setLayoutParams(lpAlsoAvailable);
		    textProductAlsoAvailable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Loads the product by id. On success it opens ProductDetailActivity with the
					// product, the normal header type, the activity's navigation list and the
					// subcategory, then finishes the host activity. On failure it shows the
					// generic error.
					LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), getString(R.string.dialog_loading_product), "getProductById", alsoAvailProductId);
					loadTask.setContext(mActivity);
					loadTask.setCallback(new LoadTask.LoadCallback() {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							// Dialogs are closed before the outcome is checked, so the progress
							// dialog goes away on success and on failure.
							mActivity.closeDialogs();
							
							// LoadTask results are keyed by the loader method name.
							Product product = (Product)mapResults.get("getProductById");
							if ( product != null && success ) {
								Intent intent = new Intent(mActivity, ProductDetailActivity.class);
								Bundle extras = new Bundle();
								extras.putSerializable("product", product);
								extras.putInt("headerType", ProductDetailActivity.HEADER_NORMAL);
								extras.putSerializable("arrMainNavigation", mActivity.arrMainNavigation);
								extras.putString("subCategoryId", product.subCategoryId);
								intent.putExtras(extras);
								startActivity(intent);
								
								mActivity.finish();
							} else {
								mActivity.showAlertDialogOk(getString(R.string.generic_loading_error));
							}
						}
					});
					loadTask.execute();
				}
			});
		    layoutProductAlsoAvailable.addView(textProductAlsoAvailable);
		}
        
		// More
		LinearLayout layoutMoreContainer = (LinearLayout)mActivity.findViewById(R.id.layoutProductMoreProductRowContainer);
		// The container is passed to the activity's unbindDrawables and then emptied, so rows from
		// the previous product never pile up.
		mActivity.unbindDrawables(layoutMoreContainer);
        layoutMoreContainer.removeAllViews();
        
        if ( product.arrMoreProduct.size() > 0 ) {
        	int rowCount = 0;

        	// At most six rows: nine more products give six rows, and four give four.
        	if ( product.arrMoreProduct.size() > 6 ) rowCount = 6;
        	else rowCount = product.arrMoreProduct.size();
        	
			for ( int j = 0; j < rowCount; j++ ) {
				final Product.MoreProduct moreProduct = product.arrMoreProduct.get(j);
				
				LinearLayout viewRow = (LinearLayout)mLayoutInflater.inflate(R.layout.product_detail_more_row, null);
				
				LinearLayout layoutImageContainer = (LinearLayout)viewRow.findViewById(R.id.layoutImageContainer);
				// The image layout is picked by the main product's type, not by the type of the
				// more product in the row.
				ViewGroup layoutMoreImage = mActivity.getImageLayoutByProductType(product.productTypeId); 
				if ( layoutMoreImage != null ) {
					layoutImageContainer.addView(layoutMoreImage, 0);
				}
				// Looked up inside the image container, so it is null when no layout was added for
				// the type; then no image is requested.
				ImageView imageProduct = (ImageView)layoutImageContainer.findViewById(R.id.imageProduct);
				if ( imageProduct != null && !"".equals(moreProduct.thumbTinyName) ) {
					mActivity.imageLoader.displayImage(moreProduct.thumbTinyName, imageProduct, mActivity.imageLoaderOptions);
				}
				
				TextView textProductMoreMemberPrice = (TextView)viewRow.findViewById(R.id.textProductMoreMemberPrice);
				textProductMoreMemberPrice.setText(getString(R.string.text_money_sign) + BaseActivity.formatPrice(moreProduct.moreMemberPrice));
				
				TextView textProductMoreSalePrice = (TextView)viewRow.findViewById(R.id.textProductMoreSalePrice);
				textProductMoreSalePrice.setText(getString(R.string.text_money_sign) + BaseActivity.formatPrice(moreProduct.moreSellingPrice));
				
				// The row click follows the same load-and-open path as the also-available links,
				// using this more product's id.
				viewRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        LoadTask loadTask = new LoadTask(mActivity.getDataLoader(), 
                                getString(R.string.dialog_loading_product), "getProductById", moreProduct.productId);
                        loadTask.setContext(mActivity);
                        loadTask.setCallback(new LoadTask.LoadCallback() {
                            @Override
                            public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
                                mActivity.closeDialogs();
                                
                                Product product = (Product)mapResults.get("getProductById");
                                if ( product != null && success ) {
    								Intent intent = new Intent(mActivity, ProductDetailActivity.class);
    								Bundle extras = new Bundle();
                                    extras.putSerializable("product", product);
                                    extras.putInt("headerType", ProductDetailActivity.HEADER_NORMAL);
                                    extras.putSerializable("arrMainNavigation", mActivity.arrMainNavigation);
                                    extras.putString("subCategoryId", product.subCategoryId);
    								intent.putExtras(extras);
    								startActivity(intent);
    								
    								mActivity.finish();
                                } else {
                                    mActivity.showAlertDialogOk(getString(R.string.generic_loading_error));
                                }
                            }
                        });
						loadTask.execute();
					}
				});
				
				layoutMoreContainer.addView(viewRow);
			}
        }
        
        // add tracks
        LinearLayout layoutProductTracksRowContainer = (LinearLayout)mViewRoot.findViewById(R.id.layoutProductTracksRowContainer);
        layoutProductTracksRowContainer.removeAllViews();
        
        if ( product.arrProductTrack.size() > 0 ) {
        	// Runs before initProductTabs on each draw, so the tab hidden or shown here is the
        	// state the tab listeners are wired against.
        	setTracklistEnabled(true);
        	
        	// Disc numbers run from 0 through numberOfDisks inclusive, passed as strings. With
        	// numberOfDisks 2, discs "0", "1" and "2" are tried, and those with no tracks get no
        	// heading. Disc 0's heading has no number.
        	for ( int diskNumber = 0; diskNumber <= product.numberOfDisks; diskNumber++ ) {
        		final ArrayList<Product.ProductTrack> arrTracksForDisc = product.getTracksForDisc(Integer.toString(diskNumber));
				if ( arrTracksForDisc.size() == 0 ) continue;
        		
				TextView viewHeadingRow = (TextView)mActivity.getLayoutInflater().inflate(R.layout.product_tracklist_heading_row, null);
				if ( diskNumber == 0 ) {
					viewHeadingRow.setText(getString(R.string.text_tracks_heading));
				} else {
					viewHeadingRow.setText(getString(R.string.text_tracks_heading) + " " + Integer.toString(diskNumber));
				}
				
				layoutProductTracksRowContainer.addView(viewHeadingRow);
				
				for ( int j = 0; j < arrTracksForDisc.size(); j++ ) {
					Product.ProductTrack productTrack = arrTracksForDisc.get(j);
					TextView viewRow = (TextView)mActivity.getLayoutInflater().inflate(R.layout.product_tracklist_track_row, null);
					viewRow.setText(productTrack.trackNumber + ". " + productTrack.trackName);
					layoutProductTracksRowContainer.addView(viewRow);
					
					// The last track of each disc gets a bottom margin so the disc groups are
					// spaced apart. After addView the row normally holds LinearLayout params from
					// the container; a fresh wrap-content pair is used if it has none.
					if ( j == arrTracksForDisc.size()-1 ) { 
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewRow.getLayoutParams();
						if ( layoutParams == null ) {
							layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						}
						
						layoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.padding_medium));
						viewRow.setLayoutParams(layoutParams);
					}
				}
			}
        } else {
        	setTracklistEnabled(false);
        }
        
        textLeaderProduct.setText(product.leaderProduct);
	}
	
	/**
	 * Shows or hides the Tracks tab label and two spacers; the spacers are null-checked because
	 * findViewById may not find them.
	 */
	protected void setTracklistEnabled(boolean tracklistEnabled) {
		TextView textProductTabTracks = (TextView)mViewRoot.findViewById(R.id.textProductTabTracks);
		if ( tracklistEnabled ) {
			textProductTabTracks.setVisibility(View.VISIBLE);
		} else {
			textProductTabTracks.setVisibility(View.GONE);
		}
		
		View viewProductTrackSpacer1 = mViewRoot.findViewById(R.id.viewProductTrackSpacer1);
		if ( viewProductTrackSpacer1 != null ) {
			if ( tracklistEnabled ) {
				viewProductTrackSpacer1.setVisibility(View.VISIBLE);
			} else {
				viewProductTrackSpacer1.setVisibility(View.GONE);
			}
		}

		View viewProductTrackSpacer2 = mViewRoot.findViewById(R.id.viewProductTrackSpacer2);
		if ( viewProductTrackSpacer2 != null ) {
			if ( tracklistEnabled ) {
				viewProductTrackSpacer2.setVisibility(View.VISIBLE);
			} else {
				viewProductTrackSpacer2.setVisibility(View.GONE);
			}
		}
		
		// switch to first tab if tracklist is disabled
		View layoutProductTabTracks = mActivity.findViewById(R.id.layoutProductTabTracks);
		// performClick only does something once initProductTabs has set the synopsis listener; on
		// the very first draw, initProductDetails calls this before that listener exists.
		if ( !tracklistEnabled && layoutProductTabTracks != null && layoutProductTabTracks.getVisibility() == View.VISIBLE ) {
			// auto select the first tab
			mViewRoot.findViewById(R.id.textProductTabSynopsis).performClick();
		}
	}
		
	/**
	 * Hides the loader, shows the message and arms Retry. Retry starts a new load, clears its own
	 * listener so further taps start nothing until the next error arms it again, and swaps the
	 * error view for the loader.
	 */
	public void showLoadingError(String errorMessage) {
		ProgressBar pl = (ProgressBar)mViewRoot.findViewById(R.id.progressLoader);
		if ( pl != null ) {
	        pl.setVisibility(View.GONE);
		}
		
		TextView textErrorMessage = (TextView)mViewRoot.findViewById(R.id.textErrorMessage);
		textErrorMessage.setText(errorMessage);
		
		LinearLayout layoutError = (LinearLayout)mViewRoot.findViewById(R.id.layoutError);
		layoutError.setVisibility(View.VISIBLE);
		
		Button btnErrorRetry = (Button)mViewRoot.findViewById(R.id.btnErrorRetry);
		btnErrorRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
				v.setOnClickListener(null);
				
				hideLoadingError();
			}
		});
	}

	/**
	 * Called before each load from onResume and Retry, so the error view is never visible
	 * alongside the loader.
	 */
	public void hideLoadingError() {
		LinearLayout layoutError = (LinearLayout)mViewRoot.findViewById(R.id.layoutError);
		layoutError.setVisibility(View.GONE);
		
		ProgressBar pl = (ProgressBar)mViewRoot.findViewById(R.id.progressLoader);
		pl.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns nothing through AsyncTask; the result reaches the main thread only through the outer
	 * arrBestSeller field, which doInBackground replaces.
	 */
	private final class BestSellerTask extends AsyncTask<Void, Void, Void> {
		public final String TAG = BestSellerTask.class.getSimpleName();		// shadows the outer TAG
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// check if there is Internet connection
			if ( !mActivity.getDataLoader().isOnline() ) {
				// Cancelling in onPreExecute means the task ends in onCancelled, which shows the
				// no-connection message, rather than in onPostExecute.
				cancel(true);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Connectivity is checked again on the background thread; cancelling here also routes
			// the task to onCancelled instead of onPostExecute.
			if ( !mActivity.getDataLoader().isOnline() ) {
				cancel(true);
			} else {
				// Fetches the leader products for LBApplication.CLUB_NAME; the result may be null
				// or empty, and onPostExecute handles both.
				arrBestSeller = mActivity.getDataLoader().getLeaderProductsByClub(LBApplication.CLUB_NAME);

			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Null or empty results show the generic error unless the activity is finishing. If
			// the fragment is detached, getString throws IllegalStateException, which is printed
			// and dropped.
			if ( arrBestSeller == null || arrBestSeller.size() == 0 ) {
				if ( mActivity != null && !mActivity.isFinishing() ) {
					try {
						showLoadingError(getString(R.string.generic_loading_error));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				return;
			} else {
				// A task cancelled after doInBackground stored its list does not redraw the
				// screen.
				if ( !isCancelled() ) {
					onDataLoaded();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			// Skipped while the activity finishes or once the fragment is detached, as on a
			// rotation, because the view may be gone by then.
			if (!mActivity.isFinishing() && isAdded()) {

				// The message is chosen by connectivity when the cancel arrives: no connection
				// gives the connection error, and anything else, including the cancel from onStop,
				// gives the generic error.
				if (!mActivity.getDataLoader().isOnline()) {
					showLoadingError(getString(R.string.error_no_connection));
				} else {
					showLoadingError(getString(R.string.generic_loading_error));
				}
				
				super.onCancelled();
			}
		}
	}
	
}
