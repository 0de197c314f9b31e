/*
 * Loads three menu entries into the ControllerStandIn out of order and requests them through
 * Maintain's DC menu button, which writes 0x6D. The controller answers with 0x73 byte 0, each 0x6E
 * entry, then 0x73 byte 1. The test waits until FunctionSetting holds three functions, then
 * returns home and reads the main list's labels. Last, it clears the in-memory list and reads it
 * again to check the names and function ids that come back.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinex.function.Function;
import com.melvinex.function.FunctionSetting;
import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The controller's menu (Maintain, DC menu) becomes the main list, saved. */
@RunWith(RobolectricTestRunner.class)
public class MenuFromControllerTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");

	@Before
	public void phone() {
		Host.phoneReady();
	}

	@Test
	public void controllersMenuIsOrderedShownAndSaved() {
		// The arguments are id, state, order and name: Awning is id 6 order 2, Porch Light id 0
		// order 0, Bed Slide id 1 order 1. The list is expected to follow the order byte, giving
		// Porch Light, Bed Slide, Awning, not the sending order.
		controller.menu = Arrays.asList(ControllerStandIn.menuEntry(6, 1, 2, "Awning"),
				ControllerStandIn.menuEntry(0, 1, 0, "Porch Light"), ControllerStandIn.menuEntry(1, 1, 1, "Bed Slide"));
		ActivityController<MainActivity> main = Host.connect(controller);
		main.get().findViewById(R.id.btnSetting).performClick();
		ActivityController<MaintainActivity> maintain = Host.open(main, MaintainActivity.class);
		maintain.get().findViewById(R.id.btnDCMenu).performClick();
		Host.until("the menu", () -> FunctionSetting.getInstance().getSetting().size() == 3);
		assertEquals(1, controller.framesOf(0x6D).get(0)[3]);

		// Home closes Maintain. Host.back then returns to the main screen so its list can be read.
		maintain.get().findViewById(R.id.btnHome).performClick();
		Host.back(maintain, main);
		List<String> shown = new ArrayList<>();
		for (ViewGroup row : Host.rows((ListView) main.get().findViewById(R.id.listFunction))) {
			shown.add(((TextView) row.getChildAt(0)).getText().toString());
		}
		assertEquals(Arrays.asList("Porch Light", "Bed Slide", "Awning"), shown);

		// After the clear, a size of 3 can come only from what getSetting loads again, so the
		// checks below test the stored copy of the menu.
		FunctionSetting.getInstance().getSetting().clear();
		List<Function> saved = FunctionSetting.getInstance().getSetting();
		assertEquals(3, saved.size());
		assertEquals("Porch Light", saved.get(0).getName());
		// Controller id 0 comes back as Function.ID_LIGHT_GROUP1 and id 6 as Function.ID_AWNING1.
		// Index 2 is Awning because its order byte is 2.
		assertEquals(Function.ID_LIGHT_GROUP1, saved.get(0).getID());
		assertEquals(Function.ID_AWNING1, saved.get(2).getID());
	}
}
