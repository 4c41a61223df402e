/*
 * Shows a score report for one stored device: onCreate loads every stored UserData row, and
 * initView picks the row whose device id was passed in the intent or saved as the last player,
 * shows its name and photo, and starts a query for today's date. The period (day, week or month)
 * and type (quality or regularity) fields are shared state: each tap in onClick changes one of
 * them, restyles the selector and launches a new querySessionScore with the current deviceId,
 * period, type and time. The task posts to a URL built from those four values, blocks the screen
 * with a waiting dialog, then animates the returned average onto the circular progress bar or
 * shows a no-data label.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.midavex.rainbow2.db.UserData;
import com.midavex.rainbow2.effects.CircularProgressBar;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * --------SKILL REPORT MAIN ACTIVITY----------
 * 报告页面
 */
public class ReportMainActivity extends Activity implements View.OnClickListener {

    private ImageView qualityImg, regularityImg, moreInfoImg;
    /**
     * Second URL path segment; it starts as "day" to match the day tab that the first query
     * reports on.
     */
    private String period = "day"; // 默认查询日
    /**
     * Third URL path segment, switched only by the quality and regularity icons; the more-info
     * icon leaves it as it was.
     */
    private String type = "quality"; // 默认查询质量
    List<UserData> devices;// 设备
    /**
     * One client serves every querySessionScore run; its connection manager is shut down in
     * onDestroy, so no task may use it after that.
     */
    private HttpClient httpClient = new DefaultHttpClient(); // 定义一个HTTP请求
    private ImageView photo;
    private TextView userName, dayTv, weekTv, monthTv, titleTv;
    private RelativeLayout rl;
    private UserData user;
    /**
     * Progress-bar subtitle, set in onPostExecute from the current type and read later by the
     * animation listener; it keeps its previous value if type matches neither known value.
     */
    private String title_view = null;
    /**
     * Stays empty unless a stored device matches the requested id. All later queries and the
     * more-info screen use it.
     */
    private String deviceId = "";
    /**
     * Today's date as eight digits, year then month then day, fixed once in initView; every later
     * query reuses it whatever the period.
     */
    private String time = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_main);

        // Loads all stored devices; on SQLException the error is only printed and devices stays
        // unassigned.
        try {
            Dao<UserData, Integer> deviceDao = Rainbow2Application.getInstance().getDBHelper()
                    .getDao(UserData.class);
            devices = deviceDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // initView walks devices, so it has to run after the database read above.
        initView();
    }

    /**
     * Binds views and click handlers, then resolves the device and starts the first query.
     */
    private void initView() {
        rl = (RelativeLayout) findViewById(R.id.include_setting);
        titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
        titleTv.setText(getResources().getString(R.string.report));

        dayTv = (TextView) findViewById(R.id.report_tv_day);
        dayTv.setOnClickListener(this);

        weekTv = (TextView) findViewById(R.id.report_tv_week);
        weekTv.setOnClickListener(this);

        monthTv = (TextView) findViewById(R.id.report_tv_month);
        monthTv.setOnClickListener(this);

        regularityImg = (ImageView) findViewById(R.id.report_img_reqularity);
        regularityImg.setOnClickListener(this);

        qualityImg = (ImageView) findViewById(R.id.report_img_quality);
        qualityImg.setOnClickListener(this);

        moreInfoImg = (ImageView) findViewById(R.id.report_img_moreinfo);
        moreInfoImg.setOnClickListener(this);

        photo = (ImageView) findViewById(R.id.report_photo);
        userName = (TextView) findViewById(R.id.report_name);

        // Device id to report on: the GAME_PLAYER extra, or else the saved LAST_GAMER value, which
        // defaults to the empty string.
        String searchName = getIntent().getStringExtra("GAME_PLAYER");
        if (searchName == null) {
            searchName = Rainbow2Application.getInstance().getPreferences().getString("LAST_GAMER", "");
        }
        // With duplicate ids the last match sets the name, and the photo comes from the last match
        // that has a head image.
        for (UserData userdata : devices) {
            if (userdata.getDevice_id().equals(searchName)) {
                deviceId = searchName;
                userName.setText(userdata.getName());
                if (userdata.getHead() != null) {
                    Bitmap image = ImageHelper.bytes2bitmap(userdata.getHead());
                    photo.setImageBitmap(image);
                }
            }
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        Calendar mCal = Calendar.getInstance();
        time = df.format(mCal.getTime());

        // The first query sends searchName itself, so it goes out even when no stored device
        // matched and deviceId is still empty.
        if (searchName != null) {
            new querySessionScore().execute(searchName, period, type, time);
        }
    }

    @Override
    protected void onDestroy() {
        // The client's connections are closed with the screen.
        httpClient.getConnectionManager().shutdown();
        super.onDestroy();
    }

    /**
     * Takes a View so it can serve as an onClick handler; it only finishes the activity.
     */
    public void close_page(View view) {
        finish();
    }

    /**
     * 类型获取 常量 dwm
     * 
     * @param v
     */
    @Override
    public void onClick(View v) {
        // A period tab gets the dwm_a background and blue text while the other two get dwm_b and
        // white; a type icon gets sb and the other two sa. Each of these taps starts a fresh query
        // with the updated field.
        switch (v.getId()) {
            case R.id.report_tv_day:
                period = "day";
                dayTv.setBackgroundResource(R.drawable.dwm_a);
                dayTv.setTextColor(getResources().getColor(R.color.gameview_name_title_blue));
                weekTv.setBackgroundResource(R.drawable.dwm_b);
                weekTv.setTextColor(getResources().getColor(R.color.color_white));
                monthTv.setBackgroundResource(R.drawable.dwm_b);
                monthTv.setTextColor(getResources().getColor(R.color.color_white));
                new querySessionScore().execute(deviceId, period, type, time);
                break;
            case R.id.report_tv_week:
                period = "week";
                dayTv.setBackgroundResource(R.drawable.dwm_b);
                dayTv.setTextColor(getResources().getColor(R.color.color_white));
                weekTv.setBackgroundResource(R.drawable.dwm_a);
                weekTv.setTextColor(getResources().getColor(R.color.gameview_name_title_blue));
                monthTv.setBackgroundResource(R.drawable.dwm_b);
                monthTv.setTextColor(getResources().getColor(R.color.color_white));
                new querySessionScore().execute(deviceId, period, type, time);
                break;
            case R.id.report_tv_month:
                period = "month";
                dayTv.setBackgroundResource(R.drawable.dwm_b);
                dayTv.setTextColor(getResources().getColor(R.color.color_white));
                weekTv.setBackgroundResource(R.drawable.dwm_b);
                weekTv.setTextColor(getResources().getColor(R.color.color_white));
                monthTv.setBackgroundResource(R.drawable.dwm_a);
                monthTv.setTextColor(getResources().getColor(R.color.gameview_name_title_blue));
                new querySessionScore().execute(deviceId, period, type, time);
                break;
            case R.id.report_img_reqularity:
                type = "regularity";
                regularityImg.setImageResource(R.drawable.sb);
                qualityImg.setImageResource(R.drawable.sa);
                moreInfoImg.setImageResource(R.drawable.sa);
                new querySessionScore().execute(deviceId, period, type, time);
                break;
            case R.id.report_img_quality:
                type = "quality";
                regularityImg.setImageResource(R.drawable.sa);
                qualityImg.setImageResource(R.drawable.sb);
                moreInfoImg.setImageResource(R.drawable.sa);
                new querySessionScore().execute(deviceId, period, type, time);
                break;
            // More info changes neither period nor type; it passes the current period under the
            // key PEROID, which the receiver must read with that spelling.
            case R.id.report_img_moreinfo:
                regularityImg.setImageResource(R.drawable.sa);
                qualityImg.setImageResource(R.drawable.sa);
                moreInfoImg.setImageResource(R.drawable.sb);
                // With no matched device, a toast is shown and this screen closes instead of
                // opening the detail screen.
                if (deviceId == null || deviceId.equals("")) {
                    Toast.makeText(this, getResources().getString(R.string.no_data).toString(), Toast.LENGTH_LONG)
                            .show();
                    finish();
                    break;
                }
                Intent intent = new Intent(ReportMainActivity.this, MoreInfoActivity.class);
                intent.putExtra("GAME_PLAYER", deviceId);
                intent.putExtra("PEROID", period);
                startActivity(intent);
                break;

        }
    }

    /**
     * 加载成绩
     * 
     */
    private class querySessionScore extends AsyncTask<String, Integer, HttpResponse> {
        /**
         * Never filled, so each POST carries an empty form body and all query data travels in the
         * URL path.
         */
        private List<NameValuePair> paramsValue = new ArrayList<NameValuePair>();
        private String mTime;
        private String mdeviceId, period, type;
        /**
         * Each task builds its own dialog when it is constructed, which happens on the UI thread
         * in initView or onClick.
         */
        private Dialog dialog = new Dialog(ReportMainActivity.this, R.style.custom_dialog_no_dim);
        /**
         * Looked up when the task is built; every task writes into this same bar on the activity's
         * layout.
         */
        final CircularProgressBar circularProgressBar = (CircularProgressBar)findViewById(R.id.circularprogressbar2); //报告

        /**
         * Expects four strings in the order device id, period, type, date; fewer would throw
         * ArrayIndexOutOfBoundsException.
         */
        @Override
        protected HttpResponse doInBackground(String... params) {
            // Makes onProgressUpdate show the waiting dialog on the UI thread; the value 1 itself
            // is never read.
            publishProgress(1);
            mdeviceId = params[0];
            period = params[1];
            type = params[2];
            mTime = params[3];
            // For example, device id abc with period week and type quality gives SCORE_QUERY
            // followed by "abc/week/quality/" and the date string, with values appended as they
            // are.
            String url = Rainbow2Application.SCORE_QUERY + mdeviceId + "/" + period + "/"
                    + type + "/" + mTime;
            HttpPost post = new HttpPost(url);
            try {
                post.setEntity(new UrlEncodedFormEntity(paramsValue, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                HttpResponse httpRequest = httpClient.execute(post);
                // Buffering reads the body here on the worker thread, so onPostExecute can read it
                // on the UI thread without network I/O.
                httpRequest.setEntity(new BufferedHttpEntity(httpRequest.getEntity()));
                Log.d("Http Post Response:", httpRequest.toString());
                return httpRequest;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null stands for any transport failure; onPostExecute then checks connectivity to
            // choose its toast.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Not cancelable, so only onPostExecute can close it.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.waiting_loading_progress);
            dialog.show();
        }

        @Override
        protected void onPostExecute(HttpResponse result) {

            // Dismissed before anything else, so the dialog also closes for a null result and for
            // parse failures.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result != null) {
                try {

                    String responseText = EntityUtils.toString(result.getEntity());
                    Log.e("responseText", responseText);
                    JSONObject jsonObj;

                    jsonObj = new JSONObject(responseText);

                    // results arrives as a string: 1 means a score is present, 0 and -1 both mean
                    // no data, and any other number leaves the bar untouched.
                    String responseResult = jsonObj.getString("results");

                    Integer average;
                    switch (Integer.valueOf(responseResult)) {
                        case 1:
                            // averageValue is the target percentage; for example "75" animates the
                            // bar from 0 to 75, with the title counting up to 75%.
                            average = Integer.valueOf(jsonObj.getString("averageValue"));
                            if (type.equals("quality")) {
                                title_view = getResources().getString(R.string.quality_report_view);
                            } else if (type.equals("regularity")) {
                                title_view = getResources().getString(R.string.regularity_report_view);
                            }
                            
                            // Lets a results value of 1 still render as no data; it is final so
                            // the listener below can read it.
                            final boolean noData = "NO Data".equals(jsonObj.optString("message"));
                            // Sizes scale from the day tab's text: a 14-pixel tab gives a
                            // 140-pixel title and a 70-pixel subtitle.
                            circularProgressBar.setTitleTextSize(dayTv.getTextSize() * 10);
                            circularProgressBar.setSubtitleTextSize(dayTv.getTextSize() * 5);
                            circularProgressBar.animateProgressTo(0, average, new CircularProgressBar.ProgressAnimationListener() {

                                @Override
                                public void onAnimationStart() {
                                    circularProgressBar.setSubTitle(title_view);
                                }

                                @Override
                                public void onAnimationProgress(int progress) {
                                    // Each step writes the current value as a percentage, so with
                                    // data the title ends at the average.
                                    if (!noData) circularProgressBar.setTitle(progress + "%");
                                }

                                @Override
                                public void onAnimationFinish() {

                                }
                            });

                            // A "NO Data" message replaces the title with the no-data string even
                            // though results was 1, and the animation leaves it in place.
                            if (noData) {
                                circularProgressBar.setTitle(getResources().getString(R.string.no_data).toString());
                                circularProgressBar.setSubTitle(title_view);
                            }
                            break;
                        // Cases 0 and -1 render the same way: a subtitle for the type, the no-data
                        // title and a short toast, with no animation.
                        case 0:
                            if (type.equals("quality")) {
                                title_view = getResources().getString(R.string.quality_report_view);
                            } else if (type.equals("regularity")) {
                                title_view = getResources().getString(R.string.regularity_report_view);
                            }
                            circularProgressBar.setTitle(getResources().getString(R.string.no_data).toString());
                            circularProgressBar.setSubTitle(title_view);
                            Toast.makeText(ReportMainActivity.this, getResources().getString(R.string.no_data).toString(),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case -1:
                            if (type.equals("quality")) {
                                title_view = getResources().getString(R.string.quality_report_view);
                            } else if (type.equals("regularity")) {
                                title_view = getResources().getString(R.string.regularity_report_view);
                            }
                            circularProgressBar.setTitle(getResources().getString(R.string.no_data).toString());
                            circularProgressBar.setSubTitle(title_view);
                            Toast.makeText(ReportMainActivity.this, getResources().getString(R.string.no_data).toString(),
                                    Toast.LENGTH_SHORT).show();
                            break;

                    }

                } catch (ParseException e1) {
                    // Read and parse failures are only logged, so the bar keeps whatever the
                    // previous query left on it.
                    e1.printStackTrace();
                    Log.i("Parse Exception", "" + e1);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    Log.i("IO Exception 2", "" + e1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Only a failed request reaches here, never a failed parse.
                netIsConnected();
            }
            super.onPostExecute(result);
        }

        /**
         * Picks the toast text: with a connected active network the service is blamed, otherwise
         * the local connection, labelled wifi whatever the network type.
         */
        private void netIsConnected() {
            ConnectivityManager cm = (ConnectivityManager)ReportMainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                Toast.makeText(ReportMainActivity.this, "Service connection failed", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ReportMainActivity.this, "wifi connection failed", Toast.LENGTH_LONG).show();
            }

        }

    }

}
