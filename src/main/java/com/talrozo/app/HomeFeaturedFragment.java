/*
 * Fetches featured products on a background task and lays them out as one horizontally scrolling
 * row per product type, where each product opens its detail screen. The task stores the fetched
 * list in arrProductUngrouped, which onDataLoaded groups and renders. A resume that follows only a
 * pause redraws from that list, while onStop cancels the task and resets firstRun so the next
 * resume fetches again. Cancellation or an empty result shows an error panel whose retry button
 * starts a new fetch. The fragment relies on its host being a HomeScreenActivity for the data
 * loader, image loader, pager and product views.
 */
package com.talrozo.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrozo.parsedobjects.Product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeFeaturedFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = HomeFeaturedFragment.class.getSimpleName();
	
	private ViewGroup mViewRoot;
	private LayoutInflater mLayoutInflater;
	private HomeScreenActivity mActivity;
	private boolean firstRun = true;
	
	private FeaturedTask asyncFeatured;
	private ArrayList<Product> arrProductUngrouped;

	public static Fragment newInstance() {
		HomeFeaturedFragment f = new HomeFeaturedFragment();

		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
				
		// The root is inflated without a parent. The inflater and the host activity are cached
		// because the rows are built later in onDataLoaded, outside this callback; the cast fails
		// unless the host is a HomeScreenActivity.
		mViewRoot 		= (ViewGroup) inflater.inflate(R.layout.fragment_home_featured, null);
		mLayoutInflater = getLayoutInflater(savedInstanceState);
		mActivity 		= (HomeScreenActivity) getActivity();
		
		return mViewRoot;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The first resume fetches the data, in place of any error left by a cancelled load; later
		// resumes redraw from arrProductUngrouped without a new request.
		if(firstRun){
			hideLoadingError();
			getData();
			firstRun = false;
		}else{
			onDataLoaded();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		/**
		 * Stop the featured task if it is running
		 */
		if(asyncFeatured != null && !asyncFeatured.isCancelled()){
			asyncFeatured.cancel(true);
			firstRun = true;
		}
	}
	
	/**
	 * Method to get the featured data
	 */
	public void getData(){		
		// Each call creates a new FeaturedTask because an AsyncTask can run only once; the field
		// keeps the latest task for onStop to cancel.
		asyncFeatured = new FeaturedTask();
		asyncFeatured.execute();
	}
	
	/**
	 * A method to be called when the featured data has been received
	 */
	@SuppressLint("InflateParams")
	public void onDataLoaded(){
		// Nothing is drawn while the host is finishing or before any fetch has stored a list; an
		// empty list clears the content and draws no rows.
		if(mActivity.isFinishing() || arrProductUngrouped == null){
			return;
		}
		
		ArrayList<ProductType> arrProductType = new ArrayList<ProductType>();
		Product product;
		ProductType productType;	
		int i,j;
		// Groups products by productTypeId in order of first appearance: type ids 2, 1, 2 give a
		// row for type 2 holding the first and third products, then a row for type 1.
		for(i=0;i<arrProductUngrouped.size();i++){
			product = arrProductUngrouped.get(i);
			boolean foundType = false;
			
			/**
			 * Check if the type has already been added
			 */
			ProductType tmpProductType;
			for(j=0;j<arrProductType.size();j++){		
				tmpProductType = arrProductType.get(j);
				// An entry is created only when no id matches, so each type id has a single entry
				// and the product is added once.
				if(tmpProductType.id.equals(product.productTypeId)){					
					foundType = true;
					tmpProductType.arrProducts.add(product);
				}
			}
			
			/**
			 * Otherwise create a new product type
			 */
			if(!foundType){
				
				String strProductTypeDescription;
				// The type id is a 1-based index into the description array for the current
				// language, so id "3" reads element 2. A non-numeric id throws
				// NumberFormatException, and an id beyond the array throws an index error.
				if(LBApplication.LANGUAGE.equals(LBApplication.LANGUAGE_ENG)){
					strProductTypeDescription = DataLoader.PRODUCT_TYPE_ENG[Integer.parseInt(product.productTypeId)-1];
				}
				else{
					strProductTypeDescription = DataLoader.PRODUCT_TYPE_AFR[Integer.parseInt(product.productTypeId)-1];
				}												
				productType = new ProductType(product.productTypeId, getResources().getString(R.string.text_featured_section_title)+" "+strProductTypeDescription);
				productType.arrProducts.add(product);
				arrProductType.add(productType);
			}
		}
		
		LinearLayout layoutMainContent = (LinearLayout) mViewRoot.findViewById(R.id.layoutMainContent);
		layoutMainContent.setVisibility(View.VISIBLE);
		// Clearing first keeps a redraw on a later resume from adding a second copy of every row.
		layoutMainContent.removeAllViews();
		ProgressBar progressLoader = (ProgressBar) mViewRoot.findViewById(R.id.progressLoader);
		progressLoader.setVisibility(View.GONE);
				
		for(i=0;i<arrProductType.size();i++){
			productType = arrProductType.get(i);
			initRow(productType);
		}
	}
	
	/**
	 * Method to set up a new row
	 * @param productType
	 */
	@SuppressLint("InflateParams")
	private void initRow(ProductType productType){
		LinearLayout layoutMainContent = (LinearLayout) mViewRoot.findViewById(R.id.layoutMainContent);
		LinearLayout layoutRow = (LinearLayout) mLayoutInflater.inflate(R.layout.home_featured_row, null);
		TextView textFeaturedRowTitle = (TextView) layoutRow.findViewById(R.id.textFeaturedRowTitle);		
		LinearLayout layoutFeaturedRowContainer = (LinearLayout) layoutRow.findViewById(R.id.layoutFeaturedRowContainer);
		HorizontalScrollView hscrollFeaturedRow = (HorizontalScrollView) layoutRow.findViewById(R.id.hscrollFeaturedRow);
		
		// The scroll view's id is the type id plus 100, so type "4" gives 104, and that id is
		// registered with the host's mViewPager through addChildId.
		int idHorizontalScroll = getViewIdForGroupId(productType.id);
		hscrollFeaturedRow.setId(idHorizontalScroll);
		mActivity.mViewPager.addChildId(idHorizontalScroll);
				
		textFeaturedRowTitle.setText(productType.title);
		
		ViewGroup viewProduct;
		ImageView imageProduct;
		LinearLayout.LayoutParams lpProduct;
		for(int i=0;i<productType.arrProducts.size();i++){
			final Product product = productType.arrProducts.get(i);
			// Each product gets a fresh view from the host, chosen by its type id. Its layout
			// params are cast to LinearLayout.LayoutParams, which that view must already carry.
			viewProduct = mActivity.getImageLayoutByProductType(productType.id);
			lpProduct = (LinearLayout.LayoutParams) viewProduct.getLayoutParams();
			lpProduct.leftMargin = lpProduct.rightMargin = getResources().getDimensionPixelSize(R.dimen.padding_smaller);
			imageProduct = (ImageView) viewProduct.findViewById(R.id.imageProduct);
			// An empty thumbnail name skips the image loader and leaves imageProduct as it was
			// inflated.
			if(!"".equals(product.thumbTinyName)){
				mActivity.imageLoader.displayImage(product.thumbTinyName, imageProduct);
			}
			viewProduct.setLayoutParams(lpProduct);
			layoutFeaturedRowContainer.addView(viewProduct);
			viewProduct.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {					
					// A tap loads the full product by productId instead of using the featured
					// entry. A successful load with a non-null product opens ProductDetailActivity
					// with a generic header titled as the featured section and finishes the home
					// activity; anything else shows the generic error.
					LoadTask loadTask = new LoadTask(mActivity.getDataLoader(),getString(R.string.dialog_loading_product), "getProductById", product.productId);
					loadTask.setContext(mActivity);
					loadTask.setCallback(new LoadTask.LoadCallback() {					
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							mActivity.closeDialogs();
							Product product = (Product) mapResults.get("getProductById");
							if(product == null || !success){
								mActivity.showAlertDialogOk(getString(R.string.generic_loading_error));
							}else{
								Intent intent = new Intent(mActivity, ProductDetailActivity.class);
								Bundle extras = new Bundle();
								extras.putSerializable("product", product);
								extras.putInt("headerType", ProductDetailActivity.HEADER_GENERIC);
								extras.putString("headerTitle", getString(R.string.text_featured_section_title));								
								intent.putExtras(extras);
								startActivity(intent);
								mActivity.finish();
							}
						}
					});
					loadTask.execute();															
				}
			});
		}
		
		LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutRow.setLayoutParams(lpRow);		
		layoutMainContent.addView(layoutRow);		
	}
	
	public class ProductType{
		public String id;
		public String title;
		ArrayList<Product> arrProducts = new ArrayList<Product>();
		
		public ProductType(){}
		
		public ProductType(String id, String title){
			// String.valueOf turns a null id or title into the text "null" rather than storing
			// null.
			this.id = String.valueOf(id);
			this.title = String.valueOf(title);
		}

		@Override
		public String toString() {
			return id;
		}		
	}
	
	/**
	 * Method to get the unique id for a group id
	 * @param groupId
	 * @return
	 */
	public int getViewIdForGroupId(String groupId){
		// Returns the parsed id plus 100, so "7" gives 107; text that is not an integer returns
		// -1.
		int viewId = -1;
		try{			
			viewId = Integer.parseInt(groupId);
			viewId = viewId + 100;
		}catch(NumberFormatException e){}
		return viewId;
	}		
	
	/**
	 * A method to display the loading error message
	 */
	public void showLoadingError(String message){
		ProgressBar pl = (ProgressBar) mViewRoot.findViewById(R.id.progressLoader);
        if(pl != null){            
            pl.setVisibility(View.GONE);
        }
        
		TextView textErrorMessage = (TextView) mViewRoot.findViewById(R.id.textErrorMessage);
		textErrorMessage.setText(message);
		
		LinearLayout layoutError = (LinearLayout) mViewRoot.findViewById(R.id.layoutError);
		layoutError.setVisibility(View.VISIBLE);
		
		Button btnErrorRetry = (Button) mViewRoot.findViewById(R.id.btnErrorRetry);
		// The retry listener removes itself on its first tap, so repeated taps cannot start
		// several tasks; the next showLoadingError sets a new listener.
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
	 * A method to hide the loading error message
	 */
	public void hideLoadingError(){		
		// Swaps the error panel for the progress spinner, so the spinner shows while a new fetch
		// runs.
		LinearLayout layoutError = (LinearLayout) mViewRoot.findViewById(R.id.layoutError);
		layoutError.setVisibility(View.GONE);
		
		ProgressBar progressLoader = (ProgressBar) mViewRoot.findViewById(R.id.progressLoader);
		progressLoader.setVisibility(View.VISIBLE);
	}
	
	private final class FeaturedTask extends AsyncTask<Void, Void, Void>{
		public final String TAG = FeaturedTask.class.getSimpleName();
	
		/**
		 * Method to be called before the background thread execution
		 */
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// The task is cancelled when the loader reports offline. A cancelled AsyncTask ends in
			// onCancelled instead of onPostExecute, and onCancelled shows the no-connection
			// message.
			if(!mActivity.getDataLoader().isOnline()) this.cancel(true);
		}
		
		@Override
		protected Void doInBackground(Void... params){			
			if(!mActivity.getDataLoader().isOnline()){
				this.cancel(true);
			}else{				
				// The list is written to the fragment's field on the background thread and read on
				// the UI thread in onPostExecute and in later onDataLoaded calls.
				arrProductUngrouped = mActivity.getDataLoader().getFeaturedProducts();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A null or empty list shows the generic error. The host check and the catch mean that
			// a finishing host, or an exception from getString or the views, only prints a stack
			// trace.
			if(arrProductUngrouped == null || arrProductUngrouped.size() == 0){
				if(mActivity != null && !mActivity.isFinishing()){					
					try{
						showLoadingError(getString(R.string.generic_loading_error));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				// The data is drawn only if the task was not cancelled in the meantime.
				if(!this.isCancelled()) onDataLoaded();
			}
		}
		 
		@Override
		protected void onCancelled(){
			// Skipped once the fragment is detached, as on a rotation, since its strings and views are gone.
			if(!mActivity.isFinishing() && isAdded()){
				if(!mActivity.getDataLoader().isOnline()){
					showLoadingError(getString(R.string.error_no_connection));
				}else{
					showLoadingError(getString(R.string.generic_loading_error));
				}				
				super.onCancelled();
			}
		}
	}
}
