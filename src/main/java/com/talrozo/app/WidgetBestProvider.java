/*
 * Home-screen widget that pages through best-selling products one at a time, reading each from a
 * response cached in the local SQLite requests table. Taps on the previous and next controls, and
 * the periodic widget update, arrive as broadcasts in onReceive. That method moves the static PAGE
 * index and calls update, which reruns onUpdate for every instance of this provider. onUpdate
 * builds rootView per instance and setContent fills it. An empty cache starts BestSellerTask in
 * the background, which calls update again once it has products. Cover images load asynchronously,
 * and loadingListener either broadcasts a refresh or draws the cover onto a 3D book background.
 */
package com.talrozo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.talrozo.parsedobjects.Product;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WidgetBestProvider extends AppWidgetProvider {
	DateFormat df = new SimpleDateFormat("hh:mm:ss");
	
	public static final String BROADCAST_NEXT_PAGE = "com.talrozo.app.NEXT_PAGE";
	public static final String BROADCAST_PREV_PAGE = "com.talrozo.app.PREV_PAGE";
	public static final String  BROADCAST_REFRESH = "com.talrozo.app.REFRESH";
	
	/**
	 * Reassigned for each widget id in onUpdate. setContent and refreshProducts with showLoader
	 * true write into it, so they need it set first.
	 */
	public RemoteViews rootView;
	public int page = 0;
	/**
	 * PAGE is a zero-based index into the product list, and NUMBER_PAGES is the last valid index,
	 * not a count. With 5 products NUMBER_PAGES is 4 and the counter reads "1/5" to "5/5". Both
	 * are static, so every widget instance shows the same page.
	 */
	public static int PAGE = 0;
	public static int NUMBER_PAGES = 0;
	
	@Override
	public void onEnabled(Context context){
		super.onEnabled(context);
		Log.i("Cody", "onEndabled");
		
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_best_sellers);
		
		rv.removeAllViews(R.id.layoutContent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// AppWidgetProvider.onReceive already dispatches the standard update action to onUpdate,
		// so that action draws once with the current page before the branch below advances it.
		super.onReceive(context, intent);
		Log.w("Cody", "this is running: " + intent.getAction());
		
		if(intent.getAction().equals(BROADCAST_NEXT_PAGE)){
			setNextPage();
			update(context);
		} else if(intent.getAction().equals(BROADCAST_PREV_PAGE)){
			setPrevPage();
			update(context);
		} else if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
			// The periodic update fetches fresh data without showing the loader, then rotates to
			// the next product.
			refreshProducts(context, false);
			setNextPage();
			update(context);
		} else if(intent.getAction().equals(BROADCAST_REFRESH)){
			update(context);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.i("Cody", "onUpdate");
		
		int N = appWidgetIds.length;
		
		for(int i=0; i<N; i++){
			int appWidgetId = appWidgetIds[i];
			
			// A fresh RemoteViews for each widget id, so click intents and child views from an
			// earlier pass do not accumulate.
			rootView = new RemoteViews(context.getPackageName(), R.layout.widget_best_sellers);
			
			rootView.setOnClickPendingIntent(R.id.text_prev, getBroadcastIntent(context, BROADCAST_PREV_PAGE));
			rootView.setOnClickPendingIntent(R.id.image_prev_arrow, getBroadcastIntent(context, BROADCAST_PREV_PAGE));
			
			rootView.setOnClickPendingIntent(R.id.text_next, getBroadcastIntent(context, BROADCAST_NEXT_PAGE));
			rootView.setOnClickPendingIntent(R.id.image_next_arrow, getBroadcastIntent(context, BROADCAST_NEXT_PAGE));
			
			int logoImage;
			if(LBApplication.LANGUAGE.equals(LBApplication.LANGUAGE_ENG)){
				logoImage = R.drawable.logo_eng;
			} else {
				logoImage = R.drawable.logo_af;
			}
			
			rootView.setImageViewResource(R.id.image_logo, logoImage);
			
			boolean contentLoaded = setContent(context);
			
			// Computed after setContent, because setContent sets NUMBER_PAGES from the product
			// count and may reset PAGE.
			rootView.setTextViewText(R.id.text_counter, (PAGE + 1) + "/" + (NUMBER_PAGES + 1));
			
			// When the cache is empty, setContent has made the loader visible through
			// refreshProducts, and it stays visible until a later update finds products.
			if(contentLoaded){
				rootView.setViewVisibility(R.id.layoutLoader, View.GONE);
			}
			
			appWidgetManager.updateAppWidget(appWidgetId, rootView);
		}
	}
	
	public void setNextPage(){
		// Wraps around: with NUMBER_PAGES 4, page 4 goes to 0.
		if(NUMBER_PAGES == PAGE){
			PAGE = 0;
		} else {
			PAGE++;
		}
	}
	
	public void setPrevPage(){
		// Wraps backwards: page 0 goes to the last index.
		if(PAGE == 0){
			PAGE = NUMBER_PAGES;
		} else {
			PAGE--;
		}
	}
	
	public void update(Context context){
		ComponentName thisWidget = new ComponentName(context, WidgetBestProvider.class);
		 
	    AppWidgetManager manager = AppWidgetManager.getInstance(context);
	    // Re-runs onUpdate for all placed instances of this provider, reading the cache again each
	    // time.
	    onUpdate(context, manager, manager.getAppWidgetIds(thisWidget));
	}
	
	public PendingIntent getBroadcastIntent(Context context, String action){
		Intent active = new Intent(action);
		// Request code 0 and no flags. PendingIntents differ only by action here, so the next and
		// previous controls each get their own PendingIntent.
		PendingIntent actionPI = PendingIntent.getBroadcast(context, 0, active, 0);
		
		return actionPI;
	}
	
	public boolean setContent(Context context){
		boolean result = true;
		
		// Cleared first, so the container holds only the current product.
		rootView.removeAllViews(R.id.layoutContent);
		
		ArrayList<Product> products = this.getFromCache(context);
		
		// A null list means parsing failed, and an empty one means nothing is cached. Both start a
		// background fetch and report false so the loader stays shown.
		if(products == null || products.size() == 0){
			this.refreshProducts(context, true);
			result = false;
		} else {
			NUMBER_PAGES = products.size() - 1;
			
			// Clamps the index when the list has shrunk since the page was chosen.
			if(PAGE > NUMBER_PAGES){
				PAGE = 0;
			}
			
			Product product = products.get(PAGE);
			
			RemoteViews nestedView = new RemoteViews(context.getPackageName(), R.layout.widget_content_item);
			
			nestedView.setTextViewText(R.id.item_title, product.title);
			nestedView.setTextViewText(R.id.item_member_price, context.getResources().getString(R.string.text_money_sign) + BaseActivity.formatPrice(product.memberPrice));
			nestedView.setTextViewText(R.id.item_selling_price, context.getResources().getString(R.string.text_money_sign) + BaseActivity.formatPrice(product.sellingPrice));
			
			// Expects a non-null productRoleValue. A blank value hides the author line.
			if(product.productRoleValue.trim().equals("")){
				nestedView.setViewVisibility(R.id.item_author, View.GONE);
			} else {
				nestedView.setTextViewText(R.id.item_author, product.productRoleValue);
			}
			
			// If the cover is already in memory, the listener draws it into nestedView. Otherwise
			// it broadcasts a refresh once loading finishes, so the next rebuild finds the image
			// cached.
			displayImage(context, product.thumbBigName, nestedView);
			
			rootView.addView(R.id.layoutContent, nestedView);
			
			rootView.setOnClickPendingIntent(R.id.layoutContent, openProduct(context, product));
		}
		
		
		return result;
	}
	
	public void displayImage(Context context, String url, RemoteViews nestedView){
		DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showImageForEmptyUri(LBApplication.DRAWABLE_NO_IMAGE)
		.build();
		
		// true when the image is not yet in memory, so the widget is refreshed once it has loaded
		boolean notInCache;
		// An empty list of memory-cached bitmaps for this URI means the image has to be fetched
		// first.
		if(MemoryCacheUtil.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).size() == 0){
			notInCache = true;
		} else {
			notInCache = false;
		}
		
		ImageLoader.getInstance().loadImage(url, imageLoaderOptions, new loadingListener(context, nestedView, notInCache));
	}
	
	public void refreshProducts(Context context, boolean showLoader){
		if(showLoader){
			rootView.setViewVisibility(R.id.layoutLoader, View.VISIBLE);
		}
		
		BestSellerTask task = new BestSellerTask(context);
		task.execute();
	}
	
	/**
	 * If the database cannot be opened, returns an empty list; if parsing the response throws,
	 * returns null. If no row matches, response stays empty and still goes to the parser.
	 */
	public ArrayList<Product> getFromCache(Context context){
		DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db;
		
		try {
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			return new ArrayList<Product>();
		}
		
		String response = "";
		
		// The lookup only finds a row whose key is exactly this string, so it changes with
		// LANGUAGE and CLUB_NAME.
		String key = DataLoader.getBaseUrl() + "getLeaderProductsByClubMinimal.xml||[data[CommonRequestInfo][UiType]=Android, data[CommonRequestInfo][Language]=" + LBApplication.LANGUAGE + ", data[Club]=" + LBApplication.CLUB_NAME + "]";
		String query = "SELECT * FROM requests WHERE key = ? LIMIT 1";
		String[] whereArgs = {key};
		Cursor result = db.rawQuery(query, whereArgs);
		
		if(result.moveToFirst()){
			response = result.getString( result.getColumnIndex("response") );
		}
		// The cursor is closed before its database.
		result.close();
		
		
		if(db != null){
			db.close();
		}
		
		ArrayList<Product> arrProducts = new ArrayList<Product>();
		
		try {
			arrProducts = DataLoader.parseLeaderProducts(context, response);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return arrProducts;
	}
	
	public PendingIntent openProduct(Context context, Product product){
		Intent i = new Intent(context, ProductDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("product", product);
		bundle.putInt("headerType", ProductDetailActivity.HEADER_GENERIC);//means coming from best sellers or featured
		bundle.putString("headerTitle", context.getResources().getString(R.string.text_featured_section_title));
		i.putExtras(bundle);

		// The data URI carries the product id, so PendingIntents for different products are not
		// treated as equal; the extras are not part of that comparison.
		Uri productUri = Uri.withAppendedPath(Uri.parse("talrozo://product/id/"), product.productId);
		i.setData(productUri);

		PendingIntent pi = PendingIntent.getActivity(context, 0 /* no requestCode */, i, 0 /* no flags */);

		return pi;
	}
	
	/**
	 * Fetches the best sellers off the main thread and redraws the widget only if it received a
	 * non-empty list and was not cancelled.
	 */
	private final class BestSellerTask extends AsyncTask<Void, Void, Void>{
		public DataLoader dataloader;
		public ArrayList<Product> products;
		public Context context;
		
		public BestSellerTask(Context context){
			this.context = context;
			this.dataloader = new DataLoader(context, null);
			products = new ArrayList<Product>();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(!dataloader.isOnline()){
				// When offline, the task is cancelled, so no fetch and no redraw happen.
				this.cancel(true);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if(!dataloader.isOnline()){
				this.cancel(true);
			} else {
				products = dataloader.getLeaderProductsByClub(LBApplication.CLUB_NAME);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The redraw reads products from the database through getFromCache, not from this
			// list.
			if(products != null && products.size() != 0 && !this.isCancelled()){
				update(context);
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * refreshView is true when the image was not in memory at request time. In that case a
	 * completed load only triggers a redraw, and that redraw, finding the image cached, draws it.
	 */
	private class loadingListener extends SimpleImageLoadingListener {
		private Context context;
		private RemoteViews view;
		private boolean refreshView;
		
		public loadingListener(Context context, RemoteViews view, boolean refreshView){
			this.context = context;
			this.view = view;
			this.refreshView = refreshView;
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			
			if(refreshView){
				Intent intent = new Intent();
				intent.setAction(BROADCAST_REFRESH);
				context.sendBroadcast(intent);
			} else {
				// The cover is scaled to 65% of the book background's width and 85% of its height.
				// It is rotated -18 degrees about Y, skewed 0.08 vertically and drawn at offset
				// (6, 2).
				float skewX = 0, skewY = 0.08f;
				int imageSizeX = 65, imageSizeY = 85;
				float rotateY = -18;
				float left = 6;
				float top = 2;
				
				Camera camera = new Camera();
				Bitmap bgBook = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_3d_book_small);
				// A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable
				// bitmap.
				Bitmap drawBook = bgBook.copy(Bitmap.Config.ARGB_8888, true);
				
				// Integer arithmetic truncates before Math.round. For example, a width of 101
				// gives 6565 / 100 = 65.
				int newLoadedCoverWidth = Math.round(bgBook.getWidth() * imageSizeX / 100);
				int newLoadedCoverHeight = Math.round(bgBook.getHeight() * imageSizeY / 100);
				Bitmap smallLoadedImage = Bitmap.createScaledBitmap(loadedImage, newLoadedCoverWidth, newLoadedCoverHeight, false);
				
				Canvas canvas = new Canvas(drawBook);
				Paint p = new Paint();
				p.setAntiAlias(true);
				
				// draw the cover in perspective onto the 3D book background
				camera.rotateY(rotateY);
				camera.applyToCanvas(canvas);
				canvas.skew(skewX, skewY);
				canvas.drawBitmap(smallLoadedImage, left, top, p);
				
				// Sets the finished bitmap on the product's nested view passed in from setContent.
				this.view.setImageViewBitmap(R.id.item_image, drawBook);
			}
		}
	}
	
}
