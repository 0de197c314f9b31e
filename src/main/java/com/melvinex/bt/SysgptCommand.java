/*
 * Builds byte frames for a board controller protocol and sends them through the ConnectControl
 * given to setControl, which must be called before any send. Most frames start with 0x55, then a
 * length byte equal to the frame size minus 2, then the opcode. Some commands are wrapped in a
 * CommandThread and added to mQueue. Others go out directly through writeData or writeData2; with
 * NCSControl as the control, writeData queues on its BLE command thread and writeData2 writes
 * straight to the service. Bootloader download commands use a second format, built by
 * CommandToPacket, with a total length and an 8-bit checksum in front. Static and instance fields
 * record download mode and progress for other classes to read.
 */
package com.melvinex.bt;

import com.melvinex.function.BaseInfo;
import com.melvinex.function.Function;

import java.nio.charset.Charset;

public class SysgptCommand {
	/**
	 * IN/OFF and OUT/ON share the values 0 and 1, which index the arrays returned by
	 * getMotorItemState and getControlItemState.
	 */
	public static final byte 		STATE_IN = 0;
	public static final byte 		STATE_OUT = 1;
	public static final byte 		STATE_OFF = 0;
	public static final byte 		STATE_ON = 1;
	/**
	 * Motor IDs 0 to 7, including ElectricSlide1 = 3, match the positions of their names in
	 * getMotorItem.
	 */
	public static final byte 		Awning1 = 0;
	public static final byte 		Awning2 = 1;
	public static final byte 		Slide2 = 4;
	public static final byte 		Slide3 = 5;
	public static final byte 		Slide4 = 6;
	public static final byte 		Slide5 = 7;
	public static final byte 		LightGroup1 = 8;
	/**
	 * The opcodes that ChangeToBootloader() and Reset() send.
	 */
	public static final byte 		ChangeToBootloader = 0x30;
	public static final byte 		Reset = 0x2F;
	public static final byte 		ElectricSlide1 = 3;
	public static byte				sbyTransactionID = 0;
	/**
	 * Set true by BcmDownloadPing and BcmStartDownload, and set false by BcmResetCommand after the
	 * reset packet is written.
	 */
	public static boolean			sbBcmDownloadMode = false;
	private static SysgptCommand	sThis;
	private ConnectControl			mControl;			//command send control
	private static boolean			sbPrintDebug = true;
	/**
	 * -1 marks a DC download step waiting for its reply; updateDCDownloadSendMode stores reply
	 * byte 3 here. mnDCDownload2 is set to -1 by DCFirmwareUpdate and to 1 by
	 * updateDCDownloadMode.
	 */
	public int						mnDCDownload = 0;
	public int						mnDCDownload2 = 0;
	private CommandQueue			mQueue = new CommandQueue();
	
	//Command
	public static final byte		COMMAND_PING = 0x20;		
	public static final byte		COMMAND_DOWNLOAD = 0x21;
	public static final byte		COMMAND_RUN = 0x22;
	public static final byte		COMMAND_GET_STATUS= 0x23;
	public static final byte		COMMAND_SEND_DATA= 0x24;
	public static final byte		COMMAND_RESET= 0x25;
	public static final byte		COMMAND_VERIFY= 0x26;
	
	public static final byte		COMMAND_RET_SUCCESS = 0x40;
	public static final byte		COMMAND_RET_UNKNOWN_CMD = 0x41;
	public static final byte		COMMAND_RET_INVALID_CMD = 0x42;
	public static final byte		COMMAND_RET_INVALID_ADD = 0x43;
	public static final byte		COMMAND_RET_FLASH_FAIL= 0x44;
	public static final byte		COMMAND_RET_CRC_FAIL= 0x45;
	
	/**
	 * Single-byte acknowledgements; BcmAck writes COMMAND_ACK alone, without packet framing.
	 */
	public static final byte		COMMAND_ACK = (byte)0xCC;
	public static final byte		COMMAND_NCK = (byte)0x33;

	//協議版本
	private static final String		PROTOCOL_VERSION = "1";
	private static int				sResultCommand;
	
