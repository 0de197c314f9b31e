/*
 * Runs the main control screen. onCreate takes the NCSControl and SysgptCommand singletons, links
 * them through CommandReserve and a MainSysgptCommandListener, fills the function list from
 * FunctionSetting, and enables Bluetooth. On API 23 and above it then checks the location
 * providers and location permission, and closes the screen if either stays unavailable. onResume
 * refreshes the list and, while disconnected, shows the connect dialog and scans for a stored
 * device address. When connected it asks for the device state instead. Other classes reach this
 * screen through the static smAct and the public update methods.
 */
package com.melvinex.ncs50app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinex.adapter.FunctionAdapter;
import com.melvinex.bt.CommandReserve;
import com.melvinex.bt.NCSControl;
import com.melvinex.bt.SysgptCommand;
import com.melvinex.function.BaseInfo;
import com.melvinex.function.DialogManager;
import com.melvinex.function.FunctionSetting;
import com.melvinex.listener.MainSysgptCommandListener;

public class MainActivity extends BaseActivity
{
	/**
	 * Set in onCreate so other classes can call back into the current main screen.
	 */
	public static MainActivity smAct;
	/**
	 * Only when true are the debug text views wired to the control and the reserve and made
	 * visible.
	 */
	private static Boolean DEBUG_MODE = false;
	
	private ListView mlstView;
	private FunctionAdapter mAdapter;
	private MainSysgptCommandListener mMainListener;

	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	private final int REQUEST_CODE_LOCATION_SETTINGS = 2;

