package com.midavex.rainbow2.stubs;

/*
 * Stands in for the toothbrush, a BLE device these machines lack, on Robolectric's Bluetooth
 * shadows. It advertises under its name to the app's LE scans, accepts the GATT connection,
 * offers the service and characteristics BluetoothLeService names, and answers the commands
 * GameActivity writes as the toothbrush does. Brushing is the caller's: brush() and lowPower()
 * send what the toothbrush would notify. Nothing here decides scores.
 */

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midavex.rainbow2.service.BluetoothLeService;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ToothbrushStandIn {
	/** What the toothbrush replies to each command; "IT" carries a timestamp after it. */
	private static final Map<String, String> REPLIES = Map.of("IT", "RT", "IG", "RP", "IC", "RO", "IS", "RB", "SO", "RE");

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Handler air = new Handler(Looper.getMainLooper());
	private final List<String> heard = new ArrayList<>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notify;
	private int action;

	public ToothbrushStandIn(Context context, String name) {
		adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** The host's part of playing a raw resource: Robolectric's MediaPlayer needs its media info. */
	public static void hostRawMedia(Context context, int resId, int millis) {
		String uri = "android.resource://" + context.getPackageName() + "/" + resId;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	/** One advertisement, seen by every LE scan running now. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
			scan.onLeScan(device, -50, new byte[0]);
	}

	private void accept(BluetoothGatt connection) {
		gatt = connection;
		BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notify = new BluetoothGattCharacteristic(BluetoothLeService.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.WRITE_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new Listener());
		air.post(() -> shadow.notifyConnection(device.getAddress()));
	}

	/** Hands every GATT event on to the app's callback, and hears what the app writes. */
	private class Listener extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			app.onCharacteristicWrite(g, characteristic, status);
			String command = new String(characteristic.getValue());
			heard.add(command);
			String reply = REPLIES.get(command.startsWith("IT") ? "IT" : command);
			if (reply != null)
				send(reply);
			else if (command.matches("S\\d"))
				action = command.charAt(1) - '0';
		}
	}

	/** Notifies text, as the toothbrush does once the app has enabled notifications. */
	private void send(String text) {
		final byte[] value = text.getBytes();
		air.post(() -> {
			if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID).getValue())) {
				notify.setValue(value);
				app.onCharacteristicChanged(gatt, notify, value);
			}
		});
	}

	/** Brushes with the given action count times, one "Y<action>" notification each. */
	public void brush(int action, int count) {
		for (int i = 0; i < count; i++)
			send("Y" + action);
	}

	public void lowPower() {
		send("LO");
	}

	/** The action the toothbrush was last told to wait for ("S<n>"). */
	public int action() {
		return action;
	}

	/** Every command the app has written, oldest first. */
	public List<String> heard() {
		return heard;
	}
}
