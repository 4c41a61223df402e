/*
 * Adds or edits a clinic record (name, address, phone, dentist, booking time) stored through an
 * ORMLite Dao. The form's values live in on-screen TextViews. Each image beside a field opens a
 * dialog that copies typed text into that TextView, the date image opens a date and time picker
 * that writes a formatted booking string, and the title bar's right image validates and saves.
 * When the intent carries EDIT_CLINIC_NAME, editMode fills the form from the record with that
 * name, and saving then updates that record's id.
 */
package com.midavex.rainbow2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.midavex.rainbow2.db.Clinic;
import com.midavex.rainbow2.model.CustomDialog;

import java.sql.SQLException;
import java.util.Calendar;

public class AddDentistListActivity extends Activity implements View.OnClickListener {
	private RelativeLayout rl;
	private TextView titleTv;
	private ImageView titleImg;
	private TextView tv_name, tv_address, tv_tel, tv_dentist, tv_daytime;
	private ImageView img_name, img_address, img_tel, img_dentist, img_daytime;
	/**
	 * Rebuilt on each checkData call, so messages from an earlier attempt are not kept.
	 */
	private StringBuffer error_message;
	private Dao<Clinic, Integer> clinicDao;
	/**
	 * Seeded by showDateTimePick, updated by the picker listeners, then read by the dialog's save
	 * button; the month is 0-based as in Calendar.
	 */
	private int setYear, setMonth, setDay, setHour, setMinute, ampm;
	private String ampmString;
	
