package com.melvinex.bt;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the frames given to addCommand one at a time, in order, each after the previous write has
 * completed. A frame given while no link is up is dropped.
 */
public class BLECommandThread extends Thread {
	private BLEControl						mControl;
	private LinkedBlockingQueue<byte[]>		mlstCommand = new LinkedBlockingQueue<byte[]>();

	public BLECommandThread(BLEControl control){
		mControl = control;
		setDaemon(true);
	}

	public void addCommand(byte[] byCommand){
		mlstCommand.add(byCommand);
	}

	public void run(){
		while (true){
			byte[] byCommand;
			try{
				byCommand = mlstCommand.take();
			}
			catch(InterruptedException e){
				return;
			}
			BLEService service = mControl.getService();
			if (service == null || !service.writeCharacteristic2(byCommand))
				continue;
			// Waits for the write to complete, or for the link to go.
			while (service.isWriting() && service == mControl.getService()){
				Thread.yield();
			}
		}
	}
}
