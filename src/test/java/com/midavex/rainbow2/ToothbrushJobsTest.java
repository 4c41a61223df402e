package com.midavex.rainbow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavex.rainbow2.db.UserData;
import com.midavex.rainbow2.model.SoundPlayer;
import com.midavex.rainbow2.stubs.ServerStandIn;
import com.midavex.rainbow2.stubs.ServiceHost;
import com.midavex.rainbow2.stubs.ToothbrushStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Jobs 9 and 18: scanning for the toothbrush and the brushing game, with the toothbrush stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ToothbrushJobsTest {
	private static final String NAME = "VGTRJ00000001";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<>();
	private BluetoothAdapter adapter;
	private ToothbrushStandIn brush;
	private ServerStandIn server;

	@Before
	public void setUp() throws Exception {
		// Frames come only as the test advances the clock, not by advancing it themselves.
		ShadowChoreographer.setPaused(true);
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		brush = new ToothbrushStandIn(app, NAME);
		ToothbrushStandIn.hostRawMedia(app, R.raw.rj_game, 60000);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ServiceHost.bindManifestServices();
	}

	@After
	public void closeDatabase() throws InterruptedException {
		// EnterSNActivity's progress thread sleeps 5 s of real time; its dismiss belongs to this test.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(EnterSNActivity.class.getName()))
				thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		Rainbow2Application.getInstance().closeHelper();
		if (server != null)
			server.stop();
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for an AsyncTask's HTTP round trip to start the activity's next screen. */
	private static Intent nextStarted(Activity activity) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 400 && next == null; i++) {
			Thread.sleep(25);
			idle(25);
			next = shadowOf(activity).getNextStartedActivity();
		}
		return next;
	}

	private static String post(String url, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		return new String(http.getInputStream().readAllBytes(), "UTF-8");
	}

	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static boolean dialogShows(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && shadowOf(dialog.getWindow().getDecorView()).innerText().contains(text))
				return true;
		return false;
	}

	/** Taps the image of the check dialog EnterSNActivity opens with, which starts the scan. */
	private static void tapCheckImage() {
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_check_device_dialog).performClick();
		idle(100);
	}

	@Test
	public void scanListsTheToothbrushAndReturnsItsNameToActivation() throws Exception {
		server = new ServerStandIn(80);
		shadowOf(adapter).setEnabled(false);
		ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class).setup().get();
		activate.findViewById(R.id.activate_scan).performClick();
		Intent scanIntent = shadowOf(activate).getNextStartedActivity();
		EnterSNActivity scan = Robolectric.buildActivity(EnterSNActivity.class, scanIntent).setup().get();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(scan).getNextStartedActivity().getAction());
		shadowOf(adapter).setEnabled(true);
		tapCheckImage();

		brush.advertise();
		ListView list = (ListView) scan.findViewById(R.id.scan_device_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(NAME, list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
		Intent result = shadowOf(scan).getResultIntent();
		assertEquals(NAME, result.getStringExtra("result"));

		shadowOf(activate).receiveResult(scanIntent, Activity.RESULT_OK, result);
		assertEquals(NAME, nextStarted(activate).getStringExtra("DEVICE_NAME"));
	}

	@Test
	public void scanScreenClosesWhenBluetoothIsDeclinedAndStaysQuietAfterBack() {
		shadowOf(adapter).setEnabled(false);
		EnterSNActivity declined = Robolectric.buildActivity(EnterSNActivity.class).setup().get();
		shadowOf(declined).receiveResult(shadowOf(declined).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(declined.isFinishing());

		shadowOf(adapter).setEnabled(true);
		ActivityController<EnterSNActivity> scan = Robolectric.buildActivity(EnterSNActivity.class).setup();
		tapCheckImage();
		scan.get().findViewById(R.id.titlebar_btn_back).performClick();
		scan.pause().stop().destroy();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		idle(5000);
		assertFalse(dialogShows(app.getString(R.string.device_not_found)));
	}

	@Test
	public void scanWithNoToothbrushShowsNotFoundAfterFiveSeconds() {
		Robolectric.buildActivity(EnterSNActivity.class).setup();
		tapCheckImage();
		idle(4800);
		assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		idle(200);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertTrue(dialogShows(app.getString(R.string.device_not_found)));
	}

	/** A stored user with the stand-in's name, then GameActivity as MainActivity's start button opens it. */
	private ActivityController<GameActivity> startGame(boolean musicOn) throws Exception {
		UserData user = new UserData();
		user.setName("Ann");
		user.setDevice_id(NAME);
		Rainbow2Application.getInstance().getDBHelper().getDao(UserData.class).create(user);
		Rainbow2Application.getInstance().getPreferences().edit().putBoolean(Rainbow2Application.MUSIC_ON, musicOn).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_start_btn).performClick();
		return Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Advances the clock until the toothbrush has heard n commands matching regex. */
	private void awaitHeard(String regex, int n) {
		for (int i = 0; i < 1000 && brush.heard().stream().filter(c -> c.matches(regex)).count() < n; i++)
			idle(100);
	}

	/** Scan, connection, handshake, then the 3-2-1-go countdown until the first area's rule is sent. */
	private void connectAndCountDown() {
		idle(1100);
		brush.advertise();
		awaitHeard("IV", 1);
		assertTrue(brush.heard().get(0).startsWith("IT"));
		assertEquals(Arrays.asList("IG", "IC", "IS", "S5", "IV"), brush.heard().subList(1, 6));
		Dialog ready = ShadowDialog.getLatestDialog();
		List<Integer> shown = new ArrayList<>();
		while (ready.isShowing()) {
			int number = image((ImageView) ready.findViewById(R.id.ready_number));
			if (shown.isEmpty() || shown.get(shown.size() - 1) != number)
				shown.add(number);
			idle(100);
		}
		assertEquals(Arrays.asList(R.drawable.ready_3, R.drawable.ready_2, R.drawable.ready_1, R.drawable.ready_go), shown);
		awaitHeard("S\\d", 2);
	}

	@Test
	public void gameCountsHitsPerAreaUploadsThemAndOpensTheReport() throws Exception {
		server = new ServerStandIn(80);
		post(Rainbow2Application.DEVICE_REGISTER, "appid=9&devicename=" + NAME);
		ActivityController<GameActivity> controller = startGame(true);
		GameActivity game = controller.get();
		connectAndCountDown();
		assertEquals("Ann", ((TextView) game.findViewById(R.id.game_name)).getText().toString());
		MediaPlayer music = players.get(players.size() - 1);
		assertEquals(R.raw.rj_game, shadowOf(music).getSourceResId());
		assertTrue(shadowOf(music).isReallyPlaying() && music.isLooping());

		ImageView score = (ImageView) game.findViewById(R.id.score_image);
		ImageView teeth = (ImageView) game.findViewById(R.id.game_teeth);
		ViewGroup content = (ViewGroup) game.findViewById(android.R.id.content);
		int views = content.getChildCount();
		brush.brush(2, 3);
		brush.brush(5, 3);
		idle(100);
		assertEquals(R.drawable.score20, image(score));
		assertEquals(R.drawable.tl2, image(teeth));
		assertEquals(views + 9, content.getChildCount());
		assertEquals(R.drawable.bling_star, image((ImageView) content.getChildAt(views)));
		brush.brush(5, 9);
		idle(100);
		assertEquals(R.drawable.score100, image(score));
		assertEquals(R.drawable.allgray, image(teeth));

		int[] rules = { 5, 7, 5, 7, 2, 4, 2, 4, 7, 5, 7, 5 };
		int[] hits = { 12, 0, 3, 10, 5, 11, 1, 4, 6, 2, 8, 7 };
		for (int area = 0; area < 12; area++) {
			awaitHeard("S\\d", area + 2);
			assertEquals(rules[area], brush.action());
			if (area > 0)
				brush.brush(rules[area], hits[area]);
			brush.brush(rules[area] == 5 ? 7 : 5, 1);
		}
		awaitHeard("SO", 1);
		Intent report = nextStarted(game);
		assertEquals(ReportMainActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(NAME, report.getStringExtra("GAME_PLAYER"));
		controller.pause().stop().destroy();

		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		JSONObject record = new JSONObject(post(Rainbow2Application.SCORE_QUERY + NAME + "/day/sessions/" + today, ""));
		for (int area = 0; area < 12; area++)
			assertEquals(Math.min(hits[area], 10) * 10, record.getInt("session" + (area + 1)));
	}

	@Test
	public void gameWithMusicOffIsSilentAndWarnsOfLowPower() throws Exception {
		startGame(false);
		connectAndCountDown();
		assertTrue(players.isEmpty());
		brush.lowPower();
		idle(100);
		assertEquals(app.getString(R.string.msg_low_power), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gameStartedWithBluetoothOffPlaysOnAfterThePrompt() throws Exception {
		shadowOf(adapter).setEnabled(false);
		ActivityController<GameActivity> game = startGame(false);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(game.get()).getNextStartedActivity().getAction());
		shadowOf(adapter).setEnabled(true);
		game.pause().resume();
		connectAndCountDown();
		idle(5000);
		assertFalse(game.get().isFinishing());
		game.pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void gameClosesWhenBluetoothIsDeclined() throws Exception {
		shadowOf(adapter).setEnabled(false);
		GameActivity game = startGame(false).get();
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(game.isFinishing());
	}

	@Test
	public void gameLeftEarlyStopsQuietly() throws Exception {
		startGame(false).pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		idle(10100);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void musicTurnedOffThenOnPlaysAgain() {
		SoundPlayer player = new SoundPlayer();
		player.init(app, true, R.raw.rj_game);
		player.playSound(R.raw.rj_game);
		player.setMusicSt(true);
		shadowOf(players.get(players.size() - 1)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		player.setMusicSt(false);
		player.setMusicSt(true);
		assertTrue(player.isPlaying());
	}

	@Test
	public void gameWithoutToothbrushClosesAfterTenSeconds() throws Exception {
		ActivityController<GameActivity> game = startGame(true);
		idle(9900);
		assertFalse(game.get().isFinishing());
		idle(200);
		assertEquals(app.getString(R.string.device_not_found), ShadowToast.getTextOfLatestToast());
		assertTrue(game.get().isFinishing());
		game.pause().stop().destroy();
	}
}
