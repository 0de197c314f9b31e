/*
 * Presses Set menu on the Maintain screen and checks what the ControllerStandIn stores. The
 * controller collects 0x6E frames after a 0x73 with byte 3 equal to 0, and replaces menu only on
 * the next 0x73. So menu holding eight entries means a whole upload has finished. The test also
 * checks the button is disabled during the upload and enabled again afterwards.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The app's menu sent to the controller (Maintain, Set menu). */
@RunWith(RobolectricTestRunner.class)
public class MenuToControllerTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");

	@Before
	public void phone() {
		Host.phoneReady();
	}

	@Test
	public void controllerHoldsTheListNumberedInOrder() {
		ActivityController<MainActivity> main = Host.connect(controller);
		main.get().findViewById(R.id.btnSetting).performClick();
		MaintainActivity maintain = Host.open(main, MaintainActivity.class).get();
		View set = maintain.findViewById(R.id.btnSetMenu);
		set.performClick();
		// the screen stays live and shows the button off while the menu goes out
		assertFalse(set.isEnabled());
		// Because menu is swapped in only on the closing 0x73, this waits for the complete list,
		// not for part of it.
		Host.until("the menu stored", () -> controller.menu.size() == 8);
		Host.until("Set menu on again", set::isEnabled);
		List<byte[]> menu = controller.menu;
		String[] names = {"Light", "Motor1", "Motor2", "Motor3", "Motor4", "Motor5", "Motor6", "Motor7"};
		for (int i = 0; i < 8; i++) {
			byte[] entry = menu.get(i);
			// Entry layout, as menuEntry builds it: byte 3 id, byte 4 state, byte 5 order, then
			// the ASCII name from byte 6. For the app's eight default entries, id and order both
			// equal the index and state is 1.
			assertEquals(i, entry[3]);
			assertEquals(1, entry[4]);
			assertEquals(i, entry[5]);
			assertEquals(names[i], new String(entry, 6, entry.length - 6, java.nio.charset.StandardCharsets.US_ASCII));
		}
	}
}
