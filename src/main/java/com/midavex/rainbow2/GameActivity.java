/*
 * Finds the player's Bluetooth LE device, runs a command handshake with it, then plays a timed
 * game over 12 teeth areas and uploads the scores. On create it loads the stored users and removes
 * matching bonds. Each resume binds `BluetoothLeService`, registers `mReceiver` and shows a scan
 * dialog. A scan result whose advertised name equals a user's device id is connected. Service
 * discovery sends the time sync, and the device's replies drive the rest of the handshake through
 * `mReceiver` and `commandHandler`. After a 3-2-1-go countdown, a `CountDownTimer` steps through
 * the areas while the tornado animates. Incoming action codes equal to `gameRule` count as hits,
 * each area's hits are stored capped at 10, and `DoSaveScore` posts them and opens the report
 * screen.
 */
package com.midavex.rainbow2;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.ScaleModifier;
import com.midavex.rainbow2.db.UserData;
import com.midavex.rainbow2.effects.AnimatorPath;
import com.midavex.rainbow2.effects.PathEvaluator;
import com.midavex.rainbow2.effects.PathPoint;
import com.midavex.rainbow2.model.DateUtils;
import com.midavex.rainbow2.model.ImageHelper;
import com.midavex.rainbow2.model.SoundPlayer;
import com.midavex.rainbow2.service.BluetoothLeService;
import com.midavex.rainbow2.service.MusicService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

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

public class GameActivity extends Activity {

	/**
	 * Reply heads from the device: a reply starting with "RT" answers the time sync, and "RH"
	 * carries a date string from character six on.
	 */
	public static final String SYNC_TIME_HEAD = "RT";
	public static final String SYNC_DATA_HEAD = "RH";	
	/**
	 * First byte of "R"; `mReceiver` only decodes two-byte command heads for payloads that start
	 * with it.
	 */
	public static final byte COMMAND_HEAD = "R".getBytes()[0];
	static final String COMMAND_SYNC_TIME_HEAD = "IT";
	/**
	 * Commands written to the device through `sendCommand`; each is the raw bytes of a two-letter
	 * code.
	 */
	static final byte[] COMMAND_SYNC_DATA = "IG".getBytes();
	static final byte[] COMMAND_REVISE = "IC".getBytes();
	static final byte[] COMMAND_START = "IS".getBytes();
	static final byte[] COMMAND_SHAKE = "IV".getBytes();
	private static final byte[] COMMAND_STOP = "SO".getBytes();
	/**
	 * Only this exact array instance makes `sendCommand` disconnect after writing, because it is
	 * compared by reference.
	 */
	static final byte[] COMMAND_EXIT = "IE".getBytes();
	
	/**
	 * Whole-payload replies matched by `commandHandler` and `mReceiver`; "RB" is also matched as a
	 * prefix.
	 */
	static final String COMMAND_RESULT_REVISE_SUCCESSED = "RO";
	static final String COMMAND_RESULT_REVISE_FAILED = "RQ";
	static final String COMMAND_RESULT_START_SUCCESSED = "RB";
	static final String COMMAND_RESULT_SYNC_SUCCESSED = "RP";
	private static final String COMMAND_RESULT_STOP_SUCCESSED ="RE";
	static final String COMMAND_RESULT_LOW_POWER ="LO";
	static final String COMMAND_RESULT_START_FAILED_REVISE = "RN";
	static final String COMMAND_RESULT_START_FAILED_DATA = "RF";
	/**
	 * Request code checked in `onActivityResult` to tell the Bluetooth enable prompt apart from
	 * other results.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	
	/**
	 * Action codes the device reports; `startActionMode` sets `gameRule` to one of these strings,
	 * and a payload equal to it counts as a hit.
	 */
	private static final String DATA_HEAD = "Y";
	private static final byte[] ACTION7 = "Y7".getBytes();
	private static final byte[] ACTION5 = "Y5".getBytes();
	private static final byte[] ACTION4 = "Y4".getBytes();
	private static final byte[] ACTION2 = "Y2".getBytes();
	private static final String ACTION8 = "Y8";
	private static final String ACTION9 = "Y9";

	/**
	 * Milliseconds a single LE scan may run before `scanLeDevice` stops it.
	 */
	private static final long SCAN_PERIOD = 10000;

