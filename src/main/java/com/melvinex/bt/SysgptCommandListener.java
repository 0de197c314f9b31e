package com.melvinex.bt;

/**
 * Receiver for device reports. Implementers must match these method names as spelled, since the
 * names are the contract.
 */
public interface SysgptCommandListener {
	//update function
	public void uppdateUnMessage(byte msg);
	//查詢device Name
	public void updateDeviceState(byte[] deviceName);
	public void updatenewDeviceState(byte[] deviceName);
	public void updateWarningState(byte warningBit);
	public void updateMotorState(byte[] motorState);
	public void updateLightState(boolean ononff);
	public void updateSwitchState(byte nID,byte nState);
	public void updateSystemBusy();
	public void updateProtocolVersion(short version);
	public void updateFirmwareVersion(String strVersion);
	public void updateDCFirmwareVersion(String strVersion);
	public void updateTravelLock(byte byState);
	public void updateOverBatteryLevel(byte byLevel);
	/**
	 * The only callback that takes a float instead of raw bytes.
	 */
	public void updateBattaryState(float floValone);
	public void updateOutsideInput(byte byInput);	
	public void updateOverBatteryCurrentMessage(byte byMessage);
	public void updateBcmstate();
	public void updateWarningDialog(byte byLevel, boolean show, int nID);
	public void updateStopMotorState();
	public void updateTravelLockOff();
	public void updateOverCurrentState(byte[] overCurrentState);
}
