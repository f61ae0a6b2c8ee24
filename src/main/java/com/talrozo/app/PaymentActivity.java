/*
 * Loads a payment page in a WebView and turns its navigation into an activity result for whoever
 * started this screen. onCreate reads a Payment from the extras; if there is none, it finishes at
 * once with RESULT_CANCELED and an error message. Otherwise CustomWebViewClient follows the page's
 * navigation and watches for two fixed URL prefixes, one marking cancellation and one marking a
 * result, and sets the result from whichever it sees. Back presses step back through the WebView's
 * history before leaving the screen.
 */
package com.talrozo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talrozo.parsedobjects.Payment;

public class PaymentActivity extends BaseActivity {
    
	/**
	 * Read from the "payment" extra; stays null when there are no extras.
	 */
	Payment payment;
	WebView mWebView;
	
	public static final int REQUEST_CODE = 1723;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		// Unlike the detail screen, this window fills both width and height.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		setImageLoader();
		
		loadPassedData();
		
		if(payment == null){
			
			// Without payment data nothing is loaded; the caller receives RESULT_CANCELED with the
			// create-order error in the "message" extra.
			setResultWithMessage(false, getString(R.string.generic_order_create_error));
		}
		else{
			
			mWebView = (WebView) findViewById(R.id.webPayment);
			mWebView.getSettings().setJavaScriptEnabled(true);
			
			mWebView.setWebViewClient(new CustomWebViewClient());
			// The first page loaded is the redirect URL carried by the Payment.
			mWebView.loadUrl(payment.payURedirectUrl);
		}
	}
	
	protected void loadPassedData(){
		
		Bundle extras = getIntent().getExtras();
		
		//Load passed data
		if(extras != null){
			
			payment = (Payment) extras.getSerializable("payment");
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	//
	// Set message field and result code, then finish
	//
	//-------------------------------------------------------------------------------------------------
	private void setResultWithMessage(boolean success, String message){
		
		// Both outcomes attach the message under "message" and finish; only the result code
		// differs.
		Intent intent = new Intent();
		intent.putExtra("message", message);
		
		if(success){
			
			setResult(RESULT_OK, intent);
			finish();
		}
		else{
			
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	//
	// Custom WebViewClient
	//
	//-------------------------------------------------------------------------------------------------
	private class CustomWebViewClient extends WebViewClient
	{
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
	        super.onPageStarted(view, url, favicon);
	        // A long toast with the loading text appears each time any page begins to load.
	        Toast.makeText(PaymentActivity.this, getString(R.string.dialog_loading) , Toast.LENGTH_LONG).show();
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	        // The cancel prefix only sets RESULT_CANCELED; the result prefix sets RESULT_OK with
	        // an empty intent and finishes.
	        if (url.startsWith("https://lb/cancel")){
	            
				setResult(RESULT_CANCELED);
	        }
	        else if (url.startsWith("https://lb/result")){
	            
	        	Intent intent = new Intent();
	        	setResult(RESULT_OK, intent);
	        	finish();
	        }
	        else{
	            
				// Every other URL is loaded in this same WebView, and returning true tells the
				// WebView the navigation was handled here.
				view.loadUrl(url);
			}

	        return true;
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	    	super.onPageFinished(view, url);
	    	
	        // Repeats the prefix checks for pages that reach this point without passing through
	        // shouldOverrideUrlLoading, such as loads started with loadUrl.
	        if (url.startsWith("https://lb/cancel")){
	            
				setResult(RESULT_CANCELED);
	        }
	        else if (url.startsWith("https://lb/result")){
	            
	        	Intent intent = new Intent();
	        	setResult(RESULT_OK, intent);
	        	finish();
	        }
	    }

	}
	
	@Override
	public void onBackPressed(){
		
		// Back first steps through pages already visited in the WebView; only when there is no
		// history left does the default back behavior close the screen.
		if (mWebView.canGoBack()) {
			
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