	private RelativeLayout rl;
	TextView titleTv;
	TextView gameName;
	ImageView gamePhoto;
	ImageView teeth;
	ImageView scoreImage;
	private BluetoothAdapter btAdapt;
	private MyHandler handler;
	private CountDownTimer countdowntimer;
	private boolean connected = false;
	/**
	 * Users loaded from the database in `onCreate`; scan results are matched against their device
	 * ids.
	 */
	ArrayList<BluetoothDevice> mdeviceList = new ArrayList<BluetoothDevice>();
	private boolean playing;
	private BluetoothLeService mBLEService = null;
	/**
	 * Set by a successful revise reply; start-failure and start-success replies are acted on only
	 * while it is true.
	 */
	private boolean revise_state;
	private String deviceId;
	List<UserData> devices ;
	/**
	 * Handler message codes are kept above 12 so they never collide with the step numbers 1–12
	 * that `MyHandler` also receives.
	 */
	private  static final int STOP_GAME = 20;
	private  static final int SORRY = 21;
	private static final int SHOW_MESSAGE = 22;
	private  static final int DO_CONNECT = 23;
	private  static final int START_GAME = 24;
	private  static final int MAKE_PARTICLE = 25;
	/**
	 * One row per teeth area, indexed by `teethArea` 0–11. The columns are progress images shown
	 * by `showScoreView` at 0, 3, 6 and 10 hits, and the last column is shown once the area is
	 * done.
	 */
	private int[][] teethImage = new int[][]{
			{R.drawable.tl1,R.drawable.tl2,R.drawable.tl3,R.drawable.allgray},
			{R.drawable.tr1,R.drawable.tr2,R.drawable.tr3,R.drawable.allgray},
			{R.drawable.bl1,R.drawable.bl2,R.drawable.bl3,R.drawable.allgray},
			{R.drawable.br1,R.drawable.br2,R.drawable.br3,R.drawable.allgray},
			{R.drawable.ul1,R.drawable.ul2,R.drawable.ul3,R.drawable.allgray},
			{R.drawable.dl1,R.drawable.dl2,R.drawable.dl3,R.drawable.allgray},
			{R.drawable.ur1,R.drawable.ur2,R.drawable.ur3,R.drawable.allgray},
			{R.drawable.dr1,R.drawable.dr2,R.drawable.dr3,R.drawable.allgray},
			{R.drawable.tli1,R.drawable.tli2,R.drawable.tli3,R.drawable.allgray},
			{R.drawable.tri1,R.drawable.tri2,R.drawable.tri3,R.drawable.allgray},
			{R.drawable.bli1,R.drawable.bli2,R.drawable.bli3,R.drawable.allgray},
			{R.drawable.bri1,R.drawable.bri2,R.drawable.bri3,R.drawable.allgray}	
	};
	
	private RelativeLayout tornado_layout;
	private ObjectAnimator tornadoSpin;
	private ImageView particleStar;
	private ImageView tornado;
	private byte targetAction;
	

	/**
	 * Guards against repeated services-discovered broadcasts, so the handshake and the countdown
	 * start only once per connection.
	 */
	private boolean isStartReadyDialog = false;
	PathEvaluator mEvaluator = new PathEvaluator();
	private Dialog dialog;
	private SoundPlayer player;
	private MusicService musicService;
	private boolean musicOn;
	private String gameRule = "";	
	/**
	 * Tap counter for the name label; every tap after the tenth fires a particle burst.
	 */
	int secret = 0;
	
	/**
	 * `teethArea` is the current area, 0–11. `dirtySize` counts timer ticks spent in that area and
	 * is reset to 0 when the next area begins.
	 */
	int teethArea = 0;
	int dirtySize = 0;
	long tempTime;
	/**
	 * Score badge images indexed 0–5, stepping up at 2, 4, 6, 8 and 10 hits.
	 */
	private int [] goodScore = new int[]{
			R.drawable.score0,R.drawable.score20,
			R.drawable.score40,R.drawable.score60,
			R.drawable.score80,R.drawable.score100
   };
    /**
     * Hits in the current area; it is reset when a session score is saved and when area 0 starts.
     */
    private int teethScore = 0;
	/**
	 * Capped hits keyed "session1" to "session12"; `gameViewAnim` creates a fresh map for each
	 * game.
	 */
	private HashMap<String, Integer> scoreRecord;
	/**
	 * Key under which the current area's hits will be saved once the next area starts or the timer
	 * finishes.
	 */
	private String sessionArea = "";
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display awake for the whole game, since no touch input is expected while
		// playing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.game_viewer);

		try {
			// Loads every stored user up front; if the query fails, `devices` stays unset.
			Dao<UserData, Integer> deviceDao = Rainbow2Application.getInstance().getDBHelper().getDao(UserData.class);
			devices = deviceDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		btAdapt = bluetoothManager.getAdapter();
		initView();
		handler = new MyHandler();
		// Unpairs before any scan so the device is reached over a fresh LE connection rather than
		// an old bond.
		bluetoothUnPair();
		
	}
	

	 /**
	  * Clears the connection and handshake flags so that a new scan result can connect and start a
	  * new handshake.
	  */
	 void initParameter() {
		 
		 connected = false;
		 isStartReadyDialog = false;
	 }


