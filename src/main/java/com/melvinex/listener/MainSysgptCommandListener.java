/*
 * Turns controller status packets into screen updates on MainActivity: battery voltage, the
 * light-group-1 switch and the travel-lock button. It also keeps the firmware strings and the
 * low-battery and travel-lock flags in static fields, so other code can read the last values. The
 * two state-packet handlers decode different byte layouts, and both end by calling
 * updateBatteryState, updateLightState and updateTravelLock in that order. setActivity must run
 * before any packet arrives, because every UI update goes through mAct.
 */
package com.melvinex.listener;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvinex.adapter.FunctionAdapter;
import com.melvinex.bt.SysgptCommand;
import com.melvinex.bt.SysgptCommandListener;
import com.melvinex.function.DialogManager;
import com.melvinex.function.Function;
import com.melvinex.ncs50app.MainActivity;
import com.melvinex.ncs50app.R;

public class MainSysgptCommandListener implements SysgptCommandListener {

    public static String sFirmware = "";
    public static String sDCFirmware = "";

    public static boolean sbLowBattery = false;

    public  static boolean sbTravelLock = false;

    private MainActivity mAct;
    public void setActivity(MainActivity act)
    {
        mAct = act;
    }

    @Override
    public void updateDeviceState(byte[] revdata)
    {
        // The voltage is the whole part from byte 7 plus a fraction from byte 8, built by
        // getDecimal; bytes 12 and 6 give 12.6.
        float fBattery = revdata[7] + getDecimal(revdata[8]);


        int lHour = 0;
        int nTemp = 0;
        int nTmp1 = 0;
        int nTmp2 = 0;

        byte byBlocked;
        byte byRPMLimit;
        byte byInd;
        byte byOverCurrent;
        byte byStatus;
        byte byTankFull;
        byte byOverBattCurrent;
        byte byOverBattEnable;
        boolean bOffState;
        byte byMode;
        boolean bLight;
        boolean bInput;

        byte byTravelLock = 0;

        // Bytes 9, 10 and 11 form a 24-bit big-endian hour count, each byte masked to 0-255 first;
        // 0x00, 0x01, 0x2C gives 256 + 44 = 300.
        nTemp = ByteToInt(revdata[11]);
        nTmp1 = (ByteToInt(revdata[10]) << 8);
        nTmp2 = (ByteToInt(revdata[9]) << 16);
        lHour = nTmp2 + nTmp1 + nTemp;

        // Byte 12 adds tenths or smaller, so 300 hours with byte 12 = 5 becomes 300.5.
        float fHours = lHour + getDecimal(revdata[12]);

        // Byte 13 is a bit field: bit 0 is blocked, bits 1-2 hold a mode from 0 to 3, and bits 3-7
        // are single flags.
        byBlocked = (byte)((revdata[13] & 0x01) > 0? 1 : 0);
        byMode =  (byte)((revdata[13] & 0x06) >> 1);

        byRPMLimit = (byte)((revdata[13] & 0x08) > 0? 1 : 0);
        byInd = (byte)((revdata[13] & 0x10) > 0? 1 : 0);
        byStatus = (byte)((revdata[13] & 0x20) > 0? 1 : 0);
        byOverCurrent = (byte)((revdata[13] & 0x40) > 0? 1 : 0);
        byTankFull = (byte)((revdata[13] & 0x80) > 0? 1 : 0);

        // Byte 14 holds single flags in bits 0-5 and the travel-lock value in bits 6-7.
        bLight = (revdata[14] & 0x01) > 0;
        bOffState = (revdata[14] & 0x02) > 0;
        byOverBattCurrent = (byte)((revdata[14] & 0x04) > 0? 1 : 0);
        byOverBattEnable = (byte)((revdata[14] & 0x08) > 0? 1 : 0);
        bInput = (revdata[14] & 0x10) > 0;
        boolean bAntiTheft = (revdata[14] & 0x20) > 0;

        // travel lock state is kept in the two top bits
        int nTmp = ((revdata[14] & 0xff) & 0xc0);
        // Shifting the top two bits down gives 0-3; 0x80 gives 2, which updateTravelLock treats
        // like 1.
        byTravelLock = (byte)((nTmp & 0xc0)>> 6);

        // The extended fields are read only when the packet is longer than 18 bytes, so index 18
        // exists.
        if(revdata.length > 18) {
            byte byLowBatt = (byte) ((revdata[17] & 0x01) > 0 ? 1 : 0);
            byte byStartMotor = (byte) ((revdata[17] & 0x02) > 0 ? 1 : 0);
            byte byMotorOn = (byte) ((revdata[17] & 0x04) > 0 ? 1 : 0);
            byte byShortCircuit = (byte) ((revdata[17] & 0x08) > 0 ? 1 : 0);
            int nBattErr = ((revdata[17] & ~0x0f) >> 4);
            int nMotorErr = (revdata[18] & 0xff);
        }

        updateBatteryState(fBattery);
        updateLightState(bLight);
        updateTravelLock(byTravelLock);
    }

