/*
 * Connects the app's screens to the shop server and a local response cache. Each public method
 * builds a form-encoded POST with MyHttpPost to the base URL plus "<method>.xml" and runs it on
 * the calling thread. It then reads the XML reply with dom4j XPath and copies fields into the
 * parsedobjects types. Catalogue and lookup calls first try a shared SQLite table of earlier
 * replies, keyed by URL plus parameter list, with rows expiring after EXPIRE_MINUTES. The customer
 * GUID, session GUID and the pipe-delimited cart and wishlist strings live in one
 * SharedPreferences file, and the header badge counts are redrawn from those strings on the
 * activity's UI thread. Failures are logged and turned into null, false, "0" or "Failure" rather
 * than thrown, so callers must check every return value.
 */
package com.talrozo.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrozo.parsedobjects.Account;
import com.talrozo.parsedobjects.Cart;
import com.talrozo.parsedobjects.CartItem;
import com.talrozo.parsedobjects.Category;
import com.talrozo.parsedobjects.CompletedOrder;
import com.talrozo.parsedobjects.Customer;
import com.talrozo.parsedobjects.DeliveryAddress;
import com.talrozo.parsedobjects.FreeGift;
import com.talrozo.parsedobjects.Library;
import com.talrozo.parsedobjects.LibraryItem;
import com.talrozo.parsedobjects.MainNav;
import com.talrozo.parsedobjects.Message;
import com.talrozo.parsedobjects.OrderItem;
import com.talrozo.parsedobjects.Payment;
import com.talrozo.parsedobjects.PendingOrder;
import com.talrozo.parsedobjects.Product;
import com.talrozo.parsedobjects.ProductsBySubcategory;
import com.talrozo.parsedobjects.Search;
import com.talrozo.parsedobjects.ShippingMethod;
import com.talrozo.parsedobjects.SpecialsGroup;
import com.talrozo.parsedobjects.SubCategory;
import com.talrozo.parsedobjects.SuburbAndPostalCode;
import com.talrozo.parsedobjects.Transaction;
import com.talrozo.parsedobjects.WishList;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class DataLoader {
	public static final String TAG = DataLoader.class.getSimpleName();
	public static final boolean DEBUG = true;

	/**
	 * Sent as data[CommonRequestInfo][UiType] on every request by MyHttpPost.addDefaultParams.
	 */
	public static final String PLATFORM = "Android";

	/**
	 * Each name sits one position below its PRODUCT_TYPE_ID_* value: index 0 "Books" pairs with
	 * PRODUCT_TYPE_ID_BOOKS = 1, and index 8 "eBooks" pairs with PRODUCT_TYPE_ID_EBOOKS = 9, so a
	 * type id maps to a label as array[id - 1].
	 */
	public static final String[] PRODUCT_TYPE_ENG = { "Books", "Magazines", "Newspapers", "Music", "DVDs", "Educational Toys",
			"Accessories", "Videos", "eBooks", "Audio" };
	/**
	 * Kept in the same order and length as PRODUCT_TYPE_ENG, so one position works for both arrays
	 * and a new type must be added to both at the same index.
	 */
	public static final String[] PRODUCT_TYPE_AFR = { "Boeke", "Tydskrifte", "Koerante", "Musiek", "DVDs", "Opvoedkundige Speelgoed",
			"Toebehore", "Videos", "eBoeke", "Audio" };

	public static final int PRODUCT_TYPE_ID_BOOKS = 1;
	public static final int PRODUCT_TYPE_ID_MAGAZINES = 2;
	public static final int PRODUCT_TYPE_ID_NEWSPAPERS = 3;
	public static final int PRODUCT_TYPE_ID_MUSIC = 4;
	public static final int PRODUCT_TYPE_ID_DVDS = 5;
	public static final int PRODUCT_TYPE_ID_EDUCATIONAL_TOYS = 6;
	public static final int PRODUCT_TYPE_ID_ACCESSORIES = 7;
	public static final int PRODUCT_TYPE_ID_VIDEOS = 8;
	public static final int PRODUCT_TYPE_ID_EBOOKS = 9;
	public static final int PRODUCT_TYPE_ID_AUDIO = 10;

	/**
	 * The SearchField value that the author overloads of searchProductsByFieldPagination pass, so
	 * their criteria string is treated as an author id.
	 */
	public static final String SEARCH_SEARCHFIELD_AUTHOR = "AuthorId";

	/**
	 * addToWishList and addToCart treat a stored session equal to this constant the same as a
	 * blank one, and overwrite it with the SessionGuid the server returns.
	 */
	public static final String EMPTY_SESSION = "00000000-0000-0000-0000-000000000000";

	public static final String KEY_ERROR_MESSAGE = "ErrorMessage";
	/**
	 * Compared with the trimmed text of the reply's Acknowledge element; any other text, including
	 * a missing element read as "", counts as failure.
	 */
	public static final String ACKNOWLEDGE_SUCCESS = "Success";
	public static final String ACKNOWLEDGE_VALIDATION_FAILURE = "ValidationFailure";

	/**
	 * doSetTransaction accepts only these two transaction types and returns null for any other
	 * value before it sends anything.
	 */
	public static final String TRANSACTION_TYPE_ACCOUNT_PAYMENT = "AccountPayment";
	public static final String TRANSACTION_TYPE_CUSTOMER_ORDER = "CustomerOrder";

	/**
	 * The only two payment types doSetTransaction accepts; addOrder sends the same literal as
	 * PAYMENT_TYPE_ACCOUNT.
	 */
	public static final String PAYMENT_TYPE_ACCOUNT = "Account";
	public static final String PAYMENT_TYPE_CREDIT_CARD = "CreditCard";

	/**
	 * Sent as CancelUrl and ReturnUrl in doSetTransaction, so the payment page can send the user
	 * back to a recognisable URL.
	 */
	public static final String PAYMENT_URL_CANCEL = "https://lb/cancel";
	public static final String PAYMENT_URL_RESULT = "https://lb/result";

	/**
	 * Used only when the api.base.url system property is unset; see getBaseUrl.
	 */
	private static final String API_BASE_URL = "https://203.0.113.10/api/";

	public static final String HEADER_CONTENT_TYPE = "application/soap+xml;charset=UTF-8;action=\"%s\"";

	// for SQLite cache database
	private static SQLiteDatabase db;
	/**
	 * Static flags raised during a cache read or write; each method closes the shared db at the
	 * end only if the other flag is down, so one does not close the connection while the other is
	 * still using it.
	 */
	private static boolean isReadingCache;
	private static boolean isWritingCache;
	/**
	 * Lifetime of a cache row: writeCache adds 10 * 60 = 600 seconds to the current Unix time.
	 */
	private static final int EXPIRE_MINUTES = 10;
	/**
	 * Created once by initDatabase; readCache, writeCache and getDatabase ask it for a writable
	 * database whenever db is null or closed.
	 */
	private DbHelper dbHelper;
	/**
	 * Per-instance switch read at call time: when false, readCache returns "" and writeCache does
	 * nothing, and methods that pass it to MyHttpPost.setCacheEnabled add data[nocache]=1 to the
	 * request.
	 */
	private boolean cacheEnabled = true;

	/**
	 * Used for SharedPreferences, string resources and the connectivity service, so it must stay
	 * valid for the life of this loader.
	 */
	Context mContext;
	/**
	 * May be null; the header count updaters then do nothing, and they also skip work once the
	 * activity is finishing.
	 */
	private Activity activity;

	/**
	 * Built once in the constructor and shared by every MyHttpPost this instance creates.
	 */
	private DefaultHttpClient httpClient;
	public List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

	/**
	 * Milliseconds: 10 s to open a connection and 45 s of silence on an open socket before a read
	 * fails; either timeout makes MyHttpPost.execute return null.
	 */
	int timeoutConnection = 10000;
	int timeoutSocket = 45000;

	/**
	 * Builds one HttpClient with the timeouts above and plain http on port 80 and https on port
	 * 443. It uses a thread-safe connection manager, so requests from several worker threads can
	 * share the client. It finishes by preparing the cache database helper.
	 */
	public DataLoader(Context context, Activity act) {
		mContext = context;
		activity = act;

		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter("http.useragent",
				"Mozilla/5.0 (Linux; U; Android 1.0; en-us; dream) AppleWebKit/525.10 (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		// ThreadSafeClientConnManager pools connections for both schemes, letting concurrent
		// execute calls on this shared client each get their own connection.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

		httpClient = new DefaultHttpClient(cm, httpParameters);
		// disable HttpClient retries
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

		// Only builds the helper; the SQLite file is opened lazily on the first cache read or
		// write.
		initDatabase();
	}

	/**
	 * Inner, non-static class: it calls the outer getUrl, getCustomerId and getSessionId and runs
	 * through the outer httpClient. Each instance collects name/value pairs and keeps its
	 * form-encoded body in step with that list, so execute can be called after any sequence of
	 * additions.
	 */
	public class MyHttpPost extends HttpPost {
		/**
		 * Every pair that goes into the body, in insertion order; getCacheKey depends on this
		 * order.
		 */
		public List<NameValuePair> requestParams;
		/**
		 * Prefixed to every key, so addParam("[ProductId]", "7") sends data[ProductId]=7.
		 */
		protected final String dataPrefix = "data";
		/**
		 * The pair data[nocache]=1. BasicNameValuePair compares name and value, so remove() in
		 * setCacheEnabled finds and drops this entry.
		 */
		BasicNameValuePair bnvpNoCache = new BasicNameValuePair(dataPrefix + "[nocache]", "1");

		/**
		 * The endpoint is fixed here: "login" becomes getBaseUrl() + "login.xml". Every request
		 * then starts with the UiType and Language pairs.
		 */
		public MyHttpPost(String methodName) {
			super(URI.create(getUrl(methodName)));
			requestParams = new ArrayList<NameValuePair>();
			addDefaultParams();
		}

		private void addDefaultParams() {
			addParam("[CommonRequestInfo][UiType]", PLATFORM);
			// LBApplication.LANGUAGE is read when the request is built, so a language change takes
			// effect on the next request and also changes the cache key.
			addParam("[CommonRequestInfo][Language]", LBApplication.LANGUAGE);
		}

		/**
		 * The body is rebuilt from the whole list after every addition, so the entity always
		 * reflects the latest parameters. A null value is still sent, as an empty value.
		 */
		public void addParam(String key, String value) {
			requestParams.add(new BasicNameValuePair(dataPrefix + key, value));
			try {
				setEntity(new UrlEncodedFormEntity(requestParams));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		/**
		 * addId and its overloads choose customer or session identity; addCustomerId and
		 * addSessionId force one. The no-argument forms use an empty key prefix.
		 */
		public void addId() {
			addId("");
		}

		public void addCustomerId() {
			addCustomerId("");
		}

		public void addSessionId() {
			addSessionId("");
		}

		/**
		 * Customer GUID wins whenever one is stored (blank after trim counts as none); otherwise
		 * the session GUID is sent even if it is "". Example: with a stored customer,
		 * addId("[WishListItem]") adds data[WishListItem][CustomerGuid]=<guid>.
		 */
		public void addId(String prefix) {
			if (!"".equals(getCustomerId().trim())) {
				addCustomerId(prefix);
			} else {
				addSessionId(prefix);
			}
		}

		public void addCustomerId(String prefix) {
			addParam(prefix + "[CustomerGuid]", getCustomerId());
		}

		public void addSessionId(String prefix) {
			addParam(prefix + "[SessionGuid]", getSessionId());
		}

		/**
		 * Only the list is emptied; the entity keeps the old body until the next addParam or
		 * setCacheEnabled rebuilds it.
		 */
		public void clearParams() {
			requestParams.clear();
		}

		/**
		 * Passing false appends data[nocache]=1 and passing true removes it; the body is rebuilt
		 * either way. The pair is part of requestParams, so it also changes the cache key.
		 */
		public void setCacheEnabled(boolean cacheEnabled) {
			if (cacheEnabled) {
				requestParams.remove(bnvpNoCache);
			} else {
				requestParams.add(bnvpNoCache);
			}
			try {
				setEntity(new UrlEncodedFormEntity(requestParams));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Key is the full URI, "||", then the list's toString. Every pair and its order matter,
		 * including UiType, Language, ids and paging, so call this after the last parameter is
		 * added. Example: the same search in two languages gives two cache rows.
		 */
		public String getCacheKey() {
			String cacheKey = getURI().toString() + "||" + requestParams.toString();
			return cacheKey;
		}

		/**
		 * Sends the request synchronously and reads the whole body as a string. It returns null on
		 * any failure: a network error, a timeout, or a body with one of the server's
		 * internal-error markers. It never throws. Callers that pass the null to StringReader get
		 * a NullPointerException inside their own try, which they turn into their failure value.
		 */
		public String execute() {
			String response = null;
			try {
				Log.i(TAG, "___ API:" + getURI() + getQuery(requestParams));
				Log.i(TAG, "___ PARAMS:" + getQuery(requestParams));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				BasicHttpResponse httpResponse = (BasicHttpResponse) httpClient.execute(this);
				// The HTTP status code is not checked; any body is returned unless it contains one
				// of the markers below.
				response = EntityUtils.toString(httpResponse.getEntity());
				Log.v(TAG, "___ DONE:" + getURI().toString());
				// These are substring checks on the raw body, so the markers must appear exactly
				// as written, with no whitespace between the tags.
				if (response != null && response.contains("<response><code>500")) {
					throw new HttpException("HTTP-500");
				} else if (response != null && response.contains("<response><name>An Internal Error Has Occurred")) {
					throw new HttpException("HTTP-500");
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return response;
		}

		/**
		 * Builds "?name=value&name=value" for log output only; values are not URL-encoded. Any
		 * name containing "Password" shows "***", e.g.
		 * ?data[LoginDto][Email]=x&data[LoginDto][Password]=***.
		 */
		private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
			StringBuilder result = new StringBuilder();
			boolean first = true;

			for (NameValuePair pair : params) {
				if (first) {
					result.append("?");
					first = false;
				} else {
					result.append("&");
				}

				result.append(pair.getName());
				result.append("=");
				// keep passwords out of the log output
				result.append(pair.getName().contains("Password") ? "***" : pair.getValue());
			}

			return result.toString();
		}
	}

	/**
	 * Callback shape for asynchronous users of this loader: a success flag, the typed result, and
	 * a Bundle of extra data.
	 */
	public interface DataLoaderObserver<ResultType> {
		void onComplete(boolean success, ResultType result, Bundle data);
	}

	/**
	 * The shop server's base URL: the system property api.base.url when it is set, else
	 * API_BASE_URL.
	 */
	public static String getBaseUrl() {
		return System.getProperty("api.base.url", API_BASE_URL);
	}

	/**
	 * The method name is used as-is: "getCountryList" gives getBaseUrl() + "getCountryList.xml".
	 */
	public String getUrl(String method) {
		return getBaseUrl() + method + ".xml";
	}

	/**
	 * Sends the four personal-detail fields under the customer GUID only, with caching off, and
	 * returns true only when Acknowledge reads "Success". A failed request or an unparsable reply
	 * returns false.
	 */
	public boolean updatePersonalDetails(String titleId, String firstName, String surname, String languageId) {
		boolean success = false;

		MyHttpPost httpPost = new MyHttpPost("updatePersonalDetails");
		httpPost.setCacheEnabled(false);
		httpPost.addCustomerId();
		httpPost.addParam("[PersonalDetails][TitleId]", titleId);
		httpPost.addParam("[PersonalDetails][FirstName]", firstName);
		httpPost.addParam("[PersonalDetails][Surname]", surname);
		httpPost.addParam("[PersonalDetails][LanguageId]", languageId);

		String strResponseXml = null;

		// strResponseXml is still null at this point, so the request always runs; this method
		// never reads from the cache.
		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			// A null reply from execute makes the StringReader constructor throw, which the catch
			// below turns into false.
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			// getValueFromElement returns "" for a missing node or a null element, so equals()
			// here cannot throw even when /response is absent.
			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				success = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Same request and reply contract as updatePersonalDetails, with one field: the new email
	 * address under the customer GUID.
	 */
	public boolean updateEmailAddress(String emailAddress) {
		boolean success = false;

		MyHttpPost httpPost = new MyHttpPost("updateEmailAddress");
		httpPost.setCacheEnabled(false);
		httpPost.addCustomerId();
		httpPost.addParam("[EmailAddressInfo][EmailAddress]", emailAddress);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				success = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * All three password fields contain "Password" in their names, so getQuery masks them in the
	 * log. The email value is logged in clear.
	 */
	public boolean changePassword(String oldPassword, String newPassword, String confirmNewPassword, String emailAddress) {
		boolean success = false;

		MyHttpPost httpPost = new MyHttpPost("changePassword");
		httpPost.setCacheEnabled(false);
		httpPost.addCustomerId();
		httpPost.addParam("[ChangePassword][OldPassword]", oldPassword);
		httpPost.addParam("[ChangePassword][NewPassword]", newPassword);
		httpPost.addParam("[ChangePassword][ConfirmPassword]", confirmNewPassword);
		httpPost.addParam("[ChangePassword][Email]", emailAddress);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				success = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Returns "Success", the server's first validation message, or null when the request or parse
	 * fails. An unacknowledged reply without a validation message returns "". The address is sent
	 * as active ("1"), and both default flags follow IsDefaultAddress.
	 */
	public String updateCustomerAddress(Bundle data) {

		String response = null;

		MyHttpPost httpPost = new MyHttpPost("updateCustomerAddress");
		httpPost.setCacheEnabled(false);
		httpPost.addCustomerId();

		// CreateTimeStamp is local device time formatted as yyyy-MM-dd, then "T", then HH:mm:ss,
		// with no zone offset; date and time come from two separate clock reads.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		String currentDateandTime = sdf1.format(new Date());
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
		currentDateandTime += "T" + sdf2.format(new Date());

		httpPost.addParam("[CustomerAddress][AddressLine1]", data.getString("AddressLine1"));
		httpPost.addParam("[CustomerAddress][AddressLine2]", data.getString("AddressLine2"));

		httpPost.addParam("[CustomerAddress][AddressTypeId]", data.getString("AddressTypeId"));
		httpPost.addParam("[CustomerAddress][AddressType]", data.getString("AddressType"));
		httpPost.addParam("[CustomerAddress][City]", data.getString("City"));

		httpPost.addParam("[CustomerAddress][CreateTimeStamp]", currentDateandTime);
		httpPost.addParam("[CustomerAddress][CountryId]", data.getString("CountryId"));
		httpPost.addParam("[CustomerAddress][PostalCode]", data.getString("PostalCode"));

		httpPost.addParam("[CustomerAddress][CustomerId]", data.getString("CustomerId"));
		httpPost.addParam("[CustomerAddress][CustomerAddressId]", data.getString("CustomerAddressId"));

		// A missing key reads as false, so both the delivery and the postal default flags are sent
		// as "0".
		boolean IsDefaultAddress = data.getBoolean("IsDefaultAddress", false);
		httpPost.addParam("[CustomerAddress][DeliveryDefaultFlag]", (IsDefaultAddress ? "1" : "0"));
		httpPost.addParam("[CustomerAddress][PostalDefaultFlag]", (IsDefaultAddress ? "1" : "0"));

		httpPost.addParam("[CustomerAddress][ActiveFlag]", "1");

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				response = ACKNOWLEDGE_SUCCESS;
			} else {
				response = getValueFromElement(elmResponse, "./ResponseResult/ValidationList/ValidationInfo/Message");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Same contract as updateCustomerAddress. It sends no CustomerAddressId, CreateTimeStamp or
	 * ActiveFlag, which leaves choosing the id to the server.
	 */
	public String addCustomerAddress(Bundle data) {
		String response = null;

		MyHttpPost httpPost = new MyHttpPost("addCustomerAddress");
		httpPost.setCacheEnabled(false);
		httpPost.addCustomerId();

		httpPost.addParam("[CustomerAddress][AddressLine1]", data.getString("AddressLine1"));
		httpPost.addParam("[CustomerAddress][AddressLine2]", data.getString("AddressLine2"));

		httpPost.addParam("[CustomerAddress][AddressType]", data.getString("AddressType"));
		httpPost.addParam("[CustomerAddress][AddressTypeId]", data.getString("AddressTypeId"));

		httpPost.addParam("[CustomerAddress][City]", data.getString("City"));

		httpPost.addParam("[CustomerAddress][CountryId]", data.getString("CountryId"));
		httpPost.addParam("[CustomerAddress][PostalCode]", data.getString("PostalCode"));

		httpPost.addParam("[CustomerAddress][CustomerId]", data.getString("CustomerId"));

		boolean IsDefaultAddress = data.getBoolean("IsDefaultAddress", false);
		httpPost.addParam("[CustomerAddress][DeliveryDefaultFlag]", (IsDefaultAddress ? "1" : "0"));
		httpPost.addParam("[CustomerAddress][PostalDefaultFlag]", (IsDefaultAddress ? "1" : "0"));

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				response = ACKNOWLEDGE_SUCCESS;
			} else {
				response = getValueFromElement(elmResponse, "./ResponseResult/ValidationList/ValidationInfo/Message");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Sends one address and one contact record together under [ContactDetails]. The active and
	 * default flags go out as the string "true" rather than "1". Unlike the address methods it
	 * returns "" instead of null when the request or parse fails, so callers can only test for
	 * "Success".
	 */
	public String updateContactDetails(Bundle data) {
		String response = "";

		MyHttpPost httpPost = new MyHttpPost("updateContactDetails");
		httpPost.setCacheEnabled(false);

		httpPost.addParam("[ContactDetails][CustomerAddress][CustomerId]", data.getString("CustomerId"));

		httpPost.addParam("[ContactDetails][CustomerAddress][AddressType]", data.getString("AddressType"));
		httpPost.addParam("[ContactDetails][CustomerAddress][CustomerAddressId]", data.getString("CustomerAddressId"));
		httpPost.addParam("[ContactDetails][CustomerAddress][ActiveFlag]", "true");

		httpPost.addParam("[ContactDetails][CustomerAddress][AddressLine1]", data.getString("AddressLine1"));
		httpPost.addParam("[ContactDetails][CustomerAddress][AddressLine2]", data.getString("AddressLine2"));

		httpPost.addParam("[ContactDetails][CustomerAddress][City]", data.getString("City"));
		httpPost.addParam("[ContactDetails][CustomerAddress][CountryId]", data.getString("CountryId"));
		httpPost.addParam("[ContactDetails][CustomerAddress][PostalCode]", data.getString("PostalCode"));
		httpPost.addParam("[ContactDetails][CustomerAddress][PostalDefaultFlag]", "true");
		httpPost.addParam("[ContactDetails][CustomerAddress][DeliveryDefaultFlag]", "true");

		httpPost.addParam("[ContactDetails][CustomerContact][CustomerContactId]", data.getString("CustomerContactId"));
		httpPost.addParam("[ContactDetails][CustomerContact][CellPhoneNumber]", data.getString("CellPhoneNumber"));
		httpPost.addParam("[ContactDetails][CustomerContact][ContactNumber]", data.getString("ContactNumber"));

		// Parameter order affects the body and the logged query but not the cache, because caching
		// is off for this call.
		httpPost.addCustomerId();

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				response = ACKNOWLEDGE_SUCCESS;
			} else {
				response = getValueFromElement(elmResponse, "./ResponseResult/ValidationList/ValidationInfo/Message");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;

	}

	/**
	 * The receiveOffers string is passed through unchanged; the result is true only when
	 * Acknowledge reads "Success".
	 */
	public boolean updateClubInformationDetails(String receiveOffers) {
		boolean success = false;

		MyHttpPost httpPost = new MyHttpPost("updateClubInformationDetails");
		httpPost.setCacheEnabled(false);
		httpPost.addCustomerId();
		httpPost.addParam("[ClubInformation][ReceiveSpecialOffers]", receiveOffers);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				success = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Returns the string "1" only when the reply's IsValidClubMember is "1", and "0" in every
	 * other case, including a failed request. No customer or session id is sent, so it works
	 * before login.
	 */
	public String validateMemberNumber(String memberNumber, String DOB, String surname) {
		// <IsValidClubMember>1</IsValidClubMember>
		String valid = "0";
		String strResponseXml = null;

		MyHttpPost httpPost = new MyHttpPost("validateClubMemberNumber");
		httpPost.setCacheEnabled(false);
		httpPost.addParam("[ValidateClubMember][DateOfBirth]", DOB);
		httpPost.addParam("[ValidateClubMember][MemberNumber]", memberNumber);
		httpPost.addParam("[ValidateClubMember][Surname]", surname);

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			// A relative path from the document selects its root element by name, so "response"
			// here finds the same node as "/response" elsewhere.
			Element elmResponse = (Element) xmlDoc.selectSingleNode("response");

			if (getValueFromElement(elmResponse, "IsValidClubMember").equals("1")) {
				valid = "1";
			}
		} catch (Exception e) {
			e.printStackTrace();
			valid = "0";
		}
		return valid;
	}

	/**
	 * Cached lookup: read the cache under the request key, fetch only when nothing valid is found,
	 * parse, then store. This request never receives data[nocache], whatever cacheEnabled is set
	 * to. Returns an empty list when there are no Special nodes and null when the reply cannot be
	 * parsed.
	 */
	public ArrayList<SpecialsGroup> getSpecials() {
		MyHttpPost httpPost = new MyHttpPost("getSpecialOffersMinimal");
		// The key is taken before anything but the default pairs exist, so all users with the same
		// language share one cached reply.
		String cacheKey = httpPost.getCacheKey();
		String strResponseXml = null;

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		ArrayList<SpecialsGroup> arrSpecialsGroup = new ArrayList<SpecialsGroup>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Iterator<?> iter = xmlDoc.selectNodes("/response/Specials/Special").iterator();

			while (iter.hasNext()) {
				Element elmSpecialsGroup = (Element) iter.next();
				SpecialsGroup specialsGroup = new SpecialsGroup();
				specialsGroup.detail = getValueFromElement(elmSpecialsGroup, "./SpecialText");
				specialsGroup.detailPrice = getValueFromElement(elmSpecialsGroup, "./Price");
				// The list reply carries no group image; img is set to "" so callers never see
				// null.
				specialsGroup.img = "";

				// Each Special's nested SpecialItem nodes become the group's arrSpecial entries,
				// in document order.
				Iterator<?> iterSpecial = elmSpecialsGroup.selectNodes("./SpecialItems/SpecialItem").iterator();
				while (iterSpecial.hasNext()) {
					Element elmSpecial = (Element) iterSpecial.next();
					SpecialsGroup.Special special = new SpecialsGroup.Special();
					special.id = getValueFromElement(elmSpecial, "ProductId");
					special.thumbTinyName = getValueFromElement(elmSpecial, "ThumbTinyName");
					special.thumbBigName = getValueFromElement(elmSpecial, "ThumbBigName");
					special.title = getValueFromElement(elmSpecial, "Title");
					special.productTypeId = getValueFromElement(elmSpecial, "ProductTypeId");
					special.memberPrice = getValueFromElement(elmSpecial, "MemberPrice");
					special.sellingPrice = getValueFromElement(elmSpecial, "SellingPrice");
					special.productRoleValue = getValueFromElement(elmSpecial, "RoleValue");
					special.roleValueIds = getValueFromElement(elmSpecial, "RoleValueIds");

					specialsGroup.arrSpecial.add(special);
				}

				arrSpecialsGroup.add(specialsGroup);
			}

			// Stored only after the whole reply parsed without an exception, so a broken reply is
			// not cached. This also runs when the XML came from the cache, adding another row for
			// the same key with a new expiry.
			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			arrSpecialsGroup = null;
		}

		return arrSpecialsGroup;
	}

	/**
	 * Returns value-to-text pairs in server order, skipping entries with a blank Value or Text. A
	 * repeated Value overwrites the text but keeps its first position, because LinkedHashMap does
	 * not reorder on re-insert. Returns null on a parse failure.
	 */
	public LinkedHashMap<String, String> getTitleList() {
		MyHttpPost httpPost = new MyHttpPost("getTitleList");
		// With cacheEnabled true this removes nothing and the key stays free of data[nocache].
		// With false the nocache pair is added, and readCache and writeCache are skipped anyway.
		httpPost.setCacheEnabled(cacheEnabled);

		String cacheKey = httpPost.getCacheKey();

		String strResponseXml = null;

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		LinkedHashMap<String, String> mapTitle = new LinkedHashMap<String, String>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List<?> list = xmlDoc.selectNodes("/response/LookupList/LookupDto");

			Iterator<?> iter = list.iterator();

			while (iter.hasNext()) {
				Element elmTitle = (Element) iter.next();
				String value = getValueFromElement(elmTitle, "./Value");
				String text = getValueFromElement(elmTitle, "./Text");
				if (value.equals("") || text.equals("")) {
					continue;
				}

				mapTitle.put(value, text);
			}

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mapTitle;
	}

	/**
	 * Default "1" keeps "Box" postcode entries in the result.
	 */
	public ArrayList<SuburbAndPostalCode> getSuburbAndPostalCodesListFull(String city) {
		return getSuburbAndPostalCodesListFull(city, "1");
	}

	/**
	 * Lists suburbs for the typed place name. Any allowPostal other than exactly "1", including
	 * null, drops entries whose PostcodeType is "Box". Returns null when the reply cannot be
	 * parsed.
	 */
	public ArrayList<SuburbAndPostalCode> getSuburbAndPostalCodesListFull(String city, String allowPostal) {
		boolean removePostal = "1".equals(allowPostal) ? false : true;

		MyHttpPost httpPost = new MyHttpPost("getSuburbAndPostalCodesList");
		// Shares endpoint and parameters with getSuburbAndPostalCodesList, so both methods read
		// and write the same cache key and can serve each other's cached XML.
		httpPost.addParam("[CompCode]", city);
		httpPost.addParam("[PostCode]", "");
		httpPost.setCacheEnabled(cacheEnabled);

		String cacheKey = httpPost.getCacheKey();

		String strResponseXml = null;

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		ArrayList<SuburbAndPostalCode> arrSuburbAndPostalCode = new ArrayList<SuburbAndPostalCode>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List<?> list = xmlDoc.selectNodes("/response/LookupList/AddressSuburbLookupDto");

			Iterator<?> iter = list.iterator();

			while (iter.hasNext()) {
				Element elmAddress = (Element) iter.next();
				SuburbAndPostalCode suburbAndPostalCode = new SuburbAndPostalCode();

				String postCodeType = getValueFromElement(elmAddress, "./PostcodeType");

				if (removePostal && "Box".equals(postCodeType)) {
					continue;
				}

				suburbAndPostalCode.suburb = getValueFromElement(elmAddress, "./Suburb");
				suburbAndPostalCode.city = getValueFromElement(elmAddress, "./City");
				suburbAndPostalCode.province = getValueFromElement(elmAddress, "./Province");
				suburbAndPostalCode.postcode = getValueFromElement(elmAddress, "./Postcode");

				// useCity is the server's City when it begins with the typed text
				// (case-sensitive), else the Suburb. Example: typing "Mid" with City "Midtown"
				// gives "Midtown"; with City "Eastvale" it gives the suburb name instead.
				suburbAndPostalCode.useCity = new StringBuilder(suburbAndPostalCode.city).toString();
				if (!suburbAndPostalCode.city.startsWith(city)) {
					suburbAndPostalCode.useCity = new StringBuilder(suburbAndPostalCode.suburb).toString();
				}

				arrSuburbAndPostalCode.add(suburbAndPostalCode);
			}

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			arrSuburbAndPostalCode = null;
		}

		return arrSuburbAndPostalCode;
	}

	/**
	 * Returns the Postcode of the first matching entry only. With no match the lookup on a null
	 * element yields "", not null; null is returned only when the reply cannot be parsed.
	 */
	public String getSuburbAndPostalCodesList(String city) {
		MyHttpPost httpPost = new MyHttpPost("getSuburbAndPostalCodesList");
		httpPost.addParam("[CompCode]", city);
		httpPost.addParam("[PostCode]", "");
		httpPost.setCacheEnabled(cacheEnabled);

		String cacheKey = httpPost.getCacheKey();

		String strResponseXml = null;

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		String postCode = null;

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element documentElement = (Element) xmlDoc.selectSingleNode("/response/LookupList/AddressSuburbLookupDto");
			postCode = getValueFromElement(documentElement, "./Postcode");

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return postCode;
	}

	/**
	 * Same parsing rules as getTitleList, over the same LookupList/LookupDto path: blank pairs are
	 * skipped and the first position of a repeated Value is kept.
	 */
	public LinkedHashMap<String, String> getCountryList() {
		MyHttpPost httpPost = new MyHttpPost("getCountryList");
		httpPost.setCacheEnabled(cacheEnabled);

		String cacheKey = httpPost.getCacheKey();

		String strResponseXml = null;

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		LinkedHashMap<String, String> mapCountry = new LinkedHashMap<String, String>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List<?> list = xmlDoc.selectNodes("/response/LookupList/LookupDto");

			Iterator<?> iter = list.iterator();

			while (iter.hasNext()) {
				Element elmCountry = (Element) iter.next();
				String value = getValueFromElement(elmCountry, "./Value");
				String text = getValueFromElement(elmCountry, "./Text");
				if (value.equals("") || text.equals("")) {
					continue;
				}

				mapCountry.put(value, text);
			}

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return mapCountry;

	}

	/**
	 * Uncached list of the customer's past orders, sent with the customer GUID only. An empty list
	 * means no AccountOrder nodes; null means the request or parse failed.
	 */
	public ArrayList<CompletedOrder> getCompletedOrders() {
		ArrayList<CompletedOrder> completedOrders = new ArrayList<CompletedOrder>();

		MyHttpPost httpPost = new MyHttpPost("getAllCustomerOrders");
		httpPost.addCustomerId();

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List<?> list = xmlDoc.selectNodes("/response/Orders/AccountOrder");

			Iterator<?> iter = list.iterator();
			while (iter.hasNext()) {
				Element elm = (Element) iter.next();
				CompletedOrder order = new CompletedOrder();
				order.id = getValueFromElement(elm, "./InventorySequenceNo");
				order.date = getValueFromElement(elm, "./TransactionDate");
				order.title = getValueFromElement(elm, "./InventoryDescription");
				order.amount = getValueFromElement(elm, "./Amount");
				order.orderStatus = getValueFromElement(elm, "./OrderStatus");
				order.dispatchMethod = getValueFromElement(elm, "./DispatchMethod");
				order.postageAmount = getValueFromElement(elm, "./PostageAmount");
				order.trackTrace = getValueFromElement(elm, "./TrackTrace");
				completedOrders.add(order);
			}

		} catch (Exception e) {
			e.printStackTrace();
			completedOrders = null;
		}
		return completedOrders;
	}

	/**
	 * Same contract as getCompletedOrders for pending orders; all fields stay as the server's raw
	 * strings.
	 */
	public ArrayList<PendingOrder> getPendingOrders() {
		ArrayList<PendingOrder> orders = new ArrayList<PendingOrder>();

		MyHttpPost httpPost = new MyHttpPost("getAllPendingOrders");
		httpPost.addCustomerId();

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List<?> list = xmlDoc.selectNodes("/response/PendingOrders/AccountPendingOrder");

			Iterator<?> iter = list.iterator();
			while (iter.hasNext()) {
				Element elm = (Element) iter.next();
				PendingOrder order = new PendingOrder();
				order.amount = getValueFromElement(elm, "./Amount");
				order.datePlaced = getValueFromElement(elm, "./DatePlaced");
				order.description = getValueFromElement(elm, "./ItemDescription");
				order.quantity = getValueFromElement(elm, "./ItemQuantity");
				order.status = getValueFromElement(elm, "./PendingStatus");
				orders.add(order);
			}

		} catch (Exception e) {
			e.printStackTrace();
			orders = null;
		}
		return orders;

	}

	/**
	 * Fetches the line items of one order, sent as InventorySeqNo and TransactionDate under the
	 * customer GUID; only description and amount are kept per line.
	 */
	public ArrayList<OrderItem> getOrderDetails(String invSeqNum, String date) {
		ArrayList<OrderItem> arrOrderItems = new ArrayList<OrderItem>();

		MyHttpPost httpPost = new MyHttpPost("getCustomerOrderDetail");
		httpPost.addCustomerId();
		httpPost.addParam("[InventorySeqNo]", invSeqNum);
		httpPost.addParam("[TransactionDate]", date);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List<?> list = xmlDoc.selectNodes("/response/OrderDetails/AccountOrderDetail");

			Iterator<?> iter = list.iterator();
			while (iter.hasNext()) {
				Element elmDetail = (Element) iter.next();
				OrderItem orderItem = new OrderItem();
				orderItem.title = getValueFromElement(elmDetail, "./ItemDescription");
				orderItem.amount = getValueFromElement(elmDetail, "./Amount");

				arrOrderItems.add(orderItem);
			}

		} catch (Exception e) {
			e.printStackTrace();
			arrOrderItems = null;
		}

		return arrOrderItems;
	}

	/**
	 * The server's Description is stored in Transaction.paymentType; amounts and balances stay as
	 * raw strings.
	 */
	public ArrayList<Transaction> getTransactionHistory() {
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();

		MyHttpPost httpPost = new MyHttpPost("getAllCustomerTransactions");
		httpPost.addCustomerId();

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List<?> list = xmlDoc.selectNodes("/response/Transactions/AccountTransaction");

			Iterator<?> iter = list.iterator();
			while (iter.hasNext()) {
				Element elm = (Element) iter.next();
				Transaction trans = new Transaction();
				trans.date = getValueFromElement(elm, "./TransactionDate");
				trans.paymentType = getValueFromElement(elm, "./Description");
				trans.amount = getValueFromElement(elm, "./Amount");
				trans.accountBalance = getValueFromElement(elm, "./Balance");
				transactions.add(trans);
			}

		} catch (Exception e) {
			e.printStackTrace();
			transactions = null;
		}

		return transactions;

	}

	/**
	 * Always fetched fresh with the customer GUID. A reply with no AccountInfo node still yields
	 * an Account whose fields are all "". Null comes only from a failed request or an unparsable
	 * reply. warningMessage is always set to "".
	 */
	public Account getAccountInfo() {
		Account account = new Account();
		String strResponseXml = null;

		MyHttpPost httpPost = new MyHttpPost("getCustomerAccountInfo");
		httpPost.setCacheEnabled(false);
		httpPost.addCustomerId();

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

			Element elmAccountInfo = (Element) xmlDoc.selectSingleNode("response/AccountInfo");

			account.memberName = getValueFromElement(elmAccountInfo, "MemberName");
			account.memberNumber = getValueFromElement(elmAccountInfo, "MemberNumber");
			account.amountDue = getValueFromElement(elmAccountInfo, "AmountDue");
			account.amountDueNow = getValueFromElement(elmAccountInfo, "PaymentNowDue");
			account.overDueDays = getValueFromElement(elmAccountInfo, "OverDueDays");
			account.warningMessage = "";

		} catch (Exception e) {
			e.printStackTrace();
			account = null;
		}

		return account;
	}

	public boolean payAccount(String amount, String paymentType) {
		return true;
	}

	/**
	 * Page index "0" is the first page.
	 */
	public Library getLibrary() {
		return getLibrary("0");
	}

	/**
	 * Requests one page of 20 library items. The paging flags and counts are copied as the
	 * server's strings, so callers compare them as text.
	 */
	public Library getLibrary(String pageIndex) {
		Library library = new Library();
		MyHttpPost httpPost = new MyHttpPost("getCustomerLibraryItemsPaged");

		httpPost.addParam("[PageIndex]", pageIndex);
		httpPost.addParam("[PageSize]", "20");
		httpPost.addCustomerId();
		httpPost.setCacheEnabled(false);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

			Element elmLibrary = (Element) xmlDoc.selectSingleNode("/response");
			library.totalCount = getValueFromElement(elmLibrary, "./TotalCount");
			library.totalPages = getValueFromElement(elmLibrary, "./TotalPages");
			library.hasNextPage = getValueFromElement(elmLibrary, "./HasNextPage");
			library.hasPreviousPage = getValueFromElement(elmLibrary, "./HasPreviousPage");

			List<?> list = xmlDoc.selectNodes("/response/LibraryItems/LibraryItem");

			Iterator<?> iter = list.iterator();
			while (iter.hasNext()) {
				Element elm = (Element) iter.next();
				LibraryItem libraryItem = new LibraryItem();
				libraryItem.image = getValueFromElement(elm, "./ThumbTinyName");
				libraryItem.orderDate = getValueFromElement(elm, "./OrderDate");
				libraryItem.format = getValueFromElement(elm, "./Format");
				libraryItem.roleValue = getValueFromElement(elm, "./RoleValue");
				libraryItem.purchasePrice = getValueFromElement(elm, "./PurchasePrice");
				libraryItem.title = getValueFromElement(elm, "./Title");
				libraryItem.productTypeId = getValueFromElement(elm, "./ProductTypeId");
				libraryItem.downloadUrl = getValueFromElement(elm, "./DownloadUrl");
				library.arrLibraryItem.add(libraryItem);
			}

		} catch (Exception e) {
			e.printStackTrace();
			library = null;
		}

		return library;
	}

	public LinkedHashMap<String, String> getFAQ() {
		// Questions and answers are paired by position, so the answers array must be at least as
		// long as the questions array or the loop throws. A repeated question keeps only its last
		// answer.
		String[] questions = mContext.getResources().getStringArray(R.array.array_faq_questions);
		String[] answers = mContext.getResources().getStringArray(R.array.array_faq_answers);
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

		for (int i = 0; i < questions.length; i++) {
			map.put(questions[i], answers[i]);
		}

		return map;
	}

	/**
	 * Returns key-to-label pairs in resource order; the keys array must be at least as long as the
	 * labels array.
	 */
	public LinkedHashMap<String, String> getLanguageList() {
		String[] languages = mContext.getResources().getStringArray(R.array.array_language);
		String[] languageKeys = mContext.getResources().getStringArray(R.array.array_language_keys);

		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < languages.length; i++) {
			map.put(languageKeys[i], languages[i]);
		}
		return map;
	}

	/**
	 * Same pairing rule as getLanguageList, over the payment option resources.
	 */
	public LinkedHashMap<String, String> getPaymentTypeList() {
		String[] options = mContext.getResources().getStringArray(R.array.array_payment_options);
		String[] optionKeys = mContext.getResources().getStringArray(R.array.array_payment_options_keys);

		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < options.length; i++) {
			map.put(optionKeys[i], options[i]);
		}

		return map;
	}

	/**
	 * Cached like getSpecials, with a fixed club name sent. Every child is read with
	 * selectSingleNode(...).getText(), so one gift missing any field throws and the whole result
	 * becomes null rather than a partial list.
	 */
	public ArrayList<FreeGift> getFreeGifts() {
		ArrayList<FreeGift> freeGifts = new ArrayList<FreeGift>();

		MyHttpPost httpPost = new MyHttpPost("getRecruiterGifts");
		httpPost.setCacheEnabled(cacheEnabled);
		httpPost.addParam("[Club]", "Talrozo");

		String strResponseXml = null;
		String cacheKey = httpPost.getCacheKey();

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		try {

			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

			List<?> listFreeGiftItem = xmlDoc.selectNodes("//*/RecruiterGift");

			Iterator<?> iter = listFreeGiftItem.iterator();

			while (iter.hasNext()) {
				FreeGift item = new FreeGift();
				Element elmItem = (Element) iter.next();
				// Boolean.parseBoolean gives true only for "true" in any letter case; "1" or any
				// other text gives false.
				item.isSelected = Boolean.parseBoolean(elmItem.selectSingleNode("IsSelected").getText());
				item.productId = elmItem.selectSingleNode("ProductId").getText();
				item.productTypeId = elmItem.selectSingleNode("ProductTypeId").getText();
				item.giftValue = BaseActivity.formatPrice(elmItem.selectSingleNode("RecruiterGiftValue").getText());
				item.thumbBigName = elmItem.selectSingleNode("ThumbBigName").getText();
				item.title = elmItem.selectSingleNode("Title").getText();

				freeGifts.add(item);
			}

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}

		} catch (Exception e) {
			e.printStackTrace();
			freeGifts = null;
		}

		return freeGifts;
	}

	/**
	 * Turns every node into a Product through parseProduct, keeping document order; an empty node
	 * list gives an empty result.
	 */
	private ArrayList<Product> parseProductList(List prodList) {
		ArrayList<Product> products = new ArrayList<Product>();
		Iterator<?> prodIter = prodList.iterator();
		while (prodIter.hasNext()) {
			Element elmProd = (Element) prodIter.next();
			Product prod = parseProduct(elmProd);
			products.add(prod);
		}
		return products;
	}

	public ArrayList<Product> getRecruiterProducts() {
		ArrayList<Product> products = new ArrayList<Product>();

		MyHttpPost httpPost = new MyHttpPost("getRecruiterProducts");
		httpPost.setCacheEnabled(cacheEnabled);
		httpPost.addParam("[Club]", "Talrozo");

		String strResponseXml = null;
		String cacheKey = httpPost.getCacheKey();

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

			List prodList = xmlDoc.selectNodes("//*/RecruiterProduct");

			products = parseProductList(prodList);

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return products;

	}

	/**
	 * Reads "customer", "freeGiftId" and "products" from the bundle. The join flow is used only
	 * when both of the last two are present.
	 */
	public String registerCustomer(Bundle bundle) {
		Customer customer = (Customer) bundle.getSerializable("customer");
		String freeGiftId = bundle.getString("freeGiftId");
		String[] products = bundle.getStringArray("products");
		return registerCustomer(customer, freeGiftId, products);
	}

	/**
	 * Plain registration with no gift or products; the outcome string is discarded.
	 */
	public void registerCustomer(Customer cust) {
		registerCustomer(cust, null, null);
	}

	/**
	 * Sends the customer's registration fields to joinCustomer when a gift id and product ids are
	 * both given, else to registerCustomer. Returns "Success", the first validation message found
	 * anywhere in the reply, or "Failure" for a failed request, an unparsable reply or a blank
	 * message.
	 */
	public String registerCustomer(Customer cust, String freeGiftId, String[] products) {
		boolean isJoin = false;
		if (freeGiftId != null && products != null) {
			isJoin = true;
		}

		MyHttpPost httpPost = null;

		if (isJoin) {
			httpPost = new MyHttpPost("joinCustomer");
		} else {
			httpPost = new MyHttpPost("registerCustomer");
		}

		httpPost.setCacheEnabled(false);

		// Both password fields contain "Password" in their names, so getQuery masks them in the
		// request log.
		httpPost.addParam("[Customer][ConfirmPassword]", cust.password);

		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][ActiveFlag]", "true");
		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][AddressLine1]", cust.customerAddressLineOne);

		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][AddressLine2]", cust.customerAddressLineTwo);
		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][AddressType]", "Postal");
		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][City]", cust.customerAddressCity);

		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][CountryId]", cust.customerAddressCountryId);
		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][DeliveryDefaultFlag]", "true");
		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][PostalCode]", cust.customerAddressPostalCode);

		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][PostalDefaultFlag]", "true");
		httpPost.addParam("[Customer][CustomerContacts][CustomerRegistrationContact][CellPhoneNumber]", cust.contactCell);

		httpPost.addParam("[Customer][CustomerContacts][CustomerRegistrationContact][ContactNumber]", cust.contactDay);
		httpPost.addParam("[Customer][DateOfBirth]", cust.dateOfBirth);
		httpPost.addParam("[Customer][EmailAddress]", cust.emailAddress);
		httpPost.addParam("[Customer][FirstName]", cust.firstName);
		httpPost.addParam("[Customer][IdentityNumber]", cust.identityNumber);

		httpPost.addParam("[Customer][LanguageId]", cust.languageId);
		// MemberNumber is sent only when it has non-blank content; otherwise the key is left out
		// entirely.
		if (!(cust.memberNumber == null || cust.memberNumber.trim().equals("")))
			httpPost.addParam("[Customer][MemberNumber]", cust.memberNumber);

		httpPost.addParam("[Customer][NationalityId]", cust.nationalityId);
		httpPost.addParam("[Customer][OptOut]", cust.optOut);
		httpPost.addParam("[Customer][Password]", cust.password);

		httpPost.addParam("[Customer][Surname]", cust.surname);
		httpPost.addParam("[Customer][TOCFlag]", cust.tOCFlag);
		httpPost.addParam("[Customer][TitleId]", cust.titleId);

		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][ActiveFlag]", "true");
		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][AddressLine1]", cust.customerAddressLineOne);
		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][AddressLine2]", cust.customerAddressLineTwo);

		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][AddressType]", cust.customerAddressType);
		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][City]", cust.customerAddressCity);
		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][CountryId]", cust.customerAddressCountryId);

		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][DeliveryDefaultFlag]", "true");
		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][PostalCode]", cust.customerAddressPostalCode);

		httpPost.addParam("[Customer][CustomerAddresses][CustomerRegistrationAddress][PostalDefaultFlag]", "true");
		httpPost.addParam("[Customer][CustomerContacts][CustomerRegistrationContact][CellPhoneNumber]", cust.contactCell);
		httpPost.addParam("[Customer][CustomerContacts][CustomerRegistrationContact][ContactNumber]", cust.contactDay);

		if (isJoin) {

			httpPost.addParam("[FreeGiftProductId]", freeGiftId);

			// Product ids become indexed keys: {"11", "12"} adds
			// data[RecruiterProductIds][int][0]=11 and data[RecruiterProductIds][int][1]=12.
			for (int i = 0; i < products.length; i++) {
				String arrayKey = "[RecruiterProductIds][int][" + i + "]";
				httpPost.addParam(arrayKey, products[i]);
			}

		}

		String strResponseXml = httpPost.execute();

		String response = "Failure";
		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

			String acknowledge = getValueFromElement((Element) xmlDoc.selectSingleNode("response"), "Acknowledge");

			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				response = "Success";
			} else {
				// On failure the first ValidationInfo anywhere in the document supplies the
				// message text.
				response = getValueFromElement((Element) xmlDoc.selectSingleNode("//*/ValidationList/ValidationInfo"), "Message");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return "Failure";
		}

		if (response.trim().equals("")) {
			response = "Failure";
		}

		return response;
	}

	/**
	 * Same reply contract as registerCustomer: "Success", the first validation message, or
	 * "Failure" when the request fails or no message is present.
	 */
	public String forgotPassword(String email) {
		MyHttpPost httpPost = new MyHttpPost("forgotPassword");
		httpPost.setCacheEnabled(false);

		httpPost.addParam("[ForgotPasswordDto][Email]", email);

		String strResponseXml = httpPost.execute();

		String response = "Failure";

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

			String acknowledge = getValueFromElement((Element) xmlDoc.selectSingleNode("response"), "Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				response = "Success";
			} else {
				response = getValueFromElement((Element) xmlDoc.selectSingleNode("//*/ValidationList/ValidationInfo"), "Message");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return "Failure";
		}

		if (response.trim().equals("")) {
			response = "Failure";
		}

		return response;
	}

	/**
	 * Builds a Customer from the profile under the customer GUID. Scalar fields are read
	 * leniently, so missing tags become "". A reply without a Customer node still returns null,
	 * because elmProfile.selectNodes then throws. The contact fields come from the first
	 * CustomerContact ([1] is 1-based in XPath).
	 */
	public Customer getCustomerByGuid() {
		MyHttpPost httpPost = new MyHttpPost("getCustomerByGuid");
		httpPost.setCacheEnabled(false);
		httpPost.addCustomerId();

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		Customer customer = new Customer();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

			Element elmProfile = (Element) xmlDoc.selectSingleNode("/response/Customer");

			customer.active = getValueFromElement(elmProfile, "./Active");
			customer.activeFlag = getValueFromElement(elmProfile, "./ActiveFlag");
			customer.baskets = getValueFromElement(elmProfile, "./Baskets");
			customer.clubId = getValueFromElement(elmProfile, "./ClubId");
			customer.clubMemberIndicator = getValueFromElement(elmProfile, "./ClubMemberIndicator");
			customer.communicationLanguageId = getValueFromElement(elmProfile, "./CommunicationLanguageId");
			customer.createTimeStamp = getValueFromElement(elmProfile, "./CreateTimeStamp");
			customer.customerGuid = getValueFromElement(elmProfile, "./CustomerGuid");
			customer.customerId = getValueFromElement(elmProfile, "./CustomerId");
			customer.customerOrders = getValueFromElement(elmProfile, "./CustomerOrders");
			customer.dateOfBirth = getValueFromElement(elmProfile, "./DateOfBirth");
			customer.emailAddress = getValueFromElement(elmProfile, "./EmailAddress");
			customer.firstName = getValueFromElement(elmProfile, "./FirstName");
			customer.genderId = getValueFromElement(elmProfile, "./GenderId");
			customer.hermesCustomerNumber = getValueFromElement(elmProfile, "./HermesCustomerNumber");
			customer.identityNumber = getValueFromElement(elmProfile, "./IdentityNumber");
			customer.initials = getValueFromElement(elmProfile, "./Initials");
			customer.inputHermesCustomerNumber = getValueFromElement(elmProfile, "./InputHermesCustomerNumber");
			customer.languageId = getValueFromElement(elmProfile, "./LanguageId");
			customer.lastActivityDate = getValueFromElement(elmProfile, "./LastActivityDate");
			customer.lastLoginDate = getValueFromElement(elmProfile, "./LastLoginDate");
			customer.memberNumber = getValueFromElement(elmProfile, "./MemberNumber");
			customer.memberStatusId = getValueFromElement(elmProfile, "./MemberStatusId");
			customer.nationalityId = getValueFromElement(elmProfile, "./NationalityId");
			customer.newsLetterFlag = getValueFromElement(elmProfile, "./NewsLetterFlag");
			customer.optOut = getValueFromElement(elmProfile, "./OptOut");
			customer.promotionId = getValueFromElement(elmProfile, "./PromotionId");
			customer.surname = getValueFromElement(elmProfile, "./Surname");
			customer.tOCFlag = getValueFromElement(elmProfile, "./TOCFlag");
			customer.terminationDate = getValueFromElement(elmProfile, "./TerminationDate");
			customer.titleId = getValueFromElement(elmProfile, "./TitleId");
			customer.updateTimeStamp = getValueFromElement(elmProfile, "./UpdateTimeStamp");

			customer.contactCell = getValueFromElement(elmProfile, "./CustomerContacts/CustomerContact[1]/CellPhoneNumber");
			customer.contactDay = getValueFromElement(elmProfile, "./CustomerContacts/CustomerContact[1]/ContactNumber");
			customer.customerContactId = getValueFromElement(elmProfile, "./CustomerContacts/CustomerContact[1]/CustomerContactId");

			// need to find the default address, and fallback to the first address if none is default
			boolean foundGoodAddress = false;

			List<?> list = elmProfile.selectNodes("./CustomerAddresses/CustomerAddress");
			Iterator<?> iter = list.iterator();
			while (iter.hasNext()) {
				Element elmAddress = (Element) iter.next();
				boolean activeFlag = "1".equals(getValueFromElement(elmAddress, "./ActiveFlag"));
				boolean deliveryDefaultFlag = "1".equals(getValueFromElement(elmAddress, "./DeliveryDefaultFlag"));
				boolean postalDefaultFlag = "1".equals(getValueFromElement(elmAddress, "./PostalDefaultFlag"));
				if (activeFlag && postalDefaultFlag) {
					foundGoodAddress = true;
					customer.customerAddressId = getValueFromElement(elmAddress, "./CustomerAddressId");
					customer.customerAddressLineOne = getValueFromElement(elmAddress, "./AddressLine1");
					customer.customerAddressLineTwo = getValueFromElement(elmAddress, "./AddressLine2");
					customer.customerAddressPostalCode = getValueFromElement(elmAddress, "./PostalCode");
					customer.customerAddressCountryId = getValueFromElement(elmAddress, "./CountryId");
					customer.customerAddressCity = getValueFromElement(elmAddress, "./City");
					customer.customerAddressType = getValueFromElement(elmAddress, "./AddressType");
					customer.customerAddressTypeId = getValueFromElement(elmAddress, "./AddressTypeId");
					break;
				}
			}
			if (!foundGoodAddress) {
				iter = list.iterator();
				while (iter.hasNext()) {
					Element elmAddress = (Element) iter.next();
					boolean activeFlag = "1".equals(getValueFromElement(elmAddress, "./ActiveFlag"));
					boolean deliveryDefaultFlag = "1".equals(getValueFromElement(elmAddress, "./DeliveryDefaultFlag"));
					boolean postalDefaultFlag = "1".equals(getValueFromElement(elmAddress, "./PostalDefaultFlag"));
					if (activeFlag && deliveryDefaultFlag) {
						foundGoodAddress = true;
						customer.customerAddressId = getValueFromElement(elmAddress, "./CustomerAddressId");
						customer.customerAddressLineOne = getValueFromElement(elmAddress, "./AddressLine1");
						customer.customerAddressLineTwo = getValueFromElement(elmAddress, "./AddressLine2");
						customer.customerAddressPostalCode = getValueFromElement(elmAddress, "./PostalCode");
						customer.customerAddressCountryId = getValueFromElement(elmAddress, "./CountryId");
						customer.customerAddressCity = getValueFromElement(elmAddress, "./City");
						customer.customerAddressType = getValueFromElement(elmAddress, "./AddressType");
						customer.customerAddressTypeId = getValueFromElement(elmAddress, "./AddressTypeId");
						break;
					}
				}
			}
			if (!foundGoodAddress) {
				iter = list.iterator();
				while (iter.hasNext()) {
					Element elmAddress = (Element) iter.next();
					boolean activeFlag = "1".equals(getValueFromElement(elmAddress, "./ActiveFlag"));
					boolean deliveryDefaultFlag = "1".equals(getValueFromElement(elmAddress, "./DeliveryDefaultFlag"));
					boolean postalDefaultFlag = "1".equals(getValueFromElement(elmAddress, "./PostalDefaultFlag"));
					if (activeFlag) {
						foundGoodAddress = true;
						customer.customerAddressId = getValueFromElement(elmAddress, "./CustomerAddressId");
						customer.customerAddressLineOne = getValueFromElement(elmAddress, "./AddressLine1");
						customer.customerAddressLineTwo = getValueFromElement(elmAddress, "./AddressLine2");
						customer.customerAddressPostalCode = getValueFromElement(elmAddress, "./PostalCode");
						customer.customerAddressCountryId = getValueFromElement(elmAddress, "./CountryId");
						customer.customerAddressCity = getValueFromElement(elmAddress, "./City");
						customer.customerAddressType = getValueFromElement(elmAddress, "./AddressType");
						customer.customerAddressTypeId = getValueFromElement(elmAddress, "./AddressTypeId");
						break;
					}
				}
			}
			// No address was active, or there are none at all; the first CustomerAddress is used,
			// and with no addresses every field becomes "".
			if (!foundGoodAddress) {
				customer.customerAddressId = getValueFromElement(elmProfile, "./CustomerAddresses/CustomerAddress[1]/CustomerAddressId");
				customer.customerAddressLineOne = getValueFromElement(elmProfile, "./CustomerAddresses/CustomerAddress[1]/AddressLine1");
				customer.customerAddressLineTwo = getValueFromElement(elmProfile, "./CustomerAddresses/CustomerAddress[1]/AddressLine2");
				customer.customerAddressPostalCode = getValueFromElement(elmProfile, "./CustomerAddresses/CustomerAddress[1]/PostalCode");
				customer.customerAddressCountryId = getValueFromElement(elmProfile, "./CustomerAddresses/CustomerAddress[1]/CountryId");
				customer.customerAddressCity = getValueFromElement(elmProfile, "./CustomerAddresses/CustomerAddress[1]/City");
				customer.customerAddressType = getValueFromElement(elmProfile, "./CustomerAddresses/CustomerAddress[1]/AddressType");
				customer.customerAddressTypeId = getValueFromElement(elmProfile, "./CustomerAddresses/CustomerAddress[1]/AddressTypeId");
			}

		} catch (Exception e) {
			e.printStackTrace();
			customer = null;
		}

		return customer;
	}

	public DeliveryAddress getLastDeliveryAddressUsed() {
		MyHttpPost httpPost = new MyHttpPost("getLastDeliveryAddressUsed");
		httpPost.addCustomerId();
		httpPost.setCacheEnabled(cacheEnabled);

		String cacheKey = httpPost.getCacheKey();
		String strResponseXml = null;

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	/**
	 * Returns the default delivery address first, marked lastUsedAddress, followed by every
	 * address in the customer list with that flag false. Null means the request or parse failed.
	 */
	public ArrayList<DeliveryAddress> getCustomerAddresses() {
		MyHttpPost httpPost = new MyHttpPost("getCustomerAddresses");
		httpPost.addCustomerId();
		httpPost.setCacheEnabled(false);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		ArrayList<DeliveryAddress> arrDeliveryAddress = new ArrayList<DeliveryAddress>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmDeliveryAddress;
			DeliveryAddress deliveryAddress;

			elmDeliveryAddress = (Element) xmlDoc.selectSingleNode("/response/DefaultDeliveryAddress");

			deliveryAddress = new DeliveryAddress();

			deliveryAddress.activeFlag = getValueFromElement(elmDeliveryAddress, "./ActiveFlag");
			deliveryAddress.addressLine1 = getValueFromElement(elmDeliveryAddress, "./AddressLine1");
			deliveryAddress.addressLine2 = getValueFromElement(elmDeliveryAddress, "./AddressLine2");
			deliveryAddress.addressType = getValueFromElement(elmDeliveryAddress, "./AddressType");
			deliveryAddress.addressTypeId = getValueFromElement(elmDeliveryAddress, "./AddressTypeId");
			deliveryAddress.city = getValueFromElement(elmDeliveryAddress, "./City");
			deliveryAddress.countryId = getValueFromElement(elmDeliveryAddress, "./CountryId");
			deliveryAddress.customerAddressId = getValueFromElement(elmDeliveryAddress, "./CustomerAddressId");
			deliveryAddress.deliveryDefaultFlag = getValueFromElement(elmDeliveryAddress, "./DeliveryDefaultFlag");
			deliveryAddress.postalCode = getValueFromElement(elmDeliveryAddress, "./PostalCode");
			deliveryAddress.postalDefaultFlag = getValueFromElement(elmDeliveryAddress, "./PostalDefaultFlag");

			deliveryAddress.lastUsedAddress = true;
			// The default entry is kept only when its country, address type and first line are all
			// present; a blank default is left out rather than shown as an empty row.
			if ("".equals(deliveryAddress.countryId) || "".equals(deliveryAddress.addressTypeId) || "".equals(deliveryAddress.addressLine1)) {

			} else {
				arrDeliveryAddress.add(deliveryAddress);
			}

			List<?> list = xmlDoc.selectNodes("/response/CustomerAddressList/CustomerAddress");
			Iterator<?> iter = list.iterator();

			while (iter.hasNext()) {
				Element elmDeliveryAddress1 = (Element) iter.next();
				DeliveryAddress deliveryAddress1 = new DeliveryAddress();

				deliveryAddress1.activeFlag = getValueFromElement(elmDeliveryAddress1, "./ActiveFlag");
				deliveryAddress1.addressLine1 = getValueFromElement(elmDeliveryAddress1, "./AddressLine1");
				deliveryAddress1.addressLine2 = getValueFromElement(elmDeliveryAddress1, "./AddressLine2");
				deliveryAddress1.addressType = getValueFromElement(elmDeliveryAddress1, "./AddressType");
				deliveryAddress1.addressTypeId = getValueFromElement(elmDeliveryAddress1, "./AddressTypeId");
				deliveryAddress1.city = getValueFromElement(elmDeliveryAddress1, "./City");
				deliveryAddress1.countryId = getValueFromElement(elmDeliveryAddress1, "./CountryId");
				deliveryAddress1.customerAddressId = getValueFromElement(elmDeliveryAddress1, "./CustomerAddressId");
				deliveryAddress1.deliveryDefaultFlag = getValueFromElement(elmDeliveryAddress1, "./DeliveryDefaultFlag");
				deliveryAddress1.postalCode = getValueFromElement(elmDeliveryAddress1, "./PostalCode");
				deliveryAddress1.postalDefaultFlag = getValueFromElement(elmDeliveryAddress1, "./PostalDefaultFlag");

				deliveryAddress1.lastUsedAddress = false;

				arrDeliveryAddress.add(deliveryAddress1);

			}

		} catch (Exception e) {
			e.printStackTrace();
			arrDeliveryAddress = null;
		}

		return arrDeliveryAddress;

	}

	/**
	 * Turns nearby store locations for a postcode and town into DeliveryAddress entries. Each
	 * entry is a delivery-type, active address in the app's country, with id "0" and both default
	 * flags "0", so it carries no saved-address identity.
	 */
	public ArrayList<DeliveryAddress> getClosestPostnetStores(String postalCode, String city) {
		MyHttpPost httpPost = new MyHttpPost("getClosestPostnetStores");
		httpPost.addParam("[PostCode]", postalCode);
		httpPost.addParam("[Town]", city);
		httpPost.setCacheEnabled(cacheEnabled);

		String cacheKey = httpPost.getCacheKey();
		String strResponseXml = null;

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		ArrayList<DeliveryAddress> arrDeliveryAddress = new ArrayList<DeliveryAddress>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmDeliveryAddress;
			DeliveryAddress deliveryAddress;

			List<?> list = xmlDoc.selectNodes("/response/ClosestPostnetStores/PostnetClosestStore");
			Iterator<?> iter = list.iterator();

			while (iter.hasNext()) {
				elmDeliveryAddress = (Element) iter.next();
				deliveryAddress = new DeliveryAddress();

				deliveryAddress.addressLine1 = getValueFromElement(elmDeliveryAddress, "Address1");
				deliveryAddress.addressLine2 = getValueFromElement(elmDeliveryAddress, "Address2");
				deliveryAddress.postalCode = getValueFromElement(elmDeliveryAddress, "PostalCode");
				deliveryAddress.city = getValueFromElement(elmDeliveryAddress, "Town");

				deliveryAddress.addressType = DeliveryAddress.TYPE_DELIVERY;
				deliveryAddress.addressTypeId = DeliveryAddress.TYPE_DELIVERY_ID; // delivery address
				deliveryAddress.countryId = LBApplication.COUNTRY_ID;
				deliveryAddress.activeFlag = "1";
				deliveryAddress.customerAddressId = "0";
				deliveryAddress.deliveryDefaultFlag = "0";
				deliveryAddress.postalDefaultFlag = "0";

				deliveryAddress.lastUsedAddress = false;

				arrDeliveryAddress.add(deliveryAddress);
			}

		} catch (Exception e) {
			e.printStackTrace();
			arrDeliveryAddress = null;
		}

		return arrDeliveryAddress;
	}

	/**
	 * Uses the app's configured country.
	 */
	public ArrayList<ShippingMethod> getShippingMethodList(String isClubMember) {
		return getShippingMethodList(isClubMember, LBApplication.COUNTRY_ID);
	}

	/**
	 * Sends the country, the app's club number and the customer GUID, and maps each nested
	 * ShippingCost node to a ShippingMethod. No cache read happens before the request.
	 * dispatchTypeCode and dispatchAttributeId are left unset by this parser.
	 */
	public ArrayList<ShippingMethod> getShippingMethodList(String isClubMember, String countryId) {
		MyHttpPost httpPost = new MyHttpPost("getShippingCost");
		httpPost.addParam("[CountryCode]", countryId);
		httpPost.addParam("[ClubNumber]", LBApplication.CLUB_NUMBER);
		httpPost.addCustomerId();
		httpPost.setCacheEnabled(cacheEnabled);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		ArrayList<ShippingMethod> arrShippingMethod = new ArrayList<ShippingMethod>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List<?> list = xmlDoc.selectNodes("/response/ShippingCost/ShippingCost");

			Iterator<?> iter = list.iterator();

			while (iter.hasNext()) {
				Element elmShippingMethod = (Element) iter.next();
				ShippingMethod shippingMethod = new ShippingMethod();

				shippingMethod.dispatchType = getValueFromElement(elmShippingMethod, "./ShippingType");
				shippingMethod.dispatchTypeId = getValueFromElement(elmShippingMethod, "./ShippingTypeId");
				shippingMethod.dispatchAddress = getValueFromElement(elmShippingMethod, "./Address");
				shippingMethod.dispatchCost = getValueFromElement(elmShippingMethod, "./ShippingCost");
				shippingMethod.dispatchDuration = getValueFromElement(elmShippingMethod, "./Duration");

				arrShippingMethod.add(shippingMethod);

			}
		} catch (Exception e) {
			e.printStackTrace();
			arrShippingMethod = null;
		}

		return arrShippingMethod;

	}

	/**
	 * Reads the shipping methods from a separate endpoint, with the membership flag taken from
	 * LBApplication.isMember. Only the first DispatchTypeAttribute of each type supplies address,
	 * cost and duration; without one those fields become "".
	 */
	public ArrayList<ShippingMethod> getShippingMethodListOld(String isClubMember) {
		MyHttpPost httpPost = new MyHttpPost("getShippingMethodList");
		httpPost.addParam("[CountryId]", LBApplication.COUNTRY_ID);
		httpPost.addParam("[IsClubMember]", LBApplication.isMember ? "1" : "0");
		httpPost.setCacheEnabled(cacheEnabled);

		String strResponseXml = null;
		String cacheKey = httpPost.getCacheKey();

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		ArrayList<ShippingMethod> arrShippingMethod = new ArrayList<ShippingMethod>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List<?> list = xmlDoc.selectNodes("/response/ShippingMethods/DispatchType");

			Iterator<?> iter = list.iterator();

			while (iter.hasNext()) {
				Element elmShippingMethod = (Element) iter.next();
				ShippingMethod shippingMethod = new ShippingMethod();

				shippingMethod.dispatchType = getValueFromElement(elmShippingMethod, "./DispatchType");
				shippingMethod.dispatchTypeCode = getValueFromElement(elmShippingMethod, "./DispatchTypeCode");
				shippingMethod.dispatchTypeId = getValueFromElement(elmShippingMethod, "./DispatchTypeId");

				Element elmDispatchTypeAttribute = (Element) elmShippingMethod.selectSingleNode("./DispatchTypeAttributes/DispatchTypeAttribute");

				shippingMethod.dispatchAddress = getValueFromElement(elmDispatchTypeAttribute, "./DispatchAddress");
				shippingMethod.dispatchAttributeId = getValueFromElement(elmDispatchTypeAttribute, "./DispatchAttributeId");
				shippingMethod.dispatchCost = getValueFromElement(elmDispatchTypeAttribute, "./DispatchCost");
				shippingMethod.dispatchDuration = getValueFromElement(elmDispatchTypeAttribute, "./DispatchDuration");

				arrShippingMethod.add(shippingMethod);

			}

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			arrShippingMethod = null;
		}

		return arrShippingMethod;
	}

	/**
	 * Looks up the result of a payment by reference and type. It returns the server's success and
	 * display-message strings as-is ("" when missing), or null when the request or parse fails.
	 */
	public Payment doGetTransaction(String transactionType, String payUReference) {
		Payment paymentResult = new Payment();

		MyHttpPost httpPost = new MyHttpPost("doGetTransaction");
		httpPost.setCacheEnabled(false);

		httpPost.addCustomerId();
		httpPost.addParam("[PayUReference]", payUReference);
		httpPost.addParam("[TransactionType]", transactionType);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			paymentResult.success = (getValueFromElement(elmResponse, "./GetTransactionResponseContent/SuccessfulField"));
			paymentResult.displayMessage = (getValueFromElement(elmResponse, "./GetTransactionResponseContent/DisplayMessageField"));

		} catch (Exception e) {
			e.printStackTrace();
			paymentResult = null;
		}

		return paymentResult;

	}

	/**
	 * Starts a payment and returns the redirect URL and references the app needs to open the
	 * payment page. Validation failures return null before any request is sent. The response must
	 * report HasErrors "0", or the method also returns null.
	 */
	public Payment doSetTransaction(Bundle bundle) {
		Payment payment = new Payment();

		MyHttpPost httpPost = new MyHttpPost("doSetTransaction");
		httpPost.setCacheEnabled(false);

		httpPost.addCustomerId();

		String transactionType = bundle.getString("transactionType");
		if (!(TRANSACTION_TYPE_ACCOUNT_PAYMENT.equals(transactionType) || TRANSACTION_TYPE_CUSTOMER_ORDER.equals(transactionType))) {
			Log.e(TAG, "Invalid transaction type");
			return null;
		}
		payment.transactionType = transactionType;

		String amount = null;
		if (TRANSACTION_TYPE_ACCOUNT_PAYMENT.equals(transactionType)) {
			amount = bundle.getString("amount");

			if (amount == null) {
				Log.e(TAG, "Invalid amount:" + amount);
				return null;
			}

			// A non-numeric amount makes the BigDecimal constructor throw NumberFormatException to
			// the caller, since this check sits outside any try.
			BigDecimal amountDecimal = new BigDecimal(amount);
			// The amount is checked in cents: "0.01" moves to 1 and passes; "0.004" moves to 0.4,
			// longValue gives 0, and it is rejected, as are zero and negative amounts.
			if (amountDecimal.movePointRight(2).longValue() <= 0L) {
				Log.e(TAG, "Invalid amount:" + amount);
				return null;
			}
		}

		String paymentType = bundle.getString("paymentType");
		if (!(paymentType != null && (PAYMENT_TYPE_ACCOUNT.equals(paymentType) || PAYMENT_TYPE_CREDIT_CARD.equals(paymentType)))) {
			Log.e(TAG, "Payment type invalid:" + paymentType);
			return null;
		}

		httpPost.addParam("[TransactionType]", transactionType);

		if (TRANSACTION_TYPE_ACCOUNT_PAYMENT.equals(transactionType)) {
			httpPost.addParam("[Paramerters][Amount]", amount);
		}

		httpPost.addParam("[Paramerters][PaymentType]", paymentType);

		httpPost.addParam("[Paramerters][CancelUrl]", PAYMENT_URL_CANCEL);
		httpPost.addParam("[Paramerters][ReturnUrl]", PAYMENT_URL_RESULT);

		// Order payments carry the order details inside the transaction: the payment type again,
		// the delivery address when one was given, a cell number for one dispatch type, and the
		// gift fields.
		if (TRANSACTION_TYPE_CUSTOMER_ORDER.equals(transactionType)) {
			String prefixOrder = "[Paramerters][CustomerOrder]";
			httpPost.addParam(prefixOrder + "[PaymentType]", paymentType);

			DeliveryAddress deliveryAddress = (DeliveryAddress) bundle.getSerializable("deliveryAddress");
			String dispatchTypeId = bundle.getString("dispatchTypeId");
			if (deliveryAddress != null) {
				httpPost.addParam(prefixOrder + "[CustomerOrderAddress][DispatchTypeId]", dispatchTypeId);
				httpPost.addParam(prefixOrder + "[CustomerOrderAddress][AddressLine1]", deliveryAddress.addressLine1);
				httpPost.addParam(prefixOrder + "[CustomerOrderAddress][AddressLine2]", deliveryAddress.addressLine2);
				httpPost.addParam(prefixOrder + "[CustomerOrderAddress][City]", deliveryAddress.city);
				httpPost.addParam(prefixOrder + "[CustomerOrderAddress][Country]", deliveryAddress.countryName);
				httpPost.addParam(prefixOrder + "[CustomerOrderAddress][PostalCode]", deliveryAddress.postalCode);
			}

			// The cell number is added only when dispatchTypeId equals the shipping constant
			// defined in CheckoutDeliveryActivity; other dispatch types send none.
			if (CheckoutDeliveryActivity.SHIPPING_POSTNET.equals(dispatchTypeId)) {
				String deliveryAddressCell = bundle.getString("deliveryAddressCell");
				httpPost.addParam(prefixOrder + "[CustomerOrderCellNumbers][AddCustomerOrderCellNumber][CellNumber]", deliveryAddressCell);
			}

			boolean isGift = bundle.getBoolean("isGift");
			// GiftOrder is always sent, as "1" or "0"; a missing isGift key reads as false, so the
			// message, recipient and title are then omitted.
			httpPost.addParam("[Paramerters][CustomerOrder][GiftOrder]", isGift ? "1" : "0");
			if (isGift) {
				String giftMessage = bundle.getString("giftMessage");
				String giftRecipient = bundle.getString("giftRecipient");
				String giftTitleId = bundle.getString("giftTitleId");

				httpPost.addParam(prefixOrder + "[GiftTitleId]", giftTitleId);
				httpPost.addParam(prefixOrder + "[GiftMessage]", giftMessage);
				httpPost.addParam(prefixOrder + "[GiftRecipient]", giftRecipient);
			}
		}

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmPayment = (Element) xmlDoc.selectSingleNode("/response");

			String hasErrors = getValueFromElement(elmPayment, "./ResponseResult/HasErrors");
			// Any HasErrors value other than exactly "0", including a missing node read as "",
			// ends the call with null before the payment fields are read.
			if (!"0".equals(hasErrors)) {
				return null;
			}

			payment.payURedirectUrl = getValueFromElement(elmPayment, "./PayURedirectUrl");
			payment.merchantReferenceField = getValueFromElement(elmPayment, "./SetTransactionResponseContent/MerchantReferenceField");
			payment.payUReferenceField = getValueFromElement(elmPayment, "./SetTransactionResponseContent/PayUReferenceField");
			payment.success = getValueFromElement(elmPayment, "./SetTransactionResponseContent/SuccessfulField");

		} catch (Exception e) {
			e.printStackTrace();
			payment = null;
		}

		return payment;
	}

	/**
	 * Places an order paid from the customer's account and returns the server's OrderId. Null
	 * means the request failed, the reply could not be parsed, or Acknowledge was not "Success".
	 * The address, cell-number and gift rules match doSetTransaction's order branch.
	 */
	public String addOrder(Bundle bundle) {
		MyHttpPost httpPost = new MyHttpPost("addOrder");
		httpPost.setCacheEnabled(false);
		httpPost.addCustomerId();

		DeliveryAddress deliveryAddress = (DeliveryAddress) bundle.getSerializable("deliveryAddress");
		String dispatchTypeId = bundle.getString("dispatchTypeId");

		if (deliveryAddress != null) {
			httpPost.addParam("[Order][CustomerOrderAddress][DispatchTypeId]", dispatchTypeId);
			httpPost.addParam("[Order][CustomerOrderAddress][AddressLine1]", deliveryAddress.addressLine1);
			httpPost.addParam("[Order][CustomerOrderAddress][AddressLine2]", deliveryAddress.addressLine2);
			httpPost.addParam("[Order][CustomerOrderAddress][City]", deliveryAddress.city);
			httpPost.addParam("[Order][CustomerOrderAddress][Country]", deliveryAddress.countryName);
			httpPost.addParam("[Order][CustomerOrderAddress][PostalCode]", deliveryAddress.postalCode);
		}

		if (CheckoutDeliveryActivity.SHIPPING_POSTNET.equals(dispatchTypeId)) {
			String deliveryAddressCell = bundle.getString("deliveryAddressCell");
			httpPost.addParam("[Order][CustomerOrderCellNumbers][AddCustomerOrderCellNumber][CellNumber]", deliveryAddressCell);
		}

		boolean isGift = bundle.getBoolean("isGift");
		httpPost.addParam("[Order][GiftOrder]", isGift ? "1" : "0");
		if (isGift) {
			String giftMessage = bundle.getString("giftMessage");
			String giftRecipient = bundle.getString("giftRecipient");
			String giftTitleId = bundle.getString("giftTitleId");

			httpPost.addParam("[Order][GiftTitleId]", giftTitleId);
			httpPost.addParam("[Order][GiftMessage]", giftMessage);
			httpPost.addParam("[Order][GiftRecipient]", giftRecipient);
		}

		httpPost.addParam("[Order][PaymentType]", "Account");

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "Acknowledge");
			if (!acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				return null;
			}

			return (getValueFromElement(elmResponse, "OrderId"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True as soon as any network reported by the connectivity service is CONNECTED; false when
	 * the service or its list is unavailable.
	 */
	public boolean isOnline() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * Affects only calls made after it; each method reads cacheEnabled when it builds its request
	 * and when it touches the cache.
	 */
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	/**
	 * Author search, sorted by "TitleAsc", first page.
	 */
	public Search searchProductsByFieldPagination(String authorId) {
		return searchProductsByFieldPagination(SEARCH_SEARCHFIELD_AUTHOR, authorId, "TitleAsc", "0");
	}

	public Search searchProductsByFieldPagination(String authorId, String orderBy, String pageIndex) {
		return searchProductsByFieldPagination(SEARCH_SEARCHFIELD_AUTHOR, authorId, orderBy, pageIndex);
	}

	/**
	 * One page of 20 search results. Ordering, page index and criteria are all in the cache key,
	 * so every page and sort order is cached separately. Returns null when the reply cannot be
	 * parsed, including after a failed request.
	 */
	public Search searchProductsByFieldPagination(String searchField, String criteria, String orderBy, String pageIndex) {
		MyHttpPost httpPost = new MyHttpPost("searchProductsByFieldPagination");
		httpPost.setCacheEnabled(cacheEnabled);
		httpPost.addParam("[OrderBy]", orderBy);
		httpPost.addParam("[PageIndex]", pageIndex);
		httpPost.addParam("[PageSize]", "20");
		httpPost.addParam("[SearchProductInput][Criteria]", criteria);
		httpPost.addParam("[SearchProductInput][SearchField]", searchField);

		String strResponseXml = null;
		String cacheKey = httpPost.getCacheKey();

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		Search search = new Search();
		search.arrProduct = new ArrayList<Product>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

			Element elmSearch = (Element) xmlDoc.selectSingleNode("/response");
			search.hasNextPage = getValueFromElement(elmSearch, "./HasNextPage");
			search.hasPreviousPage = getValueFromElement(elmSearch, "./HasPreviousPage");
			search.totalCount = getValueFromElement(elmSearch, "./TotalCount");
			search.totalPages = getValueFromElement(elmSearch, "./TotalPages");

			List listProduct = elmSearch.selectNodes("./ProductList/ProductSearch");
			Iterator<?> iter = listProduct.iterator();

			while (iter.hasNext()) {
				Element elmProduct = (Element) iter.next();
				Product product = new Product();
				product.categoryId = getValueFromElement(elmProduct, "CategoryId");
				product.contentProviderId = getValueFromElement(elmProduct, "ContentProviderId");
				product.costPrice = getValueFromElement(elmProduct, "CostPrice");
				product.format = getValueFromElement(elmProduct, "Format");
				product.ISBN = getValueFromElement(elmProduct, "Isbn");
				product.hermesProductCode = getValueFromElement(elmProduct, "HermesProductCode");
				product.memberPrice = getValueFromElement(elmProduct, "MemberPrice");
				product.newIndicator = getValueFromElement(elmProduct, "NewIndicator");
				// An empty LongDescription falls back to ShortDescription, so the field holds
				// whichever text is present.
				product.productDescription = getValueFromElement(elmProduct, "LongDescription");
				if ("".equals(product.productDescription)) {
					product.productDescription = getValueFromElement(elmProduct, "ShortDescription");
				}
				product.productId = getValueFromElement(elmProduct, "ProductId");
				// In this reply the author name is read from Author and stored as
				// productRoleValue.
				product.productRoleValue = getValueFromElement(elmProduct, "Author");
				product.roleValueIds = getValueFromElement(elmProduct, "RoleValueIds");
				product.productTypeId = getValueFromElement(elmProduct, "ProductTypeId");
				product.sellingPrice = getValueFromElement(elmProduct, "SellingPrice");
				product.subCategoryId = getValueFromElement(elmProduct, "SubCategoryId");
				product.thumbBigName = getValueFromElement(elmProduct, "ThumbBigName");
				if (product.thumbBigName != null) {
					// getValueFromElement already trims both ends; this also removes line breaks
					// inside the name, so "ab\r\ncd.jpg" becomes "abcd.jpg".
					product.thumbBigName = product.thumbBigName.replace("\n", "").replace("\r", "");
				}
				product.thumbTinyName = getValueFromElement(elmProduct, "ThumbTinyName");
				if (product.thumbTinyName != null) {
					product.thumbTinyName = product.thumbTinyName.replace("\n", "").replace("\r", "");
				}
				product.title = getValueFromElement(elmProduct, "Title");
				search.arrProduct.add(product);
			}

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return search;
	}

	/**
	 * Free-text search, sorted by "TitleAsc", first page.
	 */
	public Search searchProductsPagination(String criteria) {
		return searchProductsPagination(criteria, "TitleAsc", "0");
	}

	public Search searchProductsPagination(String criteria, String orderBy) {
		return searchProductsPagination(criteria, orderBy, "0");
	}

	/**
	 * Same paging, caching and field mapping as searchProductsByFieldPagination, without a
	 * SearchField, so the server searches on criteria alone.
	 */
	public Search searchProductsPagination(String criteria, String orderBy, String pageIndex) {
		MyHttpPost httpPost = new MyHttpPost("searchProductsPagination");
		httpPost.setCacheEnabled(cacheEnabled);
		httpPost.addParam("[OrderBy]", orderBy);
		httpPost.addParam("[PageIndex]", pageIndex);
		httpPost.addParam("[PageSize]", "20");
		httpPost.addParam("[SearchProductInput][Criteria]", criteria);

		String strResponseXml = null;
		String cacheKey = httpPost.getCacheKey();

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		Search search = new Search();
		search.arrProduct = new ArrayList<Product>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

			Element elmSearch = (Element) xmlDoc.selectSingleNode("/response");
			search.hasNextPage = getValueFromElement(elmSearch, "./HasNextPage");
			search.hasPreviousPage = getValueFromElement(elmSearch, "./HasPreviousPage");
			search.totalCount = getValueFromElement(elmSearch, "./TotalCount");
			search.totalPages = getValueFromElement(elmSearch, "./TotalPages");

			List listProduct = elmSearch.selectNodes("./ProductList/ProductSearch");
			Iterator<?> iter = listProduct.iterator();

			while (iter.hasNext()) {
				Element elmProduct = (Element) iter.next();
				Product product = new Product();
				product.categoryId = getValueFromElement(elmProduct, "CategoryId");
				product.contentProviderId = getValueFromElement(elmProduct, "ContentProviderId");
				product.costPrice = getValueFromElement(elmProduct, "CostPrice");
				product.format = getValueFromElement(elmProduct, "Format");
				product.ISBN = getValueFromElement(elmProduct, "Isbn");
				product.hermesProductCode = getValueFromElement(elmProduct, "HermesProductCode");
				product.memberPrice = getValueFromElement(elmProduct, "MemberPrice");
				product.newIndicator = getValueFromElement(elmProduct, "NewIndicator");
				product.productDescription = getValueFromElement(elmProduct, "LongDescription");
				if ("".equals(product.productDescription)) {
					product.productDescription = getValueFromElement(elmProduct, "ShortDescription");
				}
				product.productId = getValueFromElement(elmProduct, "ProductId");
				product.productRoleValue = getValueFromElement(elmProduct, "Author");
				product.roleValueIds = getValueFromElement(elmProduct, "RoleValueIds");
				product.productTypeId = getValueFromElement(elmProduct, "ProductTypeId");
				product.sellingPrice = getValueFromElement(elmProduct, "SellingPrice");
				product.subCategoryId = getValueFromElement(elmProduct, "SubCategoryId");
				product.thumbBigName = getValueFromElement(elmProduct, "ThumbBigName");
				if (product.thumbBigName != null) {
					product.thumbBigName = product.thumbBigName.replace("\n", "").replace("\r", "");
				}
				product.thumbTinyName = getValueFromElement(elmProduct, "ThumbTinyName");
				if (product.thumbTinyName != null) {
					product.thumbTinyName = product.thumbTinyName.replace("\n", "").replace("\r", "");
				}
				product.title = getValueFromElement(elmProduct, "Title");
				search.arrProduct.add(product);
			}

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return search;
	}

	/**
	 * Cached list of featured products with only the fields needed for a tile: id, type, images,
	 * title, role value and the two prices.
	 */
	public ArrayList<Product> getFeaturedProducts() {
		MyHttpPost httpPost = new MyHttpPost("getFeaturedProductsMinimal");
		httpPost.setCacheEnabled(cacheEnabled);

		String strResponseXml = null;
		String cacheKey = httpPost.getCacheKey();
		Log.d("Morgan", "Cache key: " + cacheKey);
		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		ArrayList<Product> arrProducts = new ArrayList<Product>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List listProduct = xmlDoc.selectNodes("/response/ProductList/FeaturedProduct");
			Iterator<?> iter = listProduct.iterator();

			while (iter.hasNext()) {
				Element elmProduct = (Element) iter.next();
				Product product = new Product();

				product.productId = getValueFromElement(elmProduct, "ProductId");
				product.productTypeId = getValueFromElement(elmProduct, "ProductTypeId");

				product.thumbBigName = getValueFromElement(elmProduct, "ThumbBigName");
				if (product.thumbBigName != null) {
					product.thumbBigName = product.thumbBigName.replace("\n", "").replace("\r", "");
				}
				product.thumbTinyName = getValueFromElement(elmProduct, "ThumbTinyName");
				if (product.thumbTinyName != null) {
					product.thumbTinyName = product.thumbTinyName.replace("\n", "").replace("\r", "");
				}
				product.title = getValueFromElement(elmProduct, "Title");
				product.productRoleValue = getValueFromElement(elmProduct, "RoleValue");

				product.sellingPrice = getValueFromElement(elmProduct, "SellingPrice");
				product.memberPrice = getValueFromElement(elmProduct, "MemberPrice");

				arrProducts.add(product);
			}

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return arrProducts;
	}

	/**
	 * Fetches a club's leader products through the cache; parsing is handled by the static
	 * parseLeaderProducts, and the reply is stored only after that succeeds.
	 */
	public ArrayList<Product> getLeaderProductsByClub(String club) {
		MyHttpPost httpPost = new MyHttpPost("getLeaderProductsByClubMinimal");
		httpPost.addParam("[Club]", club);
		httpPost.setCacheEnabled(cacheEnabled);

		String strResponseXml = null;
		String cacheKey = httpPost.getCacheKey();

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		ArrayList<Product> arrProducts = new ArrayList<Product>();

		try {
			arrProducts = parseLeaderProducts(mContext, strResponseXml);
			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return arrProducts;
	}

	/**
	 * Static so any code holding a Context can parse a leader-products reply, whether it came from
	 * the network or from storage. Parse errors are thrown to the caller instead of being caught
	 * here. The format is read from FormatType, not Format as in the other parsers.
	 */
	public static ArrayList<Product> parseLeaderProducts(Context context, String responseXml) throws Exception {

		ArrayList<Product> products = new ArrayList<Product>();

		SAXReader saxReader = new SAXReader();
		Document xmlDoc = saxReader.read(new StringReader(responseXml));
		List listProduct = xmlDoc.selectNodes("/response/ProductList/LeaderProduct");
		Iterator<?> iter = listProduct.iterator();

		while (iter.hasNext()) {
			Element elmProduct = (Element) iter.next();
			Product product = new Product();
			product.categoryId = getValueFromElement(elmProduct, "CategoryId");
			product.contentProviderId = getValueFromElement(elmProduct, "ContentProviderId");
			product.costPrice = getValueFromElement(elmProduct, "CostPrice");
			product.format = getValueFromElement(elmProduct, "FormatType");
			product.ISBN = getValueFromElement(elmProduct, "Isbn");
			product.hermesProductCode = getValueFromElement(elmProduct, "HermesProductCode");
			product.memberPrice = getValueFromElement(elmProduct, "MemberPrice");
			product.newIndicator = getValueFromElement(elmProduct, "NewIndicator");
			product.productDescription = getValueFromElement(elmProduct, "LongDescription");
			if ("".equals(product.productDescription)) {
				product.productDescription = getValueFromElement(elmProduct, "ShortDescription");
			}
			product.productId = getValueFromElement(elmProduct, "ProductId");
			product.productRoleValue = getValueFromElement(elmProduct, "RoleValue");
			product.roleValueIds = getValueFromElement(elmProduct, "RoleValueIds");
			product.productTypeId = getValueFromElement(elmProduct, "ProductTypeId");
			product.sellingPrice = getValueFromElement(elmProduct, "SellingPrice");
			product.stockIndicator = getValueFromElement(elmProduct, "StockIndicator");

			// The stock flag is tested on the server's raw value before that value is overwritten
			// with a localised label, so boolInStock must be set in this order.
			if (Product.IN_STOCK.equals(product.stockIndicator)) {
				product.stockIndicator = context.getResources().getString(R.string.text_in_stock);
				product.boolInStock = true;
			} else {
				product.stockIndicator = context.getResources().getString(R.string.text_out_of_stock);
				product.boolInStock = false;
			}

			product.subCategoryId = getValueFromElement(elmProduct, "SubCategoryId");
			product.thumbBigName = getValueFromElement(elmProduct, "ThumbBigName");
			if (product.thumbBigName != null) {
				product.thumbBigName = product.thumbBigName.replace("\n", "").replace("\r", "");
			}
			product.thumbTinyName = getValueFromElement(elmProduct, "ThumbTinyName");
			if (product.thumbTinyName != null) {
				product.thumbTinyName = product.thumbTinyName.replace("\n", "").replace("\r", "");
			}
			product.title = getValueFromElement(elmProduct, "Title");

			// Related items keyed by their Display text; two entries with the same text keep only
			// the later product id.
			List listProductAlsoAvailable = elmProduct.selectNodes("./AlsoAvailableProducts/AlsoAvailableProduct");
			Iterator<?> iterProduct = listProductAlsoAvailable.iterator();
			while (iterProduct.hasNext()) {
				Element elmAlso = (Element) iterProduct.next();
				String alsoDescription = getValueFromElement(elmAlso, "Display");
				String alsoProductId = getValueFromElement(elmAlso, "ProductId");
				product.mapAlsoAvailable.put(alsoDescription, alsoProductId);
			}

			// Attributes are keyed by Description; a repeated description keeps its last value.
			List productAttributes = elmProduct.selectNodes("./Attributes/ProductAttribute");
			iterProduct = productAttributes.iterator();
			while (iterProduct.hasNext()) {
				Element elmAttributes = (Element) iterProduct.next();
				String attributeDescription = getValueFromElement(elmAttributes, "Description");
				String attributeValue = getValueFromElement(elmAttributes, "AttributeValue");
				product.mapAttributes.put(attributeDescription, attributeValue);
			}

			List moreProductsList = elmProduct.selectNodes("./SimilarProducts/SimilarProduct");
			iterProduct = moreProductsList.iterator();
			while (iterProduct.hasNext()) {
				Element elmMoreProduct = (Element) iterProduct.next();
				String moreProductId = getValueFromElement(elmMoreProduct, "ProductId");
				String moreTitle = getValueFromElement(elmMoreProduct, "Title");
				String moreThumbTinyName = getValueFromElement(elmMoreProduct, "ThumbTinyName");
				if (moreThumbTinyName != null) {
					moreThumbTinyName = moreThumbTinyName.replace("\n", "").replace("\r", "");
				}
				String moreMemberPrice = getValueFromElement(elmMoreProduct, "MemberPrice");
				String moreSellingPrice = getValueFromElement(elmMoreProduct, "SellingPrice");

				product.addMoreProduct(moreProductId, moreTitle, moreThumbTinyName, moreMemberPrice, moreSellingPrice);
			}

			parseProductTracks(elmProduct, product);

			product.leaderProduct = getValueFromElement(elmProduct, "LeaderProduct");
			products.add(product);
		}
		return products;
	}

	/**
	 * Adds each ProductTrack's CD number, name and track number to the product in document order;
	 * no tracks leaves the product unchanged.
	 */
	private static void parseProductTracks(Element elmProduct, Product product) {
		List listProductTrack = elmProduct.selectNodes("./ProductTracks/ProductTrack");
		if (listProductTrack != null) {
			Iterator<?> iter = listProductTrack.iterator();
			while (iter.hasNext()) {
				Element elmTrack = (Element) iter.next();
				String cdNumber = getValueFromElement(elmTrack, "CdNumber");
				String trackName = getValueFromElement(elmTrack, "TrackName");
				String trackNumber = getValueFromElement(elmTrack, "TrackNumber");
				product.addTrack(cdNumber, trackName, trackNumber);
			}

		}
	}

	/**
	 * Cached navigation tree: main menus, their categories and each category's subcategories. It
	 * does not test cacheEnabled itself, but readCache and writeCache both do, so turning the
	 * cache off still forces a fetch. A node missing any id or description throws and the whole
	 * menu becomes null.
	 */
	public ArrayList<MainNav> getFullHeaderMenu() {
		MyHttpPost httpPost = new MyHttpPost("getFullHeaderMenuMinimal");
		httpPost.setCacheEnabled(true);

		String cacheKey = httpPost.getCacheKey();
		String strResponseXml = null;

		strResponseXml = readCache(cacheKey);

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		ArrayList<MainNav> arrMainNav = new ArrayList<MainNav>();
		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Iterator<?> iter = xmlDoc.selectNodes("/response/NavigationList/MainNav").iterator();

			while (iter.hasNext()) {
				Element elmMainNav = (Element) iter.next();
				MainNav mainNav = new MainNav();
				mainNav.id = elmMainNav.selectSingleNode("NavigationMenuId").getText();
				mainNav.description = elmMainNav.selectSingleNode("Description").getText();

				Iterator<?> iterCategory = elmMainNav.selectNodes("./Categories/ProductCategory").iterator();
				while (iterCategory.hasNext()) {
					Element elmCategory = (Element) iterCategory.next();
					Category category = new Category();
					category.id = elmCategory.selectSingleNode("CategoryId").getText();
					category.description = elmCategory.selectSingleNode("Description").getText();

					Iterator<?> iterSubCategory = elmCategory.selectNodes("./SubCategories/ProductSubCategory").iterator();
					while (iterSubCategory.hasNext()) {
						Element elmSubCategory = (Element) iterSubCategory.next();
						SubCategory subCategory = new SubCategory();
						subCategory.id = elmSubCategory.selectSingleNode("SubCategoryId").getText();
						subCategory.description = elmSubCategory.selectSingleNode("Description").getText();

						category.arrSubCategory.add(subCategory);
					}

					mainNav.arrCategory.add(category);
				}

				arrMainNav.add(mainNav);
			}

			writeCache(cacheKey, strResponseXml);
		} catch (Exception e) {
			e.printStackTrace();
			arrMainNav = null;
		}

		return arrMainNav;
	}

	/**
	 * First page, sorted by "TitleAsc".
	 */
	public ProductsBySubcategory getProductsBySubcategoryIdPagination(String subCategoryId) {
		return getProductsBySubcategoryIdPagination(subCategoryId, "TitleAsc", "0");
	}

	public ProductsBySubcategory getProductsBySubcategoryIdPagination(String subCategoryId, String orderBy) {
		return getProductsBySubcategoryIdPagination(subCategoryId, orderBy, "0");
	}

	/**
	 * One page of 20 products in a subcategory, cached per subcategory, order and page; the role
	 * value comes from ProductRoleValue in this reply.
	 */
	public ProductsBySubcategory getProductsBySubcategoryIdPagination(String subCategoryId, String orderBy, String pageIndex) {
		MyHttpPost httpPost = new MyHttpPost("getProductsBySubcategoryIdPaginationMinimal");
		httpPost.setCacheEnabled(cacheEnabled);
		httpPost.addParam("[OrderBy]", orderBy);
		httpPost.addParam("[PageIndex]", pageIndex);
		httpPost.addParam("[PageSize]", "20");
		httpPost.addParam("[SubCategoryId]", subCategoryId);

		String strResponseXml = null;
		String cacheKey = httpPost.getCacheKey();

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		ProductsBySubcategory productsBySubcategory = new ProductsBySubcategory();
		productsBySubcategory.arrProduct = new ArrayList<Product>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));

			Element elmResults = (Element) xmlDoc.selectSingleNode("/response");
			productsBySubcategory.hasNextPage = getValueFromElement(elmResults, "./HasNextPage");
			productsBySubcategory.hasPreviousPage = getValueFromElement(elmResults, "./HasPreviousPage");
			productsBySubcategory.totalCount = getValueFromElement(elmResults, "./TotalCount");
			productsBySubcategory.totalPages = getValueFromElement(elmResults, "./TotalPages");

			List listProduct = elmResults.selectNodes("./ProductsBySubCategoryList/ProductsBySubCategory");
			Iterator<?> iter = listProduct.iterator();

			while (iter.hasNext()) {
				Element elmProduct = (Element) iter.next();
				Product product = new Product();
				product.categoryId = getValueFromElement(elmProduct, "CategoryId");
				product.contentProviderId = getValueFromElement(elmProduct, "ContentProviderId");
				product.costPrice = getValueFromElement(elmProduct, "CostPrice");
				product.format = getValueFromElement(elmProduct, "Format");
				product.ISBN = getValueFromElement(elmProduct, "Isbn");
				product.hermesProductCode = getValueFromElement(elmProduct, "HermesProductCode");
				product.memberPrice = getValueFromElement(elmProduct, "MemberPrice");
				product.newIndicator = getValueFromElement(elmProduct, "NewIndicator");
				product.productDescription = getValueFromElement(elmProduct, "LongDescription");
				if ("".equals(product.productDescription)) {
					product.productDescription = getValueFromElement(elmProduct, "ShortDescription");
				}
				product.productId = getValueFromElement(elmProduct, "ProductId");
				product.productRoleValue = getValueFromElement(elmProduct, "ProductRoleValue");
				product.roleValueIds = getValueFromElement(elmProduct, "RoleValueIds");
				product.productTypeId = getValueFromElement(elmProduct, "ProductTypeId");
				product.sellingPrice = getValueFromElement(elmProduct, "SellingPrice");
				product.subCategoryId = getValueFromElement(elmProduct, "SubCategoryId");
				product.thumbBigName = getValueFromElement(elmProduct, "ThumbBigName");
				if (product.thumbBigName != null) {
					product.thumbBigName = product.thumbBigName.replace("\n", "").replace("\r", "");
				}
				product.thumbTinyName = getValueFromElement(elmProduct, "ThumbTinyName");
				if (product.thumbTinyName != null) {
					product.thumbTinyName = product.thumbTinyName.replace("\n", "").replace("\r", "");
				}
				product.title = getValueFromElement(elmProduct, "Title");
				productsBySubcategory.arrProduct.add(product);
			}

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return productsBySubcategory;
	}

	/**
	 * Full product detail, cached per product id. categoryId is set to null here rather than "".
	 * Stock, related items, attributes, similar products and tracks are parsed the same way as in
	 * parseLeaderProducts.
	 */
	public Product getProductById(String productId) {
		MyHttpPost httpPost = new MyHttpPost("getProductById");
		httpPost.addParam("[ProductId]", productId);
		httpPost.setCacheEnabled(cacheEnabled);

		String strResponseXml = null;
		String cacheKey = httpPost.getCacheKey();

		if (cacheEnabled) {
			strResponseXml = readCache(cacheKey);
		}

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		Product product = new Product();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmProduct = (Element) xmlDoc.selectSingleNode("/response/Product");

			product.categoryId = null;
			product.format = getValueFromElement(elmProduct, "Format");
			product.ISBN = getValueFromElement(elmProduct, "Isbn");
			product.hermesProductCode = getValueFromElement(elmProduct, "HermesProductCode");
			product.memberPrice = getValueFromElement(elmProduct, "MemberPrice");
			product.productDescription = getValueFromElement(elmProduct, "LongDescription");
			if ("".equals(product.productDescription)) {
				product.productDescription = getValueFromElement(elmProduct, "ShortDescription");
			}
			product.productId = getValueFromElement(elmProduct, "ProductId");
			product.productRoleValue = getValueFromElement(elmProduct, "RoleValue");
			product.roleValueIds = getValueFromElement(elmProduct, "RoleValueIds");
			product.productTypeId = getValueFromElement(elmProduct, "ProductTypeId");
			product.productType = getValueFromElement(elmProduct, "ProductType");
			product.sellingPrice = getValueFromElement(elmProduct, "SellingPrice");
			product.stockIndicator = getValueFromElement(elmProduct, "StockIndicator");

			// As in parseLeaderProducts, the comparison uses the raw server value before it is
			// replaced with the localised label.
			if (Product.IN_STOCK.equals(product.stockIndicator)) {
				product.stockIndicator = mContext.getResources().getString(R.string.text_in_stock);
				product.boolInStock = true;
			} else {
				product.stockIndicator = mContext.getResources().getString(R.string.text_out_of_stock);
				product.boolInStock = false;
			}

			product.subCategoryId = getValueFromElement(elmProduct, "SubCategoryId");
			product.thumbBigName = getValueFromElement(elmProduct, "ThumbBigName");
			if (product.thumbBigName != null) {
				product.thumbBigName = product.thumbBigName.replace("\n", "").replace("\r", "");
			}
			product.thumbTinyName = getValueFromElement(elmProduct, "ThumbTinyName");
			if (product.thumbTinyName != null) {
				product.thumbTinyName = product.thumbTinyName.replace("\n", "").replace("\r", "");
			}
			product.title = getValueFromElement(elmProduct, "Title");

			List listAlso = elmProduct.selectNodes("./AlsoAvailableProducts/AlsoAvailableProduct");
			if (listAlso != null) {
				Iterator<?> iter = listAlso.iterator();
				while (iter.hasNext()) {
					Element elmAlso = (Element) iter.next();
					String alsoDescription = getValueFromElement(elmAlso, "Display");
					String alsoProductId = getValueFromElement(elmAlso, "ProductId");
					product.mapAlsoAvailable.put(alsoDescription, alsoProductId);
				}
			}

			List listAttributes = elmProduct.selectNodes("./Attributes/ProductAttribute");
			if (listAttributes != null) {
				Iterator<?> iter = listAttributes.iterator();
				while (iter.hasNext()) {
					Element elmAttributes = (Element) iter.next();
					String attributeDescription = getValueFromElement(elmAttributes, "Description");
					String attributeValue = getValueFromElement(elmAttributes, "AttributeValue");
					product.mapAttributes.put(attributeDescription, attributeValue);
				}
			}

			List listMoreProducts = elmProduct.selectNodes("./SimilarProducts/SimilarProduct");
			if (listMoreProducts != null) {
				Iterator<?> iter = listMoreProducts.iterator();
				while (iter.hasNext()) {
					Element elmMoreProduct = (Element) iter.next();
					String moreProductId = getValueFromElement(elmMoreProduct, "ProductId");
					String moreTitle = getValueFromElement(elmMoreProduct, "Title");
					String moreThumbTinyName = getValueFromElement(elmMoreProduct, "ThumbTinyName");
					if (moreThumbTinyName != null) {
						moreThumbTinyName = moreThumbTinyName.replace("\n", "").replace("\r", "");
					}
					String moreMemberPrice = getValueFromElement(elmMoreProduct, "MemberPrice");
					String moreSellingPrice = getValueFromElement(elmMoreProduct, "SellingPrice");

					product.addMoreProduct(moreProductId, moreTitle, moreThumbTinyName, moreMemberPrice, moreSellingPrice);
				}
			}

			parseProductTracks(elmProduct, product);

			if (cacheEnabled) {
				writeCache(cacheKey, strResponseXml);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return product;
	}

	/************************* WISHLIST AND BASKET CRUD *************************/

	// works on multiple wishlist items
	public boolean moveFromWishListToCart(Bundle bundle) {
		int[] wishListIdArray = bundle.getIntArray("wishListIdArray");
		int[] productIdArray = bundle.getIntArray("productIdArray");

		if (wishListIdArray == null) {
			wishListIdArray = new int[] {};
		}

		if (productIdArray == null) {
			productIdArray = new int[] {};
		}

		return moveFromWishListToCart(wishListIdArray, productIdArray);
	}

	// works on a single wishlist item
	public boolean moveFromWishListToCart(int wishListId, int productId) {
		// Wraps the single ids in one-element arrays for the array form.
		int[] wishListIdArray = new int[] { wishListId };
		int[] productIdArray = new int[] { productId };

		return moveFromWishListToCart(wishListIdArray, productIdArray);
	}

	/**
	 * Wishlist ids are sent to the server as indexed keys; product ids are used only to prune the
	 * local wishlist string. After an acknowledged move, the result is whatever the full resync in
	 * updateCartAndWishlist returns, so a failed resync reports false even though the server moved
	 * the items.
	 */
	public boolean moveFromWishListToCart(int[] wishListIdArray, int[] productIdArray) {
		boolean success = false;

		MyHttpPost httpPost = new MyHttpPost("moveWishListItemsToBasket");
		httpPost.setCacheEnabled(false);
		httpPost.addId();

		for (int i = 0; i < wishListIdArray.length; i++) {
			// Indexed keys: ids {4, 9} give data[WishListItemList][int][0]=4 and
			// data[WishListItemList][int][1]=9.
			String arrayKey = "[WishListItemList][int][" + i + "]";
			httpPost.addParam(arrayKey, Integer.toString(wishListIdArray[i]));
		}

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				removeLocalWishlistItem(productIdArray);
				success = updateCartAndWishlist();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;
	}

	/**
	 * Sends the customer GUID (plus the session GUID when both exist), or only the session GUID,
	 * or no id at all. Each item's ids are parsed with Integer.parseInt, so a missing or
	 * non-numeric id makes the result null. On success the local wishlist string is replaced and
	 * the badge redrawn.
	 */
	public ArrayList<WishList> getWishList() {
		ArrayList<WishList> wishList = new ArrayList<WishList>();

		MyHttpPost httpPost = new MyHttpPost("getAllCartItemsByGuidMinimal");
		httpPost.setCacheEnabled(false);
		if (!"".equals(getCustomerId())) {
			httpPost.addCustomerId();
			if (!"".equals(getSessionId())) {
				httpPost.addSessionId();
			}
		} else if (!"".equals(getSessionId())) {
			httpPost.addSessionId();
		}

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List listWishListItem = xmlDoc.selectNodes("/response/Cart/WishList/CartWishListItem");
			Iterator<?> iter = listWishListItem.iterator();

			while (iter.hasNext()) {
				WishList wishListItem = new WishList();

				Element elmWishList = (Element) iter.next();
				wishListItem.id = Integer.parseInt(elmWishList.selectSingleNode("WishListId").getText());
				wishListItem.productId = Integer.parseInt(elmWishList.selectSingleNode("ProductId").getText());
				wishListItem.product = parseProduct(elmWishList);

				wishList.add(wishListItem);
			}

			resetLocalWishlist(wishList);
			updateWishListHeaderCount();

		} catch (Exception e) {
			e.printStackTrace();
			wishList = null;
		}
		return wishList;
	}

	/**
	 * Adds one product to the server wishlist and mirrors it locally. The id is nested under
	 * [WishListItem] and sent only when a customer or session GUID exists. A blank or "0"
	 * WishListId counts as failure. An anonymous first add saves the server's SessionGuid, so
	 * later calls reuse that session.
	 */
	public boolean addToWishList(String productId) {

		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);

		MyHttpPost httpPost = new MyHttpPost("addToWishList");
		httpPost.setCacheEnabled(false);

		String prefix = "";
		if (!"".equals(getCustomerId()) || !"".equals(getSessionId())) {
			prefix = "[WishListItem]";
			httpPost.addId(prefix);
		}

		httpPost.addParam("[WishListItem][ProductId]", productId);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		String wishlistId = "";

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("response");
			if (getValueFromElement(elmResponse, "Acknowledge").equals(ACKNOWLEDGE_SUCCESS)) {
				wishlistId = getValueFromElement(elmResponse, "WishListId");
				if ("".equals(wishlistId) || "0".equals(wishlistId)) {
					return false;
				}

				String localSessionId = prefs.getString("SessionId", "").trim();
				if ("".equals(localSessionId) || EMPTY_SESSION.equals(localSessionId)) {
					prefs.edit().putString("SessionId", getValueFromElement(elmResponse, "SessionGuid")).commit();
				}
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Runs only after the server confirmed the add; it replaces any earlier local entry for
		// the product with the new wishlist id.
		addToLocalWishlist(productId, wishlistId);
		updateWishListHeaderCount();
		return true;

	}

	/**
	 * Deletes one wishlist row on the server. It sends the customer GUID when present, otherwise
	 * the session GUID when present.
	 */
	public boolean removeFromWishList(String wishListId, String productId) {

		MyHttpPost httpPost = new MyHttpPost("deleteFromWishList");
		httpPost.setCacheEnabled(false);
		httpPost.addParam("[WishListItemList][int]", wishListId);

		if (!"".equals(getCustomerId())) {
			httpPost.addCustomerId();
		}

		if ("".equals(getCustomerId()) && !"".equals(getSessionId())) {
			httpPost.addSessionId();
		}

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		boolean success = false;
		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				success = true;
			}

		} catch (Exception e) {
			e.printStackTrace();

			return false;
		} finally {
			// The finally block removes the local entry and redraws the badge even when the server
			// call failed. A non-numeric productId throws NumberFormatException here, which
			// replaces the method's return value.
			removeLocalWishlistItem(Integer.parseInt(productId));
			updateWishListHeaderCount();
		}

		return success;
	}

	/**
	 * Local keys are product ids in decimal text, so each int is converted before removal; ids not
	 * present are ignored. The pruned map is written straight back.
	 */
	private void removeLocalWishlistItem(int[] productIdArray) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		HashMap<String, String> mapWishlist = getLocalWishlistMap();

		for (int i = 0; i < productIdArray.length; i++) {
			mapWishlist.remove(Integer.toString(productIdArray[i]));
		}

		// re-save wishlist
		prefs.edit().putString("WishListCSV", stringifyMap(mapWishlist)).commit();
	}

	private void removeLocalWishlistItem(int productId) {
		int[] productIdArray = new int[] { productId };
		removeLocalWishlistItem(productIdArray);
	}

	/**
	 * Rebuilds the local wishlist from the server list as productId=wishListId pairs; an empty
	 * list stores "". A product listed twice keeps its last wishlist id.
	 */
	public void resetLocalWishlist(ArrayList<WishList> wishList) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		if (wishList.size() != 0) {
			HashMap<String, String> mapWishlist = new HashMap<String, String>();
			for (int i = 0; i < wishList.size(); i++) {
				mapWishlist.put(Integer.toString(wishList.get(i).productId), Integer.toString(wishList.get(i).id));
			}

			prefs.edit().putString("WishListCSV", stringifyMap(mapWishlist)).commit();

		} else {
			prefs.edit().putString("WishListCSV", "").commit();
		}
	}

	/**
	 * Reads, changes and rewrites the whole stored string, so a concurrent write between the read
	 * and the commit can be lost.
	 */
	public void addToLocalWishlist(String productId, String wishlistId) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		HashMap<String, String> mapWishlist = getLocalWishlistMap();
		mapWishlist.put(productId, wishlistId);
		prefs.edit().putString("WishListCSV", stringifyMap(mapWishlist)).commit();
	}

	/**
	 * The runnable reads the stored wishlist when it runs on the UI thread, not when it is posted,
	 * so it shows the latest committed count. It does nothing unless all four header views exist
	 * in the current layout.
	 */
	public void updateWishListHeaderCount() {
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					ImageView btnWishList = (ImageView) activity.findViewById(R.id.btnWishlist);
					RelativeLayout layoutWishListCountWrapper = (RelativeLayout) activity.findViewById(R.id.layoutWishListCountWrapper);
					TextView textWishListCount = (TextView) activity.findViewById(R.id.textWishListCount);
					ImageView imageWishListCount = (ImageView) activity.findViewById(R.id.imageWishListCount);

					if (btnWishList == null || layoutWishListCountWrapper == null || textWishListCount == null || imageWishListCount == null) {
						return;
					}

					int length = getLocalWishlistMap().size();
					if (length > 0) {
						layoutWishListCountWrapper.setVisibility(View.VISIBLE);
						textWishListCount.setText(Integer.toString(length));

						// Counts of 10 or more switch the badge to the wider two-digit drawable,
						// e.g. 12 items show "12" on the double counter.
						if (length >= 10) {
							imageWishListCount.setImageResource(R.drawable.counter_red_double);
						}
					} else {
						layoutWishListCountWrapper.setVisibility(View.GONE);
					}
				}
			});

		}
	}

	/**
	 * Returns a new map parsed from the stored string on every call; changes to it are not saved
	 * unless written back through stringifyMap.
	 */
	public HashMap<String, String> getLocalWishlistMap() {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		String strWishlist = prefs.getString("WishListCSV", "").trim();

		return strWishlist.equals("") ? new HashMap<String, String>() : unstringifyMap(strWishlist);
	}

	/**
	 * Null when the product has no local wishlist entry.
	 */
	public String getLocalWishlistId(String productId) {
		HashMap<String, String> mapWishlist = getLocalWishlistMap();
		return mapWishlist.get(productId);
	}

	/**
	 * One request refreshes both the wishlist and the basket, rewriting both local strings and
	 * both badges. With no stored id, the local basket and wishlist are cleared first and the
	 * request is still sent without an id. Returns false on any failure.
	 */
	public boolean updateCartAndWishlist() {

		ArrayList<WishList> wishList = new ArrayList<WishList>();

		Cart cart = new Cart();

		MyHttpPost httpPost = new MyHttpPost("getAllCartItemsByGuidMinimal");
		httpPost.setCacheEnabled(false);
		if (!"".equals(getCustomerId())) {
			httpPost.addCustomerId();
			if (!"".equals(getSessionId())) {
				httpPost.addSessionId();
			}
		} else if (!"".equals(getSessionId())) {
			httpPost.addSessionId();
		} else {
			resetLocalBasket(cart);
			updateBasketHeaderCount();

			resetLocalWishlist(new ArrayList<WishList>());
			updateWishListHeaderCount();
		}

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Iterator<?> iterWishlist = xmlDoc.selectNodes("//*/WishList/CartWishListItem").iterator();

			// Parse wishlist items:
			while (iterWishlist.hasNext()) {

				WishList wishListItem = new WishList();

				Element elmWishList = (Element) iterWishlist.next();
				wishListItem.id = Integer.parseInt(elmWishList.selectSingleNode("WishListId").getText());
				wishListItem.productId = Integer.parseInt(elmWishList.selectSingleNode("ProductId").getText());
				wishListItem.product = parseProduct(elmWishList);
				wishList.add(wishListItem);
			}

			// The wishlist is stored before the basket is parsed, so a basket parse error leaves a
			// refreshed wishlist next to the old basket string and returns false.
			resetLocalWishlist(wishList);
			updateWishListHeaderCount();

			// Parse basket items:
			Element elmCart = (Element) xmlDoc.selectSingleNode("/response/Cart");
			// Totals are read before the null check; a missing Cart node yields "" totals and an
			// empty basket instead of an exception.
			cart.memberBasketSaving = getValueFromElement(elmCart, "MemberBasketSaving");
			cart.memberBasketTotal = getValueFromElement(elmCart, "MemberBasketTotal");
			cart.sellingBasketTotal = getValueFromElement(elmCart, "SellingBasketTotal");

			if (elmCart != null) {
				Iterator<?> iterCart = elmCart.selectNodes("./BasketList/CartBasketItem").iterator();
				while (iterCart.hasNext()) {
					Element elmCartItem = (Element) iterCart.next();
					CartItem cartItem = new CartItem();

					try {
						cartItem.quantity = Integer.parseInt(getValueFromElement(elmCartItem, "Quantity"));
					} catch (Exception ex) {
						cartItem.quantity = 0;
						ex.printStackTrace();
					}

					cartItem.quantityNew = Integer.parseInt(elmCartItem.selectSingleNode("Quantity").getText());
					cartItem.basketId = getValueFromElement(elmCartItem, "BasketId");
					elmCartItem.selectNodes("./Product");
					cartItem.product = parseProduct(elmCartItem);

					cart.arrCartItem.add(cartItem);
				}
			}

			resetLocalBasket(cart);
			updateBasketHeaderCount();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * Moves one basket row to the wishlist on the server. An acknowledged move is followed by a
	 * full resync, whose result becomes the return value.
	 */
	public boolean moveFromCartToWishList(String basketId, String productId) {
		MyHttpPost httpPost = new MyHttpPost("moveBasketItemsToWishList");
		httpPost.setCacheEnabled(false);
		httpPost.addId();

		httpPost.addParam("[BasketItemList][int]", basketId);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		boolean success = false;
		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				success = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (success) {
			success = updateCartAndWishlist();
		}
		return success;
	}

	/**
	 * Returns the server basket. With neither a customer nor a session GUID, no request is sent:
	 * an empty Cart is returned and the local basket is cleared. Null means the request or parse
	 * failed, and in that case the local basket string is left unchanged.
	 */
	public Cart getCart() {
		Cart cart;

		MyHttpPost httpPost = new MyHttpPost("getAllCartItemsByGuidMinimal");
		httpPost.setCacheEnabled(false);
		if (!"".equals(getCustomerId())) {
			httpPost.addCustomerId();
			if (!"".equals(getSessionId())) {
				httpPost.addSessionId();
			}
		} else if (!"".equals(getSessionId())) {
			httpPost.addSessionId();
		} else {
			cart = new Cart();
			resetLocalBasket(cart);
			updateBasketHeaderCount();
			return cart;
		}

		httpPost.setCacheEnabled(false);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			try {
				strResponseXml = httpPost.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		cart = new Cart();
		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmCart = (Element) xmlDoc.selectSingleNode("/response/Cart");

			cart.memberBasketSaving = getValueFromElement(elmCart, "MemberBasketSaving");
			cart.memberBasketTotal = getValueFromElement(elmCart, "MemberBasketTotal");
			cart.sellingBasketTotal = getValueFromElement(elmCart, "SellingBasketTotal");

			// Stays true until an item with a numeric type other than PRODUCT_TYPE_ID_EBOOKS (9)
			// appears; non-numeric types are ignored. Example: items of types 9 and 1 give false.
			boolean isEbookOnly = true;

			Iterator<?> iter = elmCart.selectNodes("./BasketList/CartBasketItem").iterator();
			while (iter.hasNext()) {
				Element elmCartItem = (Element) iter.next();
				CartItem cartItem = new CartItem();

				try {
					cartItem.quantity = Integer.parseInt(getValueFromElement(elmCartItem, "Quantity"));
				} catch (Exception e) {
					cartItem.quantity = 0;
					e.printStackTrace();
				}

				cartItem.quantityNew = Integer.parseInt(elmCartItem.selectSingleNode("Quantity").getText());

				cartItem.basketId = getValueFromElement(elmCartItem, "BasketId");

				elmCartItem.selectNodes("./Product");
				cartItem.product = parseProduct(elmCartItem);
				try {
					if (Integer.parseInt(cartItem.product.productTypeId) != PRODUCT_TYPE_ID_EBOOKS) {
						isEbookOnly = false;
					}
				} catch (Exception ex) {
					// don't care otherwise
				}

				// An item with a blank member price fails the whole basket: the exception leaves
				// the loop and the method returns null.
				if (cartItem.product.memberPrice.trim().equals("")) {
					throw new NumberFormatException();
				}

				cart.arrCartItem.add(cartItem);
				// Assigned inside the loop, so an empty basket keeps whatever default Cart gives
				// it.
				cart.isEbookOnly = isEbookOnly;
			}

			resetLocalBasket(cart);
			updateBasketHeaderCount();
		} catch (Exception e) {
			e.printStackTrace();
			cart = null;
		}

		return cart;
	}

	/**
	 * Adds a single unit.
	 */
	public boolean addToCart(String productId) {
		return addToCart(productId, "1");
	}

	/**
	 * Adds a product to the server basket and records it locally as "basketId:quantity". The id
	 * goes under [BasketItem]: the customer GUID when present, else the session GUID when present,
	 * else none. A blank or "0" BasketId is failure, and an anonymous first add stores the
	 * server's SessionGuid.
	 */
	public boolean addToCart(String productId, String quantity) {

		String basketId = null;
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);

		MyHttpPost httpPost = new MyHttpPost("addToBasket");
		httpPost.setCacheEnabled(false);

		httpPost.addParam("[BasketItem][ProductId]", productId);
		httpPost.addParam("[BasketItem][Quantity]", quantity);

		if (!"".equals(getCustomerId())) {
			httpPost.addCustomerId("[BasketItem]");
		}

		if ("".equals(getCustomerId()) && !"".equals(getSessionId())) {
			httpPost.addSessionId("[BasketItem]");
		}

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("response");
			if (getValueFromElement(elmResponse, "Acknowledge").equals(ACKNOWLEDGE_SUCCESS)) {
				basketId = getValueFromElement(elmResponse, "BasketId");
				if ("".equals(basketId) || "0".equals(basketId)) {
					return false;
				}

				String localSessionId = prefs.getString("SessionId", "").trim();
				if ("".equals(localSessionId) || EMPTY_SESSION.equals(localSessionId)) {
					prefs.edit().putString("SessionId", getValueFromElement(elmResponse, "SessionGuid")).commit();
				}
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Replaces any earlier local entry with this call's quantity. A non-numeric quantity
		// throws here, after the server has already accepted the add.
		addToLocalBasket(productId, basketId, Integer.parseInt(quantity));
		updateBasketHeaderCount();
		return true;

	}

	/**
	 * Deletes one basket row on the server and always removes the product from the local basket
	 * string afterwards. It returns true only when the server acknowledged the delete.
	 */
	public boolean removeFromBasket(String basketId, String productId) {
		MyHttpPost httpPost = new MyHttpPost("deleteFromBasket");
		httpPost.setCacheEnabled(false);
		httpPost.addParam("[BasketItemList][int]", basketId);

		if (!"".equals(getCustomerId())) {
			httpPost.addCustomerId();
		}

		if ("".equals(getCustomerId()) && !"".equals(getSessionId())) {
			httpPost.addSessionId();
		}

		String strResponseXml = null;

		boolean success = false;

		boolean returnResult = true;

		try {
			try {
				if (strResponseXml == null || "".equals(strResponseXml)) {
					strResponseXml = httpPost.execute();
				}

				SAXReader saxReader = new SAXReader();
				Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
				Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

				String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
				if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
					success = true;
				}
				returnResult = success;

			} catch (Exception e) {
				e.printStackTrace();
				returnResult = false;
			}
		} finally {
			// Runs whether the delete succeeded, failed or threw, so the local basket and badge
			// drop the product in every case.
			removeLocalBasketItem(productId);
			updateBasketHeaderCount();
		}

		return returnResult;
	}

	private void removeLocalBasketItem(String productId) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		HashMap<String, String> mapBasket = getLocalBasketMap();

		mapBasket.remove(productId);

		prefs.edit().putString("CartCSV", stringifyMap(mapBasket)).commit();
	}

	/**
	 * Stored values have the form "basketId:quantity", keyed by product id.
	 */
	public HashMap<String, String> getLocalBasketMap() {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		String strCart = prefs.getString("CartCSV", "").trim();
		HashMap<String, String> mapBasket = strCart.equals("") ? new HashMap<String, String>() : unstringifyMap(strCart);

		return mapBasket;
	}

	// returns basket item id:
	public String getLocalBasketId(String productId) {
		HashMap<String, String> mapBasket = getLocalBasketMap();
		String basketId = mapBasket.get(productId);
		if (basketId == null || "".equals(basketId)) {
			return null;
		}

		try {
			basketId = basketId.split(":")[0];
		} catch (Exception ex) {
			return null;
		}

		return basketId;
	}

	/**
	 * Rebuilds the local basket from the cart as productId=basketId:quantity pairs; an empty cart
	 * stores "". Every item must have a product, or this throws.
	 */
	public void resetLocalBasket(Cart cart) {
		ArrayList<CartItem> cartItems = cart.arrCartItem;

		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);

		if (cartItems.size() != 0) {
			HashMap<String, String> mapBasket = new HashMap<String, String>();
			for (int i = 0; i < cartItems.size(); i++) {
				mapBasket.put(cartItems.get(i).product.productId, cartItems.get(i).basketId + ":" + cartItems.get(i).quantity);
			}
			prefs.edit().putString("CartCSV", stringifyMap(mapBasket)).commit();

		} else {
			prefs.edit().putString("CartCSV", "").commit();
		}
	}

	/**
	 * Example: product "12", basket "557" and quantity 2 store the pair 12=557:2, replacing any
	 * earlier pair for product 12.
	 */
	public void addToLocalBasket(String productId, String basketId, int quantity) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		HashMap<String, String> mapBasket = getLocalBasketMap();
		mapBasket.put(productId, basketId + ":" + Integer.toString(quantity));
		prefs.edit().putString("CartCSV", stringifyMap(mapBasket)).commit();
	}

	/**
	 * Posts to the UI thread. The badge shows the sum of the stored quantities, not the number of
	 * rows: "12=557:2|14=560:1" shows 3. It switches to the wider drawable at 10 or more.
	 */
	public void updateBasketHeaderCount() {
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {

					RelativeLayout layoutBasketCountWrapper = (RelativeLayout) activity.findViewById(R.id.layoutBasketCountWrapper);
					TextView textBasketCount = (TextView) activity.findViewById(R.id.textBasketCount);
					ImageView imageBasketCount = (ImageView) activity.findViewById(R.id.imageBasketCount);

					if (layoutBasketCountWrapper == null || textBasketCount == null || imageBasketCount == null) {
						return;
					}

					int totalQty = 0;

					HashMap<String, String> mapBasket = getLocalBasketMap();
					for (Map.Entry<String, String> entry : mapBasket.entrySet()) {
						try {
							// A quantity that is not a number is logged and left out of the total.
							String strQty = entry.getValue().split(":")[1];
							totalQty += Integer.parseInt(strQty);
						} catch (NumberFormatException ex) {
							ex.printStackTrace();
						}
					}
					if (totalQty > 0) {
						layoutBasketCountWrapper.setVisibility(View.VISIBLE);
						textBasketCount.setText(Integer.toString(totalQty));

						if (totalQty >= 10) {
							imageBasketCount.setImageResource(R.drawable.counter_red_double);
						}

					} else {
						layoutBasketCountWrapper.setVisibility(View.GONE);
					}

				}
			});

		}

	}

	/**
	 * Changes a basket row's quantity on the server only; the local basket string and badge are
	 * left as they were. Returns true only when Acknowledge reads "Success".
	 */
	public boolean updateBasket(String basketId, String quantity) {
		MyHttpPost httpPost = new MyHttpPost("updateBasket");
		httpPost.setCacheEnabled(false);
		httpPost.addParam("[BasketItemList][UpdateBasketItemDto][BasketId]", basketId);

		if (!"".equals(getCustomerId())) {
			httpPost.addCustomerId();
		}

		httpPost.addParam("[BasketItemList][UpdateBasketItemDto][Quantity]", quantity);

		if ("".equals(getCustomerId()) && !"".equals(getSessionId())) {
			httpPost.addSessionId();
		}

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		boolean success = false;
		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Acknowledge");
			if (acknowledge.equals(ACKNOWLEDGE_SUCCESS)) {
				success = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns true at once, without a request, when LBApplication.isLoggedIn is already set.
	 * Otherwise valid credentials store the CustomerGuid that later requests send, and set the
	 * membership flag and its stored analytics value. Invalid credentials or a failed request
	 * return false and leave preferences unchanged. This method does not set isLoggedIn itself.
	 */
	public boolean login(String email, String pass) {
		boolean success = true;

		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);

		if (LBApplication.isLoggedIn) {
			return true;
		}

		MyHttpPost httpPost = new MyHttpPost("login");
		httpPost.setCacheEnabled(false);

		httpPost.addParam("[LoginDto][Email]", email);
		httpPost.addParam("[LoginDto][Password]", pass);

		// When an anonymous session exists, its GUID is sent inside the login data alongside the
		// credentials.
		if (!"".equals(getSessionId())) {
			httpPost.addSessionId("[LoginDto]");
		}

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmProduct = (Element) xmlDoc.selectSingleNode("/response");

			if (getValueFromElement(elmProduct, "ValidCredentials").equals("1")) {
				prefs.edit().putString("CustomerId", getValueFromElement(elmProduct, "CustomerGuid")).commit();
				LBApplication.isMember = getValueFromElement(elmProduct, "IsClubMember").equals("1");
				prefs.edit().putInt("Analytics", LBApplication.getEncryptedIsMember(LBApplication.isMember)).commit();
				success = true;
			} else {
				success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * Success here is a reply whose Success element is "1", not the Acknowledge element used
	 * elsewhere. No customer or session id is sent, only the message id.
	 */
	public boolean markMessageAsRead(String messageId) {

		boolean success = false;

		MyHttpPost httpPost = new MyHttpPost("markMessageAsRead");
		httpPost.setCacheEnabled(false);

		httpPost.addParam("[messageId]", messageId);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "./Success");
			if (acknowledge.equals("1")) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return success;

	}

	/**
	 * Reads the customer GUID straight from preferences and sends it under a lower-case key. Any
	 * failure returns 0, which cannot be told apart from having no unread messages.
	 */
	public int getUnreadMessageCount() {

		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		int count = 0;

		MyHttpPost httpPost = new MyHttpPost("getUnreadMessageCount");
		httpPost.setCacheEnabled(false);

		String guid = prefs.getString("CustomerId", "");
		httpPost.addParam("[customerGuid]", guid);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			count = Integer.parseInt(getValueFromElement(elmResponse, "NumberOfUnreadMessages"));

		} catch (Exception e) {

			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Collects CustomerMessage items from every SentMessages container in the reply; null means
	 * the request or parse failed.
	 */
	public ArrayList<Message> getSentMessages() {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);

		MyHttpPost httpPost = new MyHttpPost("getSentMessagesForCustomer");
		httpPost.setCacheEnabled(false);

		String guid = prefs.getString("CustomerId", "");
		httpPost.addParam("[customerGuid]", guid);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		ArrayList<Message> messages = new ArrayList<Message>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List msgList = xmlDoc.selectNodes("//*/SentMessages");
			messages = parseMessage(msgList, "CustomerMessage");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return messages;
	}

	/**
	 * Same as getSentMessages, but reads ReceivedMessages containers and the item tag the server
	 * uses for messages sent to the customer.
	 */
	public ArrayList<Message> getRecievedMessages() {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);

		MyHttpPost httpPost = new MyHttpPost("getReceivedMessagesForCustomer");
		httpPost.setCacheEnabled(false);

		String guid = prefs.getString("CustomerId", "");
		httpPost.addParam("[customerGuid]", guid);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		ArrayList<Message> messages = new ArrayList<Message>();

		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			List msgList = xmlDoc.selectNodes("//*/ReceivedMessages");
			messages = parseMessage(msgList, "TalrozoMessage");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return messages;
	}

	/**
	 * Sends a subject and body with the stored customer GUID; success is a Success element equal
	 * to "1".
	 */
	public boolean sendMessage(String subject, String message) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);

		MyHttpPost httpPost = new MyHttpPost("sendMessageToTalrozo");
		httpPost.setCacheEnabled(false);

		httpPost.addParam("[subject]", subject);
		httpPost.addParam("[message]", message);

		String guid = prefs.getString("CustomerId", "");
		httpPost.addParam("[customerGuid]", guid);

		String strResponseXml = null;

		if (strResponseXml == null || "".equals(strResponseXml)) {
			strResponseXml = httpPost.execute();
		}

		boolean success = false;
		try {
			SAXReader saxReader = new SAXReader();
			Document xmlDoc = saxReader.read(new StringReader(strResponseXml));
			Element elmResponse = (Element) xmlDoc.selectSingleNode("/response");

			String acknowledge = getValueFromElement(elmResponse, "Success");
			if (acknowledge.equals("1")) {
				success = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * For each container node, every child named itemTag becomes a Message. MessageId, Subject,
	 * Message and DateCreated are required: a missing one throws to the caller, and MessageId must
	 * parse as a long.
	 */
	private ArrayList<Message> parseMessage(List msgList, String itemTag) {
		ArrayList<Message> messages = new ArrayList<Message>();

		Iterator<?> msgIter = msgList.iterator();
		while (msgIter.hasNext()) {

			Element elmMsg = (Element) msgIter.next();
			List listItem = elmMsg.selectNodes("./" + itemTag);

			Iterator<?> itemIter = listItem.iterator();
			while (itemIter.hasNext()) {
				Message message = new Message();
				Element elmMessage = (Element) itemIter.next();
				message.id = Long.parseLong(elmMessage.selectSingleNode("MessageId").getText());
				message.subject = elmMessage.selectSingleNode("Subject").getText();
				message.content = elmMessage.selectSingleNode("Message").getText();
				message.date = elmMessage.selectSingleNode("DateCreated").getText();

				// Check to see whether the message has been read:
				try {
					if (elmMessage.selectSingleNode("DateRead").getText().equals("")) {
						message.read = false;
					} else {
						message.read = true;
					}
				} catch (NullPointerException ex) {
					message.read = true;
				}
				messages.add(message);
			}
		}
		return messages;
	}

	/**
	 * Builds a Message locally from its parts, with no request.
	 */
	public Message addMessage(String subject, String content, long id, String date, boolean read) {
		Message message = new Message();
		message.id = id;
		message.subject = subject;
		message.content = content;
		message.date = date;
		message.read = read;
		return message;
	}

	/**
	 * Returns an XML element such as <p:CustomerGuid>id</p:CustomerGuid> for the given prefix. The
	 * customer GUID is preferred, then the session GUID; "" is returned when neither is stored.
	 */
	private String getUserIdXmlFormat(String tagPrefix) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		String idFormatted = "";

		String custId = prefs.getString("CustomerId", "");
		String sessionId = prefs.getString("SessionId", "");

		if (prefs.contains("CustomerId") && !custId.equals("")) {
			idFormatted = "<" + tagPrefix + ":" + "CustomerGuid" + ">" + custId + "</" + tagPrefix + ":" + "CustomerGuid" + ">";
		} else if (prefs.contains("SessionId") && !sessionId.equals("")) {
			idFormatted = "<" + tagPrefix + ":" + "SessionGuid" + ">" + sessionId + "</" + tagPrefix + ":" + "SessionGuid" + ">";
		}

		return idFormatted;
	}

	/**
	 * Read from preferences on every call, so an id saved by login becomes visible to the very
	 * next request; "" when none is stored.
	 */
	public String getCustomerId() {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		return prefs.getString("CustomerId", "");
	}

	/**
	 * Set by addToWishList or addToCart from the server's SessionGuid; "" until then.
	 */
	public String getSessionId() {
		SharedPreferences prefs = mContext.getSharedPreferences("com.talrozo", Context.MODE_PRIVATE);
		return prefs.getString("SessionId", "");
	}

	// CartItems and WishList items share the same structure
	private Product parseProduct(Element elmProduct) {
		Product product = new Product();

		// Reads the flat product fields directly from the item element; missing tags become ""
		// through getValueFromElement.
		product.productId = getValueFromElement(elmProduct, "ProductId");
		product.productRoleValue = getValueFromElement(elmProduct, "RoleValue");
		product.roleValueIds = getValueFromElement(elmProduct, "RoleValueIds");
		product.productType = getValueFromElement(elmProduct, "ProductType");
		product.productTypeId = getValueFromElement(elmProduct, "ProductTypeId");

		product.sellingPrice = getValueFromElement(elmProduct, "SellingPrice");
		product.subCategoryId = getValueFromElement(elmProduct, "SubCategoryId");
		product.thumbBigName = getValueFromElement(elmProduct, "ThumbBigName");
		if (product.thumbBigName != null) {
			product.thumbBigName = product.thumbBigName.replace("\n", "").replace("\r", "");
		}

		product.thumbTinyName = getValueFromElement(elmProduct, "ThumbTinyName");
		if (product.thumbTinyName != null) {
			product.thumbTinyName = product.thumbTinyName.replace("\n", "").replace("\r", "");
		}

		product.title = getValueFromElement(elmProduct, "Title");

		product.categoryId = getValueFromElement(elmProduct, "CategoryId");
		product.format = getValueFromElement(elmProduct, "Format");
		product.freeProduct = getValueFromElement(elmProduct, "FreeProduct");
		product.ISBN = getValueFromElement(elmProduct, "Isbn");
		product.memberPrice = getValueFromElement(elmProduct, "MemberPrice");

		try {
			product.nonMemberPrice = getValueFromElement(elmProduct, "NonMemberPrice");
			product.welcomePrice = getValueFromElement(elmProduct, "WelcomePrice");
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

		return product;
	}

	/**
	 * Evaluates nodeName relative to element and returns the node's text trimmed, e.g. "  12.50\n"
	 * gives "12.50". A null element, a missing node or any XPath error gives "", so callers can
	 * compare with equals without a null check.
	 */
	private static String getValueFromElement(Element element, String nodeName) {
		String result = "";
		try {
			result = element.selectSingleNode(nodeName).getText();
		} catch (Exception e) {
			// missing node yields an empty value
		}
		if (result == null) {
			return "";
		} else {
			return result.trim();
		}
	}

	/**
	 * Pretty-prints a parsed reply to standard output; a null document is ignored.
	 */
	public void printDocument(Document document) {
		if (document != null) {
			XMLWriter writer;
			OutputFormat format = OutputFormat.createPrettyPrint();
			try {
				writer = new XMLWriter(System.out, format);
				writer.write(document);
				writer.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// DATABASE METHODS -----------------------------------------------------------------------------------------------------------------------

	public void initDatabase() {
		if (dbHelper == null) {
			dbHelper = new DbHelper(mContext);
		}
	}

	/**
	 * Static, so closing affects every instance; the next getDatabase, readCache or writeCache
	 * reopens the connection through its own helper.
	 */
	public static void closeDatabase() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Reopens the shared connection whenever it is missing or was closed by the cache methods.
	 */
	public synchronized SQLiteDatabase getDatabase() {
		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}
		return db;
	}

	/**
	 * Returns the cached reply for the key, or "" when caching is off, no row exists, or the row
	 * has expired, in which case the row is deleted. Expiry is in Unix seconds: a row written at
	 * 1000 expires at 1600, is returned when read at 1599 and deleted at 1601. LIMIT 1 examines a
	 * single row for the key.
	 */
	public synchronized String readCache(String theKey) {
		if (!cacheEnabled) {
			return "";
		}

		isReadingCache = true;
		String response = "";
		String query = "SELECT * FROM requests WHERE key = ? LIMIT 1";

		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}

		Cursor result = db.rawQuery(query, new String[] { theKey });
		if (result.moveToFirst()) {
			Log.w(TAG, "___ READ found key:" + theKey);
			Integer expireAt = result.getInt(result.getColumnIndex("expire"));
			Integer currentTimeStamp = (int) (System.currentTimeMillis() / 1000);
			Log.w(TAG, "___ EXPIRE check (expireAt < currentTimeStamp):" + expireAt + " < " + currentTimeStamp);
			// has DB record expired?
			if (expireAt < currentTimeStamp) {
				// The _id comes from the row just read as an integer, so concatenating it into the
				// statement adds no caller-supplied text.
				query = "DELETE FROM requests WHERE _id = " + result.getInt(result.getColumnIndex("_id"));
				Log.w(TAG, "___ EXPIRE delete: " + query);
				db.execSQL(query);
			} else {
				response = result.getString(result.getColumnIndex("response"));
				Log.w(TAG, "___ NOT EXPIRED");
			}
		} else {
			Log.w(TAG, "___ READ FAILED key:" + theKey);
		}

		result.close();

		isReadingCache = false;

		// Closes the shared connection after the read unless a write has its flag raised.
		if (!isWritingCache) {
			if (db.isOpen()) {
				closeDatabase();
			}
		}

		return response;
	}

	/**
	 * Stores a reply with an expiry of now plus EXPIRE_MINUTES, in Unix seconds. Nothing is
	 * written when caching is off or the reply is null or "". Each call inserts a new row, even
	 * for a key already present.
	 */
	public synchronized void writeCache(String theKey, String response) {
		if (!cacheEnabled) {
			return;
		}

		if ((response == null) || "".equals(response)) {
			return;
		}

		isWritingCache = true;

		// Calculate expire time (in seconds)
		Integer expire = EXPIRE_MINUTES * 60;
		expire = (int) (System.currentTimeMillis() / 1000 + expire);

		if (db == null || !db.isOpen()) {
			db = dbHelper.getWritableDatabase();
		}

		// The key and response are bound as parameters; only the computed integer expiry is
		// concatenated into the SQL.
		String query = "INSERT INTO requests (key, response, expire) VALUES (?,?," + expire + ")";
		Cursor queryResult = db.rawQuery(query, new String[] { theKey, response });

		// rawQuery only prepares the statement; stepping the cursor is what runs the INSERT.
		queryResult.moveToFirst();

		isWritingCache = false;

		if (!isReadingCache) {
			if (db.isOpen()) {
				closeDatabase();
			}
		}

		queryResult.close();
	}

	/**
	 * Encodes the map as key=value pairs joined by "|", in HashMap iteration order, which is not
	 * defined. Example: {"12":"557:2","14":""} gives "12=557:2". Keys and values must not contain
	 * "|" or "=", or they will not read back intact.
	 */
	private String stringifyMap(HashMap<String, String> mapData) {
		if (!mapData.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			String key;
			for (Iterator<String> it = mapData.keySet().iterator(); it.hasNext();) {
				key = it.next();

				if (mapData.get(key) == null || "".equals(mapData.get(key))) {
					continue; // skip null or blank values
				}

				sb.append(key).append("=").append(mapData.get(key)).append("|");
			}
			// every value may have been skipped
			return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
		} else {
			return "";
		}

	}

	/**
	 * Splits on "|" (escaped, since split takes a regex) and then on "="; a pair without "=" is
	 * logged and skipped. Example: "12=557:2|bad" gives {"12":"557:2"}. A value containing "="
	 * keeps only the text up to its first "=": "a=b=c" maps a to b.
	 */
	private HashMap<String, String> unstringifyMap(String string) {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] arrPairs = string.split("\\|");
		String[] indiv;

		for (int i = 0; i < arrPairs.length; i++) {
			indiv = arrPairs[i].split("=");
			try {
				map.put(indiv[0], indiv[1]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		return map;
	}

}
