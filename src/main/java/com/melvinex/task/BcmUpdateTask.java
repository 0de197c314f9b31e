/*
 * Downloads a firmware file from the app's assets to a BCM device through SysgptCommand, on the
 * AsyncTask background thread. The steps run in order: ping, state query, start-download,
 * eight-byte data packets, verify, then reset. After each command, waitBcmResult polls the shared
 * CommandReserve.sBcmDownloadResult, and a result of 0 means no reply arrived in time. Progress,
 * success and failure are reported to MaintainActivity through runOnUiThread. setFileName must be
 * called before execute, or openFd receives a null name and the task fails with "Update file is
 * incorrect.".
 */
package com.melvinex.task;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.melvinex.bt.CommandReserve;
import com.melvinex.bt.SysgptCommand;
import com.melvinex.ncs50app.MaintainActivity;

import java.io.InputStream;

public class BcmUpdateTask extends AsyncTask<Integer, Integer, Integer> {

	private String mFilename;
	private SysgptCommand mCommand;
	private int nProgress;
	private String mstrError;
	private MaintainActivity mAct;
	/**
	 * Upper bound in milliseconds for each waitBcmResult call, measured with uptimeMillis so it
	 * does not depend on wall-clock changes.
	 */
	private static final int WAIT_TIME = 25000;
	
	public BcmUpdateTask(SysgptCommand command, MaintainActivity act)
	{
		mCommand = command;
		nProgress = 0;
		mAct = act;
	}
	
	public void setFileName(String strFilename)
	{
		mFilename = strFilename;
	}
	
	@Override
    protected Integer doInBackground(Integer... params) {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		mCommand.BcmDownloadPing();
		int nResult = waitBcmResult();
		// Only COMMAND_ACK lets the update go on; any other result, including 0 after a timeout,
		// aborts.
		if (nResult != SysgptCommand.COMMAND_ACK) {
			connectFailed("Bcm Update Mode Fail.");
			return 0;
		}
		mCommand.BcmGetStates();
		try {
			Thread.sleep(1000);
		}catch (Exception e)
		{
			
		}
		// The state reply picks the download address: 0x40 gives 0xF000, 0x02 gives 0x20000, and
		// any other value, including 0 after a timeout, falls back to 0xF000.
		int nResultVer = waitBcmResult();
		long nDownloadAddr;
		switch (nResultVer) {
		case 0x40:
			nDownloadAddr = 0xF000;
			break;
		case 0x02:
			nDownloadAddr = 0x20000;
			break;
		default:
			nDownloadAddr = 0xF000;
			break;
		}
		mCommand.BcmAck();
		byte[] fileData = null;
		try {
			AssetFileDescriptor fd = mAct.getAssets().openFd(mFilename);
			fileData = new byte[(int) fd.getLength()];
			InputStream is = fd.createInputStream();
			is.read(fileData);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			connectFailed("Update file is incorrect.");
			return 0;
		}
		// The sum adds signed bytes, but only the low 8 bits are kept, so signedness does not
		// change the result: bytes 0xFF and 0x02 give -1 + 2 = 1, and the unsigned 0x101 also ends
		// in 0x01.
		int nCheckSum = 0;
		for(int i = 0; i < fileData.length; i++)
		{
			nCheckSum += fileData[i];
		}
		byte byFileCheckSum = (byte)(0xFF & nCheckSum);  
		try {
			Thread.sleep(500);
		}catch (Exception e)
		{
			
		}
		mCommand.BcmStartDownload(nDownloadAddr, fileData.length);
		nResult = waitBcmResult();
		if (nResult != SysgptCommand.COMMAND_ACK) {
			mCommand.BcmGetStates();
			connectFailed("BCM Start Download Fail.");
			return 0;
		}
		long lFileLen = fileData.length;
		long lOffset = 0;
		int nRetryCount = 0;
		// Packet layout: [0] length 0x0B, [1] checksum, [2] 0x24, [3..10] eight file bytes (the
		// last packet may carry fewer).
		byte[] byData = new byte[0x0B];
		// A NCK reply resends the same offset after a state query, for up to 1000 NCKs in a row;
		// any other nonzero reply resets the counter and moves to the next packet.
		while(lOffset < lFileLen)
		{
			// checksum is computed with the length and checksum bytes zeroed
			System.arraycopy(fileData, (int)lOffset, byData, 0x03,
					(int)Math.min(0x08, lFileLen - lOffset));
			byData[0] = 0x00;
			byData[1] = 0x00;
			byData[2] = SysgptCommand.COMMAND_SEND_DATA;
			byte byCheckSum = (byte)SysgptCommand.getCheckSum(byData);
			byData[0] = 0x0B;
			byData[1] = byCheckSum;
			mCommand.BcmSendCommandData(byData);
			nResult = waitBcmResult();
			if (nResult == SysgptCommand.COMMAND_NCK)
			{	mCommand.BcmGetStates();
				waitBcmResult();
				nRetryCount++;
				if (nRetryCount > 1000)
				{
					connectFailed("Bcm Update Send Data Fail.");
					return 0;
				}
				continue;
			}
			if (nResult == 0) {
				connectFailed("Bcm Update Send Data Fail.");
				return 0;
			}
			nRetryCount=0;
			lOffset+=8;
			// Progress is the offset as a truncated percentage of the file length; for example, 8
			// of 80 bytes gives 10.
			float fProgress = (float)lOffset / lFileLen * 100.0f;
			nProgress = (int)fProgress;
			mAct.runOnUiThread(new Runnable() {
			     public void run() {
			          mAct.updateProgress(nProgress);
			     }
			});
			try {
				Thread.sleep(50);
			}catch (Exception e)
			{
				
			}
		}
		mCommand.BcmVerify(byFileCheckSum);
		nResult = waitBcmResult();
		if (nResult != SysgptCommand.COMMAND_ACK) {
			connectFailed("Bcm Update Verify Fail");
			// A verify failure returns -1 and every other failure returns 0, but no onPostExecute
			// reads the value, so callers see outcomes only through the activity callbacks.
			return -1;
		} 
		else {
			mCommand.BcmResetCommand();
			mAct.runOnUiThread(new Runnable() {
			     public void run() {
			          mAct.updateUpdateFinish();
			     }
			});
		}
		return 0;
    }
	
	private void connectFailed(final String strMsg)
	{
		// The message is stored in a field so the Runnable can read it later on the UI thread.
		mstrError = strMsg;
		mAct.runOnUiThread(new Runnable() {
		     public void run() {
		          mAct.updateUpdateFail(mstrError);
		     }
		});
	}
	
	/**
	 * Busy-polls with Thread.yield and returns the first nonzero result, or 0 once WAIT_TIME has
	 * passed.
	 */
	private int waitBcmResult()
	{
		long lStartTime = SystemClock.uptimeMillis();
		int nResult = 0;
		do {
			nResult = CommandReserve.sBcmDownloadResult;
			if (nResult != 0)
				break;	
			Thread.yield();
		}while (SystemClock.uptimeMillis() - lStartTime < WAIT_TIME);
		
		return nResult;
	}

}
