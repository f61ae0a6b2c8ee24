/*
 * Shows one product in full and lets the user act on it. loadPassedData fills the product,
 * navigation list, header type, title and result count, taking each from the saved state if there
 * is one and otherwise from the intent extras. On the first onResume the screen fills the product
 * views, tabs and wishlist, basket and share buttons, then inflates one of three heading layouts
 * into a ViewStub. Network actions run through LoadTask callbacks, which either update the buttons
 * or open a fresh copy of this activity and finish this one. For the normal heading, mainNav,
 * category, subCategory and arrSubCategory are set in loadPassedData and read later by
 * initFilterHeading and by the category drop-down.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.app.LoadTask.LoadCallback;
import com.talrozo.app.ui.ClickSpan;
import com.talrozo.parsedobjects.MainNav;
import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.Search;
import com.talrozo.parsedobjects.SubCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductDetailActivity extends BaseActivity {
	
	public static final String TAG = ProductDetailActivity.class.getSimpleName();
	
	/**
	 * Sub-category the product was opened from. It is used to find the heading's menu entry and is
	 * passed on by launchProductDetailActivity.
	 */
	String subCategoryId = null;
	Product product = null;
	/**
	 * A value of -1 means not read yet. loadPassedData fills it only while it still holds -1, and
	 * may change HEADER_NORMAL to HEADER_GENERIC when no matching menu entry is found.
	 */
	public int headerType = -1;
	
	public static final int HEADER_NORMAL = 0;
	public static final int HEADER_GENERIC = 1;
	public static final int HEADER_SEARCH = 2;
	
	private ListView mCategoryFilterList;
	
	/**
	 * Starts as an empty, non-null list, so loadPassedData replaces it from the bundle. Each
	 * detail screen opened from here gets the same list back as an extra.
	 */
	ArrayList<MainNav> arrMainNavigation = new ArrayList<MainNav>();
	/**
	 * Siblings of the matched sub-category. It is set only on the HEADER_NORMAL path, and
	 * initCategoryList hides the filter list while it is null.
	 */
	ArrayList<SubCategory> arrSubCategory = null;
	private CategoryFilterAdapter mCategoryFilterAdapter;
	
	/**
	 * Read only for the generic and search headings. loadPassedData sets the default string when a
	 * normal heading falls back to generic.
	 */
	private String headerTitle;
	
	/**
	 * Read only for HEADER_SEARCH and shown in parentheses after the title.
	 */
	private String numberOfResults;
	
	/**
	 * These four views are kept as fields so the LoadTask callbacks can switch icon and label once
	 * a wishlist or basket call finishes.
	 */
	private TextView textProductWishlist;
	private TextView textProductBasket;
	private ImageView imageProductWishList;
	private ImageView imageProductBasket;
	
	private SubCategory subCategory;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are only filled later, in the first onResume. Here the layout is set and the
		// passed data is read, so every field is ready before then.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		
		setImageLoader();
		
		loadPassedData(savedInstanceState);
	}
	
	/**
	 * The saved state wins over the intent. Each field is read only while it still has its unset
	 * value (null, empty, -1 or an empty list), so calling this again does not overwrite data that
	 * is already loaded.
	 */
	protected void loadPassedData(Bundle savedInstanceState) {
		
		Bundle extras = getIntent().getExtras();
		
		// The sub-category id falls back to the intent when the saved bundle gives null or an
		// empty string.
		if (savedInstanceState != null) {
			this.subCategoryId = savedInstanceState.getString("subCategoryId");
		}
		// try the intent
		if (subCategoryId == null || "".equals(subCategoryId)) 
			subCategoryId = extras.getString("subCategoryId");
		
		// When any saved bundle exists, the product comes only from that bundle. The extras are
		// used only when there is no saved state.
		if (this.product == null) {
			if (savedInstanceState != null) 
				this.product = (Product) savedInstanceState.getSerializable("product");
			else this.product = (Product) extras.getSerializable("product");
		}
		Log.d("Avery","Product details: " + product.title);
		
		if (this.arrMainNavigation == null || this.arrMainNavigation.size()==0) {
			if (savedInstanceState != null) 
				this.arrMainNavigation = (ArrayList<MainNav>) savedInstanceState.getSerializable("arrMainNavigation");
			else this.arrMainNavigation = (ArrayList<MainNav>) extras.getSerializable("arrMainNavigation");
		}
			
		if (this.headerType == -1) {
			// A missing "headerType" key gives HEADER_GENERIC, so callers that leave it out get
			// the generic heading.
			if (savedInstanceState != null) 
				this.headerType = savedInstanceState.getInt("headerType", HEADER_GENERIC);
			else this.headerType = extras.getInt("headerType", HEADER_GENERIC);
		}
				
		
		// The title is needed for both the generic and the search heading.
		if ((this.headerType == HEADER_GENERIC || this.headerType == HEADER_SEARCH) && 
				headerTitle == null) {
			if (savedInstanceState != null) 
				this.headerTitle = savedInstanceState.getString("headerTitle");
			else this.headerTitle = extras.getString("headerTitle");
		}
		
		if (this.headerType == HEADER_SEARCH && this.numberOfResults == null) {
			if (savedInstanceState != null) 
				this.numberOfResults = savedInstanceState.getString("numberOfResults");
			else this.numberOfResults = extras.getString("numberOfResults");
		}
		
		// find the categories
		if (this.headerType == HEADER_NORMAL) {
			
			// For HEADER_NORMAL, the code looks up the main nav whose category holds
			// subCategoryId. mainNav and category keep that match, and initFilterHeading reads
			// both later. subCategory stays null if no entry carries the id.
			if (arrMainNavigation != null && subCategoryId != null && !"".equals(subCategoryId)) {
					
				// The outer loop stops at the first main nav whose category contains the id. The
				// inner loop has no break, so if several sub-categories share the id, the last one
				// wins.
				for (int i = 0; i < arrMainNavigation.size(); i++) {
					mainNav = arrMainNavigation.get(i);
					category = mainNav.getCategoryBySubCategoryId(subCategoryId);
					if (category != null) {
						this.arrSubCategory = category.arrSubCategory;
						
						for (int j = 0; j < this.arrSubCategory.size(); j++) {
							if (arrSubCategory.get(j).id.equals(subCategoryId))
								subCategory = arrSubCategory.get(j);
						}
						// Stops the outer search once a category has matched, even when the inner
						// loop found no matching entry. subCategory then stays null and the
						// fallback below applies.
						break;
					}
				}
			}
			if (subCategory == null) {
				// set it to Generic since it can't find the category
				this.headerType = HEADER_GENERIC;
				// Without navigation data, a sub-category id or a menu entry for it there is
				// nothing to build the filter heading from. The generic header with the default
				// title is used instead.
				this.headerTitle = getString(R.string.text_product_details_title);
			}
		}
		
	}
	
	/**
	 * Writes the keys loadPassedData reads, so a recreated screen shows the same product and header.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("subCategoryId", subCategoryId);
		// The whole product object is serialized, so a recreated screen needs no network call to
		// show it again.
		outState.putSerializable("product", product);
		outState.putSerializable("arrMainNavigation", arrMainNavigation);
		outState.putInt("headerType", headerType);
		outState.putString("headerTitle", headerTitle);
		outState.putString("numberOfResults", numberOfResults);
	}
	
	@Override
    public void onStart() {
        // Does nothing beyond the base class.
        super.onStart();
    }
	
	@Override
    public void onResume() {
		super.onResume();
		// A ViewStub can be inflated only once. The setup below therefore runs on the first resume
		// only, and returning to the screen keeps the views it already built.
		if (firstRun) {
			
			initProductDetails();
			initProductTabs();
			initButtons();
			
			// specify the filter heading
			ViewStub vsHeader = (ViewStub) findViewById(R.id.incFilterHeading);
			if (headerType == HEADER_SEARCH) {
				vsHeader.setLayoutResource(R.layout.inc_search_detail_heading);
				vsHeader.inflate();
				initSearchHeading();
			} else if (headerType == HEADER_GENERIC) {
				vsHeader.setLayoutResource(R.layout.inc_product_detail_generic_heading);
				vsHeader.inflate();
				initGenericHeading();
			} else {
				vsHeader.inflate();
				initFilterHeading();
				// initCategoryList sizes the drop-down from the filter bar's measured width, which
				// is 0 before layout. Posting the call 250 ms later gives the first layout pass
				// time to run.
				new Handler().postDelayed(new Runnable() {
					@Override
	    	        public void run() {
						initCategoryList();
	    	        }
				}, 250);
			}
			firstRun = false;
		}
	}
	
	/**
	 * Wires three tabs that act as one switch. A click turns that tab's label blue, greys the
	 * other two and shows only its matching layout. The tracks tab's visibility is set earlier by
	 * setTracklistEnabled from initProductDetails.
	 */
	private void initProductTabs() {
		
		final TextView textProductTabSynopsis = (TextView) findViewById(R.id.textProductTabSynopsis);
		final TextView textProductTabMore = (TextView) findViewById(R.id.textProductTabMore);
		final TextView textProductTabTracks = (TextView) findViewById(R.id.textProductTabTracks);
		final LinearLayout layoutProductTabSynopsis = (LinearLayout) findViewById(R.id.layoutProductTabSynopsis);
		final LinearLayout layoutProductTabMore = (LinearLayout) findViewById(R.id.layoutProductTabMore);
		final LinearLayout layoutProductTabTracks = (LinearLayout) findViewById(R.id.layoutProductTabTracks);
		
		textProductTabSynopsis.setOnClickListener(new OnClickListener() {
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
		
		// The "more" tab is offered only when the product lists at least one related product.
		if (this.product != null && this.product.arrMoreProduct != null && this.product.arrMoreProduct.size() > 0) {
			
			textProductTabMore.setVisibility(View.VISIBLE);
			
			textProductTabMore.setOnClickListener(new OnClickListener() {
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
			layoutProductTabMore.setVisibility(View.GONE);
			// The tab is INVISIBLE rather than GONE, so it keeps its place in the tab row, and its
			// listener is removed so it cannot be tapped.
			textProductTabMore.setVisibility(View.INVISIBLE);
			textProductTabMore.setOnClickListener(null);
		}
		
		textProductTabTracks.setOnClickListener(new OnClickListener() {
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
	 * Sets the wishlist and basket icons and labels from the current membership. Each click checks
	 * membership again at click time, so a tap adds or removes according to the present state, not
	 * the state from setup. On success a callback flips the icon and label; on failure it only
	 * shows an error dialog.
	 */
	public void initButtons() {
		
		LinearLayout btnProductWishlist = (LinearLayout) findViewById(R.id.btnProductWishlist);
		LinearLayout btnProductBasket = (LinearLayout) findViewById(R.id.btnProductBasket);
		
		TextView textProductEbookNotice = (TextView) findViewById(R.id.textProductEbookNotice);
		
		this.imageProductWishList = (ImageView) btnProductWishlist.findViewById(R.id.imageProductWishList);
		this.textProductWishlist = (TextView) btnProductWishlist.findViewById(R.id.textProductWishlist);
		
		this.imageProductBasket = (ImageView) btnProductBasket.findViewById(R.id.imageProductBasket);
		this.textProductBasket = (TextView) btnProductBasket.findViewById(R.id.textProductBasket);
		
		// update the basket/wishlist buttons based on whether the item exists in the basket or wish list
		if (inWishlist(product.productId)) {
			this.imageProductWishList.setImageResource(R.drawable.ico_wishlist_transparent);
			this.textProductWishlist.setText(getString(R.string.btn_remove_from_wishlist));
		} else {
			this.imageProductWishList.setImageResource(R.drawable.ico_wishlist);
			this.textProductWishlist.setText(getString(R.string.btn_add_to_wishlist));
		}
		
		if (inBasket(product.productId)) {
			this.imageProductBasket.setImageResource(R.drawable.ico_basket_transparent);
			this.textProductBasket.setText(getString(R.string.btn_remove_from_basket));
		} else {
			this.imageProductBasket.setImageResource(R.drawable.ico_basket);
			this.textProductBasket.setText(getString(R.string.btn_add_to_basket));
		}
		
		// show the basket/wishlist buttons and hide the e-book notice
		btnProductWishlist.setVisibility(View.VISIBLE);
		btnProductBasket.setVisibility(View.VISIBLE);
		textProductEbookNotice.setVisibility(View.GONE);
		
		// assign listeners
		btnProductWishlist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!inWishlist(product.productId)) {
					// The task is given the data loader, the progress text and the name of the
					// loader operation. Its parameters are added in order before execute.
					LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_adding_to_wishlist), "addToWishList");
					loadTask.addParam(product.productId);
					loadTask.setContext(ProductDetailActivity.this);
			        loadTask.setCallback(new LoadCallback() {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId,
								boolean success, HashMap<String, Serializable> mapResults) {
							if (success) {
								showAlertDialogOk(getString(R.string.dialog_wishlist_add_success));
								if (imageProductWishList != null && textProductWishlist != null) {
									imageProductWishList.setImageResource(R.drawable.ico_wishlist_transparent);
									textProductWishlist.setText(getString(R.string.btn_remove_from_wishlist));
								}
							} else {
								showAlertDialogOk(getString(R.string.dialog_wishlist_add_error));
							}
						}
			        });
					loadTask.execute();
				} else {
					LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_removing_from_wishlist), "removeFromWishList");
					// Removal sends the locally stored wishlist id first and then the product id.
					loadTask.addParam(getDataLoader().getLocalWishlistId(product.productId));
					loadTask.addParam(product.productId);
					loadTask.setContext(ProductDetailActivity.this);
			        loadTask.setCallback(new LoadCallback() {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId,
								boolean success, HashMap<String, Serializable> mapResults) {
							if (success) {
								showAlertDialogOk(getString(R.string.dialog_wishlist_remove_success));
								imageProductWishList.setImageResource(R.drawable.ico_wishlist);
								textProductWishlist.setText(getString(R.string.btn_add_to_wishlist));
							} else {
								showAlertDialogOk(getString(R.string.dialog_wishlist_remove_error));
							}
						}
			        });
					loadTask.execute();
				}
			}
		});
		
		btnProductBasket.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!inBasket(product.productId)) {
					// The add call sends the product id followed by the string "1".
					LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_adding_to_basket), "addToCart");
					loadTask.addParam(product.productId);
					loadTask.addParam("1");
					loadTask.setContext(ProductDetailActivity.this);
			        loadTask.setCallback(new LoadCallback() {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId,
								boolean success, HashMap<String, Serializable> mapResults) {
							if (success) {
								showAlertDialogOk(getString(R.string.dialog_cart_add_success));
								imageProductBasket.setImageResource(R.drawable.ico_basket_transparent);
								textProductBasket.setText(getString(R.string.btn_remove_from_basket));
							} else {
								showAlertDialogOk(getString(R.string.dialog_cart_add_error));
							}
						}
			        });
					loadTask.execute();
				} else {
					LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_removing_from_basket), "removeFromBasket");
					// As with the wishlist, the local basket id comes before the product id.
					loadTask.addParam(getDataLoader().getLocalBasketId(product.productId));
					loadTask.addParam(product.productId);
					loadTask.setContext(ProductDetailActivity.this);
					loadTask.setCallback(new LoadCallback() {
						@Override
						public void onLoadTaskCompleted(int loadingTaskId,
								boolean success, HashMap<String, Serializable> mapResults) {
							if (success) {
								showAlertDialogOk(getString(R.string.dialog_cart_remove_success));
								imageProductBasket.setImageResource(R.drawable.ico_basket);
								textProductBasket.setText(getString(R.string.btn_add_to_basket));
							} else {
								showAlertDialogOk(getString(R.string.dialog_cart_remove_error));
							}
						}
					});
					loadTask.execute();
				}
			}
		});


        LinearLayout shareButton = (LinearLayout) findViewById(R.id.btnProductShare);
		// Shares a plain-text subject and a product link built from productId through the system
		// chooser.
		shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_share_title));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://203.0.113.10/products/view/" + product.productId);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });
	}

	/**
	 * Runs the paged field search with the author id. The result is read from the map under the
	 * operation name. A failed call or a null result shows the generic error, an empty list shows
	 * the no-results message, and any hits open the search list for that author.
	 */
	private void searchByAuthor(final String authorId, final String authorTitle) {
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_searching_products), "searchProductsByFieldPagination", authorId);
		loadTask.setContext(this);
		loadTask.setCallback(new LoadTask.LoadCallback() {
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> results) {
				Search search = (Search) results.get("searchProductsByFieldPagination");
				if (!success || search == null) {
					showAlertDialogOk(getString(R.string.generic_loading_error));
				} else if (search.arrProduct == null || search.arrProduct.size() == 0) {
					showAlertDialogOk(getString(R.string.no_search_results_for_keyword));
				} else {
					launchSearchListActivityForAuthorId(search, authorId, authorTitle);
				}
			}
		});
		loadTask.execute();
	}

	/**
	 * Fills every product view from the product field. It also rebuilds the also-available,
	 * more-products and track rows, and switches the tracks tab through setTracklistEnabled.
	 */
	private void initProductDetails() {
		
		TextView textProductTitle = (TextView) findViewById(R.id.textProductTitle);
		TextView textProductFormat = (TextView) findViewById(R.id.textProductFormat);

        TextView textProductRoleValue = (TextView) findViewById(R.id.textProductRoleValue);
		TextView textProductSalePrice = (TextView) findViewById(R.id.textProductSalePrice);
		TextView textProductMemberPrice = (TextView) findViewById(R.id.textProductMemberPrice);
		
		TextView textProductItemNo = (TextView) findViewById(R.id.textProductItemNo);
		TextView textProductISBN = (TextView) findViewById(R.id.textProductISBN);
		TextView textProductDescription = (TextView) findViewById(R.id.textProductDescription);
		TextView textProductInStock = (TextView) findViewById(R.id.textProductInStock);
		TextView textProductPages = (TextView) findViewById(R.id.textProductPages);
		
		// title / description
		textProductTitle.setText(this.product.title);
		textProductFormat.setText("[" + this.product.format.toUpperCase() + "]");

        // There are three outcomes for the author line: blank text shows a single space, text
        // without ids shows the plain text, and text with ids gets a clickable name for each
        // author. Both non-clickable branches clear any earlier listener.
        if (this.product.productRoleValue.trim().equals("")) {
            textProductRoleValue.setText(" ");
            textProductRoleValue.setOnClickListener(null);
        } else if (this.product.roleValueIds.equals("") || "".equals(this.product.productRoleValue.trim())) {
            textProductRoleValue.setText(this.product.productRoleValue);
            textProductRoleValue.setOnClickListener(null);
        } else {
            HashMap<String, Integer> mapAuthorIds = new HashMap<String, Integer>();

            // Ids and names are split on commas and paired by position, and the loop runs over the
            // id count. Example: ids "12, 7" and names "Ann, Bo" give the text "  Ann, Bo" after
            // the title and the map {Ann→12, Bo→7}. Each id must parse as an integer. A repeated
            // name keeps only its last id.
            String[] arrRoleValueId = this.product.roleValueIds.split(",");
            String[] arrRoleValue = this.product.productRoleValue.split(",");

            String concatRoleValues = "";
            for (int j = 0; j < arrRoleValueId.length; j++) {
                arrRoleValue[j] = arrRoleValue[j].trim();
                arrRoleValueId[j] = arrRoleValueId[j].trim();
                if (j > 0){
                    concatRoleValues += ", ";
                }else {
                    concatRoleValues += "  ";
                }
                concatRoleValues += arrRoleValue[j];
                mapAuthorIds.put(arrRoleValue[j], Integer.valueOf(arrRoleValueId[j]));
            }

            // Html.fromHtml lets the title string resource carry markup in front of the names.
            textProductRoleValue.setText(Html.fromHtml(getString(R.string.text_role_value_title) + concatRoleValues));
            // Each author's name searches the products of that author.
            for (final String authorTitle : mapAuthorIds.keySet()) {
                final String authorId = mapAuthorIds.get(authorTitle).toString();
                clickify(textProductRoleValue, authorTitle, new ClickSpan.OnClickListener() {
                    @Override
                    public void onClick() {
                        searchByAuthor(authorId, authorTitle);
                    }
                });
            }
        }
		
		// prices
		textProductMemberPrice.setText(getString(R.string.text_money_sign) + formatPrice(this.product.memberPrice));
		// Both prices go through formatPrice and are prefixed with the currency sign resource.
		textProductSalePrice.setText(getString(R.string.text_money_sign) + formatPrice(this.product.sellingPrice));
		
		// product no
		textProductItemNo.setText(getString(R.string.text_product_no_title) + 
				("".equals(this.product.hermesProductCode) ? "-" : this.product.hermesProductCode));
		
		// ISBN
		if (this.product.ISBN == null || "".equals(this.product.ISBN)) {
			textProductISBN.setVisibility(View.GONE);
		} else {
			textProductISBN.setText(getString(R.string.text_isbn_title) + this.product.ISBN);
			textProductISBN.setVisibility(View.VISIBLE);
		}
		
		if (this.product.productTypeId.equals("9")) {
			textProductItemNo.setVisibility(View.GONE);
			findViewById(R.id.viewDividerIdentificationLeft).setVisibility(View.GONE);
		}
		
		// A null or all-blank description shows the placeholder text. Otherwise the description is
		// rendered as HTML.
		if (this.product.productDescription == null || "".equals(this.product.productDescription.trim())) {
			textProductDescription.setText(getString(R.string.empty_product_description));
		} else {
			textProductDescription.setText(Html.fromHtml(this.product.productDescription));
		}
		
		// assign image
		LinearLayout layoutProductImageContainer = (LinearLayout) findViewById(R.id.layoutProductImageContainer);
		unbindDrawables(layoutProductImageContainer);
		
		// The image layout depends on the product type and may be null, in which case no product
		// image is added. Index 0 places it first in the container.
		ViewGroup layoutImage = getImageLayoutByProductType(this.product.productTypeId, true);
		if (layoutImage != null) {
			layoutProductImageContainer.addView(layoutImage, 0);
			
			ImageView imageProduct = (ImageView) layoutImage.findViewById(R.id.imageProduct);
			imageLoader.displayImage(product.thumbBigName, imageProduct);
		}
		
		textProductInStock.setText(this.product.stockIndicator);
		
		// Only the first attribute the map's iterator returns is shown, as "key:value". Which
		// entry that is depends on the map's own order. The right divider is shown or hidden along
		// with it.
		if (this.product.mapAttributes != null && this.product.mapAttributes.size() > 0) {
			Map.Entry<String, String> entry = this.product.mapAttributes.entrySet().iterator().next();
			textProductPages.setText(entry.getKey() + ":" + entry.getValue());
			textProductPages.setVisibility(View.VISIBLE);
			findViewById(R.id.viewDividerIdentificationRight).setVisibility(View.VISIBLE);
		} else {
			textProductPages.setVisibility(View.GONE);
			findViewById(R.id.viewDividerIdentificationRight).setVisibility(View.GONE);
		}
		
		// also available
		final LinearLayout layoutProductAlsoAvailable = (LinearLayout) findViewById(R.id.layoutProductAlsoAvailable);
		
		// have to remove previous. A pain
		LinearLayout.LayoutParams lpAlsoAvailable = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Child 0 comes from the layout and is kept. Every row added by an earlier run starts at
		// index 1.
		while (layoutProductAlsoAvailable.getChildCount() > 1) {
			layoutProductAlsoAvailable.removeViewAt(1);
		}
		
		if (this.product.mapAlsoAvailable == null || this.product.mapAlsoAvailable.size() == 0) 
			layoutProductAlsoAvailable.setVisibility(View.GONE);
		else
			layoutProductAlsoAvailable.setVisibility(View.VISIBLE);
		
		// The counter marks the last entry, which ends with a space instead of a comma. Example:
		// three entries give "A, ", "B, " and "C ".
		int i = 0;
		if (this.product.mapAlsoAvailable != null) {
		for (Map.Entry<String, String> entry : this.product.mapAlsoAvailable.entrySet()) {
			
			i++;
			final String alsoAvailableDescription = entry.getKey();
			final String alsoAvailableProductId = entry.getValue();
			
			TextView textProductAlsoAvailable = (TextView) getLayoutInflater().inflate(R.layout.product_detail_also_available_row, null);
			textProductAlsoAvailable.setText(Html.fromHtml("<u>" + alsoAvailableDescription + "</u>" + (i == this.product.mapAlsoAvailable.size() ? " " : ", ")));
			textProductAlsoAvailable.setLayoutParams(lpAlsoAvailable);
			textProductAlsoAvailable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Loads the chosen edition by id. On success it opens a new detail screen with
					// the normal heading and that product's own subCategoryId, then finishes this
					// screen so the new one replaces it.
					LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_product), "getProductById", alsoAvailableProductId);
					loadTask.setContext(ProductDetailActivity.this);
					loadTask.setCallback(new LoadCallback() {							
						@Override
						public void onLoadTaskCompleted(int loadingTaskId,
								boolean success, HashMap<String, Serializable> mapResults) {
							closeDialogs();
							Product product = (Product) mapResults.get("getProductById");
							if (product != null && success) {
								Intent intent = new Intent(ProductDetailActivity.this, ProductDetailActivity.class);
								Bundle extras = new Bundle();
								extras.putSerializable("product", product);
								extras.putInt("headerType", HEADER_NORMAL);
								extras.putSerializable("arrMainNavigation", arrMainNavigation);
								extras.putString("subCategoryId", product.subCategoryId);
								intent.putExtras(extras);
								startActivity(intent);
								finish();
							} else {
								showAlertDialogOk(getString(R.string.generic_loading_error));
							}
						}
					});
					loadTask.execute();
				}
			});
			layoutProductAlsoAvailable.addView(textProductAlsoAvailable);
		}
		}
		
		LinearLayout layoutMoreContainer = (LinearLayout) findViewById(R.id.layoutProductMoreProductRowContainer);
		
		// Each related product gets a row with an image, both prices and a click that loads and
		// opens it in the same way as the also-available links. The row's image layout follows
		// this product's type, not the related product's type.
		if (this.product.arrMoreProduct.size() > 0) {
			
			for (int j = 0; j < this.product.arrMoreProduct.size(); j++) {
				
				final Product.MoreProduct moreProduct = this.product.arrMoreProduct.get(j);
				LinearLayout viewRow = (LinearLayout) getLayoutInflater().inflate(R.layout.product_detail_more_row, null);
				
				LinearLayout layoutImageContainer = (LinearLayout) viewRow.findViewById(R.id.layoutImageContainer);
				
				ViewGroup layoutMoreImage = getImageLayoutByProductType(this.product.productTypeId);
				if (layoutMoreImage != null) {
					layoutImageContainer.addView(layoutMoreImage, 0);
				}
				
				// The image view exists only if an image layout was added above.
				ImageView imageProduct = (ImageView) layoutImageContainer.findViewById(R.id.imageProduct);
				if (imageProduct != null)
					imageLoader.displayImage(moreProduct.thumbTinyName, imageProduct);
				
				TextView textProductMoreMemberPrice = (TextView) viewRow.findViewById(R.id.textProductMoreMemberPrice);
				textProductMoreMemberPrice.setText(getString(R.string.text_money_sign) + formatPrice(moreProduct.moreMemberPrice));
				TextView textProductMoreSalePrice = (TextView) viewRow.findViewById(R.id.textProductMoreSalePrice);
				textProductMoreSalePrice.setText(getString(R.string.text_money_sign) + formatPrice(moreProduct.moreSellingPrice));
				
				// add to container
				layoutMoreContainer.addView(viewRow);
				
				viewRow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_product), "getProductById", moreProduct.productId);
						loadTask.setContext(ProductDetailActivity.this);
						loadTask.setCallback(new LoadCallback() {							
							@Override
							public void onLoadTaskCompleted(int loadingTaskId,
									boolean success, HashMap<String, Serializable> mapResults) {
								closeDialogs();
								Product product = (Product) mapResults.get("getProductById");
								if (product != null && success) {
									Intent intent = new Intent(ProductDetailActivity.this, ProductDetailActivity.class);
									Bundle extras = new Bundle();
									extras.putSerializable("product", product);
									extras.putInt("headerType", HEADER_NORMAL);
									extras.putSerializable("arrMainNavigation", arrMainNavigation);
									extras.putString("subCategoryId", product.subCategoryId);
									intent.putExtras(extras);
									startActivity(intent);
									finish();
								} else {
									showAlertDialogOk(getString(R.string.generic_loading_error));
								}
							}
						});
						loadTask.execute();
					}
					
				});
			}
		}
		
		// load the tracklist if we can
		LinearLayout layoutProductTracksRowContainer = (LinearLayout) findViewById(R.id.layoutProductTracksRowContainer);
		// Tracks are grouped by disc number from 0 to numberOfDisks inclusive, and discs with no
		// tracks are skipped. Disc 0 gets the plain heading and later discs get a number. Example:
		// numberOfDisks 2 queries discs 0, 1 and 2, and disc 2 is headed with the heading text
		// plus " 2".
		if (this.product.arrProductTrack.size() > 0) { 
			
			setTracklistEnabled(true);
			
			for (int diskNumber = 0; diskNumber <= this.product.numberOfDisks; diskNumber++) {
				
				// work out the disk title
				ArrayList<Product.ProductTrack> arrTracksForDisc = this.product.getTracksForDisc(Integer.toString(diskNumber));
				
				if (arrTracksForDisc.size() == 0) continue;
				
				TextView viewHeadingRow = (TextView) getLayoutInflater().inflate(R.layout.product_tracklist_heading_row, null);
				if (diskNumber == 0) {
					viewHeadingRow.setText(getString(R.string.text_tracks_heading));
				} else {
					viewHeadingRow.setText(getString(R.string.text_tracks_heading) + " " + Integer.toString(diskNumber));
				}
				
				layoutProductTracksRowContainer.addView(viewHeadingRow);
				
				for (int j = 0; j < arrTracksForDisc.size(); j++) {
						
					Product.ProductTrack productTrack = arrTracksForDisc.get(j);
					
					TextView viewRow = (TextView) getLayoutInflater().inflate(R.layout.product_tracklist_track_row, null);
					
					viewRow.setText(productTrack.trackNumber + ". " + productTrack.trackName);
					
					layoutProductTracksRowContainer.addView(viewRow);
					
					// The last track of each disc gets a bottom margin of padding_medium, which
					// separates it from the next disc's heading. New params are made only if the
					// row has none.
					if (j == arrTracksForDisc.size() - 1) {
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewRow.getLayoutParams();
						if (lp == null)
							lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						
						lp.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.padding_medium));
						viewRow.setLayoutParams(lp);
					}
				}
			}
		} else  {
			setTracklistEnabled(false);
		}
	}
	
	/**
	 * The tracks tab and its two spacers are shown or hidden together. Each spacer is
	 * null-checked, so a layout without it still works.
	 */
	protected void setTracklistEnabled(boolean enabled) {
		TextView textProductTabTracks = (TextView) findViewById(R.id.textProductTabTracks);
		if (enabled)
			textProductTabTracks.setVisibility(View.VISIBLE);
		else 
			textProductTabTracks.setVisibility(View.GONE);
		
		// toggle the spacers as well
		View viewProductTrackSpacer1 = findViewById(R.id.viewProductTrackSpacer1);
		if (viewProductTrackSpacer1 != null) {
			if (enabled)
				viewProductTrackSpacer1.setVisibility(View.VISIBLE);
			else
				viewProductTrackSpacer1.setVisibility(View.GONE);
		}
		
		View viewProductTrackSpacer2 = findViewById(R.id.viewProductTrackSpacer2);
		if (viewProductTrackSpacer2 != null) {
			if (enabled)
				viewProductTrackSpacer2.setVisibility(View.VISIBLE);
			else
				viewProductTrackSpacer2.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// While the category drop-down is open, Back only closes it. A second Back leaves the
		// screen.
		RelativeLayout layoutCategoryFilterContainer = (RelativeLayout) findViewById(R.id.layoutCategoryFilterContainer);
		if (layoutCategoryFilterContainer != null && layoutCategoryFilterContainer.getVisibility() == View.VISIBLE) {
			hideCategoryFilter();
		} else super.onBackPressed();
		
	}
	
	/**
	 * Launch the home screen
	 */
	private void launchHome() {
		launchHome(null, null);
	}

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a home screen that is already in the task and removes the
     * activities above it. Null ids open the home screen with no default selection. This screen
     * finishes either way.
     */
    private void launchHome(String defaultMainNavId, String defaultCategoryId) {

        Intent intent = new Intent(this, HomeScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        intent.putExtra("defaultMainNavId", defaultMainNavId);
        intent.putExtra("defaultCategoryId", defaultCategoryId);
        
        startActivity(intent);
        finish();
    }
    
    private void initGenericHeading() {
    	// Lets the header frame shrink to its content's width next to the generic heading. It is
    	// called right after the stub inflates the generic layout.
    	FrameLayout incHeader = (FrameLayout) findViewById(R.id.incHeader);
    	RelativeLayout.LayoutParams lpHeader = (RelativeLayout.LayoutParams) incHeader.getLayoutParams();
    	lpHeader.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
    	incHeader.setLayoutParams(lpHeader);
    	
		TextView textProductDetailHeading = (TextView) findViewById(R.id.textProductDetailHeading);
		textProductDetailHeading.setText(headerTitle);
    }
    
    private void initSearchHeading() {
    	
    	FrameLayout incHeader = (FrameLayout) findViewById(R.id.incHeader);
    	RelativeLayout.LayoutParams lpHeader = (RelativeLayout.LayoutParams) incHeader.getLayoutParams();
    	lpHeader.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
    	incHeader.setLayoutParams(lpHeader);
    	
		TextView textSearchResultCriteria = (TextView) findViewById(R.id.textSearchResultCriteria);
		// Shows the bold title followed by the result count. Example: title "jazz" with "42" gives
		// "<strong>jazz</strong> (42)".
		textSearchResultCriteria.setText(Html.fromHtml(
				"<strong>" +
				headerTitle +
				"</strong>" + " (" + this.numberOfResults + ")"
			));
    }
    
	/**
	 * Only reached for HEADER_NORMAL. That header type survives loadPassedData only when
	 * subCategory was found, and on that path mainNav and category are set too. The header opens
	 * home at that main nav and category, and the two buttons open home with no selection or with
	 * the main nav only. The sort filter and its divider are hidden.
	 */
	private void initFilterHeading() {
		
		TextView textCategoryFilterCategory = (TextView) findViewById(R.id.textCategoryFilterCategory);
		if (textCategoryFilterCategory != null)
			textCategoryFilterCategory.setText(this.category.description);
		
		TextView textCategoryFilterSubCategory = (TextView) findViewById(R.id.textCategoryFilterSubCategory);
		if (textCategoryFilterSubCategory != null)
			textCategoryFilterSubCategory.setText(subCategory.description);
		
		TextView textCategoryFilterHeader = (TextView) findViewById(R.id.textCategoryFilterHeader);
		if (textCategoryFilterHeader != null) {
			textCategoryFilterHeader.setText(getString(R.string.text_category_all_title) + " " + this.category.description);
		}
		
		LinearLayout layoutCategoryFilterHeader = (LinearLayout) findViewById(R.id.layoutCategoryFilterHeader);
		layoutCategoryFilterHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch the 'home' page with the specified main nav
				launchHome(mainNav.id, category.id);
			}
		});
		
		Button btnCategoryFilterHomeToAll = (Button) findViewById(R.id.btnCategoryFilterHomeToAll);
		if (btnCategoryFilterHomeToAll != null) {
			btnCategoryFilterHomeToAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					launchHome();
				}
			});	
		}
		
		Button btnCategoryFilterHomeToMainNav = (Button) findViewById(R.id.btnCategoryFilterHomeToMainNav);
		if (btnCategoryFilterHomeToMainNav != null) {
			btnCategoryFilterHomeToMainNav.setText(getString(R.string.text_category_all_title).toUpperCase() + " " + mainNav.toString().toUpperCase());
			btnCategoryFilterHomeToMainNav.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					launchHome(mainNav.id, null);
				}
			});	
		}
		
		View layoutSortByFilter = findViewById(R.id.layoutSortByFilter);
		layoutSortByFilter.setVisibility(View.GONE);
		findViewById(R.id.viewFilterHeadingDivider).setVisibility(View.GONE);
	}
	
	/**
	 * Sets up the category filter list and its drop-down
	 */
	public void initCategoryList() {
		
		// This runs from a delayed post, so the activity may already be finishing by the time it
		// fires. In that case nothing is set up.
		if (isFinishing()) return;
		
		mCategoryFilterList = (ListView) findViewById(R.id.listCategoryFilter);
		
		if (this.arrSubCategory != null) { 
			// The -1 resource id is never used for rows, because getView inflates its own row
			// layout.
			mCategoryFilterAdapter = new CategoryFilterAdapter(this, -1, this.arrSubCategory);
			mCategoryFilterList.setAdapter(mCategoryFilterAdapter);
			
			if (mCategoryFilterAdapter.getCount() > 0)
				mCategoryFilterList.setVisibility(View.VISIBLE);
			else
				mCategoryFilterList.setVisibility(View.GONE);

			
			RelativeLayout layoutCategoryFilter = (RelativeLayout) findViewById(R.id.layoutCategoryFilter);
			final RelativeLayout layoutCategoryFilterContainer = (RelativeLayout) findViewById(R.id.layoutCategoryFilterContainer);
			
			layoutCategoryFilter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only GONE counts as closed. Any other visibility closes the drop-down.
					switch (layoutCategoryFilterContainer.getVisibility()) {
					case View.GONE:
						showCategoryFilter();
						break;
					default:
						hideCategoryFilter();
						break;
					}
				}
			});
			
			Resources r = getResources();
			
			int width = layoutCategoryFilter.getMeasuredWidth();
			
			RelativeLayout.LayoutParams lpCategoryDropDown = (RelativeLayout.LayoutParams) layoutCategoryFilterContainer.getLayoutParams();
			// The drop-down is 8dp wider than the filter bar. Its height is up to three 45dp rows
			// plus 50, 60 and 7 dp. Example at density 2.0 with five items: 3×90 + 100 + 120 + 14
			// = 504 px.
			lpCategoryDropDown.width = width + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
			int rowSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
			
			int dropDownHeight;
			if (mCategoryFilterAdapter.getCount() >= 3)
				dropDownHeight = rowSize * 3;
			else
				dropDownHeight = rowSize * mCategoryFilterAdapter.getCount();
			
			dropDownHeight += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
			dropDownHeight += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, r.getDisplayMetrics());
			dropDownHeight += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, r.getDisplayMetrics());
			
			lpCategoryDropDown.height = dropDownHeight;						
		} else {
			mCategoryFilterList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fades the drop-down in, darkens the filter bar and shows the shadow. hideCategoryFilter
	 * undoes each of these steps, and onBackPressed reads the container's visibility to know which
	 * state applies.
	 */
	public void showCategoryFilter() {
		View layoutCategoryFilterContainer = findViewById(R.id.layoutCategoryFilterContainer);
		Animation fadeAniIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
		layoutCategoryFilterContainer.startAnimation(fadeAniIn);
		layoutCategoryFilterContainer.setVisibility(View.VISIBLE);
		
		findViewById(R.id.layoutCategoryFilter).setBackgroundResource(R.drawable.bg_filter_green_darker);
		ImageView imageCategoryFilterShaddowUp = (ImageView) findViewById(R.id.imageCategoryFilterShaddowUp);
		imageCategoryFilterShaddowUp.setVisibility(View.VISIBLE);
	}
	
	public void hideCategoryFilter() {
		View layoutCategoryFilterContainer = findViewById(R.id.layoutCategoryFilterContainer);
		Animation fadeAniOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadeout);
		layoutCategoryFilterContainer.startAnimation(fadeAniOut);
		layoutCategoryFilterContainer.setVisibility(View.GONE);
		
		findViewById(R.id.layoutCategoryFilter).setBackgroundResource(R.drawable.bg_filter_green);
		ImageView imageCategoryFilterShaddowUp = (ImageView) findViewById(R.id.imageCategoryFilterShaddowUp);
		imageCategoryFilterShaddowUp.setVisibility(View.GONE);
	}
	
	
	// list adapter containing the filter list
	public class CategoryFilterAdapter extends ArrayAdapter<SubCategory> {
		
		private List<SubCategory> mSubCategories;
		private LayoutInflater mLayoutInflater;
		
		/**
		 * The inflater is taken from the enclosing activity.
		 */
		public CategoryFilterAdapter(Context context, int textViewResourceId, List<SubCategory> arrSubCategory) {
			super(context, textViewResourceId, arrSubCategory);
			this.mSubCategories = arrSubCategory;
			this.mLayoutInflater = getLayoutInflater();
		}

		/**
		 * Rows are recycled through a holder kept in the view's tag. The click listener is set
		 * again on every call because a reused row may now show a different sub-category. A tap
		 * closes the drop-down and opens that sub-category's product list with the navigation
		 * list.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final SubCategory subCategory = getItem(position);
			View viewRow = null;
			final ViewHolderSubCategory viewHolder;
			
			if (convertView == null) {
				viewHolder = new ViewHolderSubCategory();
				viewRow = convertView = mLayoutInflater.inflate(R.layout.inc_category_filter_row, null, false);
				viewHolder.textTitle = (TextView) viewRow.findViewById(R.id.textTitle);
				
				viewHolder.viewRoot = convertView;
				convertView.setTag(viewHolder);
			} else {
				viewRow = convertView;
				viewHolder = (ViewHolderSubCategory) viewRow.getTag();
			}
			
			viewHolder.viewRoot.setVisibility(View.VISIBLE);
			viewHolder.viewRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideCategoryFilter();
					launchProductList(subCategory.id, arrMainNavigation);
				}
			});
			
			viewHolder.textTitle.setText(subCategory.description);
			
			return viewRow;
		}
	}

	/**
	 * Keeps a row's root and title view so a recycled row needs no new lookups.
	 */
	static class ViewHolderSubCategory {
		View viewRoot;
		TextView textTitle;
	}
	
	
	/**
	 * Fetches a product by id and opens it through launchProductDetailActivity. A failed call or a
	 * null product shows the generic error.
	 */
	public void launchProductDetail(String productId) {
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_product), "getProductById", productId);
		loadTask.setContext(ProductDetailActivity.this);
		loadTask.setCallback(new LoadCallback() {							
			@Override
			public void onLoadTaskCompleted(int loadingTaskId,
					boolean success, HashMap<String, Serializable> mapResults) {
				Product product = (Product) mapResults.get("getProductById");
				if (product != null && success) {
					launchProductDetailActivity(product);
				} else {
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
			}
		});
		loadTask.execute();
	}
	
	/**
	 * No headerType is passed, so the new screen takes HEADER_GENERIC from getInt's default and no
	 * title. It keeps this screen's subCategoryId rather than the product's own, and this screen
	 * is finished.
	 */
	public void launchProductDetailActivity(Product product) {
		closeDialogs();
		Intent intent = new Intent(this, ProductDetailActivity.class);
		Bundle extras = new Bundle();
		extras.putSerializable("product", product);
		extras.putSerializable("arrMainNavigation", arrMainNavigation);
		extras.putString("subCategoryId", subCategoryId);
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}

}
