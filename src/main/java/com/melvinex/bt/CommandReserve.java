/*
 * Decodes notification frames from a connected device and routes them to a listener, the activity,
 * stored settings and the outgoing command queue. parseNotification logs each frame and then
 * either records a download-mode result or, for frames of at least three bytes, clears matching
 * pending commands from the queue and dispatches on byte 2 to the BCM or NCS handler. Most
 * handlers post a Runnable to the activity's UI thread, which forwards the decoded values to the
 * SysgptCommandListener if one is set. setActivity must be called before any frame arrives,
 * because the handlers dereference mAct. Menu entries build up in mlstMenu between a start marker
 * and an end marker.
 */
package com.melvinex.bt;

import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.melvinex.adapter.FunctionAdapter;
import com.melvinex.function.BaseInfo;
import com.melvinex.function.DialogManager;
import com.melvinex.function.Function;
import com.melvinex.function.FunctionSetting;
import com.melvinex.ncs50app.BaseActivity;
import com.melvinex.ncs50app.MainActivity;
import com.melvinex.ncs50app.PasscodeActivity;

import java.util.ArrayList;

public class CommandReserve {
	/**
	 * Created lazily on the first getInstance call and shared after that.
	 */
	private static CommandReserve sThis = null;
    /**
     * Holds the last ACK, NCK or status byte that parseDownloadMode decoded; a frame that matches
     * no pattern leaves it unchanged.
     */
    public static byte sBcmDownloadResult = 0x00;
    /**
     * When true, an unpair notification finishes both activities and ends the process.
     */
    public static boolean sbWaitClose = false;
    /**
     * When true, switch-state updates are dropped inside the UI Runnable.
     */
    public static boolean sbPauseUpdate = false;
    
	/**
	 * messageDebugOut compares against these: LOG writes to logcat, VIEW prepends to the TextView,
	 * and ALL does both.
	 */
	private final static int DEBUG_TYPE_LOG = 1;
	private final static int DEBUG_TYPE_VIEW = 2;
	private final static int DEBUG_TYPE_ALL = 3;	
	/**
	 * Starts true, so every frame is dumped; setDebugType sets it true again.
	 */
	private boolean mbDebugMode = true;
	private int mnDebugType = DEBUG_TYPE_LOG;
	private BaseActivity mAct;
	private TextView mdebugOut;
	private String mstrdebugMsg;
	private SysgptCommandListener mListener;
	/**
	 * Set when a new pairing starts (permission frame or connection state 0x02); the next
	 * connected state copies the temporary key into the stored key and clears it.
	 */
	private boolean mbNCSFirstConnected = false;
	/**
	 * Filled by 0x6E frames, then reordered and saved when the 0x73 end marker arrives.
	 */
	private ArrayList<Function> mlstMenu;
	
	public static CommandReserve getInstance(){
		if (sThis == null) {
			sThis = new CommandReserve();
		}
		return sThis;
	}
	
	public void setActivity(BaseActivity act){
		this.mAct = act;
	}	
	
	public void setDebugType(int nType){
		mnDebugType = nType;
		mbDebugMode = true;
	}
	
	public void setDebugView(TextView textView){
		mdebugOut = textView;
	}
	
	public void setListener(SysgptCommandListener listener){
		mListener = listener;
	}
	
	public void parseNotification(byte[] byData){
		if (mbDebugMode) {
			messageDebugOut(byData);
		}
		
		// Download mode comes before the length check because its replies can be only two bytes
		// long, and those frames are never checked against or removed from the queue.
		if (SysgptCommand.sbBcmDownloadMode){
			parseDownloadMode(byData);
			return;
		}
		// Byte 2 is read by getCommandType and by every handler, so shorter frames are dropped.
		if (byData.length < 3) return;
        
        // Removal runs before dispatch, so the queue is cleared even for codes that no handler
        // acts on.
        removeCountCommand(byData);
        int nCommandType = getCommandType(byData);
        // Type 0 (first byte not 0x55) falls through without any action.
        switch(nCommandType){
            case 1:
                parseBcmCommand(byData);
                break;
            case 2:
                parseNCSCommand(byData);
                break;
        }
	}
	
