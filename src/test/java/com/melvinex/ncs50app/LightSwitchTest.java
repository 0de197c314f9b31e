/*
 * Drives MainActivity against a ControllerStandIn to check the light row's on/off button. The test
 * waits for the app's state request (0x05) and reads "Off". It then taps the button and checks the
 * 0x0A frame the controller receives, and that the controller's 0x00 answer turns the label to
 * "On". Next it checks that the answered command is not written a second time after a long idle.
 * Last, a 0x45 outside-input frame from the controller must switch the label back to "Off".
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The light switch in the main list. */
@RunWith(RobolectricTestRunner.class)
public class LightSwitchTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");

	@Before
	public void phone() {
		Host.phoneReady();
	}

	/**
	 * Row 0 of the main list is the light. Child 1 of that row is its on/off button, whose text is
	 * "On" or "Off".
	 */
	private static String light(ListView list) {
		ViewGroup row = Host.rows(list).get(0);
		return ((Button) row.getChildAt(1)).getText().toString();
	}

	@Test
	public void tapSwitchesTheLightAndTheAnswerIsShown() throws InterruptedException {
		ActivityController<MainActivity> main = Host.connect(controller);
		ListView list = main.get().findViewById(R.id.listFunction);
		// The controller answers 0x05 with a state frame whose light bit is clear. The extra 100
		// ms of idle lets that answer reach the list before "Off" is read.
		Host.until("the state", () -> !controller.framesOf(0x05).isEmpty());
		Host.idleFor(100);
		assertEquals("Off", light(list));

		Host.rows(list).get(0).getChildAt(1).performClick();
		Host.until("the light on", () -> controller.light);
		// The frame is header 0x55, length 4, command 0x0A, a 0 byte, function 8 and state 1. The
		// controller changes its light flag only when byte 4 is 8.
		assertArrayEquals(new byte[] {0x55, 4, 0x0A, 0, 8, 1}, controller.framesOf(0x0A).get(0));
		Host.until("the answer shown", () -> "On".equals(light(list)));
		// answered: not sent again when the retry time has passed
		Host.idleFor(4000);
		// The controller reads each write on its own thread. A real-time pause gives any repeated
		// 0x0A time to land in frames before they are counted.
		Thread.sleep(300);
		assertEquals(1, controller.framesOf(0x0A).size());

		// Sends 0x45 with state 0, as if the light had been switched at the vehicle.
		controller.outsideInput(false);
		Host.until("the outside input shown", () -> "Off".equals(light(list)));
	}
}
