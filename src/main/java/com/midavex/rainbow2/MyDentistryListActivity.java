/*
 * Lists the stored clinics and lets the user add, edit or delete them. initView installs an empty
 * adapter. On each onResume, refreshList rereads every Clinic row through clinicDao into
 * name/address/tel maps and builds a new adapter whose delete callback removes rows by name and
 * refreshes again. The title bar's add icon opens AddDentistListActivity, and tapping a row opens
 * it with the clinic name for editing. Coming back resumes this screen, which reloads the list.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.midavex.rainbow2.db.Clinic;
import com.midavex.rainbow2.model.ClinicListAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyDentistryListActivity extends Activity {
	private RelativeLayout rl;
	private TextView titleTv;
	private ImageView titleImage;
	private ClinicListAdapter mAdapter;
	private ArrayList<HashMap<String, Object>> adapterList;
	private ListView mListView;
	/**
	 * Null if getDao fails, in which case refreshList skips the query and keeps the current
	 * adapter.
	 */
	private Dao<Clinic, Integer> clinicDao;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_dentistry_list);
		try {
			clinicDao = Rainbow2Application.getInstance().getDBHelper()
					.getDao(Clinic.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		initView();
	}

	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_my_dentistry);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText(getResources().getString(R.string.my_dentist_list));
		titleImage = (ImageView) rl.findViewById(R.id.titlebar_image_right);
		titleImage.setVisibility(View.VISIBLE);
		titleImage.setOnClickListener(addDevice);
		titleImage
        .setBackgroundResource(R.drawable.add);

		mListView = (ListView) findViewById(R.id.my_dentistry_list);
		// An empty list gives the ListView an adapter before onResume fills it.
		adapterList = new ArrayList<HashMap<String, Object>>();
		mAdapter = new ClinicListAdapter(this, adapterList, new String[] {
				"name", "address", "tel" });

		mListView.setAdapter(mAdapter);
	}

	public void close_page(View view) {
		finish();
	}

	private void refreshList() {
		// Final so the delete callback can look up the row it is removing by position.
		final ArrayList<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();
		if (clinicDao != null)
			try {
				List<Clinic> clinicList = clinicDao.queryForAll();
				for (int i = 0; i < clinicList.size(); i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					Clinic data = clinicList.get(i);
					map.put("name", data.getName());
					map.put("address", data.getAddress());
					map.put("tel", data.getTel());
					datalist.add(map);
				}

				// A new adapter is built on every refresh rather than updating the old one's data.
				mAdapter = new ClinicListAdapter(getApplicationContext(), datalist,
						new String[] { "name", "address", "tel" });
				mAdapter.setClinicDeleteListener(new ClinicListAdapter.ClinicClickListener() {

					@Override
					public void onClick(int position) {
						try {
							DeleteBuilder<Clinic, Integer> deleteBuilder = clinicDao.deleteBuilder();
							// Deletes by name, so every clinic sharing that name goes: with two
							// rows named "A", tapping delete on either removes both.
							deleteBuilder.where().eq("name", datalist.get(position).get("name"));
							deleteBuilder.delete();
						} catch (SQLException e) {							
							e.printStackTrace();
						}
						// Rebuilds the list from the database so the removed row disappears.
						refreshList();
					}
				});
				mListView.setAdapter(mAdapter);
				mListView.invalidate();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		// Each item opens the editor, keyed by clinic name. The row is read from the adapter the
		// list shows, which a failed refresh leaves in place.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				String name = (String) ((HashMap<?, ?>) parent.getItemAtPosition(position)).get("name");
				Intent intent = new Intent(MyDentistryListActivity.this,
						AddDentistListActivity.class);
				intent.putExtra("EDIT_CLINIC_NAME", name);
				startActivity(intent);
			}
		});

	}

	private View.OnClickListener addDevice = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(MyDentistryListActivity.this,
					AddDentistListActivity.class));
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here, not only in onCreate, makes clinics added or edited in
		// AddDentistListActivity show on return.
		refreshList();
	}

}
