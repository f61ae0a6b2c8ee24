/*
 * Shows the products of one subcategory in a paged list, with one dropdown to switch to a sibling
 * subcategory and another to change the sort order. onCreate reads the subcategory id, the first
 * page of products and the navigation tree from saved state or intent extras. It then finds the
 * matching navigation entry, category and subcategory, and falls back to the home screen when any
 * of them is absent. onResume builds the list and the heading once, guarded by firstRun, and
 * builds both dropdowns 250 ms later. Every load goes through a LoadTask with a callback: changing
 * subcategory or sort replaces productsBySubcategory and rebuilds the adapter, while the load-more
 * footer appends the next page to the list the adapter already holds. Each row opens the product's
 * detail screen and toggles its wishlist and basket state.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.MainNav;
import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.ProductsBySubcategory;
import com.talrozo.parsedobjects.SubCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductListActivity extends BaseActivity {		
	public static final String TAG = ProductListActivity.class.getSimpleName();
    /**
     * Holds the products on screen and the hasNextPage flag. Its arrProduct list is the same list
     * that mAdapter wraps, so appending to it adds rows without building a new adapter.
     */
    ProductsBySubcategory productsBySubcategory;    
    /**
     * Footer row that triggers loadMore. initList inflates it once and reuses it, adding or
     * removing it as hasNextPage changes.
     */
    View layoutLoadMore;
	boolean dataLoaded = false;
	String subCategoryId=null;
	
	/**
	 * Starts as an empty list rather than null, so loadPassedData's size()==0 check is what
	 * decides that the list still has to be read from saved state or extras.
	 */
	ArrayList<MainNav> arrMainNavigation = new ArrayList<MainNav>();
	ArrayList<SubCategory> arrSubCategory = null;
	private SubCategory subCategory;
	
	private ListView mList;
    private ProductListAdapter mAdapter;
    /**
     * Index of the last page merged into the list. 0 means only the first page is shown. It is
     * reset to 0 whenever loadNewData replaces the data.
     */
    private int lastLoadedPage=0;
    /**
     * Sort key sent to the loader with every page request. The values used are the keys of
     * mapOrderBy, and loadNewData updates this field only after a non-empty result arrives.
     */
    private String orderBy="TitleAsc";
    /**
     * Maps each sort key sent to the loader to the label shown in the sort dropdown.
     */
    private HashMap<String, String> mapOrderBy;
    
    private ListView mCategoryFilterList;
    private CategoryFilterAdapter mCategoryFilterAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);                
        loadPassedData(savedInstanceState);          
        setImageLoader();        
    }       
    
    
    /**
     * Runs from onCreate and again from refreshNewData. On the second path the bundle only
     * supplies the new id, because the products and the navigation list are already set and are
     * kept.
     */
    protected void loadPassedData( Bundle savedInstanceState)
    {
    	// get passed parameters
    	Bundle extras = getIntent().getExtras();    
        
    	// Saved state takes precedence for the id. Extras are used only when saved state gave null
    	// or an empty string.
    	if (savedInstanceState!=null)
    	{
    		subCategoryId = savedInstanceState.getString("subCategoryId");
        }
    	
    	if ( (subCategoryId == null|| "".equals(subCategoryId) )&& extras != null)
	            subCategoryId = extras.getString("subCategoryId");            
	    
    	// Products are read only while the field is still null, so a refreshNewData call keeps the
    	// data that loadNewData has just stored.
    	if (productsBySubcategory==null)
        {
    		if (savedInstanceState!= null && savedInstanceState.getSerializable("productsBySubcategory")!= null)           
                productsBySubcategory = (ProductsBySubcategory) savedInstanceState.getSerializable("productsBySubcategory");           
            else if (extras!= null)           
                productsBySubcategory = (ProductsBySubcategory) extras.getSerializable("productsBySubcategory");	            
        }
        
        // The navigation list becomes null if neither source holds it, and that null later sends
        // the user to the home screen.
        if (arrMainNavigation==null || arrMainNavigation.size()==0)
        {
        	if (savedInstanceState!= null && savedInstanceState.getSerializable("arrMainNavigation")!= null)           
                arrMainNavigation = (ArrayList<MainNav>) savedInstanceState.getSerializable("arrMainNavigation");           
            else if (extras!= null)           
            	arrMainNavigation = (ArrayList<MainNav>) extras.getSerializable("arrMainNavigation");	           
        }
               
        if (arrMainNavigation != null)
        {
        	// Searches the navigation entries in order and stops at the first one with a category
        	// that contains subCategoryId. mainNav and category are reassigned on every pass, so
        	// after a search with no match category is left null.
        	for (int i=0; i< arrMainNavigation.size(); i++)
            {
            	mainNav = arrMainNavigation.get(i);
            	category = mainNav.getCategoryBySubCategoryId(subCategoryId);
            	if (category!= null)
            	{
            		arrSubCategory = category.arrSubCategory;
            		// If several subcategories share the id, the last one wins. If none matches,
            		// subCategory keeps its previous value, which is null on the first load.
            		for (int j=0; j< arrSubCategory.size(); j++)
                	{
                		if (arrSubCategory.get(j).id.equals(subCategoryId))
                			subCategory = arrSubCategory.get(j);
                	}
            		break;
            	}
            }
        }
        
    	// The screen cannot be shown without all of these pieces, so any null one hands control to
    	// the home screen instead.
    	if (productsBySubcategory==null || arrMainNavigation==null || mainNav==null || category==null || arrSubCategory == null )
        {
        	launchHomeScreenActivity();
        }
    }    
    
    @Override
    public void onStart() 
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
       
        // firstRun limits this block to the first resume, so returning from the detail screen does
        // not rebuild the list or add the sort rows a second time.
        if ( arrMainNavigation!=null && mainNav != null && category != null && 
        	 arrSubCategory != null && productsBySubcategory != null && firstRun )
        {
        	initList();
        	initFilterHeading();
        	// initCategoryList and initSortByFilter take their dropdown widths from
        	// getMeasuredWidth, which stays 0 until the header has been measured. Both therefore
        	// run 250 ms after the list is set up.
        	new Handler().postDelayed(new Runnable() 
        	{
                public void run() 
                {                	
                	initCategoryList();
                	initSortByFilter();
                }             
            }, 250L);	
        	firstRun = false;
        }
    }
    
	/**
	 * Labels the heading with the current category and subcategory and wires its navigation
	 * buttons. refreshNewData calls it again after a subcategory change, which sets the listeners
	 * anew.
	 */
	private void initFilterHeading()
	{
		TextView textCategoryFilterCategory = (TextView)findViewById(R.id.textCategoryFilterCategory);
        if ( textCategoryFilterCategory != null )
        	textCategoryFilterCategory.setText(category.description);
        
        TextView textCategoryFilterSubCategory = (TextView)findViewById(R.id.textCategoryFilterSubCategory);
        if ( textCategoryFilterSubCategory != null )
        	textCategoryFilterSubCategory.setText(subCategory.description);
        
        TextView textCategoryFilterHeader = (TextView)findViewById(R.id.textCategoryFilterHeader);
        if ( textCategoryFilterHeader != null )
        	textCategoryFilterHeader.setText(getString(R.string.text_category_all_title) + " " + category.description);
        
        LinearLayout layoutCategoryFilterHeader = (LinearLayout)findViewById(R.id.layoutCategoryFilterHeader);
        // The header returns home with both the main navigation entry and the category
        // preselected. The two buttons below widen that to the main entry only, or to everything.
        layoutCategoryFilterHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	 launchHome(mainNav.id,category.id);
            }
        });
        
        Button btnCategoryFilterHomeToAll = (Button)findViewById(R.id.btnCategoryFilterHomeToAll);
        if ( btnCategoryFilterHomeToAll != null )
        {        	
        	btnCategoryFilterHomeToAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	launchHome();
                }
            });        
        }  
        
        Button btnCategoryFilterHomeToMainNav = (Button)findViewById(R.id.btnCategoryFilterHomeToMainNav);
        if ( btnCategoryFilterHomeToMainNav != null )
        {
        	// The label is built from mainNav.toString(), upper-cased and prefixed with the same
        	// "all" title text used in the header.
        	btnCategoryFilterHomeToMainNav.setText(getString(R.string.text_category_all_title).toUpperCase() + " " + mainNav.toString().toUpperCase() );
        	btnCategoryFilterHomeToMainNav.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	launchHome(mainNav.id, null);
                }
            });        
        }  
	}
    
    @Override
    public void onBackPressed() 
    {
    	// Back closes an open category dropdown first, then an open sort dropdown, and leaves the
    	// screen only when neither is visible.
    	View layoutCategoryFilterContainer = findViewById(R.id.layoutCategoryFilterContainer);
    	if( layoutCategoryFilterContainer!= null && layoutCategoryFilterContainer.getVisibility()==View.VISIBLE )
    	{
    		hideCategoryFilter();
    	}
    	else
    	{
    		View layoutSortByFilterContainer = findViewById(R.id.layoutSortByFilterContainer);
        	if( layoutSortByFilterContainer!= null && layoutSortByFilterContainer.getVisibility()==View.VISIBLE )
        	{
        		hideSortByFilter();
        	}
        	else
        	{
        		// Leaving goes to the home screen with the current navigation entry and category
        		// preselected, rather than simply popping this activity.
        		launchHome(mainNav.id,category.id);
            	finish();
        	}
    	}    		
    }
    
	private void launchHome()
	{
		launchHome(null,null);
	}
	
	/**
	 * Null ids mean no preselection. FLAG_ACTIVITY_CLEAR_TOP reuses an existing home screen in the
	 * task and clears the activities above it, and this activity also finishes itself.
	 */
	private void launchHome(String defaultMainNavId,String defaultCategoryId)
	{
		Intent intent = new Intent(this, HomeScreenActivity.class);	
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("defaultMainNavId",defaultMainNavId);
        intent.putExtra("defaultCategoryId",defaultCategoryId);
        startActivity(intent);	 
        finish();
	}
	
	/**
	 * Used when a subcategory is picked from the dropdown, so picking one resets the sort order to
	 * title ascending.
	 */
	private void loadNewData(String newSubCategoryId)
	{
		loadNewData(newSubCategoryId,"TitleAsc");
	}		
	
	private void loadNewData(final String newSubCategoryId, final String newOrderBy)
	{
		// The method name passed here is also the key the callback reads from mapResults.
		LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_loading_products),"getProductsBySubcategoryIdPagination");
		loadTask.addParam(newSubCategoryId); 
		loadTask.addParam(newOrderBy);
		loadTask.setContext(this);
		loadTask.setCallback(new LoadTask.LoadCallback()
		{	
			public void onLoadTaskCompleted(int loadingTaskId, boolean success,HashMap<String, Serializable> mapResults)
			{	
				ProductsBySubcategory newProductsBySubcategory = (ProductsBySubcategory)mapResults.get("getProductsBySubcategoryIdPagination");
				if (success && newProductsBySubcategory!=null)
	            {	
					// An empty first page only shows an alert. The current list, sort key and page
					// counter stay as they were.
					if (newProductsBySubcategory.arrProduct==null || newProductsBySubcategory.arrProduct.size() == 0)
 					{
						showAlertDialogOk(getString(R.string.no_products_for_category));
 					} 
					else
					{
						// These fields are committed only after success, so a failed or empty sort
						// change leaves later load-more requests using the old order and page.
						orderBy = newOrderBy;
						lastLoadedPage = 0;
						productsBySubcategory = newProductsBySubcategory;
						hideSortByFilter();
						refreshNewData(newSubCategoryId,newOrderBy,newProductsBySubcategory);
					}
	            } 
				else
				{   
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}       
			}
		});     
		loadTask.execute(); 
	}
	
	/**
	 * Swaps in new data after a successful subcategory or sort change: it re-runs the navigation
	 * lookup for the new id, then rebuilds the list and the heading.
	 */
	private void refreshNewData(String newSubCategoryId, String newOrderBy, ProductsBySubcategory newProductsBySubcategory)
	{
		Bundle bundle = new Bundle();
		bundle.putString("subCategoryId", newSubCategoryId);
		bundle.putSerializable("data",productsBySubcategory);
		
		subCategoryId=newSubCategoryId;    
    	// subCategoryId is set before this call, and the bundle carries the same id, so the lookup
    	// finds the category and subcategory of the newly chosen id.
    	loadPassedData(bundle);
    	productsBySubcategory = newProductsBySubcategory;
    	// Clearing the adapter makes initList wrap the new product list. Without this, initList
    	// would keep the old adapter and its old list.
    	mAdapter=null;
        initList();
        initFilterHeading();  	 
	}
	
    /**
     * Requests the next page with the current subcategory and sort key and appends it below the
     * rows already shown, keeping the scroll position.
     */
    private void loadMore() 
    {    	   	
    	LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_more), "getProductsBySubcategoryIdPagination");
        loadTask.addParam(subCategoryId);
        loadTask.addParam(orderBy);  
        // The counter advances before the request is sent, and a failed request takes it back.
        // The first "load more" asks for page 1, because page 0 is the initial load.
        lastLoadedPage++;
        loadTask.addParam(Integer.toString(lastLoadedPage));
        
        loadTask.setContext(this);
        loadTask.setCallback(new LoadTask.LoadCallback() 
        {
            public void onLoadTaskCompleted(int loadingTaskId, boolean success,HashMap<String, Serializable> results) 
            { 	
                ProductsBySubcategory newProductsBySubcategory = (ProductsBySubcategory)results.get("getProductsBySubcategoryIdPagination");
                if (success && newProductsBySubcategory!=null)
                {   
                	// An empty page shows a no-results alert and leaves the list and footer
                	// unchanged, with lastLoadedPage still advanced.
                	if (newProductsBySubcategory.arrProduct==null || newProductsBySubcategory.arrProduct.size() == 0)
 					{
 						showAlertDialogOk(getString(R.string.no_search_results_for_keyword));
 					} 
					else
					{
						// ArrayAdapter keeps the list it was built with, so appending here adds
						// rows to the existing adapter. The merged list then moves onto the new
						// result, so that initList reads hasNextPage from the page just loaded.
						productsBySubcategory.arrProduct.addAll(newProductsBySubcategory.arrProduct);
						newProductsBySubcategory.arrProduct = productsBySubcategory.arrProduct;
						productsBySubcategory=newProductsBySubcategory;
	                	
	                	// Saves the first visible row and its pixel offset, because setAdapter in
	                	// initList resets the scroll. For example, if row 12 is partly scrolled
	                	// off by 30 px, getTop returns -30 and setSelectionFromTop(12, -30) puts
	                	// it back.
	                	final int lastPosition = mList.getFirstVisiblePosition();
	        			View v = mList.getChildAt(0);
	                    final int topY = (v == null) ? 0 : v.getTop();
	                    
						initList();
						// The restore is posted 100 ms later rather than run at once, so it
						// happens after initList has returned and the list has taken the adapter
						// again.
						new Handler().postDelayed(new Runnable() 
		                {
		                    public void run() 
		                    {		
		                    	mList.setSelectionFromTop(lastPosition, topY);  
		                    }
		                }, 100L);
					}
 				}
                else
                {
                	lastLoadedPage--;
                	// The alert text depends on whether the data loader reports a connection.
                	if (!getDataLoader().isOnline())                    	
                    	showAlertDialogOk(getString(R.string.error_no_connection));                    
                    else 
                    	showAlertDialogOk(getString(R.string.generic_loading_error));
                }                
            }
        });            
        loadTask.execute();         
    }
   
    /**
     * Binds the product list: it lazily creates the adapter and finds the ListView, switches from
     * the progress view to the content, syncs the load-more footer with hasNextPage, and sets the
     * click and touch handlers. Calls after the activity has begun finishing do nothing.
     */
    public void initList()
    {  
    	if (!isFinishing()) 
    	{
    		// An existing adapter is kept unless refreshNewData has cleared it, so pages appended
    		// by loadMore reach it through the shared list.
    		mAdapter = mAdapter == null ? new ProductListAdapter(getApplicationContext(), R.layout.product_list_row, productsBySubcategory.arrProduct) : mAdapter;
    		mList = mList == null ? (ListView) findViewById(R.id.listProducts) : mList;
    		
    		if (mList != null && mAdapter != null) 
        	{ 
        		View layoutLoading = findViewById(R.id.progressLoader);
    			layoutLoading.setVisibility(View.GONE);
    		            
                View layoutMainContent = findViewById(R.id.layoutMainContent);
                layoutMainContent.setVisibility(View.VISIBLE);
		        	
                // Only the exact string "1" means more pages exist. Null or any other value
                // removes the footer.
                boolean hasNextPage = "1".equals(productsBySubcategory.hasNextPage);
                
                if (layoutLoadMore== null)
                	layoutLoadMore = getLayoutInflater().inflate(R.layout.inc_loadmore, null);
                
                if (hasNextPage)
                {
                	// The footer is a single reused view, so this check keeps it from being added
                	// twice when initList runs after each page.
                	if (mList.getFooterViewsCount()<=0)
                		mList.addFooterView(layoutLoadMore);
                	
                	layoutLoadMore.setOnClickListener(new View.OnClickListener(){
                		public void onClick(View view){     
                			loadMore();
                		}  
                	});   
                }  
                else
                {
                	if (mList.getFooterViewsCount()>0)
                		mList.removeFooterView(layoutLoadMore);
                }  
		        
		        mList.setHeaderDividersEnabled(false);
		        // setAdapter runs on every call, even with the same adapter, which resets the
		        // scroll position that loadMore restores afterwards.
		        mList.setAdapter(mAdapter);	
	    		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                @Override
	                public void onItemClick(AdapterView<?> listView, View view, final int position,long id) {
	                	Product product = mAdapter.getItem(position);
	                	// The list row carries only summary data, so the full product is fetched
	                	// by id before the detail screen opens. Here the id goes in as a
	                	// constructor argument instead of through addParam.
	                	LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_loading_product),"getProductById",product.productId);
	                	loadTask.setContext(ProductListActivity.this);
	                	loadTask.setCallback(new LoadTask.LoadCallback() 
	                    {
	                        public void onLoadTaskCompleted(int loadingTaskId, boolean success,HashMap<String, Serializable> mapResults) 
	                        {  
	                        	closeDialogs();
	                            Product product = (Product)mapResults.get("getProductById");
	                            if ( product!=null && success )
	                            {            	
		                            Intent intent = new Intent(ProductListActivity.this, ProductDetailActivity.class);		 
		                            Bundle extras = new Bundle();                                             
		                            extras.putSerializable("product", product);    
		                            extras.putInt("headerType",ProductDetailActivity.HEADER_NORMAL);  
		                            extras.putSerializable("arrMainNavigation", arrMainNavigation);
		                            // The subcategory id passed on is taken from the fetched
		                            // product, not from this screen's subCategoryId.
		                            extras.putString("subCategoryId", product.subCategoryId);
		                            intent.putExtras(extras);                            
		                            startActivity(intent);	            
	                            }
	                            else
	                            {
	                            	showAlertDialogOk(getString(R.string.generic_loading_error));
	                            }
	                        }
	                    });            
                		loadTask.execute();   
	                }
	            });
	    		// Any touch-down on the list closes both dropdowns. Returning false leaves the
	    		// same touch to the ListView for scrolling and item clicks.
	    		mList.setOnTouchListener(new View.OnTouchListener() 
				{
			        @Override
			        public boolean onTouch(View v, MotionEvent event) 
			        {
			        	if (event.getAction()==MotionEvent.ACTION_DOWN)
			        	{
			        		hideCategoryFilter();
			        		hideSortByFilter();
			        	}
			        	return false;
			        }
				});
        	}
    	}		
    }
    
    /**
     * Fills the category dropdown with the sibling subcategories and wires its toggle. It sizes
     * the dropdown from the header's measured width and from the row count.
     */
    public void initCategoryList()
    {  
    	if (!isFinishing()) 
    	{
    		mCategoryFilterList = (ListView) findViewById(R.id.listCategoryFilter);
    		
    		if (arrSubCategory!=null)
    		{
    			// The resource id is -1 because CategoryFilterAdapter.getView inflates its own row
    			// layout and never uses the ArrayAdapter default.
    			mCategoryFilterAdapter = new CategoryFilterAdapter(this, -1, arrSubCategory);
    			mCategoryFilterList.setAdapter(mCategoryFilterAdapter);
    			
    			if ( mCategoryFilterAdapter.getCount() > 0 )
                    mCategoryFilterList.setVisibility(View.VISIBLE);
    			else
    				mCategoryFilterList.setVisibility(View.GONE);
    			
    			final RelativeLayout layoutCategoryFilter = (RelativeLayout)findViewById(R.id.layoutCategoryFilter);
    			final RelativeLayout layoutCategoryFilterContainer = (RelativeLayout)findViewById(R.id.layoutCategoryFilterContainer);
                layoutCategoryFilter.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // GONE opens the dropdown. Any other state, VISIBLE or INVISIBLE, goes to
                        // hideCategoryFilter, which acts only when the container is VISIBLE.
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
                
                Resources res = getResources();
                int width = layoutCategoryFilter.getMeasuredWidth();
                RelativeLayout.LayoutParams lpCategoryDropDown = (RelativeLayout.LayoutParams)layoutCategoryFilterContainer.getLayoutParams();
                // Dip values are converted to pixels and truncated to int. At density 2.0, a
                // header measured at 300 px gives a dropdown 300 + 16 = 316 px wide.
                lpCategoryDropDown.width = width + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
                
                // show at most three rows, plus room for the fixed header and footer parts
                int rowSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, res.getDisplayMetrics());
                int dropDownHeight = 0;
                // At density 2.0 a row is 90 px. Five subcategories give 3 × 90 = 270, plus 100 +
                // 120 + 14 = 504 px in total; two give 180 + 234 = 414 px.
                if (mCategoryFilterAdapter.getCount()>3)
                	dropDownHeight = rowSize * 3 ;
                else
                	dropDownHeight = rowSize * mCategoryFilterAdapter.getCount() ;
                
                int extrasHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, res.getDisplayMetrics());
                extrasHeight += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, res.getDisplayMetrics());
                dropDownHeight += extrasHeight;
                dropDownHeight += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, res.getDisplayMetrics());
                lpCategoryDropDown.height = dropDownHeight;
                layoutCategoryFilterContainer.setLayoutParams(lpCategoryDropDown);
    		}
    		else
    		{
    			mCategoryFilterList.setVisibility(View.GONE);
    		}
    	}
    }
        
    /**
     * Shows the category dropdown with a fade-in, darkens the header background and shows the
     * shadow image.
     */
    public void showCategoryFilter()
	{
    	// Opening one dropdown closes the other first, so at most one of them is open through
    	// these methods.
    	hideSortByFilter();
		View layoutCategoryFilterContainer = findViewById(R.id.layoutCategoryFilterContainer);	
		Animation fadeAniIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
	    layoutCategoryFilterContainer.startAnimation(fadeAniIn);
	    layoutCategoryFilterContainer.setVisibility(View.VISIBLE);
	    View layoutCategoryFilter = findViewById(R.id.layoutCategoryFilter);
	    layoutCategoryFilter.setBackgroundResource(R.drawable.bg_filter_green_darker);
	    ImageView imageCategoryFilterShaddowUp = (ImageView) findViewById(R.id.imageCategoryFilterShaddowUp);
	    imageCategoryFilterShaddowUp.setVisibility(View.VISIBLE);
	}
	
    public void hideCategoryFilter()
	{
		View layoutCategoryFilterContainer = findViewById(R.id.layoutCategoryFilterContainer);
        // hideCategoryFilter is called on every touch-down in the list and whenever the sort
        // dropdown opens. This check keeps an already hidden container from replaying the fade-out
        // and resetting the background.
        if ( layoutCategoryFilterContainer.getVisibility() == View.VISIBLE)
        {
            Animation fadeAniOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadeout);
            layoutCategoryFilterContainer.startAnimation(fadeAniOut);
            layoutCategoryFilterContainer.setVisibility(View.GONE);
            View layoutCategoryFilter = findViewById(R.id.layoutCategoryFilter);
            layoutCategoryFilter.setBackgroundResource(R.drawable.bg_filter_green);
            ImageView imageCategoryFilterShaddowUp = (ImageView) findViewById(R.id.imageCategoryFilterShaddowUp);
            imageCategoryFilterShaddowUp.setVisibility(View.GONE);
        }
	}  
    
    /**
     * Builds one row per sort key into the sort dropdown, each with a 1 dp divider after it, and
     * wires the dropdown's toggle. Each call adds the rows again, so it relies on onResume running
     * it only once.
     */
    public void initSortByFilter()
    { 
    	mapOrderBy = new HashMap<String, String>();
    	mapOrderBy.put("Popularity", getString(R.string.sort_popularity_title));
    	mapOrderBy.put("TitleAsc", getString(R.string.sort_title_title));
    	mapOrderBy.put("PriceAsc", getString(R.string.sort_price_title));
    	mapOrderBy.put("AuthorAsc", getString(R.string.sort_author_title));
    	
    	if (!isFinishing()) 
    	{
    		LinearLayout layoutSortByFilterItems = (LinearLayout) findViewById(R.id.layoutSortByFilterItems);    		
    		LinearLayout.LayoutParams lpChild = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    		Resources resources = getResources();    		
    		int dividerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());    		
    		// Rows appear in HashMap iteration order, which need not match the order of the put
    		// calls above.
    		for (Map.Entry<String, String> entry: mapOrderBy.entrySet())
    		{
    			// The key is captured per row, so each row's click sends its own sort key.
    			final String newOrderBy = entry.getKey();
    			View viewRow = getLayoutInflater().inflate(R.layout.inc_category_filter_row, null,false);
    			TextView textTitle = (TextView)viewRow.findViewById(R.id.textTitle);
    			textTitle.setText(entry.getValue());
    			viewRow.setLayoutParams(lpChild);
    			
    			viewRow.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View view) {
	                	// subCategoryId is read when the row is clicked, so a sort picked after a
	                	// subcategory change applies to the new subcategory.
	                	loadNewData(subCategoryId,newOrderBy);
	                }
	            });   			
    			layoutSortByFilterItems.addView(viewRow);  
    			
    			// A divider follows every row, including the last. 1 dp is truncated to int, so at
    			// density 1.5 it is 1 px.
    			View viewDivider = new View(getApplicationContext());   
    			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight);
    			viewDivider.setLayoutParams(params);
    			viewDivider.setBackgroundColor(resources.getColor(R.color.divider_green));
    			layoutSortByFilterItems.addView(viewDivider); 
    			
    		}
    		
    		final RelativeLayout layoutSortByFilter = (RelativeLayout)findViewById(R.id.layoutSortByFilter);
			final RelativeLayout layoutSortByFilterContainer = (RelativeLayout)findViewById(R.id.layoutSortByFilterContainer);
			layoutSortByFilter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    switch (layoutSortByFilterContainer.getVisibility()) {
                        case View.GONE:
                        	showSortByFilter();
                            break;
                        default:
                        	hideSortByFilter();
                        	break;
                    }
                }
            });
			
            Resources res = getResources();
            int width = layoutSortByFilter.getMeasuredWidth();
            
            RelativeLayout.LayoutParams lpSortByDropDown = (RelativeLayout.LayoutParams)layoutSortByFilterContainer.getLayoutParams();
            // Unlike the category dropdown, this one is exactly as wide as its header and takes
            // its height from its rows.
            lpSortByDropDown.width = width;
            lpSortByDropDown.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutSortByFilterContainer.setLayoutParams(lpSortByDropDown);
    	}
    }
    
    /**
     * Shows the sort dropdown with a fade-in and darkens its header. The category dropdown is
     * closed first.
     */
    public void showSortByFilter()
	{
    	hideCategoryFilter();
		View layoutSortByFilterContainer = findViewById(R.id.layoutSortByFilterContainer);	
		Animation fadeAniIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadein);
	    layoutSortByFilterContainer.startAnimation(fadeAniIn);
	    layoutSortByFilterContainer.setVisibility(View.VISIBLE);
	    View layoutSortByFilter = findViewById(R.id.layoutSortByFilter);
	    layoutSortByFilter.setBackgroundResource(R.drawable.bg_filter_green_darker);
	}
	
	/**
	 * Hides the sort dropdown and restores its header background, only when it is VISIBLE. It can
	 * therefore be called freely on every touch and before each load.
	 */
	public void hideSortByFilter()
	{
		View layoutSortByFilterContainer = findViewById(R.id.layoutSortByFilterContainer);
        if ( layoutSortByFilterContainer.getVisibility() == View.VISIBLE)
        {
            Animation fadeAniOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fadeout);
            layoutSortByFilterContainer.startAnimation(fadeAniOut);
            layoutSortByFilterContainer.setVisibility(View.GONE);
            View layoutSortByFilter = findViewById(R.id.layoutSortByFilter);
            layoutSortByFilter.setBackgroundResource(R.drawable.bg_filter_green);
        }
	}  
    
    /**
     * Caches a product row's child views in the row's tag, so rebinding a recycled row skips the
     * findViewById calls.
     */
    static class ViewHolder {
    	TextView textProductTitle;
    	TextView textProductFormat;
    	TextView textProductRoleValue;    	
    	TextView textProductMemberPrice;         
        TextView textProductSalePrice;
        ImageView imageProductWishlist;
        ImageView imageProductBasket;
        ViewGroup layoutImageContainer;
    }
    
    /**
     * Adapter over the product list; the list it is given is the one loadMore appends to.
     */
    public class ProductListAdapter extends ArrayAdapter<Product> {
        private LayoutInflater mLayoutInflater;
        private ArrayList<Product> mProducts;      

        public ProductListAdapter(Context context, int textViewResourceId, ArrayList<Product> arrProducts) {
            super(context, textViewResourceId, arrProducts);
            this.mProducts = arrProducts;
            this.mLayoutInflater = getLayoutInflater();
        }
       
        /**
         * Binds one product to a row, reusing convertView when one is given. Because a recycled
         * row still holds the previous product's image, icons and listeners, each of these is set
         * again on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {        	
        	final Product product = getItem(position);
        	final int productId = Integer.parseInt(product.productId);
           	ViewHolder viewHolder;
        	if (convertView == null) {        		
                viewHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.product_list_row, null, false);
                viewHolder.textProductTitle = (TextView)convertView.findViewById(R.id.textProductTitle);
                viewHolder.textProductFormat = (TextView)convertView.findViewById(R.id.textProductFormat);
                viewHolder.textProductRoleValue = (TextView)convertView.findViewById(R.id.textProductRoleValue);
                viewHolder.textProductMemberPrice = (TextView)convertView.findViewById(R.id.textProductMemberPrice);                
                viewHolder.textProductSalePrice = (TextView)convertView.findViewById(R.id.textProductSalePrice);
                viewHolder.imageProductWishlist = (ImageView)convertView.findViewById(R.id.imageProductWishlist);
                viewHolder.imageProductBasket = (ImageView)convertView.findViewById(R.id.imageProductBasket);
                viewHolder.layoutImageContainer = (ViewGroup)convertView.findViewById(R.id.layoutImageContainer); 
                
                convertView.setTag(viewHolder);
                
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }        
        	
        	// The image layout is rebuilt on every bind from this product's type, since a recycled
        	// row may have shown a product of another type.
        	unbindDrawables(viewHolder.layoutImageContainer);
        	ViewGroup layoutImage = getImageLayoutByProductType(product.productTypeId);
        	// When the product type has no image layout, the container stays empty, imageProduct
        	// is not found and no thumbnail is requested.
        	if (layoutImage!= null)
        		viewHolder.layoutImageContainer.addView(layoutImage, 0);
        	
        	ImageView imageProduct = (ImageView)viewHolder.layoutImageContainer.findViewById(R.id.imageProduct);
        	if ( imageProduct != null )
        	{
        		// The old bitmap is cleared before imageLoader is asked for this product's
        		// thumbnail.
        		imageProduct.setImageBitmap(null);
        		imageLoader.displayImage(product.thumbTinyName, imageProduct);        	
        	}
        	
        	final ImageView imageProductWishList = (ImageView)convertView.findViewById(R.id.imageProductWishlist);
        	final ImageView imageProductBasket = (ImageView)convertView.findViewById(R.id.imageProductBasket);
        	// Icons come from the local wishlist and basket state on every bind, since a recycled
        	// row may carry the added state of another product.
        	if (inWishlist(product.productId))
            	imageProductWishList.setImageResource(R.drawable.btn_wishlist_small_added);        
            else
            	imageProductWishList.setImageResource(R.drawable.btn_wishlist_small);
        	
        	if (inBasket(product.productId))
        		imageProductBasket.setImageResource(R.drawable.btn_basket_small_added);
            else
            	imageProductBasket.setImageResource(R.drawable.btn_basket_small);
        	
        	viewHolder.imageProductWishlist.setVisibility(View.VISIBLE);
        	viewHolder.imageProductBasket.setVisibility(View.VISIBLE);
            
        	// The click decides between adding and removing from the local state at click time. On
        	// success only this row's icon is switched, and later binds read inWishlist and
        	// inBasket again.
        	viewHolder.imageProductWishlist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	if (!inWishlist(product.productId))
                	{ 
                		LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_adding_to_wishlist),"addToWishList");
                		loadTask.addParam(product.productId);
                		loadTask.setContext(ProductListActivity.this);
                		loadTask.setCallback(new LoadTask.LoadCallback() 
                		{
                			public void onLoadTaskCompleted(int loadingTaskId, boolean success,HashMap<String, Serializable> mapResults) 
                			{           				                				
                				if ( success )
                                {  
                					showAlertDialogOk(getString(R.string.dialog_wishlist_add_success));
                                	imageProductWishList.setImageResource(R.drawable.btn_wishlist_small_added);
                                }
                                else
                                {
                                	showAlertDialogOk(getString(R.string.dialog_wishlist_add_error));
                                }
                			}
                		});
                		loadTask.execute();
                	}
                	else
                	{
                		LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_removing_from_wishlist),"removeFromWishList");    
                		// Removal sends the local wishlist entry id looked up for this product,
                		// followed by the product id.
                		loadTask.addParam(getDataLoader().getLocalWishlistId(product.productId));
                		loadTask.addParam(product.productId);
                		loadTask.setContext(ProductListActivity.this);
                		loadTask.setCallback(new LoadTask.LoadCallback() {
                			public void onLoadTaskCompleted(int loadingTaskId, boolean success,HashMap<String, Serializable> mapResults) 
                			{         				                				
                				if ( success )
                                {  
                					showAlertDialogOk(getString(R.string.dialog_wishlist_remove_success));
                                	imageProductWishList.setImageResource(R.drawable.btn_wishlist_small);
                                }
                                else
                                {
                                	showAlertDialogOk(getString(R.string.dialog_wishlist_remove_error));
                                }
                            }
                        });
                        loadTask.execute();
                	}
                }
            });
        	viewHolder.imageProductBasket.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	if (!inBasket(product.productId))
                	{
                		LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_adding_to_basket),"addToCart");
                		loadTask.addParam(product.productId);
                		loadTask.addParam("1");
                		loadTask.setContext(ProductListActivity.this);
                		loadTask.setCallback(new LoadTask.LoadCallback() {
                			public void onLoadTaskCompleted(int loadingTaskId, boolean success,HashMap<String, Serializable> mapResults) 
                			{         				                				
                				if ( success )
                                {  
                					showAlertDialogOk(getString(R.string.dialog_cart_add_success));
                                	imageProductBasket.setImageResource(R.drawable.btn_basket_small_added);
                                }
                                else
                                {
                                	showAlertDialogOk(getString(R.string.dialog_cart_add_error));
                                }
                            }
                        });
                        loadTask.execute();
                	}
                	else
                	{
                		LoadTask loadTask = new LoadTask(getDataLoader(),getString(R.string.dialog_removing_from_basket),"removeFromBasket");   
                		// Removal sends the local basket entry id for this product, followed by
                		// the product id.
                		loadTask.addParam(getDataLoader().getLocalBasketId(product.productId));
                		loadTask.addParam(product.productId);                		
                		
                		loadTask.setContext(ProductListActivity.this);
                		loadTask.setCallback(new LoadTask.LoadCallback() {
                			public void onLoadTaskCompleted(int loadingTaskId, boolean success,HashMap<String, Serializable> mapResults) 
                			{         				                				
                				if ( success )
                                {  
                					showAlertDialogOk(getString(R.string.dialog_cart_remove_success));
                                	imageProductBasket.setImageResource(R.drawable.btn_basket_small);
                                }
                                else
                                {
                                	showAlertDialogOk(getString(R.string.dialog_cart_remove_error));
                                }
                            }
                        });
                        loadTask.execute();
                	}
                }
            });
                      
        	viewHolder.textProductTitle.setText(product.title)  ; 
        	viewHolder.textProductFormat.setText("[" + String.valueOf(product.format).toUpperCase() + "]");
        	viewHolder.textProductRoleValue.setText(product.productRoleValue)  ;        	
        	// Both prices are formatted by formatPrice and prefixed with the money sign string.
        	viewHolder.textProductMemberPrice.setText(getString(R.string.text_money_sign) + formatPrice(product.memberPrice) );
        	viewHolder.textProductSalePrice.setText(getString(R.string.text_money_sign) + formatPrice(product.sellingPrice));
        	
        	viewHolder.imageProductWishlist = (ImageView)convertView.findViewById(R.id.imageProductWishlist);
        	viewHolder.imageProductBasket = (ImageView)convertView.findViewById(R.id.imageProductBasket);
            
            return convertView;
        }
        
    }
    /**
     * Caches a dropdown row's title view. viewRoot is the row itself, used for its click listener
     * and visibility.
     */
    static class ViewHolderSubCategory {
    	TextView textTitle;
    	View viewRoot;     
    }
    
	/**
	 * Adapter for the subcategory dropdown. Each row switches the screen to that subcategory.
	 */
	public class CategoryFilterAdapter extends ArrayAdapter<SubCategory> {
        private LayoutInflater mLayoutInflater;
        private List<SubCategory> mSubCategories;      

        public CategoryFilterAdapter(Context context, int textViewResourceId, List<SubCategory> arrSubCategory) {
            super(context, textViewResourceId, arrSubCategory);
            mSubCategories = arrSubCategory;
            mLayoutInflater = getLayoutInflater();            
        }
       
        @Override
        public View getView(int position, View convertView, ViewGroup parent) { 
        	
        	ViewHolderSubCategory viewHolder;
        	final SubCategory subCategory = getItem(position);
        	if (convertView == null) {        		
                viewHolder = new ViewHolderSubCategory();
                convertView = mLayoutInflater.inflate(R.layout.inc_category_filter_row, null, false);
                
                viewHolder.textTitle = (TextView)convertView.findViewById(R.id.textTitle);
                
                viewHolder.viewRoot = convertView;
                                
                convertView.setTag(viewHolder);
                
            } else {
                viewHolder = (ViewHolderSubCategory) convertView.getTag();
            }        
        	
        	// Visibility is set on every bind so that a recycled row is always shown.
        	viewHolder.viewRoot.setVisibility(View.VISIBLE);
        	
        	// The listener is replaced on each bind and captures this position's subcategory. A
        	// click closes the dropdown and loads that subcategory, which resets the sort to title
        	// ascending.
        	viewHolder.viewRoot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	hideCategoryFilter();
                	loadNewData(subCategory.id);	                
                }
            });
        	viewHolder.textTitle.setText(subCategory.description);            
            return convertView;
        }        
    }    
}
