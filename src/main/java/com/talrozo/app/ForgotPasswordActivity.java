/*
 * Shows a forgot-password form whose send button checks the typed email and, if it is valid, runs
 * a LoadTask request named "forgotPassword" with the email as its only parameter. The callback
 * reads the reply stored under that same key and picks one of three alert dialogs from it. An
 * invalid email marks the field and shows an alert without sending any request.
 */
package com.talrozo.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;

public class ForgotPasswordActivity extends BaseActivity{
	@SuppressWarnings("unused")
	private static final String TAG = ForgotPasswordActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_forgot_password);
		// Width fills the screen while height wraps the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		setImageLoader();
				
		//set the title
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(getString(R.string.text_forgot_password_popup_title));
		
		initButtons();
	}
	
	/**
	 * Method to set up the buttons in this activity
	 */
	public void initButtons(){		
		
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String email = getStringFromView(R.id.editEmail);
				if(Validate.email(email)){
					LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_sending), "forgotPassword");
					loadTask.addParam(email);
					loadTask.setContext(ForgotPasswordActivity.this);
					loadTask.setCallback(new LoadTask.LoadCallback() {					
						@Override
						public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
							String responseMessage = (String) mapResults.get("forgotPassword");														
							
							// A reset counts only when the load succeeded and the reply is exactly
							// "Success"; that dialog is tied to
							// LBApplication.DIALOG_FUNCTION_LOGIN_CLOSE. A null reply or "Failure"
							// gets the generic error, and any other text, even on success, is
							// shown to the user as it came.
							if(success && "Success".equals(responseMessage)){
								dialogsEnabled = true;
								showAlertDialog(getString(R.string.dialog_password_reset_success), LBApplication.DIALOG_FUNCTION_LOGIN_CLOSE, getString(R.string.btn_ok_caps));
							}else if("Failure".equals(responseMessage) || responseMessage == null){									
								showAlertDialogOk(getString(R.string.generic_loading_error));
							}else{
								showAlertDialogOk(responseMessage);
							}
						}
					});					
					loadTask.execute();
					// This runs as soon as the task starts, before any reply arrives, so the field
					// is reset whatever the request's outcome.
					editTextReset(R.id.editEmail);
				}else{
					editTextError(R.id.editEmail, true);
					showAlertDialogOk(getString(R.string.error_invalid_email));
				}								
			}
		});			
	}			
}
