/*
 * Holds one GATT connection to the toothbrush for components that bind to this service. The caller
 * binds, calls initialize, then calls connect with a device address. The callback then requests
 * the services once connected and turns on notifications for NOTIFY_UUID. Only after that
 * descriptor write succeeds does it broadcast ACTION_GATT_SERVICES_DISCOVERED, the point from
 * which writeCharacteristic reaches a ready device. Every method shares the single mBluetoothGatt
 * field, and each connect replaces it.
 */
package com.midavex.rainbow2.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Talks to the toothbrush over BLE. The toothbrush offers SERVICE_UUID with a characteristic
 * WRITE_UUID that takes commands and NOTIFY_UUID that notifies its replies and brushing actions.
 * GATT events are handed on as the broadcasts below; notification bytes go under EXTRA_DATA.
 */
public class BluetoothLeService extends Service {
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard descriptor whose value tells the device to start sending notifications.
	 */
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final String ACTION_GATT_CONNECTED = "com.midavex.rainbow2.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.midavex.rainbow2.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.midavex.rainbow2.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.midavex.rainbow2.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.midavex.rainbow2.bluetooth.le.EXTRA_DATA";

	private static final String TAG = "BluetoothLeService";
	/**
	 * Binding works only within the app's own process, because the binder hands back this service
	 * object itself.
	 */
	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * GATT callbacks arrive off the UI thread. This one only sends broadcasts, so receivers do any
	 * UI work.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Service discovery starts at once, and onServicesDiscovered carries on the setup.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			// On failure the setup stops here, so receivers get CONNECTED but never the services
			// broadcast.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				Log.w(TAG, "toothbrush service not found: " + status);
				return;
			}
			// The game starts once the toothbrush's replies can reach us.
			BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
			// Both steps are needed: this call turns on local delivery, and the descriptor write
			// below tells the toothbrush to send.
			gatt.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG_UUID);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// This fires on any successful descriptor write, and the notify descriptor is the
				// only one this class writes.
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			// The raw bytes of each notification go out unchanged, and the receiver does the
			// decoding.
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			sendBroadcast(intent);
		}
	};

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Returns false when the device has no Bluetooth, and connect refuses to run until this
		// has returned true.
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		if (mBluetoothGatt != null) {
			// Any earlier connection is closed first, so only one GATT client is held at a time.
			mBluetoothGatt.close();
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// autoConnect false asks for a direct connection now. The outcome comes later through
		// onConnectionStateChange, so true here only means the attempt began.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// This only drops the link: the GATT object stays until close, and
			// onConnectionStateChange reports the disconnection.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Cleared so later calls see no connection, and connect must be called again to
			// reconnect.
			mBluetoothGatt = null;
		}
	}

	/**
	 * Writes a command to the toothbrush; false when not connected to its service.
	 */
	public boolean writeCharacteristic(byte[] value) {
		// The service is null before connect, after close, or until discovery has found it.
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(SERVICE_UUID);
		if (service == null) {
			return false;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_UUID);
		characteristic.setValue(value);
		// True only means the write was started. Any reply from the toothbrush comes back as a
		// notification broadcast.
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}
}
