/*
 * Opens a TCP connection on its background thread and reads incoming chunks, parsing replies into
 * the volatile fields mAck and mAck2 that other threads poll. The command methods run on the
 * caller's thread. Each one builds a small frame, resets mAck to -1 and writes through mStream, so
 * any value other than -1 afterwards is a new reply. writeData silently drops a frame when the
 * stream is not open yet, and write errors are only printed.
 */
package com.melvinex.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.melvinex.bt.ConnectListener;
import com.melvinex.bt.SysgptCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPClientTask extends AsyncTask<Void, Void, Void> {
	String dstAddress;
	int dstPort;
	String response = "";
	byte[] mbyData;
	SysgptCommand mCommand;
	ConnectListener mListener;
	public boolean mbError;
	Activity mAct;
	/**
	 * These fields are volatile because the reader thread writes them and other tasks poll them
	 * from their own threads.
	 */
	public volatile OutputStream mStream;
	public volatile int mAck;
	public volatile int mAck2;
	
	public TCPClientTask(String addr, int port, Activity act, ConnectListener listener) {
		super();
		mbError = false;
		mAck = -1;
		mAck2 = -1;
		dstAddress = addr;
		dstPort = port;
		mAct = act;
		mListener = listener;
		mCommand = SysgptCommand.getInstance();
		
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		Socket socket = null;

		try {
			InetAddress serverIp = InetAddress.getByName(dstAddress);
			socket = new Socket(serverIp, dstPort);
			byte[] buffer = new byte[4096];
			int read;
			InputStream inputStream = socket.getInputStream();
			// mStream becomes non-null only after the connection is open; DCUpdateTask waits on
			// that.
			mStream = socket.getOutputStream();
			// Runs until the display controller closes the connection or an exception ends it.
			// Every failure sets mbError, and only unexpected exceptions notify the listener.
			while (true) {
				// Read boundaries follow TCP delivery, so one chunk may hold part of a frame or
				// several frames, and read() treats it as one frame.
				read = inputStream.read(buffer);
				if (read == -1)
					break;
				mbyData = new byte[read];
				System.arraycopy(buffer, 0, mbyData, 0, read);
				read(mbyData);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			mbError = true;
			response = "UnknownHostException: " + e.toString();
		} catch (IOException e) {
			e.printStackTrace();
			mbError = true;
			response = "IOException: " + e.toString();
		} catch (Exception e) {
			// Only this branch calls the listener; the UnknownHost and IO branches just record the
			// error in response.
			disconnect();
			e.printStackTrace();
			mbError = true;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	public void writeData(byte[] byData)
	{
		if (mStream != null)
		{
			try {
				mStream.write(byData);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void disconnect()
	{
		if (mListener != null)
		{
			mListener.Disconnected();
		}
		
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
	
	/**
	 * Each chunk from read() is handled as one frame: byte 0 must be 0x55 and byte 2 selects the
	 * reply. Shorter chunks are skipped, and 0x64 is taken only with byte 3 present.
	 */
	private void read(byte[] byData)
	{
		if (byData.length < 3 || byData[0] != 0x55)
			return;
		switch (byData[2]) {
		case 0x61:
			mAck2 = 1;
			break;
		case 0x64:
			// Byte 3 is stored as a signed value, so a reply byte 0xFF reads as -1, the same value
			// the waiters treat as no reply.
			if (byData.length > 3)
				mAck = byData[3];
			break;
		default:
			break;
		}
	}
	
	public void FirmwareUpdate()
	{
		byte[] byCommand = new byte[4];
		byCommand[0] = 0x55;
		// Byte 1 counts the bytes after it: 0x02 covers the command and the pad byte.
		byCommand[1] = 0x02;
		byCommand[2] = 0x60;
		byCommand[3] = 0x00;
		mAck = -1;
		writeData(byCommand);
	}
	
	public void RequestFirmwareSize()
	{
		byte[] byCommand = new byte[4];
		byCommand[0] = 0x55;
		byCommand[1] = 0x02;
		byCommand[2] = 0x61;
		byCommand[3] = 0x00;
		mAck = -1;
		writeData(byCommand);
	}
	
	public void RetFirmwareFileSize(long nSize)
	{
		byte[] byCommand = new byte[8];
		byCommand[0] = 0x55;
		// Length 0x06 covers the command, the pad byte and four size bytes.
		byCommand[1] = 0x06;
		byCommand[2] = 0x62;
		byCommand[3] = 0x00;
		// The size is written big-endian; for example, 70000 (0x00011170) becomes 00 01 11 70.
		byCommand[4] = (byte)((nSize >> 24) & 0xFF);
		byCommand[5] = (byte)((nSize >> 16) & 0xFF);
		byCommand[6] = (byte)((nSize >> 8) & 0xFF);
		byCommand[7] = (byte)((nSize >> 0) & 0xFF);
		mAck = -1;
		writeData(byCommand);
	}
	
	public void SendFirmwareData(byte[] byData)
	{
		// The 16-bit length covers the command byte, the data and the checksum, minus one: 1024
		// data bytes give 1026 (0x04 0x02), in a 1029-byte frame.
		int nLen = byData.length + 2;		
		byte[] byCommand = new byte[byData.length + 5];
		byCommand[0] = (byte)0xAA;
		byCommand[1] = (byte)((nLen >> 8)&0xFF);
		byCommand[2] = (byte)(nLen & 0xFF);
		byCommand[3] = 0x63;
		System.arraycopy(byData, 0, byCommand, 4, byData.length);
		int nCheckSum = 0;
		// The checksum sums only the data bytes, not the header, and keeps the low 8 bits.
		for(int i = 0; i < byData.length; i++)
		{
			nCheckSum += byData[i];
		}
		byte byCheckSum = (byte)(nCheckSum&0xFF);
		byCommand[byData.length + 4] = byCheckSum;
		mAck = -1;
		writeData(byCommand);
	}
	
	public void CompleteFirmwareUpdate()
	{
		byte[] byCommand = new byte[4];
		byCommand[0] = 0x55;
		byCommand[1] = 0x02;
		byCommand[2] = 0x65;
		byCommand[3] = 0x00;
		mAck = -1;
		writeData(byCommand);
	}
	
	public void ToDCDownloadMode()
	{
		byte[] byCommand = new byte[4];
		byCommand[0] = 0x55;
		byCommand[1] = 0x02;
		byCommand[2] = 0x68;
		byCommand[3] = 0x00;
		mAck = -1;
		writeData(byCommand);
	}
}