	private boolean editMode = false;
	/**
	 * Row id of the record being edited; it is only read when editMode is true.
	 */
	int  edit_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_dentist_list);
		try {
			clinicDao = Rainbow2Application.getInstance().getDBHelper().getDao(Clinic.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		initView();
		// editMode runs after the Dao and views are set up, since it queries clinicDao and writes
		// into the TextViews.
		editMode();
	}
	
	private void initView() {
		rl = (RelativeLayout) findViewById(R.id.include_add_dentist);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText(getResources().getString(R.string.add_dentist_list));
		tv_name = (TextView) findViewById(R.id.add_dentist_clinic_name);
		tv_address =(TextView) findViewById(R.id.add_dentist_clinic_address);
		tv_tel = (TextView) findViewById(R.id.add_dentist_clinic_tel);
		tv_dentist = (TextView) findViewById(R.id.add_dentist_dentist_name);
		tv_daytime = (TextView) findViewById(R.id.add_dentist_select_date);
		titleImg = (ImageView) findViewById(R.id.titlebar_image_right);
		titleImg.setVisibility(View.VISIBLE);
		titleImg.setOnClickListener(this);
		img_name = (ImageView) findViewById(R.id.add_dentist_img_clinic_name);
		img_name.setOnClickListener(this);
		img_address = (ImageView) findViewById(R.id.add_dentist_img_clinic_address);
		img_address.setOnClickListener(this);
		img_tel = (ImageView) findViewById(R.id.add_dentist_img_clinic_tel);
		img_tel.setOnClickListener(this);
		img_dentist = (ImageView) findViewById(R.id.add_dentist_img_dentist_name);
		img_dentist.setOnClickListener(this);
		img_daytime = (ImageView) findViewById(R.id.add_dentist_img_select_date);
		img_daytime.setOnClickListener(this);
	}
	
	public void close_page(View view) {
		finish();
	}
	
	/**
	 * The form keeps no separate model, so saving reads straight from the TextViews by id.
	 */
	private String getTvString(int id) {
		TextView tv = (TextView) findViewById(id);
		return tv.getText().toString();
	}
	
	private void setTvString(int id, String mString) {
		TextView tv = (TextView) findViewById(id);
		tv.setText(mString);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_dentist_img_clinic_name :
				setEditDialog(R.id.add_dentist_clinic_name);
				break;
			case R.id.add_dentist_img_clinic_address :
				setEditDialog(R.id.add_dentist_clinic_address);
				break;
			case R.id.add_dentist_img_clinic_tel :
				setEditDialog(R.id.add_dentist_clinic_tel);
				break;
			case R.id.add_dentist_img_dentist_name :
				setEditDialog(R.id.add_dentist_dentist_name);
				break;
			case R.id.add_dentist_img_select_date :
				showDateTimePick();
				break;
			case R.id.titlebar_image_right :
				checkData();
				break;
			default :
				break;
		}
	}
	
	/**
	 * A new dialog is built on each call; only pressing its enter view copies the input into the
	 * TextView with the given id.
	 */
	private void setEditDialog (int id) {
		final CustomDialog editDialog = new CustomDialog(this, R.layout.edit_text_dialog, R.style.custom_dialog_no_dim);
		final EditText edtv = (EditText) editDialog.findViewById(R.id.dialog_edit_input);
		final TextView tv = (TextView) findViewById(id);
		TextView mTv = (TextView) editDialog.findViewById(R.id.dialog_tv_enter);
		mTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv.setText(edtv.getText().toString());
				editDialog.dismiss();
			}
		});
		if (!editDialog.isShowing()) editDialog.show();
	}
	
	private void showDateTimePick() {
		final CustomDialog pickDateDialog = new CustomDialog(AddDentistListActivity.this,
				R.layout.select_date_time, R.style.custom_dialog_no_dim);
		final DatePicker datePicker = (DatePicker) pickDateDialog.findViewById(R.id.select_date);
		pickDateDialog.setCancelable(false);
		// The minimum is set one second in the past so that today, which init selects below, is
		// allowed.
		datePicker.setMinDate(System.currentTimeMillis() - 1000); 
		TimePicker timePicker = (TimePicker) pickDateDialog.findViewById(R.id.select_time);
		final Calendar calendar = Calendar.getInstance();
		// The fields start at the current time, so a picker left untouched saves the present
		// moment.
		calendar.setTimeInMillis(System.currentTimeMillis());
		setYear = calendar.get(Calendar.YEAR);
		setMonth = calendar.get(Calendar.MONTH);
		setDay = calendar.get(Calendar.DAY_OF_MONTH);
		setHour = calendar.get(Calendar.HOUR_OF_DAY);
		setMinute = calendar.get(Calendar.MINUTE);
		ampm = calendar.get(Calendar.AM_PM);
		if (ampm == Calendar.AM) {
			ampmString = "am";
		} else if (ampm == Calendar.PM) {
			ampmString = "pm";
		}
		datePicker.init(setYear, setMonth, setDay, new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				AddDentistListActivity.this.setYear = year; 
				AddDentistListActivity.this.setMonth = monthOfYear; 
				AddDentistListActivity.this.setDay = dayOfMonth; 
			}
		});
		
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				AddDentistListActivity.this.setHour = hourOfDay; 
				AddDentistListActivity.this.setMinute = minute; 
			}
		});
		pickDateDialog.findViewById(R.id.btn_save_date).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing focus commits a date still being typed, so the listener updates the
				// fields before they are read.
				datePicker.clearFocus();
				calendar.set(setYear, setMonth, setDay, setHour, setMinute);
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives a
				// 0-based index into the week array.
				int numWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				String[] strWeek = getResources().getStringArray(R.array.week);
				String sYear = String.valueOf(calendar.get(Calendar.YEAR));
				int numMonth = calendar.get(Calendar.MONTH) + 1;
				String[] strMonth = getResources().getStringArray(R.array.month);
				// numMonth is 1 to 12 and is turned back into a 0-based index, so month 0 from the
				// picker picks the first entry.
				String sMonth = strMonth[numMonth - 1];
				String sDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
				// The 12-hour field reads 0 at midnight and at noon, so it is shown as 12: hour 12
				// and minute 5 give 12:05 pm, with the minute padded to 05.
				String sHour = String.valueOf(calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR));
				String sMinute = String.format("%02d", calendar.get(Calendar.MINUTE));
				ampm = calendar.get(Calendar.AM_PM);
				if (ampm == Calendar.AM) {
					ampmString = "am";
				} else if (ampm == Calendar.PM) {
					ampmString = "pm";
				}
				String hourOfDay = sHour +":" + sMinute;
				// Hour 14 and minute 5 on day 3 produce "<weekday> 2:05 pm, 3 <month> <year>",
				// with the weekday and month names taken from the string arrays.
				tv_daytime.setText(strWeek[numWeek] + " " + hourOfDay + " " +ampmString + ", " + sDay + " " + sMonth + " " + sYear);
				pickDateDialog.dismiss();
			}
		});
		if (!pickDateDialog.isShowing()) pickDateDialog.show();
	}
	
	private void checkData() {
		error_message = new StringBuffer();
		boolean check_from = true;
		// Only the clinic name is required; a name made only of spaces counts as empty after trim.
		if ("".equals(getTvString(R.id.add_dentist_clinic_name).trim())) {
			check_from = false;
			error_message.append("Please input your name !" + "\n");
		} 
		if (check_from) {
			saveData();
		} else {
			Toast.makeText(this, error_message.toString(), Toast.LENGTH_LONG).show();
		}
	}

	private void saveData() {
		try {
			Clinic clinic = new Clinic();
			clinic.setName(getTvString(R.id.add_dentist_clinic_name));
			clinic.setAddress(getTvString(R.id.add_dentist_clinic_address));
			clinic.setTel(getTvString(R.id.add_dentist_clinic_tel));
			clinic.setDentist(getTvString(R.id.add_dentist_dentist_name));
			clinic.setBooking(getTvString(R.id.add_dentist_select_date));
			// Looks up an existing row with the same name to choose between insert and update.
			Clinic queryName = clinicDao.queryForFirst(clinicDao.queryBuilder().where().eq("name", getTvString(R.id.add_dentist_clinic_name)).prepare());
			// A name not yet stored, while adding, inserts a new row. Otherwise the row is
			// updated. When editing, the original edit_id is kept, so a renamed clinic still
			// overwrites its own row. When adding a name that already exists, that row is
			// overwritten instead of duplicated.
			if (queryName == null && !editMode) {
				clinicDao.create(clinic);
			} else {
				clinic.setId(editMode ? edit_id : queryName.getId());
				clinicDao.update(clinic);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			finish();
		}
		
	}
	
	private void editMode() {
		// A null extra means a new record is being added and the form stays as laid out.
		String editName = getIntent().getStringExtra("EDIT_CLINIC_NAME");
		if (editName != null) {
			editMode = true;
			setTvString(R.id.add_dentist_clinic_name, editName);
			try {
					// The first record whose name matches supplies edit_id and the remaining
					// fields.
					Clinic clinic = clinicDao.queryForFirst(clinicDao.queryBuilder().where().eq("name", editName).prepare());
					edit_id = clinic.getId();
					setTvString(R.id.add_dentist_clinic_address, clinic.getAddress());
					setTvString(R.id.add_dentist_clinic_tel, clinic.getTel());
					setTvString(R.id.add_dentist_dentist_name, clinic.getDentist());
					setTvString(R.id.add_dentist_select_date, clinic.getBooking());
			} catch (SQLException e) {
				e.printStackTrace();
			} 
		} 
	}
	

}
