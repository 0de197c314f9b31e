/*
 * Builds the main control list, where each supported function becomes a row that is either an
 * On/Off toggle (for the light group ID) or a pair of In/Out buttons that drive a motor while
 * held. Pressing a motor button calls MotorMove, which sends TriggerMotorActivity and posts
 * runMotor to resend it every 700 ms. Releasing calls MotorStop, which cancels that repeat, waits
 * until 200 ms have passed since the last trigger, and then sends StopMotorActivity. The static
 * flags sbMotorStart and sbMotorRunning and the static sState array are shared by every instance
 * of the adapter. isDisable also reads the travel lock and low battery flags from
 * MainSysgptCommandListener, and setFunction must run before the list is shown because getCount
 * reads the list it builds.
 */
package com.melvinex.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvinex.bt.SysgptCommand;
import com.melvinex.function.BaseInfo;
import com.melvinex.function.Function;
import com.melvinex.listener.MainSysgptCommandListener;
import com.melvinex.ncs50app.R;

import java.util.ArrayList;

public class FunctionAdapter extends BaseAdapter {

    private ArrayList<Function> mlstFunction;
    private Activity mAct;
    private SysgptCommand mCommand;
    private LayoutInflater mInflater;
    private int mMotorID;

    /**
     * sbMotorStart is true from MotorMove until MotorStop. Because it is static, a move on any row
     * blocks further moves until the running one is stopped.
     */
    public static boolean sbMotorStart = false;
    /**
     * isDisable reads this flag to grey out both motor buttons on every row.
     */
    public static boolean sbMotorRunning = false;

    private Handler mHandler;
    /**
     * Holds the time of the last trigger command; MotorStop waits until 200 ms after this time
     * before sending the stop.
     */
    private long mlStopTime;

    /**
     * sState is indexed by function ID, not by list position, and holds the last known switch
     * state. Any ID of 100 or more would throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] sState = new byte[100];
    /**
     * The motor and direction of the current move are kept so that runMotor can resend the same
     * command.
     */
    private byte mbyMotor;
    private byte mbyState;

    public FunctionAdapter(Activity act, SysgptCommand command) {
        mAct = act;
        mCommand = command;
        mInflater = act.getLayoutInflater();
        mHandler = new Handler();
        mlStopTime = 0;
    }

    public void setFunction(ArrayList<Function> lstFunction) {
        mlstFunction = new ArrayList<Function>();

        //only disply supported function :not support function's state is 0.
        for (int i = 0; i < lstFunction.size(); i++) {
            // Only references are copied, so a position in this adapter can differ from the same
            // function's position in lstFunction.
            if (lstFunction.get(i).getState() != Function.BUTTON_STATE_OFF)
                mlstFunction.add(lstFunction.get(i));
        }
    }

    @Override
    public int getCount() {
        return mlstFunction.size();
    }

    @Override
    public Object getItem(int position) {
        return mlstFunction.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Function fun = mlstFunction.get(position);

        ViewHolder viewHolder;
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();
        } else {
            view = mInflater.inflate(R.layout.list_main, null);
            Typeface tf = Typeface.createFromAsset(mAct.getAssets(), "fonts/Bariol.ttf");
            viewHolder = new ViewHolder();
            viewHolder.txtName = view.findViewById(R.id.txtfunctionname);
            viewHolder.btnFun = view.findViewById(R.id.btnfunction);
            viewHolder.llInOut = view.findViewById(R.id.llFunInOut);
            viewHolder.btnIn = view.findViewById(R.id.btnFunIn);
            viewHolder.btnOut = view.findViewById(R.id.btnFunOut);

            viewHolder.txtName.setTypeface(tf);
            viewHolder.btnFun.setTypeface(tf);
            viewHolder.btnIn.setTypeface(tf);
            viewHolder.btnOut.setTypeface(tf);

            view.setTag(viewHolder);
        }

        viewHolder.txtName.setText(fun.getName());
        // Each button's id is set to the row position so the listeners can find the row again
        // through v.getId(). It is set on every bind because a recycled row can move to a new
        // position.
        viewHolder.btnFun.setId(position);
        viewHolder.btnIn.setId(position);
        viewHolder.btnOut.setId(position);

