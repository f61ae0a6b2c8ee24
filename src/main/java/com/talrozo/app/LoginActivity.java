/*
 * Shows a sign-in screen whose controls close it, submit credentials, show club and non-club info
 * messages, start either registration type or open password recovery. Signing in sends a "login"
 * request with the email and password, followed by an "updateCartAndWishlist" request, through one
 * LoadTask. The callback writes the outcome to the static LBApplication.isLoggedIn flag. On
 * success it either returns RESULT_OK to a caller that asked for a result or opens the home
 * screen; on failure it stays open and marks both fields as incorrect.
 */
package com.talrozo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrozo.app.LoadTask.LoadCallback;

import java.io.Serializable;
import java.util.HashMap;

public class LoginActivity extends BaseActivity{
	static final String TAG = LoginActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Makes the window fill the screen width but only as tall as its content.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		
		// android.R.id.title is the platform title view; if the theme provides none, findViewById
		// returns null and setText throws.
		TextView textTitle = (TextView) findViewById(android.R.id.title);
		textTitle.setText(getString(R.string.text_sign_in_dialog_title));
		
		initButtons();
	}
	
	private void initButtons(){
		ImageView imageClose = (ImageView) findViewById(R.id.imageClose);
		Button btnSignIn = (Button) findViewById(R.id.btnSignIn);
		ImageView imageInfoClub = (ImageView) findViewById(R.id.imageInfoClub);
		ImageView imageInfoNonClub = (ImageView) findViewById(R.id.imageInfoNonClub);
		Button btnSignUpClub = (Button) findViewById(R.id.btnSignUpClub);
		Button btnSignUpNonClub = (Button) findViewById(R.id.btnSignUpNonClub);
		TextView textForgotPass = (TextView) findViewById(R.id.textForgotPass);
		
		imageClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnSignIn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String email = getStringFromView(R.id.editEmail);
				String password = getStringFromView(R.id.editPass);
				
				// The email and password are added right after the login request and before the
				// cart and wishlist request, which gets no params of its own.
				LoadTask loadTask = new LoadTask(getDataLoader(), getString(R.string.dialog_loading));
				loadTask.addRequest("login");
				loadTask.addParam(email);
				loadTask.addParam(password);
				loadTask.addRequest("updateCartAndWishlist");
				loadTask.setContext(LoginActivity.this);
				loadTask.setCallback(new LoadCallback() {
					@Override
					public void onLoadTaskCompleted(int loadingTaskId, boolean success, HashMap<String, Serializable> mapResults) {
						if(success){
							// The flag is set on both outcomes, so a failed attempt also clears an
							// earlier logged-in state.
							LBApplication.isLoggedIn = true;
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_login_success), Toast.LENGTH_SHORT).show();
							// Callers wanting the outcome pass "loginForResult" as true and get
							// RESULT_OK while this screen closes; without it the user goes on to
							// the home screen.
							if(getIntent().getBooleanExtra("loginForResult", false)){
								setResult(Activity.RESULT_OK);
								finish();
							}else{
								launchHomeScreenActivity();
							}
						}else{
							LBApplication.isLoggedIn = false;
							TextView textLoginInstruct = (TextView)findViewById(R.id.textLoginInstructions);
							textLoginInstruct.setText(R.string.text_incorrect_login);
							textLoginInstruct.setTextColor(getResources().getColor(R.color.red));
							// Both fields get the error background because a single success flag
							// cannot tell which one was wrong.
							findViewById(R.id.editEmail).setBackgroundResource(R.drawable.bg_edittext_incorrect_patch);
							findViewById(R.id.editPass).setBackgroundResource(R.drawable.bg_edittext_incorrect_patch);
						}
					}
					
				});
				loadTask.execute();
			}
			
		});
		
		imageInfoClub.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showAlertDialogOk(getString(R.string.text_info_club_member));
				
			}
		});
		
		imageInfoNonClub.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showAlertDialogOk(getString(R.string.text_info_non_club_member));
			}
		});
		btnSignUpClub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				loadRegistration(LBApplication.TYPE_CLUB);
			}
		});
		btnSignUpNonClub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				loadRegistration(LBApplication.TYPE_NON);
			}
		});
		textForgotPass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// finish() removes sign-in from the back stack, so going back from password
				// recovery does not return here.
				startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
				finish();
			}
		});
	}
}