    @Override
    public void updateNewDeviceState(byte[] revdata)
    {
        // The newer layout carries the same battery bytes but has no hour meter. Its flags sit in
        // bytes 9 and 10, with the bit meanings of bytes 13 and 14 in the older layout.
        float fBattery = revdata[7] + getDecimal(revdata[8]);


        byte byBlocked;
        byte byRPMLimit;
        byte byInd;
        byte byOverCurrent;
        byte byStatus;
        byte byTankFull;
        byte byOverBattCurrent;
        byte byOverBattEnable;
        boolean bOffState;
        byte byMode;
        boolean bLight;

        byte byTravelLock = 0;

        byBlocked = (byte)((revdata[9] & 0x01) > 0? 1 : 0);
        byMode =  (byte)((revdata[9] & 0x06) >> 1);

        byRPMLimit = (byte)((revdata[9] & 0x08) > 0? 1 : 0);
        byInd = (byte)((revdata[9] & 0x10) > 0? 1 : 0);
        byStatus = (byte)((revdata[9] & 0x20) > 0? 1 : 0);
        byOverCurrent = (byte)((revdata[9] & 0x40) > 0? 1 : 0);
        byTankFull = (byte)((revdata[9] & 0x80) > 0? 1 : 0);

        bLight = (revdata[10] & 0x01) > 0;
        bOffState = (revdata[10] & 0x02) > 0;
        byOverBattCurrent = (byte)((revdata[10] & 0x04) > 0? 1 : 0);
        byOverBattEnable = (byte)((revdata[10] & 0x08) > 0? 1 : 0);
        boolean bInput = (revdata[10] & 0x10) > 0;
        boolean bAntiTheft = (revdata[10] & 0x20) > 0;

        int nTmp = ((revdata[10] & 0xff) & 0xc0);
        byTravelLock = (byte)((nTmp & 0xc0)>> 6);

        updateBatteryState(fBattery);
        updateLightState(bLight);
        updateTravelLock(byTravelLock);
    }

    @Override
    public void updateProtocolVersion(short sVersion) {

    }

    @Override
    public void updateFirmwareVersion(String strVersion)
    {
        // Stored statically, so other screens can show the last version reported.
        sFirmware = strVersion;
    }
    @Override
    public void updateDCFirmwareVersion(String strVersion)
    {
        sDCFirmware = strVersion;
    }

    @Override
    public void updateBatteryState(float fBattery)
    {
        TextView txt = mAct.findViewById(R.id.txtBatteryValue);
        // One decimal place is shown, so 12.64 V reads "12.6 VDC".
        String strValue = String.format("%2.1f VDC", fBattery);
        txt.setText(strValue);
        // Below 10.8 V the value turns orange; at or above it, blue.
        if(fBattery < 10.8f)
            txt.setTextColor(Color.rgb(0xff, 0x80, 0x00));
        else
            txt.setTextColor(Color.rgb(0x00, 0x99, 0xc2));

        // While a motor is starting, only the label changes: the warning logic and the list
        // refresh are skipped.
        if(FunctionAdapter.sbMotorStart) return;
        if(fBattery < 10.8f)
        {
            // sbLowBattery lets the warning dialog open only once per low spell. Repeated low
            // readings return early, without refreshing the list.
            if(sbLowBattery) return;
            sbLowBattery = true;

            DialogManager dialog = DialogManager.getInstance();
            dialog.showPowerWarningDialog();
        }
        else
        {
            // Recovery closes the dialog and clears the flag, so the next drop below 10.8 V shows
            // the warning again.
            DialogManager dialog = DialogManager.getInstance();
            dialog.closePowerWarningDialog();

            sbLowBattery = false;
        }
        mAct.updateFunctionList();
    }

    @Override
    public void updateSwitchState(byte nItemID, byte byState)
    {
        // Only LightGroup1 is handled; any other ID is ignored and the list is not refreshed.
        switch (nItemID)
        {
            case SysgptCommand.LightGroup1:
                FunctionAdapter.sState[Function.ID_LIGHT_GROUP1] = byState;
                mAct.updateFunctionList();
                break;
        }
    }

