/*
 * Shows the about screen, setting the title bar text and a version label read from the installed
 * package; close_page ends it.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutUsActivity extends Activity{
	private RelativeLayout rl;
	private TextView titleTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_main);
		initView();
	}

	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_aboutus);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);		
		titleTv.setText(getResources().getString(R.string.setting_about));
		try {
			// The label becomes the about_vesion string, a space, then this package's versionName;
			// if the lookup throws, only the stack trace is printed and the label keeps its layout
			// text.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView versionTv = (TextView) findViewById(R.id.tv_version);
			versionTv.setText(getString(R.string.about_vesion) + " " + info.versionName);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
	}
	
	public void close_page(View view) {
		finish();
	}
}
