/*
 * Connects to a ControllerStandIn whose state answer sets the travel-lock bit, and reads the
 * battery text, its colour and the lockout button. It then drives the battery through setBattery
 * to open, close and reopen the low-battery warning. Dismissing the warning must write 0x17 with
 * 8, whose ack clears the lockout, and a 0x15 warning 0x07 sets it again. Last, a panel unpair
 * (0x75 state 2) must reset the battery text, clear the stored address and turn reconnecting off.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvinex.bt.NCSControl;
import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Battery, low-battery warning, travel lockout, and the state after the controller unpairs. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");

	@Before
	public void phone() {
		Host.phoneReady();
	}

	private static String showing(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns the text of the view with that id in the latest dialog, or null when no dialog
		// is open.
		View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	@Test
	public void stateFramesShowBatteryWarningsAndTravelLock() {
		// The controller shifts travelLock left by 6 into its state byte, so 1 sets bit 6 next to
		// the light bit.
		controller.travelLock = 1;
		ActivityController<MainActivity> main = Host.connect(controller);
		TextView battery = main.get().findViewById(R.id.txtBatteryValue);
		Button travel = main.get().findViewById(R.id.btnTravelLock);
		// The state answer splits 126 deci-volts into 12 and 6, shown as "12.6 VDC".
		Host.until("the state", () -> "12.6 VDC".contentEquals(battery.getText()));
		assertEquals(Color.rgb(0x00, 0x99, 0xc2), battery.getCurrentTextColor());
		assertEquals(View.VISIBLE, travel.getVisibility());
		assertEquals("Travel Lockout", travel.getText().toString());

		// setBattery sends 0x08 with 10 and 5. 10.5 V opens the warning and turns the text orange,
		// 10.8 V closes it, and 10.4 V opens it again.
		controller.setBattery(105);
		Host.until("the low-battery warning", () -> "Battery voltage too low.".equals(showing(R.id.txtAlertTitle)));
		assertEquals("10.5 VDC", battery.getText().toString());
		assertEquals(Color.rgb(0xff, 0x80, 0x00), battery.getCurrentTextColor());
		controller.setBattery(108);
		Host.until("the warning closed", () -> showing(R.id.txtAlertTitle) == null);
		controller.setBattery(104);
		Host.until("the warning again", () -> "Battery voltage too low.".equals(showing(R.id.txtAlertTitle)));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDismiss).performClick();
		Host.until("the power-off sent", () -> !controller.framesOf(0x17).isEmpty());
		// Byte 4 of the power-off frame sent on dismiss is 8.
		assertEquals(8, controller.framesOf(0x17).get(0)[4]);
		// its acknowledgement clears the lockout; a travel warning sets it again
		Host.until("the lockout cleared", () -> travel.getVisibility() == View.INVISIBLE);
		// A 0x15 frame with code 0x07.
		controller.warning(0x07);
		Host.until("the lockout", () -> travel.getVisibility() == View.VISIBLE);

		// Clears the controller's keys and sends 0x75 with state 2.
		controller.unpairAtPanel();
		Host.until("the unpair alert", () -> "DC Unpair Device".equals(showing(R.id.txtAlertTitle)));
		assertEquals("0.0 VDC", battery.getText().toString());
		assertEquals("", NCSControl.getInstance().getBCMAddress());
		assertFalse(NCSControl.sbReConnect);
	}
}
