/*
 * Scans for Bluetooth LE devices and returns the chosen name string to the caller as the "result"
 * extra, with RESULT_OK. On create, a non-cancelable check dialog appears. Tapping its image, or
 * the rescan button, starts a BtConnectDialog thread that shows a progress dialog for
 * ProgressDialog_Time ms, and it calls scanLeDevice, which arms a stop after SCAN_PERIOD ms. The
 * scan callback records each device once and lists its name, or its address when unnamed, only if
 * the string contains "VGTRJ". It also closes the progress dialog as soon as one match is listed.
 * onResume asks for Bluetooth to be enabled, and onDestroy stops the scan and clears pending
 * handler work.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midavex.rainbow2.model.CustomDialog;

import java.util.ArrayList;

public class EnterSNActivity extends Activity {
	private static final String BRAND_SAMSUNG_NAME = "samsung";

	/*
	 * Bluetooth
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter btAdapt;
	/**
	 * Holds every device seen in the current scan so repeat advertisements are ignored; listDevice
	 * holds only the matching display strings and backs the list adapter.
	 */
	ArrayList<BluetoothDevice> mdeviceList;
	ArrayList<String> listDevice;
	private ListView deviceList;
	private ArrayAdapter<String> listAdapter;
	private Dialog mdialog;
	private Handler mHandler;
	private boolean mScanning;
	private int SCAN_PERIOD = 5000;
	/**
	 * Created by BtConnectDialog's handler on message 1. The scan callback checks it for null
	 * because a match can arrive before that message is handled.
	 */
	Dialog pDialog = null;
	int ProgressDialog_Time = 5000;
	CustomDialog waitingDialog;
	private boolean useSamsungSDK = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_sn_device);
		// Samsung devices below API 18 set useSamsungSDK. In scanLeDevice, that flag skips
		// startLeScan but still arms the timed stop.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2 && BRAND_SAMSUNG_NAME.equals(Build.BRAND)){
			useSamsungSDK = true;
		} 
		initView();
	}

	private void initView() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		this.mdeviceList = new ArrayList<BluetoothDevice>();
		this.listDevice = new ArrayList<String>();
		this.btAdapt = bluetoothManager.getAdapter();
		this.mHandler = new Handler();
		Button mButtonBack = (Button) findViewById(R.id.titlebar_btn_back);
		RelativeLayout abstl = (RelativeLayout) findViewById(R.id.include1);
		TextView tvTitle = (TextView) abstl.findViewById(R.id.titlebar_textview_title);
		tvTitle.setText(getString(R.string.device_scan_device));
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView scanBtn = (ImageView) findViewById(R.id.scan_again);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BtConnectDialog show = new BtConnectDialog();
				// initList empties both lists before a rescan, so a device seen in an earlier scan
				// can be listed again.
				initList();
				show.start();
				scanLeDevice(true);
			}
		});
		this.deviceList = (ListView) findViewById(R.id.scan_device_list);
		// The adapter wraps listDevice directly, so adds and clears appear after
		// notifyDataSetChanged.
		this.listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listDevice);
		deviceList.setAdapter(listAdapter);
		// The check dialog shows at once on create; no scan starts until its image is tapped.
		showDialog();
	}

	/* Enable bluetooth */
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume; if the user declines, onActivityResult closes the screen.
		if (!btAdapt.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the scan so the callback no longer fires. Clearing the handler removes the pending
		// timed stop and its not-found dialog.
		scanLeDevice(false);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// BLE scan callback
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The scan callback can arrive off the main thread, so list changes and dialog work
			// are moved onto the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// BluetoothDevice equality compares addresses, so each device is handled once
					// per scan even if it advertises many times.
					if (!mdeviceList.contains(device)) {
						mdeviceList.add(device);
						try {
							String str = device.getName();
							if (str==null) {
								str = device.getAddress();
							}
							// Only strings containing VGTRJ are listed. The item click listener is
							// attached on the first match and set again on later ones.
							if (str.contains("VGTRJ")) {
								listDevice.add(str);
								deviceList.setOnItemClickListener(device_choice);
							}
						} catch (StringIndexOutOfBoundsException ex) {
						} catch (NullPointerException npex) {
							Log.e("NullPointerException", npex.toString());
						}
					}
					// Once one match is listed, the progress dialog closes before its timed
					// dismissal.
					if (!listDevice.isEmpty() && pDialog != null) {
						if (pDialog.isShowing()) {
							pDialog.dismiss();
						}
					}
					listAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	private void scanLeDevice(final boolean enable) {

			if (enable) {
				// After SCAN_PERIOD (5000 ms) the scan stops. If nothing matched, the not-found
				// dialog appears. Both branches currently do the same thing. A rescan drops the
				// earlier scan's pending stop.
				mHandler.removeCallbacksAndMessages(null);
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mScanning = false;
						if(useSamsungSDK){
							btAdapt.stopLeScan(mLeScanCallback);
							btAdapt.cancelDiscovery();
							if (listDevice.isEmpty()) {
								// When nothing matched, the click listener is detached so an empty
								// list does not react to taps, and then the not-found dialog is
								// shown.
								deviceList.setOnItemClickListener(null);
								listAdapter.notifyDataSetChanged();
								oopsDialog();
							}
						} else{
							btAdapt.stopLeScan(mLeScanCallback);
							btAdapt.cancelDiscovery();
							if (listDevice.isEmpty()) {
				
								deviceList.setOnItemClickListener(null);
								listAdapter.notifyDataSetChanged();
								oopsDialog();
							}
						}
					}
				}, SCAN_PERIOD);
				
				if(useSamsungSDK){
					mScanning = true;
					
				} else{
					mScanning = true;
					btAdapt.startLeScan(mLeScanCallback);
				}
			} else {
				if (useSamsungSDK) {
					mScanning = false;
				}
				else{
					mScanning = false;
					btAdapt.stopLeScan(mLeScanCallback);
					btAdapt.cancelDiscovery();
				}
	
			}
	}

	/**
	 * Times the progress dialog: it posts message 1 to show pDialog, sleeps ProgressDialog_Time ms
	 * (5000), then posts message 2 to hide it. The Handler field is created in the constructor,
	 * which is called from a click on the UI thread, so handleMessage runs there and can touch
	 * views.
	 */
	private class BtConnectDialog extends Thread {

		Handler btConnectHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					pDialog = new Dialog(EnterSNActivity.this, R.style.custom_dialog_no_dim);
					pDialog.setContentView(R.layout.waiting_loading_progress);
					pDialog.setCanceledOnTouchOutside(false);
					pDialog.show();
					break;
				case 2:
					// pDialog may already have been closed by the scan callback, so it is
					// dismissed only if it is still showing.
					if (pDialog.isShowing()) {
						pDialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		};

		@Override
		public void run() {
			btConnectHandler.sendEmptyMessage(1);
			try {
				Thread.sleep(ProgressDialog_Time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			btConnectHandler.sendEmptyMessage(2);
		}
	}

	private AdapterView.OnItemClickListener device_choice = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row text, either the device name or its address, is returned as the result.
			String sn = parent.getItemAtPosition(position).toString();

			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", sn);
			resultIntent.putExtras(bundle);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	};

	private void showDialog() {
		this.waitingDialog = new CustomDialog(this, R.layout.check_device_dialog, R.style.custom_dialog_no_dim_no_translucent);

		ImageView tv = (ImageView) waitingDialog.findViewById(R.id.tv_check_device_dialog);
		// Because the dialog is not cancelable, back does not dismiss it; tapping the image is the
		// way to start scanning.
		waitingDialog.setCancelable(false);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BtConnectDialog show = new BtConnectDialog();
				show.start();
				scanLeDevice(true);
				waitingDialog.dismiss();
			}
		});
		waitingDialog.show();
	}

	private void initList() {
		mdeviceList.clear();
		listDevice.clear();
	}

	private void oopsDialog() {
		// Called when a timed scan ends with no matching device; a new Dialog is built on each
		// call.
		mdialog = new Dialog(this, R.style.custom_dialog_no_dim);
		mdialog.setContentView(R.layout.device_not_found);
		if (!mdialog.isShowing()) {
			mdialog.show();
		}
	}
}
