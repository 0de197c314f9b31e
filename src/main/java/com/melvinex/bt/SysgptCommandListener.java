/*
 * Each method receives one kind of report: the raw frame, a single status byte, or a decoded value
 * such as a float battery level, a short protocol version or a version string. Methods with no
 * parameters carry no data beyond the event itself.
 */
package com.melvinex.bt;

/**
 * Receiver for the device reports that CommandReserve parses.
 */
public interface SysgptCommandListener {
	//update function
	public void updateUnMessage(byte msg);
	//查詢device Name
	public void updateDeviceState(byte[] revdata);
	public void updateNewDeviceState(byte[] revdata);
	public void updateWarningState(byte warningBit);
	public void updateMotorState(byte[] motorState);
	public void updateLightState(boolean bOn);
	public void updateSwitchState(byte nID,byte nState);
	public void updateSystemBusy();
	public void updateProtocolVersion(short version);
	public void updateFirmwareVersion(String strVersion);
	public void updateDCFirmwareVersion(String strVersion);
	public void updateTravelLock(byte byState);
	public void updateOverBatteryLevel(byte byLevel);
	public void updateBatteryState(float fBattery);
	public void updateOutsideInput(byte byInput);	
	public void updateOverBatteryCurrentMessage(byte byMessage);
	public void updateBcmState();
	public void updateWarningDialog(byte byLevel, boolean show, int nID);
	public void updateStopMotorState();
	public void updateTravelLockOff();
	public void updateOverCurrentState(byte[] overCurrentState);
}
