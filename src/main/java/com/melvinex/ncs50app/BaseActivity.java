/*
 * Base for the app's screens. Each create and resume registers the activity in sAct and with
 * CommandReserve, and resume attaches a shared listener. That listener reconnects to the
 * remembered controller when it is advertised with enough signal. Static counters shared by all
 * screens track whether any screen is showing, so onStop can drop the connection when none is. A
 * resume after the screen went off sends the user to PasscodeActivity. The class also provides the
 * power-off dialog, a dialog builder and navigation helpers, and locks phones to portrait.
 */
package com.melvinex.ncs50app;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melvinex.bt.CommandReserve;
import com.melvinex.bt.NCSControl;
import com.melvinex.bt.NCSListener;
import com.melvinex.bt.SysgptCommand;
import com.melvinex.function.BaseInfo;

public abstract class BaseActivity extends Activity {

    /**
     * Holds the activity most recently created or resumed, shared by every subclass.
     */
    public static Activity sAct;
    private static double sScreenInches;
    protected BaseActivity mAct;

    protected NCSControl mNCS;

    private Dialog mPowerDialog;

    private boolean mbUnpair = false;

    public static boolean sbConnecting = false;

    /**
     * sScreenOFF is set in onPause when the screen is off and consumed in onResume. sCount rises
     * on each resume and falls on each pause. sDraw is true between a resume and the next pause of
     * any subclass.
     */
    private static boolean sScreenOFF = false;
    private static int sCount = 0;
    private static boolean sDraw = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        mAct = this;

        sAct = this;
        CommandReserve reserve = CommandReserve.getInstance();
        reserve.setActivity(this);

        mNCS = NCSControl.getInstance();

        // screen diagonal in inches decides whether this is a tablet
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dens=dm.densityDpi;
        // Pixels divided by dpi give inches, and Pythagoras gives the diagonal. For example,
        // 1080x1920 at 480 dpi is 2.25 x 4 in, which is about 4.59 in, so it counts as a phone.
        double wi=(double)width/dens;
        double hi=(double)height/dens;
        double x = Math.pow(wi,2);
        double y = Math.pow(hi,2);
        sScreenInches = Math.sqrt(x+y);

        // Phones are locked to portrait; tablets keep free rotation.
        if(isTablet() == false)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected synchronized void onResume()
    {
        super.onResume();

        sCount++;

        sDraw = true;

        sAct = this;
        mAct = this;
        // The listener is attached again on every resume, because subclasses such as
        // BcmListActivity install their own.
        mNCS.setListener(mNCSListener);

        CommandReserve reserve = CommandReserve.getInstance();
        reserve.setActivity(this);

        // The passcode screen opens only when the passcode switch is on, it is not already
        // showing, and the screen went off during a pause. Setting both flags here makes it open
        // once per screen-off.
        if(BaseInfo.getPasscodeSwitch() && PasscodeActivity.sbPasscode == false && sScreenOFF)
        {
            Intent newAct = new Intent();
            newAct.setClass(mAct, PasscodeActivity.class);
            newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mAct.startActivity(newAct);
            PasscodeActivity.sbPasscode = true;
            sScreenOFF = false;
        }
    }

    @Override
    protected synchronized void onPause()
    {
        super.onPause();

        sCount--;
        sDraw = false;

        // isScreenOn tells a pause caused by the screen turning off apart from one caused by
        // moving to another screen.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        if(!isScreenOn)
        {
            sScreenOFF = true;
        }

    }

    @Override
    protected synchronized void onStop()
    {
        // no activity of the app is showing any more
        if(!sDraw)
        {
            NCSControl control = NCSControl.getInstance();
            if(control.isBCMConnected())
            {
                NCSControl.sbReConnect = false;
                control.disconnectDevice();
            }
        }
        super.onStop();

    }

    protected void OnDestroy()
    {
        super.onDestroy();


    }

