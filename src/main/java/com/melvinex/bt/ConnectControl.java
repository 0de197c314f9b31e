/*
 * Transport that frames are written through. The write methods are empty here, so sending depends
 * on a subclass overriding them.
 */
package com.melvinex.bt;

public class ConnectControl {
	protected SysgptCommand mCommand;
	
	public void setCommand(SysgptCommand command)
	{
		mCommand = command;
	}

	public void writeData(byte[] command) {
	}

	public void writeData2(byte[] command) {
	}
	
	public void writeDataWithoutClient(byte[] command, int index) {
    }
}
