/*
 * Sends one command frame through a ConnectControl on its own thread and waits for
 * setSending(false), which signals the reply. Each attempt busy-waits with a timeout of 600 ms
 * times the attempt number (600, 1200, then 1800 ms), for up to three attempts, and then reports a
 * timeout. A cancel returns at once, leaving the result at succeeded and isRunning true.
 */
package com.melvinex.bt;

import android.os.SystemClock;

public class CommandThread extends Thread {
	
	public static final int COMMAND_RESULT_SUCCEEDED = 0x00;
	public static final int COMMAND_RESULT_TIMEOUT = 0x01;
	public static final int COMMAND_RESULT_CANCEL = 0x02;
	
	private static final int COMMAND_TIMEOUT = 600;
	private static int COMMAND_RETRY_COUNT = 3;
		
	private int mRet = -1;	
	private boolean mbRunning = true;
	private volatile boolean mbCancel = false;
	
	private byte bySendCount;
	private byte bySendCommand;
	private byte byTransID = 0;
	
	private long lSendTime;
	private ConnectControl mControl;
	private byte[] mCommand;
	private volatile boolean sbSending;
	
	public CommandThread(ConnectControl control, byte[] command){
		mControl = control;
		mCommand = command;
	}
	
	public byte getSendCommand(){
		return bySendCommand;
	}
	
	public byte getSendCount(){
		return bySendCount;
	}
	
	public int getResult(){
		return mRet;
	}
	
	public void setSending(boolean bSend){
		sbSending = bSend;
	}
	
	public boolean isRunning(){
		return mbRunning;
	}
	
	public long getSendTime(){
	    return lSendTime;
	}
	
	public void setCancel(){
		mbCancel = true;
	}
	
	public void run(){
		mRet = COMMAND_RESULT_SUCCEEDED;
		mbRunning = true;
		
		int nTimeOut = COMMAND_TIMEOUT;
		bySendCount = 0x00;
		bySendCommand = mCommand[2];
		// Takes the shared transaction counter and advances it, wrapping to 0 once it passes 50.
		byTransID = SysgptCommand.sbyTransactionID;
		SysgptCommand.sbyTransactionID++;
		if (SysgptCommand.sbyTransactionID > 50){
			SysgptCommand.sbyTransactionID = 0;
		}
		sbSending = true;
		while (bySendCount < COMMAND_RETRY_COUNT){
			if (mbCancel) return;
			mControl.writeData(mCommand);
			lSendTime = SystemClock.uptimeMillis();
			nTimeOut = COMMAND_TIMEOUT * (bySendCount + 1);

			// The flag is read on every spin, which is why it is volatile.
			while (sbSending){
				Thread.yield();
                if (SystemClock.uptimeMillis() - lSendTime >= nTimeOut){                    
                    break;
                }  
                if (mbCancel) return;				   
			}
			
			if (!sbSending){
				mRet = COMMAND_RESULT_SUCCEEDED;
				mbRunning = false;
				return;
			}			
			
			bySendCount++;			
		}
		
		mRet = COMMAND_RESULT_TIMEOUT;
		mbRunning = false;
	}
	
	public byte getTransID(){
		return byTransID;
	}
}
