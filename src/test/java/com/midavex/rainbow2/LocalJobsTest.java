/*
 * Exercises screens that rely only on the app's local ORMLite database: the brush-head reminder on
 * MainActivity, the device list, the dental info menu, adding, editing and deleting dentists, and
 * upgrading older schemas. Rows are seeded directly through DAOs taken from the application's
 * helper. Screens are built with Robolectric and clicked, and the outcomes are read back through
 * the same DAOs. The helper is closed after each test so that the next one opens the database
 * fresh.
 */
package com.midavex.rainbow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.midavex.rainbow2.db.Clinic;
import com.midavex.rainbow2.db.UserData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 2, 8, 12, 13, 14 and 20: the app's own database through ORMLite, no outside part. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest {
	/**
	 * Milliseconds in one day, 86,400,000; long arithmetic keeps day offsets such as 100 days from
	 * overflowing int.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@After
	public void closeDatabase() {
		Rainbow2Application.getInstance().closeHelper();
	}

	private Dao<UserData, Integer> users() throws Exception {
		return Rainbow2Application.getInstance().getDBHelper().getDao(UserData.class);
	}

	private Dao<Clinic, Integer> clinics() throws Exception {
		return Rainbow2Application.getInstance().getDBHelper().getDao(Clinic.class);
	}

	/**
	 * Stores a user and returns it with its generated id. When changedDaysAgo is given, the
	 * activation and change times are both set to now minus that many days as a millisecond
	 * string; 100 days back is now minus 8,640,000,000. Null leaves both unset, like a device that
	 * has never been activated.
	 */
	private UserData user(String name, String deviceId, Long changedDaysAgo) throws Exception {
		UserData user = new UserData();
		user.setName(name);
		user.setDevice_id(deviceId);
		if (changedDaysAgo != null) {
			String time = String.valueOf(System.currentTimeMillis() - changedDaysAgo * DAY);
			user.setActivate_time(time);
			user.setChange_time(time);
		}
		users().create(user);
		return user;
	}

	/**
	 * Asks the adapter for the row view directly, so row widgets can be reached without the
	 * ListView having laid out any children.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void brushHeadReminderListsDueDevicesAndOkResetsThem() throws Exception {
		// One user changed 100 days ago, one 10 days ago and one with no times. Only the first
		// should be listed, so the due threshold lies between 10 and 100 days.
		user("Due", "VGTRJ00000001", 100L);
		UserData notDue = user("Fresh", "VGTRJ00000002", 10L);
		user("New", "VGTRJ00000003", null);
		long before = System.currentTimeMillis();
		Robolectric.buildActivity(MainActivity.class).setup();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = (ListView) dialog.findViewById(R.id.list_change_brush_device);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Due", list.getAdapter().getItem(0));
		// Launching MainActivity stamps the never-activated device with the current time in both
		// fields.
		UserData fresh = users().queryForEq("device_id", "VGTRJ00000003").get(0);
		assertTrue(Long.parseLong(fresh.getActivate_time()) >= before);
		assertEquals(fresh.getActivate_time(), fresh.getChange_time());

		dialog.findViewById(R.id.tv_ok).performClick();
		assertFalse(dialog.isShowing());
		// OK resets only the due device's change time to now; the fresh device keeps its old
		// value.
		assertTrue(Long.parseLong(users().queryForEq("device_id", "VGTRJ00000001").get(0).getChange_time()) >= before);
		assertEquals(notDue.getChange_time(), users().queryForId(notDue.getId()).getChange_time());
		Robolectric.buildActivity(MainActivity.class).setup();
		// A second launch opens no new dialog, because nothing is due after the reset.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void brushHeadReminderCancelKeepsTimes() throws Exception {
		UserData due = user("Due", "VGTRJ00000001", 100L);
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.tv_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancel dismisses the reminder without writing any change time.
		assertEquals(due.getChange_time(), users().queryForId(due.getId()).getChange_time());
	}

	@Test
	public void deviceListEditsDeletesAndAdds() throws Exception {
		user("Ann", "VGTRJ00000001", 1L);
		user("Bob", "VGTRJ00000002", 1L);
		DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		assertEquals(2, list.getAdapter().getCount());
		View first = row(list, 0);
		// A row shows the device id in its first text view and the user name in its second.
		assertEquals("VGTRJ00000001", ((TextView) first.findViewById(R.id.model_list_list_text1)).getText().toString());
		assertEquals("Ann", ((TextView) first.findViewById(R.id.model_list_list_text2)).getText().toString());

		first.findViewById(R.id.model_list_image_edit).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("VGTRJ00000001", edit.getStringExtra("EDIT_DEVICE_ID"));

		// Delete asks for confirmation, and only after OK does the row leave both the table and
		// the adapter.
		first.findViewById(R.id.model_list_image_delete).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.ask_ok).performClick();
		assertTrue(users().queryForEq("device_id", "VGTRJ00000001").isEmpty());
		assertEquals(1, list.getAdapter().getCount());

		// The right-hand icon of the device title bar starts activation of a new device.
		activity.findViewById(R.id.include_device).findViewById(R.id.titlebar_image_right).performClick();
		assertEquals(ActivateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dentalInfoOpensDentistsAndShareReports() {
		DentalInfoActivity activity = Robolectric.buildActivity(DentalInfoActivity.class).setup().get();
		// Each of the two rows starts its own list screen.
		activity.findViewById(R.id.mydental_layout1).performClick();
		assertEquals(MyDentistryListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.mydental_layout2).performClick();
		assertEquals(ShareReportListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Each form field is edited through a text dialog opened from its icon. This taps the icon,
	 * types into the dialog input and confirms, which leaves the text in the form.
	 */
	private void typeInto(Activity activity, int imageId, String text) {
		activity.findViewById(imageId).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit_input)).setText(text);
		dialog.findViewById(R.id.dialog_tv_enter).performClick();
	}

	/**
	 * The right-hand title bar icon of the dentist form saves it.
	 */
	private void save(Activity activity) {
		activity.findViewById(R.id.include_add_dentist).findViewById(R.id.titlebar_image_right).performClick();
	}

	@Test
	public void dentistIsAddedListedEditedAndDeleted() throws Exception {
		ActivityController<MyDentistryListActivity> listController = Robolectric.buildActivity(MyDentistryListActivity.class).setup();
		MyDentistryListActivity listActivity = listController.get();
		listActivity.findViewById(R.id.include_my_dentistry).findViewById(R.id.titlebar_image_right).performClick();
		Intent add = shadowOf(listActivity).getNextStartedActivity();
		assertEquals(AddDentistListActivity.class.getName(), add.getComponent().getClassName());

		// The form is built from the intent the list started, so it behaves as an add rather than
		// an edit.
		AddDentistListActivity form = Robolectric.buildActivity(AddDentistListActivity.class, add).setup().get();
		typeInto(form, R.id.add_dentist_img_clinic_name, "Smile Clinic");
		typeInto(form, R.id.add_dentist_img_clinic_address, "1 Main St");
		typeInto(form, R.id.add_dentist_img_clinic_tel, "555-0100");
		typeInto(form, R.id.add_dentist_img_dentist_name, "Dr. Lee");
		form.findViewById(R.id.add_dentist_img_select_date).performClick();
		Dialog pick = ShadowDialog.getLatestDialog();
		// The booking is 24 December of next year. The expected weekday comes from the week array
		// at DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1.
		java.util.Calendar next = java.util.Calendar.getInstance();
		next.add(java.util.Calendar.YEAR, 1);
		((DatePicker) pick.findViewById(R.id.select_date)).updateDate(next.get(java.util.Calendar.YEAR), java.util.Calendar.DECEMBER, 24);
		pick.findViewById(R.id.btn_save_date).performClick();
		next.set(next.get(java.util.Calendar.YEAR), java.util.Calendar.DECEMBER, 24);
		String weekday = form.getResources().getStringArray(R.array.week)[next.get(java.util.Calendar.DAY_OF_WEEK) - 1];
		String booking = ((TextView) form.findViewById(R.id.add_dentist_select_date)).getText().toString();
		// The shown booking starts with the weekday and a space and ends with ", 24 December" and
		// the year; this text is later passed back as the edit extra.
		assertTrue(booking, booking.startsWith(weekday + " "));
		assertTrue(booking, booking.endsWith(", 24 December " + next.get(java.util.Calendar.YEAR)));
		save(form);
		// A valid save finishes the form.
		assertTrue(form.isFinishing());

		// Pausing and resuming makes the list reload from the database.
		listController.pause().resume();
		ListView list = (ListView) listActivity.findViewById(R.id.my_dentistry_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Smile Clinic", ((TextView) row(list, 0).findViewById(R.id.model_list_dentist_name)).getText().toString());

		// Tapping a row opens the form with the clinic's fields carried as extras.
		shadowOf(list).performItemClick(0);
		Intent edit = shadowOf(listActivity).getNextStartedActivity();
		assertEquals("Smile Clinic", edit.getStringExtra("EDIT_CLINIC_NAME"));
		AddDentistListActivity editForm = Robolectric.buildActivity(AddDentistListActivity.class, edit).setup().get();
		assertEquals("1 Main St", ((TextView) editForm.findViewById(R.id.add_dentist_clinic_address)).getText().toString());
		assertEquals(booking, ((TextView) editForm.findViewById(R.id.add_dentist_select_date)).getText().toString());
		typeInto(editForm, R.id.add_dentist_img_clinic_address, "2 High St");
		// Although the name itself changes, saving the edit updates the existing row rather than
		// adding one, so one clinic remains with the new name and address.
		typeInto(editForm, R.id.add_dentist_img_clinic_name, "Bright Clinic");
		save(editForm);
		List<Clinic> stored = clinics().queryForAll();
		assertEquals(1, stored.size());
		assertEquals("Bright Clinic", stored.get(0).getName());
		assertEquals("2 High St", stored.get(0).getAddress());

		listController.pause().resume();
		// The row's delete icon removes the clinic at once, with no confirmation step.
		row(list, 0).findViewById(R.id.model_list_dentist_img_delete).performClick();
		assertTrue(clinics().queryForAll().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void dentistRowOpensItsEditorAfterAFailedRefresh() throws Exception {
		Clinic clinic = new Clinic();
		clinic.setName("Smile Clinic");
		clinics().create(clinic);
		ActivityController<MyDentistryListActivity> controller = Robolectric.buildActivity(MyDentistryListActivity.class).setup();
		// Dropping the table makes the next reload fail. The list must still hold the row it
		// loaded earlier, so tapping it opens the editor with that name.
		Rainbow2Application.getInstance().getDBHelper().getWritableDatabase().execSQL("DROP TABLE clinic");
		controller.pause().resume();
		ListView list = (ListView) controller.get().findViewById(R.id.my_dentistry_list);
		shadowOf(list).performItemClick(0);
		assertEquals("Smile Clinic", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("EDIT_CLINIC_NAME"));
	}

	@Test
	public void addingAnExistingClinicNameUpdatesIt() throws Exception {
		Clinic clinic = new Clinic();
		// A clinic with this name already exists, so saving a new form with the same name replaces
		// its tel instead of storing a second row.
		clinic.setName("Smile Clinic");
		clinic.setTel("1");
		clinics().create(clinic);
		AddDentistListActivity form = Robolectric.buildActivity(AddDentistListActivity.class).setup().get();
		typeInto(form, R.id.add_dentist_img_clinic_name, "Smile Clinic");
		typeInto(form, R.id.add_dentist_img_clinic_tel, "2");
		save(form);
		List<Clinic> stored = clinics().queryForAll();
		assertEquals(1, stored.size());
		assertEquals("2", stored.get(0).getTel());
	}

	@Test
	public void dentistWithoutNameIsRefused() throws Exception {
		// Without a clinic name the save is refused with a toast, the form stays open and nothing
		// is stored.
		AddDentistListActivity form = Robolectric.buildActivity(AddDentistListActivity.class).setup().get();
		typeInto(form, R.id.add_dentist_img_clinic_address, "1 Main St");
		save(form);
		assertFalse(form.isFinishing());
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertTrue(clinics().queryForAll().isEmpty());
	}

	@Test
	public void olderDatabasesAreUpgradedWithTheirRows() throws Exception {
		Rainbow2Application app = Rainbow2Application.getInstance();
		// For versions 1 and 2 in turn, builds the database file by hand with that version's
		// columns and one user row; version 2 also gets an empty clinic table. Opening it through
		// the helper must then upgrade it in place.
		for (int version = 1; version <= 2; version++) {
			app.closeHelper();
			// The helper is closed first so that the file can be deleted and recreated beneath it.
			app.deleteDatabase("rainbow2.db");
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("rainbow2.db"), null);
			db.execSQL("CREATE TABLE user_data (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, location VARCHAR,"
					+ " age VARCHAR, gender VARCHAR, device_id VARCHAR, mail VARCHAR, head BLOB)");
			db.execSQL("INSERT INTO user_data (name, device_id) VALUES (?, ?)", new Object[] { "Old", "VGTRJ00000009" });
			if (version == 2)
				db.execSQL("CREATE TABLE clinic (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, address VARCHAR,"
						+ " tel VARCHAR, dentist VARCHAR, booking VARCHAR)");
			// The stored version number is what the helper compares on its next open to choose the
			// upgrade steps.
			db.setVersion(version);
			db.close();

			// This first DAO call reopens the helper and runs the upgrade. The old row survives,
			// and its added time columns start out null.
			UserData old = users().queryForAll().get(0);
			assertEquals("Old", old.getName());
			assertNull(old.getChange_time());
			// Writing and reading back the new columns shows that they were really added.
			old.setActivate_time("1");
			old.setChange_time("2");
			users().update(old);
			assertEquals("2", users().queryForId(old.getId()).getChange_time());
			Clinic clinic = new Clinic();
			clinic.setName("C" + version);
			clinics().create(clinic);
			// Exactly one clinic each round shows that the table exists after the upgrade and
			// holds only the row just created.
			assertEquals(1, clinics().queryForAll().size());
		}
	}
}
