/*
 * Shows the registration success screen: the message is picked by type, the bottom image is sized
 * to the screen width, and login is called with the email and password from the intent on each
 * onCreate. Back and the Start Shopping button both reset lastHomeScreenTab to 0 and return to
 * HomeScreenActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.talrozo.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RegisterSuccess extends BaseActivity{

	private int type;
	private String email;
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_register_success);
		setImageLoader();
		loadPassedData(savedInstanceState);
		populateView();
		initButtons();
		
		//bottom pic
				//height is a fixed proportion of the width
		final int width = LBApplication.getScreenWidth(this);
		// The cast truncates, so a width of 1080 gives a height of 396 and a width of 720 gives
		// 264.
		final int height = (int)(width * 0.36666667f);
		
		ImageView imageBottom = (ImageView)findViewById(R.id.imageBottom);
		RelativeLayout.LayoutParams lpImage = (RelativeLayout.LayoutParams)imageBottom.getLayoutParams();
		lpImage.height = height;
		lpImage.width = width;
		imageBottom.setLayoutParams(lpImage);
		imageBottom.invalidate();
		
		// Runs after loadPassedData so that email and password are set; either one stays null if
		// the intent extras lack it.
		login(email, password);
		
	}
	
	private void initButtons(){
		findViewById(R.id.btnStartShopping).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		
		LBApplication.lastHomeScreenTab = 0;
			Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish();
	}
	
	private void populateView(){
		
		// TYPE_JOIN gets the member message, while TYPE_CLUB, TYPE_NON and any other type get the
		// non-member one.
		switch(type){
		case LBApplication.TYPE_CLUB:
		case LBApplication.TYPE_NON:
			((TextView)findViewById(R.id.textRegisterSuccessMessage)).setText(Html.fromHtml(getString(R.string.text_register_success_message_non_member)));
			break;
			
		case LBApplication.TYPE_JOIN:
			((TextView)findViewById(R.id.textRegisterSuccessMessage)).setText(Html.fromHtml(getString(R.string.text_register_success_message_member)));
			break;
			
		default:
			((TextView)findViewById(R.id.textRegisterSuccessMessage)).setText(Html.fromHtml(getString(R.string.text_register_success_message_non_member)));
			break;
	}
		
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key loadPassedData reads back when the activity is recreated.
		outState.putInt("type", type);
	}
	
	protected void loadPassedData(Bundle savedInstanceState){
		
		Bundle extras = getIntent().getExtras();
		
		
		
		// Type comes from saved state first, then from the intent (0 if the key is missing), and
		// is 1 only when there are no extras.
		if(savedInstanceState != null){
			type = savedInstanceState.getInt("type");
		}else if (extras != null) {
			if(extras.containsKey("type")){
				type = extras.getInt("type");
			}else{
				type = 0;
			}
		}else{
			type = 1;		//default to non-member
		}
		
		// Only type is saved, so email and password always come from the intent extras.
		if(savedInstanceState != null && extras != null){
			email = extras.getString("email");
		}else if(extras != null && extras.containsKey("email")){
			email = extras.getString("email");
		}
		
		if(savedInstanceState != null && extras != null){
			password = extras.getString("password");
		}else if(extras != null && extras.containsKey("password")){
			password = extras.getString("password");
		}
		
		
	}

}