	/**
	 * Tried in order: {0x00, ACK} gives ACK and {0x00, NCK} gives NCK; a frame whose byte 0 equals
	 * its length, such as {0x05, a, 0x07, b, c}, gives byte 2 (0x07); any other zero-prefixed
	 * frame of five or more bytes gives byte 4.
	 */
	public void parseDownloadMode(byte[] byData){
		if ((byData.length == 2) && (byData[0] == 0x00) && (byData[1] == SysgptCommand.COMMAND_ACK)){
			sBcmDownloadResult = SysgptCommand.COMMAND_ACK;
		}else if ((byData.length == 2) && (byData[0] == 0x00) && (byData[1] == SysgptCommand.COMMAND_NCK)){
			sBcmDownloadResult = SysgptCommand.COMMAND_NCK;
		}else if (byData.length >= 3 && byData[0] != 0x00 && byData.length == byData[0]){
			sBcmDownloadResult = byData[2];
		}else if (byData.length >= 5 && byData[0] == 0x00){
			sBcmDownloadResult = byData[4];
		}
	}
    
    public void parseBcmCommand(byte[] byData){
        SysgptCommand command = SysgptCommand.getInstance();
        // Reached only for frames beginning with 0x55 whose code is not in the NCS set.
        switch (byData[2]){
            case 0x00:
                // A generic reply names the command it answers in byte 4: 0x0A carries switch
                // state and 0x17 clears the message with item 0.
                if (byData.length < 5) break;
				if (byData[0] == 0x55  && byData[4] == 0x0A){					        
                    updateSwitchState(byData);
                }
				if (byData[4] == 0x17){
                    updateUnMessage((byte) 0x00);
                }
                break;
            case 0x04:
                updateFirmwareVersion(byData);
                break;
            case 0x06:           
                updateDeviceState(byData);
                break;
            case 0x08:
                updateBatteryVoltage(byData);
                break;
            // Both motor codes clear the motor-running flag and are acknowledged.
            case 0x14:
            case 0x13:
                updateMotorState(byData);
                break;
            case 0x15:
                updateWarningState(byData);
                break;
			case 0x18:
				if (byData.length > 5) {
					updateUnMessage(byData[5]);
				}
				break;
            // The ACK goes out before the payload length is checked, so short frames are still
            // acknowledged.
            case 0x39:
            	command.sendAck(byData);
                if (byData.length > 5) {
                    updateOverBatteryCurrentMessage(byData[5]);
                }
            	break;
			case 0x3C:
				if (byData.length > 5) {
					updateOverBatteryLevel(byData[5]);
				}
				break;
			case 0x45:
				updateOutsideInput(byData);
				break;
            case 0x78:
                updateNewDeviceState(byData);
                break;
            default:
                break;
        }        
    }
	
	/**
	 * Every code except 0x67 is acknowledged before it is handled. Codes 0x6B, 0x6D, 0x6F and 0x71
	 * are classed as NCS by getCommandType but have no case here, so they are dropped.
	 */
	public void parseNCSCommand(byte[] byData){
		SysgptCommand command = SysgptCommand.getInstance();
		switch (byData[2]){
            // 0x67 answers the queued 0x66 version request.
            case 0x67:
                removeVersionCommand();
                updateDCFirmwareVersion(byData);
                break;
			case 0x69:
				command.sendNCSAck(byData);
				updateConnectPermission();
				break;
			case 0x6A:
				command.sendNCSAck(byData);
				updateUnpairDevice();
				break;
			case 0x6C:
				command.sendNCSAck(byData);
				updateDCConnectionCode(byData);
				break;
			case 0x6E:
				command.sendNCSAck(byData);
				retMenuData(byData);
				break;
			case 0x70:
				command.sendNCSAck(byData);
				updateDCKeyToDC();
				break;
			case 0x72:
				command.sendNCSAck(byData);
				if (byData.length > 3) {
					updateNCSConnectionState(byData[3]);
				}
				break;
			case 0x73:
				command.sendNCSAck(byData);
				if (byData.length > 3) {
					updateStartEndMenu(byData[3]);
				}
				break;
			case 0x74:
				command.sendNCSAck(byData);
				if (byData.length > 3) {
					updateMotor(byData[3]);
				}
				break;
			case 0x75:
				command.sendNCSAck(byData);
				if (byData.length > 3) {
					updateStopConnection(byData[3]);
				}
				break;
			case 0x77:
				command.sendNCSAck(byData);
				if (byData.length > 3) {
					updateSystemMode(byData[3]);
				}
				break;
		}
	}
    
