/*
 * Stand-in for the vehicle's board and display controllers, a device that is not rebuilt here. On
 * Robolectric's Bluetooth shadows it advertises, accepts the app's GATT connection, reads every
 * frame that the app writes, in order, and answers on its own thread, as the device's radio does,
 * from its own state: pairing keys, battery, light, travel lock, motor, versions, menu. After 0x30
 * it plays the board controller's bootloader and keeps the image it receives. Its Wi-Fi access
 * point lets the phone join once the display controller is in download mode (0x68).
 */
package com.melvinex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ControllerStandIn {
	private static final UUID SERVICE = UUID.fromString("0000ffc6-0000-1000-8000-00805f9b34fb");
	private static final UUID NOTIFY = UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb");
	private static final UUID CONTROL = UUID.fromString("0000fa02-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String name;
	public final String address;
	/** Every frame the app wrote, in order. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
	public final Set<String> keys = Collections.synchronizedSet(new HashSet<String>());
	/** The stored menu: one 0x6E frame per entry (id, state, order, name). */
	public volatile List<byte[]> menu = new ArrayList<byte[]>();
	public volatile int deciVolts = 126;
	public volatile boolean light;
	public volatile int travelLock;
	public volatile int motor = -1;
	public volatile int[] bcmVersion = {1, 0, 8};
	public volatile int[] dcVersion = {1, 0, 18};
	public volatile boolean bootloader;
	public volatile boolean dcDownload;
	/** The bootloader's line garbles the next data packet once. */
	public volatile boolean garbleNextData;
	public volatile byte[] firmware;

	private final ExecutorService mRadio = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "controller radio");
		thread.setDaemon(true);
		return thread;
	});
	private final BluetoothDevice mDevice;
	private BluetoothGatt mGatt;
	private BluetoothGattCallback mApp;
	private BluetoothGattCharacteristic mNotify;
	private String mKey;
	private List<byte[]> mIncoming;
	private int mStatus = 0x40;
	private int mSize;
	private ByteArrayOutputStream mImage = new ByteArrayOutputStream();

	public ControllerStandIn(String name, String address) {
		this.name = name;
		this.address = address;
		mDevice = ShadowBluetoothDevice.newInstance(address);
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
	}

	/** One advertisement, as heard by each scan that the phone runs. */
	public void advertise(int rssi) {
		byte[] record = new byte[31];
		if (name != null) {
			record[0] = (byte) (name.length() + 1);
			record[1] = 0x09;
			System.arraycopy(name.getBytes(), 0, record, 2, name.length());
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			scan.onLeScan(mDevice, rssi, record);
		}
	}

	public void setBattery(int deciVolts) {
		mRadio.execute(() -> {
			this.deciVolts = deciVolts;
			send(0x55, 4, 0x08, 0, deciVolts / 10, deciVolts % 10);
		});
	}

	public void overCurrent(int motor, boolean over) {
		mRadio.execute(() -> {
			if (over) this.motor = -1;
			send(0x55, 4, 0x14, 0, motor, over ? 1 : 0);
		});
	}

	public void warning(int code) {
		mRadio.execute(() -> send(0x55, 3, 0x15, 0, code));
	}

	/** The light switched at the vehicle. */
	public void outsideInput(boolean on) {
		mRadio.execute(() -> {
			light = on;
			send(0x55, 3, 0x45, 0, on ? 1 : 0);
		});
	}

	/** A motor run from the display controller's own panel. */
	public void panelMotor(boolean running) {
		mRadio.execute(() -> send(0x55, 2, 0x74, running ? 0 : 1));
	}

	/** The phone unpaired at the display controller's own panel (0x75 with state 2). */
	public void unpairAtPanel() {
		mRadio.execute(() -> {
			keys.clear();
			send(0x55, 2, 0x75, 2);
		});
	}

	public void dropLink() {
		mRadio.execute(() -> shadowOf(mGatt).notifyDisconnection(address));
	}

	/**
	 * The display controller's access point: once it is in download mode and the phone has
	 * enabled the network named after it, the phone has joined that network.
	 */
	public boolean offerWifi(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
		if (!dcDownload || enabled == null) return false;
		for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
			if (config.networkId == enabled.first && ("\"" + name + "\"").equals(config.SSID)) {
				WifiInfo info = ShadowWifiInfo.newInstance();
				shadowOf(info).setSSID(name);
				shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
				shadowOf(wifi).setConnectionInfo(info);
				return true;
			}
		}
		return false;
	}

	/** The frames the app wrote with that command byte (0x55 frames). */
	public List<byte[]> framesOf(int code) {
		List<byte[]> found = new ArrayList<>();
		synchronized (frames) {
			for (byte[] f : frames) {
				if (f.length > 2 && f[0] == 0x55 && f[2] == (byte) code) found.add(f);
			}
		}
		return found;
	}

	public static byte[] menuEntry(int id, int state, int order, String name) {
		byte[] entry = new byte[name.length() + 6];
		entry[0] = 0x55;
		entry[1] = (byte) (name.length() + 4);
		entry[2] = 0x6E;
		entry[3] = (byte) id;
		entry[4] = (byte) state;
		entry[5] = (byte) order;
		System.arraycopy(name.getBytes(), 0, entry, 6, name.length());
		return entry;
	}

	private void accept(BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mNotify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		mNotify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(mNotify);
		service.addCharacteristic(new BluetoothGattCharacteristic(CONTROL,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(mNotify);
		mGatt = gatt;
		mApp = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				mApp.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				mApp.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				mApp.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] frame = c.getValue().clone();
				mApp.onCharacteristicWrite(g, c, status);
				mRadio.execute(() -> receive(frame));
			}
		});
		mRadio.execute(() -> shadow.notifyConnection(address));
	}

	private void send(int... bytes) {
		byte[] frame = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
		send(frame);
	}

	private void send(byte[] frame) {
		mNotify.setValue(frame);
		mApp.onCharacteristicChanged(mGatt, mNotify, frame);
	}

	private void receive(byte[] f) {
		frames.add(f);
		if (bootloader) {
			bootloader(f);
			return;
		}
		// The app's own acks (0x00) are not answered.
		if (f.length < 4 || f[0] != 0x55 || f[2] == 0x00) return;
		if (f[2] == 0x0A) {
			if (f[4] == 8) light = f[5] != 0;
			send(0x55, 6, 0x00, 0, 0x0A, 0, f[4], light ? 1 : 0);
			return;
		}
		// Each frame is acked as the app acks the controller's: a 0x00 frame naming it.
		send(0x55, 4, 0x00, f[3], f[2], 0);
		switch (f[2]) {
			case 0x03:
				send(0x55, 5, 0x04, 0, bcmVersion[0], bcmVersion[1], bcmVersion[2]);
				break;
			case 0x05:
				send(0x55, 17, 0x06, 0, 0, 0, 0, deciVolts / 10, deciVolts % 10, 0, 0, 0, 0, 0,
						(light ? 1 : 0) | (travelLock << 6), 0, 0, 0, 0);
				break;
			case 0x11:
				motor = f[4];
				break;
			case 0x12:
				motor = -1;
				break;
			case 0x30:
				bootloader = true;
				break;
			case 0x66:
				send(0x55, 5, 0x67, 0, dcVersion[0], dcVersion[1], dcVersion[2]);
				break;
			case 0x68:
				dcDownload = true;
				break;
			case 0x77:
				dcDownload = false;
				break;
			case 0x6A:
				keys.remove(mKey);
				send(0x55, 2, 0x6A, 0);
				break;
			case 0x6B:
				mKey = new String(f, 3, 16);
				send(0x55, 2, 0x72, 0x02);
				keys.add(mKey);
				send(0x55, 2, 0x72, 0x00);
				break;
			case 0x6F:
				mKey = new String(f, 3, 16);
				send(0x55, 2, 0x72, keys.contains(mKey) ? 0x00 : 0x01);
				break;
			case 0x6D:
				send(0x55, 2, 0x73, 0);
				for (byte[] entry : menu) send(entry);
				send(0x55, 2, 0x73, 1);
				break;
			case 0x73:
				if (f[3] == 0) {
					mIncoming = new ArrayList<>();
				} else if (mIncoming != null) {
					menu = mIncoming;
					mIncoming = null;
				}
				break;
			case 0x6E:
				if (mIncoming != null) mIncoming.add(f);
				break;
		}
	}

	/** Packets of the bootloader: length, checksum of the rest, command, data. */
	private void bootloader(byte[] f) {
		if (f.length < 3) return; // the app's one-byte ack
		boolean ok = (f[0] & 0xFF) == f.length && (sum(f, 2, f.length) & 0xFF) == (f[1] & 0xFF);
		switch (f[2]) {
			case 0x21:
				if (ok) {
					mSize = ((f[7] & 0xFF) << 24) | ((f[8] & 0xFF) << 16) | ((f[9] & 0xFF) << 8) | (f[10] & 0xFF);
					mImage = new ByteArrayOutputStream();
				}
				break;
			case 0x24:
				if (garbleNextData) {
					garbleNextData = false;
					ok = false;
				}
				if (ok) mImage.write(f, 3, 8);
				break;
			case 0x26:
				byte[] image = mImage.toByteArray();
				ok = ok && image.length == mSize && (sum(image, 0, image.length) & 0xFF) == (f[3] & 0xFF);
				break;
			case 0x25:
				if (ok) {
					firmware = mImage.toByteArray();
					bootloader = false;
				}
				break;
		}
		send(0x00, ok ? 0xCC : 0x33);
		if (f[2] == 0x23) {
			send(3, mStatus, mStatus);
		} else {
			mStatus = ok ? 0x40 : 0x45;
		}
	}

	private static int sum(byte[] data, int from, int to) {
		int total = 0;
		for (int i = from; i < to; i++) total += data[i] & 0xFF;
		return total;
	}
}
