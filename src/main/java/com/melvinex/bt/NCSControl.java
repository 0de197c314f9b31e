/*
 * Singleton that connects the app to the BLE layer. init registers a BLEListener with BLEControl,
 * starts a BLECommandThread for queued writes and restores the last board controller address from
 * SharedPreferences. BLE events come back through the anonymous listener, which updates the
 * connected flag, forwards to the NCSListener given to setListener and, on connect, sends a
 * connection key through SysgptCommand. Notifications are parsed by the CommandReserve on the UI
 * thread. writeData queues bytes on the command thread, and writeData2 writes straight to the BLE
 * service. init must succeed and setReserve must be called before writes or notifications arrive,
 * since those paths use the fields without null checks.
 */
package com.melvinex.bt;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.TextView;

import com.melvinex.function.BaseInfo;
import com.melvinex.function.DialogManager;

public class NCSControl extends ConnectControl {
	/**
	 * Static and shared by all callers; while true, a disconnect with a known address starts a new
	 * scan, so set it false before a deliberate disconnect to avoid an automatic rescan.
	 */
	public static boolean			sbReConnect = true;
	/**
	 * BCM_CONTROL names the private preferences file, and BCM_ADDRESS is the key that setBcmDevice
	 * writes and loadSetting reads.
	 */
	public static final String		BCM_CONTROL = "BcmControl";
	public static final String		BCM_ADDRESS = "BcmAddress";

	private static NCSControl		sThis;
	private Activity				mAct;					//activity context
	private BLEControl				mBLEControl;			//BLE control
	private NCSListener				mDCListener;			//NCS事件listener
	private String					mstrBcmName;			//Board Controller Name
	private String					mstrBcmAddress;			//BLE連接的BCM Address
	private boolean					mbBcmConnected;			//Board Controller Connected State
	private BLECommandThread		mCommandThread;
	private CommandReserve			mReserve;				//回傳封包解析類別
	
