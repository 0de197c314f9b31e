/*
 * Checks the motor rows of the main list against a ControllerStandIn. The controller sets its
 * motor field from byte 4 of each 0x11 press and resets it to -1 on 0x12. So holding and releasing
 * In can be watched through that field. Next, for an awning row and a slide row, an over-current
 * report (0x14) must open a warning titled with the row's name, and its dismiss must write 0x17
 * with a per-kind byte. Last, a 0x74 panel-motor frame disables the In button, and an over-current
 * state of 0 closes an open warning.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Motors held In/Out from the main list, their over-current warning. */
@RunWith(RobolectricTestRunner.class)
public class MotorTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");

	@Before
	public void phone() {
		Host.phoneReady();
	}

	@Test
	public void holdInRunsTheMotorUntilReleasedAndOverCurrentIsWarned() {
		ActivityController<MainActivity> main = Host.connect(controller);
		ListView list = main.get().findViewById(R.id.listFunction);
		// Motor6 is the first awning (motor 0)
		ViewGroup row = Host.rows(list).get(6);
		assertEquals("Motor6", ((TextView) row.getChildAt(0)).getText().toString());
		// Child 2 of a motor row is a group holding the In and Out buttons; child 0 is In.
		Button in = (Button) ((ViewGroup) row.getChildAt(2)).getChildAt(0);

		// A raw ACTION_DOWN is used because the motor runs while the button is held, not on a
		// click.
		in.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Host.until("the motor running", () -> controller.motor == 0);
		Host.idleFor(700);
		// After 700 ms of held time the app has written a second 0x11 press, so the press repeats
		// while held.
		Host.until("the press repeated", () -> controller.framesOf(0x11).size() == 2);
		in.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Host.until("the motor stopped", () -> controller.motor == -1);
		// Every press, the first and the repeat, names motor 0 in byte 4 and carries 0 in byte 5.
		for (byte[] press : controller.framesOf(0x11)) {
			assertEquals(0, press[4]);
			assertEquals(0, press[5]);
		}

		// the held motor's over-current warning names its function; the dismiss sends 1 for an
		// awning (Motor6, motor 0), 2 for a slide (Motor1, Electric Slide 1, motor 3)
		int[][] cases = {{6, 1}, {1, 2}};
		for (int[] c : cases) {
			ViewGroup held = Host.rows(list).get(c[0]);
			Button button = (Button) ((ViewGroup) held.getChildAt(2)).getChildAt(0);
			// The latest dialog and the 0x17 count are taken before this case. The wait and the
			// index below then pick only this case's warning and power-off frame, not the previous
			// case's.
			Dialog before = ShadowDialog.getLatestDialog();
			int offs = controller.framesOf(0x17).size();
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			Host.until("the motor running", () -> controller.motor != -1);
			int motor = controller.motor;
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			Host.until("the motor stopped", () -> controller.motor == -1);
			// Sends 0x14 with the motor number and state 1, and resets the controller's motor to
			// -1.
			controller.overCurrent(motor, true);
			Host.until("the over-current warning", () -> ShadowDialog.getLatestDialog() != before
					&& ShadowDialog.getLatestDialog().isShowing());
			Dialog warning = ShadowDialog.getLatestDialog();
			assertEquals(((TextView) held.getChildAt(0)).getText() + "\nOver Max.Current Limit.",
					((TextView) warning.findViewById(R.id.txtAlertTitle)).getText().toString());
			// Waits until the app has acked the 0x14 frame (a 0x00 frame naming 0x14 in byte 4)
			// before dismissing the warning.
			Host.until("the frame acked", () -> controller.framesOf(0x00).stream().anyMatch(f -> f[4] == 0x14));
			warning.findViewById(R.id.btnDismiss).performClick();
			Host.until("the power-off sent", () -> controller.framesOf(0x17).size() > offs);
			List<byte[]> off = controller.framesOf(0x17);
			// Index offs is the first 0x17 frame written after this case began, so the earlier
			// case's frame is skipped.
			assertEquals(c[1], off.get(offs)[4]);
			assertTrue(!warning.isShowing());
		}

		// a motor run from the panel disables both buttons until it stops
		controller.panelMotor(true);
		Host.until("the buttons disabled", () -> "Disabled".equals(in(list).getText().toString()));
		assertFalse(in(list).isEnabled());
		controller.panelMotor(false);
		Host.until("the buttons enabled", () -> "In".equals(in(list).getText().toString()));
		// an over-current warning closes again when the controller reports state 0
		Dialog first = ShadowDialog.getLatestDialog();
		// Motor number 4 reported over (state 1) and then back to 0.
		controller.overCurrent(4, true);
		Host.until("the warning", () -> ShadowDialog.getLatestDialog() != first
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog second = ShadowDialog.getLatestDialog();
		controller.overCurrent(4, false);
		Host.until("the warning closed", () -> !second.isShowing());
	}

	/**
	 * Looks up row 6's In button again on every call instead of holding one view.
	 */
	private static Button in(ListView list) {
		return (Button) ((ViewGroup) Host.rows(list).get(6).getChildAt(2)).getChildAt(0);
	}
}
