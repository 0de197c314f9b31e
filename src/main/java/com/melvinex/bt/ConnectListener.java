/*
 * Callbacks a Bluetooth layer uses to report data read and written, scan results and their end,
 * connections and disconnections.
 */
package com.melvinex.bt;

import android.bluetooth.BluetoothDevice;

public interface ConnectListener {
	public void read(byte[] data);

	public void write(byte[] data);

	public void addDevice(BluetoothDevice device);

	public void finishScanProcess();

	public void Disconnected();
	
	public void deviceConnect(String strAddress);
	
	public void deviceConnectFailed();
}
