/*
 * Walks the passcode screen through its modes. It sets a new code with a confirmation and recovers
 * from a mismatch. It then requires the code after the screen was off, reaches the engineer prompt
 * by a long press of 5, changes the code from Maintain, and cancels a change. screenOffAndOn
 * brings up PasscodeActivity from the main screen, while Maintain's Set Passcode button opens it
 * directly. Each finished screen is popped with Host.back before the next step.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.melvinex.function.BaseInfo;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The passcode asked after the screen was off, set, confirmed, required, changed. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
	/**
	 * Indexed by digit: KEYS[3] is the button for 3.
	 */
	private static final int[] KEYS = {R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4,
			R.id.btnKey5, R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9};
	private ActivityController<MainActivity> main;

	@Before
	public void phone() {
		Host.phoneReady();
	}

	private static void enter(PasscodeActivity screen, String digits) {
		// digit - '0' turns '0'..'9' into 0..9, so the string must hold digits only.
		for (char digit : digits.toCharArray()) screen.findViewById(KEYS[digit - '0']).performClick();
	}

	private static String label(PasscodeActivity screen) {
		return ((TextView) screen.findViewById(R.id.txtPassLabel)).getText().toString();
	}

	/** The screen goes off and on again while the main screen is shown. */
	private ActivityController<PasscodeActivity> screenOffAndOn() {
		// The main screen pauses while the screen is reported off and resumes with it on. That
		// off-then-on sequence is what makes the passcode screen appear in this test.
		PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		shadowOf(power).setIsScreenOn(false);
		main.pause();
		shadowOf(power).setIsScreenOn(true);
		main.resume();
		return Host.open(main, PasscodeActivity.class);
	}

	@Test
	public void passcodeIsSetThenRequiredAndChanged() {
		main = Host.launch();
		// No passcode is stored yet, so the screen starts in its set-new mode.
		ActivityController<PasscodeActivity> passcode = screenOffAndOn();
		PasscodeActivity screen = passcode.get();
		assertEquals("Enter New Passcode", label(screen));
		enter(screen, "1234");
		assertEquals("Confirm New Passcode", label(screen));
		// A second entry that differs shows a toast and goes back to asking for a new code.
		enter(screen, "1235");
		assertEquals("Passcode Missmatch", ShadowToast.getTextOfLatestToast());
		assertEquals("Enter New Passcode", label(screen));
		// Eight digits fill both the new and the confirm entry with 1234, after which the screen
		// finishes and stores it.
		enter(screen, "12341234");
		assertTrue(screen.isFinishing());
		assertEquals("1234", BaseInfo.getPasscode());
		Host.back(passcode, main);

		passcode = screenOffAndOn();
		screen = passcode.get();
		assertEquals("Enter Passcode", label(screen));
		// Back is pressed while a code is required; the assertions below expect the screen still
		// open.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		enter(screen, "4321");
		assertFalse(screen.isFinishing());
		// The count covers the whole test, so it includes the earlier mismatch toast as well as
		// the wrong-code one.
		assertEquals(2, ShadowToast.shownToastCount());
		// five held for ten seconds asks the engineer passcode
		screen.findViewById(R.id.btnKey5).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Ten seconds of held time on key 5 switch the label to the engineer prompt.
		Host.idleFor(10000);
		assertEquals("Enter Engineer Passcode", label(screen));
		enter(screen, "5391");
		assertTrue(screen.isFinishing());
		Host.back(passcode, main);

		main.get().findViewById(R.id.btnSetting).performClick();
		ActivityController<MaintainActivity> maintain = Host.open(main, MaintainActivity.class);
		// Changing the code from Maintain first asks for the current one, 1234, then takes the new
		// one twice.
		maintain.get().findViewById(R.id.btnSetPasscode).performClick();
		passcode = Host.open(maintain, PasscodeActivity.class);
		screen = passcode.get();
		assertEquals("Enter Passcode", label(screen));
		enter(screen, "1234");
		assertEquals("Enter New Passcode", label(screen));
		enter(screen, "56785678");
		assertTrue(screen.isFinishing());
		assertEquals("5678", BaseInfo.getPasscode());
		Host.back(passcode, maintain);

		maintain.get().findViewById(R.id.btnSetPasscode).performClick();
		passcode = Host.open(maintain, PasscodeActivity.class);
		// Cancel finishes the screen and leaves the stored code at 5678.
		passcode.get().findViewById(R.id.btnKeyCancel).performClick();
		assertTrue(passcode.get().isFinishing());
		assertEquals("5678", BaseInfo.getPasscode());
	}
}
