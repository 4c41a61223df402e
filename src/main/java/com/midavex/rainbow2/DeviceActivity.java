/*
 * Lists every stored UserData record and lets the user edit one, delete one, or open the
 * activation screen. initView builds the title bar and binds an empty adapter. onResume then calls
 * refreshList, which re-queries all records through the ORMLite DAO, turns each into a map keyed
 * "pic", "deviceID" and "userName", and replaces the adapter with a fresh one over that snapshot.
 * The row listeners look up the device ID by position in that same snapshot, so edits and deletes
 * act on what the last refresh loaded. A confirmed delete removes rows by device_id and calls
 * refreshList again, so the list follows the database.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.midavex.rainbow2.db.UserData;
import com.midavex.rainbow2.model.CustomDialog;
import com.midavex.rainbow2.model.DeviceListAdapter;
import com.midavex.rainbow2.model.ImageHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceActivity extends Activity {
	private RelativeLayout rl;
	private Button titleBack;
	private TextView titleTv;
	private ImageView titleImage;
	private ListView mListView;
	private DeviceListAdapter mAdapter;
	/**
	 * Set in onCreate from the application, then replaced in refreshList by a DAO fetched from the
	 * database helper; the delete handler fetches its own DAO.
	 */
	private Dao<UserData, Integer> dao;
	/**
	 * Backs only the empty adapter made in initView; refreshList builds a separate list on each
	 * load.
	 */
	private ArrayList<HashMap<String, Object>> adapterList;
	/**
	 * Attached to the title bar's right image in initView; opens ActivateActivity to add a device.
	 */
	private View.OnClickListener addDevice = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			startActivity(new Intent(DeviceActivity.this, ActivateActivity.class));

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);
		dao = Rainbow2Application.getInstance().getUserDao();
		initView();
	}

	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_device);
		titleBack = (Button) rl.findViewById(R.id.titlebar_btn_back);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText(getResources().getString(R.string.rainbow_and_me));
		titleImage = (ImageView) rl.findViewById(R.id.titlebar_image_right);
		titleImage.setVisibility(View.VISIBLE);
		titleImage.setOnClickListener(addDevice);
		titleImage.setBackgroundResource(R.drawable.add);
		mListView = (ListView) findViewById(R.id.device_list);
		adapterList = new ArrayList<HashMap<String, Object>>();
		// The key array goes to the adapter along with the list; refreshList fills each row map
		// under these same three keys.
		mAdapter = new DeviceListAdapter(this, adapterList, new String[] { "pic", "deviceID", "userName" });
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Runs on every onResume and after every delete. A SQLException from the DAO lookup or query
	 * is only printed, and the current adapter stays in place.
	 */
	private void refreshList() {
		ArrayList<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();
		try {
			dao = Rainbow2Application.getInstance().getDBHelper().getDao(UserData.class);
			if (dao != null) {
				List<UserData> userlist = dao.queryForAll();
				for (int i = 0; i < userlist.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					UserData data = userlist.get(i);
					// When a record has no stored head image, the nonphoto drawable is converted
					// to a Bitmap instead; otherwise the stored bytes are decoded with
					// ImageHelper.bytes2bitmap.
					if (data.getHead() != null) {
						byte[] head = data.getHead();
						Bitmap headpic = ImageHelper.bytes2bitmap(head);
						map.put("pic", headpic);
					} else {
						Bitmap temp = ImageHelper.drawableToBitmap(getResources().getDrawable(R.drawable.nonphoto));
						map.put("pic", temp);
					}
					map.put("deviceID", data.getDevice_id());
					map.put("userName", data.getName());
					datalist.add(map);
				}
				// Each refresh builds a new adapter instead of updating the old one. The listeners
				// below capture this refresh's datalist, so position N maps to the Nth record
				// returned by queryForAll.
				mAdapter = new DeviceListAdapter(getApplicationContext(), datalist, new String[] { "pic", "deviceID", "userName" });
				mAdapter.setDeviceUpdateListener(new DeviceListAdapter.DeviceClickListener() {
					@Override
					public void onClick(int position) {
						// The device ID, not the user name, is what goes to UserInfoActivity as
						// EDIT_DEVICE_ID.
						String name = (String) datalist.get(position).get("deviceID");
						Intent intent = new Intent(DeviceActivity.this, UserInfoActivity.class);
						intent.putExtra("EDIT_DEVICE_ID", name);
						startActivity(intent);

					}
				});
				mAdapter.setDeviceDeleteListener(new DeviceListAdapter.DeviceClickListener() {
					@Override
					public void onClick(final int position) {
						// Nothing is deleted until the OK view in this confirmation dialog is
						// tapped.
						final CustomDialog alertSaveDialog = new CustomDialog(DeviceActivity.this, R.layout.ask_dialog,
								R.style.custom_dialog_no_dim);
						TextView tv = (TextView) alertSaveDialog.findViewById(R.id.ask_alert_title);
						tv.setText(getResources().getString(R.string.confirm_to_delete).toString());
						alertSaveDialog.findViewById(R.id.ask_ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								DeleteBuilder<UserData, Integer> deleteBuilder;
								try {
									final Dao<UserData, Integer> userDao = Rainbow2Application.getInstance().getDBHelper().getDao(UserData.class);
									deleteBuilder = userDao.deleteBuilder();
									// Every row whose device_id column equals this row's ID is
									// removed, so records sharing an ID are all deleted together.
									deleteBuilder.where().eq("device_id", datalist.get(position).get("deviceID"));
									deleteBuilder.delete();
								} catch (SQLException e) {
									e.printStackTrace();
								}
								// The reload runs even when the delete threw, so the list shows
								// whatever the database now holds.
								refreshList();
								alertSaveDialog.dismiss();
							}
						});
						alertSaveDialog.findViewById(R.id.ask_no).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertSaveDialog.dismiss();
							}
						});
						if (!alertSaveDialog.isShowing()) {
							alertSaveDialog.show();
						}
					}
				});
				mListView.setAdapter(mAdapter);
				mListView.invalidate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is public and takes a View so the layout can bind it as an onClick handler; it
	 * just closes the screen.
	 */
	public void close_page(View view) {
		finish();
	}

	public void addDevice(View view) {
	}

	/**
	 * Builds three fixed sample rows that put drawable resource IDs under "pic", whereas
	 * refreshList stores Bitmaps there.
	 */
	private ArrayList<HashMap<String, Object>> userData() {
		ArrayList<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map.put("pic", R.drawable.add);
		map.put("deviceID", "VGTRB00000000");
		map.put("userName", "NICK");
		datalist.add(map);
		map2.put("pic", R.drawable.ic_launcher);
		map2.put("deviceID", "VGTRB00000001");
		map2.put("userName", "NICKK");
		datalist.add(map2);
		map3.put("pic", R.drawable.ic_launcher);
		map3.put("deviceID", "VGTRB00000002");
		map3.put("userName", "Mick");
		datalist.add(map3);
		return datalist;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here means changes made on screens opened from this one appear once the user
		// comes back.
		refreshList();
	}
}