	/**
	 * Registered with BLEControl in init; it receives every scan, connection and notification
	 * event.
	 */
	private BLEListener mBLEListener = new BLEListener(){
		@Override
		public void AddDevice(BluetoothDevice device,int rssi, byte[] scanRecord) {
			if (mDCListener != null){
				mDCListener.AddDevice(device, rssi, scanRecord);
			}
		}

		@Override
		public void DeviceDisConnected() {
			// Cleared before the NCSListener is told, so isBCMConnected already returns false
			// inside that callback.
			mbBcmConnected = false;
			DialogManager dialog = DialogManager.getInstance();
			dialog.closeWaitDialog();
			if (mDCListener != null){
				mDCListener.DeviceDisConnected();
			}	
			if (sbReConnect){
				//重連
				String address = getBCMAddress();
				// A null or empty address means no board was ever saved or loaded, so no dialog is
				// shown and no scan is started; scan results then reach mDCListener through
				// AddDevice.
				if (address != null && !address.equals("")){
					//有連接過DC
					dialog.showConnectDialog();
					scanBCM(true);
				}
			}
		}

		@Override
		public void DeviceConnected() {
			mbBcmConnected = true;
			SysgptCommand command = SysgptCommand.getInstance();
			try{
				// Blocks the callback's thread for one second before the key is queued; an
				// interruption is ignored and the key is still sent.
				Thread.sleep(1000);
			}
			catch(Exception e){}
				//隨機產生亂碼
				String strKey = BaseInfo.readConnectionKey();
				// Only an empty string counts as no stored key. Then a new key is generated, kept as
				// temporary until the connection succeeds and sent with requestConnectCode;
				// otherwise the stored key goes out with sendRemoteConnectionKey.
				if ("".equals(strKey)){
					strKey = BaseInfo.getNewConnectionKey();
					BaseInfo.writeTempConnectionKey(strKey);
					command.requestConnectCode(strKey);
					Log.d("Command","request ConnectCode");
				}
				else{
					command.sendRemoteConnectionKey(strKey);	
					Log.d("Command","send Remote ConnectCode");
				}
		}

		
		@Override
		public void ServiceDiscovered() {
		}
		
		@Override
		public void Notification(final byte[] byNotify) {
			// Parsing is moved to the UI thread, so mAct and mReserve must both be set before
			// notifications arrive. Each Runnable parses its own frame.
			mAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mReserve.parseNotification(byNotify);
				}
			});
		}
	};
	
	private NCSControl(){}
	
	public static NCSControl getInstance(){
		if (sThis == null)
			sThis = new NCSControl();
		return sThis;
	}
	public void setActivity(Activity act){
		mAct = act;
	}
	/**
	 * Returns false when act is null or BLEControl.init fails; then no command thread is started
	 * and no saved address is loaded. Each successful call starts a new BLECommandThread and
	 * replaces mCommandThread.
	 */
	public boolean init(Activity act){
		boolean bResult = false;
		if (act != null){
			mAct = act;
			mBLEControl = BLEControl.getInstance();
			mBLEControl.setActivity(mAct);
			mBLEControl.setListener(mBLEListener);
			if (mBLEControl.init(mAct)){
				bResult = true;
				mCommandThread = new BLECommandThread(mBLEControl);
				mCommandThread.start();
				loadSetting();
			}
		}
		return bResult;
	}
	public void setDebug(TextView txtIn){
		mBLEControl.setDebug(txtIn);
	}
	/**
	 * @param reserve : 設定回傳封包解析
	 */
	public void setReserve(CommandReserve reserve){
		mReserve = reserve;
	}
	private void loadSetting(){
    	SharedPreferences setting = mAct.getSharedPreferences(BCM_CONTROL, Context.MODE_PRIVATE);
    	String strbcm = setting.getString(BCM_ADDRESS, "");
    	// An empty stored value leaves mstrBcmAddress as it was, null on first start, so
    	// getBCMAddress can return null rather than "".
    	if (!"".equals(strbcm))
    		mstrBcmAddress = strbcm;
	}
	public boolean isBCMConnected(){
		return mbBcmConnected;
	}
	/**
	 * Returns false if either address is null; otherwise it is a case-sensitive string match.
	 */
	public boolean isConnectDevice(String strAddress){
		if (strAddress != null && mstrBcmAddress != null)
			return strAddress.equals(mstrBcmAddress);
		return false;
	}
	public void disconnectDevice(){
		// The flag is cleared here only when DisconnectDevice reports success; the
		// DeviceDisConnected callback also clears it.
		if (mBLEControl.DisconnectDevice()){
			mbBcmConnected = false;
		}
	}
	public void setBcmName(String strName){
		mstrBcmName = strName;
	}
	public void setBcmDevice(String strAddress){
    	SharedPreferences settings= mAct.getSharedPreferences(BCM_CONTROL, Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit = settings.edit();
    	edit.putString(BCM_ADDRESS, strAddress);
    	// commit writes synchronously, so the address is on disk before the cached copy changes.
    	edit.commit();
    	mstrBcmAddress = strAddress;		
	}
	public String getBcmName(){
		return mstrBcmName;
	}
	public String getBCMAddress(){
		return mstrBcmAddress;
	}
	public void setListener(NCSListener listener){
		mDCListener = listener;
	}
	public boolean IsSupportBLE(){
		return mBLEControl.IsSupportBLE();
	}
	public void EnableBT(){
		mBLEControl.Enable();
	}
	public void scanBCM(boolean bEnable){
		mBLEControl.scanLeDevice(bEnable);
	}
	public void connectBCM(String strAddress){
		mBLEControl.connectDevice(strAddress);
	}
	public void stopBLEService(){
		mBLEControl.stopBLEService();
	}
	public boolean isBTEnable(){
		return mBLEControl.isBTEnable();
	}
	
	@Override
	public synchronized void writeData(byte[] byData) {
		// Bytes are queued on the BLECommandThread instead of written here; writeData and
		// writeData2 are synchronized on this instance.
		mCommandThread.addCommand(byData);
	}
	@Override
	public synchronized void writeData2(byte[] byData) {
		BLEService service = mBLEControl.getService();
		// With no service the bytes are dropped without any error.
		if (service != null){
			service.writeCharacteristic2(byData);
		}
	}
}
