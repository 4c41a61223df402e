/*
 * Presents a dental info menu with two tappable rows. The first opens MyDentistryListActivity and
 * the second ShareReportListActivity, each started on top of this screen, and close_page finishes
 * it.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DentalInfoActivity extends Activity implements View.OnClickListener {
	private ImageView myDentistBtn, shareBtn;
	private LinearLayout layout1, layout2;
	private RelativeLayout rl;
	private TextView titleTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dental_info_main);
		initView();
	}
	
	/**
	 * Clicks are taken on the whole row layouts, which register this activity as their listener.
	 */
	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_dental);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText(getResources().getString(R.string.dental_info));
		myDentistBtn = (ImageView) findViewById(R.id.dental_img_mydentist);
		shareBtn = (ImageView) findViewById(R.id.dental_img_share);
		layout1 = (LinearLayout) findViewById(R.id.mydental_layout1);
		layout1.setOnClickListener(this);
		layout2 = (LinearLayout) findViewById(R.id.mydental_layout2);
		layout2.setOnClickListener(this);
	}
	
	public void close_page(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; ids other than the two rows are ignored, and this
		// screen stays in the back stack beneath the list it opens.
		switch (v.getId()) {
			case R.id.mydental_layout1 :
				startActivity(new Intent(DentalInfoActivity.this, MyDentistryListActivity.class));
				break;
			case R.id.mydental_layout2 :
				startActivity(new Intent(DentalInfoActivity.this, ShareReportListActivity.class));
				break;
			default :
				break;
		}
	}
}
