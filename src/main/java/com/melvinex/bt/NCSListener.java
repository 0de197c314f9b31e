/*
 * Callbacks for scan results, connection changes and floor plan IDs; NCSControl forwards AddDevice
 * and DeviceDisConnected to the listener set through setListener.
 */
package com.melvinex.bt;

import android.bluetooth.BluetoothDevice;

public interface NCSListener {
	public void AddDevice(BluetoothDevice device,int rssi, byte[] scanRecord);
	public void DeviceDisConnected();
	public void DeviceConnected();
	public void sendFloorPlan(int iFloorPlanID);
	public void sendFloorPlanNew(int iFloorPlanID);
	public void sendFloorPlanGUID(int iFloorPlanID);
}
