/*
 * Opens Maintain on a connected app. It checks that the DC version (0x66, answered with 0x67) is
 * asked before the BCM version (0x03, answered with 0x04), and how each is shown. With BCM 1.0.9
 * and DC 1.0.18, the test expects the DC update button enabled and the BCM one disabled.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Maintain screen shows the controllers' versions and offers updates of older ones. */
@RunWith(RobolectricTestRunner.class)
public class VersionsTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");

	@Before
	public void phone() {
		Host.phoneReady();
	}

	private static String text(MaintainActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void versionsAreAskedInTurnAndOlderOnesCanBeUpdated() {
		// Shown as "BCM Version: 1.0.09": the third part is padded to two digits, while the DC's
		// 18 appears as is.
		controller.bcmVersion = new int[] {1, 0, 9};
		ActivityController<MainActivity> main = Host.connect(controller);
		main.get().findViewById(R.id.btnSetting).performClick();
		MaintainActivity maintain = Host.open(main, MaintainActivity.class).get();
		assertEquals("Connected: NCS50DC-01", text(maintain, R.id.txtConnected));
		Host.until("the BCM version", () -> text(maintain, R.id.txtBcmVersion).equals("BCM Version: 1.0.09"));
		assertEquals("DC Version: 1.0.18", text(maintain, R.id.txtdcfirmVersion));
		assertTrue(maintain.findViewById(R.id.btndcUpdate).isEnabled());
		assertFalse(maintain.findViewById(R.id.btnBcmUpdate).isEnabled());
		// framesOf returns the stored arrays themselves, so indexOf finds each request's position
		// in the order the app wrote them.
		int dc = controller.frames.indexOf(controller.framesOf(0x66).get(0));
		int bcm = controller.frames.indexOf(controller.framesOf(0x03).get(0));
		assertTrue(dc < bcm);
	}
}
