/*
 * Shows a paged report of twelve session scores for one player. onCreate loads the stored UserData
 * rows. initView then finds the row whose device id matches the "GAME_PLAYER" extra to fill in the
 * name and photo, builds a score query URL from that id, the "PEROID" extra and today's date, and
 * starts querySessionScore. The task's onPostExecute parses the JSON reply into scoreRecord, which
 * setFragmentText reads whenever onClick moves page between 1 and 12 and calls pageNumber. An
 * empty or missing player id, or a request that returns nothing, closes the screen.
 */
package com.midavex.rainbow2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.midavex.rainbow2.db.UserData;
import com.midavex.rainbow2.fragment.R10_frag;
import com.midavex.rainbow2.fragment.R11_frag;
import com.midavex.rainbow2.fragment.R12_frag;
import com.midavex.rainbow2.fragment.R1_frag;
import com.midavex.rainbow2.fragment.R2_frag;
import com.midavex.rainbow2.fragment.R3_frag;
import com.midavex.rainbow2.fragment.R4_frag;
import com.midavex.rainbow2.fragment.R5_frag;
import com.midavex.rainbow2.fragment.R6_frag;
import com.midavex.rainbow2.fragment.R7_frag;
import com.midavex.rainbow2.fragment.R8_frag;
import com.midavex.rainbow2.fragment.R9_frag;
import com.midavex.rainbow2.model.ImageHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreInfoActivity extends FragmentActivity implements
		View.OnClickListener {
	private RelativeLayout rl;
	private TextView titleTv, percentTv;
	private ImageView backPage, forwardPage, photo;
	/**
	 * Index of the session on screen, kept between 1 and 12 by onClick; it starts at 1 to match
	 * the R1_frag that initView shows first.
	 */
	private int page = 1;
	/**
	 * One client for every querySessionScore run; onDestroy shuts down its connection manager.
	 */
	private HttpClient httpClient = new DefaultHttpClient();
	/**
	 * Stays null until a reply with results 1 arrives. It is then empty if session1 was blank, and
	 * otherwise holds keys session1 to session12 with the reply's values.
	 */
	private HashMap<String, String> scoreRecord;
	List<UserData> devices;
	private TextView userName;
	/**
	 * Today's date as yyyyMMdd, which forms the last path segment of the score query.
	 */
	String time;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_info_activity);

		// Users must be loaded before initView, which searches them for the player.
		try {
			Dao<UserData, Integer> deviceDao = Rainbow2Application
					.getInstance().getDBHelper().getDao(UserData.class);
			devices = deviceDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		initView();
	}

	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_moreinfo);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText(getResources().getString(R.string.report));

		backPage = (ImageView) findViewById(R.id.moreinfo_img_back);
		backPage.setOnClickListener(this);

		percentTv = (TextView) findViewById(R.id.moreinfo_tv_percent);

		forwardPage = (ImageView) findViewById(R.id.moreinfo_img_forward);
		forwardPage.setOnClickListener(this);
		// The first page appears before any scores arrive; onPostExecute sets its percent later.
		R1_frag r1 = new R1_frag();
		changeFragment(r1);
		photo = (ImageView) findViewById(R.id.report_photo);
		userName = (TextView) findViewById(R.id.report_name);
		Intent intent = getIntent();
		if (intent != null) {
			String searchName = intent.getStringExtra("GAME_PLAYER");
			// There is no break, so every matching row is applied and with duplicate device ids
			// the last one wins.
			for (UserData userdata : devices) {

				if (userdata.getDevice_id().equals(searchName)) {
					userName.setText(userdata.getName());
					if (userdata.getHead() != null) {
						Bitmap image = ImageHelper.bytes2bitmap(userdata
								.getHead());
						photo.setImageBitmap(image);
					}
				}
			}

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");// 设置日期格式
			// Calendar.getInstance() uses the device's default time zone, so the date is the local
			// day.
			Calendar mCal = Calendar.getInstance();
			time = df.format(mCal.getTime());
			String period = intent.getStringExtra("PEROID");
			
			String type = "sessions";
			
			// For player id "abc" and period "p" this gives SCORE_QUERY + "abc/p/sessions/" +
			// time. The URL is built before the check below, but it is only sent when the id is
			// non-empty.
			String url =Rainbow2Application.SCORE_QUERY + searchName + "/"
					+ period + "/" + type + "/" + time;
			if (searchName != null && !searchName.equals("")) {
				new querySessionScore().execute(url);
			} else {
				// A null or empty player id means there is nothing to query, so the screen shows a
				// notice and closes without a request.
				Toast.makeText(
						MoreInfoActivity.this,
						getResources().getString(R.string.no_data).toString(),
						Toast.LENGTH_LONG).show();
				this.finish();
			}
		}

	}

	@Override
	protected void onDestroy() {
		// The client's connections are closed with the screen.
		httpClient.getConnectionManager().shutdown();
		super.onDestroy();
	}

	/**
	 * Public with a single View parameter, the signature Android needs for a layout onClick
	 * attribute.
	 */
	public void close_page(View view) {
		finish();
	}

	/**
	 * replace swaps out whatever fragment is in moreinfo_fg. commit is asynchronous, so the swap
	 * is applied on a later pass of the main thread.
	 */
	private void changeFragment(Fragment f) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.moreinfo_fg, f);
		transaction.commit();

	}

	/**
	 * Maps page n to fragment Rn_frag and score key "session"+n; for example, n = 3 gives R3_frag
	 * and "session3". Values outside 1 to 12 change nothing.
	 */
	private void pageNumber(int n) {

		switch (n) {
		case 1:
			R1_frag r1 = new R1_frag();
			changeFragment(r1);
			setFragmentText("session1");
			break;
		case 2:
			R2_frag r2 = new R2_frag();
			changeFragment(r2);
			setFragmentText("session2");
			break;
		case 3:
			R3_frag r3 = new R3_frag();
			changeFragment(r3);
			setFragmentText("session3");
			break;
		case 4:
			R4_frag r4 = new R4_frag();
			changeFragment(r4);
			setFragmentText("session4");
			break;
		case 5:
			R5_frag r5 = new R5_frag();
			changeFragment(r5);
			setFragmentText("session5");
			break;
		case 6:
			R6_frag r6 = new R6_frag();
			changeFragment(r6);
			setFragmentText("session6");
			break;
		case 7:
			R7_frag r7 = new R7_frag();
			changeFragment(r7);
			setFragmentText("session7");
			break;
		case 8:
			R8_frag r8 = new R8_frag();
			changeFragment(r8);
			setFragmentText("session8");
			break;
		case 9:
			R9_frag r9 = new R9_frag();
			changeFragment(r9);
			setFragmentText("session9");
			break;
		case 10:
			R10_frag r10 = new R10_frag();
			changeFragment(r10);
			setFragmentText("session10");
			break;
		case 11:
			R11_frag r11 = new R11_frag();
			changeFragment(r11);
			setFragmentText("session11");
			break;
		case 12:
			R12_frag r12 = new R12_frag();
			changeFragment(r12);
			setFragmentText("session12");
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.moreinfo_img_back:

			// From page 2, back goes to page 1: both arrows are reset first, then back switches to
			// rback1 to mark the start.
			if (page > 1) {
				page--;
				pageNumber(page);
				backPage.setImageResource(R.drawable.rback);
				forwardPage.setImageResource(R.drawable.rforward);
				if (page == 1) {
					backPage.setImageResource(R.drawable.rback1);
				}

			} else if (page == 1) {
				pageNumber(page);
				backPage.setImageResource(R.drawable.rback1);
			}
			break;
		case R.id.moreinfo_img_forward:
			// Forward mirrors back, so going from page 11 to 12 sets rforward1, and forward on
			// page 12 reloads that page.
			if (page < 12) {
				page++;
				pageNumber(page);
				forwardPage.setImageResource(R.drawable.rforward);
				backPage.setImageResource(R.drawable.rback);
				if (page == 12) {
					forwardPage.setImageResource(R.drawable.rforward1);
				}

			} else if (page == 12) {

				pageNumber(page);
				forwardPage.setImageResource(R.drawable.rforward1);
			}
			break;
		}

	}

	/**
	 * Shows the stored value with a percent sign, for example "80" becomes "80 %". The
	 * NullPointerException catch covers scoreRecord still being null because no usable reply has
	 * arrived.
	 */
	private void setFragmentText(String s) {
		try {
			if (scoreRecord.get(s) != null) {
				percentTv.setText(scoreRecord.get(s)
						+ " %");
			} else {
				percentTv.setText(getResources().getString(R.string.no_data)
						.toString());
			}
		} catch (NullPointerException e) {
			percentTv.setText(getResources().getString(R.string.no_data)
					.toString());
		}

	}

	private class querySessionScore extends
			AsyncTask<String, Integer, HttpResponse> {
		/**
		 * Never filled, so the POST body is an empty form and all query data travels in the URL
		 * path.
		 */
		private List<NameValuePair> paramsValue = new ArrayList<NameValuePair>();

		private String deviceId;
		/**
		 * Built when the task is created, which happens on the UI thread in initView.
		 */
		private Dialog dialog = new Dialog(MoreInfoActivity.this,
				R.style.custom_dialog_no_dim);

		@Override
		protected HttpResponse doInBackground(String... params) {

			// Reporting progress from the background thread makes onProgressUpdate show the
			// waiting dialog on the UI thread; the value 1 is not read.
			publishProgress(1);
			HttpPost post = new HttpPost(params[0]);
			try {
				post.setEntity(new UrlEncodedFormEntity(paramsValue, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				HttpResponse response = httpClient.execute(post);
				// Buffering reads the whole body into memory, so onPostExecute can read it on the
				// UI thread.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				Log.d("Http Post Response:", response.toString());
				return response;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A null result sends onPostExecute to netIsConnected.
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
			// The dialog is dismissed before any parsing, so it is closed on every path.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {

				try {
					String responseText = EntityUtils
							.toString(result.getEntity());
					Log.e("responseText", responseText);

					JSONObject jsonObj = new JSONObject(responseText);
					String responseResult = jsonObj.getString("results");

					// Results -1, 0 and 2 all show no_data plus a notice, 1 fills the scores, and
					// any other number leaves the screen unchanged.
					switch (Integer.valueOf(responseResult)) {
					case -1:
						percentTv.setText(getResources().getString(
								R.string.no_data).toString());
						Toast.makeText(
								MoreInfoActivity.this,
								getResources().getString(R.string.no_data)
										.toString(), Toast.LENGTH_LONG).show();

						break;
					case 0:
						percentTv.setText(getResources().getString(
								R.string.no_data).toString());
						Toast.makeText(
								MoreInfoActivity.this,
								getResources().getString(R.string.no_data)
										.toString(), Toast.LENGTH_LONG).show();
						break;
					case 1:
						scoreRecord = new HashMap<String, String>();
						// Only session1 is tested. If a later key is missing, getString throws
						// partway, so scoreRecord keeps the sessions before it and the
						// JSONException branch shows no_data.
						if (jsonObj.getString("session1").equals("")
								|| jsonObj.getString("session1") == null) {
							percentTv.setText(getResources().getString(
									R.string.no_data).toString());
						} else {
							scoreRecord.put("session1",
									jsonObj.getString("session1"));
							scoreRecord.put("session2",
									jsonObj.getString("session2"));
							scoreRecord.put("session3",
									jsonObj.getString("session3"));
							scoreRecord.put("session4",
									jsonObj.getString("session4"));
							scoreRecord.put("session5",
									jsonObj.getString("session5"));
							scoreRecord.put("session6",
									jsonObj.getString("session6"));
							scoreRecord.put("session7",
									jsonObj.getString("session7"));
							scoreRecord.put("session8",
									jsonObj.getString("session8"));
							scoreRecord.put("session9",
									jsonObj.getString("session9"));
							scoreRecord.put("session10",
									jsonObj.getString("session10"));
							scoreRecord.put("session11",
									jsonObj.getString("session11"));
							scoreRecord.put("session12",
									jsonObj.getString("session12"));
							// Shows session1 because the screen opens on page 1.
							percentTv.setText(scoreRecord.get("session1")
									+ " %");
						}
						break;
					case 2:
						percentTv.setText(getResources().getString(
								R.string.no_data).toString());
						Toast.makeText(
								MoreInfoActivity.this,
								getResources().getString(R.string.no_data)
										.toString(), Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Log.i("Parse Exception", "" + e);
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("IO Exception 2", "" + e);
				} catch (JSONException e) {
					e.printStackTrace();
					percentTv.setText(getResources().getString(R.string.no_data)
							.toString());
				}
			} else {
				netIsConnected();
			}
			super.onPostExecute(result);
		}

		/**
		 * Uses the active network to tell a server failure from having no network at all. Either
		 * way the screen closes, because it has nothing to show.
		 */
		private void netIsConnected() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				Toast.makeText(MoreInfoActivity.this,
						"Service connection failed", Toast.LENGTH_LONG).show();
				MoreInfoActivity.this.finish();
			} else {
				Toast.makeText(MoreInfoActivity.this,
						"internet connection failed", Toast.LENGTH_LONG)
						.show();
				MoreInfoActivity.this.finish();
			}
		}

	}

}
