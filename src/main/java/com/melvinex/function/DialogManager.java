/*
 * Keeps one lazily created instance that builds and shows the app's modal dialogs on
 * BaseActivity.sAct. These are a connect prompt, two wait messages, a generic alert, a low-battery
 * warning, a motor over-current warning and an unsupported-machine notice. Each kind lives in its
 * own field: a show method does nothing while that field is set, and the matching close method
 * dismisses the dialog and clears the field so the next show builds a fresh one. The battery and
 * motor warnings come from getAlertDialog and replace its dismiss listener so that dismissing
 * first sends SysgptCommand.OverCurrentPowerOff. Dismissing the connect prompt stops the BCM scan
 * through NCSControl.
 */
package com.melvinex.function;

import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melvinex.bt.NCSControl;
import com.melvinex.bt.SysgptCommand;
import com.melvinex.ncs50app.BaseActivity;
import com.melvinex.ncs50app.R;

public class DialogManager {

    /**
     * getInstance checks and sets this field without any locking.
     */
    private static DialogManager sThis;
    /**
     * Each dialog field is null while that dialog is closed; the show methods test it so repeated
     * calls do not stack duplicate dialogs.
     */
    private Dialog mDialogConnect;
    private Dialog mWaitDialog;
    private Dialog mAlertDialog;
    private Dialog mLowPowerDialog;
    private Dialog mMotorDialog;
    private Dialog mSupportDialog;
    private Dialog mWaitMenuDialog;

    /**
     * Motor code chosen in showMotorWarningDialog and read by that dialog's dismiss listener when
     * the button is clicked.
     */
    private int mReturnMotor;

    private Handler mhandler;

    // restarts the BCM scan and reschedules itself every second
    private Runnable reConnect = new Runnable() {
        @Override
        public void run() {
            NCSControl bt = NCSControl.getInstance();
            bt.scanBCM(false);
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            bt.scanBCM(true);
            mhandler.postDelayed(reConnect, 1000);
        }
    };

    public static DialogManager getInstance(){
        if (sThis == null) {
            sThis = new DialogManager();
        }
        return sThis;
    }

