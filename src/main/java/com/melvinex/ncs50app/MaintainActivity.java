/*
 * Runs a maintenance screen for a device reached through NCSControl. It shows the connected name
 * and two firmware versions, offers an update for each, and loads, edits or sends the stored menu.
 * On resume it either rescans for the last known device or, if already connected, asks for the DC
 * version; handling that reply asks for the BCM version, and each reply decides whether its update
 * button is enabled. A DC update puts the device in download mode, joins a Wi-Fi network named
 * after it, polls until connected and then sends the file over TCP. A BCM update checks the file
 * size and goes through a bootloader over the existing link. The update tasks report back through
 * the public progress, fail and finish methods, which close the shared dialog.
 */
package com.melvinex.ncs50app;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvinex.bt.CommandReserve;
import com.melvinex.bt.ConnectListener;
import com.melvinex.bt.NCSControl;
import com.melvinex.bt.SysgptCommand;
import com.melvinex.bt.WifiAdmin;
import com.melvinex.function.BaseInfo;
import com.melvinex.function.DialogManager;
import com.melvinex.function.Function;
import com.melvinex.function.FunctionSetting;
import com.melvinex.task.BcmUpdateTask;
import com.melvinex.task.DCUpdateTask;
import com.melvinex.task.TCPClientTask;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class MaintainActivity extends BaseActivity {

	/**
	 * Target DC version: updateNCSVersion enables the DC update only when the reported string
	 * sorts below this one.
	 */
	public final static String DC_FW_VERSION = "1.0.19";
	/**
	 * Target BCM version, compared the same way in updateBCMVersion.
	 */
	public final static String BCM_FW_VERSION = "1.0.09";
	/**
	 * Key passed to WifiAdmin.CreateWifiInfo when no saved network matches the device name. It is
	 * public and mutable, so other classes can change it before a DC update.
	 */
	public static String sPassword = "1234567890";

	private Button mbtnBcmSelect;
	private Button mbtnDCUpdate;
	private Button mbtnBcmUpdate;
	private Button mbtnDefaultLoad;
	private Button mbtnEdit;
	private Button mbtnDCLoad;
	private Button mbtnDCSet;
	private Button mbtnPasscode;
	private BcmUpdateTask mUpdateTask;
	private DCUpdateTask mDCUpdateTask;
	private TCPClientTask mTCPTask;
	private Button mbtnBCMStart;
	private Button mbtnWifiStart;
	private Button mbtnWifiCancel;
	private TextView mtxtTitle;
	private Handler mHandler;

	private Button mbtnBCMCancel;
	private ProgressBar mProgBar;
	/**
	 * One dialog is shared by both update flows, and the fail, finish and cancel paths set it back
	 * to null.
	 */
	private Dialog mUpdateDlg;
	/**
	 * Asset name picked by doDCUpdate or doBcmUpdate and later read by the update tasks and
	 * isBcmFilesize.
	 */
	private String mUpdateFileName;
	private WifiAdmin mWifi;
	/**
	 * Re-posts itself every second until the current Wi-Fi SSID contains the saved device name and
	 * the link reaches COMPLETED. A null WifiInfo just means another poll. The cancel button
	 * removes it from mHandler.
	 */
	private Runnable mWifiProgress = new Runnable() {
		public void run() {
			WifiInfo info = mWifi.getInfo();
			String strDeviceName = BaseInfo.readDeviceName();
			if (info != null && info.getSSID().contains(strDeviceName) && info.getSupplicantState() == SupplicantState.COMPLETED) {
				mbtnWifiStart.setEnabled(true);
				mbtnWifiStart.setBackgroundResource(R.drawable.btnstyle_bk_green);
				mtxtTitle.setText("WIFI is connected");
			} else
				mHandler.postDelayed(mWifiProgress, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = this;
		mNCS = NCSControl.getInstance();

		SysgptCommand command = SysgptCommand.getInstance();

		// The layout must be set before setFontType and setButton, since both look up views in it.
		setContentView(R.layout.activity_maintain);

		setFontType();

		// The command singleton and NCSControl are wired together here, before any button can send
		// a command.
		command.setControl(mNCS);
		CommandReserve reserve = CommandReserve.getInstance();
		mNCS.setReserve(reserve);

		setMenuButton();
		setButton();

		mWifi = new WifiAdmin(this);
	}


	void setFontType() {
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Bariol.ttf");
		// Some of these IDs may be missing from the layout, so every lookup is null-checked and
		// missing views are skipped.
		int nTxtRes[] = { R.id.txtConnected, R.id.txtBcmDevice, R.id.txtdcfirmVersion, R.id.txtBcmVersion, R.id.txtEditMenu, R.id.txtDCMenu, R.id.txtDefaultMenu, R.id.txtSetMenu, R.id.txtSetPasscode };
		for(int nTxtRe : nTxtRes) {
			TextView txt = findViewById(nTxtRe);
			if (txt != null) {
				txt.setTypeface(font);
			}
		}
		int nBtnRes[] = { R.id.btnBcmSelect, R.id.btndcUpdate, R.id.btnBcmUpdate, R.id.btnEditMenu, R.id.btnDefaultMenu, R.id.btnDCMenu, R.id.btnSetMenu, R.id.btnSetPasscode };
		for(int nBtnRe : nBtnRes) {
			Button btn = findViewById(nBtnRe);
			if (btn != null) {
				btn.setTypeface(font);
			}
		}
	}

	void setMenuButton() {
		ImageButton imgPower = findViewById(R.id.btnPower);
		imgPower.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAct.showPowerOffDialog();
			}
		});
		ImageButton imgMain = findViewById(R.id.btnHome);
		imgMain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mAct.finish();
			}
		});
		ImageButton imgInfo = findViewById(R.id.btnInfo);
		imgInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is finished first, and the info screen is then opened from it.
				mAct.finish();
				mAct.showInfo();
			}
		});
	}

	void setButton() {
		mbtnBcmSelect = findViewById(R.id.btnBcmSelect);
		mbtnBcmSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newAct = new Intent();
				newAct.setClass(MaintainActivity.this, BcmListActivity.class);
				// The result of these activities is not handled here; returning only triggers
				// onResume again, which refreshes the connection state.
				mAct.startActivityForResult(newAct, 0);
			}
		});
		mbtnDCUpdate = findViewById(R.id.btndcUpdate);
		mbtnDCUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until the dialog is cancelled, the update ends, or no asset is
				// found.
				v.setEnabled(false);
				doDCUpdate();
			}
		});

		mbtnBcmUpdate = findViewById(R.id.btnBcmUpdate);
		mbtnBcmUpdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doBcmUpdate();
			}
		});

		mbtnEdit = findViewById(R.id.btnEditMenu);
		mbtnEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newAct = new Intent();
				newAct.setClass(MaintainActivity.this, MenuListActivity.class);
				mAct.startActivityForResult(newAct, 0);
			}
		});

		mbtnDefaultLoad = findViewById(R.id.btnDefaultMenu);
		mbtnDefaultLoad.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				SysgptCommand command = SysgptCommand.getInstance();
				// The default and DC menu buttons differ only in the byte passed to requestMenu.
				command.requestMenu((byte)0x00);
			}
		});
		mbtnDCLoad = findViewById(R.id.btnDCMenu);
		mbtnDCLoad.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				SysgptCommand command = SysgptCommand.getInstance();
				command.requestMenu((byte)0x01);
			}
		});

		mbtnDCSet = findViewById(R.id.btnSetMenu);
		mbtnDCSet.setOnClickListener(new OnClickListener() {
			@Override public void onClick(final View v) {
				// These sleeps run on a thread of their own, so the screen stays live for the
				// 500 + 300·n ms that the menu takes to send, for example 3.5 s for 10 entries.
				v.setEnabled(false);
				new Thread(new Runnable() {
					@Override public void run() {
						SysgptCommand command = SysgptCommand.getInstance();
						// The menu is framed by startSendMenu(0x00) before the entries and
						// startSendMenu(0x01) after them. Each entry is renumbered to its list
						// position before it is sent.
						command.startSendMenu((byte)0x00);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							// An interrupted sleep is only logged, and sending carries on with a
							// shorter gap.
							e.printStackTrace();
						}
						FunctionSetting set = FunctionSetting.getInstance();
						ArrayList<Function> aryset = set.getSetting();
						for(int i = 0; i < aryset.size(); i++) {
							Function fun = aryset.get(i);
							// setOrder writes the position into the shared Function objects, so
							// the stored settings keep the new numbering after sending.
							fun.setOrder(i);
							command.sendMenuData(fun);
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						command.startSendMenu((byte)0x01);
						// Views may only be touched on the UI thread, so re-enabling is posted
						// back once the end marker is sent.
						mAct.runOnUiThread(new Runnable() {
							@Override public void run() {
								v.setEnabled(true);
							}
						});
					}
				}).start();
			}
		});

		mbtnPasscode = findViewById(R.id.btnSetPasscode);
		mbtnPasscode.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent newAct = new Intent();
				newAct.setClass(mAct, PasscodeActivity.class);
				newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Bundle bundle = new Bundle();
				bundle.putString("type", "change");
				newAct.putExtras(bundle);
				mAct.startActivity(newAct);

				// startActivity returns before PasscodeActivity is created, so the flag is already
				// set when that screen reads it.
				PasscodeActivity.sbPasscode = true;
			}
		});

	}

	/**
	 * A rescan starts only if an earlier connection left a non-empty address; without one, the
	 * screen stays unconnected and no dialog appears.
	 */
	@Override protected synchronized void onResume() {
		super.onResume();

		if ( ! mNCS.isBCMConnected() ) {
			// Reconnect to the last known device
			NCSControl.sbReConnect = true;
			String address = mNCS.getBCMAddress();
			if (address != null && !address.equals("")) {
				DialogManager dialog = DialogManager.getInstance();
				dialog.showConnectDialog();
				mNCS.scanBCM(true);
			}
		} else {
			// Already connected
			DialogManager dialog = DialogManager.getInstance();
			dialog.closeConnectDialog();
			NCSConnected();
		}
	}

	@Override protected synchronized  void onPause() {
		super.onPause();
		// The scan started in onResume is stopped while the screen is hidden, but a live
		// connection is kept.
		if ( ! mNCS.isBCMConnected() )
				mNCS.scanBCM(false);
	}
	
	@Override
	public void updateDisconnectState() {
		// The labels are reset to their bare prefixes, and both update buttons are greyed out
		// until versions arrive again.
		final String strBcm = "Connected:";
		TextView txtBcm = mAct.findViewById(R.id.txtConnected);
		txtBcm.setText(strBcm);
		
		final String strBcmDCFW = "DC Version: ";
		TextView txtBcmDCFW = mAct.findViewById(R.id.txtdcfirmVersion);
		txtBcmDCFW.setText(strBcmDCFW);
		mbtnDCUpdate.setBackgroundResource( R.drawable.btnstyle_bk_disable);
		mbtnDCUpdate.setEnabled(false);
		
		final String strBcmFW = "BCM Version: ";
		TextView txtBcmFW = mAct.findViewById(R.id.txtBcmVersion);
		txtBcmFW.setText(strBcmFW);
		mbtnBcmUpdate.setBackgroundResource( R.drawable.btnstyle_bk_disable);
		mbtnBcmUpdate.setEnabled(false);
	}
	@Override
	public void NCSConnected() {
		// The name label only changes when a name is known, but the name is saved in every case;
		// initWifi and mWifiProgress later match the Wi-Fi network against it.
		if (mNCS.getBcmName() != null) {
			// show connect title
			final String strBcm = String.format("Connected: %s", mNCS.getBcmName());
			TextView txtBcm = mAct.findViewById(R.id.txtConnected);
			txtBcm.setText(strBcm);
		}

		BaseInfo.writeDeviceName(mNCS.getBcmName());
				
		// Request NCS50 firmware version
		SysgptCommand command = SysgptCommand.getInstance();
		command.getNCSFirmwareVersion();

		
	}

	@Override
	public void updateNCSVersion(final String strVersion) {
		final String strBcmDCFW = String.format("DC Version: %s", strVersion);
		TextView txtBcmDCFW = mAct.findViewById(R.id.txtdcfirmVersion);
		txtBcmDCFW.setText(strBcmDCFW);
		// Plain string order is used. For example, a reported "1.0.18" sorts below "1.0.19", so
		// the button turns black and enabled, while an equal or higher string disables it.
		if (strVersion.compareTo(DC_FW_VERSION) < 0) {
			mbtnDCUpdate.setBackgroundResource( R.drawable.btnstyle_bk_black);
			mbtnDCUpdate.setEnabled(true);
		} else {
			mbtnDCUpdate.setBackgroundResource( R.drawable.btnstyle_bk_disable);
			mbtnDCUpdate.setEnabled(false);
		}

		// The BCM version is only requested after the DC reply is handled, so the two queries
		// never overlap.
		SysgptCommand command = SysgptCommand.getInstance();
		command.getFirmwareVersion();
	}
	
	@Override
	public void updateBCMVersion(final String strVersion) {
		final String strBcmFW = String.format("BCM Version: %s",strVersion);
		TextView txtBcmFW = mAct.findViewById(R.id.txtBcmVersion);
		txtBcmFW.setText(strBcmFW);
		if (strVersion.compareTo(BCM_FW_VERSION) < 0) {
			mbtnBcmUpdate.setBackgroundResource( R.drawable.btnstyle_bk_black);
			mbtnBcmUpdate.setEnabled(true);
		} else {
			mbtnBcmUpdate.setBackgroundResource( R.drawable.btnstyle_bk_disable);
			mbtnBcmUpdate.setEnabled(false);
		}
	}

	private void initWifi() {
		// Wi-Fi is switched on and the device is told to enter download mode before the network is
		// joined, so that the device's network can be found by its name.
		mWifi.openWifi();

		SysgptCommand command = SysgptCommand.getInstance();
		command.ToDCDownloadMode();

		String strDeviceName = BaseInfo.readDeviceName();

		// A saved network with the device name is reused. Otherwise a new one is built from the
		// name, sPassword and type 3 and then added.
		WifiConfiguration tempConfig = mWifi.IsExists(strDeviceName);
		if (tempConfig == null) {
			WifiConfiguration wificonfig = mWifi.CreateWifiInfo(strDeviceName, sPassword, 3);
			mWifi.addNetwork(wificonfig);
		} else {
			mWifi.enableNetwork(tempConfig.networkId, true);
		}
	}

	/**
	 * An empty filename means no matching asset was found: no dialog is shown and the button is
	 * enabled again.
	 */
	private void doDCUpdate() {
		// The matching asset name comes from BaseInfo.getCurrentFilename with the "ncs50" prefix
		// and "elf" extension.
		mUpdateFileName = BaseInfo.getCurrentFilename(this, "ncs50", "elf");
		if ( ! mUpdateFileName.equals(""))  {
			mUpdateDlg = showCustomDialog(R.layout.dialog_update);
			mtxtTitle = mUpdateDlg.findViewById(R.id.btnTitle);
			mbtnWifiStart = mUpdateDlg.findViewById(R.id.btnUpdateStart);
			mbtnWifiCancel = mUpdateDlg.findViewById(R.id.btnUpdateCancel);

			String strMsg = String.format("Firmware Update V%s\nWait for Wifi Connection.", DC_FW_VERSION);
			mtxtTitle.setText(strMsg);

			mProgBar = mUpdateDlg.findViewById(R.id.progressBarDonwload);
			mProgBar.setProgress(0);
			mProgBar.setMax(100);

			initWifi();
			// Poll until the device Wifi is connected
			mHandler = new Handler();
			mHandler.postDelayed(mWifiProgress, 1000);
			mbtnWifiStart.setEnabled(false);
			mbtnWifiStart.setBackgroundResource(R.drawable.btnstyle_bk_red);

			mbtnWifiStart.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mbtnWifiStart.setEnabled(false);
					mbtnWifiStart.setVisibility(View.INVISIBLE);
					mbtnWifiCancel.setVisibility(View.INVISIBLE);
					doStartNCSUpdate();

				}
			});

			mbtnWifiCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cancel also stops the Wi-Fi polling and asks the device to leave download
					// mode through changeDCMode.
					mUpdateDlg.dismiss();
					mUpdateDlg = null;
					mbtnDCUpdate.setEnabled(true);
					mHandler.removeCallbacks(mWifiProgress);

					SysgptCommand command = SysgptCommand.getInstance();
					command.changeDCMode();
				}
			});

			mUpdateDlg.show();
		} else {
			mbtnDCUpdate.setEnabled(true);
		}
	}

	private void doStartNCSUpdate() {

		// The display controller's own address and port, unless a setting names another.
		mTCPTask = new TCPClientTask(System.getProperty("ncs50.update.address", "192.168.10.1"),
				Integer.getInteger("ncs50.update.port", 50007), mAct, mTCPListener);
		// execute runs AsyncTasks one at a time, so the DC task below gets its own thread pool;
		// otherwise it would wait behind the TCP task instead of feeding it.
		mTCPTask.execute();

		mProgBar.setVisibility(View.VISIBLE);

		mDCUpdateTask = new DCUpdateTask(this);
		mDCUpdateTask.setFileName(mUpdateFileName);
		mDCUpdateTask.setTask(mTCPTask);
		mDCUpdateTask.executeOnExecutor(Executors.newCachedThreadPool());

		mtxtTitle.setText("Updating...");
	}

	public void updateProgress(int nProgress) {
		// The bar's maximum is set to 100 when the dialog opens, so callers pass a percentage.
		mProgBar.setProgress(nProgress );
	}

	public void updateUpdateFail(String strMsg){
		// The dialog may already have been closed by Cancel, so it is only dismissed while it
		// exists and is showing.
		if(mUpdateDlg != null && mUpdateDlg.isShowing()){
			mUpdateDlg.dismiss();
			mUpdateDlg = null;
		}
		mbtnDCUpdate.setEnabled(true);
		DialogManager.getInstance().showAlertDialog(strMsg, false);
	}

	public void updateUpdateFinish(){
		if(mUpdateDlg != null && mUpdateDlg.isShowing()){
			mUpdateDlg.dismiss();
			mUpdateDlg = null;
		}
		mbtnDCUpdate.setEnabled(true);
		// Finishing re-reads both firmware versions, which updates the labels and may disable the
		// DC button again.
		NCSConnected();
	}

	/**
	 * TCPClientTask is given a listener, and every callback here is left empty.
	 */
	private ConnectListener mTCPListener = new ConnectListener() {
		@Override
		public void addDevice(BluetoothDevice device) {}

		@Override
		public void read(byte[] byData) {}

		@Override
		public void write(byte[] byData) {}

		@Override
		public void deviceConnect(String strMac) {}

		@Override
		public void deviceConnectFailed() {}

		@Override
		public void Disconnected() {}

		@Override
		public void finishScanProcess() {}
	};

	private void doBcmUpdate() {
		mUpdateFileName = BaseInfo.getCurrentFilename(sAct, "bcm", "bin");
		if ( ! mUpdateFileName.equals(""))  {
			mUpdateDlg = showCustomDialog(R.layout.dialog_update);

			TextView txtTitle = mUpdateDlg.findViewById(R.id.btnTitle);
			mbtnBCMStart = mUpdateDlg.findViewById(R.id.btnUpdateStart);
			mbtnBCMCancel = mUpdateDlg.findViewById(R.id.btnUpdateCancel);
			mProgBar = mUpdateDlg.findViewById(R.id.progressBarDonwload);
			mProgBar.setProgress(0);
			mProgBar.setMax(100);

			String strMsg = String.format("Firmware Update V%s ?", BCM_FW_VERSION);
			txtTitle.setText(strMsg);

			mbtnBCMStart.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The size is checked before ChangeToBootloader, so a file of the wrong size
					// never switches the device into its bootloader.
					if ( isBcmFilesize() ) {
						SysgptCommand command = SysgptCommand.getInstance();
						command.ChangeToBootloader();

						mbtnBCMStart.setVisibility(View.INVISIBLE);
						mbtnBCMCancel.setVisibility(View.INVISIBLE);
						mProgBar.setVisibility(View.VISIBLE);
						
						mUpdateTask = new BcmUpdateTask(SysgptCommand.getInstance(), MaintainActivity.this);
						mUpdateTask.setFileName(mUpdateFileName);
						// Progress and the final result come back through updateProgress,
						// updateUpdateFail and updateUpdateFinish.
						mUpdateTask.execute(0);
					}
				}
			});
			
			mbtnBCMCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mUpdateDlg.dismiss();
					mUpdateDlg = null;
					mbtnBcmUpdate.setEnabled(true);
				}
			});

			mUpdateDlg.show();
		}
	}

	private boolean isBcmFilesize() {
		boolean		result = false;
		long fileSize = 0;
		AssetFileDescriptor fd = null;
		try {
			// openFd can throw, for example for a compressed asset. In that case fd stays null and
			// the method returns false without a toast.
			fd = mAct.getAssets().openFd(mUpdateFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ( fd != null ) {
			fileSize = fd.getLength();
			// Valid BCM image is between 10 KB and 30 KB
			if ( fileSize < 1024*10 || fileSize > 1024*30 ) {
				Toast.makeText(mAct, "Update file is incorrect", Toast.LENGTH_LONG).show();
			} else {
				result = true;
			}
			try {
				// The descriptor is closed whether or not the size passed.
				fd.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Only forwards to the base class; connection work is done in onResume and onPause.
	 */
	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}
}
