/*
 * Shows the user's purchased library as a paged list with a "load more" footer. The first Library
 * comes from saved state or intent extras, and onSaveInstanceState keeps it together with
 * lastLoadedPage. initList creates the adapter once over library.arrLibraryItem and shows the
 * footer only while the server reports a next page. Each loadMore call requests the next page,
 * appends its items to that same list, adopts the newer Library, rebuilds the list and then
 * restores the scroll position.
 */
package com.talrozo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrozo.parsedobjects.Library;
import com.talrozo.parsedobjects.LibraryItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MyLibraryActivity extends BaseActivity {

	private ListView mList;
	private LibraryAdapter mAdapter;
	private Library library;
	/**
	 * The number of extra pages appended by loadMore; at 0 the first request asks for page "1".
	 */
	private int lastLoadedPage = 0;
	private View layoutLoadMore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_library);
		setImageLoader();
		
		loadPassedData(savedInstanceState);
		initList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("library", library);
		outState.putInt("lastLoadedPage", lastLoadedPage);
	}

	public void initList(){
		
		// This can be reached from a load callback after the activity has begun finishing, and
		// then the list is not touched.
		if(!isFinishing()){
			// The adapter is created only once. Later pages reach it because loadMore appends into
			// this same arrLibraryItem list object.
			mAdapter = mAdapter == null ? new LibraryAdapter(getApplicationContext(), R.layout.my_library_row,library.arrLibraryItem) : mAdapter;
			mList = mList == null ? (ListView) findViewById(R.id.listLibrary) : mList;
			mList.setEmptyView(findViewById(R.id.textEmptyList));
			
			if (mList != null && mAdapter != null) {

				// Only the exact string "1" counts as having another page; any other value,
				// including null, removes the footer.
				boolean hasNextPage = "1".equals(library.hasNextPage);

				// The footer is inflated once and kept, so the same view can be removed later.
				if(layoutLoadMore == null)
					layoutLoadMore = getLayoutInflater().inflate(R.layout.inc_loadmore, null);
				
				if(hasNextPage){
					// This check stops the footer from being added a second time when initList
					// runs again after a load.
					if(mList.getFooterViewsCount() <= 0)
						mList.addFooterView(layoutLoadMore);
					layoutLoadMore.setOnClickListener(new View.OnClickListener() {  
						@Override
						public void onClick(View v) {
							loadMore();
						}
					});
				}else{
					if(mList.getFooterViewsCount() > 0)
						mList.removeFooterView(layoutLoadMore);
				}
				
				mList.setHeaderDividersEnabled(false);
				// Setting the adapter again after the footer changes makes the list pick up the
				// current footer, but it also resets the scroll position, which loadMore then
				// restores.
				mList.setAdapter(mAdapter);

			}
		}
		
	}
	
	protected void loadPassedData(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		
		// Saved state wins over the extras, so a recreated activity keeps the pages it had already
		// loaded.
		if(savedInstanceState != null){
			library = (Library) savedInstanceState.getSerializable("library");
			lastLoadedPage = savedInstanceState.getInt("lastLoadedPage");
		}else if(extras != null && extras.containsKey("library"))
			library = (Library) extras.getSerializable("library");
		
	}
	
	private void loadMore(){    
		
		// The request name given to the constructor is also the key of the result in the callback
		// map. The page number is sent as a string.
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_more),"getLibrary");
		loadTask.addParam(Integer.toString(lastLoadedPage+1));
		loadTask.setContext(this);
		loadTask.setCallback(new LoadTask.LoadCallback() {

			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> results) {
				int top = 0;
				Library newLibrary = (Library) results.get("getLibrary");
				if(success && newLibrary != null){
					
					// An empty or missing page leaves lastLoadedPage unchanged and shows an alert
					// instead.
					if(newLibrary.arrLibraryItem != null && newLibrary.arrLibraryItem.size() != 0){
						lastLoadedPage +=1;
						// Items build up in the old list, and that list is moved into newLibrary
						// so that hasNextPage comes from the latest response. For example, 20
						// items plus 20 new ones give 40, and lastLoadedPage goes from 0 to 1.
						library.arrLibraryItem.addAll(newLibrary.arrLibraryItem);
						newLibrary.arrLibraryItem = library.arrLibraryItem;
						library = newLibrary;	
						// The first visible row and its pixel offset are captured before initList
						// resets the scroll.
						int lastPosition = mList.getFirstVisiblePosition();
						View v = mList.getChildAt(0);
						top = (v == null) ? 0 : v.getTop();
						initList();
						final int fTop = top;
						// restore the scroll position once the list has been rebuilt
						new Handler().postDelayed(new Runnable() 
						 { 
						 public void run()
						 {
						  mList.setSelectionFromTop(lastPosition,fTop); 
						 }
						 }, 100);
						
					}else{
						showAlertDialogOk(getString(R.string.no_search_results_for_keyword));
					}
					
				}else{
					// When the load failed, an offline device gets a different message from other
					// failures.
					if(!getDataLoader().isOnline())
						showAlertDialogOk(getString(R.string.error_no_connection));
					else
						showAlertDialogOk(getString(R.string.generic_loading_error));
				}
				
				
			}
		});
		loadTask.execute();
	}

	static class ViewHolder {
	    ImageView imageProductImage;
	    TextView textTitle;
	    TextView textProductFormat;
	    TextView textProductRoleValue;
	    TextView textPurchasePrice;
	    TextView textOrderDate;
	    TextView textReaderRequiredMessage;
	    ImageView imageDownloadButton;
	    ViewGroup layoutImageContainer;
	}
	
	public class LibraryAdapter extends ArrayAdapter<LibraryItem> {

		private LayoutInflater mLayoutInflater;
		
		public LibraryAdapter(Context context, int textViewResourceId, ArrayList<LibraryItem> libraryItems) {
			super(context, textViewResourceId, libraryItems);
	        mLayoutInflater = getLayoutInflater();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LibraryItem item = getItem(position);
			
	        ViewHolder viewHolder;
	        
	        if (convertView == null) {
	            viewHolder = new ViewHolder();	            
	            convertView = mLayoutInflater.inflate(R.layout.my_library_row, null,false);
	            viewHolder.imageProductImage = (ImageView) convertView.findViewById(R.id.imageProduct);
	            viewHolder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
	            viewHolder.textProductFormat = (TextView) convertView.findViewById(R.id.textProductFormat);
	            viewHolder.textProductRoleValue = (TextView) convertView.findViewById(R.id.textProductRoleValue);
	            viewHolder.textPurchasePrice = (TextView) convertView.findViewById(R.id.textPurchasePrice);
	            viewHolder.textOrderDate = (TextView) convertView.findViewById(R.id.textOrderDate);
	            viewHolder.layoutImageContainer = (ViewGroup) convertView.findViewById(R.id.layoutImageContainer);
	            viewHolder.imageDownloadButton = (ImageView) convertView.findViewById(R.id.imageDownloadButton);
	            viewHolder.textReaderRequiredMessage = (TextView) convertView.findViewById(R.id.textReaderRequiredMessage);
	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }	        
	        
	        // The product-type image layout is chosen for this item on every bind, replacing the
	        // one a recycled row holds.
	        viewHolder.layoutImageContainer.removeAllViews();
	        // A null layout leaves the container empty, so the row then has no product image.
	        ViewGroup layoutImage = getImageLayoutByProductType(item.productTypeId);
	        
	        if(layoutImage != null){
	        	viewHolder.layoutImageContainer.addView(layoutImage,0);
	        }
	        
	        // The product image is looked up inside the freshly added layout. It is cleared before
	        // loading so a recycled row does not briefly show the previous item's picture.
	        ImageView imageProduct = (ImageView) viewHolder.layoutImageContainer.findViewById(R.id.imageProduct);
	        if(imageProduct != null) {
	        	imageProduct.setImageBitmap(null);
	        	imageLoader.displayImage(item.image, imageProduct);		        
	        }
		        
	        viewHolder.textTitle.setText(item.title);
	        // String.valueOf turns a null format into "null", which shows as "[NULL]".
	        viewHolder.textProductFormat.setText("[" + String.valueOf(item.format).toUpperCase() + "]");
	        viewHolder.textProductRoleValue.setText(item.roleValue);
	        viewHolder.textPurchasePrice.setText(getString(R.string.text_purchase_price_title) + " " + getString(R.string.text_money_sign)+ formatPrice(item.purchasePrice));
	        viewHolder.textOrderDate.setText(getString(R.string.text_order_date_title) + " " + item.getFormattedDate());
	        
	        // The download button and the reader notice appear only for a URL that is not blank.
	        // The listener is set again on every bind so that it captures this item's URL.
	        if(item.downloadUrl != null && !item.downloadUrl.trim().equals("")){
	        	viewHolder.imageDownloadButton.setVisibility(View.VISIBLE);
	        	viewHolder.textReaderRequiredMessage.setVisibility(View.VISIBLE);
	        	
	        	final String finalDownloadUrl = item.downloadUrl;
	        	viewHolder.imageDownloadButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						// ACTION_VIEW with the URL as data lets the system pick which app opens
						// the download.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(finalDownloadUrl));
						startActivity(i);
					}	        		
	        	});
	        }else{
	        	viewHolder.imageDownloadButton.setVisibility(View.GONE);
	        	viewHolder.textReaderRequiredMessage.setVisibility(View.GONE);
	        }

			return convertView;
			
		}
		
	}	
	
	
}
