/*
 * Static lookup tables. lookup maps a GATT UUID to a readable name, with a default for unknown
 * ones. getRetCommand maps an opcode to its paired value: 3 gives 4, 10 gives 0. Keys 3, 5, 10,
 * 17, 18 and 48 match the opcodes 0x03, 0x05, 0x0A, 0x11, 0x12 and 0x30 used by SysgptCommand.
 */
package com.melvinex.bt;

import android.annotation.SuppressLint;

import java.util.HashMap;

public class SysgptCommandAttributes {
    private static HashMap<String, String> attributes = new HashMap<String, String>();
    @SuppressLint("UseSparseArrays")
	private static HashMap<Byte,Byte> mCommandMap = new HashMap<Byte, Byte>();

    public static String CONTROL_SERVICE = "0000ffc6-0000-1000-8000-00805f9b34fb";
    public static String CONTROL_NOTIFY = "0000fa01-0000-1000-8000-00805f9b34fb";
    public static String CONTROL_CHAR = "0000fa02-0000-1000-8000-00805f9b34fb";
    static {
    	attributes.put(CONTROL_SERVICE, "Control Service");
	}
    static{
    	mCommandMap.put((byte) 1, (byte) 2);
    	mCommandMap.put((byte) 3, (byte) 4);
    	mCommandMap.put((byte) 5, (byte) 6);
    	mCommandMap.put((byte) 10, (byte) 0);
    	mCommandMap.put((byte) 17,(byte) 0);
    	mCommandMap.put((byte) 18,(byte) 0);
    	mCommandMap.put((byte) 48,(byte) 0);
    }

    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
    public static byte getRetCommand(byte byCommand){
    	byte byRet = 0x55;
    	try{
    		// An unmapped key makes get return null, and unboxing it throws NullPointerException;
    		// this is caught, a stack trace is printed and 0x55 is returned.
    		byRet = mCommandMap.get(byCommand);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return byRet;
    }
}