    /**
     * Returns 0 when byte 0 is not 0x55, 2 for the NCS codes listed, and 1 otherwise; for example
     * {0x55, n, 0x72} gives 2, {0x55, n, 0x06} gives 1 and {0xAA, ...} gives 0.
     */
    private int getCommandType(byte[] byData){
        int nRet = 0;
        if (byData[0] == 0x55){
            nRet = 0x01;
            switch (byData[2]){
				case 0x67:
                case 0x69:
                case 0x6A:
                case 0x6B:
                case 0x6C:
                case 0x6D:
                case 0x6E:
                case 0x6F:
                case 0x70:
                case 0x71:
                case 0x72:
                case 0x73:
                case 0x74:
                case 0x75:
                case 0x77:
                    nRet = 0x02;
                    break;
            }
        }
        return nRet;
    }
    
    /**
     * Codes 0x00 and 0x02 carry, at byte 4, the command they answer. Code 0x04 answers the queued
     * 0x03 version request, and codes 0x06 and 0x78 both answer the queued 0x05 request.
     */
    private void removeCountCommand(byte[] byData){
        if (byData[0] == 0x55){
            switch (byData[2]){
				case 0x00:
				case 0x02:
                    {
                        SysgptCommand command = SysgptCommand.getInstance();
                        CommandQueue queue = command.getQueue();
                        // A frame of four bytes removes nothing.
                        if (byData.length > 4) {
                            queue.RemoveCommand(byData[4]);
                        }
                    }
                    break;
				case 0x04:
                    {
                    	SysgptCommand command = SysgptCommand.getInstance();
                    	CommandQueue queue = command.getQueue();
                    	queue.RemoveCommand((byte) 0x03);
                    }
                    break;
                case 0x06:
                    {
                    	SysgptCommand command = SysgptCommand.getInstance();
                    	CommandQueue queue = command.getQueue();
                    	queue.RemoveCommand((byte) 0x05);
                    }
                    break;
                case 0x78:
                    {
                    	SysgptCommand command = SysgptCommand.getInstance();
                    	CommandQueue queue = command.getQueue();
                    	queue.RemoveCommand((byte) 0x05);
                    }
                    break;
            }
        }        
    }

    /**
     * Called only from the 0x67 path.
     */
    private void removeVersionCommand(){
        SysgptCommand command = SysgptCommand.getInstance();
        command.getQueue().RemoveCommand((byte) 0x66);
    }
	
	/**
	 * Builds an uppercase hex dump; for example {0x55, 0x03, 0x00} becomes "Reserve:550300\r\n".
	 */
	private void messageDebugOut(byte[] byData){
		String strValue = "Reserve:";
		for (int i = 0; i < byData.length; i++) {
			strValue = strValue + String.format("%02X",byData[i]);
        }
		strValue = strValue + "\r\n";
		if (mnDebugType == DEBUG_TYPE_LOG || mnDebugType == DEBUG_TYPE_ALL){
            Log.d("Reserve",strValue);
        } 
		if (mnDebugType == DEBUG_TYPE_VIEW || mnDebugType == DEBUG_TYPE_ALL) {
            if (mdebugOut != null) {
                String strTmp = mdebugOut.getText().toString();
                // New text is placed before the old, so the newest frame appears at the top.
                strValue = strValue + strTmp;
                // The Runnable reads this field when it runs, so it shows whatever message is
                // newest at that moment.
                mstrdebugMsg = strValue;
                mAct.runOnUiThread(new Runnable() {	                
                    public void run() {
                        mdebugOut.setText(mstrdebugMsg);	                    
                    }
                });
            }
        }
	}