    public static boolean isTablet()
    {
        // Until onCreate has measured the screen, sScreenInches is 0, so this returns false.
        if (sScreenInches > 5.50) {
            return true;
        }
        else return false;
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();
        // These flags keep the screen on and show the screen over the lock screen.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    protected void showPowerOffDialog()
    {
        mPowerDialog = showCustomDialog(R.layout.dialog_power_off);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Bariol.ttf");
        TextView txtMessage = mPowerDialog.findViewById(R.id.tvMessage);
        txtMessage.setText("iN-Command will shut down. Are you sure?");
        txtMessage.setTypeface(font);

        TextView txtunpair = mPowerDialog.findViewById(R.id.txtUnPair);
        txtunpair.setTypeface(font);
        // The unpair box starts from the stored setting; each click flips it and saves it at once.
        mbUnpair = BaseInfo.getUnpairState();
        Button btnUnpair = mPowerDialog.findViewById(R.id.btnUnPair);
        if(mbUnpair)
            btnUnpair.setBackgroundResource(R.drawable.passcode_rect_fill);
        else
            btnUnpair.setBackgroundResource(R.drawable.passcode_rect_empty);
        btnUnpair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mbUnpair = !mbUnpair;

                if(mbUnpair)
                    v.setBackgroundResource(R.drawable.passcode_rect_fill);
                else
                    v.setBackgroundResource(R.drawable.passcode_rect_empty);

                BaseInfo.setUnpairState(mbUnpair);
            }
        });

        Button btnYes = mPowerDialog.findViewById(R.id.btnYes);
        btnYes.setTypeface(font);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // If the controller is not connected or unpair is off, the app disconnects if
                // needed and ends the process. Otherwise the first press starts unpairing and sets
                // sbWaitClose, and a second press ends the process.
                mbUnpair = BaseInfo.getUnpairState();
                NCSControl ncs = NCSControl.getInstance();
                if(ncs.isBCMConnected() == false || mbUnpair == false)
                {
                    if(ncs.isBCMConnected()) ncs.disconnectDevice();
                    mAct.finish();
                    MainActivity.smAct.finish();
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                if(CommandReserve.sbWaitClose)
                {
                    mAct.finish();
                    MainActivity.smAct.finish();
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                if(mbUnpair)
                {
                    CommandReserve.sbWaitClose = true;
                    SysgptCommand command = SysgptCommand.getInstance();
                    command.UnpairDevice();
                }
            }
        });

        Button btnNo = mPowerDialog.findViewById(R.id.btnNo);
        btnNo.setTypeface(font);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                mPowerDialog.dismiss();
            }
        });

        mPowerDialog.show();
    }

    protected void showHome()
    {
        Intent newAct = new Intent();
        newAct.setClass(mAct, MainActivity.class);
        mAct.startActivity(newAct);
    }

    protected void showInfo()
    {
        Intent newAct = new Intent();
        newAct.setClass(mAct, InfoActivity.class);
        mAct.startActivity(newAct);
    }

    protected void showSetup()
    {
        Intent newAct = new Intent();
        newAct.setClass(mAct, MaintainActivity.class);
        mAct.startActivity(newAct);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    protected Dialog showCustomDialog(int bkResId)
    {
        // requestFeature has to come before setContentView, or Android rejects it. The dialog
        // cannot be cancelled, so only its own buttons close it.
        Dialog customDialog = new Dialog(this);
        Window window = customDialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(0x07000000));
        window.setGravity(Gravity.CENTER);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        View verifyView = LayoutInflater.from(this).inflate(bkResId, null);
        customDialog.setContentView(verifyView);
        customDialog.setCancelable(false);
        return customDialog;

    }

    protected void DeviceConnected(){}

    private NCSListener mNCSListener = new NCSListener() {

        @Override
        public void AddDevice(BluetoothDevice device, int rssi,
                              byte[] scanRecord)
        {
            String strAddress = device.getAddress();
            String strBcm = mNCS.getBCMAddress();

            // connect to the remembered device once its signal is strong enough
            if(strAddress.equals(strBcm) && rssi >= -82)
            {
                mNCS.scanBCM(false);
                mNCS.connectBCM(strAddress);
                mNCS.setBcmName(device.getName());

                sbConnecting = true;
            }

        }

        @Override
        public void sendFloorPlanNew(int nClient)
        {


        }

        @Override
        public void sendFloorPlan(int nClient)
        {


        }

        @Override
        public void sendFloorPlanGUID(int nClient)
        {


        }

        @Override
        public void DeviceDisConnected() {
            // A disconnect clears the connecting flag and stops the BLE service.
            sbConnecting = false;
            mNCS.stopBLEService();
        }

        @Override
        public void DeviceConnected() {

            sbConnecting = false;
            // Once connected, the controller's name is requested.
            mNCS.getBcmName();

        }
    };

    /**
     * These are empty hooks that subclasses may override.
     */
    public void updateDisconnectState(){}

    public void NCSConnected(){}

    public void updateNCSVersion(String strVersion){}

    public void updateBCMVersion(String strVersion){}

    public void updateMotor(byte byState){}

}
