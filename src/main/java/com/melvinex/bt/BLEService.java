package com.melvinex.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The controller's control service on a connected link. Frames are written to CONTROL_CHAR.
 */
public class BLEService {
	private BluetoothGatt					mGatt;
	private BluetoothGattCharacteristic		mControlChar;
	private volatile boolean				mbWriting = false;	//write not completed yet

	public BLEService(BluetoothGatt gatt, BluetoothGattService service){
		mGatt = gatt;
		mControlChar = service.getCharacteristic(UUID.fromString(SysgptCommandAttributes.CONTROL_CHAR));
	}
	/**
	 * Writes one frame at once. isWriting stays true until BLEControl reports the write completed.
	 */
	public synchronized boolean writeCharacteristic2(byte[] byData){
		mbWriting = true;
		mControlChar.setValue(byData);
		if (!mGatt.writeCharacteristic(mControlChar)){
			mbWriting = false;
			return false;
		}
		return true;
	}
	public boolean isWriting(){
		return mbWriting;
	}
	public void writeCompleted(){
		mbWriting = false;
	}
}
