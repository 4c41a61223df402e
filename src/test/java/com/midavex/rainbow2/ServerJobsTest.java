/*
 * Tests features that talk HTTP to a ServerStandIn on port 80: the update check, device
 * activation, saving and editing profiles, sharing reports by mail, and report averages. Helpers
 * post forms straight to the server's endpoints to seed it as the device or the app would, and
 * they store users through the DAO. Results are awaited by idling the main looper with its clock
 * advancing while real requests run on other threads. Each test gets a new server, and it is
 * stopped afterwards along with the database helper.
 */
package com.midavex.rainbow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.midavex.rainbow2.db.UserData;
import com.midavex.rainbow2.effects.CircularProgressBar;
import com.midavex.rainbow2.model.DateUtils;
import com.midavex.rainbow2.stubs.ServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 6, 10, 11, 15, 16 and 17: the app's requests to ServerStandIn on port 80. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * Device id used by most tests; a second id appears where two devices are needed.
	 */
	private static final String DEVICE = "VGTRJ00000001";
	private ServerStandIn server;

	@Before
	public void startServer() throws Exception {
		// A fresh server for each test means no registrations, scores or sent mail carry over
		// between tests.
		server = new ServerStandIn(80);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@After
	public void closeDatabase() {
		Rainbow2Application.getInstance().closeHelper();
	}

	/** Idles the main looper (its clock moving on) while the real requests run, until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds, each moving the looper clock 100 ms and sleeping 20 ms of real time:
		// about 20 s of looper time and 4 s of wall time. The final assert fails the test if the
		// condition never became true.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static boolean toasted(Activity activity, int id) {
		// True only when the latest toast's text equals the string with the given resource id.
		return activity.getString(id).equals(ShadowToast.getTextOfLatestToast());
	}

	/** Posts a form as the app or the game would, returning the stand-in's answer. */
	private static JSONObject post(String url, String... kv) throws Exception {
		// Every body starts with appid=9. The pairs follow as key=value, with values URL-encoded
		// and keys used as given; kv must have an even length.
		StringBuilder body = new StringBuilder("appid=9");
		for (int i = 0; i < kv.length; i += 2)
			body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		// Reading the input stream sends the request and returns the body parsed as JSON; an error
		// status throws here instead.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** One brushing of the given device daysAgo days back, hits per area (the last one repeated). */
	private static void upload(String device, int daysAgo, int... hits) throws Exception {
		// 28 slots: the device and date pairs, then session1 to session12. For hits 10, 5 this
		// gives session1=10 and sessions 2 to 12 all 5. The date is noon of the day daysAgo days
		// back in yyyyMMddHHmmss form, and the server must answer results=1.
		String[] kv = new String[28];
		kv[0] = "devicename";
		kv[1] = device;
		kv[2] = "recordDate";
		kv[3] = LocalDate.now().minusDays(daysAgo).atTime(12, 0).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
		for (int i = 0; i < 12; i++) {
			kv[4 + 2 * i] = "session" + (i + 1);
			// The index is clamped to the last hit value given, so a single value fills all twelve
			// sessions.
			kv[5 + 2 * i] = String.valueOf(hits[Math.min(i, hits.length - 1)]);
		}
		assertEquals(1, post(Rainbow2Application.UPLOAD_SCORE, kv).getInt("results"));
	}

	private static Dao<UserData, Integer> users() throws Exception {
		return Rainbow2Application.getInstance().getDBHelper().getDao(UserData.class);
	}

	/** A stored user whose device the server knows. */
	private static void activated(String name, String device) throws Exception {
		UserData user = new UserData();
		user.setName(name);
		user.setDevice_id(device);
		users().create(user);
		post(Rainbow2Application.DEVICE_REGISTER, "devicename", device);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the field's text dialog from its icon, types the text and confirms it.
	 */
	private static void type(Activity activity, int id, String text) {
		activity.findViewById(id).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit_input)).setText(text);
		dialog.findViewById(R.id.dialog_tv_enter).performClick();
	}

	/**
	 * Saving first asks for confirmation. After OK the form sends the profile and finishes only
	 * once that work completes, hence the wait on isFinishing.
	 */
	private static void saveProfile(UserInfoActivity form) throws InterruptedException {
		form.findViewById(R.id.titlebar_image_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ask_ok).performClick();
		waitFor(form::isFinishing);
	}

	@Test
	public void updateOffersNewerReleaseOrSaysLatest() throws Exception {
		// The server advertises release 1.1. The dialog title must name it, and OK opens the
		// download address with ACTION_VIEW.
		server.setRelease("1.1", "http://server.example/rainbow2.apk");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_layout_update).performClick();
		// Waits for a dialog that has an OK button, so any dialog shown before the check does not
		// count.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ask_ok) != null);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) ask.findViewById(R.id.ask_alert_title)).getText().toString().contains("1.1"));
		ask.findViewById(R.id.ask_ok).performClick();
		Intent open = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://server.example/rainbow2.apk"), open.getData());

		// With 1.0 offered the app says it is already the latest, so 1.1 counts as newer and 1.0
		// does not.
		server.setRelease("1.0", "http://server.example/rainbow2.apk");
		setting.findViewById(R.id.setting_layout_update).performClick();
		waitFor(() -> toasted(setting, R.string.msg_version_is_lastest));
	}

	@Test
	public void unansweredRequestShowsConnectFailAndCloses() throws Exception {
		// With no server the update request fails; the screen shows a connect-fail toast and
		// finishes.
		server.stop();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_layout_update).performClick();
		waitFor(() -> toasted(setting, R.string.mail_connect_fail));
		assertTrue(setting.isFinishing());
	}

	@Test
	public void activationOpensProfileForNewDeviceOrLoadsKnownUser() throws Exception {
		// The known device is registered locally and on the server, along with a full profile;
		// DEVICE is unknown to the server.
		String known = "VGTRJ00000002";
		activated("Old", known);
		post(Rainbow2Application.USERDATA_REGISTER, "devicename", known, "name", "Kim", "birthday", "20100506",
				"sex", "2", "country", "France", "email", "kim@mail.example");
		// Each pair is a scanned id and the extra it must arrive under: a new device comes as
		// DEVICE_NAME and a known one as SEARCH_DEVICE_NAME.
		for (String[] c : new String[][] { { DEVICE, "DEVICE_NAME" }, { known, "SEARCH_DEVICE_NAME" } }) {
			ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class).setup().get();
			activate.findViewById(R.id.activate_scan).performClick();
			Intent scan = shadowOf(activate).getNextStartedActivity();
			assertEquals(EnterSNActivity.class.getName(), scan.getComponent().getClassName());
			// Returns the scan result as EnterSNActivity would, which starts the server lookup for
			// that id.
			shadowOf(activate).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", c[0]));
			waitFor(() -> shadowOf(activate).peekNextStartedActivity() != null);
			Intent profile = shadowOf(activate).getNextStartedActivity();
			assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
			assertEquals(c[0], profile.getStringExtra(c[1]));
			assertTrue(activate.isFinishing());
			if (c[0].equals(known)) {
				UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class, profile).setup().get();
				// The form fetches the known profile from the server; the name showing up marks
				// the reply as applied.
				waitFor(() -> text(form, R.id.userinfo_tv_name).equals("Kim"));
				assertEquals("France", text(form, R.id.userinfo_tv_location));
				// Age is shown in years, as the current year minus the birth year 2010.
				assertEquals(String.valueOf(DateUtils.getYear() - 2010), text(form, R.id.userinfo_tv_age));
				// Sex code 2 is shown as the female label.
				assertEquals(form.getString(R.string.userinfo_dialog_female), text(form, R.id.userinfo_tv_gender));
				assertEquals("kim@mail.example", text(form, R.id.userinfo_tv_mail));
				saveProfile(form);
				List<UserData> rows = users().queryForEq("device_id", known);
				assertEquals(1, rows.size());
				// Saving updates the single existing row with the server's name, country and raw
				// birthday string rather than adding a row.
				assertEquals("Kim|France|20100506", rows.get(0).getName() + "|" + rows.get(0).getLocation() + "|" + rows.get(0).getAge());
			}
		}
	}

	@Test
	public void profileIsSavedThenEditedOnServerAndInDatabase() throws Exception {
		// A profile for a new device, with every field set through its own dialog and the photo
		// chosen through the gallery and then cropped.
		UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("DEVICE_NAME", DEVICE)).setup().get();
		type(form, R.id.userinfo_img_name, "Ann");
		form.findViewById(R.id.userinfo_img_location).performClick();
		ListView countries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.country_list);
		@SuppressWarnings("unchecked")
		int france = ((ArrayAdapter<String>) countries.getAdapter()).getPosition("France");
		shadowOf(countries).performItemClick(france);
		form.findViewById(R.id.userinfo_img_age).performClick();
		Dialog pick = ShadowDialog.getLatestDialog();
		((DatePicker) pick.findViewById(R.id.dp_date)).updateDate(2010, Calendar.MAY, 6);
		pick.findViewById(R.id.btn_save_date).performClick();
		form.findViewById(R.id.userinfo_img_gender).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_grender_female).performClick();
		type(form, R.id.userinfo_img_mail, "ann@mail.example");
		form.findViewById(R.id.userinfo_head_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pick_from_photo).performClick();
		// Idling lets the chooser's click finish before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent gallery = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Picking an image leads to a crop request, and the crop result's "data" extra carries the
		// 40 by 40 bitmap.
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(form).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		saveProfile(form);

		JSONObject known = post(Rainbow2Application.FIND_USERDATA_BY_DEVICE_ID, "devicename", DEVICE);
		// On the server the birthday is stored as yyyyMMdd and the gender as code 2.
		assertEquals("Ann|France|20100506|2|ann@mail.example", known.getString("name") + "|" + known.getString("country")
				+ "|" + known.getString("age") + "|" + known.getString("sex") + "|" + known.getString("email"));
		List<UserData> rows = users().queryForAll();
		assertEquals(1, rows.size());
		UserData row = rows.get(0);
		// Locally the gender is kept as the female label text rather than the code.
		assertEquals("Ann|France|20100506|" + form.getString(R.string.userinfo_dialog_female) + "|ann@mail.example",
				row.getName() + "|" + row.getLocation() + "|" + row.getAge() + "|" + row.getGender() + "|" + row.getMail());
		assertNotNull(row.getActivate_time());
		// The head photo is stored as encoded image bytes that decode back to width 40.
		assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(row.getHead(), 0, row.getHead().length).getWidth());

		// EDIT_DEVICE_ID opens the stored profile for editing.
		UserInfoActivity edit = Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("EDIT_DEVICE_ID", DEVICE)).setup().get();
		assertEquals("Ann", text(edit, R.id.userinfo_tv_name));
		type(edit, R.id.userinfo_img_name, "Anna");
		saveProfile(edit);
		assertEquals("Anna", post(Rainbow2Application.FIND_USERDATA_BY_DEVICE_ID, "devicename", DEVICE).getString("name"));
		rows = users().queryForAll();
		assertEquals(1, rows.size());
		assertEquals("Anna|20100506|ann@mail.example", rows.get(0).getName() + "|" + rows.get(0).getAge() + "|" + rows.get(0).getMail());
		assertNotNull(rows.get(0).getHead());
		// Editing leaves the activation and change times as they were; joining them lets one
		// assert cover both.
		assertEquals(row.getActivate_time() + row.getChange_time(), rows.get(0).getActivate_time() + rows.get(0).getChange_time());
	}

	@Test
	public void profileWithMissingFieldsOrBadMailIsNotSent() throws Exception {
		UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("DEVICE_NAME", DEVICE)).setup().get();
		type(form, R.id.userinfo_img_name, "Ann");
		type(form, R.id.userinfo_img_mail, "ann@");
		// The dialog count is taken so the next assert can show that the refused save opened no
		// confirmation.
		int dialogs = ShadowDialog.getShownDialogs().size();
		form.findViewById(R.id.titlebar_image_right).performClick();
		// All problems appear in one toast, one line each ending in a newline, in the order
		// location, age, gender, mail.
		assertEquals(form.getString(R.string.pls_select_location) + "\n" + form.getString(R.string.pls_select_age) + "\n"
				+ form.getString(R.string.pls_select_gender) + "\n" + form.getString(R.string.invalid_email_address) + "\n",
				ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertFalse(form.isFinishing());
		// The server answers results 0 when it has no profile for the device.
		assertEquals(0, post(Rainbow2Application.FIND_USERDATA_BY_DEVICE_ID, "devicename", DEVICE).getInt("results"));
	}

	@Test
	public void reportIsSharedOncePerCheckedValidAddress() throws Exception {
		activated("Ann", DEVICE);
		// One brushing today, with session1 at 10 hits and the other eleven at 5.
		upload(DEVICE, 0, 10, 5);
		ShareReportListActivity list = Robolectric.buildActivity(ShareReportListActivity.class).setup().get();
		shadowOf((ListView) list.findViewById(R.id.share_list)).performItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		ShareReportSendActivity send = Robolectric.buildActivity(ShareReportSendActivity.class, open).setup().get();
		assertEquals("Ann", text(send, R.id.report_name));
		send.findViewById(R.id.share_report_send).performClick();
		// Sending with no address checked is refused with a toast.
		assertTrue(toasted(send, R.string.mail_not_select));

		String[] mails = { "a@mail.example", "not a mail", "b@mail.example" };
		int[] fields = { R.id.share_report_tv_mail_1, R.id.share_report_tv_mail_2, R.id.share_report_tv_mail_3 };
		int[] toggles = { R.id.share_report_cb_mail_1, R.id.share_report_cb_mail_2, R.id.share_report_cb_mail_3 };
		for (int i = 0; i < 3; i++) {
			type(send, fields[i], mails[i]);
			send.findViewById(toggles[i]).performClick();
			// A toggle stays on only if its field holds a valid address; the second, invalid one
			// stays off and shows a toast.
			assertEquals(i != 1, ((android.widget.ToggleButton) send.findViewById(toggles[i])).isChecked());
		}
		assertEquals(send.getString(R.string.invalid_email_address) + "\n", ShadowToast.getTextOfLatestToast());
		type(send, R.id.share_report_tv_mail_4, "c@mail.example");
		send.findViewById(R.id.share_report_cb_mail_4).performClick();
		// Two taps check and then uncheck the fourth toggle, so only the first and third addresses
		// are mailed.
		send.findViewById(R.id.share_report_cb_mail_4).performClick();
		assertFalse(((android.widget.ToggleButton) send.findViewById(R.id.share_report_cb_mail_4)).isChecked());
		send.findViewById(R.id.share_report_send).performClick();
		waitFor(() -> server.outbox().size() == 2 && toasted(send, R.string.success));
		assertEquals("a@mail.example", server.outbox().get(0).to());
		assertEquals("b@mail.example", server.outbox().get(1).to());
		String report = server.outbox().get(0).text();
		// In the report, 10 hits give 100% for area 1 and 5 hits give 50% for area 2.
		assertTrue(report, report.contains("Device: " + DEVICE) && report.contains("Area 1: 100%") && report.contains("Area 2: 50%"));
	}

	@Test
	public void reportShowsAverageForEachPeriodAndTypeOrNoData() throws Exception {
		activated("Ann", DEVICE);
		activated("Bob", "VGTRJ00000002");
		// Three brushings: 10 hits today and 4 hits each three and twenty days back; the
		// twenty-day one falls inside a month but outside a week.
		upload(DEVICE, 0, 10);
		upload(DEVICE, 3, 4);
		upload(DEVICE, 20, 4);
		ReportMainActivity report = Robolectric.buildActivity(ReportMainActivity.class, new Intent().putExtra("GAME_PLAYER", DEVICE)).setup().get();
		CircularProgressBar circle = (CircularProgressBar) report.findViewById(R.id.circularprogressbar2);
		// The first view shows quality for the default period at 100%, from today's single 10-hit
		// brushing.
		waitFor(() -> "100%".equals(ReflectionHelpers.getField(circle, "mTitle")));
		assertEquals(report.getString(R.string.quality_report_view), ReflectionHelpers.getField(circle, "mSubTitle"));
		int[] taps = { R.id.report_img_reqularity, R.id.report_tv_week, R.id.report_img_quality, R.id.report_tv_month, R.id.report_img_reqularity };
		// These values fit regularity as brushings over two per day (1/2 is 50%, 2/14 is 14%, 3/60
		// is 5%). They also fit quality as the mean of the brushing scores (100 and 40 give 70%;
		// 100, 40 and 40 give 60%).
		String[] shown = { "50%", "14%", "70%", "60%", "5%" };
		for (int i = 0; i < taps.length; i++) {
			report.findViewById(taps[i]).performClick();
			String expected = shown[i];
			waitFor(() -> expected.equals(ReflectionHelpers.getField(circle, "mTitle")));
		}
		assertEquals(report.getString(R.string.regularity_report_view), ReflectionHelpers.getField(circle, "mSubTitle"));

		// A registered device with no uploads shows the no-data title.
		ReportMainActivity none = Robolectric.buildActivity(ReportMainActivity.class, new Intent().putExtra("GAME_PLAYER", "VGTRJ00000002")).setup().get();
		CircularProgressBar empty = (CircularProgressBar) none.findViewById(R.id.circularprogressbar2);
		waitFor(() -> none.getString(R.string.no_data).equals(ReflectionHelpers.getField(empty, "mTitle")));

		// Without a GAME_PLAYER extra the report also shows no data.
		ReportMainActivity fresh = Robolectric.buildActivity(ReportMainActivity.class).setup().get();
		CircularProgressBar unknown = (CircularProgressBar) fresh.findViewById(R.id.circularprogressbar2);
		waitFor(() -> fresh.getString(R.string.no_data).equals(ReflectionHelpers.getField(unknown, "mTitle")));
	}

	@Test
	public void moreInfoPagesShowEachAreaAndStopAtTheEnds() throws Exception {
		activated("Ann", DEVICE);
		// The first upload gives area n a count of n minus 1, with area 12 repeating 10; the
		// second adds one hit to area 12 only. Averaging the two gives area n (n-1)*5 percent, and
		// area 12 gives (100 + 10) / 2 = 55.
		upload(DEVICE, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10);
		upload(DEVICE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
		ReportMainActivity report = Robolectric.buildActivity(ReportMainActivity.class, new Intent().putExtra("GAME_PLAYER", DEVICE)).setup().get();
		report.findViewById(R.id.report_img_moreinfo).performClick();
		Intent more = shadowOf(report).getNextStartedActivity();
		MoreInfoActivity info = Robolectric.buildActivity(MoreInfoActivity.class, more).setup().get();
		waitFor(() -> text(info, R.id.moreinfo_tv_percent).equals("0 %"));
		int page = 1;
		// Twelve steps forward and then twelve back from page 1 push past both ends, and the page
		// must stay between 1 and 12.
		int[] steps = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		for (int step : steps) {
			info.findViewById(step > 0 ? R.id.moreinfo_img_forward : R.id.moreinfo_img_back).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			page = Math.max(1, Math.min(12, page + step));
			assertEquals((page == 12 ? 55 : (page - 1) * 5) + " %", text(info, R.id.moreinfo_tv_percent));
			// The fragment in moreinfo_fg must be the class named after the current page.
			assertEquals("R" + page + "_frag", info.getSupportFragmentManager().findFragmentById(R.id.moreinfo_fg).getClass().getSimpleName());
		}
	}
}
