/*
 * Wraps the phone's Bluetooth LE adapter in one shared instance. Scanning records each seen device
 * by address and hands the result to the listener. connectDevice opens a GATT link, and its
 * callback discovers the control service, turns on notifications and only then publishes a
 * BLEService. getService returns null until that point, and again once the link drops or
 * stopBLEService runs. setActivity and setListener must come before scanning or connecting,
 * because the callbacks use mAct and mListener; scanLeDevice does nothing before init has found an
 * adapter.
 */
package com.melvinex.bt;

import android.app.Activity;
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
import android.content.pm.PackageManager;
import android.widget.TextView;

import java.util.HashMap;
import java.util.UUID;

/**
 * Singleton over the phone's Bluetooth LE: scans, connects to the controller's control service and
 * reports every event to its BLEListener. Scan results and a lost link reach the listener on the UI
 * thread; connection and notified frames on the Bluetooth thread.
 */
public class BLEControl {
	/**
	 * Descriptor of the notify characteristic; onServicesDiscovered writes
	 * ENABLE_NOTIFICATION_VALUE to it.
	 */
	private static final UUID		CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static BLEControl		sThis;
	private Activity				mAct;
	private BLEListener				mListener;
	private BluetoothAdapter		mAdapter;
	private BluetoothGatt			mGatt;
	/**
	 * Set only after service discovery succeeds, so a link that is connected but not yet
	 * discovered also gives null.
	 */
	private BLEService				mService;			//null while not connected
	/**
	 * Optional; while null, messageDebugOut returns at once.
	 */
	private TextView				mdebugIn;
	/**
	 * Keyed by address, so a device seen again replaces its entry rather than adding one; nothing
	 * in this class removes entries.
	 */
	private HashMap<String, BluetoothDevice> mDevices = new HashMap<String, BluetoothDevice>();	//devices the scan saw

	private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Stored on the Bluetooth thread before the hop to the UI thread, so connectDevice can
			// find the device as soon as the listener shows it.
			mDevices.put(device.getAddress(), device);
			mAct.runOnUiThread(new Runnable() {
				public void run() {
					mListener.AddDevice(device, rssi, scanRecord);
				}
			});
		}
	};

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The listener is not told yet: DeviceConnected comes from onServicesDiscovered, once
			// the control service is found.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Cleared before the listener hears of it, so getService already returns null in
				// DeviceDisConnected, and BLECommandThread stops waiting on a write that will
				// never complete.
				mService = null;
				mAct.runOnUiThread(new Runnable() {
					public void run() {
						mListener.DeviceDisConnected();
					}
				});
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID.fromString(SysgptCommandAttributes.CONTROL_SERVICE));
			if (service == null) {
				// not a controller
				gatt.disconnect();
				return;
			}
			BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString(SysgptCommandAttributes.CONTROL_NOTIFY));
			// Enables delivery on the phone's side; the descriptor write below asks the controller
			// to send the notifications.
			gatt.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			// Both listener calls run on the Bluetooth thread after mService is set, so getService
			// is non-null inside them.
			mService = new BLEService(gatt, service);
			mListener.ServiceDiscovered();
			mListener.DeviceConnected();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			mListener.Notification(characteristic.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			messageDebugOut(characteristic.getValue());
			// Read once into a local, because a disconnect on another thread may null mService
			// between the check and the call.
			BLEService service = mService;
			if (service != null) {
				// Clears isWriting whatever the status, which lets BLECommandThread send its next
				// frame.
				service.writeCompleted();
			}
		}
	};

	private BLEControl(){}

	public static BLEControl getInstance(){
		if (sThis == null)
			sThis = new BLEControl();
		return sThis;
	}
	public void setActivity(Activity act){
		mAct = act;
	}
	public void setListener(BLEListener listener){
		mListener = listener;
	}
	/**
	 * Returns false when the phone has no Bluetooth.
	 */
	public boolean init(Context context){
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// No BluetoothManager gives a null adapter, so init returns false.
		mAdapter = (manager == null) ? null : manager.getAdapter();
		return mAdapter != null;
	}
	public boolean IsSupportBLE(){
		// Uses mAct, so setActivity must have been called first.
		return mAct.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	public boolean isBTEnable(){
		return mAdapter != null && mAdapter.isEnabled();
	}
	public void Enable(){
		// Asks for the adapter to be turned on; it comes up later, so isBTEnable may still be
		// false right after.
		if (mAdapter != null && !mAdapter.isEnabled())
			mAdapter.enable();
	}
	public void scanLeDevice(boolean bEnable){
		if (mAdapter == null) return;
		// The same callback object is passed to start and stop, so stopLeScan ends this scan.
		if (bEnable)
			mAdapter.startLeScan(mScanCallback);
		else
			mAdapter.stopLeScan(mScanCallback);
	}
	public void connectDevice(String strAddress){
		// The device object that the scan reported; an address it did not see is looked up.
		BluetoothDevice device = mDevices.get(strAddress);
		if (device == null)
			device = mAdapter.getRemoteDevice(strAddress);
		if (mGatt != null)
			mGatt.close();
		mGatt = device.connectGatt(mAct, false, mGattCallback);
	}
	/**
	 * Returns false when there is no link to drop.
	 */
	public boolean DisconnectDevice(){
		if (mGatt == null)
			return false;
		// mGatt is kept; stopBLEService or the next connectDevice closes it, and the drop is
		// reported through onConnectionStateChange.
		mGatt.disconnect();
		return true;
	}
	public void stopBLEService(){
		// Cleared at once rather than left to the disconnect callback, so getService returns null
		// immediately.
		mService = null;
		if (mGatt != null){
			mGatt.close();
			mGatt = null;
		}
	}
	public BLEService getService(){
		return mService;
	}
	public void setDebug(TextView txtIn){
		mdebugIn = txtIn;
	}
	/**
	 * Shows each written frame above the earlier ones, as CommandReserve shows the read ones.
	 */
	private void messageDebugOut(byte[] byData){
		if (mdebugIn == null) return;
		String strValue = "Send:";
		for (int i = 0; i < byData.length; i++) {
			// Two uppercase hex digits per byte, so {0x55, 0x0A} gives "Send:550A".
			strValue = strValue + String.format("%02X",byData[i]);
		}
		final String strMsg = strValue + "\r\n";
		mAct.runOnUiThread(new Runnable() {
			public void run() {
				// Prepends to the text read on the UI thread, so the newest frame is on top.
				mdebugIn.setText(strMsg + mdebugIn.getText());
			}
		});
	}
}
