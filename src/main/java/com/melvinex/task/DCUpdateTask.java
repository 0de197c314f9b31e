/*
 * Sends an asset firmware file to the TCP peer through a TCPClientTask that must already be
 * running, set with setTask. The order is: wait for the output stream, send the update request and
 * expect ack 0, wait for the 0x61 reply (mAck2 == 1), send the file size and expect ack 0, send
 * 1024-byte blocks, then send the completion command. Each TCPClientTask command resets mAck to -1
 * before writing, and waitDCResult polls it until the reader thread stores a reply or 10 seconds
 * pass. Progress and outcome reach MaintainActivity through runOnUiThread.
 */
package com.melvinex.task;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.melvinex.ncs50app.MaintainActivity;

import java.io.InputStream;

public class DCUpdateTask extends AsyncTask<Void, Void, Void> {

	private String mFilename;
	private MaintainActivity mAct;
	private int nProgress = 0;
	private String mstrError;
	private TCPClientTask mTask;
	/**
	 * Timeout in milliseconds for each stream, ack and ack2 wait.
	 */
	private static final int WAIT_TIME = 10000;
	
	public DCUpdateTask(MaintainActivity act)
	{
		mAct = act;
	}
	
	public void setFileName(String strFilename)
	{
		mFilename = strFilename;
	}
	
	public void setTask(TCPClientTask task)
	{
		mTask = task;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		AssetFileDescriptor fd = null;
		byte[] fileData = null;
		try {
			fd = mAct.getAssets().openFd(mFilename);
			fileData = new byte[(int) fd.getLength()];
			InputStream is = fd.createInputStream();
			is.read(fileData);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			connectFailed("Update file is incorrect.");
			return null;
		}
		
		long nFileLength = fd.getLength();
		long lOffset = 0;
		byte[] byData = new byte[1024];
		int nRetryCount = 0;
		nProgress = 0;
		// mbError is set by TCPClientTask when its connection fails or is lost.
		if (mTask == null || mTask.mbError)
		{
			connectFailed("TCP Socket not ready.");	
			return null;
		}
		if (waitDCStream() != 0) {
			connectFailed("TCP Socket not ready.");
			return null;
		}
		mTask.FirmwareUpdate();
		int nAck = waitDCResult();
		if (nAck != 0)
		{
			connectFailed("NCS Not ready.");
			return null;
		}
		// mAck2 becomes 1 only when a 0x61 frame arrives, and nothing here resets it to -1.
		nAck = waitDCResult2();
		if (nAck != 1)
		{
			connectFailed("NCS Not ready.");	
			return null;
		}
		mTask.RetFirmwareFileSize(nFileLength);
		nAck = waitDCResult();
		if (nAck != 0)
		{
			connectFailed("Socket not ready.");
			return null;
		}
		while(lOffset < nFileLength)
		{
			// Blocks are 0x400 bytes, and the last one gets an array of exactly the remaining size
			// so the frame length matches. For example, 2500 bytes are sent as 1024, 1024 and 452.
			if ((nFileLength - lOffset) > 0x400)
				System.arraycopy(fileData, (int)lOffset, byData, 0, 0x400);
			else {
				byData = new byte[(int) (nFileLength - lOffset)];
				System.arraycopy(fileData, (int)lOffset, byData, 0, (int) (nFileLength - lOffset));
			}
			// resend the block while the device answers 1
			while(true)
			{
				mTask.SendFirmwareData(byData);
				nAck = waitDCResult();
				// -1 means no ack within WAIT_TIME. The retry counter is never reset, so it caps
				// the total number of sends across the whole file, not per block.
				if (nAck == -1 || nRetryCount > 10000)
				{
					connectFailed("Send Data Failure.");
					return null;
				}
				nRetryCount++;
				Thread.yield();
				// An ack of 1 resends the same block; any other value other than -1, such as 0,
				// accepts it.
				if (nAck == 1)
					continue;
				else
					break;
			}
			// The offset advances by the real block length, so it ends exactly at the file length
			// and progress reaches 100.
			lOffset += byData.length;
			float fProgress = (float)lOffset / nFileLength * 100.0f;
			nProgress = (int)fProgress;
			
			mAct.runOnUiThread(new Runnable() {
			     public void run() {
			          mAct.updateProgress(nProgress);
			     }
			});
		}
		mTask.CompleteFirmwareUpdate();
		nAck = waitDCResult();
		if (nAck != 0)
		{
			connectFailed("NCS Update Failure.");	
		}
		else {
			mAct.runOnUiThread(new Runnable() {
			     public void run() {
			          mAct.updateUpdateFinish();
			     }
			});
		}
		return null;
	}
	
	private void connectFailed(final String strMsg)
	{
		mstrError = strMsg;
		mAct.runOnUiThread(new Runnable() {
		     public void run() {
		          mAct.updateUpdateFail(mstrError);
		     }
		});
	}
	
	/**
	 * Returns 0 once mStream is non-null, or -1 if the connection does not open within WAIT_TIME.
	 */
	private int waitDCStream()
	{
		long lStartTime = SystemClock.uptimeMillis();
		int nResult = -1;
		do {
			if (mTask.mStream != null)
			{
				nResult = 0;
				break;
			}
			Thread.yield();
		}while (SystemClock.uptimeMillis() - lStartTime < WAIT_TIME);
		
		return nResult;
	}
	
	private int waitDCResult()
	{
		long lStartTime = SystemClock.uptimeMillis();
		int nResult = -1;
		do {
			nResult = mTask.mAck;
			if (nResult != -1)
				break;
			Thread.yield();
		}while (SystemClock.uptimeMillis() - lStartTime < WAIT_TIME);
		
		return nResult;
	}
	private int waitDCResult2()
	{
		long lStartTime = SystemClock.uptimeMillis();
		int nResult = -1;
		do {
			nResult = mTask.mAck2;
			if (nResult != -1)
				break;
			Thread.yield();
		}while (SystemClock.uptimeMillis() - lStartTime < WAIT_TIME);
		
		return nResult;
	}
}
