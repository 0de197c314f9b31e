/*
 * Runs the passcode screen as a small state machine held in mMode: setting a new passcode and
 * confirming it, checking the stored one, changing it, or a hidden engineer entry. Digit and
 * delete taps edit mPasscode, and updatePasscode redraws the four indicator boxes. On the fourth
 * digit, updatePasscode calls inputFinish, which either finishes the activity or moves to the next
 * step and resets the entry. onCreate picks the first step from the intent extra and from whether
 * BaseInfo already holds a passcode. The static sbPasscode flag is raised in onResume and lowered
 * whenever the screen closes itself.
 */
package com.melvinex.ncs50app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melvinex.function.BaseInfo;

public class PasscodeActivity extends BaseActivity {

	/**
	 * Current step: "new", "confirm", "input", "engineer" or "change"; stepString turns it into
	 * the label text and inputFinish branches on it.
	 */
	private String mMode;
	private TextView mPassLabel;
	/**
	 * The four indicator boxes; for N digits entered, the first N are shown filled.
	 */
	private int[] mnPasscodeId = {
			R.id.btnPasscode1,
			R.id.btnPasscode2,
			R.id.btnPasscode3,
			R.id.btnPasscode4,};
	/**
	 * Digit keys; each key's tag is its digit string, which the click listener appends to
	 * mPasscode.
	 */
	private int[] mnKeyId = {R.id.btnKey1, 	R.id.btnKey2, 	R.id.btnKey3, 	R.id.btnKey4,
			R.id.btnKey5, 	R.id.btnKey6, 	R.id.btnKey7, 	R.id.btnKey8,
			R.id.btnKey9, 	R.id.btnKey0, };
	/**
	 * Digits typed in the current step; it is reset to empty whenever a step ends.
	 */
	private String mPasscode = "";
	/**
	 * Holds the first entry of a new passcode until the confirm step compares the second entry
	 * against it.
	 */
	private String mNewcode = "";
	private Handler mHandler;
	/**
	 * True from onResume until the screen finishes through a correct entry or the cancel button,
	 * so other classes can tell the passcode screen is up.
	 */
	public static boolean sbPasscode = false;

