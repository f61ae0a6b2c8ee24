/*
 * Shows a paged list of product search results and lets the user search again, change the sort
 * order, load further pages and open a product. The starting criteria, sort key, optional search
 * field and first result page come from saved state or the launching intent through
 * loadPassedData. On the first resume, onResume builds the heading and the list, then the sort
 * dropdown a moment later. performSearch and loadMore send LoadTask requests whose callbacks
 * update the shared search, orderBy and lastLoadedPage fields and redraw through initList.
 * isSearchingByField picks the request name for both kinds of call, and tapping a row fetches the
 * full product before opening the detail screen.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.Search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchListActivity extends BaseActivity {
	private ListView mList;
	private Search search;
	/**
	 * The keyword or field value sent as the first request parameter. It is filled by
	 * loadPassedData and replaced after each successful new search.
	 */
	String criteria = null; 
	String criteriaUserFriendly;
	/**
	 * Sort key, one of the mapOrderBy keys. When it is null, requests send "TitleAsc" instead.
	 */
	String orderBy;
	String searchField;
	private ProductListAdapter mAdapter;
	private HashMap<String, String> mapOrderBy;
	/**
	 * Footer row that triggers loadMore. It is inflated once and added to or removed from the list
	 * as hasNextPage changes.
	 */
	View layoutLoadMore;
	boolean isSearchingByField = false;
	/**
	 * Zero-based index of the last page merged into search. A new search resets it to 0, and each
	 * non-empty loadMore page raises it by one, so after the first page the next request asks for
	 * page "1".
	 */
	private int lastLoadedPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_search);
	    // Must run before initList, which reads search.arrProduct and search.hasNextPage.
	    loadPassedData(savedInstanceState);
	    setImageLoader();
	}
	
	/**
	 * Load data from the bundle
	 * @param savedInstanceState Bundle containing saved data
	 */
	protected void loadPassedData(Bundle savedInstanceState){
		// Each value below prefers the bundle and falls back to the intent extras. refreshData
		// also calls this with a bundle holding only criteria and search, so in that case
		// criteriaUserFriendly comes from the extras and searchField reads as null.
		Bundle extras = getIntent().getExtras(); 
		if (savedInstanceState != null) {  // the savedInstanceState is non-null when there is saved state to restore
			criteria = savedInstanceState.getString("criteria");
		}
	    // An empty saved string counts as missing, so the extras value is used instead.
	    if (criteria == null || "".equals(criteria)){
	    	criteria = extras.getString("criteria");
	    }
	    
	    if (savedInstanceState != null) {
	    	searchField = savedInstanceState.getString("searchField");
	    } else {
		    if (extras.containsKey("searchField")) {
		    	searchField = extras.getString("searchField");
		    }
	    }
	    
	    // isSearchingByField is set here and cleared by a keyword search the user types. It picks
	    // the by-field request names in performSearch and loadMore.
	    if (searchField != null && !"".equals(searchField)){
	    	isSearchingByField = true;
	    }
	    
	    if (savedInstanceState != null) {  // the savedInstanceState is non-null when there is saved state to restore
	    	criteriaUserFriendly = savedInstanceState.getString("criteriaUserFriendly");
		}
	    if (criteriaUserFriendly == null || "".equals(criteriaUserFriendly)){
	    	criteriaUserFriendly = extras.getString("criteriaUserFriendly");
	    }
	    
	    // orderBy is filled only while it is null. After a keyword search sets it to null, this
	    // refills it from the extras, so later pages use the intent's sort, or "TitleAsc" if there
	    // is none.
	    if (orderBy == null) {
		    if (savedInstanceState != null) {
		    	orderBy = savedInstanceState.getString("orderBy");
			}
		    if (orderBy == null || "".equals(orderBy)) {
			    orderBy = extras.getString("orderBy");
			}
	    }
		// search is taken from the bundle only while unset. refreshData therefore assigns the new
		// result itself after calling this.
		if (search == null) {
		    if (savedInstanceState != null) {
	    		search = (Search) savedInstanceState.getSerializable("search");
		    } else {
		    	search = (Search) extras.getSerializable("search");
		    }
		}
	}
	
	/**
	 * Writes the keys loadPassedData reads, so a recreated screen shows the same results. The
	 * field is kept only while its search is by field; a typed keyword has cleared that.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("criteria", criteria);
		outState.putString("searchField", isSearchingByField ? searchField : null);
		outState.putString("criteriaUserFriendly", criteriaUserFriendly);
		outState.putString("orderBy", orderBy);
		outState.putSerializable("search", search);
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// firstRun comes from the base class and is cleared below, so the list and the dropdown
		// are built only once, not on every resume.
		if (firstRun) {
			initHeading();
			initList();
			
			// Posted after 250 ms because initSortByFilter sizes the dropdown from the filter
			// bar's measured width, which is 0 before the first layout pass.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					initSortByFilter();
				}
			}, 250);
			
			firstRun = false;
			
			// The search box becomes focusable in touch mode only after this delay. Once it takes
			// focus, the listener from initHeading clears its text.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					EditText editSearch = (EditText) findViewById(R.id.editSearch);
					if (editSearch != null) {
						// enable the textbox to be focusable
						editSearch.setFocusableInTouchMode(true);
					}					
				}
			}, 300);
		}
	}
	
	@Override
	public void performSearch(){
		// A typed query is trimmed first, so surrounding spaces do not count toward the
		// three-character minimum.
		String newCriteria = getStringFromView(R.id.editSearch).trim();
		// The friendly title is dropped even if the query is then rejected.
		// launchProductDetailActivity then heads the detail screen with criteria.
		criteriaUserFriendly = null;
		// For example, "ab" shows the too-short alert, while "abc" runs a keyword search.
		if (newCriteria != null && !"".equals(newCriteria) && newCriteria.length() >= 3){
			// A typed query always becomes a keyword search, even if the screen was opened for a
			// field search.
			isSearchingByField = false;
			performSearch(newCriteria, null);
		} else {
			showAlertDialogOk(getResources().getString(R.string.alert_query_to_short));
		}
	}

    /**
     * Sends the first page of results for newCriteria. The parameters go in this order: criteria,
     * sort key, page "0". On success the list is replaced; on failure the current list is kept.
     */
    public void performSearch(String newCriteria, final String newOrderBy) {
    	LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_searching));
		final String searchMethod;
		// The same test picks the request name in loadMore, so both calls use one search kind at a
		// time.
		if (isSearchingByField) { 
			searchMethod = "searchProductsByFieldPagination";
		} else {
			searchMethod = "searchProductsPagination";
		}
        loadTask.addRequest(searchMethod);
        loadTask.addParam(newCriteria);
        if (newOrderBy != null) {
        	loadTask.addParam(newOrderBy);
        } else {
            loadTask.addParam("TitleAsc");        	
        }
        loadTask.addParam("0");
        loadTask.setContext(this);
        loadTask.setCallback(new LoadTask.LoadCallback() {
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, 
											HashMap<String, Serializable> results) {
				// Results are keyed by the request name, so the lookup must use the same
				// searchMethod string that was sent.
				Search search = (Search) results.get(searchMethod);
				if (success && search != null) {
					// An empty first page leaves the current list, page counter and sort
					// untouched.
					if (search.arrProduct == null || search.arrProduct.size() == 0) {
						showAlertDialogOk(getString(R.string.no_search_results_for_keyword));
						return;
					}
					
	    			// The page counter and the sort key change only after a successful, non-empty
	    			// answer, so a failed sort change keeps the old order for loadMore.
	    			lastLoadedPage = 0;
	    			SearchListActivity.this.orderBy = newOrderBy;
        			refreshData(newCriteria, search);
	    		} else {
	    			// if error -- check if there's  an internet connection
	    			if (!getDataLoader().isOnline()) {
	    				showAlertDialogOk(getString(R.string.error_no_connection));
	    			} else {
	    				showAlertDialogOk(getString(R.string.generic_loading_error));
	    			}
	    		}
			}	
		});
        // Closes the sort dropdown whether the search came from a row in it or from the search
        // box.
        hideSortByFilter();
        loadTask.execute();
    }
	
    /**
     * Swaps in a new first page. The existing ListView is kept and a new adapter is built over the
     * new product list.
     */
    private void refreshData(String criteria, Search search) {
    	// pass the new data back through loadPassedData, as if it were restored state
		Bundle bundle = new Bundle();
		bundle.putString("criteria", criteria);
    	bundle.putSerializable("search", search);
    	loadPassedData(bundle);
    	// This assignment is needed because loadPassedData skips search when it is already set.
    	this.search = search;
    	// Clearing the adapter makes initList create one over the new list and call setAdapter,
    	// which replaces the old rows.
    	this.mAdapter = null;
    	initList();
    }
	
    /**
     * Fetches page lastLoadedPage + 1 with the current criteria and sort. Each non-empty page is
     * appended to the list already shown.
     */
    private void loadMore() {
    	LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_more));
		final String searchMethod;
		if (isSearchingByField) { 
			searchMethod = "searchProductsByFieldPagination";
		} else {
			searchMethod = "searchProductsPagination";
		}
        loadTask.addRequest(searchMethod);
        loadTask.addParam(criteria);
        if (orderBy != null) {
        	loadTask.addParam(orderBy);
        } else {
            loadTask.addParam("TitleAsc");        	
        }
        loadTask.addParam(Integer.toString(lastLoadedPage + 1));
        loadTask.setContext(this);
        loadTask.setCallback(new LoadTask.LoadCallback() {
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success,
									HashMap<String, Serializable> results) {				
				Search newSearch = (Search) results.get(searchMethod);
				if (success && newSearch != null) {
					if (newSearch.arrProduct != null && newSearch.arrProduct.size() != 0) {
						// The counter is raised only for a non-empty page. An empty page shows the
						// alert below, and the next tap asks for the same page again.
						lastLoadedPage++;
						// New products are appended to the existing ArrayList, which the adapter
						// already wraps. That list is then moved into newSearch, so the adapter
						// keeps its data while hasNextPage and totalCount come from the newest
						// page.
						search.arrProduct.addAll(newSearch.arrProduct);
						newSearch.arrProduct = search.arrProduct;
						search = newSearch;
						
						// remember the top visible item and its offset to restore the scroll position
						final int lastPosition = mList.getFirstVisiblePosition();
						
						View v = mList.getChildAt(0);
						final int topY = (v == null) ? 0 : v.getTop();
						
						
						initList();
						
						new Handler().postDelayed(new Runnable() {
							  @Override
							  public void run() {
							     mList.setSelectionFromTop(lastPosition, topY);
							  }
						},100);

	    			} else {
	    				showAlertDialogOk(getString(R.string.no_search_results_for_keyword));
	    			}
	    		} else {
	    			// if error -- check if there's  an internet connection
	    			if (!getDataLoader().isOnline()) {
	    				showAlertDialogOk(getString(R.string.error_no_connection));
	    			} else {
	    				showAlertDialogOk(getString(R.string.generic_loading_error));
	    			}
	    		}
			}	
		});
        loadTask.execute();
    }
 
	public void initList() {
		// Load callbacks can arrive after the screen has begun closing, so nothing is drawn then.
		if (isFinishing()) return;
		// The adapter is created once over search.arrProduct and then reused. Only refreshData
		// clears it to force a new one.
		mAdapter = (mAdapter == null) ? new ProductListAdapter(getApplicationContext(), R.layout.product_list_row, search.arrProduct) : mAdapter;
		mList = (mList == null) ? (ListView) findViewById(R.id.listProducts) : mList;
		if (mList != null && mAdapter != null) {
			// hide progress spinner
			findViewById(R.id.progressLoader).setVisibility(View.GONE);
			findViewById(R.id.layoutMainContent).setVisibility(View.VISIBLE);
			
			// The server flag is compared as the string "1"; any other value, including null,
			// hides the footer.
			boolean hasNextPage = "1".equals(search.hasNextPage);
			if(layoutLoadMore==null){
				layoutLoadMore = getLayoutInflater().inflate(R.layout.inc_loadmore, null);
			}
			if(hasNextPage){
				// The count check keeps the same footer view from being added twice across
				// repeated initList calls.
				if(mList.getFooterViewsCount()<=0){
					mList.addFooterView(layoutLoadMore);					
				}
				layoutLoadMore.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						loadMore();
					}
				});
			} else {
				if(mList.getFooterViewsCount()>0){
					mList.removeFooterView(layoutLoadMore);
				}
			}
			mList.setHeaderDividersEnabled(false);
			// When the list already shows this adapter, only a refresh is needed. Otherwise the
			// adapter is set, which resets the scroll position.
			if(mList.getAdapter() == mAdapter){
				mAdapter.notifyDataSetChanged();
			} else {
				mList.setAdapter(mAdapter);
			}
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position maps straight to the adapter because the list has no header
					// rows.
					Product product = mAdapter.getItem(position);
					launchProductDetail(product.productId);
				}
			});
		}
	}
	
    protected void initHeading(){
    	final EditText editSearch = (EditText) findViewById(R.id.editSearch);
    	if (editSearch != null){
    		// Shows the friendly title, such as a field search's display text, rather than the raw
    		// criteria.
    		editSearch.setText(criteriaUserFriendly);
    	}
    	editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action runs a query. Returning false for other
				// actions leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
					handled = true;
				}
				return handled;
			}
		});
	    
	    editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the box clears it so the user types a fresh query instead of editing
				// the heading text.
				if(hasFocus){
					editSearch.setText(""); // clear text box
				}
			}
		});
    }
    
    @Override
	public void onBackPressed() {
		// Back closes an open sort dropdown first and leaves the screen only when the dropdown is
		// hidden.
		View layoutSortByFilterContainer = findViewById(R.id.layoutSortByFilterContainer);
		if(layoutSortByFilterContainer != null && layoutSortByFilterContainer.getVisibility() == View.VISIBLE){
			hideSortByFilter();
		} else {
			super.onBackPressed();
		}
	}
    
    public void initSortByFilter(){
    	// Keys are the sort values sent to the server; values are the titles shown to the user.
    	// The rows appear in HashMap iteration order, which does not follow the order of the put
    	// calls.
    	mapOrderBy = new HashMap<String, String>();
    	mapOrderBy.put("Popularity", getString(R.string.sort_popularity_title));
    	mapOrderBy.put("TitleAsc", getString(R.string.sort_title_title));
    	mapOrderBy.put("PriceAsc", getString(R.string.sort_price_title));
    	mapOrderBy.put("AuthorAsc", getString(R.string.sort_author_title));
    	
    	if (isFinishing()) return;
    	
    	LinearLayout layoutSortByFilterItems = (LinearLayout) findViewById(R.id.layoutSortByFilterItems);
    	
    	LinearLayout.LayoutParams lpChild = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    	Resources resources = getResources();
    	// A 1 dip divider is converted to pixels, for example 2 px at a density of 2.0. The cast
    	// truncates.
    	int dividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());

    	for (Map.Entry<String, String> entry : mapOrderBy.entrySet()) {
    		final String newOrderBy = entry.getKey();
    		
    		View viewRow = getLayoutInflater().inflate(R.layout.inc_category_filter_row, null, false);
    		
    		TextView textTitle = (TextView) viewRow.findViewById(R.id.textTitle);
    		textTitle.setText(entry.getValue());
    		
    		viewRow.setLayoutParams(lpChild);
    		viewRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each row reruns the current criteria with its own sort key. performSearch
					// stores that key only if the search succeeds.
					performSearch(criteria, newOrderBy);
				}
			});
    		layoutSortByFilterItems.addView(viewRow);

    		// add divider between items
    		View viewDivider = new View(getApplicationContext());
    		viewDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
    		viewDivider.setBackgroundColor(resources.getColor(R.color.divider_green));
    		// A divider follows every row, including the last one.
    		layoutSortByFilterItems.addView(viewDivider);
    	}

    	RelativeLayout layoutSortByFilter = (RelativeLayout) findViewById(R.id.layoutSortByFilter);
    	final RelativeLayout layoutSortByFilterContainer = (RelativeLayout) findViewById(R.id.layoutSortByFilterContainer);
    	layoutSortByFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header toggles the dropdown: a GONE container opens, and any other state
				// closes.
				switch(layoutSortByFilterContainer.getVisibility()) {
					case View.GONE: showSortByFilter(); break;
					default: hideSortByFilter();
				}
			}
		});
    	
    	// set the width of the dropdown to match the filter
		int width = layoutSortByFilter.getMeasuredWidth();
		
    	RelativeLayout.LayoutParams lpSortByDropDown = (RelativeLayout.LayoutParams) layoutSortByFilterContainer.getLayoutParams();
		lpSortByDropDown.width = width;
		lpSortByDropDown.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutSortByFilterContainer.setLayoutParams(lpSortByDropDown);
    }
    
    public void showSortByFilter(){
    	View layoutSortByFilterContainer = findViewById(R.id.layoutSortByFilterContainer);
    	Animation fadeAniIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
    	layoutSortByFilterContainer.startAnimation(fadeAniIn);
    	layoutSortByFilterContainer.setVisibility(View.VISIBLE);
    	
    	findViewById(R.id.layoutSortByFilter).setBackgroundResource(R.drawable.bg_filter_green_darker);
    }
    
    public void hideSortByFilter(){
    	View layoutSortByFilterContainer = findViewById(R.id.layoutSortByFilterContainer);
    	// Hiding animates only when the dropdown is visible, so performSearch can call this safely
    	// when it is already closed.
    	if(layoutSortByFilterContainer.getVisibility() == View.VISIBLE){
	    	Animation fadeAniOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadeout);
	    	layoutSortByFilterContainer.startAnimation(fadeAniOut);
	    	layoutSortByFilterContainer.setVisibility(View.GONE);
	    	
	    	findViewById(R.id.layoutSortByFilter).setBackgroundResource(R.drawable.bg_filter_green);
    	}
    }

    public void launchProductDetail(final String productId) {
    	// Sends "getProductById" with the product id. The result is read from the map under that
    	// same name.
    	LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_product),
    									"getProductById", productId);
    	loadTask.setContext(this);
		loadTask.setCallback(new LoadTask.LoadCallback() {
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success,
					HashMap<String, Serializable> mapResults) {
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

    // Launch Product Detail Activity
    public void launchProductDetailActivity(Product product) {
    	// Loading dialogs are closed before the detail screen starts, because this activity
    	// finishes right after.
    	closeDialogs();
    	Intent intent = new Intent(this, ProductDetailActivity.class);
    	
    	Bundle extras = new Bundle();
    	extras.putSerializable("product", product);
    	// Passes the total result count and the search header type so the detail screen can show
    	// its search heading.
    	extras.putString("numberOfResults", search.totalCount);
    	extras.putSerializable("arrMainNavigation", null);  // sending null
    	extras.putString("subCategoryId", null);  // sending null
    	extras.putInt("headerType", ProductDetailActivity.HEADER_SEARCH);
    	// An author's results are headed with the author's name; a typed keyword with itself.
    	extras.putString("headerTitle", isSearchingByField && criteriaUserFriendly != null ? criteriaUserFriendly : criteria);
    	
    	intent.putExtras(extras);
    	startActivity(intent);
		// This list is finished rather than kept beneath the detail screen.
		finish();
    }
    
	/**
	 * Binds each Product to a row, reusing row views through a ViewHolder stored in the row's tag.
	 * Each row's wishlist and basket icons toggle the product's state with LoadTask requests.
	 */
	public class ProductListAdapter extends ArrayAdapter<Product> {
		private LayoutInflater mLayoutInflater;
		private ArrayList<Product> mProducts;

		public ProductListAdapter(Context context, int textViewResourceId, ArrayList<Product> arrProducts) {
			super(context, textViewResourceId, arrProducts);
			// This is the same list object passed to ArrayAdapter, which is search.arrProduct when
			// created by initList.
			mProducts = arrProducts;
			mLayoutInflater = getLayoutInflater();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			final Product product = getItem(position);
			final ViewHolder holder;
			
			// A new row's child views are looked up once and cached in the holder. Recycled rows
			// read the holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mLayoutInflater.inflate(R.layout.product_list_row, null, false);
				
				holder.imageProduct = (ImageView) convertView.findViewById(R.id.imageProduct);

				holder.textProductTitle = (TextView) convertView.findViewById(R.id.textProductTitle);
				holder.textProductFormat = (TextView) convertView.findViewById(R.id.textProductFormat);
				holder.textProductRoleValue = (TextView) convertView.findViewById(R.id.textProductRoleValue);
				holder.textProductMemberPrice = (TextView) convertView.findViewById(R.id.textProductMemberPrice);
				holder.textProductSalePrice = (TextView) convertView.findViewById(R.id.textProductSalePrice);

				holder.imageProductWishlist = (ImageView) convertView.findViewById(R.id.imageProductWishlist);
				holder.imageProductBasket = (ImageView) convertView.findViewById(R.id.imageProductBasket);
				
				holder.layoutImageContainer = (ViewGroup) convertView.findViewById(R.id.layoutImageContainer);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The image container is emptied before a fresh image layout is inserted at index 0,
			// so a recycled row never keeps the previous product's image.
			unbindDrawables(holder.layoutImageContainer);
    		ViewGroup layoutImage = getImageLayoutByProductType(product.productTypeId);
    		if (layoutImage != null) {
				holder.layoutImageContainer.addView(layoutImage, 0);
				ImageView imageProduct = (ImageView) layoutImage.findViewById(R.id.imageProduct);
				// imageLoader was set up by setImageLoader in onCreate and loads the thumbnail
				// into the layout's ImageView.
				imageLoader.displayImage(product.thumbBigName, imageProduct);
    		}
			
			// The icons reflect the local wishlist and basket state at bind time.
			if (inWishlist(product.productId)) {
				holder.imageProductWishlist.setImageResource(R.drawable.btn_wishlist_small_added);
			} else {
				holder.imageProductWishlist.setImageResource(R.drawable.btn_wishlist_small);
			}

			if (inBasket(product.productId)) {
				holder.imageProductBasket.setImageResource(R.drawable.btn_basket_small_added);
			} else {
				holder.imageProductBasket.setImageResource(R.drawable.btn_basket_small);
			}
			
			holder.imageProductWishlist.setVisibility(View.VISIBLE);
			holder.imageProductBasket.setVisibility(View.VISIBLE);
			// add to wishlist
			holder.imageProductWishlist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click checks the state again, so the same icon adds the product or
					// removes it depending on the current state.
					if (!inWishlist(product.productId)) {
						LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_adding_to_wishlist),
								 						  "addToWishList");
						loadTask.addParam(product.productId);
						loadTask.setContext(SearchListActivity.this);
						loadTask.setCallback(new LoadTask.LoadCallback() {
							@Override
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
									if (success) {
										showAlertDialogOk(getString(R.string.dialog_wishlist_add_success));
										holder.imageProductWishlist.setImageResource(R.drawable.btn_wishlist_small_added);
									} else {
										showAlertDialogOk(getString(R.string.dialog_wishlist_add_error));
									}
								}
						});
						loadTask.execute();
					} else {
						LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_removing_from_wishlist),
								 						  "removeFromWishList");
						// Removal sends the local wishlist entry id from the data loader, followed
						// by the product id.
						loadTask.addParam(getDataLoader().getLocalWishlistId(product.productId));
						loadTask.addParam(product.productId);
						loadTask.setContext(SearchListActivity.this);
						loadTask.setCallback(new LoadTask.LoadCallback() {
							@Override
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
									if (success) {
										showAlertDialogOk(getString(R.string.dialog_wishlist_remove_success));
										holder.imageProductWishlist.setImageResource(R.drawable.btn_wishlist_small);
									} else {
										showAlertDialogOk(getString(R.string.dialog_wishlist_remove_error));
									}
								}
						});
						loadTask.execute();
					}
				}
			});
			
			// add to basket
			holder.imageProductBasket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!inBasket(product.productId)) {
						LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_adding_to_basket),
    							  						  "addToCart");
						loadTask.addParam(product.productId);
						loadTask.addParam("1");
						loadTask.setContext(SearchListActivity.this);
						loadTask.setCallback(new LoadTask.LoadCallback() {
							@Override
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, 
																HashMap<String, Serializable> mapResults) {
								if (success) {
									showAlertDialogOk(getString(R.string.dialog_cart_add_success));
									holder.imageProductBasket.setImageResource(R.drawable.btn_basket_small_added);
								} else {
									showAlertDialogOk(getString(R.string.dialog_cart_add_error));
								}
							}	
					    });
						loadTask.execute();
					} else {
						LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_removing_from_basket),
    							  						  "removeFromBasket");
						// Basket removal likewise sends the local basket entry id, then the
						// product id.
						loadTask.addParam(getDataLoader().getLocalBasketId(product.productId));
						loadTask.addParam(product.productId);
						loadTask.setContext(SearchListActivity.this);
						loadTask.setCallback(new LoadTask.LoadCallback() {
							@Override
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, 
																HashMap<String, Serializable> mapResults) {
								if (success) {
									showAlertDialogOk(getString(R.string.dialog_cart_remove_success));
									holder.imageProductBasket.setImageResource(R.drawable.btn_basket_small);
								} else {
									showAlertDialogOk(getString(R.string.dialog_cart_remove_error));
								}
							}	
					    });
						loadTask.execute();
					}
				}
			});
			holder.imageProductWishlist.setVisibility(View.VISIBLE);
			holder.imageProductBasket.setVisibility(View.VISIBLE);
			
			holder.textProductTitle.setText(product.title);
			// The format is bracketed and uppercased. String.valueOf turns a null format into
			// "null", which shows as "[NULL]".
			holder.textProductFormat.setText("[" + String.valueOf(product.format).toUpperCase() + "]");
			holder.textProductRoleValue.setText(product.productRoleValue);
			// Both prices get the currency sign from resources before the base class's formatPrice
			// output.
			holder.textProductMemberPrice.setText(getString(R.string.text_money_sign) + formatPrice(product.memberPrice));
			holder.textProductSalePrice.setText(getString(R.string.text_money_sign) + formatPrice(product.sellingPrice));
			
			holder.imageProductWishlist = (ImageView) convertView.findViewById(R.id.imageProductWishlist);
			holder.imageProductBasket = (ImageView) convertView.findViewById(R.id.imageProductBasket);
			
			return convertView;
		}
		
	    // Returns the view containing the placeholder for the images, this uses a layout without the 
	    // image element so the image can be loaded into it by the image loader
	    public View getImageLayout(String mainNavigationId) {
	    	ViewGroup layoutImage = null;
	    	
	    	int resLayoutImage = 0;  // the id of the book or dvd layout, etc
	    	int width, height;
	    	
	    	if ("1".equals(mainNavigationId)) {  // books
	    		width = 73;
	    		height = 112;
	    		resLayoutImage = R.layout.product_image_book_small;
		    } else if ("5".equals(mainNavigationId) || "3".equals(mainNavigationId) || "9".equals(mainNavigationId)) {  // dvd, ebooks, games 
		    	width = 73;
	    		height = 110;
		    	resLayoutImage = R.layout.product_image_dvd_ebook_games_small;
		    } else if ("2".equals(mainNavigationId)) {  // cd
		    	width = 73;
	    		height = 67;
		    	resLayoutImage = R.layout.product_image_cd_small;
		    } else if ("4".equals(mainNavigationId) || "10".equals(mainNavigationId)) {  // lifestyle, toys
		    	width = 73;
	    		height = 112;
		    	resLayoutImage = R.layout.product_image_lifestyle_toys_small;
		    } else {
		    	return layoutImage;
		    }
		    
		    layoutImage = (ViewGroup) getLayoutInflater().inflate(resLayoutImage, null);
		
		    // CUSTOM UNITS -- since the image container is a linear layout width/height need to be set either through xml or here
			Resources res = getResources();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// Sizes in dip are converted to pixels. For example, a 73 by 112 book at a density of
			// 1.5 becomes 109 by 168 px, since the cast drops 0.5.
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, res.getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, res.getDisplayMetrics());
			layoutImage.setLayoutParams(lp);
			
			return layoutImage;
	    }
	}
	
	/**
	 * Caches a row's child views so getView skips repeated findViewById calls on recycled rows.
	 */
	static class ViewHolder {
		ImageView imageProductWishlist,
			 	  imageProductBasket,
		 	  	  imageProduct;
		
		ViewGroup layoutImageContainer;
		
		TextView textProductTitle, 
				 textProductFormat,
				 textProductRoleValue,
				 textProductMemberPrice,
				 textProductSalePrice;
	}
}
