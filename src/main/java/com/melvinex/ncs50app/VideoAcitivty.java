/*
 * Plays a bundled raw video full screen and closes the activity when it ends. The intent's
 * "VideoType" flag chooses between the pairing video and the intro video. A new MediaPlayer is
 * made in onResume, shown on the SurfaceView once the surface exists, and released in onPause, on
 * completion or when the surface is destroyed. Each video size report, and each configuration
 * change, resizes the surface to fit the screen while keeping the video's aspect ratio.
 */
package com.melvinex.ncs50app;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.IOException;

public class VideoAcitivty extends BaseActivity implements MediaPlayer.OnVideoSizeChangedListener {

	private MediaPlayer mp;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	/**
	 * Last size the player reported; onConfigurationChanged reuses it to lay the surface out
	 * again.
	 */
	int mVideoWidth, mVideoHeight;
	int mSurfaceViewWidth, mSurfaceViewHeight;
	/**
	 * Raw resource id of the video to play.
	 */
	int mnVideo;
	
	private VideoAcitivty mAct;

	public void setVideo(int nVideo){
		mnVideo = nVideo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAct = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video);
		mnVideo = R.raw.appintro;
		surfaceView = findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceView.getHolder().setSizeFromLayout();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mSurfaceViewWidth = dm.widthPixels;
		mSurfaceViewHeight = dm.heightPixels;
		
		
		// True plays the pairing video; false or a missing extra plays the intro.
		boolean bValueType = getIntent().getBooleanExtra("VideoType", false);
		
		if(bValueType ){
			mnVideo = R.raw.bluetoothpairing;
		}else{
			mnVideo = R.raw.appintro;
		}

		// When isTablet() returns false, the screen is locked to landscape.
		if( !isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

		// Before the player reports a size, both stored values are zero and onVideoSizeChanged
		// returns at once.
		onVideoSizeChanged(mp, mVideoWidth, mVideoHeight);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int nWidth, int nHeight) {

		// A zero size means the size is not known yet; returning here also avoids dividing by zero
		// below.
		if(nWidth == 0 || nHeight == 0) { return; }

		mVideoWidth = nWidth;
		mVideoHeight = nHeight;

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mSurfaceViewWidth = dm.widthPixels;
		mSurfaceViewHeight = dm.heightPixels;

		// fit the video inside the screen keeping its aspect ratio
		float wRatio = (float)nWidth/mSurfaceViewWidth;
		float hRatio = (float)nHeight/mSurfaceViewHeight;
		// Example: a 1920x1080 video on a 1280x800 screen gives ratios 1.5 and 1.35, so it scales
		// by 1.5 to 1280x720 with a top margin of 40.
		float ratio = Math.max(wRatio, hRatio);

		int w = (int) Math.ceil(nWidth/ratio);
		int h = (int) Math.ceil(nHeight/ratio);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		lp.leftMargin = 0;
		lp.topMargin = (mSurfaceViewHeight-h)/2;
		lp.width = w;
		lp.height = h;
		surfaceView.setLayoutParams(lp);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		

		// A new player is made on each resume because onPause releases the previous one.
		mp = new MediaPlayer();
		try {
			// Builds the resource URI from the package name and the raw id.
			String fileName = "android.resource://" + getPackageName() + "/"+ mnVideo;
			mp.setDataSource(this, Uri.parse(fileName));
			mp.setOnVideoSizeChangedListener(this);
			mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			mp.prepare();
			mp.start();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// When playback ends, the player is released and the activity closes.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp){
				mp.release();
				mAct.finish();
			}
		});

		// The player gets its display only once the surface exists, and it is released when the
		// surface goes away.
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
				if( mp != null)
					mp.release();
			}

			@Override
			public void surfaceCreated(SurfaceHolder arg0) {
				mp.setDisplay(surfaceHolder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
					int arg3) {
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onResume makes a new player each time, so this one is released.
		mp.release();
	}
}