	private SysgptCommand(){
		
	}
	public static SysgptCommand getInstance(){
		if (sThis == null)
			sThis = new SysgptCommand();
		return sThis;
	}
	public CommandQueue getQueue(){
		return mQueue;
	}
	/**
	 * Returns a new array on each call; index 0 and 1 match STATE_OFF and STATE_ON.
	 */
	public static String[] getControlItemState(){
    	String[] strState = {"Off","On"};
    	return strState;
	}
	/**
	 * @param  returns all Item String
	 * @return String[]
	 */
	public static String[] getMotorItem(){
    	String[] strItem ={
	    	    "Awning 1",
	    	    "Awning 2",
	    	    "Hydraulic Slide 1",
	    	    "Electric Slide 1",
	    	    "Slide 2",
	    	    "Slide 3",
	    	    "Slide 4",
	    	    "Slide 5",
	    	    "Hydraulic Front Landing Jacks",
	    	    "Electric Front Landing Jacks",
	    	    "Rear Landing Jacks"	    	    
	    };
	    return strItem;
	}
	public static String[] getMotorItemState(){
    	String[] strState = {"In","Out"};
    	return strState;
	}
	public static String[] getGeneratorState(){
    	String[] strState = {"Start","Stop"};
    	return strState;
	}
    public void setControl(ConnectControl control){
    	mControl = control;
    	mControl.setCommand(this);
    }
    public static void setResultCommand(int nCommand){
    	sResultCommand = nCommand;
    }
    public static int getResultCommand(){
    	return sResultCommand;
    }
	public int getDCResult(){
		return mnDCDownload;
	}
	public int getDCResult2(){
		return mnDCDownload2;
	}
	/**
	 * @param 取得FirmwareVersion的Command
	 */
	public void getFirmwareVersion(){
		// Wrapped in a CommandThread and added to mQueue instead of being written directly.
		byte[] byCommand = {0x55, 0x2, 0x3, 0x0};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * @param 取得DC Proto Version的Command
	 */
	public void getDCVersion(){
		// Uses the same 0x66 frame as getNCSFirmwareVersion, but written at once through
		// writeData2 instead of queued.
		byte[] byCommand = {0x55, 0x2, 0x66, 0x0};
		mControl.writeData2(byCommand);
	}	

	/**
	 * @param 取得DeviceState的Command
	 */
	public void getDeviceState(){
		byte[] byCommand = {0x55, 0x2, 0x5, 0x0};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}	
	/**
	 * @param 設定switch的狀態
	 */
	public void setSwitchStatus(byte byItem, byte byState){
		byte[] byCommand = {0x55, 0x4, 0x0A, 0x0,byItem, byState};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}	
	/**
	 * @param 直接送出Command
	 */
	public void Trigger(byte byItem, byte byState){
		// Same frame as setSwitchStatus, but it skips the queue and goes through writeData.
		byte[] byCommand = {0x55, 0x4, 0x0A, 0x0,byItem, byState};
		mControl.writeData(byCommand);
	}
	/**
	 * @param 設定Motor的指定狀態
	 */
	public void TriggerMotorActivity(byte byMotor, byte byState){
		byte[] byCommand = {0x55, 0x4, 0x11, 0x0,byMotor, byState};
		// CommandReserve.sbPauseUpdate is set after the write and stays true until
		// StopMotorActivity clears it.
		mControl.writeData(byCommand);
		CommandReserve.sbPauseUpdate = true;
	}
	/**
	 * @param 停止指定的Motor
	 */
	public void StopMotorActivity(byte byMotor){
		byte[] byCommand = {0x55, 0x3, 0x12, 0x0,byMotor};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
		CommandReserve.sbPauseUpdate = false;
	}
	/**
	 * @param 設定Generator 狀態
	 */
	public int TriggerGeneratorActivity(byte byId, byte byState){
		byte[] byCommand = {0x55, 0x4, 0x16, 0x0,byId, byState};
		mControl.writeData(byCommand);
		// Always returns 0.
		return 0;
	}
	/**
	 * @param 解除Lock模式
	 */
	public void LockOff(){
		// Uses the same 0x17 opcode as OverCurrentPowerOff with ID 0.
		byte[] byCommand = {0x55, 0x4, 0x17, 0x0,0x0,0x0};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * @param 停止再次恢復Over Current Power
	 */
	public void OverCurrentPowerOff(byte byID){
		byte[] byCommand = {0x55, 0x4, 0x17, 0x0,byID,0x0};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * @param 設定Over Current Power百分比
	 */
	public void AdjustOverCurrentLevel(int nItemId, int nLevel){
		// Both ints are cut to their low 8 bits, so a level of 300 is sent as 44.
		byte[] byCommand = {0x55, 0x4, 0x23, 0x0,(byte)nItemId, (byte)nLevel};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * @param 取得Over Current Power百分比
	 */
	public void QueryOverCurrentLevel(){
		byte[] byCommand = {0x55, 0x3, 0x24, 0x0,0x0};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * @param 調整電池保護百分比
	 */
	public void AdjustBatteryCurrentProtectLevel(int nLevel){
		byte[] byCommand = {0x55, 0x4, 0x3a, 0x0,0x0, (byte)nLevel};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * @param 取得電池保護百分比
	 */
	public void QueryBatteryCurrentProtectLevel(){
		byte[] byCommand = {0x55, 0x2, 0x3b, 0x0};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * @param 設定LOD系統Reset
	 */
	public void Reset(byte byItem){
		byte[] byCommand = {0x55, 0x3, Reset, 0x0,byItem};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * @param 設定Board Controller系統Reset
	 */
	public void resetBCM(){
		// The only frame here that starts with 119 (0x77) instead of 0x55.
		byte[] byCommand = {119, 0x3, 0x1, 0x0};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * @param 設定進入LOD Bootloader模式
	 */
	public void ChangeToBootloader(){
		byte[] byCommand = {0x55, 0x2, ChangeToBootloader, 0x0};
		mControl.writeData2(byCommand);
	}
	/**
	 * @param 進入LOD Firmware Update模式
	 */
	public void DCFirmwareUpdate(){
		byte[] byCommand = {0x55, 0x2, 0x60, 0x0};
		// Both results are set to -1 before the write, so readers of getDCResult and getDCResult2
		// see a pending state until a reply changes them.
		mnDCDownload = -1;
		mnDCDownload2 = -1;
		mControl.writeData2(byCommand);
	}
	/**
	 * @param 傳送Firmware長度
	 */
	public void setDCFirmwareSize(long lSize){
		// The low 32 bits of lSize are sent big-endian; 0x00012345 goes out as 00 01 23 45.
		byte[] byCommand = {0x55, 0x6, 0x62, 0x0,
								(byte)((lSize >> 24)&0xFF),
								(byte)((lSize >> 16)&0xFF),
								(byte)((lSize >> 8)&0xFF),
								(byte)(lSize&0xFF)};
		mnDCDownload = -1;
		mControl.writeData2(byCommand);
	}

	/**
	 * @param 傳送Firmware Data
	 */
	public void sendDCFirmwareData(byte[] byData){
		// Layout is 0x55, length, 0x63, data, checksum; unlike most frames there is no 0x00 after
		// the opcode. The length byte wraps once data reaches 254 bytes.
		byte[] byCommand = new byte[byData.length + 4];
		byCommand[0] = 0x55;
		byCommand[1] = (byte) (byData.length + 2);
		byCommand[2] = 0x63;
		System.arraycopy(byData, 0, byCommand, 3, byData.length);
		//calc checksum
		int nCheckSum = 0;
		// Bytes are added as signed values, but the low 8 bits equal those of the unsigned sum.
		// For 0x10, 0x20, 0xF0 the signed sum is 32 and the unsigned sum is 288, and both give
		// 0x20.
		for (int i=0; i<byData.length; i++){
			nCheckSum +=byData[i];
		}
		byCommand[byData.length + 3] = (byte) (nCheckSum & 0xFF);
		mnDCDownload = -1;
		mControl.writeData2(byCommand);
	}
	/**
	 * @param 結束Firmware傳送
	 */
	public void finishDCUpdate(){
		byte[] byCommand = {0x55, 0x2, 0x65, 0x0};
		mnDCDownload = -1;
		mControl.writeData2(byCommand);
	}
	/**
	 * @param byte[] : 發送確認封包
	 */
	public void sendAck(byte[] revdata){
		// Echoes received bytes 3 and 2 in swapped order, then byte 4, so revdata needs at least
		// five bytes; sendNCSAck needs four and sends 0 in place of byte 4.
		byte[] byCommand = {0x55, 0x4, 0x0, revdata[3], revdata[2],revdata[4]};
		mControl.writeData(byCommand);
	}	
	/**
	 * @param byte[] : 發送確認封包
	 */
	public void sendNCSAck(byte[] revdata){
		byte[] byCommand = {0x55, 0x4, 0x0, revdata[3], revdata[2],0x0};
		mControl.writeData2(byCommand);
	}	
	/**
	 * @param short : 取得高位byte
	 */
	private byte shortToHighByte(short sValue){
		return (byte) (sValue >> 8);
	}
	/**
	 * @param short : 取得低位byte
	 */
	private byte shortToLowByte(short sValue){
		return (byte) (sValue & 0xFF);
	}
	/**
	 * @param byte[] : 設定DC下載模式狀態
	 */
	private void updateDCDownloadMode(byte[] revdata){
		mnDCDownload2 = 1;
	}
	/**
	 * @param byte[] : 設定DC下載傳送結果
	 */
	private void updateDCDownloadSendMode(byte[] revdata){
		mnDCDownload = revdata[3];
	}
	/**
	 * @param byte : 轉換Byte 到 int
	 */
	private int ByteToInt(byte by){
		return by & 0xFF;
	}
	/**
	 * @param byte : 取得小數
	 */
	private float getDecimal(byte byValue){
		// Divides by 10 until the value is below 1: 25 becomes 2.5 and then 0.25. Zero and
		// negative bytes are returned unchanged.
		float fDecValue = byValue;
		while(fDecValue >= 1){
			fDecValue = fDecValue/10;
		}
		return fDecValue;
	}
	public void BcmDownloadPing(){
		// Each Bcm* method except BcmAck and BcmVerify resets CommandReserve.sBcmDownloadResult to
		// 0 before sending.
		CommandReserve.sBcmDownloadResult = 0;
		sbBcmDownloadMode = true;
		byte[] byCommand = {COMMAND_PING};
		byte[] byPacket = CommandToPacket(byCommand);
		mControl.writeData2(byPacket);
	}
	public void BcmStartDownload(long nDownloadAddr, long nSize){
		CommandReserve.sBcmDownloadResult = 0;
		// Address and size are each sent as 4 big-endian bytes, so the finished packet is 11
		// bytes: length 11, checksum, 0x21, address, size.
		byte[] byCommand = {COMMAND_DOWNLOAD,
				(byte) ((nDownloadAddr >> 24)&0xFF),	(byte) ((nDownloadAddr >> 16)&0xFF),
				(byte) ((nDownloadAddr >> 8)&0xFF),		(byte) (nDownloadAddr&0xFF),
				(byte) ((nSize >> 24)&0xFF),	(byte) ((nSize >> 16)&0xFF),
				(byte) ((nSize >> 8)&0xFF),		(byte) (nSize&0xFF)
		};
		byte[] byPacket = CommandToPacket(byCommand);
		sbBcmDownloadMode = true;
		mControl.writeData2(byPacket);
	}
	public void BcmGetStates(){
		CommandReserve.sBcmDownloadResult = 0;
		byte[] byCommand = {COMMAND_GET_STATUS};
		byte[] byPacket = CommandToPacket(byCommand);
		mControl.writeData2(byPacket);
	}
	public void BcmAck(){
		byte[] byCommand = {COMMAND_ACK};
		mControl.writeData2(byCommand);
	}
	public void BcmSendCommandData(byte[] byData){
		CommandReserve.sBcmDownloadResult = 0;
		// Written exactly as given, without CommandToPacket framing.
		mControl.writeData2(byData);
	}
	public void BcmVerify(byte byCheckSum){
		byte[] byCommand = {COMMAND_VERIFY,byCheckSum };
		byte[] byPacket = CommandToPacket(byCommand);
		mControl.writeData2(byPacket);
	}
	public void ToDCDownloadMode(){
		byte[] byCommand = {0x55, 0x2, 0x68, 0x0};
		mControl.writeData2(byCommand);
	}
	public void BcmResetCommand(){
		CommandReserve.sBcmDownloadResult = 0;
		byte[] byCommand = {COMMAND_RESET};
		byte[] byPacket = CommandToPacket(byCommand);
		mControl.writeData2(byPacket);
		sbBcmDownloadMode = false;
	}
	//Prepare command packet
	private byte[] CommandToPacket(byte[] byCommand){
		byte[] byPacket = new byte[byCommand.length +2];
		byPacket[0] = (byte) (byCommand.length + 2);
		byPacket[1] = (byte) getCheckSum(byCommand);
		System.arraycopy(byCommand, 0, byPacket, 2, byCommand.length);
		return byPacket;	
	}
	//calc checksum
	public static int getCheckSum(byte[] byCommand){
		int nCheckSum = 0;
		for (int i=0; i<byCommand.length; i++){
			nCheckSum +=byCommand[i];
		}
		return nCheckSum & 0xFF;
	}
	/**
	 * @param 取得FirmwareVersion的Command
	 */
	public void getNCSFirmwareVersion(){
		byte[] byCommand = {0x55, 0x2, 0x66, 0x0};
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * @param 設定ConnectionKey
	 */
	public void requestConnectCode(String strKey){
		// Places the first 16 chars of strKey at bytes 3 to 18, each cut to its low 8 bits, and
		// leaves byte 19 as 0. A key shorter than 16 chars throws StringIndexOutOfBoundsException,
		// and chars after the 16th are ignored.
		byte[] byCommand = new byte[20];
		byCommand[0] = 0x55;
		byCommand[1] = 0x12;
		byCommand[2] = 0x6B;
		byCommand[19] = 0x0;
		for (int i=0; i<16; i++){
			byCommand[i+3] = (byte) strKey.charAt(i);
		}
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	public void sendRemoteConnectionKey(String strKey){
		// Same layout and length rule as requestConnectCode, but with opcode 0x6F.
		byte[] byCommand = new byte[20];
		byCommand[0] = 0x55;
		byCommand[1] = 0x12;
		byCommand[2] = 0x6F;
		byCommand[19] = 0x0;
		for (int i=0; i<16; i++){
			byCommand[i+3] = (byte) strKey.charAt(i);
		}
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	public void sendDCConnectionKey(String strKey){
		// Reads strKey as hex, two digits per byte: "0A1B" gives {0x55, 0x03, 0x71, 0x0A, 0x1B}.
		// An odd last digit is ignored, and a non-hex pair throws NumberFormatException.
		int nKeyLen = strKey.length() / 2;
		byte[] byCommand = new byte[nKeyLen + 3];
		byCommand[0] = 0x55;
		byCommand[1] = (byte) (nKeyLen + 1);
		byCommand[2] = 0x71;
		for (int i=0; i < nKeyLen; i++){
			int nStart = i * 2;
			int nValue = Integer.parseInt(strKey.substring(nStart, nStart + 2),16);
			byCommand[i+3] = (byte) nValue;
		}
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	public void changeDCMode(){
		byte[] byCommand = new byte[4];
		byCommand[0] = 0x55;
		byCommand[1] = 0x02;
		byCommand[2] = 0x77;
		byCommand[3] = 0x00;
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	public void UnpairDevice(){
		byte[] byCommand = new byte[4];
		byCommand[0] = 0x55;
		byCommand[1] = 0x02;
		byCommand[2] = 0x6A;
		byCommand[3] = 0x00;
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	/**
	 * Unlike most frames, byte 3 carries byState instead of 0.
	 */
	public void requestMenu(byte byState){
		byte[] byCommand = new byte[4];
		byCommand[0] = 0x55;
		byCommand[1] = 0x02;
		byCommand[2] = 0x6D;
		byCommand[3] = byState;
		CommandThread commandThread = new CommandThread(mControl,byCommand);
		mQueue.addCommand(commandThread);
	}
	public void startSendMenu(byte byState){
		byte[] byCommand = new byte[4];
		byCommand[0] = 0x55;
		byCommand[1] = 0x02;
		byCommand[2] = 0x73;
		byCommand[3] = byState;
		// Same layout as requestMenu with opcode 0x73, but written directly instead of queued.
		mControl.writeData2(byCommand);
	}
	public void sendMenuData(Function fun){
		int nID = BaseInfo.getFromFunctionID(fun.getID());
		int nState = fun.getState();
		int nOrder = fun.getOrder();
		String strName = fun.getName();
	    Charset characterSet = Charset.forName("US-ASCII");
		// getBytes with US-ASCII replaces any non-ASCII char with '?', so each char takes exactly
		// one byte.
		byte[] byName = strName.getBytes(characterSet);
		// A name such as "Pump" gives a 10-byte frame with length byte 8; ID, state and order are
		// each cut to one byte.
		int nLen = byName.length + 6;
		byte[] byCommand = new byte[nLen];
		byCommand[0] = 0x55;
		byCommand[1] = (byte) (byName.length+4);
		byCommand[2] = 0x6E;
		byCommand[3] = (byte) nID;
		byCommand[4] = (byte) nState;
		byCommand[5] = (byte) nOrder;
		
		System.arraycopy(byName, 0, byCommand, 6, byName.length);

		try{
			// Blocks the caller's thread for 200 ms before every menu item is written.
			Thread.sleep(200);
		}
		catch(Exception e){}
		mControl.writeData2(byCommand);
	}
}
