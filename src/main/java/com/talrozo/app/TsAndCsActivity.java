/*
 * Shows the bundled terms-and-conditions HTML in a WebView, picking the Afrikaans page when
 * LBApplication.LANGUAGE is "Afrikaans".
 */
package com.talrozo.app;

import android.os.Bundle;
import android.webkit.WebView;

public class TsAndCsActivity extends BaseActivity{
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_ts_and_cs);
        setImageLoader();//do this before createView()
        
        createView();
	}
	
	public void createView(){
		WebView webContent = (WebView)findViewById(R.id.webContent);
		
		if(LBApplication.LANGUAGE.equals("English")){
			webContent.loadUrl("file:///android_asset/ts_and_cs_eng.html");
		}else if(LBApplication.LANGUAGE.equals("Afrikaans")){
			webContent.loadUrl("file:///android_asset/ts_and_cs_afr.html");
		}else{
			webContent.loadUrl("file:///android_asset/ts_and_cs_eng.html");
		}
	}
	
}
