package com.melvinex.bt;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi, used to join the display controller's own network for its firmware update.
 */
public class WifiAdmin {
	private WifiManager mWifiManager;

	public WifiAdmin(Context context){
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
	public void openWifi(){
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
	}
	public WifiInfo getInfo(){
		return mWifiManager.getConnectionInfo();
	}
	/**
	 * Returns the configured network of that SSID, or null.
	 */
	public WifiConfiguration IsExists(String strSSID){
		List<WifiConfiguration> lstConfig = mWifiManager.getConfiguredNetworks();
		if (lstConfig != null){
			for (WifiConfiguration config : lstConfig){
				if (("\"" + strSSID + "\"").equals(config.SSID))
					return config;
			}
		}
		return null;
	}
	/**
	 * Type 3 is a WPA network with the given password.
	 */
	public WifiConfiguration CreateWifiInfo(String strSSID, String strPassword, int nType){
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + strSSID + "\"";
		if (nType == 3){
			config.preSharedKey = "\"" + strPassword + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}
	/**
	 * Adds the network and joins it.
	 */
	public void addNetwork(WifiConfiguration config){
		int nNetworkId = mWifiManager.addNetwork(config);
		mWifiManager.enableNetwork(nNetworkId, true);
	}
	public void enableNetwork(int nNetworkId, boolean bDisableOthers){
		mWifiManager.enableNetwork(nNetworkId, bDisableOthers);
	}
}
