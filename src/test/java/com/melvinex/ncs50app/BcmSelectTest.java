package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinex.bt.NCSControl;
import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Choosing the controller from the scan list (Maintain, BCM select). */
@RunWith(RobolectricTestRunner.class)
public class BcmSelectTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");
	/**
	 * A device with no name and one with another name; neither is expected in the list.
	 */
	private final ControllerStandIn nameless = new ControllerStandIn(null, "00:11:22:33:44:66");
	private final ControllerStandIn speaker = new ControllerStandIn("Speaker", "00:11:22:33:44:77");

	@Before
	public void phone() {
		Host.phoneReady();
	}

	private static String text(ViewGroup row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedControllerIsStoredThenFoundAndConnected() {
		ActivityController<MainActivity> main = Host.launch();
		main.get().findViewById(R.id.btnSetting).performClick();
		ActivityController<MaintainActivity> maintain = Host.open(main, MaintainActivity.class);
		maintain.get().findViewById(R.id.btnBcmSelect).performClick();
		ActivityController<BcmListActivity> select = Host.open(maintain, BcmListActivity.class);

		nameless.advertise(-50);
		speaker.advertise(-50);
		controller.advertise(-61);
		// A second advertisement of the same address adds no row and does not replace the first
		// RSSI, -61.
		controller.advertise(-40);
		ListView list = select.get().findViewById(R.id.listBcm);
		List<ViewGroup> rows = Host.rows(list);
		assertEquals(1, rows.size());
		assertEquals("NCS50DC-01", text(rows.get(0), R.id.txtDeviceName));
		assertEquals("-61", text(rows.get(0), R.id.txtRssi));

		// Position 0 and id 0: the only row.
		list.performItemClick(rows.get(0), 0, 0);
		assertTrue(select.get().isFinishing());
		// The address is stored in the BCM_CONTROL preferences under BCM_ADDRESS; the empty
		// default would make a missing write fail the check.
		assertEquals(controller.address, maintain.get().getSharedPreferences(NCSControl.BCM_CONTROL, 0)
				.getString(NCSControl.BCM_ADDRESS, ""));
		Host.back(select, maintain);
		// A fresh advertisement of the stored address starts the connection, and the key exchange
		// comes before it.
		controller.advertise(-70);
		Host.until("the key exchange", () -> !controller.keys.isEmpty());
		Host.until("the connection", () -> NCSControl.getInstance().isBCMConnected());

		// the connected controller is listed in yellow
		maintain.get().findViewById(R.id.btnBcmSelect).performClick();
		select = Host.open(maintain, BcmListActivity.class);
		controller.advertise(-50);
		ViewGroup row = Host.rows((ListView) select.get().findViewById(R.id.listBcm)).get(0);
		assertEquals(Color.YELLOW, ((TextView) row.findViewById(R.id.txtDeviceName)).getCurrentTextColor());
		// that row, reused by the list for another controller, no longer shows it as connected
		new ControllerStandIn("NCS50DC-02", "00:11:22:33:44:88").advertise(-50);
		list = select.get().findViewById(R.id.listBcm);
		// Passes the yellow row as the view to reuse for position 1, so the adapter must set the
		// text colour back to white.
		row = (ViewGroup) list.getAdapter().getView(1, row, list);
		assertEquals("NCS50DC-02", text(row, R.id.txtDeviceName));
		assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.txtDeviceName)).getCurrentTextColor());
	}
}
