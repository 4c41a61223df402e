/*
 * Settings screen that stores a music on/off flag in the application's shared preferences, opens
 * the language, suggestion and about screens, and checks for a newer app version. Tapping the
 * update row runs a VersionUpdate task, which fetches the update endpoint on a background thread
 * through the activity's single HttpClient and shows a waiting dialog meanwhile. On the UI thread
 * it parses the JSON reply, compares the reported version with the installed versionName, and
 * either offers the download dialog or reports being current. A null response shows a
 * connection-failure toast and closes the screen.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.midavex.rainbow2.model.CustomDialog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener {
	private Button titleBack;
	private TextView titleTv;
	private RelativeLayout rl;

	private LinearLayout rl_about;
	private LinearLayout rl_lan;
	private LinearLayout rl_sug;
	private LinearLayout rl_update;
	private ToggleButton musicSwitch;
	private ImageView aboutUs;
	private ImageView settingLanguage;
	private ImageView suggestionImg;
	private long lastDownloadId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
	}

	/**
	 * Title bar views are looked up inside the included layout rl rather than the activity root.
	 */
	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_setting);
		titleBack = (Button) rl.findViewById(R.id.titlebar_btn_back);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText(getResources().getString(R.string.settings));
		musicSwitch = (ToggleButton) findViewById(R.id.music_checkBox);
		aboutUs = (ImageView) findViewById(R.id.setting_img_aboutus);
		settingLanguage = (ImageView) findViewById(R.id.setting_img_language);
		suggestionImg = (ImageView) findViewById(R.id.setting_img_suggestion);

		rl_lan=(LinearLayout) findViewById(R.id.setting_layout_language);
		rl_lan.setOnClickListener(this);
		
		rl_sug=(LinearLayout) findViewById(R.id.setting_layout_suggestion);
		rl_sug.setOnClickListener(this);
		
		rl_about=(LinearLayout) findViewById(R.id.setting_layout_aboutus);
		rl_about.setOnClickListener(this);
		
		rl_update=(LinearLayout) findViewById(R.id.setting_layout_update);
		rl_update.setOnClickListener(this);

		// With no stored preference yet, music counts as on.
		if (Rainbow2Application.getInstance().getPreferences()
				.getBoolean(Rainbow2Application.MUSIC_ON, true)) {
			musicSwitch.setChecked(true);
		} else {
			musicSwitch.setChecked(false);
		}
		musicSwitch.setOnClickListener(new ToggleButton.OnClickListener() {

			// The ToggleButton has already flipped its state when onClick runs, so isChecked()
			// gives the new value; commit() writes it synchronously.
			public void onClick(View v) {
				SharedPreferences.Editor editor = Rainbow2Application.getInstance().getPreferences()
						.edit();
				editor.putBoolean(Rainbow2Application.MUSIC_ON,musicSwitch.isChecked());
				editor.commit();
			}
		});
	}

	void saveMusicSetting() {
		
	}
	
	@Override
	protected void onDestroy() {
		// The client's connections are closed with the screen.
		httpClient.getConnectionManager().shutdown();
		super.onDestroy();
	}

	public void close_page(View v) {
		finish();
	}
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_layout_language:
			Intent intent=new Intent(SettingActivity.this,
					SetLanguageActivity.class);
			// Request code 2 is the one onActivityResult reacts to.
			startActivityForResult(intent,2);
			break;
		case R.id.setting_layout_suggestion:
			startActivity(new Intent(SettingActivity.this,
					SuggestionActivity.class));
			break;
		case R.id.setting_layout_aboutus:
			startActivity(new Intent(SettingActivity.this,
					AboutUsActivity.class));
			break;
		case R.id.setting_layout_update:
			// Each tap needs a new task, since an AsyncTask instance can run only once; the
			// empty-string argument is not read by doInBackground.
			new VersionUpdate().execute("");
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			case 2:
				// Rebuilding the activity reloads its layout and string resources; results from
				// other request codes, or without RESULT_OK, are ignored.
				recreate();
				break;
			}
		}
	}
	
	// Versions are compared part by part as integers; a missing part counts as 0
	private boolean checkVersionName(String versionNumber) throws PackageManager.NameNotFoundException{
		PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		String[] cloudParts=versionNumber.split("\\."), localParts=pinfo.versionName.split("\\.");
		// Example: cloud "1.10" against local "1.9.2" gives 1 equal to 1, then 10 greater than 9,
		// so true without reaching the third part. "1.2" against "1.2.0" matches in every part and
		// returns false. A non-numeric part throws NumberFormatException, which the caller's
		// multi-catch turns into a failure toast.
		for(int i=0;i<Math.max(cloudParts.length, localParts.length);i++){
			Integer cloudVersion=i<cloudParts.length ? Integer.valueOf(cloudParts[i]) : 0;
			Integer localVersion=i<localParts.length ? Integer.valueOf(localParts[i]) : 0;
			// Integer.equals compares values, so boxed numbers above the cache range still compare
			// correctly.
			if(!cloudVersion.equals(localVersion)){
				return cloudVersion>localVersion;
			}
		}
		return false;
	}
	
	/**
	 * Built on the first call of showAskForUpdate and kept; later calls only show it again.
	 */
	CustomDialog askForUpdateDialog;
	
	DownloadManager downloadManager;
	void showAskForUpdate(String version,final String url){
		if (askForUpdateDialog == null) {
			askForUpdateDialog = new CustomDialog(SettingActivity.this,
					R.layout.ask_dialog, R.style.custom_dialog_no_dim);
			TextView txt = (TextView) askForUpdateDialog
					.findViewById(R.id.ask_alert_title);
			// The version from the server is inserted into the msg_version_is_found format string.
			txt.setText(String.format(getString(R.string.msg_version_is_found),version));
			// Not cancelable, so only the two buttons below close it.
			askForUpdateDialog.setCancelable(false);
			txt = (TextView) askForUpdateDialog.findViewById(R.id.ask_ok);
			txt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                    // The URL is handed to whatever app handles ACTION_VIEW for it; any exception,
                    // such as no matching activity, is caught and logged so the tap cannot crash
                    // the screen.
                    try{
                    	askForUpdateDialog.dismiss();
                    	
                    	downloadManager =
                			    (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                    	
                    	Uri uri = Uri.parse(url);   
                    	new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    	
                    }catch(Exception e){
                    	e.printStackTrace();
                    }
				}
			});
			txt = (TextView) askForUpdateDialog.findViewById(R.id.ask_no);
			txt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					askForUpdateDialog.dismiss();
				}
			});
		}
		// Prevents a second show() while the dialog is already visible.
		if (!askForUpdateDialog.isShowing()) {
			askForUpdateDialog.show();
		}
	}
	
	/**
	 * One client serves every VersionUpdate run, and onDestroy shuts down its connection manager.
	 */
	private HttpClient httpClient = new DefaultHttpClient();
	/**
	 * Runs the update query off the UI thread and hands the buffered response to onPostExecute; a
	 * null result means the request failed.
	 */
	private class VersionUpdate extends AsyncTask<String, Integer, HttpResponse>{
		private Dialog dialog;
		public VersionUpdate(){
			// Created in the constructor, which runs on the UI thread because execute is called
			// from onClick.
			dialog = new Dialog(SettingActivity.this, R.style.custom_dialog_no_dim); 
		}
		
		@Override
		protected HttpResponse doInBackground(String... arg0) {
			// publishProgress makes onProgressUpdate show the waiting dialog on the UI thread
			// before the network call starts.
			publishProgress(1);
			HttpGet httpGet = new HttpGet(Rainbow2Application.QUERY_NEW_UPDATE);
			HttpResponse response;

			try {
				response = httpClient.execute(httpGet);
				// Buffering reads the whole body here on the background thread, so
				// EntityUtils.toString in onPostExecute does no network I/O on the UI thread.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				Log.d("Http Post Response:", response.toString());
				return response;
				
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			// Reached after a protocol or I/O failure; the null steers onPostExecute to
			// netIsConnected.
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.waiting_loading_progress);
			dialog.show();
		}

		protected void onPostExecute(HttpResponse result) {
			// The waiting dialog is closed before any outcome is handled, including failures.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if(result!=null){
			     try {
				     String response =  EntityUtils.toString(result.getEntity());
				     JSONObject jsonObj = new JSONObject(response);
				     String responseResult = jsonObj.getString("results");
				     // "results" arrives as a string: 0 and 2 show a failure toast, 1 carries
				     // version and url, and any other number does nothing.
				     switch (Integer.valueOf(responseResult)) {
					case 0:
						Toast.makeText(SettingActivity.this, 
								getResources().getString(R.string.fail), 
								Toast.LENGTH_SHORT).show();
				        break;
					case 1:
						String version = jsonObj.getString("version");
						String url = jsonObj.getString("url");
						try{
					        // True only when the server version is strictly newer than the
					        // installed one.
					        if(checkVersionName(version)){
					        	showAskForUpdate(version,url);
					        }else{
					        	Toast.makeText(SettingActivity.this, 
					        			getResources().getString(R.string.msg_version_is_lastest).toString(), 
					        			Toast.LENGTH_LONG).show();
					        }
						}catch(PackageManager.NameNotFoundException e){
							e.printStackTrace();
						}
				        break;
					case 2:
						Toast.makeText(SettingActivity.this, 
								getResources().getString(R.string.fail), 
								Toast.LENGTH_SHORT).show();
				        break;
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Log.i("Parse Exception", "" + e);
				} catch (IOException eio) {
					eio.printStackTrace();
					Log.i("IO Exception 2", "" + eio);
				} catch (JSONException | NumberFormatException e) {
					e.printStackTrace();
					Toast.makeText(SettingActivity.this, 
							getResources().getString(R.string.fail), 
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// No response at all: report the failure and leave the screen.
				netIsConnected();
			}
			super.onPostExecute(result);
		}	

		/**
		 * Shows the connection-failure message and finishes the activity, whether or not an active
		 * network exists.
		 */
		private void netIsConnected() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				Toast.makeText(SettingActivity.this,
						"" + getResources().getString(R.string.mail_connect_fail).
						toString(), Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(SettingActivity.this,
						getResources().getString(R.string.mail_connect_fail).
						toString(), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
}