	private View.OnTouchListener mKeyTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the click listener still get the tap once the pressed
			// background has been set.
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.rect_button_down);
				String strNum = (String) v.getTag();
				// holding the "5" key for ten seconds switches to engineer mode
				if( strNum != null && strNum.equals("5"))
					mHandler.postDelayed(runChangeMode, 10000);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				v.setBackgroundResource(R.drawable.rect_button);
				// Lifting, cancelling or sliding off removes the pending switch, so only an
				// unbroken ten-second hold triggers engineer mode.
				mHandler.removeCallbacks(runChangeMode);
				break;
			}
			return false;
		}
	};

	/**
	 * Clears both codes and the indicators so the engineer entry starts from zero digits.
	 */
	private final Runnable runChangeMode = new Runnable(){
		public void run(){
			mMode = "engineer";
			mNewcode = "";
			mPasscode = "";
			updateLabel();
			clearcode();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);
		// Created before any key listener is set, since the touch listener posts to it.
		mHandler = new Handler();
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Bariol.ttf");
		mPassLabel = findViewById(R.id.txtPassLabel);
		mPassLabel.setTypeface(font);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String strNum = (String) v.getTag();
				// Example: tapping the key tagged "7" after "12" gives "127", and three boxes are
				// filled.
				mPasscode = mPasscode + strNum;
				updatePasscode();


			}
		};

		for(int i =0; i < mnKeyId.length; i++){
			Button btnKey = findViewById(mnKeyId[i]);
			btnKey.setOnTouchListener(mKeyTouchListener);
			btnKey.setOnClickListener(listener);
			btnKey.setTypeface(font);
		}

		Button btnDelete = findViewById(R.id.btnKeyDelete);
		btnDelete.setOnTouchListener(mKeyTouchListener);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no digits entered, delete does nothing.
				if( mPasscode.length() != 0){
					mPasscode = mPasscode.substring(0,mPasscode.length()-1);
					updatePasscode();
				}
			}
		});
		btnDelete.setTypeface(font);


		// The "type" extra chooses the first step; only "change" is handled apart from the others.
		Bundle bundle = this.getIntent().getExtras();
		if( bundle != null){
			mMode = bundle.getString("type");
		}

		// check mode.
		if( mMode != null && mMode.equals("change")){
			updateLabel();

			// The cancel button is shown only in change mode; it closes the screen without saving.
			Button btn = findViewById(R.id.btnKeyCancel);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(0, 0);
					sbPasscode = false;
				}
			});
		} else {
			// BaseInfo must be set up before getPasscode reads the stored value.
			if( BaseInfo.getContext() == null){
				BaseInfo.init(this);
			}

			// An empty stored passcode means none is set yet, so the user creates one; otherwise
			// the user must enter it.
			if( BaseInfo.getPasscode().equals("")){
				mMode = "new";
			} else {
				mMode = "input";
			}
			updateLabel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The back key is consumed, so this screen can only be left through the code paths in
		// inputFinish or the cancel button.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume(){
		super.onResume();
		sbPasscode = true;
	}

	@Override
	protected void onStop(){
		super.onStop();
		// Drops a pending engineer switch once the screen is no longer visible.
		mHandler.removeCallbacks(runChangeMode);
	}

	private void updateLabel(){
		mPassLabel.setText(stepString());
	}

	/**
	 * Only resets the boxes; callers clear mPasscode themselves.
	 */
	private void clearcode(){
		for(int i = 0; i < mnPasscodeId.length; i++){
			ImageButton btn = findViewById(mnPasscodeId[i]);
			btn.setBackgroundResource(R.drawable.passcode_rect_empty);
		}
	}

	/**
	 * Returns null for any mode not listed here.
	 */
	private String stepString(){
		String str = null;
		if(mMode.equals("new")){
			str = "Enter New Passcode";
		} else if ( mMode.equals("confirm")){
			str = "Confirm New Passcode";
		} else if ( mMode.equals("input")){
			str = "Enter Passcode";
		} else if ( mMode.equals("engineer")){
			str = "Enter Engineer Passcode";
		} else if ( mMode.equals("change")){
			str = "Enter Passcode";
		}

		return str;
	}

	private void updatePasscode(){
		int nLength = mPasscode.length();
		for(int i =0; i  < mnPasscodeId.length; i++){
			ImageButton btn = findViewById(mnPasscodeId[i]);
			if( i < nLength){
				btn.setBackgroundResource(R.drawable.passcode_rect_fill);
			} else {
				btn.setBackgroundResource(R.drawable.passcode_rect_empty);
			}
		}

		// Every step ends on the fourth digit, so entries never grow past four.
		if( mPasscode.length() >= 4){
			inputFinish();
		}
	}

	/**
	 * Handles a complete four-digit entry. In "new" it keeps the entry and asks for confirmation.
	 * In "confirm" a match saves the passcode and turns the switch on, and a mismatch starts over
	 * at "new". In "input" a match closes the screen.
	 */
	private void inputFinish(){
		if( mMode.equals("new")) {
			mMode = "confirm";
			mNewcode = mPasscode;
			mPasscode = "";
			updateLabel();
			clearcode();
		} else if ( mMode.endsWith("confirm")){
			if( mNewcode.equals(mPasscode)){
				BaseInfo.setPasscode(mPasscode);
				BaseInfo.setPasscodeSwitch(true);
				finish();
				overridePendingTransition(0, 0);
				sbPasscode = false;
			} else {
				mMode = "new";
				mNewcode = "";
				mPasscode = "";
				updateLabel();
				clearcode();

				Toast.makeText(this, "Passcode Missmatch", Toast.LENGTH_LONG).show();
			}
		} else if ( mMode.equals("input")){
			if( mPasscode.equals( BaseInfo.getPasscode())){
				finish();
				overridePendingTransition(0, 0);
				sbPasscode = false;
			} else {
				mPasscode = "";
				updateLabel();
				clearcode();

				Toast.makeText(this, "Passcode Missmatch", Toast.LENGTH_LONG).show();
			}
		} 
		
		// The engineer entry is compared with a fixed code; a wrong entry returns to "new" or
		// "input", depending on whether a passcode is stored.
		if ( mMode.equals("engineer")){
			if( mPasscode.equals("5391")){
				finish();
				overridePendingTransition(0, 0);
				sbPasscode = false;
			} else {
				mMode = BaseInfo.getPasscode().equals("") ? "new" : "input";
				mPasscode = "";
				updateLabel();
				clearcode();
			}
		} else if ( mMode.equals("change")){
			// The correct current passcode moves the user into the "new" and "confirm" steps,
			// where the replacement gets saved.
			if( mPasscode.equals( BaseInfo.getPasscode())){
				mMode = "new";
				mNewcode = "";
				mPasscode = "";
				updateLabel();
				clearcode();
			} else {
				mPasscode = "";
				updateLabel();
				clearcode();

				Toast.makeText(this, "Passcode Missmatch", Toast.LENGTH_LONG).show();
			}
		}
	}
}