    public void showConnectDialog() {
        if (mDialogConnect == null) {
            // Every dialog is bound to BaseActivity.sAct, which must be set and still running when
            // a show method is called.
            mDialogConnect = new Dialog(BaseActivity.sAct, R.style.MyDialog);
            final Window window = mDialogConnect.getWindow();
            window.setGravity(Gravity.CENTER);
            // requestFeature has to come before setContentView; Android throws if the content is
            // already set.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            final View verifyView = LayoutInflater.from(BaseActivity.sAct).inflate(R.layout.dialog_connect_dc, null);
            TextView view = verifyView.findViewById(R.id.tvTitle);
            Button btnDismiss = verifyView.findViewById(R.id.btnDismiss);
            btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the field as well as dismissing, so a later showConnectDialog builds
                    // a new dialog, then stops the BCM scan.
                    mDialogConnect.dismiss();
                    mDialogConnect = null;
                    NCSControl bt = NCSControl.getInstance();
                    bt.scanBCM(false);
                }
            });
            mDialogConnect.setContentView(verifyView);
            // Touching outside the dialog does not close it.
            mDialogConnect.setCanceledOnTouchOutside(false);
            mDialogConnect.show();
        }
    }

    /**
     * Synchronized on this instance; with no dialog open it only leaves the field null.
     */
    public synchronized void closeConnectDialog() {
        if (mDialogConnect != null) {
            if (mDialogConnect.isShowing()) {
                mDialogConnect.dismiss();
            }
        }
        mDialogConnect = null;
    }

    public void showWaitDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = new Dialog(BaseActivity.sAct, R.style.MyDialog);
            Window window = mWaitDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.requestFeature(Window.FEATURE_NO_TITLE);

            View verifyView = LayoutInflater.from(BaseActivity.sAct).inflate(R.layout.dialog_wait, null);
            TextView txt = verifyView.findViewById(R.id.txtMesssageTitle);
            // Same layout as showWaitSendDialog; only this message string and the field differ.
            txt.setText(R.string.wait_permose);
            mWaitDialog.setContentView(verifyView);
            mWaitDialog.setCanceledOnTouchOutside(false);
            mWaitDialog.show();
        }
    }

    public void closeWaitDialog() {
        if (mWaitDialog != null) {
            if (mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
        }
        mWaitDialog = null;
    }

    /**
     * Pairs with closeWaitMenuDialog, not closeWaitDialog, because it uses the separate
     * mWaitMenuDialog field.
     */
    public void showWaitSendDialog() {
        if (mWaitMenuDialog == null) {
            mWaitMenuDialog = new Dialog(BaseActivity.sAct, R.style.MyDialog);
            Window window = mWaitMenuDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.requestFeature(Window.FEATURE_NO_TITLE);

            View verifyView = LayoutInflater.from(BaseActivity.sAct).inflate(R.layout.dialog_wait, null);
            TextView txt = verifyView.findViewById(R.id.txtMesssageTitle);
            txt.setText(R.string.wait_menu);
            mWaitMenuDialog.setContentView(verifyView);
            mWaitMenuDialog.setCanceledOnTouchOutside(false);
            mWaitMenuDialog.show();
        }
    }

    public void closeWaitMenuDialog() {
        if (mWaitMenuDialog != null) {
            if (mWaitMenuDialog.isShowing()) {
                mWaitMenuDialog.dismiss();
            }
        }
        mWaitMenuDialog = null;
    }


    /**
     * Resolves the string resource against BaseActivity.sAct and delegates to the String overload.
     */
    public Dialog getAlertDialog(int nMsgID, boolean bWarning) {
        String strMsg = BaseActivity.sAct.getResources().getString(nMsgID);
        return getAlertDialog(strMsg, bWarning);
    }

    /**
     * Builds the dialog but neither shows nor stores it, so the caller owns it. Its default
     * dismiss listener calls closeAlertDialog, which acts on mAlertDialog rather than this dialog,
     * so callers that keep it in another field replace that listener, as the battery and motor
     * warnings do.
     */
    public Dialog getAlertDialog(String strMsg, boolean bWarning) {
        Dialog dialog = new Dialog(BaseActivity.sAct, R.style.MyDialog);
        final Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.requestFeature(Window.FEATURE_NO_TITLE);

        View verifyView = LayoutInflater.from(BaseActivity.sAct).inflate(R.layout.dialog_alert, null);
        TextView txtWarning = verifyView.findViewById(R.id.txtAlertWarning);
        // INVISIBLE rather than GONE keeps the warning text's space in the layout, so the rest
        // does not shift.
        txtWarning.setVisibility(bWarning ? (View.VISIBLE) : (View.INVISIBLE));
        TextView txt = verifyView.findViewById(R.id.txtAlertTitle);
        txt.setText(strMsg);
        Button btnDismiss = verifyView.findViewById(R.id.btnDismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAlertDialog();
            }
        });
        dialog.setContentView(verifyView);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * If an alert is already open, this call is dropped and its message is never shown.
     */
    public void showAlertDialog(String strmsg, boolean bWarning) {
        if (mAlertDialog == null) {
            mAlertDialog = new Dialog(BaseActivity.sAct, R.style.MyDialog);
            Window window = mAlertDialog.getWindow();
            window.setGravity(Gravity.CENTER);
            window.requestFeature(Window.FEATURE_NO_TITLE);

            View verifyView = LayoutInflater.from(BaseActivity.sAct).inflate(R.layout.dialog_alert, null);
            TextView txtWarning = verifyView.findViewById(R.id.txtAlertWarning);
            txtWarning.setVisibility(bWarning ? (View.VISIBLE) : (View.INVISIBLE));
            TextView txt = verifyView.findViewById(R.id.txtAlertTitle);
            txt.setText(strmsg);
            Button btnDismiss = verifyView.findViewById(R.id.btnDismiss);
            btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAlertDialog();
                }
            });
            mAlertDialog.setContentView(verifyView);
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.show();
        }
    }

    public void closeAlertDialog() {
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
        }
        mAlertDialog = null;
    }

    public void showPowerWarningDialog() {
        if (mLowPowerDialog == null) {
            mLowPowerDialog = getAlertDialog(R.string.BatteryVoltageTooLow, true);
            // findViewById on the dialog finds the button because getAlertDialog has already set
            // the content view.
            Button btnDismiss = mLowPowerDialog.findViewById(R.id.btnDismiss);
            btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLowPowerDialog != null) {
                        if (mLowPowerDialog.isShowing()) {
                            SysgptCommand cmd = SysgptCommand.getInstance();
                            // Sends code 8 to the device before dismissing;
                            // closePowerWarningDialog dismisses without sending anything.
                            cmd.OverCurrentPowerOff((byte) 8);
                            mLowPowerDialog.dismiss();
                            mLowPowerDialog = null;
                        }
                    }
                }
            });
            mLowPowerDialog.show();
        }
    }

    /**
     * Dismisses without notifying the device, unlike the dialog's own button.
     */
    public void closePowerWarningDialog() {
        if (mLowPowerDialog != null) {
            mLowPowerDialog.dismiss();
            mLowPowerDialog = null;
        }
    }


    /**
     * Shows the over-current warning for the motor reported by the device.
     *
     * @param byID motor id reported by the device
     */
    public void showMotorWarningDialog(byte byID) {
        // Device motor numbers 0 and 1 are awnings, and 3 to 7 are slides. Any other value leaves
        // nID at 0, which is Function.ID_UNKNOWN.
        int nID = 0;
        // The switch runs even when a motor dialog is already open, but its result then goes
        // unused because the block below is skipped.
        switch (byID) {
            case SysgptCommand.Awning1:
                nID = Function.ID_AWNING1;
                break;
            case SysgptCommand.Awning2:
                nID = Function.ID_AWNING2;
                break;
            case SysgptCommand.ElectricSlide1:
                nID = Function.ID_ELECTRIC_SLIDE1;
                break;
            case SysgptCommand.Slide2:
                nID = Function.ID_SLIDE2;
                break;
            case SysgptCommand.Slide3:
                nID = Function.ID_SLIDE3;
                break;
            case SysgptCommand.Slide4:
                nID = Function.ID_SLIDE4;
                break;
            case SysgptCommand.Slide5:
                nID = Function.ID_SLIDE5;
                break;
            default:
                break;
        }
        // Only one motor warning shows at a time; a report for another motor while one is open is
        // ignored until it is dismissed.
        if (mMotorDialog == null) {
            FunctionSetting set = FunctionSetting.getInstance();
            // Reads the name from FunctionSetting's in-memory list; getFunction does not load from
            // preferences itself.
            Function fun = set.getFunction(nID);
            if (nID == Function.ID_AWNING1 || nID == Function.ID_AWNING2) {
                // 1 for an awning, 2 for any other motor. This value goes back through
                // OverCurrentPowerOff when the user dismisses.
                mReturnMotor = 1;
            } else {
                mReturnMotor = 2;
            }

            String funName = fun.getName();
            // Example: a function named "Motor6" gives the two-line message "Motor6" then "Over
            // Max.Current Limit.".
            String strMsg = String.format("%s\nOver Max.Current Limit.", funName);

            mMotorDialog = getAlertDialog(strMsg, true);
            Button btnDismiss = mMotorDialog.findViewById(R.id.btnDismiss);
            btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMotorDialog != null) {
                        if (mMotorDialog.isShowing()) {
                            SysgptCommand cmd = SysgptCommand.getInstance();
                            // Sends the 1 or 2 chosen above, then dismisses and clears the field
                            // so a later warning can open.
                            cmd.OverCurrentPowerOff((byte) mReturnMotor);
                            mMotorDialog.dismiss();
                            mMotorDialog = null;
                        }
                    }
                }
            });
            mMotorDialog.show();
        }
    }

    /**
     * Dismisses without sending OverCurrentPowerOff.
     */
    public void closeMotorWarningDialog() {
        if (mMotorDialog != null) {
            mMotorDialog.dismiss();
            mMotorDialog = null;
        }
    }

    /**
     * Shows that this machine is not supported and ends the app on dismiss.
     */
    public void showSupportDialog() {
        if (mSupportDialog == null) {
            // Built with the warning label hidden.
            mSupportDialog = getAlertDialog(R.string.NotSupport, false);

            Button btnDismiss = mSupportDialog.findViewById(R.id.btnDismiss);
            btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSupportDialog != null) {
                        if (mSupportDialog.isShowing()) {
                            BaseActivity.sAct.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            mSupportDialog.dismiss();
                            mSupportDialog = null;
                        }
                    }
                }
            });
            mSupportDialog.show();
        }
    }
	
	
}