    private void updateSwitchState(final byte[] revdata){
        // Each Runnable reads its own frame, so a frame handled before it runs changes nothing
        // that it sees. The same holds for the other updates below.
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                // The length and pause flag are checked when the Runnable runs; bytes 6 and 7 need
                // a frame of at least eight bytes.
                if (mListener != null && revdata.length > 7 && !sbPauseUpdate) {
                    mListener.updateSwitchState(revdata[6], revdata[7]);
                }
            }
        });
    }
    private void updateUnMessage(final byte byItem){
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.updateUnMessage(byItem);
                }
            }
        });
    }
    public void updateOverBatteryCurrentMessage(final byte byState){
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.updateOverBatteryCurrentMessage(byState);
                }
            }
        });		
    }
    public void updateOverBatteryLevel(final byte byLevel) {
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.updateOverBatteryLevel(byLevel);
                }
            }
        });
    }
	private void updateFirmwareVersion(byte[] revdata){
	    // getVersionString reads bytes 4 to 6.
	    if (revdata.length < 7) return;
	    final String strVersion = getVersionString(revdata);
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if (mListener != null){
                    mListener.updateFirmwareVersion(strVersion);
                }
                // The activity gets the version even when no listener is set.
                mAct.updateBCMVersion(strVersion);
            }
        });
	}

    private void updateDeviceState(final byte[] revdata){
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if (mListener != null){
                    mListener.updateDeviceState(revdata);
                }
            }
        });
	}
    
    private void updateNewDeviceState(final byte[] revdata){
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if (mListener != null){
                    mListener.updateNewDeviceState(revdata);
                }
            }
        });
	}
	private void updateBatteryVoltage(byte[] revdata){
	    if (revdata.length < 6) return;
	    // Byte 4 is the whole part and byte 5 becomes the fraction; for example 12 and 5 give
	    // 12.5, and 12 and 25 give 12.25.
	    final float fBattery = revdata[4] + getDecimal(revdata[5]);
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if (mListener != null){
                    mListener.updateBatteryState(fBattery);
                }
            }
        });
	}
	
	private void updateMotorState(final byte[] revdata){	
		// Cleared on the receiving thread at once, before the UI update runs; the ACK is sent
		// after the post.
		FunctionAdapter.sbMotorRunning = false;
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if (mListener != null){
                    mListener.updateMotorState(revdata);
                }
            }
        });
		SysgptCommand command = SysgptCommand.getInstance();		
		command.sendAck(revdata);
	}

	private void updateWarningState(final byte[] revdata){
        // Acknowledged before the UI post, whatever the frame length.
        SysgptCommand command = SysgptCommand.getInstance();
        command.sendAck(revdata);
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if (mListener != null && revdata.length > 4){
                    mListener.updateWarningState(revdata[4]);
                }
            }
        });
	}
	
	private void updateOutsideInput(final byte[] revdata){
		SysgptCommand command = SysgptCommand.getInstance();
		command.sendAck(revdata);
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                if (mListener != null && revdata.length > 4){
                    mListener.updateOutsideInput(revdata[4]);
                }
            }
        });
	}
	
	private void updateDCFirmwareVersion(byte[] revdata){
        if (revdata.length < 7) return;
        final String strVersion = getVersionString(revdata);
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                mAct.updateNCSVersion(strVersion);
            }
        });
	}
	
	/**
	 * 0x00 means connected, 0x01 failed, 0x02 pairing started and 0x03 key needed; other values
	 * are ignored.
	 */
	private void updateNCSConnectionState(byte byState){
		switch (byState){
		    case 0x00:
                {
                    DialogManager dialog = DialogManager.getInstance();
                    dialog.closeWaitDialog();
					// After a fresh pairing, the temporary key from the 0x03 handshake becomes the
					// stored connection key.
					if (mbNCSFirstConnected) {
						String strConnectKey = BaseInfo.readTempConnectionKey();
						BaseInfo.writeConnectionKey(strConnectKey);
						mbNCSFirstConnected = false;
					}

                    mAct.runOnUiThread(new Runnable() {
                        public void run() {
                            mAct.NCSConnected();
                            if (BaseInfo.getPasscodeSwitch() && !PasscodeActivity.sbPasscode){
                                Intent newAct = new Intent();
                                newAct.setClass(mAct, PasscodeActivity.class);
                                newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                mAct.startActivity(newAct);
                                // Set after the launch, so a repeated connect frame does not open
                                // a second passcode screen.
                                PasscodeActivity.sbPasscode = true;
                            }
                        }
                    });
                }
                break;
		    case 0x01:
                {
                    DialogManager.getInstance().showAlertDialog("Connect Failed", false);
                }
                break;
		    case 0x02:
                {
                    DialogManager dialog = DialogManager.getInstance();
                    dialog.showWaitDialog();
                    // Clearing the stored key makes the next 0x03 state generate and request a new
                    // code.
                    BaseInfo.writeConnectionKey("");
					mbNCSFirstConnected = true;
                }
                break;
		    case 0x03:
                {
                    DialogManager dialog = DialogManager.getInstance();
                    dialog.closeWaitDialog();
					
					SysgptCommand command = SysgptCommand.getInstance();
					String strKey = BaseInfo.readConnectionKey();
					// With no stored key, a new key is generated, kept as temporary until the
					// connection succeeds, and sent as a code request; otherwise the stored key is
					// sent as is.
					if ("".equals(strKey)){		
						strKey = BaseInfo.getNewConnectionKey();
						BaseInfo.writeTempConnectionKey(strKey);
						command.requestConnectCode(strKey);
						Log.d("Command", "request ConnectCode");  
					}else{
						command.sendRemoteConnectionKey(strKey);
						Log.d("Command", "send Remote ConnectCode");  
					}                    
                }
                break;
		}
	}

	/**
	 * Does the same as connection state 0x02.
	 */
	private void updateConnectPermission(){
		DialogManager dialog = DialogManager.getInstance();
		dialog.showWaitDialog();
		BaseInfo.writeConnectionKey("");
		mbNCSFirstConnected = true;
	}

	private void updateUnpairDevice(){
        // The key is cleared whether or not the process then ends.
        BaseInfo.writeConnectionKey("");
        if (sbWaitClose){
            mAct.finish();
			MainActivity.smAct.finish();
        	System.exit(0);
        	android.os.Process.killProcess(android.os.Process.myPid());
        }
	}

	/**
	 * Dialogs, device address, device name and the activity's disconnect state are reset for every
	 * state; only 0x00 and 0x02 also show an alert and turn off reconnecting.
	 */
	private void updateStopConnection(byte byState){
		DialogManager dialog = DialogManager.getInstance();
		dialog.closeWaitDialog();
		dialog.closeConnectDialog();
		NCSControl ncs = NCSControl.getInstance();		
		ncs.setBcmDevice("");
		ncs.setBcmName("");
        switch (byState){
		    case 0x00:
                dialog.showAlertDialog("Pairing Failed", false);
                NCSControl.sbReConnect = false;
                break;
            case 0x02:
				dialog.showAlertDialog("DC Unpair Device", false);
				NCSControl.sbReConnect = false;
			    break;
		}
		mAct.updateDisconnectState();
	}
	
	private void updateMotor(byte byState){
		mAct.updateMotor(byState);
	}
	
	/**
	 * State 0x00 runs the same key handshake as connection state 0x03, but leaves the wait dialog
	 * as it is.
	 */
	private void updateSystemMode(byte byState){
		switch (byState){
		    case 0x00:                				
			    SysgptCommand command = SysgptCommand.getInstance();
				String strKey = BaseInfo.readConnectionKey();
				if ("".equals(strKey)){			
					strKey = BaseInfo.getNewConnectionKey();
					BaseInfo.writeTempConnectionKey(strKey);
					command.requestConnectCode(strKey);
					Log.d("Command", "request ConnectCode");    	
				}else{
					command.sendRemoteConnectionKey(strKey);
					Log.d("Command", "send Remote ConnectCode");   
				}		
                break;
		}
	}
	
	/**
	 * 0x00 starts a new empty list behind a wait dialog; 0x01 orders and saves the collected list,
	 * then closes the menu dialog.
	 */
	private void updateStartEndMenu(byte byState){
	    switch(byState){
	        case 0x00:
                {
                    DialogManager dialog = DialogManager.getInstance();
                    dialog.showWaitSendDialog();
                    mlstMenu = new ArrayList<Function>();
                }
                break;
            case 0x01:
                updateMenuData();
                DialogManager dialog = DialogManager.getInstance();
                dialog.closeWaitMenuDialog();
                break;
	    }
	}
	
	/**
	 * Byte 3 is the ID, byte 4 the state, byte 5 the order, and each remaining byte becomes one
	 * character of the name; for example {.., 0x02, 0x01, 0x03, 'A', 'B'} gives "AB" with order 3.
	 */
	private void retMenuData(byte[] byData){
	    if (byData.length < 6) return;
	    int nID = byData[3];
        int nState = byData[4];
        int nOrder = byData[5];
        String strName = "";
        for (int i = 0; i < byData.length - 6; i++){
            char ch = (char) byData[i + 6];
            strName = strName + ch;
        }
        int nFunctionID = BaseInfo.getFunctionID(nID);
        Function fun = new Function(strName, nFunctionID, nState);
        fun.setOrder(nOrder);
        // Covers entries that arrive before any start marker.
        if (mlstMenu == null)
            mlstMenu = new ArrayList<Function>();
        mlstMenu.add(fun);
	}
	
	/**
	 * For each position i from 0 to size minus 1, takes the first entry whose order is i. Orders
	 * {2, 0, 1} come out as 0, 1, 2, while orders {0, 0, 5} keep only the first 0 entry. Requires
	 * mlstMenu to exist already.
	 */
	private void updateMenuData(){
	    FunctionSetting set = FunctionSetting.getInstance();
	    ArrayList<Function> lstMenu = new ArrayList<Function>();
	    for (int i = 0; i < mlstMenu.size(); i++){
	        for (int j = 0; j < mlstMenu.size(); j++){
	            Function fun = mlstMenu.get(j);
	            if (i == fun.getOrder()){
	                lstMenu.add(fun);
	                break;
	            }
	        }
	    }
	    set.setSetting(lstMenu);
        set.save();
	}

	private void updateDCConnectionCode(byte[] byData){
		// Byte 1 gives the length: nLen minus 1 bytes from byte 3 are hex-encoded, up to the end
		// of the frame; for example byte 1 = 4 and bytes 0x1A 0x2B 0x3C give "1a2b3c".
		int nLen = byData[1];
		String strDCCode = "";
		for (int i = 0; i < nLen - 1 && i + 3 < byData.length; i++){
			String strhex = String.format("%02x", byData[i + 3]);
			strDCCode = strDCCode + strhex;			
		}
		BaseInfo.writeDCConnectionKey(strDCCode);
	}
	
	/**
	 * Sends the DC key saved by the 0x6C handler back to the device.
	 */
	private void updateDCKeyToDC(){
		String strDCKey = BaseInfo.readDCConnectionKey();
		SysgptCommand command = SysgptCommand.getInstance();
		command.sendDCConnectionKey(strDCKey);
	}
        
    /**
     * Bytes 4, 5 and 6 form major.minor.patch, and a patch below 10 is zero-padded; for example 1,
     * 2, 3 gives "1.2.03" and 1, 2, 15 gives "1.2.15".
     */
    private String getVersionString(byte[] byData){               
        String strVersion;
        if (byData[6] >= 10){
            strVersion = String.format("%d.%d.%d", byData[4],byData[5],byData[6]);
        }else{
        	strVersion = String.format("%d.%d.0%d", byData[4],byData[5],byData[6]);
        }
        return strVersion;
    }
    
	/**
	 * Divides by 10 until the value is below 1: 5 gives 0.5 and 25 gives 0.25, while 1, 10 and 100
	 * all give 0.1. Zero and negative values skip the loop and come back unchanged.
	 */
	private float getDecimal(byte byValue){
	    float fDecValue = byValue;
	    while(fDecValue >= 1){
	        fDecValue = fDecValue / 10;
	    }
	    return fDecValue;
	}
}