    @Override
    public void updateLightState(boolean bOn)
    {
        // The light state is written as 1 or 0 into the shared FunctionAdapter state slot before
        // the list is redrawn.
        int n = (bOn ? 1: 0);
        FunctionAdapter.sState[Function.ID_LIGHT_GROUP1] = (byte)n;
        mAct.updateFunctionList();
    }

    @Override
    public void updateMotorState(byte[] byData)
    {
        // Byte 4 carries the motor ID and byte 5 its state. Zero closes the warning; any other
        // value shows it for that ID.
        byte byID = byData[4];
        byte byState = byData[5];
        DialogManager dialog = DialogManager.getInstance();
        if(byState == 0) dialog.closeMotorWarningDialog();
        else {
            dialog.showMotorWarningDialog(byID);
        }
        mAct.updateFunctionList();
    }

    @Override
    public void updateWarningDialog(byte type, boolean bCancelEnable, int nCurrent){}


    @Override
    public void updateWarningState(byte state)
    {
        // Warning codes 0x07 and 0x08 both force the travel lock on; other codes are ignored.
        switch (state)
        {
            case 0x07:
                updateTravelLock((byte)1);
                break;
            case 0x08:
                updateTravelLock((byte)1);
                break;
        }
    }

    @Override
    public void updateStopMotorState()
    {

    }

    @Override
    public void updateOverCurrentState(byte[] data){}

    @Override
    public void updateOverBatteryLevel(byte level){}

    @Override
    public void updateTravelLock(byte state)
    {
        Button btnTravel = null;
        // State 0 hides the button and clears the flag, and 1 or 2 show "Travel Lockout". Any
        // other value leaves the flag and button unchanged, but the list is still refreshed.
        switch (state)
        {
            case 0:
                sbTravelLock = false;
                btnTravel = mAct.findViewById(R.id.btnTravelLock);
                btnTravel.setText("");
                btnTravel.setVisibility(View.INVISIBLE);
                break;
            case 1:
            case 2:
                sbTravelLock = true;
                btnTravel = mAct.findViewById(R.id.btnTravelLock);
                btnTravel.setText("Travel Lockout");
                btnTravel.setVisibility(View.VISIBLE);
                break;
        }
        mAct.updateFunctionList();
    }

    @Override
    public void updateTravelLockOff(){}

    @Override
    public void updateOutsideInput(byte state)
    {
        // An outside input is handled as a light-group-1 switch change.
        updateSwitchState(SysgptCommand.LightGroup1, state);

    }

    @Override
    public void updateBcmState()
    {

    }

    @Override
    public void updateUnMessage(byte byItem)
    {
        // The item byte is passed through as a travel-lock state, so 0 clears the lock and 1 or 2
        // set it.
        updateTravelLock(byItem);
    }

    @Override
    public void updateOverBatteryCurrentMessage(byte byItem) {}
    @Override
    public void updateSystemBusy(){}

    // Divides the value by ten until it drops below 1 (e.g. 5 -> 0.5, 25 -> 0.25)
    private float getDecimal(byte byValue)
    {
        // Zero comes back as 0, and negative values skip the loop unchanged. 5 and 50 both give
        // 0.5, and 10 gives 0.1.
        float fDecValue = byValue;
        while(fDecValue >= 1.0f)
        {
            fDecValue = fDecValue/10.0f;
        }

        return fDecValue;
    }

    private String getFullTank(byte byState)
    {
        // Bits 0-1 and bits 2-3 become two hex pairs; 0x09 gives "0102".
        byte byDirection = (byte)(byState & 0x03);
        byte byGenerator = (byte)((byState & 0x0c) >> 2);
        return String.format("%02x%02x", byDirection, byGenerator);
    }

    private int ByteToInt(byte by)
    {
        // Masking keeps the byte unsigned, so -1 becomes 255 rather than staying -1.
        return by&0xff;
    }

    private String getTankString(byte byState)
    {
        // Four two-bit fields are read from low to high; 0xE4 gives direction 0, generator 1,
        // battery 2 and motor 3, that is "00010203".
        byte byDirection = (byte)(byState & 0x03);
        byte byGenerator = (byte)((byState & 0x0c) >> 2);
        byte byBattery = (byte)((byState & 0x30) >> 4);
        byte byMotor = (byte)((byState & 0xc0) >> 6);
        return String.format("%02x%02x%02x%02x", byDirection, byGenerator, byBattery, byMotor);
    }


}
