/*
 * Shows a dialog-styled activity whose HTML message, two button labels and two function codes come
 * from the launching intent's extras. A button whose code is LBApplication.DIALOG_FUNCTION_NONE is
 * hidden. Pressing any other button finishes the activity with RESULT_OK and the pressed code as
 * "resultFunction", so the caller tells the buttons apart by code. When the positive code is 14 or
 * 20, an extra number or multi-line field is shown, and its text is returned with the result.
 */
package com.talrozo.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class GenericDialogActivity extends BaseActivity{
	public static final String TAG = GenericDialogActivity.class.getSimpleName();
	
	String message;
	int positiveFunction;
	private String positiveButtonText;
	int negativeFunction;
	private String negativeButtonText;
	TextView textMessage;
	boolean firstRun = true;
	boolean inputNumberDecimalEnabled = false;
	boolean inputMultiLine = false;
	private String outboundLink = null;
	
	/**
	 * Standard onCreate method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.dialog_generic);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		/**
		 * Get the passed in values from the intent
		 */
		Intent intent = getIntent();
		// The caller must put these extras in the intent; with none, extras is null and the reads
		// below fail. getInt gives 0 for a missing code.
		Bundle extras = intent.getExtras();
		
		message = extras.getString("message");
		positiveFunction = extras.getInt("positiveFunction");
		positiveButtonText = extras.getString("positiveButtonText");
		negativeFunction = extras.getInt("negativeFuntion");
		negativeButtonText = extras.getString("negativeButtonText");				
		
		/**
		 * Get the buttons and set the actions
		 */		
		Button btnPositive 	= (Button) findViewById(R.id.btnPositive);		
		Button btnNegative 	= (Button) findViewById(R.id.btnNegative);
	
		setButtonAction(positiveFunction, positiveButtonText, btnPositive);
		setButtonAction(negativeFunction, negativeButtonText, btnNegative);		
		
		/**
		 * Set the message
		 */
		textMessage = (TextView) findViewById(R.id.textMessage);
		// The message is parsed as HTML, so markup in it is rendered rather than shown as text.
		textMessage.setText(Html.fromHtml(message));
		
		/**
		 * Set the title
		 */
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(getString(R.string.app_name));		
		
		enableInputs();
	}
	
	public void enableInputs(){
		/**
		 * Number/decimal input
		 */
		if(positiveFunction == 14){
			inputNumberDecimalEnabled = true;
		}else if(positiveFunction == 20)
		{
			inputMultiLine = true;
		}
		
		
		if(inputNumberDecimalEnabled){
			EditText editNumberDecimal = (EditText) findViewById(R.id.editNumberDecimal);
			editNumberDecimal.setVisibility(View.VISIBLE);
		}
		
		/**
		 * Multi line input
		 */
		if(inputMultiLine){
			EditText editMultiLine = (EditText) findViewById(R.id.editMultiLine);
			editMultiLine.setVisibility(View.VISIBLE);
		}	
				
		// A tap on the message opens outboundLink with ACTION_VIEW, but only when it is non-null
		// and non-empty; otherwise the message gets no listener.
		if(outboundLink != null && !"".equals(outboundLink)){
			textMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(outboundLink));
					startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Standard onResume method
	 */
	public void onResume(){
		super.onResume();						
		if(firstRun){
			firstRun = false;
		}		
	}
		
	/**
	 * A method to pass the result back to the activity that called it
	 * @param function
	 */
	public void setResultOk(int function){
		Intent intentResult = new Intent();		
		Bundle extras = new Bundle();
		extras.putInt("resultFunction", function);
		
		if(inputNumberDecimalEnabled){
			EditText editNumberDecimal = (EditText) findViewById(R.id.editNumberDecimal);
			extras.putString("editNumberDecimal", getStringFromView(editNumberDecimal));
		}		
		
		if(inputMultiLine){
			EditText editMultiLine = (EditText) findViewById(R.id.editMultiLine);
			extras.putString("editMultiLine", getStringFromView(editMultiLine));
		}
						
		intentResult.putExtras(extras);
		
		// When this activity is embedded in a parent activity, the result is set on the parent
		// instead of on this one.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, intentResult);
		} else {
			getParent().setResult(Activity.RESULT_OK, intentResult);
		}				
		
		finish();
	}	
	
	/**
	 * A method to set the button state and action
	 * @param function
	 * @param buttonText
	 * @param btnAction
	 */
	public void setButtonAction(final int function, String buttonText, Button btnAction){		
		// Both buttons go through setResultOk and differ only by the code they pass: a negative
		// code of 3 returns resultFunction 3.
		if(function == LBApplication.DIALOG_FUNCTION_NONE){
			btnAction.setVisibility(View.GONE);
		}else{
			btnAction.setText(buttonText);
			btnAction.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					setResultOk(function);					
				}
			});	
		}					
	}
	
	
	@Override
	public void onBackPressed(){
		// Back closes without calling setResult, so the caller gets no resultFunction extra.
		finish();
	}
}