	private void initView(){
		rl  = (RelativeLayout) findViewById(R.id.include_setting);
		titleTv = (TextView) rl.findViewById(R.id.titlebar_textview_title);
		titleTv.setText("");
		gameName = (TextView) findViewById(R.id.game_name);
		gamePhoto = (ImageView) findViewById(R.id.game_photo);
		tornado_layout = (RelativeLayout) findViewById(R.id.threetornado_layout);
		particleStar = (ImageView) findViewById(R.id.particle_star);
		tornado = (ImageView) findViewById(R.id.threetornado);
		teeth = (ImageView) findViewById(R.id.game_teeth);
		scoreImage = (ImageView) findViewById(R.id.score_image);
		// Hidden effect: after more than ten taps, each tap emits 10 stars for five seconds from
		// the star view.
		gameName.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				secret++;
				if (secret > 10) {
					new ParticleSystem(GameActivity.this, 10, R.drawable.bling_star, 5000)
			         .setSpeedByComponentsRange(-0.1f, 0.1f, -0.1f, 0.02f)
			         .setAcceleration(0.000003f, 90)
			         .setInitialRotationRange(0, 360)
			         .setRotationSpeed(120)
			         .setFadeOut(2000)
			         .addModifier(new ScaleModifier(0f, 1.5f, 0, 1500))
			         .oneShot(particleStar, 10);
				}			
			}
		});
		// Read once per screen; it decides whether `gameViewAnim` binds the music service and
		// whether `onStop` unbinds it. It defaults to on.
		musicOn = Rainbow2Application.getInstance().getPreferences().getBoolean(Rainbow2Application.MUSIC_ON, true);
	}

	/**
	 * Covers the bond and adapter-state system actions and the four GATT events broadcast by
	 * `BluetoothLeService`.
	 */
	private IntentFilter initRegister() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);		
		return intentFilter;
	}
	
	/**
	 * Central dispatcher for device data and connection events. It runs on the main thread, so it
	 * shares fields with the handler and the timer without locking.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			final String action = intent.getAction();
			
			if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
					final byte[] txValue = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
					// The payload is assumed to have at least one byte, and payloads headed by "R"
					// are assumed to have at least two.
					byte head = txValue[0];
					String data = new String(txValue);
					Log.e("command", data);
					// A low-power report is only announced and never reaches scoring or
					// `commandHandler`.
					if(COMMAND_RESULT_LOW_POWER.equals(data)){
						Toast.makeText(GameActivity.this, R.string.msg_low_power, Toast.LENGTH_SHORT).show();
						return;
					}
					// Scoring: a payload must equal the whole current rule. For example, "Y5"
					// counts during a "Y5" area, but "Y7" or "Y5x" do not.
					if (gameRule.equals(data)) {
						handler.sendEmptyMessage(MAKE_PARTICLE);
						teethScore++;
						showScoreView(teethScore);
					}
					// The start acknowledgement answers with "S5". `commandHandler` later sends
					// the shake command for the same payload, so "S5" goes out first.
					if (data.startsWith(COMMAND_RESULT_START_SUCCESSED)) {
						sendCommand("S5".getBytes());
					}
					
					if (data.startsWith(DATA_HEAD)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							
							}
						});
						
						} else if (COMMAND_HEAD == head) {
							final String command = new String(new byte[] { txValue[0], txValue[1] });
							// Each of these three replies ends its handling here, so
							// `commandHandler` never sees them. The sync chain is: "RT" sends
							// "IG", and "RP" sends "IC".
							if(command.equals(SYNC_TIME_HEAD)) {
								sendCommand(COMMAND_SYNC_DATA);
								return;
							}
							if(command.equals(COMMAND_RESULT_SYNC_SUCCESSED)) {
								sendCommand(COMMAND_REVISE);
								return;
							}
							if(command.equals(SYNC_DATA_HEAD)) {
								final String dateStr = new String(txValue).substring(6);
								DateUtils.hexString2Long(dateStr);
								return;
							}
						}
					commandHandler(txValue);
					}
			 else if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				 // Once a GATT link exists, both classic discovery and the LE scan stop, so no
				 // further scan results get matched.
				 btAdapt.cancelDiscovery();
				 scanLeDevice(false);	
				 } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
						if(!isStartReadyDialog)
						{
							isStartReadyDialog = true;		
							 // The one-second delay runs the time sync, closes the scan dialog and
							 // starts the countdown. Dismissing the dialog also disarms its
							 // ten-second timeout, which only acts while the dialog is showing.
							 handler.postDelayed(new Runnable() {
								  public void run() {
									  doVerification();
									  if (dialog.isShowing()) {
										dialog.dismiss();
									}
									  ready_Start();
								  }
								 }, 1000);
						}
					} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {

					} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
						// Follows the adapter's power state: turning Bluetooth off closes the
						// service, and turning it back on re-initializes it.
						final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
						if (BluetoothAdapter.STATE_OFF == state) {
							mBLEService.close();
						} else if (BluetoothAdapter.STATE_ON == state) {
							mBLEService.initialize();
						}
					}
		}
	};
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
        	// The binder is cast to the service's `LocalBinder`, so the service runs in this
        	// process and is used directly.
        	mBLEService = ((BluetoothLeService.LocalBinder) service).getService();
  
			Log.d("ServiceConnection","mBLEService connection");
			
			// If the service cannot initialize Bluetooth, the screen closes, because nothing else
			// can proceed.
			if (!mBLEService.initialize()) {
				Log.d("TAG", "Unable to initialize Bluetooth");
				finish();
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	// Once this is null, `sendCommand` silently drops every command.
        	mBLEService = null;
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {	
			
			// The matching touches views and preferences, so it is moved to the UI thread.
			runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					// Once a connect succeeds, later scan results are ignored.
					if (!connected) {
						for (final UserData userdata : devices) {	
							String deviceName = device.getName();
							String deviceAddress = device.getAddress();
							String userName = userdata.getName();	
							// A user matches when their stored device id equals the advertised
							// name exactly. A device with no advertised name matches no one,
							// because `equals(null)` is false.
							if (userdata.getDevice_id().equals(device.getName())) {
								deviceId = userdata.getDevice_id();		
								// Records the matched id as the last player. `commit` writes it
								// synchronously before the UI update.
								Rainbow2Application.getInstance().getPreferences().edit().putString("LAST_GAMER", deviceId).commit();
								Log.d("device id", userdata.getDevice_id() + " " + deviceAddress + deviceName);
								gameName.setText(userName); 
								if(userdata.getHead() != null) {
									Bitmap image = ImageHelper.bytes2bitmap(userdata.getHead());
									gamePhoto.setImageBitmap(image);
								}
								synchronized(this)
								{
									// The return value of `connect` becomes `connected`, so a
									// failed attempt leaves later scan results free to try again.
									if (mBLEService==null) 
										Log.e("mLeScanCallback","mBLEService = null");
									else
										connected = mBLEService.connect(device.getAddress());
								}	

							}			
						}
						
					}
				}
			});
			Log.d("Ble-connection", "status :" + connected);
		}
	};
	/**
	 * Binding for the background music service, made only from `gameViewAnim` when music is
	 * enabled.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Sets up the player with the game's raw music resource as soon as the service is
			// bound.
			musicService = ((MusicService.LocalBinder)service).getService();
			player = musicService.getPlayer();
			player.init(GameActivity.this, true,  R.raw.rj_game);
			player.setMusicSt(true);
		}
	};
	
	/**
	 * The receiver is registered here and unregistered in onPause. The BLE service is bound on the
	 * first resume and unbound in onStop.
	 */
	@Override
	protected void onResume() {	
		// The BLE service binding is paired with the unbind in `onStop`.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		if (dialog == null) {
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		}
		// Registration here is balanced by the unregister in `onPause`, so each resume registers
		// exactly once.
		registerReceiver(mReceiver, initRegister());
		// When Bluetooth is off, the system enable prompt opens, and `onActivityResult` closes the
		// screen if the user declines.
		if (!btAdapt.isEnabled()) {
			final Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enabler, REQUEST_ENABLE_BT);
		}

		// A resume after the enable request replaces the scan dialog; the old one is dismissed so
		// its timeout no longer finishes the activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new Dialog(GameActivity.this, R.style.custom_dialog_no_dim);
	    // Each resume starts a new scan dialog, which begins scanning after one second and gives
	    // up after ten.
	    showScanDialog(dialog);
		
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without Bluetooth there is no game; declining closes the screen instead of asking again.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			finish();
		}
	}

	@Override
	protected void onStart() {
		
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		// Matches the registration in `onResume`; broadcasts are not received while paused.
		unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// `musicService` is non-null only after the music binding has connected, which happens
		// only when music is on.
		if (musicOn) {
			if (musicService!=null) {
				unbindService(conn);
			}
		}
		// Drops the GATT link and releases the service's resources before unbinding.
		if (mBLEService != null) {
			mBLEService.disconnect();
			mBLEService.close();
		}
		// Unbinds the binding made on the first resume.
		unbindService(mServiceConnection);
		
		super.onStop();
		// Cancelling the timer stops the area cycle and the upload from `onFinish`.
		if (countdowntimer!=null) {
			countdowntimer.cancel();
		}

		
		// Leaving the screen always ends the game; it is never resumed from a stopped state.
		finish();
		
	}
	@Override
	protected void onDestroy() {
		// The spin animator repeats without end, so it has to be cancelled explicitly.
		if (tornadoSpin != null) {
			tornadoSpin.cancel();
		}
		// Left while scanning: the dismissed scan dialog keeps its timeout quiet.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Compares the whole payload, so trailing bytes prevent a match. Revise chain: "RO" sets
	 * `revise_state` and sends "IS", and "RQ" or "RN" clear it. While revised, "RF" re-sends "IC"
	 * after 200 ms, and "RB" sends "IV".
	 */
	private void commandHandler(byte[] command){
		String commandStr = new String(command);
		if (commandStr.equals(COMMAND_RESULT_REVISE_FAILED) || commandStr.equals(COMMAND_RESULT_START_FAILED_REVISE) ){
			revise_state = false;	
			System.out.println("REVISE_FAILED===========now reRevise..");
		}
		if (commandStr.equals(COMMAND_RESULT_REVISE_SUCCESSED)){
			System.out.println("REVISE_SUCCESSED===========now startting the game..");
			revise_state = true;
			sendCommand(COMMAND_START);
		}
		if (revise_state && commandStr.equals(COMMAND_RESULT_START_FAILED_DATA)){
			System.out.println("START_FAILED_DATA===========now reStartting the game..");
			try {
				// This sleep blocks the thread delivering the broadcast for 200 ms before the
				// revise is retried.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			sendCommand(COMMAND_REVISE);
		}
		if (revise_state && commandStr.equals(COMMAND_RESULT_START_SUCCESSED)) {
			sendCommand(COMMAND_SHAKE);
			
		}
	}
	
	public void close_page(View view) {
		finish();
	}

	/**
	 * Marks the game as playing, stamps the start time and dispatches the first step.
	 */
	private class Game extends Thread {

		@Override
		public void run() {
			playing = true;

			tempTime = System.currentTimeMillis();

			doStep(1);
		}
	}
	
	private void start() {
		resetGame();
		new Game().start();
	}
	
	/**
	 * Only steps 1–12 are dispatched, and only while `playing` is set.
	 */
	private void doStep(final int step) {
		if (step <= 12) {
			if (playing) {
				new Thread(new StepThread(step)).start();
			} 
		}

	}

	/**
	 * Runs on its own thread and passes its step number to the main-thread handler through
	 * `showStep`.
	 */
	class StepThread implements Runnable {

		private int step;

		public StepThread(int step) {
			this.step = step;
		}

		@Override
		public void run() {

			if (playing) {
				showStep(step);

			} else {

				showStep(step);
			}
		}
	}
	
	private void resetGame() {
	}

	/**
	 * Enabling also schedules a stop after `SCAN_PERIOD`, so one call scans for at most ten
	 * seconds. The same callback instance has to be passed to stop the scan.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			handler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			    	btAdapt.stopLeScan(mLeScanCallback);
			    }
			}, SCAN_PERIOD);
			
		    btAdapt.startLeScan(mLeScanCallback);
			
		} else {
			btAdapt.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Created on the main thread in `onCreate`, so its messages and posted runnables run there. A
	 * `what` of 1–12 maps a step to the action code, using the same pattern as `startActionMode`;
	 * larger values are control messages.
	 */
	class MyHandler extends	 Handler{
		@Override
		public void handleMessage(Message msg) {
			int step = msg.what;
			switch(step){
			case 1:
				targetAction = 5;
				break;
			case 2:
				targetAction = 7;
				break;
			case 3:
				targetAction = 5;
				break;
			case 4:
				targetAction = 7;
				break;
			case 5:
				targetAction = 2;
				break;
			case 6:
				targetAction = 4;
				break;
			case 7:
				targetAction = 2;
				break;
			case 8:
				targetAction = 4;
				break;
			case 9:
				targetAction = 7;
				break;
			case 10:
				targetAction = 5;
				break;
			case 11:
				targetAction = 7;
				break;
			case 12:
				targetAction = 5;
				break;
			case START_GAME:
				start();
				break;
			// Stop and the two silent messages return before the step log below.
			case STOP_GAME:
				sendCommand(COMMAND_STOP);
				return;
			case SORRY:
				return;
			case SHOW_MESSAGE:
				return;	
			case DO_CONNECT:
				// The message object must carry the `BluetoothDevice` to connect.
				final BluetoothDevice device2 = (BluetoothDevice) msg.obj;
				mBLEService.connect(device2.getAddress());
				break;
			case MAKE_PARTICLE:
				makeParticleStar();
				break;
				
			}
			// Logs the action code last set, including one left over from an earlier message.
			if (targetAction!=0) {
			Log.e("HANDLER", "step :"+targetAction);
			}

			
		}
		
	}
	
	
	private void showStep(final int step) {
		// The step number becomes the message `what`, which is why the control codes start at 20.
		handler.sendEmptyMessage(step);
	}
	

	
	/**
	 * The write goes through the BLE service; with no bound service, the command is dropped. Only
	 * the exit command waits 200 ms and then disconnects.
	 */
	public void sendCommand(final byte[] command) {
		
		if (mBLEService != null) {		
				mBLEService.writeCharacteristic(command);
				System.out.print("sendcommand" + command.toString() );
				if(COMMAND_EXIT == command){
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mBLEService.disconnect();
				}
		}
		
	}	
	
	/**
	 * The dialog cannot be cancelled by the user. If it is still showing after ten seconds,
	 * meaning no device reached service discovery, scanning stops, a not-found toast appears and
	 * the screen closes. The first scan starts one second after the dialog appears.
	 */
	void showScanDialog(final Dialog dialog) {
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.waiting_progress_dialog);
		dialog.show();
		
		handler.postDelayed(new Runnable() {
			  public void run() {
			   if (dialog.isShowing()) {
				dialog.dismiss();
				scanLeDevice(false);
				btAdapt.cancelDiscovery();
				Toast.makeText(GameActivity.this, getResources().getString(R.string.device_not_found), Toast.LENGTH_LONG).show();
				finish();
			   }		  
			  }
			 }, 10000);
		
		handler.postDelayed(new Runnable() {
			  public void run() {
				  scanLeDevice(true);
			  }
			 }, 1000);

	}
	
	void doVerification() {
		// Sends "IT" followed by the current Unix timestamp in hex. This starts the chain that
		// continues through the device's "RT", "RP", "RO" and "RB" replies.
		String date16Format = DateUtils.algorismToHEXString(DateUtils.getUnixTimestamp());
		String time = COMMAND_SYNC_TIME_HEAD + date16Format;
			
		sendCommand(time.getBytes());
	}
	
	/**
	 * Shows the countdown in a dialog that cannot be cancelled.
	 */
	private void ready_Start() {
		final int[] image = new int[]{		
				R.drawable.ready_3,R.drawable.ready_2,R.drawable.ready_1,R.drawable.ready_go};		
		final Dialog mdialog = new Dialog(GameActivity.this, R.style.custom_dialog_no_dim);
		mdialog.setCancelable(false);
		mdialog.setContentView(R.layout.ready_start_dialog);
		mdialog.show();
		final ImageView circleLine = (ImageView) mdialog.findViewById(R.id.ready_circleline);
		final ImageView readyNumber = (ImageView)  mdialog.findViewById(R.id.ready_number);

		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ready_go_dialog_anim);
	    circleLine.setAnimation(animation);
	    // Countdown 3, 2, 1, go one second apart, then the game view starts
	    for (int i = 0; i < 5; i++) {
	    	if (i<4) {
	    		final int n = i;
	    	    handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						readyNumber.setImageResource(image[n]);
					}
				}, i * 1000);
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mdialog.dismiss();
						gameViewAnim();

					}
				}, (i * 1000));				
			}		
		}

	}
	
	
	/**
	 * Starts the music binding when enabled and resets the score map. It then runs a 147-second
	 * timer ticking every 3 seconds, so each area of four ticks lasts 12 seconds, the same as one
	 * tornado loop.
	 */
	void gameViewAnim(){
		if (musicOn) {			
			Intent intent = new Intent(this, MusicService.class);
			bindService(intent, conn, BIND_AUTO_CREATE);
		}
		scoreRecord = new HashMap<String, Integer>();
		countdowntimer = new CountDownTimer(147000,3000 ) {
			long mmillisUntilFinished;
			@Override
			public void onTick(long millisUntilFinished) {
				mmillisUntilFinished = millisUntilFinished;
				// The tick work is posted to the handler so that it runs on the main thread
				// alongside the receiver's scoring.
				handler.post(new Runnable(){
								
					@Override
					public void run() {
							// Each teeth area lasts four ticks before moving to the next one
							if ( dirtySize > 3) {
								teethArea++;
								dirtySize = 0;
								// If the timer ticks past area 11, the index wraps to 0 and that
								// tick does nothing else. `dirtySize` stays 0, so the next tick
								// starts area 0 again.
								if (teethArea>11){
									teethArea = 0;
									return;
								}
							}
							// Only the first tick of an area switches the rule, sends the action
							// command, starts a new tornado path and resets both images.
							if ( dirtySize == 0) {
								startActionMode(teethArea);
								switch (teethArea) {
								case 0:					
									// Arguments are the start point, two control points and the
									// turn point, all as percentages of the teeth layout.
									threetornado( 33,1,20,7,10,8,3,25);
									break;
								case 1:		
									threetornado( 40,1,60,5,68,6,70,25);
									break;
								case 2:	
									threetornado( 33,73,20,71,10,65,2,45);
									break;
								case 3:
									threetornado( 40,73,65,71,70,65,73,45);
									break;
								case 4:
									threetornado( 33,10,20,15,14,19,10,25);
									break;
								case 5:
									threetornado( 33,64,20,63,15,58,10,42);
									break;
								case 6:
									threetornado( 40,10,58,15,61,19,63,28);
									break;
								case 7:
									threetornado( 40,64,58,63,64,58,65,45);
									break;
								case 8:
									threetornado( 33,12,19,16,15,19,18,28);
									break;
								case 9:
									threetornado( 40,12,54,16,56,19,58,28);
									break;
								case 10:
									threetornado( 32,63,25,63,18,58,17,42);
									break;
								case 11:
									threetornado( 42,63,55,60,57,55,58,45);
									break;
								}
								// A new area starts with the zero badge and the first-stage teeth
								// image for that area.
								scoreImage.setImageResource(goodScore[0]);
								teeth.setImageResource(teethImage[teethArea][0]);
							}
							dirtySize ++;
						}
					});		
				}
		
			@Override
			public void onFinish() {
				// `startActionMode` saves an area only when the next one begins, so the last
				// area's hits are saved here before the stop command.
				saveSessionScore(sessionArea, teethScore);	
				sendCommand(COMMAND_STOP);				
				Log.e("score", "1"+ ":" +  scoreRecord.get("session1")
						+ " 2"+ ":" +  scoreRecord.get("session2")
						+ " 3"+ ":" +  scoreRecord.get("session3")
						+ " 4"+ ":" +  scoreRecord.get("session4")
						+ " 5"+ ":" +  scoreRecord.get("session5")
						+ " 6"+ ":" +  scoreRecord.get("session6")
						+ " 7"+ ":" +  scoreRecord.get("session7")
						+ " 8"+ ":" +  scoreRecord.get("session8")
						+ " 9"+ ":" +  scoreRecord.get("session9")
						+ " 10"+ ":" +  scoreRecord.get("session10")
						+ " 11"+ ":" +  scoreRecord.get("session11")
						+ " 12"+ ":" +  scoreRecord.get("session12")
						);
				// The upload waits two seconds after the stop command.
				handler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					new DoSaveScore().execute(Rainbow2Application.UPLOAD_SCORE, deviceId);
				}
			}, 2000);
			}	
		}.start();
	}
	
    /**
     * Shared by every upload task this screen starts.
     */
    private HttpClient httpClient = new DefaultHttpClient();
	private class DoSaveScore extends AsyncTask<String, Integer, HttpResponse>{
		/**
		 * Each task instance builds its own form and shows its own loading dialog; an `AsyncTask`
		 * runs only once.
		 */
		private List<NameValuePair> paramsValue = new ArrayList<NameValuePair>();
		private String deviceId;
		private Dialog dialog = new Dialog(GameActivity.this, R.style.custom_dialog_no_dim);
		
		@Override
		protected HttpResponse doInBackground(String... params) {
			// Publishing progress shows the loading dialog on the UI thread while the request is
			// prepared.
			publishProgress(1);
			// params[0] is the upload URL and params[1] is the player's device id.
			deviceId = params[1];
			HttpResponse response;
			HttpPost post = new HttpPost(params[0]);
			paramsValue.add(new BasicNameValuePair("appid", Rainbow2Application.RJ_APPID));
			paramsValue.add(new BasicNameValuePair("devicename", params[1]));
			// The record date is local time as 14 digits, for example 20240105093000.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar  mCal = Calendar.getInstance();
			String sDate = df.format(mCal.getTime());
			paramsValue.add(new BasicNameValuePair("recordDate", sDate));
			// String concatenation turns an area with no saved score into the text "null" in the
			// form.
			paramsValue.add(new BasicNameValuePair("session1", "" + scoreRecord.get("session1")));
			paramsValue.add(new BasicNameValuePair("session2", "" + scoreRecord.get("session2")));
			paramsValue.add(new BasicNameValuePair("session3", "" + scoreRecord.get("session3")));
			paramsValue.add(new BasicNameValuePair("session4", "" + scoreRecord.get("session4")));
			paramsValue.add(new BasicNameValuePair("session5", "" + scoreRecord.get("session5")));
			paramsValue.add(new BasicNameValuePair("session6", "" + scoreRecord.get("session6")));
			paramsValue.add(new BasicNameValuePair("session7", "" + scoreRecord.get("session7")));
			paramsValue.add(new BasicNameValuePair("session8", "" + scoreRecord.get("session8")));
			paramsValue.add(new BasicNameValuePair("session9", "" + scoreRecord.get("session9")));
			paramsValue.add(new BasicNameValuePair("session10", "" + scoreRecord.get("session10")));
			paramsValue.add(new BasicNameValuePair("session11", "" + scoreRecord.get("session11")));
			paramsValue.add(new BasicNameValuePair("session12", "" + scoreRecord.get("session12")));
				try {
					post.setEntity(new UrlEncodedFormEntity(paramsValue,"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					response = httpClient.execute(post);
					// Buffers the body so `onPostExecute` can still read it on the UI thread after
					// the connection is released.
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
					Log.d("Http Post Response:", response.toString());
					return response;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			// Protocol and I/O failures end up here, and `onPostExecute` treats null as a network
			// problem.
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
			    // The loading dialog closes whether or not the upload worked.
			    if (dialog.isShowing()){
			    	dialog.dismiss();
			    }
				if (result != null) {
					try {				
						String responseText = EntityUtils.toString(result.getEntity());
						JSONObject jsonObject =new JSONObject(responseText);
						String responseResult = jsonObject.getString("results");
						Intent intent = new Intent(GameActivity.this,ReportMainActivity.class);
						// The "results" field must be a number. 0 shows a failure toast, 1 opens
						// the report for this player and closes the game, and any other value does
						// nothing.
						switch (Integer.valueOf(responseResult)){
						case 0:
							Toast.makeText(GameActivity.this, "failed", Toast.LENGTH_LONG).show();
							break;
						case 1:
							intent.putExtra("GAME_PLAYER", deviceId);
							startActivity(intent);
							finish();
							break;
	
						}
					} catch (ParseException e) {
						e.printStackTrace();
						Log.i("Parse Exception", ""+e);
								
					} catch (IOException e) {
						e.printStackTrace();
						Log.i("IO Exception 2", ""+e);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				} else {
					netIsConnected();
				}
			    
				super.onPostExecute(result);
		    }

		/**
		 * Checks the active network when the upload returned nothing, and shows a message.
		 */
		private void netIsConnected() {
			ConnectivityManager cm = (ConnectivityManager)GameActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			
			if (info == null || !info.isConnected()) {
				Toast.makeText(GameActivity.this, R.string.activation_step_2, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(GameActivity.this, R.string.activation_step_2, Toast.LENGTH_LONG).show();
			}						
		}
	
	} 
	

	 
    
	// Coordinates are percentages of the teeth layout's width and height
	public void threetornado(float localX,float localY,float pointX1,float pointY1,float pointX2,float pointY2,float endX,float endY ){  
		 // For example, with a 400×300 layout, (33, 1) maps to (132, 3). The path curves to the
		 // end point and back through the same control points, so each loop returns to its start.
		 RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.game_teeth_layout);

        float width = rLayout.getWidth();
        float height = rLayout.getHeight();
         
        AnimatorPath path = new AnimatorPath();
 
        path.moveTo(width*localX/100, height*localY/100);
        path.curveTo(width*pointX1/100,height*pointY1/100,
        		     width*pointX2/100,height*pointY2/100,
        		     width*endX/100,height*endY/100);
        path.curveTo(width*pointX1/100,height*pointY1/100,
    		         width*pointX2/100,height*pointY2/100,
    		         width*localX/100,height*localY/100);
        if (tornado_layout.getVisibility() == View.GONE) {
        	tornado_layout.setVisibility(View.VISIBLE);
		}	
        // The property name "LayoutLoc" is resolved by reflection to `setLayoutLoc`, so renaming
        // that method breaks the movement. The loop runs linearly over 12 seconds.
        final ObjectAnimator anim = ObjectAnimator.ofObject(GameActivity.this, "LayoutLoc",  new PathEvaluator(), path.getPoints().toArray());
        anim.setDuration(12000);
        anim.setInterpolator(new LinearInterpolator());    
        anim.start();
        
		// Only one endless spin may run, so the previous area's spin is cancelled before the new
		// one replaces it.
		if (tornadoSpin != null) {
			tornadoSpin.cancel();
		}
		// "buttonLoc" resolves to `setButtonLoc` by reflection, so renaming that method stops the
		// spin. Each pass takes 1.5 seconds and restarts forever until cancelled.
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(GameActivity.this, "buttonLoc", 356f);
	    anim2.setDuration(1500);
	    anim2.setRepeatCount(ValueAnimator.INFINITE);
	    anim2.setRepeatMode(ObjectAnimator.RESTART);
	    anim2.setInterpolator(new LinearInterpolator());
	    anim2.start();	
	    tornadoSpin = anim2;
    } 
    
    /**
     * Reflective target of the spin animator; the animated value is used as the tornado's rotation
     * in degrees.
     */
    public void setButtonLoc( float transitionX) {

    	tornado.setRotation(transitionX);
    }
    
    /**
     * Reflective target of the path animator; moving the whole layout carries the tornado along
     * the path.
     */
    public void setLayoutLoc(PathPoint newLoc) {

		tornado_layout.setTranslationX(newLoc.mX );
		tornado_layout.setTranslationY(newLoc.mY );
    }
    
	/**
	 * Called once at the start of each area. For area index 2, case 3 saves the current hits under
	 * "session2", sets the rule to "Y5", and makes "session3" the key for the new area.
	 */
	void startActionMode(int start){
		
		switch (start+1) {
		case 1:
			// Area 0 has no previous area to save, so it only clears the hit count.
			teethScore = 0;
			targetAction = 5;			
			gameRule = "Y5";
			sessionArea = "session1";
			
			break;
		case 2:
			Log.e("socre", "1 :" + teethScore);
			saveSessionScore(sessionArea, teethScore);
			targetAction = 7;
			gameRule = "Y7";
			sessionArea = "session2";
			break;
		case 3:
			Log.e("socre", "2 :" + teethScore);
			saveSessionScore(sessionArea, teethScore);
			targetAction = 5;
			gameRule = "Y5";
			sessionArea = "session3";
			break;
		case 4:
			saveSessionScore(sessionArea, teethScore);
			targetAction = 7;
			gameRule = "Y7";
			sessionArea = "session4";
			break;
		case 5:
			saveSessionScore(sessionArea, teethScore);
			targetAction = 2;
			gameRule = "Y2";
			sessionArea = "session5";
			break;
		case 6:
			saveSessionScore(sessionArea, teethScore);
			targetAction = 4;
			gameRule = "Y4";
			sessionArea = "session6";
			break;
		case 7:
			saveSessionScore(sessionArea, teethScore);
			targetAction = 2;
			gameRule = "Y2";
			sessionArea = "session7";
			break;
		case 8:
			saveSessionScore(sessionArea, teethScore);
			targetAction = 4;
			gameRule = "Y4";
			sessionArea = "session8";
			break;
		case 9:
			saveSessionScore(sessionArea, teethScore);
			targetAction = 7;
			gameRule = "Y7";
			sessionArea = "session9";
			break;
		case 10:
			saveSessionScore(sessionArea, teethScore);
			targetAction = 5;
			gameRule = "Y5";
			sessionArea = "session10";
			break;
		case 11:
			saveSessionScore(sessionArea, teethScore);
			targetAction = 7;
			gameRule = "Y7";
			sessionArea = "session11";
			break;
		case 12:
			saveSessionScore(sessionArea, teethScore);
			targetAction = 5;
			gameRule = "Y5";
			sessionArea = "session12";
			break;		
		}
		// Concatenating the byte value gives its number, so an action code of 7 sends the bytes
		// "S7".
		sendCommand(("S" + targetAction).getBytes() );
		
	}
	
	private void makeParticleStar () {

		// Each hit bursts 3 stars that live for three seconds from the star view.
		new ParticleSystem(GameActivity.this, 10, R.drawable.bling_star, 3000)
        .setSpeedByComponentsRange(-0.1f, 0.1f, -0.1f, 0.02f)
        .setAcceleration(0.000003f, 90)
        .setInitialRotationRange(0, 360)
        .setRotationSpeed(120)
        .setFadeOut(2000)
        .addModifier(new ScaleModifier(0f, 1.5f, 0, 1500))
        .oneShot(particleStar, 3);
		}
	
	private void saveSessionScore( String session, int hits ) {

		// Hits are capped at 10 per area: 14 hits store 10, and 7 store 7. The count is then reset
		// for the next area.
		int score = hits > 10 ? 10 : hits;
		scoreRecord.put(session, score);
		teethScore = 0;
	}
	
	private void showScoreView (int i) {

		// Only the exact counts 2, 3, 4, 6, 8 and 10 change an image, and other counts leave the
		// display as it was. At 10 the area turns gray and the badge shows the top score.
		if (i == 2) {
			scoreImage.setImageResource(goodScore[1]);
		}
		else if (i == 3) {
			teeth.setImageResource(teethImage[teethArea][1]);
		}
		else if (i == 4) {
			scoreImage.setImageResource(goodScore[2]);
		}
		else if (i == 6) {
			scoreImage.setImageResource(goodScore[3]);
			teeth.setImageResource(teethImage[teethArea][2]);
		}
		else if (i == 8) {
			scoreImage.setImageResource(goodScore[4]);
		}
		else if (i == 10) {
			scoreImage.setImageResource(goodScore[5]);
			teeth.setImageResource(teethImage[teethArea][3]);
		}
		
	}
   private void bluetoothUnPair() {
	   // Removes the bond of every paired device whose name contains "VGTRJ". `removeBond` is not
	   // part of the public SDK, so it is called by reflection, and any failure is only printed.
	   Set<BluetoothDevice> pairedDevices = btAdapt.getBondedDevices();		
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				if (device.getName() != null && device.getName().contains("VGTRJ")) {
					try {
						Method m = device.getClass()
								.getMethod("removeBond", (Class[]) null);
						m.invoke(device, (Object[]) null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}	   
   }

}
