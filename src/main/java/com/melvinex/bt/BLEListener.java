package com.melvinex.bt;

import android.bluetooth.BluetoothDevice;

/**
 * Events of the Bluetooth LE link that BLEControl reports: scan results, connection changes and the
 * frames that the controller notifies.
 */
public interface BLEListener {
	public void AddDevice(BluetoothDevice device,int rssi, byte[] scanRecord);
	public void DeviceDisConnected();
	public void DeviceConnected();
	public void ServiceDiscovered();
	public void Notification(byte[] byNotify);
}
