/*
 * Acts as the splash and license gate. It shows a welcome image for three seconds, then either
 * goes straight to MainActivity if the license was already accepted, or reveals the license text
 * and opens the video screen on top. Accept saves the license and moves to MainActivity. Dismiss
 * only closes the screen. On tablets the welcome image follows the screen orientation, both at
 * start and on configuration changes.
 */
package com.melvinex.ncs50app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.melvinex.function.BaseInfo;

import java.util.Timer;
import java.util.TimerTask;

public class LicenseActivity extends Activity
{
	/**
	 * Created during construction on the main thread, so the Runnables posted to it run where
	 * views may be changed.
	 */
	private Handler mWelcomeHandler = new Handler();
	private ScrollView msclMain;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);
		// Must run before the isTablet, SaveLicense and getLicenseState calls below.
		BaseInfo.init( this );
		Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Bariol.ttf");
		Button btnAccept = (Button)findViewById( R.id.btnAccept );
		btnAccept.setTypeface( font );
		btnAccept.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BaseInfo.SaveLicense();
				Intent newAct = new Intent();
				newAct.setClass( LicenseActivity.this, MainActivity.class);
				startActivity( newAct );
				finish();
				// Disabling the button stops a second tap from starting MainActivity again while
				// this screen closes.
				v.setEnabled( false );
			}
		});

		Button btnDismiss = (Button)findViewById( R.id.btnDismiss );
		btnDismiss.setTypeface( font );
		btnDismiss.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		msclMain = (ScrollView)findViewById( R.id.scrollView1 );
		// Kept hidden until the timer decides whether the license needs to be shown.
		msclMain.setVisibility( View.GONE );
		showWelcomeImage();
		
		WebView webView = (WebView)findViewById( R.id.webviewLicense );
		webView.setBackgroundColor( 0x00000000 );
		webView.loadUrl( "file:///android_asset/license.htm");
	}
	private void showWelcomeImage()
	{
		final RelativeLayout rlSplash = (RelativeLayout)findViewById( R.id.rlWelcome );
		
		if ( BaseInfo.isTablet())
		{
			DisplayMetrics dm = new DisplayMetrics(); 
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			// Wider than tall counts as landscape; portrait keeps the image from the layout.
			if ( width > height )
			{
				ImageView ivBG = (ImageView) findViewById( R.id.ivWelcome );
				ivBG.setImageResource( R.mipmap.startup_land );

			}
		}
		
		// A daemon timer, so its thread does not keep the process alive.
		final Timer timer = new Timer(true);

        TimerTask timerTask = new TimerTask()
		{
            @Override
            public void run()
            {
                // The TimerTask runs on the timer's own thread, so the UI work is posted back
                // through the handler.
                mWelcomeHandler.post(new Runnable()
				{
                    public void run()
					{
						try
						{
							// A previously saved acceptance skips the license text entirely.
							if ( BaseInfo.getLicenseState() == true )
							{
								Intent newAct = new Intent();
								newAct.setClass( LicenseActivity.this, MainActivity.class);
								startActivity( newAct );
								finish();
							}
							else
							{
								rlSplash.setVisibility( View.GONE );
								msclMain.setVisibility( View.VISIBLE );
								Intent newAct = new Intent();
								newAct.setClass( LicenseActivity.this, VideoAcitivty.class);
								startActivity( newAct );
							}
							// The task is one-shot; cancelling ends the timer thread.
							timer.cancel();
							System.gc();
						}
						catch( Exception ex )
						{
							ex.printStackTrace();
						}
					}
                });
            }
        };
        // Fires once after 3000 ms.
        timer.schedule( timerTask, 3000 );
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if ( BaseInfo.isTablet())
		{
			DisplayMetrics dm = new DisplayMetrics(); 
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			// Unlike showWelcomeImage, this also switches back to the portrait image, so rotating
			// in either direction updates the picture.
			if ( width > height )
			{
				ImageView ivBG = (ImageView) findViewById( R.id.ivWelcome );
				ivBG.setImageResource( R.mipmap.startup_land );
			}
			else
			{
				ImageView ivBG = (ImageView) findViewById( R.id.ivWelcome );
				ivBG.setImageResource( R.mipmap.startup_port );
			}
		}
	}
}
