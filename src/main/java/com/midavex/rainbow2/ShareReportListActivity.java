/*
 * Lists every stored UserData record with its avatar, device id and name, and opens
 * ShareReportSendActivity for the tapped row, passing that device id as "DEVICE_ID". initView
 * installs an empty adapter; each onResume reloads all records from the ORMLite DAO and replaces
 * the adapter, so records added or changed on other screens appear when the user returns.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.midavex.rainbow2.db.UserData;
import com.midavex.rainbow2.model.DeviceListAdapter;
import com.midavex.rainbow2.model.ImageHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareReportListActivity extends Activity {
	private RelativeLayout rl;
	private TextView titleTv;

	private ArrayList<HashMap<String, Object>> adapterList;
	private DeviceListAdapter mAdapter;
	private Dao<UserData, Integer> dao;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_report_list_main);

		// Replaced in refreshList by a DAO taken from the database helper.
		dao = Rainbow2Application.getInstance().getUserDao();

		initView();
	}

	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_share_report_list);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText(getResources().getString(R.string.share_reports));
		mListView = (ListView) findViewById(R.id.share_list);

		adapterList = new ArrayList<HashMap<String, Object>>();
		// These keys must match the map keys filled in refreshList.
		mAdapter = new DeviceListAdapter(this, adapterList, new String[] {
				"pic", "deviceID", "userName" });
		mListView.setAdapter(mAdapter);
	}

	public void close_page(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume keeps the list in step with the database after returning from
		// other screens.
		refreshList();
	}

	private void refreshList() {
		// Final so the click listener reads from the same list the adapter shows; the tapped
		// position indexes straight into it.
		final ArrayList<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();
		try {
			dao = Rainbow2Application.getInstance().getDBHelper()
					.getDao(UserData.class);
			if (dao != null) {
				List<UserData> userlist = dao.queryForAll();
				for (int i = 0; i < userlist.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					UserData data = userlist.get(i);
					// get Bitmap
					if (data.getHead() != null) {
						byte[] head = data.getHead();
						Bitmap headpic = ImageHelper.bytes2bitmap(head);
						map.put("pic", headpic);
					} else {
						Bitmap temp = ImageHelper
								.drawableToBitmap(getResources().getDrawable(
										R.drawable.nonphoto));
						map.put("pic", temp);
					}
					map.put("deviceID", data.getDevice_id());
					map.put("userName", data.getName());
					datalist.add(map);
				}

				mAdapter = new DeviceListAdapter(getApplicationContext(),
						datalist, new String[] { "pic", "deviceID", "userName" });
				mAdapter.setBtnViewInvisible(true);
				mListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// Reads the deviceID entry of the tapped row, which goes out as
								// the DEVICE_ID extra.
								String name = (String) datalist.get(position)
										.get("deviceID");
								Intent intent = new Intent(
										ShareReportListActivity.this,
										ShareReportSendActivity.class);
								intent.putExtra("DEVICE_ID", name);
								startActivity(intent);
							}
						});
				mListView.setAdapter(mAdapter);
				mListView.invalidate();
			}
		} catch (SQLException e) {
			// A query failure leaves the previously shown list and adapter in place.
			e.printStackTrace();
		}
	}
}
