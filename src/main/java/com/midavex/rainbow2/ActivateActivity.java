/*
 * Activates a device in two steps. scan_device opens EnterSNActivity for a result, and a RESULT_OK
 * reply carries a device id that DoActivate posts, with fixed form fields, to the DEVICE_REGISTER
 * address. DoActivate shows a non-cancelable waiting dialog while the request runs on a background
 * thread, then reads the JSON reply's results code on the UI thread. Codes 1, 2 and 3 open
 * UserInfoActivity with the device id and finish this screen. Code 0 shows a failure message, and
 * a request that produced no response shows a different message.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateActivity extends Activity {
	final String TAG = "ActivateActivity";
	/**
	 * One client is created per activity instance and reused by every DoActivate task it starts.
	 */
	private HttpClient httpClient = new DefaultHttpClient();
	Button btnScan;
	private static final int SCANNING_REQUEST_CODE = 1;
	private RelativeLayout rl;
	private TextView titleTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate_device);	
		initView();
	}
	
	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_setting);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText(getResources().getString(R.string.activation));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void scan_device(View v) {
		Intent intent = new Intent();
		intent.setClass(this, EnterSNActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The reply comes back to onActivityResult tagged with SCANNING_REQUEST_CODE.
		startActivityForResult(intent, SCANNING_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; any other result code falls through and nothing is sent.
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case SCANNING_REQUEST_CODE: 
						String result = data.getExtras().getString("result");
						new DoActivate().execute(Rainbow2Application.DEVICE_REGISTER, result);
						break;
					default :
						break;
				}
				break;
		}
	}
	
	/**
	 * params[0] is the URL and params[1] the device id. The dialog is built when the task object
	 * is created on the UI thread in onActivityResult, before execute runs.
	 */
	private class DoActivate extends AsyncTask<String, Integer, HttpResponse> {
		private List<NameValuePair> paramsValue = new ArrayList<NameValuePair>();
		private String deviceId;
		// waiting dialog shown while the request runs
		private Dialog dialog = new Dialog(ActivateActivity.this, R.style.custom_dialog_no_dim);
		
		@Override
		protected HttpResponse doInBackground(String... params) {
			// Progress is published only to reach the UI thread, where onProgressUpdate shows the
			// waiting dialog; the value 1 is never read.
			publishProgress(1);
			deviceId = params[1];
			HttpPost post = new HttpPost(params[0]);
			paramsValue.add(new BasicNameValuePair("appid", Rainbow2Application.RJ_APPID));
			paramsValue.add(new BasicNameValuePair("devicename",params[1]));
			paramsValue.add(new BasicNameValuePair("brand","EXAMPLEBRAND"));
			paramsValue.add(new BasicNameValuePair("model","VGTRJ"));
			// serial number is taken from characters 5..12 of the device id
			paramsValue.add(new BasicNameValuePair("sn",params[1].substring(5, 13)));
			try {
				post.setEntity(new UrlEncodedFormEntity(paramsValue, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				HttpResponse response = httpClient.execute(post);
				// Buffering the body lets onPostExecute read it later on the UI thread, after this
				// method has returned.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				Log.d("Http Post Response:",response.toString());
				return response;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A null result is how a protocol or I/O failure reaches onPostExecute.
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.waiting_loading_progress);
			dialog.show();
		}
		
		@Override
		protected void onPostExecute(HttpResponse result) {
			// The dialog is dismissed before the result is examined, so it closes whether or not a
			// response arrived.
			if (dialog.isShowing()) dialog.dismiss();
			if (result != null) {
				try {
					String responseText = EntityUtils.toString(result.getEntity());
					String responseResult = new JSONObject(responseText).getString("results");
					Intent intent = new Intent(ActivateActivity.this, UserInfoActivity.class);
					// The results field is parsed as an integer: 2 passes the id under
					// SEARCH_DEVICE_NAME, 1 and 3 pass it under DEVICE_NAME, and a value outside 0
					// to 3 does nothing.
					switch (Integer.valueOf(responseResult)) {
						case 0:
							Toast.makeText(ActivateActivity.this, R.string.fail, Toast.LENGTH_LONG).show();
							break;
						case 1:
							intent.putExtra("DEVICE_NAME", deviceId);
							ActivateActivity.this.startActivity(intent);
							ActivateActivity.this.finish();
							break;
						case 2:
							intent.putExtra("SEARCH_DEVICE_NAME", deviceId);
							ActivateActivity.this.startActivity(intent);
							ActivateActivity.this.finish();
							break;
						case 3:
							intent.putExtra("DEVICE_NAME", deviceId);
							ActivateActivity.this.startActivity(intent);
							ActivateActivity.this.finish();
							break;
						default:
							break;
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Log.i("Parse Exception",e + "");
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("IO Exception 2",e + "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				netIsConnected();
			}
			super.onPostExecute(result);
		}
		
		/**
		 * Runs when no response came back; it checks the active network and shows the
		 * activation_step_2 message whether or not the network is connected.
		 */
		private void netIsConnected() {
			ConnectivityManager cm = (ConnectivityManager) ActivateActivity.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				Toast.makeText(ActivateActivity.this, R.string.activation_step_2, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ActivateActivity.this, R.string.activation_step_2, Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	public void close_page(View view) {
		finish();
	}
}
