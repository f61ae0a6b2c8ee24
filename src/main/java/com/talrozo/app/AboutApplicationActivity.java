/*
 * Shows the About screen: it picks a logo image by the app-wide language setting and fills the
 * version label from the installed package's versionName.
 */
package com.talrozo.app;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutApplicationActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about_application);

		ImageView talroZoLogo = (ImageView)findViewById(R.id.imageTalroZoLogo);

		// Only the exact, case-sensitive value "English" gets the English logo; any other language
		// gets the no-padding logo.
		if(LBApplication.LANGUAGE.equals("English")){talroZoLogo.setImageResource(R.drawable.logo_eng);}else{talroZoLogo.setImageResource(R.drawable.logo_af_no_padding);}

		// Read the version number of the application and set on the About page
		try
		{
			// Any exception leaves the version label as laid out.
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

			TextView version = (TextView)findViewById(R.id.textVersion);

			version.setText(packageInfo.versionName);
		}catch(Exception e){}
	}
}
