/*
 * Lists nearby Bluetooth devices in a list view, each row showing the device name and a signal
 * strength value. The adapter keeps two parallel lists, one of devices and one of RSSI readings;
 * addDevice grows both together and getView reads both at the same position. Rows are colored by
 * asking the shared NCSControl instance whether each device's address is the connected one.
 */
package com.melvinex.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvinex.bt.NCSControl;
import com.melvinex.ncs50app.R;

import java.util.ArrayList;

public class BcmAdapter extends BaseAdapter {
	
	/**
	 * mlstDevice and mlstRssi stay parallel, so index k in one matches index k in the other; this
	 * holds because addDevice appends to both lists or to neither.
	 */
	private ArrayList<BluetoothDevice> mlstDevice;
	private ArrayList<Integer>         mlstRssi;
	private LayoutInflater             mInflater;
	private Typeface                    mfont;
	

	public BcmAdapter(Activity act) {
        		
		      mInflater = act.getLayoutInflater();
              mlstDevice = new ArrayList<BluetoothDevice>();
              mlstRssi   = new ArrayList<Integer>();
              
              // The font is loaded from assets once per adapter and reused for every row in
              // getView.
              mfont = Typeface.createFromAsset(act.getAssets(),"fonts/Bariol.ttf");
                            
	}
	
	public void addDevice(BluetoothDevice device,int nRssi) {
		
		    //add the device with its rssi only if its address is not listed yet.
		    int nIndex = -1;
		    // Devices are matched by getAddress, so a later scan result for a known address is
		    // dropped and that row keeps its first RSSI reading.
		    for( int k = 0 ; k < mlstDevice.size() ; k++ ) {
		    	    if( mlstDevice.get(k).getAddress().equals(device.getAddress()) ) {
		    	    	  nIndex = k;
		    	    	  break;
		    	    }
		    }
		    
            if( nIndex == -1 ) {
                mlstDevice.add(device);
                mlstRssi.add(nRssi);
            }
	 
	}
	
	
	public BluetoothDevice getDevice(int nPos) {
		return mlstDevice.get( nPos );
	}
		
	@Override
	public int getCount() {
		return mlstDevice.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mlstDevice.get(position);
	}
	  
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
    }
	  
	@Override
	public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        final BluetoothDevice device = mlstDevice.get( position );
        int nRssi = mlstRssi.get( position );
        // A recycled row reuses the ViewHolder stored in its tag, which skips inflating the layout
        // and calling findViewById again.
        if (view != null) {
			viewHolder = (ViewHolder) view.getTag();
		} else {

			view = mInflater.inflate(R.layout.list_bcm, null);
			viewHolder = new ViewHolder();
			viewHolder.txtName = view
					.findViewById(R.id.txtDeviceName);
			viewHolder.txtRSSI = view.findViewById(R.id.txtRssi);
			view.setTag(viewHolder);
		}

		String strDeviceName = device.getName();
		viewHolder.txtName.setTypeface(mfont);
		viewHolder.txtName.setText(strDeviceName);
		viewHolder.txtRSSI.setText(String.valueOf(nRssi));
				
		final NCSControl ncs = NCSControl.getInstance();	
		// The connected device is drawn in yellow, the others in white.
		if( ncs.isConnectDevice(device.getAddress()) ) {
			viewHolder.txtName.setTextColor(Color.YELLOW);
			viewHolder.txtRSSI.setTextColor(Color.YELLOW);			
		} else {
			viewHolder.txtName.setTextColor(Color.WHITE);
			viewHolder.txtRSSI.setTextColor(Color.WHITE);
		}
		
		return view;

	}
	
	static class ViewHolder {
		TextView txtName;
		TextView txtRSSI;
	}

}
