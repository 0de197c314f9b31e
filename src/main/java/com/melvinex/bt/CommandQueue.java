package com.melvinex.bt;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the queued CommandThreads one after another. RemoveCommand ends the pending one when its
 * answer comes.
 */
public class CommandQueue {
	private LinkedBlockingQueue<CommandThread>	mlstCommand = new LinkedBlockingQueue<CommandThread>();
	private volatile CommandThread				mCurrent;		//command waiting for its answer
	private Thread								mThread;

	public synchronized void addCommand(CommandThread command){
		mlstCommand.add(command);
		if (mThread == null){
			mThread = new Thread(new Runnable(){
				public void run(){
					while (true){
						try{
							mCurrent = mlstCommand.take();
							mCurrent.start();
							mCurrent.join();
						}
						catch(InterruptedException e){
							return;
						}
					}
				}
			});
			mThread.setDaemon(true);
			mThread.start();
		}
	}

	/**
	 * @param byCommand : the command byte that an answer names
	 */
	public void RemoveCommand(byte byCommand){
		CommandThread command = mCurrent;
		if (command != null && command.getSendCommand() == byCommand){
			command.setSending(false);
		}
	}
}
