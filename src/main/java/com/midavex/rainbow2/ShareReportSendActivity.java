/*
 * Lets the user email one device's report to up to five addresses: a dentist slot and four more
 * slots, each a text field paired with a toggle. onCreate loads every UserData row from the
 * ORMLite database, and initView fills the name, id and photo from each row whose device id equals
 * the intent's "DEVICE_ID" extra. Tapping a text field opens an edit dialog that writes the typed
 * text back into that field. Tapping a toggle keeps it on only if its field holds a well-formed
 * address. The send button starts one SendReportMail task per checked toggle; each task posts the
 * device id and one address as a form and shows a toast chosen from the JSON "results" code.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.Dao;
import com.midavex.rainbow2.db.UserData;
import com.midavex.rainbow2.model.CustomDialog;
import com.midavex.rainbow2.model.ImageHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class ShareReportSendActivity extends Activity implements
		View.OnClickListener {
	private RelativeLayout rl;
	private TextView titleTv;
	private TextView userName, userId;
	private ImageView photo;
	private ImageView sendMail;
	private ToggleButton tb_mydentist, tb_mail_1, tb_mail_2, tb_mail_3,
			tb_mail_4;
	private TextView tv_mydentist, tv_mail_1, tv_mail_2, tv_mail_3, tv_mail_4;
	private boolean myTb, m1Tb, m2Tb, m3Tb, m4Tb;
	private String time;
	/**
	 * Every stored UserData row, read once in onCreate and scanned in initView for the matching
	 * device id.
	 */
	List<UserData> devices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_report_send);
		try {
			Dao<UserData, Integer> deviceDao = Rainbow2Application.getInstance()
					.getDBHelper().getDao(UserData.class);
			// The query runs before initView because initView iterates this list.
			devices = deviceDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		initView();
	}

	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_share_report_send);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText(getResources().getString(R.string.share_reports));

		photo = (ImageView) findViewById(R.id.report_photo);
		userName = (TextView) findViewById(R.id.report_name);
		userId = (TextView) findViewById(R.id.report_id);

		sendMail = (ImageView) findViewById(R.id.share_report_send);
		sendMail.setOnClickListener(this);
		tv_mydentist = (TextView) findViewById(R.id.share_report_tv_mydentist);
		tv_mydentist.setOnClickListener(this);
		tv_mail_1 = (TextView) findViewById(R.id.share_report_tv_mail_1);
		tv_mail_1.setOnClickListener(this);
		tv_mail_2 = (TextView) findViewById(R.id.share_report_tv_mail_2);
		tv_mail_2.setOnClickListener(this);
		tv_mail_3 = (TextView) findViewById(R.id.share_report_tv_mail_3);
		tv_mail_3.setOnClickListener(this);
		tv_mail_4 = (TextView) findViewById(R.id.share_report_tv_mail_4);
		tv_mail_4.setOnClickListener(this);
		tb_mydentist = (ToggleButton) findViewById(R.id.share_report_cb_mydentist);
		tb_mydentist.setOnClickListener(this);
		tb_mail_1 = (ToggleButton) findViewById(R.id.share_report_cb_mail_1);
		tb_mail_1.setOnClickListener(this);
		tb_mail_2 = (ToggleButton) findViewById(R.id.share_report_cb_mail_2);
		tb_mail_2.setOnClickListener(this);
		tb_mail_3 = (ToggleButton) findViewById(R.id.share_report_cb_mail_3);
		tb_mail_3.setOnClickListener(this);
		tb_mail_4 = (ToggleButton) findViewById(R.id.share_report_cb_mail_4);
		tb_mail_4.setOnClickListener(this);
		Intent intent = getIntent();
	if (intent != null) {
			// The device id from the intent is kept in searchName because sendMail later sends it
			// as the "devicename" value of each request.
			searchName = intent.getStringExtra("DEVICE_ID");
			for (UserData userdata : devices) {
				// The loop never breaks, so if several rows share the id, the last match's values
				// are the ones left on screen.
				if (userdata.getDevice_id().equals(searchName)) {
					userName.setText(userdata.getName());
					userId.setText(userdata.getDevice_id());
					// A row with no head bytes leaves the photo view as the layout defines it.
					if (userdata.getHead() != null) {
						Bitmap image = ImageHelper.bytes2bitmap(userdata
								.getHead());
						photo.setImageBitmap(image);
					}
				}
			}

		}

	}

	public void close_page(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_report_cb_mydentist:
			// When onClick runs, the toggle has already flipped, so isChecked() is its new state.
			// Turning it on keeps it on only if checkMail accepts the field. Turning it off
			// short-circuits past validation and stays off. Example: the field is empty and the
			// user taps the toggle on; isChecked is true, checkMail toasts and returns false, so
			// the toggle is set back to unchecked.
			tb_mydentist.setChecked(tb_mydentist.isChecked() && checkMail(R.id.share_report_tv_mydentist));
			break;
		case R.id.share_report_tv_mydentist:
			setEditDialog(R.id.share_report_tv_mydentist);
			break;
		case R.id.share_report_cb_mail_1:
			tb_mail_1.setChecked(tb_mail_1.isChecked() && checkMail(R.id.share_report_tv_mail_1));
			break;
		case R.id.share_report_tv_mail_1:
			setEditDialog(R.id.share_report_tv_mail_1);
			break;
		case R.id.share_report_cb_mail_2:
			tb_mail_2.setChecked(tb_mail_2.isChecked() && checkMail(R.id.share_report_tv_mail_2));
			break;
		case R.id.share_report_tv_mail_2:
			setEditDialog(R.id.share_report_tv_mail_2);
			break;
		case R.id.share_report_cb_mail_3:
			tb_mail_3.setChecked(tb_mail_3.isChecked() && checkMail(R.id.share_report_tv_mail_3));
			break;
		case R.id.share_report_tv_mail_3:
			setEditDialog(R.id.share_report_tv_mail_3);
			break;
		case R.id.share_report_cb_mail_4:
			tb_mail_4.setChecked(tb_mail_4.isChecked() && checkMail(R.id.share_report_tv_mail_4));
			break;
		case R.id.share_report_tv_mail_4:
			setEditDialog(R.id.share_report_tv_mail_4);
			break;
		case R.id.share_report_send:
			sendMail();
			break;

		default:
			break;
		}
	}

	/**
	 * Each checked toggle launches its own task, so up to five requests can run at once, each with
	 * its own waiting dialog and result toast. Every address is read from its text field at the
	 * moment of sending.
	 */
	private void sendMail() {
		if (tb_mydentist.isChecked()) {
			new SendReportMail().execute(searchName,
					getTvString(R.id.share_report_tv_mydentist));
		}
		if (tb_mail_1.isChecked()) {
			new SendReportMail().execute(searchName,
					getTvString(R.id.share_report_tv_mail_1));
		}
		if (tb_mail_2.isChecked()) {
			new SendReportMail().execute(searchName,
					getTvString(R.id.share_report_tv_mail_2));
		}
		if (tb_mail_3.isChecked()) {
			new SendReportMail().execute(searchName,
					getTvString(R.id.share_report_tv_mail_3));
		}
		if (tb_mail_4.isChecked()) {
			new SendReportMail().execute(searchName,
					getTvString(R.id.share_report_tv_mail_4));
		}
		// The "no address selected" toast appears only when all five toggles are off, that is,
		// when no task was started.
		if (!tb_mydentist.isChecked() && !tb_mail_1.isChecked()
				&& !tb_mail_2.isChecked() && !tb_mail_3.isChecked()
				&& !tb_mail_4.isChecked()) {

			Toast.makeText(this,
					getResources().getString(R.string.mail_not_select), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Looks the view up by id on every call and returns its current text.
	 */
	private String getTvString(int id) {
		TextView tv = (TextView) findViewById(id);
		return tv.getText().toString();
	}

	private void setTvString(int id, String mString) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(mString);
	}

	/**
	 * Builds a new dialog on each tap. Only a click on the enter view copies the typed text into
	 * the target field and dismisses the dialog, so the text stored there is not validated at this
	 * point. Validation happens only when the matching toggle is turned on.
	 */
	private void setEditDialog(int id) {
		final CustomDialog editDialog = new CustomDialog(this,
				R.layout.edit_text_dialog, R.style.custom_dialog_no_dim);
		final EditText edtv = (EditText) editDialog
				.findViewById(R.id.dialog_edit_input);
		final TextView tv = (TextView) findViewById(id);
		edtv.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		TextView mTv = (TextView) editDialog
				.findViewById(R.id.dialog_tv_enter);
		mTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tv.setText(edtv.getText().toString());
				editDialog.dismiss();

			}
		});
		if (!editDialog.isShowing()) {
			editDialog.show();
		}
	}

	private boolean checkMail(int id) {
		StringBuffer error_message = new StringBuffer();
		boolean check_from = true;
		if ("".equals(getTvString(id).trim())) {
			check_from = false;
			error_message.append(getResources().getString(R.string.pls_input_mail)
					.toString() + "\n");
		} else {
			if (!Patterns.EMAIL_ADDRESS.matcher(getTvString(id)).matches()) {
				check_from = false;
				error_message.append(getResources()
						.getString(R.string.invalid_email_address).toString()
						+ "\n");
			}
		}
		if (!check_from) {
			Toast.makeText(this, error_message.toString(), Toast.LENGTH_SHORT).show();
		}
		return check_from;
	}

	private String searchName;

	/**
	 * Each task instance runs once and owns its own HTTP client, form list and waiting dialog.
	 * params[0] is the device id and params[1] is one email address.
	 */
	private class SendReportMail extends
			AsyncTask<String, Integer, HttpResponse> {
		private HttpClient httpClient = new DefaultHttpClient();
		private List<NameValuePair> paramsValue = new ArrayList<NameValuePair>();
		private String deviceId;
		private Dialog dialog = new Dialog(ShareReportSendActivity.this,
				R.style.custom_dialog_no_dim);

		@Override
		protected HttpResponse doInBackground(String... params) {
			// onProgressUpdate runs on the UI thread, so publishing progress here is how the
			// waiting dialog gets shown once background work has begun.
			publishProgress(1);
			// The date is sent as eight digits, year then month then day, in the device's default
			// time zone.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			Calendar mCal = Calendar.getInstance();
			String sDate = df.format(mCal.getTime());
			HttpPost post = new HttpPost(
					Rainbow2Application.SHARE_REPORT);
			paramsValue.add(new BasicNameValuePair("appid", Rainbow2Application.RJ_APPID));
			paramsValue.add(new BasicNameValuePair("devicename", params[0]));
			paramsValue.add(new BasicNameValuePair("email", params[1]));
			paramsValue.add(new BasicNameValuePair("time", sDate));
			try {
				// Java always supports UTF-8, so this catch does not fire in practice and the form
				// body is always set.
				post.setEntity(new UrlEncodedFormEntity(paramsValue, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			try {
				HttpResponse response = httpClient.execute(post);
				// Buffering reads the whole body into memory, so onPostExecute can still read it
				// on the UI thread after the connection has finished.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				Log.d("Http Post Response:", response.toString());
				return response;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A null result, reached only when execute threw, sends onPostExecute to
			// netIsConnected instead of parsing.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			dialog.setCancelable(false);
			dialog.setContentView(R.layout.waiting_loading_progress);
			dialog.show();
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			// The dialog is dismissed before the result is handled, so it closes whether parsing
			// succeeds or throws.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				try {
					String responseText = EntityUtils.toString(result
							.getEntity());
					JSONObject obj = new JSONObject(responseText);
					String responseResult = obj.getString("results");
					// "results" is read as a string and then parsed as an integer. 1 shows the
					// success toast, 0 and -1 show the fail toast, and any other number shows
					// nothing.
					switch (Integer.valueOf(responseResult)) {
					case 0:
						Toast.makeText(ShareReportSendActivity.this,
								ShareReportSendActivity.this.getResources()
										.getString(R.string.fail), Toast.LENGTH_SHORT).show();
						break;
					case 1:
						Toast.makeText(ShareReportSendActivity.this,
								ShareReportSendActivity.this.getResources()
										.getString(R.string.success), Toast.LENGTH_SHORT).show();
						break;
					case -1:
						Toast.makeText(ShareReportSendActivity.this,
								ShareReportSendActivity.this.getResources()
										.getString(R.string.fail), Toast.LENGTH_SHORT).show();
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
				}
			} else {
				netIsConnected();
			}
			super.onPostExecute(result);
		}

		/**
		 * Whether or not a network is active, the same connect-failure toast is shown and the
		 * activity finishes, so any request that got no response closes the screen.
		 */
		private void netIsConnected() {
			ConnectivityManager cm = (ConnectivityManager) ShareReportSendActivity.this
					.getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnected()) {
				Toast.makeText(
						ShareReportSendActivity.this,
						""
								+ (ShareReportSendActivity.this
										.getResources()
										.getString(R.string.mail_connect_fail))
										.toString(), Toast.LENGTH_LONG).show();
				ShareReportSendActivity.this.finish();
			} else {
				Toast.makeText(
						ShareReportSendActivity.this,
						(ShareReportSendActivity.this.getResources()
								.getString(R.string.mail_connect_fail))
								.toString(), Toast.LENGTH_LONG).show();
				ShareReportSendActivity.this.finish();
			}
		}
	}
}
