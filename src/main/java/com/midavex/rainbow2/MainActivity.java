/*
 * Home screen. It starts a pulsing animation on the start button, staggers an entry animation
 * across five menu buttons, and opens one screen per button through onClick handlers. On each
 * resume it loads all UserData records and stamps any record that was never activated with the
 * current time. It then collects the names of records whose brush head was last changed more than
 * 90 days ago. If any are due, a non-cancelable dialog lists them; OK resets their change time,
 * and Cancel leaves them due, so the dialog returns on the next resume.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.midavex.rainbow2.db.UserData;
import com.midavex.rainbow2.model.CustomDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	private ImageView startBtn, reportBtn,userInfoBtn, deviceBtn, tutorialBtn, settingBtn;
	/**
	 * When this is true at onResume, the flag is cleared and the screen finishes and relaunches
	 * itself with its own intent.
	 */
	private boolean configChanged = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initView();

	}

	private void initView() {
		startBtn = (ImageView) findViewById(R.id.main_start_btn);
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.start_btn_anim);
		startBtn.startAnimation(animation);
		reportBtn = (ImageView) findViewById(R.id.main_report);
		userInfoBtn = (ImageView) findViewById(R.id.main_info);
		deviceBtn = (ImageView) findViewById(R.id.main_rainbow);
		tutorialBtn = (ImageView) findViewById(R.id.main_tutorial);
		settingBtn = (ImageView) findViewById(R.id.main_setting);
		// Delays from 100 to 500 ms make the buttons animate one after another, report first and
		// settings last.
		setAnim(reportBtn, 100);
		setAnim(userInfoBtn, 200);
		setAnim(deviceBtn, 300);
		setAnim(tutorialBtn, 400);
		setAnim(settingBtn, 500);
	}

	/**
	 * The *_act methods are public and take a View so the layout can bind them as onClick
	 * handlers; each starts one screen.
	 */
	public void start_act(View view) {
		startActivity(new Intent(this, GameActivity.class));
	}

	public void report_act(View view) {
    	startActivity(new Intent(this, ReportMainActivity.class));
	}

	public void info_act(View view) {
		startActivity(new Intent(this, DentalInfoActivity.class));
	}

	public void rainbow_act(View view) {
		startActivity(new Intent(this, DeviceActivity.class));
	}

	public void tutorial_act(View view) {
		startActivity(new Intent(this, TutorialActivity.class));
	}

	public void setting_act(View view) {
		startActivity(new Intent(this, SettingActivity.class));
	}

	/**
	 * Each call posts to a new Handler created on the UI thread, so the animation starts on that
	 * thread after the given delay in ms.
	 */
	private void setAnim(final View view, int time) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.main_btn_anim);
				view.startAnimation(animation);
			}
		}, time);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A database failure here is only printed, so the home screen still shows, just
			// without the reminder.
			setChangeToothbrushHead();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if(configChanged){
			configChanged = false;
			finish();
			startActivity(getIntent());
		}
	}

	void setChangeToothbrushHead() throws SQLException{
		// One timestamp serves the whole pass, so the due check here and the one in the OK handler
		// share the same reference time.
		final long nowTime = System.currentTimeMillis();
		final CustomDialog changeTBHead = new CustomDialog(this, R.layout.change_brush_dialog, R.style.custom_dialog_no_dim);
		ListView list = (ListView) changeTBHead.findViewById(R.id.list_change_brush_device);
		ArrayList<String> brushList = new ArrayList<String>();
		
		final Dao<UserData, Integer> deviceDao = Rainbow2Application.getInstance().getDBHelper().getDao(UserData.class);
		final List<UserData> devices = deviceDao.queryForAll();
		for(UserData device : devices){
			// A record with no activate_time gets both times set to now, so a new device is not
			// due until 90 days later.
			if(device.getActivate_time() == null){
				device.setActivate_time(String.valueOf(nowTime));
				device.setChange_time(String.valueOf(nowTime));
				deviceDao.update(device);
			}
			// change_time is stored as a decimal string of epoch milliseconds. The limit is
			// 7,776,000,000 = 90 × 86,400,000 ms. For example, a record changed 91 days ago gives
			// timeDiff 7,862,400,000, which is over the limit, so it is listed.
			long brushChange = Long.valueOf(device.getChange_time());
			long timeDiff = nowTime - brushChange;
			// brush head is due after 90 days
	        if(timeDiff > 7776000000L){
				brushList.add(device.getName());
			}
		}
		// When nothing is due, no dialog is shown.
		if(!brushList.isEmpty()){
			ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, brushList);
			list.setAdapter(itemsAdapter);
			// Not cancelable, so the user has to pick OK or Cancel.
			changeTBHead.setCancelable(false);
			TextView ok_tv = (TextView) changeTBHead.findViewById(R.id.tv_ok);
			TextView cancel_tv = (TextView) changeTBHead.findViewById(R.id.tv_cancel);
			ok_tv.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// OK resets change_time only on the devices listed as due.
					for(UserData device: devices){
						// Each record is tested again against the same nowTime and limit, because
						// brushList holds only names.
						if(nowTime - Long.valueOf(device.getChange_time()) <= 7776000000L) continue;
						device.setChange_time(String.valueOf(nowTime));
						try {
							deviceDao.update(device);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					changeTBHead.dismiss();		
				}
			});
			cancel_tv.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Cancel changes nothing, so the same records are listed again on the next
					// resume.
					changeTBHead.dismiss();
				}
			});
			changeTBHead.show();
		}
		
	}
}
