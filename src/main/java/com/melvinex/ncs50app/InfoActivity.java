/*
 * Runs the info screen. It picks a tablet or phone layout, loads a bundled HTML page into a
 * WebView, and shows the installed app version. Its buttons open a support web page or the video
 * screen, either plain or with a "VideoType" flag. The WebView client keeps links that contain
 * "file" inside the WebView and hides the title, two buttons and the divider line. Any other link
 * goes to an external ACTION_VIEW handler. Back then steps the WebView back through its history
 * and shows those views again.
 */
package com.melvinex.ncs50app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvinex.function.BaseInfo;

@SuppressWarnings("deprecation")
public class InfoActivity extends BaseActivity
{
	WebView mWebView;
	/**
	 * Filled by setUI. They are hidden together when the WebView follows a file link and shown
	 * again when Back steps the WebView back.
	 */
	TextView mTxtTitle;
	Button mbtnSupport;
	Button mbtnBlueTooth;
	LinearLayout mlayoutLine;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Both layouts must contain every id looked up below, because the findViewById results are
		// used without null checks.
		if ( BaseInfo.isTablet())
		{
			setContentView( R.layout.activity_info_pad );
		}
		else
		{
			setContentView( R.layout.activity_info );
		}

		
		setMenuButton();
		// setUI fills the fields that the WebView client and onKeyDown use, so it runs before the
		// page can be navigated.
		setUI();
		
		mWebView = findViewById(R.id.webviewInfo);
		// Alpha 0 makes the WebView transparent, so the layout background shows behind the page.
		mWebView.setBackgroundColor(0x00000000);
		mWebView.setWebViewClient( mwebViewClient );
		mWebView.loadUrl("file:///android_asset/dcinfo.htm");

		TextView txtInfo = findViewById( R.id.txtAppInfo );

		// If the package lookup fails, pInfo stays null and the label keeps its layout text.
		PackageInfo pInfo = null;
		try
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		if ( pInfo != null )
		{
			String strVersion = pInfo.versionName;
			// For example, a versionName of "1.2" gives "App Version Info:1.2".
			txtInfo.setText( "App Version Info:" + strVersion );
		}
		
		Button btnSupport = findViewById( R.id.btnSupport );
		btnSupport.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.vendor.example/support" ) );
				startActivity( browserIntent );
			}
		} );

		Button btnVideo = findViewById( R.id.btnVideo );
		btnVideo.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent newAct = new Intent();
				newAct.setClass( InfoActivity.this, VideoAcitivty.class);
				startActivity( newAct );
			}
		});

		Button btnBlue = findViewById( R.id.btnBlueTooth );
		btnBlue.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent newAct = new Intent();
				newAct.setClass( InfoActivity.this, VideoAcitivty.class);
				// Opens the same screen as the Video button, but with VideoType set to true.
				newAct.putExtra("VideoType", true);
				startActivity( newAct );
			}
		});
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	private WebViewClient mwebViewClient = new WebViewClient()
	{
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning false lets the WebView load the link itself; returning true stops it after
			// the link has been handed to an outside viewer. The test is a substring match, so a
			// web address with "file" anywhere in it also stays in the WebView.
			boolean bRet = false;
			if ( url.contains( "file" ))
			{
				mTxtTitle.setVisibility( View.GONE );
				mbtnSupport.setVisibility( View.GONE );
				mbtnBlueTooth.setVisibility( View.GONE );
				mlayoutLine.setVisibility( View.GONE );
			}
			else
			{
				view.getContext().startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				bRet = true;
			}
			return bRet;
		}
	};

	private void setUI()
	{
		mTxtTitle = findViewById( R.id.txtTitle );
		mbtnSupport = findViewById( R.id.btnSupport );
		Button btnVideo = findViewById( R.id.btnVideo );
		mbtnBlueTooth = findViewById( R.id.btnBlueTooth );
		mlayoutLine = findViewById( R.id.linearLine );
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Bariol.ttf");
		mTxtTitle.setTypeface( font );
		mbtnSupport.setTypeface( font );
		btnVideo.setTypeface( font );
		mbtnBlueTooth.setTypeface( font );

		// The embedded newlines split each label over two lines and replace the layout text.
		mbtnSupport.setText( " Support \n Materials ");
		btnVideo.setText( "Orientation\n Video");
		mbtnBlueTooth.setText( "Bluetooth\n Pairing");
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

		ImageButton imgHome = findViewById(R.id.btnHome);
		imgHome.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mAct.finish();
			}
		});

		ImageButton imgSetting = findViewById(R.id.btnSetting);
		imgSetting.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// finish does not stop this method, so showSetup still runs after the screen is
				// marked to close.
				mAct.finish();
				mAct.showSetup();
			}
		});
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = false;
		// Back is consumed only while the WebView has history. Otherwise the key goes to the
		// default handling.
		if (( keyCode == KeyEvent.KEYCODE_BACK ) && mWebView.canGoBack() )
		{
			mWebView.goBack();
			mTxtTitle.setVisibility( View.VISIBLE );
			mbtnSupport.setVisibility( View.VISIBLE );
			mbtnBlueTooth.setVisibility( View.VISIBLE );
			mlayoutLine.setVisibility( View.VISIBLE );
			bRet = true;
		}
		else
		{
			bRet =  super.onKeyDown( keyCode, event) ;
		}
		return bRet;
	}

}
