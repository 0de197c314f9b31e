/*
 * Shows nearby controllers found by a Bluetooth scan and lets the user pick one. Scanning runs
 * only while the screen is resumed, and this screen's own listener fills the list with devices
 * whose names match known controller names. Picking a device stores its address, drops the current
 * connection, sets the reconnect flag and closes the screen. The reconnect then goes through the
 * remembered address that BaseActivity's listener matches.
 */
package com.melvinex.ncs50app;

import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinex.adapter.BcmAdapter;
import com.melvinex.bt.NCSControl;
import com.melvinex.bt.NCSListener;

public class BcmListActivity extends BaseActivity {


    private BcmAdapter mAdapter;

    private ListView mlstBcm;

    private boolean mbShortExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bcmlist);

        mlstBcm = findViewById(R.id.listBcm);
        // The scan started by the base screen is stopped here; onResume starts a fresh one.
        mNCS.setListener(mListener);
        mAdapter = new BcmAdapter(this);
        mlstBcm.setAdapter(mAdapter);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Bariol.ttf");
        TextView txt = findViewById(R.id.txtSelectDevice);
        txt.setTypeface(font);

        mlstBcm.setSelected(true);
        mlstBcm.setSelection(0);

        mNCS.scanBCM(false);

        mlstBcm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mbShortExit = true;

                // remember the chosen device and reconnect to it
                BluetoothDevice device = mAdapter.getDevice(position);
                mNCS.setBcmDevice(device.getAddress());
                mAdapter.notifyDataSetChanged();
                mNCS.disconnectDevice();
                // The reconnect flag is set after disconnecting, so the connection is rebuilt to
                // the newly stored address.
                NCSControl.sbReConnect = true;
                mAct.finish();
            }
        });

    }

    @Override
    public synchronized void onResume()
    {
        super.onResume();
        // super.onResume installs the base listener, so this one has to be set afterwards for scan
        // results to reach the list.
        mNCS.setListener(mListener);
        mNCS.scanBCM(true);
    }

    @Override
    protected synchronized void onPause()
    {
        super.onPause();
        mNCS.scanBCM(false);
    }

    @Override
    public void onStop()
    {
        super.onStop();

    }


    private NCSListener mListener = new NCSListener() {

        @Override
        public void sendFloorPlanNew(int nClient) {


        }

        @Override
        public void sendFloorPlan(int nClient) {


        }

        @Override
        public void sendFloorPlanGUID(int nClient) {


        }

        @Override
        public void DeviceDisConnected() {


        }

        @Override
        public void DeviceConnected() {


        }

        @Override
        public void AddDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Unnamed devices are skipped, and a name must contain one of the four known
            // substrings to be listed.
            if(device.getName() == null) return;

            String strDeviceName = device.getName();
            if(strDeviceName.contains("SYSGPT") || strDeviceName.contains("BCM") || strDeviceName.contains("JENSENBCM") || strDeviceName.contains("NCS50DC"))
            {
                mAdapter.addDevice(device, rssi);
                mAdapter.notifyDataSetChanged();
            }
        }
    };
}