	@TargetApi( 23 )
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_main);
		// On API 24 and above this replaces the VM policy with one that has no checks enabled.
		if ( Build.VERSION.SDK_INT >= 24)
		{
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy( builder.build());
		}
		smAct = this;
		BaseInfo.init( this );
		mMainListener = new MainSysgptCommandListener();
		mMainListener.setActivity( this );

		mNCS = NCSControl.getInstance();
		mNCS.init( this );

		{
			// Order matters: the command is given the control, the reserve gets the listener, and
			// then the control gets the reserve.
			SysgptCommand command = SysgptCommand.getInstance();
			command.setControl( mNCS );
			CommandReserve reserve = CommandReserve.getInstance();
			reserve.setListener( mMainListener );
			mNCS.setReserve( reserve );

			if ( DEBUG_MODE )
			{
				TextView txtIn = findViewById( R.id.txtDebugIn);
				mNCS.setDebug( txtIn );
				
				TextView txtOut = findViewById( R.id.txtDebugOut);
				reserve.setDebugView( txtOut );
			}
		}

		setUI();
		setMenuButton();

		mlstView = findViewById(R.id.listFunction);
		mAdapter = new FunctionAdapter( this, SysgptCommand.getInstance() );
		FunctionSetting setting = FunctionSetting.getInstance();
		mAdapter.setFunction( setting.getSetting() );
		mlstView.setAdapter( mAdapter );

		mNCS.EnableBT();

		if ( Build.VERSION.SDK_INT >= 23 )
	
		{
			int permission1 = mAct.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION );
			int permission2 = mAct.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION );

			LocationManager locationManager = (LocationManager) mAct.getSystemService(Context.LOCATION_SERVICE);
			boolean bNetProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean bGPSProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// With both providers off, the settings screen opens under request code 2, and its
			// answer returns through onActivityResult.
			if ( bNetProvider == false && bGPSProvider == false )
			{
				Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mAct.startActivityForResult( locationIntent, REQUEST_CODE_LOCATION_SETTINGS );
			}

			
			// If either permission is missing, only the coarse one is requested, so
			// grantResults[0] in the callback refers to it.
			if ((( permission1 != PackageManager.PERMISSION_GRANTED ) || ( permission2 != PackageManager.PERMISSION_GRANTED ))  )
			{
				mAct.requestPermissions(new String[]{ android.Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_CODE_ASK_PERMISSIONS );
			}

		}
	}
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean bRet = false;
		// Back and Home are both reported as handled; every other key goes to the default
		// handling.
		if ( ( keyCode != KeyEvent.KEYCODE_BACK ) && (keyCode != KeyEvent.KEYCODE_HOME))
		{
			bRet = super.onKeyDown( keyCode, event);
		}
		else
		{
			bRet = true;
		}
		return bRet;
	}

	// Back is swallowed so the main screen stays open
	@Override
	public void onBackPressed()
	{
	}

	// The location settings screen answers here, and its check runs as below.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if ( requestCode == REQUEST_CODE_LOCATION_SETTINGS )
		{
			// The location-settings case never reads the arrays, so passing empty ones is enough.
			onRequestPermissionsResult(requestCode, new String[0], new int[0]);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_LOCATION_SETTINGS:
			{
				LocationManager locationManager = (LocationManager) mAct.getSystemService(Context.LOCATION_SERVICE);
				boolean bNetProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				boolean bGPSProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				// If both providers are still off after the settings screen, the app cannot
				// continue and the screen closes.
				if ( bNetProvider == false && bGPSProvider == false )
				{
					mAct.finish();
				}
				break;
			}

			case REQUEST_CODE_ASK_PERMISSIONS:
			{
				// An empty result, as from a cancelled request, counts as a denial and closes the
				// screen. A grant rechecks the providers and may open the settings again.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					LocationManager locationManager = (LocationManager) mAct.getSystemService(Context.LOCATION_SERVICE);
					boolean bNetProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					boolean bGPSProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

					if ( bNetProvider == false && bGPSProvider == false )
					{
						Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mAct.startActivityForResult( locationIntent, REQUEST_CODE_LOCATION_SETTINGS );
					}

				}
				else
				{
					mAct.finish();
				}
				break;
			}
		}
	}
	private void setUI()
	{
		TextView txt1 = findViewById(R.id.txtBattery);
		TextView txt2 = findViewById(R.id.txtBatteryValue);
		Button btn = findViewById(R.id.btnTravelLock);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Bariol.ttf");
		txt1.setTypeface( font );
		txt2.setTypeface( font );
		btn.setTypeface( font );

		if ( DEBUG_MODE )
		{
			TextView txtIn = findViewById( R.id.txtDebugIn);
			txtIn.setVisibility( View.VISIBLE);

			TextView txtOut = findViewById( R.id.txtDebugOut);
			txtOut.setVisibility( View.VISIBLE);
		}
	}
	private void setMenuButton()
	{
		ImageButton imgPower = findViewById(R.id.btnPower);
		imgPower.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mAct.showPowerOffDialog();
			}
		});
		ImageButton imgInfo = findViewById(R.id.btnInfo);
		imgInfo.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mAct.showInfo();
			}
		});

		ImageButton imgSetting = findViewById(R.id.btnSetting);
		imgSetting.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mAct.showSetup();
			}
		});
	}
	protected synchronized void onResume()
	{
		super.onResume();
		FunctionSetting setting = FunctionSetting.getInstance();
		mAdapter.setFunction( setting.getSetting() );
		mAdapter.notifyDataSetChanged();
		// sbConnecting is set here and cleared in onStop, so it is true only while the screen is
		// between onResume and onStop.
		sbConnecting = true;

		if ( mNCS.isBCMConnected() == false )
		{
			NCSControl.sbReConnect = true;

			String strAddress = mNCS.getBCMAddress();
			// A null or empty stored address means no device is known yet, so no dialog is shown
			// and no scan starts, although the reconnect flag is still set.
			if (( strAddress != null ) && strAddress.equals( "" ) == false )
			{
				DialogManager dialog = DialogManager.getInstance();
				dialog.showConnectDialog();
				mNCS.scanBCM( true );
			}
		}
		else
		{
			DialogManager dialog = DialogManager.getInstance();
			dialog.closeConnectDialog();
			NCSConnected();
		}
		
		// The unsupported-BLE dialog is shown again on every resume.
		if ( mNCS.IsSupportBLE() == false )
		{
			DialogManager dialog = DialogManager.getInstance();
			dialog.showSupportDialog();
		}
    }
    protected synchronized void onPause()
	{
		super.onPause();
		// A scan is stopped on pause only when no device is connected, which matches onResume
		// starting one only in that state.
		if ( mNCS.isBCMConnected() == false )
		{
			mNCS.scanBCM( false );
		}
    }
	protected synchronized void onStop()
	{
		super.onStop();
		sbConnecting = false;
    }
	public void NCSConnected()
	{
		SysgptCommand command = SysgptCommand.getInstance();
		command.getDeviceState();
	}
	public void updateDisconnectState()
	{
		TextView txt = findViewById(R.id.txtBatteryValue);
		String strValue = "0.0 VDC";
		// rgb(0xff, 0x80, 0x00) is orange, used together with "0.0 VDC" to mark the lost
		// connection.
		txt.setTextColor( Color.rgb( 0xff, 0x80, 0x00));
		txt.setText( strValue );
	}
	public void updateFunctionList()
	{
		mAdapter.notifyDataSetChanged();
	}
	public void updateMotor( byte byState )
	{
		// State updates are ignored while sbMotorStart is set. Otherwise a state byte of 0x00
		// marks the motor as running, and any other value, such as 0x01, marks it as stopped.
		if ( FunctionAdapter.sbMotorStart == false )
		{
			FunctionAdapter.sbMotorRunning = ( byState == 0x00 );
			updateFunctionList();
		}
	}
}
