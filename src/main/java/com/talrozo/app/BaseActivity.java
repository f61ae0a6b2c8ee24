/*
 * Base activity that the app's screens extend. On creation it takes the LBApplication object, runs
 * its login check and builds a DataLoader. If the basket has not yet been verified, it also starts
 * one background refresh of the cart and wishlist. Each resume wires whichever header and footer
 * views the layout contains: logo, basket, wishlist, login, search, help and settings. Most
 * navigation follows one pattern: a LoadTask is queued with named requests and parameters, and its
 * callback reads the result map by request name, then shows an error dialog or starts the next
 * activity with the result as extras. Alert dialogs run as an activity started for result, and
 * onActivityResult turns the chosen button's function code into back, home, dial or login.
 */
package com.talrozo.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.talrozo.app.ui.ClickSpan;
import com.talrozo.app.ui.MapSpinnerAdapter;
import com.talrozo.app.ui.SpinnerObjectAdapter;
import com.talrozo.parsedobjects.Cart;
import com.talrozo.parsedobjects.Category;
import com.talrozo.parsedobjects.EditTextTag;
import com.talrozo.parsedobjects.FreeGift;
import com.talrozo.parsedobjects.MainNav;
import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.ProductsBySubcategory;
import com.talrozo.parsedobjects.Search;
import com.talrozo.parsedobjects.WishList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends FragmentActivity
{
	public static final String MOBI_PRODUCT_VIEW = "/products/view";
	public static final String MOBI_URL = "http://203.0.113.10";
	/**
	 * Cast to LBApplication in onCreate, and only looked up there if it is still null.
	 */
	LBApplication app;
	protected static final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Request code for the dialog activity started by showAlertDialog; onActivityResult matches on
	 * it to run the function attached to the pressed button.
	 */
	public static final int CUSTOM_ALERT_DIALOG = 12012;
	/**
	 * Set by subclasses; the logo click in initHeader passes its id to the home screen and falls
	 * back to a plain home intent when it is null.
	 */
	public Category category;
	/**
	 * Read with category by the logo click; if either is null the NullPointerException path opens
	 * home without ids.
	 */
	public MainNav mainNav;
	public DataLoader dataLoader;
	/**
	 * Holds the last dialog created by showLoadingDialog; closeProgressDialog dismisses it but
	 * does not clear the reference.
	 */
	public ProgressDialog progressDialog = null;
	public AlertDialog alertDialog = null;
	public DisplayImageOptions imageLoaderOptions;
	public ImageLoader imageLoader;
	/**
	 * Gate for showAlertDialog: cleared while a dialog activity is being opened and set again 400
	 * ms later, so a second call inside that window is dropped.
	 */
	public boolean dialogsEnabled = true;
	public boolean firstRun = true;
	/**
	 * Request code for LoginActivity started for result; a RESULT_OK reply reloads the basket
	 * screen or goes home.
	 */
	private static final int REQUEST_CODE_LOGIN = 62412;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		
		// A value already set is kept; otherwise the application object is cast to LBApplication.
		if(app == null)
			app = (LBApplication) getApplication();
		
		app.checkLogin();

		// The loader gets both the application context and this activity; every LoadTask in this
		// class is built on it through getDataLoader.
		dataLoader = new DataLoader(getApplicationContext(), this);

		// basketVerified is static, so only activities created before the first refresh completes
		// start one of their own.
		if(!LBApplication.basketVerified)
		{
			//Must make sure basket has been loaded at least once.
			LoadTask loadTask = new LoadTask(dataLoader, null);
			loadTask.addRequest("updateCartAndWishlist");
			loadTask.setContext(this);
			loadTask.setCallback(new LoadTask.LoadCallback()
			{
				@Override
				public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults)
				{
					// The flag is set whatever success reports, so later activities do not repeat
					// the refresh.
					LBApplication.basketVerified = true;
				}
			});
			loadTask.execute();
		}
	}
	
	
	
	/**
	 * Application will inherit this feature.
	 */
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics tracker sees each screen start and
		// stop.
		EasyTracker.getInstance().activityStart(this);
	}
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Header and footer are wired on every resume, not just on create, so the login icon and
		// the basket and wishlist counts reflect changes made on other screens.
		initHeader();
		initFooter();
	}
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
	{
        super.onConfigurationChanged(newConfig);
        // Whatever the new configuration, orientation is pinned back to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	

	

	/**
	 * Applies the app's language code to the given configuration and updates the resources with it.
	 *
	 * @param conf
	 */
	public void setLocale(Configuration conf)
	{
		// The language code becomes both the configuration locale and the JVM default locale, so
		// later Locale-dependent formatting follows it too.
		Locale locale = new Locale(LBApplication.getLanguageCode());
		Resources res = getBaseContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		conf.locale = locale;
		Locale.setDefault(conf.locale);
		res.updateConfiguration(conf, dm);
	}
	
	/**
	 * Wires the footer search field and buttons, each only if its view exists in the current
	 * layout, so screens without a footer can call this unchanged.
	 */
	public void initFooter()
	{
		final EditText editSearch = (EditText) findViewById(R.id.editSearch);
		// Until this post runs, the field cannot take focus from touch; touch-mode focus is
		// enabled 300 ms after setup.
		Handler h = new Handler();
		h.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(editSearch != null)
					editSearch.setFocusableInTouchMode(true);
			}
		}, 300L);

		if(editSearch != null)
		{
			editSearch.setOnEditorActionListener(new OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event)
				{
					// Only the keyboard's search action starts a search; returning false for other
					// actions leaves them to the default handling.
					if(actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						performSearch();
						return true;
					}
					return false;
				}
			});

			editSearch.setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(final View v, MotionEvent event)
				{
					// On finger-up the hint is cleared; returning false lets the EditText still
					// process the touch, so it gains focus and places the cursor.
					if(event.getAction() == MotionEvent.ACTION_UP)
					{
						editSearch.setHint("");
						// SearchListActivity keeps its gravity; every other screen moves the text
						// to the bottom while the user types.
						if(!"SearchListActivity".equals(getLocalClassName()))
							editSearch.setGravity(Gravity.BOTTOM); //Only move it down if not the search list activity.
					}
					
					return false;
				}
			});

			editSearch.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// Focus is gained from the same tap whose ACTION_UP just cleared the hint and
					// moved the text down, so 300 ms later both are put back to centered text with
					// the search hint; losing focus restores them at once.
					if(hasFocus)
					{
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(editSearch != null)
								{
									editSearch.setGravity(Gravity.CENTER_VERTICAL);
									editSearch.setHint(getString(R.string.text_search_input));
								}
							}
						}, 300L);
					}
					else
					{
						editSearch.setGravity(Gravity.CENTER_VERTICAL);
						editSearch.setHint(getString(R.string.text_search_input));
					}
				}
			});
			
			
		}

		
	
		
		ImageView imageSearchPerform = (ImageView) findViewById(R.id.imageSearchPerform);
		if(imageSearchPerform != null)
		{
			imageSearchPerform.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					performSearch();
				}
			});
		}
		Button btnHelp = (Button) findViewById(R.id.btnHelp);
		if(btnHelp != null)
		{
			// The dialog's OK carries DIALOG_FUNCTION_CALL, which onActivityResult turns into a
			// dial intent; cancel carries DIALOG_FUNCTION_CLOSE.
			btnHelp.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//4 = dial the help line, 1 = do nothing
					showAlertDialog(getString(R.string.text_help_dial_prompt), LBApplication.DIALOG_FUNCTION_CALL, getString(R.string.btn_ok_caps), LBApplication.DIALOG_FUNCTION_CLOSE, getString(R.string.btn_cancel_caps));
				}
			});
		}

		Button btnSettings = (Button) findViewById(R.id.btnSettings);
		if(btnSettings != null)
		{
			btnSettings.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Settings opens and this screen finishes, except on SettingsActivity or
					// AboutApplicationActivity, where the tap does nothing.
					if(!getLocalClassName().equals("SettingsActivity") && !getLocalClassName().equals("AboutApplicationActivity"))
					{
						startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
						finish();
					}
				}
			});
		}
		
		
		
	}

	/**
	 * Inflates the image layout for a product type and sizes it. Unparseable ids are treated as books,
	 * unknown types get the lifestyle/toys layout.
	 *
	 * @param productTypeId
	 * @return
	 */
	public ViewGroup getImageLayoutByProductType(String productTypeId)
	{
		// Small image with no forced width, so the width comes from the image_small_width
		// dimension.
		return getImageLayoutByProductType(productTypeId, false, 0);
	}

	public ViewGroup getImageLayoutByProductType(String productTypeId, boolean isBigImage)
	{
		// No forced width: large images then use a third of the screen width, small ones the
		// image_small_width dimension.
		return getImageLayoutByProductType(productTypeId, isBigImage, 0);
	}

	/**
	 * Inflates the image layout for a product type and sizes it. Unparseable ids are treated as books,
	 * unknown types get the lifestyle/toys layout.
	 *
	 * @param productTypeId
	 * @param isBigImage
	 * @param forcedBaseWidth
	 * @return
	 */
	public ViewGroup getImageLayoutByProductType(String productTypeId, boolean isBigImage, int forcedBaseWidth)
	{
		int ret;
		int baseWidth = 0;
		int height;
		// Design width for the large-image height dimensions; each large height is scaled by
		// height divided by this width.
		float baseWidthLargeImages = 0;
		float ratio = 0;
		Resources res = getResources();
		// Large images take a positive forced width or a third of the screen width; small ones
		// take a positive forced width or the image_small_width dimension. Zero or negative forced
		// widths are ignored.
		if(isBigImage)
		{
			baseWidthLargeImages = res.getDimensionPixelSize(R.dimen.image_large_width);
			if(forcedBaseWidth > 0)
				baseWidth = forcedBaseWidth;
			else
				baseWidth = (int) (LBApplication.getScreenWidth(this) / 3f);

		}
		else
		{
			if(forcedBaseWidth > 0)
				baseWidth = forcedBaseWidth;
			else
				baseWidth = res.getDimensionPixelSize(R.dimen.image_small_width);
		}

		// Books is the default, and Integer.parseInt throws NumberFormatException for null as
		// well, so a null id is treated as a book too.
		int iProductTypeId = DataLoader.PRODUCT_TYPE_ID_BOOKS;
		try
		{
			iProductTypeId = Integer.parseInt(productTypeId);
		}
		catch(NumberFormatException e)
		{
		}

		if(iProductTypeId == DataLoader.PRODUCT_TYPE_ID_BOOKS || iProductTypeId == DataLoader.PRODUCT_TYPE_ID_MAGAZINES || iProductTypeId == DataLoader.PRODUCT_TYPE_ID_NEWSPAPERS)
		{
			if(isBigImage)
			{
				ret = R.layout.product_image_book_large;
				// Large heights keep the dimension's aspect ratio: with a 300 px book height and a
				// 150 px design width the ratio is 2, so a 240 px base width gives a 480 px
				// height.
				ratio = res.getDimensionPixelOffset(R.dimen.image_book_large_height) / baseWidthLargeImages;
				height = (int) (baseWidth * ratio);
			}
			else
			{
				ret = R.layout.product_image_book_small;
				// Small heights are fixed dimensions and do not scale with a forced width.
				height = res.getDimensionPixelOffset(R.dimen.image_book_small_height);
			}
		}
		else if(iProductTypeId == DataLoader.PRODUCT_TYPE_ID_MUSIC || iProductTypeId == DataLoader.PRODUCT_TYPE_ID_AUDIO)
		{
			if(isBigImage)
			{
				ret = R.layout.product_image_cd_large;
				ratio = res.getDimensionPixelOffset(R.dimen.image_cd_large_height) / baseWidthLargeImages;
				height = (int) (baseWidth * ratio);
			}
			else
			{
				ret = R.layout.product_image_cd_small;
				height = res.getDimensionPixelOffset(R.dimen.image_cd_small_height);
			}

		}
		else if(iProductTypeId == DataLoader.PRODUCT_TYPE_ID_VIDEOS || iProductTypeId == DataLoader.PRODUCT_TYPE_ID_DVDS || iProductTypeId == DataLoader.PRODUCT_TYPE_ID_EDUCATIONAL_TOYS || iProductTypeId == DataLoader.PRODUCT_TYPE_ID_EBOOKS)
		{
			if(isBigImage)
			{
				ret = R.layout.product_image_dvd_ebook_games_large;
				ratio = res.getDimensionPixelOffset(R.dimen.image_dvd_ebook_games_large_height) / baseWidthLargeImages;
				height = (int) (baseWidth * ratio);
			}
			else
			{
				ret = R.layout.product_image_dvd_ebook_games_small;
				height = res.getDimensionPixelOffset(R.dimen.image_dvd_ebook_games_small_height);
			}

		}		
		else
		{
			if(isBigImage)
			{
				ret = R.layout.product_image_lifestyle_toys_large;
				// Lifestyle and toy large images take their ratio from the same height dimension
				// as the dvd, ebook and games group.
				ratio = res.getDimensionPixelOffset(R.dimen.image_dvd_ebook_games_large_height) / baseWidthLargeImages;
				height = (int) (baseWidth * ratio);
			}
			else
			{
				ret = R.layout.product_image_lifestyle_toys_small;
				height = res.getDimensionPixelOffset(R.dimen.image_lifestyle_small_height);
			}
		}

		// Inflated with no root, so the LinearLayout params set below are what size it once a
		// caller adds it to a layout.
		ViewGroup layoutImage = (ViewGroup) getLayoutInflater().inflate(ret, null);
		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.width = baseWidth;
		layoutParams.height = height;
		layoutImage.setLayoutParams(layoutParams);
		return layoutImage;
	}

	/**
	 * Takes the ImageLoader singleton and builds display options once per activity; both fields
	 * stay null until this is called. Images are cached in memory and on disc, and the no-image
	 * drawable is shown for an empty URI.
	 */
	public void setImageLoader()
	{
		if(imageLoader == null)
		{
			imageLoader = ImageLoader.getInstance(); // Get singleton instance
			imageLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory()
					.cacheOnDisc().showImageForEmptyUri(LBApplication.DRAWABLE_NO_IMAGE).build();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Dialog results carry the pressed button's function code in the resultFunction extra; a
		// missing extra gives DIALOG_FUNCTION_NONE, and codes with no case here do nothing.
		if(requestCode == CUSTOM_ALERT_DIALOG && resultCode == RESULT_OK)
		{
			//Check which function is required
			Bundle extras = data.getExtras();
			int resultFunction = extras.getInt("resultFunction", LBApplication.DIALOG_FUNCTION_NONE);
			switch(resultFunction)
			{
				case LBApplication.DIALOG_FUNCTION_BACK: //Close
				{
					// Back is run 100 ms after the result is delivered, posted to the main thread
					// through a Handler.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							onBackPressed();
						}
					}, 100L);
					break;
				}
				case LBApplication.DIALOG_FUNCTION_HOME: //Home
				{
					launchHomeScreenActivity();
					break;
				}
				case LBApplication.DIALOG_FUNCTION_CALL: //Make a call
				{
					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// places the call.
					String url = "tel:0215550100";
					Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse(url));
					startActivity(intent);
					break;
				}
				case LBApplication.DIALOG_FUNCTION_LOGIN:
				{
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					intent.putExtra("loginForResult", true);
					startActivityForResult(intent, REQUEST_CODE_LOGIN);
					break;
				}
				// Same launch as DIALOG_FUNCTION_LOGIN, but this activity also finishes right
				// after starting the login screen.
				case LBApplication.DIALOG_FUNCTION_LOGIN_CLOSE: //Login
				{
					Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
					intent.putExtra("loginForResult", true);
					startActivityForResult(intent, REQUEST_CODE_LOGIN);
					finish();
					break;
				}
			}
		}
		else if(requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK)
		{
			// After a successful login the basket screen reloads its data in place; any other
			// screen goes home, which on the home screen itself only refreshes the login button.
			if("CheckoutBasketActivity".equals(getLocalClassName()))
			{
				((CheckoutBasketActivity)this).refreshData();
			}
			else
			{
				launchHomeScreenActivity();
			}
		}
	}

	/**
	 * When this activity is the only one in its task and is at the top, home is started and this
	 * finishes before the normal back handling runs.
	 */
	@Override
	public void onBackPressed()
	{
		//If this is the only activity in the task, open the home screen first
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// getRunningTasks lists tasks with the most recent first, so index 0 is the task this
		// activity runs in.
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(10);
		if(taskList.get(0).numActivities == 1 && taskList.get(0).topActivity.getClassName().equals(getClass().getName()))
		{
			if(!getLocalClassName().equals(HomeScreenActivity.class.getSimpleName()))
			{
				
				Intent intent = new Intent(this, HomeScreenActivity.class);
				startActivity(intent);
				finish();
			}
		}
		
		//Now do the normal flow of the program
		try
		{
			// The default back handling still runs after the home launch above; any exception it
			// throws is printed and swallowed.
			super.onBackPressed();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * Sets the logo for the current language, then wires basket, wishlist, login and logo only
	 * when the layout includes incHeader. Once incHeader is found, the basket, wishlist and logo
	 * views are used without null checks.
	 */
	public void initHeader()
	{
		ImageView imageLogo = (ImageView) findViewById(R.id.imageLogo);
		if(imageLogo != null)
		{
			// Any LANGUAGE value other than "English" gets the other logo.
			if(LBApplication.LANGUAGE.equals("English"))
				imageLogo.setBackgroundResource(R.drawable.logo_eng);
			else
				imageLogo.setBackgroundResource(R.drawable.logo_af);
		}

		View v = findViewById(R.id.incHeader);
		if(v != null)
		{
			ImageView btnBasket = (ImageView) findViewById(R.id.btnBasket);
			ImageView btnWishList = (ImageView) findViewById(R.id.btnWishlist);

			// The icon of the current section turns blue for any class whose local name contains
			// "Checkout" or "Wish".
			if(getLocalClassName().contains("Checkout"))
				btnBasket.setImageResource(R.drawable.ico_basket_blue);
			if(getLocalClassName().contains("Wish"))
				btnWishList.setImageResource(R.drawable.ico_wishlist_blue);

			setLoggedInState();
			// Header badges are refreshed from the DataLoader each time the header is set up.
			getDataLoader().updateBasketHeaderCount();
			getDataLoader().updateWishListHeaderCount();

			// On WishListActivity the wishlist button is given no click listener here.
			if(!getClass().getSimpleName().equals("WishListActivity"))
			{
				btnWishList.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The wishlist is fetched before navigating. A failure or null list shows
						// the generic error, an empty list shows a message, and otherwise the list
						// goes to WishListActivity as a serializable extra. Leaving the home
						// screen also finishes it.
						LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_wishlist), "getWishList");
						loadTask.setContext(BaseActivity.this);
						loadTask.setCallback(new LoadTask.LoadCallback()
						{
							@Override
							public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults)
							{
								ArrayList<WishList> wishList = (ArrayList) mapResults.get("getWishList");
								if(!success || wishList == null)
								{
									showAlertDialogOk(getString(R.string.generic_loading_error));
								}
								else
								{
									if(wishList.size() <= 0)
									{
										showAlertDialogOk(getString(R.string.dialog_empty_wishlist));
									}
									else
									{
										Intent intent = new Intent(getApplicationContext(), WishListActivity.class);
										Bundle extras = new Bundle();
										extras.putSerializable("wishList", wishList);
										intent.putExtras(extras);
										startActivity(intent);
										if(getLocalClassName().equals("HomeScreenActivity"))
											finish();
									}
								}
							}
						});
						loadTask.execute();
					}
				});
			}
			btnBasket.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					launchBasketActivity();
				}
			});

			// Off the home screen, the logo returns home with CLEAR_TOP and passes the current
			// main nav and category ids. If either field is null, the NullPointerException is
			// caught and home opens without those extras.
			if(!getClass().getSimpleName().equals("HomeScreenActivity"))
			{
				LinearLayout logo = (LinearLayout) findViewById(R.id.layoutLogo);
                logo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            final Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("defaultMainNavId", mainNav.id);
                            intent.putExtra("defaultCategoryId", category.id);
                            startActivity(intent);
                            finish();
                        } catch (NullPointerException e) {
                            e.printStackTrace();

                            final Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                });

			}
		}
	}

	/**
	 * Looks the view up in the activity's own layout.
	 */
	public void setViewVisibility(int resource, int visibility)
	{
		setViewVisibility(resource, visibility, null);
	}

	/**
	 * Looks the view up inside parentView when one is given, otherwise in the activity.
	 */
	public void setViewVisibility(int resource, int visibility, ViewGroup parentView)
	{
		if(visibility == View.VISIBLE || visibility != View.GONE || visibility != View.INVISIBLE)
		{
			//We need to check if the View we are setting actually exists, sometimes views get removed from layout.
			View view = parentView != null ? parentView.findViewById(resource) : findViewById(resource);
			// Ids that are not found are ignored, so a layout that lacks the view does not crash.
			if(view != null)
			{
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * Membership is a key lookup by product id in the DataLoader's local wishlist map; no request
	 * is made.
	 */
	public boolean inWishlist(String productId)
	{
		return getDataLoader().getLocalWishlistMap().containsKey(productId);
	}

	/**
	 * Same local lookup against the basket map.
	 */
	public boolean inBasket(String productId)
	{
		return getDataLoader().getLocalBasketMap().containsKey(productId);
	}

	/**
	 * Only one fragment tagged "dialog" is kept: any earlier one is dismissed with state loss
	 * allowed, then the new one is shown. Exceptions from either step, such as showing after the
	 * activity state has been saved, are printed and swallowed.
	 */
	public synchronized void showAlertDialogOk(String message)
	{
		DialogFragment oldFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if(oldFragment != null)
		{
			try
			{
				oldFragment.dismissAllowingStateLoss();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		DialogFragment newFragment = GenericDialogFragment.newInstance(message);
		try
		{
			newFragment.show(getSupportFragmentManager(), "dialog");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Single-button form: the negative side gets DIALOG_FUNCTION_NONE and no text.
	 */
	public synchronized void showAlertDialog(String message, Integer positiveFunction, String  positiveButtonText)
	{
		showAlertDialog(message, positiveFunction, positiveButtonText, LBApplication.DIALOG_FUNCTION_NONE, null);
	}
	
	
	/**
	 * Starts GenericDialogActivity for result under CUSTOM_ALERT_DIALOG with the message, both
	 * function codes and both button texts; the pressed button's function comes back through
	 * onActivityResult. A null or empty message only closes the progress dialog and the keyboard.
	 */
	public synchronized void showAlertDialog(String message, Integer positiveFunction, String positiveButtonText, Integer negativeFunction, String negativeButtonText)
	{
		
		if(dialogsEnabled)
		{
			// Further calls are blocked until the 400 ms post below, so rapid repeated calls
			// cannot stack two dialog activities.
			dialogsEnabled = false;
			
			closeDialogs();
			if(message != null && !"".equals(message))
			{
				Intent intent = new Intent(this, GenericDialogActivity.class);
				Bundle extras = new Bundle();
				extras.putString("message", message);
				extras.putInt("positiveFunction", positiveFunction);
				extras.putString("positiveButtonText", positiveButtonText);
				extras.putInt("negativeFuntion", negativeFunction);
				extras.putString("negativeButtonText", negativeButtonText);			
				intent.putExtras(extras);
				BaseActivity.this.startActivityForResult(intent, CUSTOM_ALERT_DIALOG);
				
				new Handler().postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						dialogsEnabled = true;
					}
				},400);
			}
			else
			{
				closeDialogs();
				dialogsEnabled = true;
			}
				
		}
		
	}
		
	
	/**
	 * The dialog has an empty title, and the reference is kept in progressDialog so
	 * closeProgressDialog can dismiss it later.
	 */
	public void showLoadingDialog(String message)
	{
		progressDialog = ProgressDialog.show(this, "", message);
		progressDialog.show();

		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				//Swallow the search key
				if((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
				{
					// Only the first press of the search key is consumed; repeats and all other
					// keys, back included, fall through to the dialog.
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Called before each new alert so no loading dialog or soft keyboard stays over it.
	 */
	public void closeDialogs()
	{
		closeProgressDialog();
		closeKeyboard();
	}

	public void closeProgressDialog()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}

	public void closeKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when an input method is active and some view has focus,
		// because the window token comes from the focused view.
		if(imm.isActive() && getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

	public DataLoader getDataLoader()
	{
		return dataLoader;
	}

	/**
	 * Makes a substring of a TextView clickable
	 * <p>
	 * Should be called after TextView's text is set
	 *
	 * @param view
	 * @param clickableText
	 */
	public static void clickify(TextView view, final String clickableText, ClickSpan.OnClickListener listener)
	{
		clickify(view, clickableText, listener, null);
	}

	/**
	 * Covers the first occurrence of clickableText with a ClickSpan, plus a ForegroundColorSpan
	 * when linkColor, a color resource id, is given. Spannable text is changed in place; plain
	 * text is copied into a SpannableString and set back. If the text is absent, nothing changes.
	 */
	public static void clickify(TextView view, final String clickableText, ClickSpan.OnClickListener listener, Integer linkColor)
	{
		CharSequence text = view.getText();
		String string = text.toString();
		ClickSpan span = new ClickSpan(listener);

		// For the text "Read our terms" and clickableText "terms", start is 9 and end is 14.
		int start = string.indexOf(clickableText);
		int end = start + clickableText.length();
		if(start != -1)
		{
			if(text instanceof Spannable)
			{
				( (Spannable) text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				if(linkColor != null)
				{
					( (Spannable) text).setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(linkColor)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			else
			{
				SpannableString s = SpannableString.valueOf(text);
				s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				if(linkColor != null)
				{
					s.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(linkColor)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				view.setText(s);
			}

			MovementMethod m = view.getMovementMethod();
			// LinkMovementMethod routes taps to the ClickSpan; it is installed only when another
			// method, or none, is in place.
			if(m == null || !(m instanceof LinkMovementMethod))
			{
				view.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	/**
	 * Any exception, such as a missing id or a view that is not an EditText, is ignored, so the
	 * call then has no effect.
	 */
	public void setEditTextValue(int resId, String value)
	{
		try
		{
			EditText editText = (EditText) findViewById(resId);
			editText.setText(value);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Get a Long from a view of resId. It handles getting a string from the view.
	 *
	 * @param resId
	 * @return
	 */
	public Long getLongFromView(int resId)
	{
		// Empty, non-numeric or missing text gives 0; the primitive is boxed on return, so the
		// Long is never null.
		long number;
		try
		{
			number = Long.parseLong(getStringFromView(resId));
		}
		catch(NumberFormatException e)
		{
			number = 0;
		}
		catch(NullPointerException e)
		{
			number = 0;
		}
		return number;
	}

	/**
	 * Get an int from a view of resId. It handles getting a string from the view.
	 *
	 * @param resId
	 * @return
	 */
	public int getIntFromView(int resId)
	{
		// Same fallbacks as getLongFromView: empty, non-numeric or missing text gives 0, and text
		// beyond int range also gives 0 through NumberFormatException.
		int number = 0;
		try
		{
			number = Integer.parseInt(getStringFromView(resId));
		}
		catch(NumberFormatException e)
		{
		}
		catch(NullPointerException e)
		{
		}
		return number;
	}

	/**
	 * Get a string from a view of resId. It handles conversion from the type of view (e.g., spinner,radio button, etc.).
	 *
	 * @param resId
	 * @return
	 */
	public String getStringFromView(int resId)
	{
		return getStringFromView(findViewById(resId));
	}

	/**
	 * Get a string from a view. It handles conversion from the type of view (e.g., spinner,radio button, etc.).
	 *
	 * @param view
	 * @return
	 */
	public static String getStringFromView(View view)
	{
		// Returns null for a null view, a radio group with nothing checked, a spinner with no
		// selection, a view type not handled below, or any exception while reading.
		String value = null;
		if(view == null)
			return null;
		try
		{
			// The field is enabled while its text is read, then set back to its previous enabled
			// state.
			if(view instanceof EditText || view instanceof AutoCompleteTextView)
			{
				EditText edit = (EditText) view;
				boolean isDisabled = !edit.isEnabled();
				edit.setEnabled(true);
				value = edit.getText().toString();
				edit.setEnabled(!isDisabled);
			}
			else if(view instanceof TextView)
			{
				// Checked after EditText because EditText is itself a TextView; plain TextViews
				// return their displayed text.
				TextView textView = (TextView) view;
				value = textView.getText().toString();
			}
			else if(view instanceof RadioGroup)
			{
				RadioGroup radioGroup = (RadioGroup) view;
				int selectedRadioId = radioGroup.getCheckedRadioButtonId();
				if(selectedRadioId == -1) //No radio button is chosen.
					return null;
				RadioButton rbSelect = (RadioButton) radioGroup.findViewById(selectedRadioId);
				// A radio group's value is the checked button's tag, which must be a String for
				// the cast to succeed.
				if(rbSelect != null)
					value = (String) rbSelect.getTag();
			}
			else if(view instanceof CheckBox)
			{
				CheckBox checkBox = (CheckBox) view;
				// Checkboxes map to "1" or "0".
				value = checkBox.isChecked() ? "1" : "0";
			}
			else if(view instanceof Spinner)
			{
				Spinner spinner = (Spinner) view;
				if(spinner.getSelectedItem() != null)
				{
					// Map and object adapters give the key at the selected position; any other
					// adapter falls back to the selected item id as a decimal string.
					if(spinner.getAdapter() instanceof MapSpinnerAdapter) //We are dealing with a map adapter
					{
						value = ( (MapSpinnerAdapter) spinner.getAdapter() ).getKeyAtPosition(spinner.getSelectedItemPosition());
					}
					else if(spinner.getAdapter() instanceof SpinnerObjectAdapter) //We are dealing with a list of objects
					{
						value = ( (SpinnerObjectAdapter) spinner.getAdapter() ).getKeyAtPosition(spinner.getSelectedItemPosition());
					}
					else //We're dealing with a normal adapter
					{
						value = Long.toString(spinner.getSelectedItemId());
					}
				}
			}
			else if(view instanceof DatePicker)
			{
				DatePicker datePicker = (DatePicker) view;
				// Dates come out as year-month-day with two-digit month and day. getMonth is
				// zero-based, so month index 2 with day 5 gives the suffix -03-05 after the year.
				value = datePicker.getYear() + "-" + ( datePicker.getMonth() + 1 < 10 ? "0" : "" ) + ( datePicker.getMonth() + 1 ) + "-" + ( datePicker.getDayOfMonth() < 10 ? "0" : "" ) + datePicker.getDayOfMonth();
			}
		}
		catch(Exception e)
		{
			value = null;
		}
		return value;
	}

	/**
	 * Get an int from a view (checkbox or spinner), or -1 if it can't be read.
	 *
	 * @param view
	 * @return
	 */
	public int getIntFromView(View view)
	{
		// Returns -1 for a null view, an unhandled type, a spinner with no selection or any
		// exception; checkboxes give 1 or 0, and spinners give the selected item id cast to int.
		int value = -1;
		try
		{
			if(view != null)
			{
				if(view instanceof CheckBox)
				{
					CheckBox checkBox = (CheckBox) view;
					value = checkBox.isChecked() ? 1 : 0;
				}
				else if(view instanceof Spinner)
				{
					Spinner spinner = (Spinner) view;
					if(spinner.getSelectedItem() != null)
						value = (int) spinner.getSelectedItemId();
				}
			}
		}
		catch(Exception e)
		{
		}
		return value;
	}

	public static String formatPrice(String priceOriginal)
	{
		String price = "";
		// Null or empty input returns an empty string.
		if(priceOriginal != null && !"".equals(priceOriginal))
		{
			//Make sure we get a maximum of 2 decimal places
			String scaledPrice = new BigDecimal(priceOriginal).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();

			// setScale rounds half-up to two places and toPlainString avoids exponent notation, so
			// "12.345" becomes "12.35" and "7" becomes "7.00".
			try
			{
				//Split into the whole and decimal parts
				String[] prices = scaledPrice.split("\\.");
				// The decimal part is trimmed or padded to exactly two digits and the parts are
				// rejoined with a dot; an exception here gives an empty string.
				if(prices.length > 1)
				{
					String decimals = prices[prices.length - 1];
					if(decimals.length() > 2)
						decimals = decimals.substring(0, 2);
					if(decimals.length() < 2)
						decimals += "0";
					prices[prices.length - 1] = decimals;

					boolean first = true;
					for(int x = 0; x < prices.length; x++)
					{
						if(first)
							first = false;
						else
							price += ".";
						price += prices[x];
					}
				}
				else
					price = scaledPrice + ".00";
			}
			catch(Exception e)
			{
				e.printStackTrace();
				price = "";
			}
		}
		return price;
	}

	/**
	 * Restores the normal background only for a field whose tag is an EditTextTag flagged by
	 * editTextError; a field with no tag throws NullPointerException, which is ignored.
	 */
	public void editTextReset(int resId)
	{
		EditText editText = (EditText) findViewById(resId);
		int resource = R.drawable.bg_edittext;

		try
		{
			EditTextTag tag = (EditTextTag) editText.getTag();
			if(tag.hasError)
				editText.setBackgroundResource(resource);
		}
		catch(NullPointerException e)
		{
		}
	}

	/**
	 * Marks the field with the error background and tags it so editTextReset can undo it. Callers
	 * pass the returned flag into the next call, so only the first failing field takes focus:
	 * starting with true, the first error focuses and returns false, and later errors leave focus
	 * where it is.
	 */
	public boolean editTextError(int resId, boolean firstFail)
	{
		EditText editText = (EditText) findViewById(resId);
		EditTextTag tag = new EditTextTag();
		int resource = R.drawable.bg_edittext_incorrect_patch;
		editText.setBackgroundResource(resource);
		tag.hasError = true;
		editText.setTag(tag);
		if(firstFail)
		{
			editText.requestFocus();
			firstFail = false;
		}
		return firstFail;
	}

	/**
	 * Sets the full text and makes the first occurrence of subtext bold, optionally with a foreground color
	 * and, if backgroundColor is not negative, a background color.
	 *
	 * @param fulltext
	 * @param subtext
	 * @param foregroundColor
	 * @param backgroundColor
	 */
	public void setTextViewHighlight(TextView textView, String fulltext, String subtext, Integer foregroundColor, Integer backgroundColor)
	{
		if(textView != null)
		{
			// Setting the text as SPANNABLE lets getText be cast to Spannable and receive spans in
			// place; the text is set again at the end to push the styled version back to the view.
			textView.setText(fulltext, TextView.BufferType.SPANNABLE);

			Spannable spannable = (Spannable) textView.getText();
			int start = fulltext.indexOf(subtext);
			spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if(foregroundColor != null)
			{
				ForegroundColorSpan fcSpan = new ForegroundColorSpan(getResources().getColor(foregroundColor));
				spannable.setSpan(fcSpan, start, start + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			if(backgroundColor >= 0)
			{
				BackgroundColorSpan bcSpan = new BackgroundColorSpan(getResources().getColor(backgroundColor));
				spannable.setSpan(bcSpan, start, start + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			textView.setText(spannable, TextView.BufferType.SPANNABLE);
		}
	}

	/**
	 * After teardown, the content view tree is walked to drop drawable callbacks and image
	 * bitmaps, then garbage collection is requested.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		unbindDrawables(findViewById(android.R.id.content));
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Forces an activity to release background drawables.
	 *
	 * @param view
	 */

	public void unbindDrawables(View view)
	{
		// Recursive: clears each background's callback, empties ImageViews, and visits every child
		// before removing the children, so the loop still sees all of them.
		if(view != null)
		{
			if(view.getBackground() != null)
			{
				view.getBackground().setCallback(null);
			}
			if(view instanceof ImageView)
			{
				ImageView iv = (ImageView) view;
				iv.setImageBitmap(null);
			}
			if(view instanceof ViewGroup)
			{

				// Children are handled depth-first; the child count is read on each pass, and no
				// child is removed until the loop ends.
				for(int i = 0; i < ( (ViewGroup) view ).getChildCount(); i++)

					unbindDrawables(( (ViewGroup) view ).getChildAt(i));
				//AdapterViews don't support removeAllViews

				if(!(view instanceof AdapterView))
					( (ViewGroup) view ).removeAllViews();
			}
		}
	}

	/**
	 * Picks the login button's icon and click target from the login state. When logged in, a tap
	 * fetches the unread message count and opens MyDashBoardActivity, except on that screen
	 * itself. When the flag is unset but prefs hold a non-blank CustomerId, the flag is set and
	 * the method runs again. Otherwise the sign-in icon opens LoginActivity for result.
	 */
	private void setLoggedInState()
	{
		final SharedPreferences prefs = getSharedPreferences("com.talrozo", MODE_PRIVATE);
		final ImageView btnLoggedIn = (ImageView) findViewById(R.id.btnLogin);
		if(btnLoggedIn != null)
		{
			if(LBApplication.isLoggedIn)
			{
				if(!getClass().getSimpleName().equals("MyDashBoardActivity"))
				{
					btnLoggedIn.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading), "getUnreadMessageCount");
							loadTask.setContext(BaseActivity.this);
							loadTask.setCallback(new LoadTask.LoadCallback()
							{
								@Override
								public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults)
								{
									Integer unreadMessageCount = (Integer) mapResults.get("getUnreadMessageCount");
									// Any failed load shows the generic error and stays on this
									// screen; on success the count goes to the dashboard as an int
									// extra and this activity finishes.
									if(!success)
									{
										showAlertDialogOk(getString(R.string.generic_loading_error));
									}
									else
									{
										final Intent intent = new Intent(getApplicationContext(), MyDashBoardActivity.class);
										Bundle extras = new Bundle();
										extras.putInt("unreadMessageCount", unreadMessageCount);
										intent.putExtras(extras);
										startActivity(intent);
										finish();
									}
								}
							});
							loadTask.execute();
						}
					});
					btnLoggedIn.setImageResource(R.drawable.btn_profile);
				}
				else
					btnLoggedIn.setImageResource(R.drawable.ico_user_blue);
		
					// This check runs for every logged-in screen; the listed account screens get
					// the blue user icon even after the profile icon was set above.
					String className = getClass().getSimpleName();
					if(className.equals("MyLibraryActivity") ||  className.equals("MyMessagesActivity") ||
					className.equals("MyLibraryActivity") ||  className.equals("MyOrdersActivity") ||
					className.equals("MyAccountActivity") ||  className.equals("MyAccountPaymentSuccess") ||
					className.equals("MyProfileActivity") ||  className.equals("OrderDetailActivity")
					|| className.equals("TransactionHistory"))
						btnLoggedIn.setImageResource(R.drawable.ico_user_blue);
			}
			else if(prefs.contains("CustomerId") && !prefs.getString("CustomerId", "").trim().equals(""))
			{
				// The recursion stops after one step because isLoggedIn is now true, so the next
				// pass takes the logged-in branch.
				LBApplication.isLoggedIn = true;
				setLoggedInState();
			}
			else
			{
				btnLoggedIn.setImageResource(R.drawable.ico_signin_grey);
				btnLoggedIn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
					    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						intent.putExtra("loginForResult", true);
						startActivityForResult(intent, REQUEST_CODE_LOGIN);
					}
				});
			}
		}
	}

		
	/**
	 * Removes the stored customer id, analytics, cart and wishlist CSV entries, then runs
	 * updateCartAndWishlist. The method returns as soon as the task is started; the outcome is
	 * reported only through the dialog in the callback.
	 */
	public boolean logout()
	{
		boolean success = false;

		final SharedPreferences prefs = getSharedPreferences("com.talrozo", MODE_PRIVATE);
		// Each key is removed with its own editor and committed synchronously before the next.
		prefs.edit().remove("CustomerId").commit();
		prefs.edit().remove("Analytics").commit();
		prefs.edit().remove("CartCSV").commit();
		prefs.edit().remove("WishListCSV").commit();

		
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading), "updateCartAndWishlist");
		loadTask.setContext(BaseActivity.this);
		loadTask.setCallback(new LoadTask.LoadCallback()
		{
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults)
			{
				// The login flags are cleared and success is shown only if CustomerId is still
				// absent or blank when the refresh completes.
				if(!prefs.contains("CustomerId") || prefs.getString("CustomerId", "").trim().equals(""))
				{
					LBApplication.isLoggedIn = false;
					LBApplication.isMember = false;
					showAlertDialogOk(getString(R.string.dialog_logout_success));
				}
			}
		});
		loadTask.execute();
		
		return success;
	}

	/**
	 * Queues the login request with email and password as its parameters, then
	 * updateCartAndWishlist in the same task, so cart and wishlist are reloaded for the new
	 * session.
	 */
	public void login(String email, String password)
	{
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading));
		loadTask.addRequest("login");
		loadTask.addParam(email);
		loadTask.addParam(password);
		loadTask.addRequest("updateCartAndWishlist");
		loadTask.setContext(BaseActivity.this);
		loadTask.setCallback(new LoadTask.LoadCallback()
		{
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults)
			{
				// Only success shows a toast; a failed login produces nothing from this callback.
				if(success)
				{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_login_success), Toast.LENGTH_SHORT).show();
				}
			}
		});
		loadTask.execute();
	}

	/**
	 * Reads the footer search field; text shorter than three characters after trimming shows the
	 * too-short alert, otherwise searchProductsPagination runs with the trimmed text.
	 */
	public void performSearch()
	{
		final String criteria = BaseActivity.this.getStringFromView(R.id.editSearch).trim();
		if(criteria == null || "".equals(criteria) || criteria.length() < 3)
		{
			showAlertDialogOk(getResources().getString(R.string.alert_query_to_short));
		}
		else
		{
			LoadTask loadTask = new LoadTask(BaseActivity.this.getDataLoader(), getString(R.string.dialog_searching_products), "searchProductsPagination");
			loadTask.addParam(criteria); //criteria
			loadTask.setContext(BaseActivity.this);
			loadTask.setCallback(new LoadTask.LoadCallback()
			{
				@Override
				public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> results)
				{
					Search search = (Search) results.get("searchProductsPagination");
					// A failure or null result gives the generic error, an empty or missing
					// product list gives the no-results message, and otherwise the results screen
					// opens.
					if(!success || search == null)
					{
						showAlertDialogOk(getString(R.string.generic_loading_error));
					}
					else if(search.arrProduct == null || search.arrProduct.size() == 0)
					{
						showAlertDialogOk(getString(R.string.no_search_results_for_keyword));
					}
					else
					{
						launchSearchListActivity(search, criteria);
					}
				}
			});
			loadTask.execute();
		}
	}

	/**
	 * Shows the search results for a search criteria.
	 *
	 * @param search
	 * @param criteria
	 */
	public void launchSearchListActivity(Search search, String criteria)
	{
		// An empty searchField marks a free-text search; only the home screen finishes after
		// launching, so other screens stay under the results.
		Intent intent = new Intent(this, SearchListActivity.class);
		Bundle extras = new Bundle();
		extras.putString("searchField", "");
		extras.putSerializable("search", search);
		extras.putSerializable("criteria", criteria);
		intent.putExtras(extras);
		startActivity(intent);
		if("HomeScreenActivity".equals(getLocalClassName()))
			finish();
	}

	/**
	 * This will force load the search results for a specified author id.
	 *
	 * @param search
	 * @param authorId
	 */
	public void launchSearchListActivityForAuthorId(Search search, String authorId, String authorTitle)
	{
		// Same extras as the free-text form, but searchField is "AuthorId", criteria holds the
		// author id and criteriaUserFriendly holds authorTitle; this form always finishes the
		// current activity.
		Intent intent = new Intent(this, SearchListActivity.class);
		Bundle extras = new Bundle();
		extras.putString("searchField", "AuthorId");
		extras.putSerializable("search", search);
		extras.putSerializable("criteria", authorId);
		extras.putSerializable("criteriaUserFriendly", authorTitle);
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}

	public void launchBasketActivity()
	{
		launchBasketActivity(false);
	}

	/**
	 * Fetches the cart with getCart before opening CheckoutBasketActivity with it, and does
	 * nothing on that screen itself. clearStack adds CLEAR_TOP to the launch.
	 */
	public void launchBasketActivity(final boolean clearStack)
	{
		//We are not going to launch this if you are already on the checkout basket.
		if(!getClass().getSimpleName().equals("CheckoutBasketActivity"))
		{
			LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_basket));
			loadTask.setContext(BaseActivity.this);
			loadTask.addRequest("getCart");

			loadTask.setCallback(new LoadTask.LoadCallback()
			{
				@Override
				public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> results)
				{
					Cart cart = (Cart) results.get("getCart");
					if(!success || cart == null)
					{
						showAlertDialogOk(getString(R.string.generic_loading_error));
					}
					else if(cart.arrCartItem == null)
					{
						// A cart whose item list is null counts as empty and only shows a message.
						showAlertDialogOk(getString(R.string.text_empty_basket));
					}
					else
					{
						Intent intent = new Intent(BaseActivity.this, CheckoutBasketActivity.class);
						Bundle extras = new Bundle();
						extras.putSerializable("cart", cart);
						if(clearStack)
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
						intent.putExtras(extras);
						startActivity(intent);
						// From home or login, finish is called at once and again from a post 300
						// ms later.
						if(getLocalClassName().equals("HomeScreenActivity") || getLocalClassName().equals("LoginActivity"))
						{
							Handler h = new Handler();
							h.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									finish();
								}
							}, 300L);
							finish();
						}
					}
				}
			});
			loadTask.execute();
		}
	}

	/**
	 * Off the home screen, home is started with CLEAR_TOP and this activity finishes; on the home
	 * screen only the login button state is refreshed.
	 */
	public void launchHomeScreenActivity()
	{
		//Since we are not on the home screen. We will refresh it.
		if(!"HomeScreenActivity".equals(getLocalClassName()))
		{
			final Intent intent = new Intent(this, HomeScreenActivity.class);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  // LAUNCH HOME ACTIVITY, WIPE EVERYTHING AFTER THIS IN THE STACK
			startActivity(intent);
			finish();
		}
		else
		{
			setLoggedInState();
		}
		
		
	}

	/**
	 * Loads the products of a subcategory and opens the product list.
	 *
	 * @param subCategoryId
	 * @param arrMainNavigation
	 */
	public void launchProductList(final String subCategoryId, final ArrayList<MainNav> arrMainNavigation)
	{
		// Loads the subcategory's products with getProductsBySubcategoryIdPagination. A failure or
		// null result gives the generic error, and an empty or missing list gives the no-products
		// message. Otherwise ProductListActivity gets the navigation list, the loaded products and
		// the id, and this activity finishes.
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading_products), "getProductsBySubcategoryIdPagination");
		loadTask.setContext(BaseActivity.this);
		loadTask.addParam(subCategoryId); //Subcategory Id
		loadTask.setCallback(new LoadTask.LoadCallback()
		{
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults)
			{
				ProductsBySubcategory productsBySubcategory = (ProductsBySubcategory) mapResults.get("getProductsBySubcategoryIdPagination");
				if(!success || productsBySubcategory == null)
				{
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
				else if(productsBySubcategory.arrProduct == null || productsBySubcategory.arrProduct.size() == 0)
				{
					showAlertDialogOk(getString(R.string.no_products_for_category));
				}
				else
				{
					Intent intent = new Intent(BaseActivity.this, ProductListActivity.class);
					Bundle extras = new Bundle();
					extras.putSerializable("arrMainNavigation", arrMainNavigation);
					extras.putSerializable("productsBySubcategory", productsBySubcategory);
					extras.putString("subCategoryId", subCategoryId);
					intent.putExtras(extras);
					startActivity(intent);
					finish();
				}
			}
		});
		loadTask.execute();
	}

	/**
	 * Prepares on a type of registration, and launches the relevant activity (1 and 2: step one, 3: free gift).
	 *
	 * @param type
	 */
	protected void loadRegistration(final int type)
	{
		// Country and title lists are always loaded; TYPE_JOIN also loads free gifts and recruiter
		// products in the same task.
		LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading));
		loadTask.addRequest("getCountryList");
		loadTask.addRequest("getTitleList");

		if(type == LBApplication.TYPE_JOIN)
		{
			loadTask.addRequest("getFreeGifts");
			loadTask.addRequest("getRecruiterProducts");
		}

		loadTask.setContext(this);
		loadTask.setCallback(new LoadTask.LoadCallback()
		{
			@Override
			public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults)
			{
				LinkedHashMap<String, String> countries = (LinkedHashMap<String, String>) mapResults.get("getCountryList");
				LinkedHashMap<String, String> titles = (LinkedHashMap<String, String>) mapResults.get("getTitleList");
				ArrayList<FreeGift> freeGifts = null;
				ArrayList<Product> products = null;
				if(type == LBApplication.TYPE_JOIN)
				{
					freeGifts = (ArrayList<FreeGift>) mapResults.get("getFreeGifts");
					products = (ArrayList<Product>) mapResults.get("getRecruiterProducts");
				}
				// Any missing list stops with the generic error; the two join-only lists are
				// checked only for TYPE_JOIN.
				if(!success || countries == null || titles == null)
				{
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
				else if(type == LBApplication.TYPE_JOIN && ( freeGifts == null || products == null ))
				{
					showAlertDialogOk(getString(R.string.generic_loading_error));
				}
				else
				{
					Intent intent = null;
					Bundle extras = new Bundle();
					// Club and non-member types go to RegisterStepOneActivity, and join goes to
					// RegisterFreeGift with the gift and product lists. Every type also receives
					// countries, titles and the type, and is started with CLEAR_TOP before this
					// activity finishes.
					switch(type)
					{
						case LBApplication.TYPE_CLUB:
						case LBApplication.TYPE_NON:
						{
							intent = new Intent(getApplicationContext(), RegisterStepOneActivity.class);
							break;
						}
						case LBApplication.TYPE_JOIN:
						{
							intent = new Intent(getApplicationContext(), RegisterFreeGift.class);
							extras.putSerializable("freeGifts", freeGifts);
							extras.putSerializable("products", products);
							break;
						}
					}
					extras.putSerializable("countries", countries);
					extras.putSerializable("titles", titles);
					extras.putSerializable("type", type);

					intent.putExtras(extras);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		});
		loadTask.execute();
	}
}
