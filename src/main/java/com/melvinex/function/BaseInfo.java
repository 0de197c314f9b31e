/*
 * Holds app-wide static helpers around one Context, which init must set before any other call.
 * They cover a screen-size check, a random key generator, and typed reads and writes of single
 * values in the private "AppSetting" preferences file. They also find the last-sorting matching
 * asset name and map between slot indexes 0 to 7, Function IDs and SysgptCommand bytes. Each write
 * opens the file, puts one value and commits it synchronously, and each read returns a fixed
 * default when the key is absent. FunctionSetting reaches the same Context through getContext and
 * stores its list in this same file.
 */
package com.melvinex.function;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import com.melvinex.bt.SysgptCommand;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BaseInfo {

    /**
     * Every accessor below opens this one preferences file, so these keys share a single namespace
     * with the indexed keys FunctionSetting saves there.
     */
    public static final String APP_SETTING = "AppSetting";
    public static final String CONNECT_KEY = "ConnectionKey";
    public static final String DC_CONNECT_KEY = "DCConnectionKey";
    public static final String TEMP_CONNECT_KEY ="TempConnectionKey";
    /**
     * Backs the flag that getLicenseState reads and SaveLicense sets to true.
     */
    public static final String FRIST_RUN_KEY ="FirstRun";
    public static final String UNPAIR_KEY ="UnpairKey";

    public static final String PASSCODE_KEY = "PassCodeKey";
    public static final String PASSCODE_SWITCH_KEY = "PasscodeSwitchKey";

    public static final String DEVICE_NAME = "DeviceName";
    private static Context sContext;
    /**
     * -1 means not measured yet; isTablet computes the diagonal on first call and keeps it here
     * for the life of the process.
     */
    private static double sScreenInches = -1;
    /**
     * One shared SecureRandom feeds every generated connection key.
     */
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * Must run before any other method, since they all dereference sContext; isTablet also needs
     * this context to be an Activity.
     */
    public static void init(Context context)
    {
        sContext = context;
    }

    public static boolean isTablet() {
        if (sScreenInches == -1) {
            DisplayMetrics dm = new DisplayMetrics();
            // The cast throws ClassCastException if init was given a context that is not an
            // Activity.
            Activity act = (Activity) sContext;
            act.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            int dens = dm.densityDpi;
            // Pixels divided by densityDpi gives an approximate size in inches, using the density
            // bucket rather than the exact x and y dpi.
            double wi = (double) width / dens;
            double hi = (double) height / dens;
            double x = Math.pow(wi, 2);
            double y = Math.pow(hi, 2);
            // Example: 1080 by 1920 pixels at 480 dpi gives 2.25 and 4.0 inches, so sqrt(5.0625 +
            // 16) is about 4.59 inches.
            sScreenInches = Math.sqrt(x + y);
        }
        final int TABLET_INCHES = 5;
        // The threshold works out to 5.5 inches, so the 4.59-inch example returns false, and a
        // diagonal of exactly 5.5 also returns false.
        return sScreenInches > TABLET_INCHES + 0.5;
    }

    /**
     * Builds a 16-character key by drawing each character uniformly from the 36 digits and capital
     * letters, giving 36^16 possible keys; nothing here compares it with keys already stored.
     */
    public static String getNewConnectionKey()
    {
        final char[] table = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
        final int nCount = 36;
        final int nTextCount = 16;
        String strKey = "";
        for(int i = 0; i < nTextCount; i++ ){
            int nValue= sRandom.nextInt(nCount);
            char ch = table[nValue];
            strKey += ch;
        }
        return strKey;
    }
    public static Context getContext(){
        return sContext;
    }

    public static void writeDeviceName(String strName){
        // Each call fetches the preferences object again; commit writes to disk synchronously and
        // its boolean result is ignored.
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(DEVICE_NAME,strName );
        edit.commit();
    }
    public static String readDeviceName(){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        // Returns an empty string when no name was saved, so callers cannot tell an unset name
        // from a stored empty one.
        return settings.getString(DEVICE_NAME,"");
    }

    public static void writeTempConnectionKey(String strKey){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(TEMP_CONNECT_KEY,strKey );
        edit.commit();
    }
    public static String readTempConnectionKey(){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        return settings.getString(TEMP_CONNECT_KEY,"");
    }

    public static void writeConnectionKey(String strKey){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(CONNECT_KEY,strKey );
        edit.commit();
    }
    public static String readConnectionKey(){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        return settings.getString(CONNECT_KEY,"");
    }

    public static void writeDCConnectionKey(String strKey){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(DC_CONNECT_KEY,strKey );
        edit.commit();
    }
    public static String readDCConnectionKey(){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        return settings.getString(DC_CONNECT_KEY,"");
    }


    /**
     * Lists the top-level asset folder and returns the name that sorts last among those containing
     * both strHead and strSub anywhere in the name, or an empty string when none match. Both tests
     * are substring checks, not prefix or suffix checks.
     */
    public static String getCurrentFilename(Activity act,String strHead, String strSub) {
        AssetManager am = act.getAssets();
        String strfilelist[] = null;
        try {
            strfilelist = am.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<String> lstFile = new ArrayList<String>();
        for (int i = 0;i<strfilelist.length;i++){
            String strFilename = strfilelist[i];
            if (strFilename.contains(strHead) && strFilename.contains(strSub)) {
                lstFile.add(strFilename);
            }
        }
        String strFilename ="";
        if (!lstFile.isEmpty()) {
            // sort ascending, the last entry is the newest file name
            Collections.sort(lstFile, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // compareTo orders by character code one position at a time, so "a_9" sorts
                    // after "a_10" and uppercase letters sort before lowercase.
                    return lhs.compareTo(rhs);
                }
            });
            // After the ascending sort the last element is the greatest name by that ordering.
            strFilename =  lstFile.get(lstFile.size() - 1);
        }
        return strFilename;
    }

    public static boolean getLicenseState(){
        // Mode 0 is the value of Context.MODE_PRIVATE, so this opens the same file as the other
        // accessors.
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, 0);
        // Reads false until SaveLicense has run once; nothing in this class sets it back to false.
        boolean bVal = settings.getBoolean(FRIST_RUN_KEY,false);
        return bVal;
    }
    public static void SaveLicense(){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, 0);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(FRIST_RUN_KEY,true );
        edit.commit();
    }

    public static void setPasscode(String strCode){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(PASSCODE_KEY,strCode );
        edit.commit();
    }
    public static String getPasscode(){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        return settings.getString(PASSCODE_KEY,"");
    }

    public static void setPasscodeSwitch(boolean bSwitch){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(PASSCODE_SWITCH_KEY,bSwitch );
        edit.commit();
    }
    public static boolean getPasscodeSwitch(){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        // Unlike the other flags, this one defaults to true, so the switch counts as on until
        // setPasscodeSwitch(false) is stored.
        return settings.getBoolean(PASSCODE_SWITCH_KEY,true);
    }

    public static boolean getUnpairState(){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        // Reads false when the flag was never written.
        return settings.getBoolean(UNPAIR_KEY,false);
    }
    public static void setUnpairState(boolean bState){
        SharedPreferences settings = sContext.getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(UNPAIR_KEY,bState );
        edit.commit();
    }


    /**
     * Maps a slot index 0 to 7 to a Function ID, in the same order as FunctionSetting's defaults;
     * any other index returns -1. Example: 6 gives Function.ID_AWNING1, which is 10.
     */
    public static int getFunctionID(int nID){
        int nFunID = -1;
        switch(nID) {
            case 0:
                nFunID = Function.ID_LIGHT_GROUP1;
                break;
            case 1:
                nFunID = Function.ID_ELECTRIC_SLIDE1;
                break;
            case 2:
                nFunID = Function.ID_SLIDE2;
                break;
            case 3:
                nFunID = Function.ID_SLIDE3;
                break;
            case 4:
                nFunID = Function.ID_SLIDE4;
                break;
            case 5:
                nFunID = Function.ID_SLIDE5;
                break;
            case 6:
                nFunID = Function.ID_AWNING1;
                break;
            case 7:
                nFunID = Function.ID_AWNING2;
                break;
            default:
                break;
        }
        return nFunID;
    }
    /**
     * Inverse of getFunctionID: 10 gives back 6, and an ID with no case gives -1.
     */
    public static int getFromFunctionID(int nFunID) {
        int nID = -1;
        switch(nFunID) {
            case Function.ID_LIGHT_GROUP1:
                nID = 0;
                break;
            case Function.ID_ELECTRIC_SLIDE1:
                nID = 1;
                break;
            case Function.ID_SLIDE2:
                nID = 2;
                break;
            case Function.ID_SLIDE3:
                nID = 3;
                break;
            case Function.ID_SLIDE4:
                nID = 4;
                break;
            case Function.ID_SLIDE5:
                nID = 5;
                break;
            case Function.ID_AWNING1:
                nID = 6;
                break;
            case Function.ID_AWNING2:
                nID = 7;
                break;
            default:
                break;
        }
        return nID;
    }
    /**
     * Translates a Function ID into the SysgptCommand byte for that output; an ID with no case
     * falls through the switch and returns 0.
     */
    public static byte ToCommandID(int nSetupID) {
        byte byID = 0x0;
        switch (nSetupID) {
            case Function.ID_LIGHT_GROUP1:
                byID = SysgptCommand.LightGroup1;
                break;
            case Function.ID_ELECTRIC_SLIDE1:
                byID = SysgptCommand.ElectricSlide1;
                break;
            case Function.ID_SLIDE2:
                byID = SysgptCommand.Slide2;
                break;
            case Function.ID_SLIDE3:
                byID = SysgptCommand.Slide3;
                break;
            case Function.ID_SLIDE4:
                byID = SysgptCommand.Slide4;
                break;
            case Function.ID_SLIDE5:
                byID = SysgptCommand.Slide5;
                break;
            case Function.ID_AWNING2:
                byID = SysgptCommand.Awning2;
                break;
        }
        return byID;
    }

}
