/*
 * Holds process-wide settings and helpers: language and club constants, shared-preference keys,
 * static login flags, and one-time setup of the Universal Image Loader singleton in onCreate.
 * checkLogin refreshes isLoggedIn and isMember from shared preferences and decodes the stored
 * member value with getDecryptedIsMember, and getEncryptedIsMember produces values that decode
 * back to the same flag. Every caller in the process shares the static fields.
 */
package com.talrozo.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Random;

public class LBApplication extends Application {

    public static final String TAG = LBApplication.class.getSimpleName();

    public static final String COUNTRY_ID = "29";

    public static final String LANGUAGE_ENG = "English";
    public static final int LANGUAGE_ENG_INT = 2;
    public static final String LANGUAGE_AFR = "Afrikaans";
    public static final int LANGUAGE_AFR_INT = 1;
    public static String LANGUAGE = LANGUAGE_ENG;
    /**
     * CLUB_NAME and CLUB_NUMBER are computed once, when the class loads, from LANGUAGE's starting
     * value, so assigning LANGUAGE later does not change them.
     */
    public static String CLUB_NAME = LANGUAGE == LANGUAGE_ENG ? "Talrozo" : "Leserskring";

    public static final String LANGUAGE_CODE_ENG = "en";
    public static final String LANGUAGE_CODE_AFR = "af";

    public static String CLUB_NUMBER = LANGUAGE == LANGUAGE_ENG ? "2" : "1";

    public static final String PREF_NAME = "com.talrozo";
    public static final String PREF_CUSTOMER_GUID = "CustomerId";
    public static final String PREF_CART_CSV = "CartCSV";
    public static final String PREF_WISHLIST_CSV = "WishListCSV";
    public static final String PREF_NOTIFICATIONS = "notifications";
    public static final String PREF_MEMBER = "Analytics";
    public static final int PREF_NOTIFICATIONS_ENABLED = 1;
    public static final int PREF_NOTIFICATIONS_DISABLED = 0;

    /** Login state, refreshed from shared preferences by checkLogin(). **/
    public static boolean isLoggedIn = false;
    public static boolean isMember = false;

    protected static boolean imageLoaderConfigured = false;

    public static final String FONT_OPENSANS_CONDBOLD = "OpenSans-CondBold";

    public static final int TYPE_CLUB = 1;
    public static final int TYPE_NON = 2;
    public static final int TYPE_JOIN = 3;

    protected static boolean basketVerified = false;
    public static int lastHomeScreenTab = 0;

    public static int DRAWABLE_NO_IMAGE = R.drawable.placeholder_item_m;

    @Override
    public void onCreate() {

        super.onCreate();

        // The static flag keeps ImageLoader.init from running twice in one process. Every image
        // then shows the placeholder drawable while loading and for an empty URI, and is cached in
        // memory and on disk.
        if (!imageLoaderConfigured) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory()
                        .cacheOnDisc()
                        .showStubImage(DRAWABLE_NO_IMAGE)
                        .showImageForEmptyUri(DRAWABLE_NO_IMAGE)
                        .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                        getApplicationContext())
                        .defaultDisplayImageOptions(defaultOptions)
                        .build();
            ImageLoader.getInstance().init(config);
            imageLoaderConfigured = true;
        }

    }

    public static final int DIALOG_FUNCTION_NONE = -1;
    public static final int DIALOG_FUNCTION_CLOSE = 1; // simply closes the
    // dialog
    public static final int DIALOG_FUNCTION_BACK = 2;
    public static final int DIALOG_FUNCTION_HOME = 3;
    public static final int DIALOG_FUNCTION_CALL = 4;
    public static final int DIALOG_FUNCTION_LOGIN = 5;
    public static final int DIALOG_FUNCTION_LOGIN_CLOSE = 6;

    /** This method does not log the member in.
     * Checks if the Customer GUID exists in shared preferences
     * and updates isLoggedIn and isMember accordingly.
     * Returns isLoggedIn.
     */
    public boolean checkLogin(){
        SharedPreferences prefs = getSharedPreferences(LBApplication.PREF_NAME,
                MODE_PRIVATE);
        // A missing key and an empty GUID both count as logged out. A missing member value
        // defaults to 0, which decodes to false.
        isLoggedIn = !"".equals(prefs.getString(LBApplication.PREF_CUSTOMER_GUID, ""));
        if (!isLoggedIn) {
        	isMember = false;
        } else {
            isMember = getDecryptedIsMember(prefs.getInt(LBApplication.PREF_MEMBER, 0));
        }
        return isLoggedIn;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int convertDpToPx(int dp, Resources resources) {
        // The scaled float is truncated, so 5 dp at density 1.5 gives 7.5 and returns 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static String getLanguageCode(){
        // Any LANGUAGE value other than LANGUAGE_AFR yields the English code.
        return LANGUAGE.equals(LANGUAGE_AFR)? LANGUAGE_CODE_AFR:LANGUAGE_CODE_ENG;
    }
    
    public static int getEncryptedIsMember(boolean isMember) {
    	Random rand = new Random();
    	int n = rand.nextInt();
    	if (n < 0) {
    		n *= -1;
    	}
    	int magicNumber = 62;
    	// The random draw is folded into the range 1 to 62; a draw of 125 gives 125 % 62 = 1, plus
    	// 1, which is 2. A member's value is then multiplied by 62, giving 124. A non-member's 2
    	// stays 2, and a non-member draw that lands on 62 becomes 63, so it never decodes as a
    	// member.
    	n = (n%magicNumber) + 1;
    	if (isMember) {
    		n *= magicNumber;
    	} else if (n%magicNumber == 0) {
    		n += 1;
    	}
    	return n;
    }
    
    public static boolean getDecryptedIsMember(int encryptedIsMember) {
    	int magicNumber = 62;
    	// A value counts as a member only if it is positive and divisible by 62, so 124 gives true
    	// while 63 and 0 give false.
    	return (encryptedIsMember > 0 && encryptedIsMember % magicNumber == 0);
    }
}