        //for motor function
        if (isMotor(position) == true) {
            setMotorFunction(viewHolder, position);
        } else {
            setStandardFunction(viewHolder, position);
        }
        return view;
    }


    static class ViewHolder {
        TextView txtName;
        Button btnFun;
        LinearLayout llInOut;
        Button btnIn;
        Button btnOut;
    }


    private void setMotorFunction(ViewHolder holder, int nPos) {
        // Visibility is set both ways because a recycled row may have shown the other kind of
        // function before.
        holder.btnFun.setVisibility(View.GONE);
        holder.llInOut.setVisibility(View.VISIBLE);

        holder.btnIn.setText("In");
        holder.btnOut.setText("Out");


        holder.btnIn.setTag(nPos);
        holder.btnOut.setTag(nPos);

        //very low voltage and other motor is running,disable the motor of in and out.
        if (isDisable()) {//disable both 'In' and 'Out' button,depend on the travel lock and battery.
            holder.btnIn.setEnabled(false);
            holder.btnOut.setEnabled(false);

            holder.btnIn.setText("Disabled");
            holder.btnOut.setText("Disabled");

            holder.btnIn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.btnIn.setTextColor(Color.rgb(0, 68, 86));

            holder.btnOut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.btnOut.setTextColor(Color.rgb(0, 68, 86));

            holder.btnIn.setBackgroundResource(R.drawable.btnstyle_bk_disable);
            holder.btnOut.setBackgroundResource(R.drawable.btnstyle_bk_disable);

        } else {
            // The enabled state, text size, color and background are set again here because a
            // recycled row may still carry the disabled look.
            holder.btnIn.setEnabled(true);
            holder.btnOut.setEnabled(true);
            holder.btnIn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            holder.btnOut.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            holder.btnIn.setTextColor(Color.rgb(255, 255, 255));
            holder.btnOut.setTextColor(Color.rgb(255, 255, 255));

            holder.btnIn.setBackgroundResource(R.drawable.btnstyle_bk_black);
            holder.btnOut.setBackgroundResource(R.drawable.btnstyle_bk_black);
        }

        // Each bind attaches a new listener, which replaces the one left on a recycled button.
        holder.btnIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean bDeal = false;

                final int nPos = v.getId();

                switch (event.getAction()) {

                    // In sends direction 0. mMotorID records which row started the move so that a
                    // later release can be matched to it.
                    case MotionEvent.ACTION_DOWN: {
                        MotorMove(nPos, (byte) 0);
                        mMotorID = nPos;
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE: {

                        // A release on a different row returns true, which consumes the event
                        // without stopping the motor. Otherwise the method returns false, so the
                        // button still gets its normal touch handling.
                        if (mMotorID != nPos) {
                            bDeal = true;
                            break;
                        }
                        MotorStop(nPos);
                    }
                    break;
                }
                return bDeal;
            }
        });

        holder.btnOut.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean bDeal = false;
                final int nPos = v.getId();
                mMotorID = nPos;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Out sends direction 1.
                        MotorMove(nPos, (byte) 1);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:

                        if (mMotorID != nPos) {
                            bDeal = true;
                            break;
                        }

                        MotorStop(nPos);
                        break;
                }

                return bDeal;
            }
        });
    }


    private void setStandardFunction(ViewHolder holder, int nPos) {
        holder.btnFun.setVisibility(View.VISIBLE);
        holder.llInOut.setVisibility(View.GONE);

        Function fun = mlstFunction.get(nPos);
        int nID = fun.getID();

        holder.btnFun.setTag(nPos);
        //show the last known switch state of this function.
        int nState = sState[nID];

        // A state of 0x00 shows Off; any other value shows On.
        if (nState == 0x00) {
            holder.btnFun.setText("Off");
            holder.btnFun.setBackgroundResource(R.drawable.btnstyle_bk_black);
        } else {
            holder.btnFun.setText("On");
            holder.btnFun.setBackgroundResource(R.drawable.btnstyle_bk_blue);
        }

        holder.btnFun.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        int nPos = v.getId();
                        Function fun = mlstFunction.get(nPos);
                        int nID = fun.getID();
                        byte nState = sState[nID];

                        // Toggles the stored state: 0x01 sends 0x00, and any other value sends
                        // 0x01. For example, when sState[nID] is 0x01 the command sent is 0x00 and
                        // the button shows Off.
                        byte nLastState = 0x01;

                        if (nState == 0x01)
                            nLastState = 0x00;

                        // ToCommandID converts the function ID into the byte ID that the switch
                        // command uses.
                        byte nItemID = BaseInfo.ToCommandID(nID);
                        mCommand.setSwitchStatus(nItemID, nLastState);

                        // The button is redrawn from the value just sent, without waiting for any
                        // reply, and sState is not written here.
                        Button btnFun = (Button) v;
                        if (nLastState == 0x00) {
                            btnFun.setText("Off");
                            btnFun.setBackgroundResource(R.drawable.btnstyle_bk_black);
                        } else {
                            btnFun.setText("On");
                            btnFun.setBackgroundResource(R.drawable.btnstyle_bk_blue);
                        }
                    }
                }
        );
    }


    private boolean isMotor(int nPos) {
        Function fun = mlstFunction.get(nPos);
        int nID = fun.getID();

        //every function except ID 18 is driven as a motor.
        return nID != Function.ID_LIGHT_GROUP1;
    }


    /**
     * If any one of the three flags is set, both motor buttons on every motor row are disabled.
     */
    private boolean isDisable() {
        return MainSysgptCommandListener.sbTravelLock
                || MainSysgptCommandListener.sbLowBattery
                || sbMotorRunning;
    }


    private void MotorMove(int nPos, final byte byState) {

        // This guard means a repeated ACTION_DOWN, or a press on another motor button while a move
        // is active, sends nothing.
        if (sbMotorStart == true)
            return;

        sbMotorStart = true;
        Function fun = mlstFunction.get(nPos);

        final byte byMotor = BaseInfo.ToCommandID(fun.getID());
        mCommand.TriggerMotorActivity(byMotor, byState);
        mlStopTime = System.currentTimeMillis();
        mbyMotor = byMotor;
        mbyState = byState;
        // Resending every 700 ms keeps the motor moving while the button is held; runMotor stops
        // reposting once sbMotorStart is false.
        mHandler.postDelayed(runMotor, 700);

    }

    private void MotorStop(int nPos) {

        // A stop with no active move does nothing, so duplicate up, cancel or outside events send
        // only one stop command.
        if (sbMotorStart == false)
            return;

        sbMotorStart = false;
        // The pending repeat is removed before the stop is sent, so no trigger command can follow
        // the stop.
        mHandler.removeCallbacks(runMotor);
        Function fun = mlstFunction.get(nPos);
        final byte byMotor = BaseInfo.ToCommandID(fun.getID());

        // This loop busy-waits on the calling thread until 200 ms after the last trigger. For
        // example, a trigger at t=1000 followed by a release at t=1050 spins until t=1200, and
        // only then sends the stop.
        while (true) {

            if (System.currentTimeMillis() - mlStopTime >= 200)
                break;

            Thread.yield();
        }

        mCommand.StopMotorActivity(byMotor);
    }

    /**
     * Stops the motor of the row pressed last (mMotorID), for callers outside the touch handling.
     * It does nothing if no move is active.
     */
    public void ExtMotorStop() {
        MotorStop(mMotorID);
    }


    /**
     * runMotor reposts itself every 700 ms. Because it checks sbMotorStart first, a run that was
     * already dequeued when MotorStop ran sends nothing.
     */
    private final Runnable runMotor = new Runnable() {
        @Override
        public void run() {
            if (sbMotorStart == true) {
                mCommand.TriggerMotorActivity(mbyMotor, mbyState);
                mlStopTime = System.currentTimeMillis();
                mHandler.postDelayed(runMotor, 700);
            }
        }
    };

}
