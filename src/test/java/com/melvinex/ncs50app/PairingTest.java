/*
 * Covers connecting to the stored address, first pairing, reconnecting and a refused reconnect
 * against a ControllerStandIn. The first pairing sends a new key in 0x6B, which the controller
 * keeps and answers with 0x72 states 2 then 0. After the link drops, the app scans again and must
 * send the same key in 0x6F, and the controller answers 0x72 with 0 if it knows the key. Once the
 * controller has cleared its keys, the same 0x6F gets 0x72 with 1 and the app shows "Connect
 * Failed".
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.melvinex.bt.NCSControl;
import com.melvinex.function.BaseInfo;
import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Connecting to the stored controller, pairing with a new key, later with the stored one. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");

	@Before
	public void phone() {
		Host.phoneReady();
	}

	private static boolean scanning() {
		// Scanning means at least one LE scan callback is registered with the shadow adapter.
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	private static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when there is no dialog, it is closed, or it has no alert title view.
		TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.txtAlertTitle);
		return title == null ? null : title.getText().toString();
	}

	@Test
	public void newKeyIsPairedAndKeptThenSentAgainAfterALostLink() {
		Host.storedController(controller.address);
		TextView battery = Host.launch().get().findViewById(R.id.txtBatteryValue);
		assertTrue(scanning());
		controller.advertise(-83);
		// An advertisement at -83 leaves the app unconnected, while -82 below connects it. So the
		// app's signal cut-off lies between these two values.
		assertFalse(NCSControl.getInstance().isBCMConnected());

		controller.advertise(-82);
		Host.until("the passcode screen", () -> PasscodeActivity.sbPasscode);
		assertEquals(1, controller.framesOf(0x6B).size());
		// Bytes 3 to 18 of the 0x6B frame hold the 16-character key, which must also be what
		// BaseInfo stored.
		String key = new String(controller.framesOf(0x6B).get(0), 3, 16);
		assertTrue(key.matches("[0-9A-Z]{16}"));
		assertEquals(key, BaseInfo.readConnectionKey());
		Host.until("the state shown", () -> "12.6 VDC".contentEquals(battery.getText()));

		// The next state answer carries 12 and 1, so the battery shows "12.1 VDC" after the
		// reconnect.
		controller.deciVolts = 121;
		controller.dropLink();
		Host.until("the scan again", PairingTest::scanning);
		controller.advertise(-60);
		Host.until("the stored key sent", () -> controller.framesOf(0x6F).size() == 1);
		assertEquals(key, new String(controller.framesOf(0x6F).get(0), 3, 16));
		// The reconnect used the stored key in 0x6F, so no second 0x6B was written.
		assertEquals(1, controller.framesOf(0x6B).size());
		Host.until("the state shown", () -> "12.1 VDC".contentEquals(battery.getText()));

		// the controller has forgotten the phone
		controller.keys.clear();
		controller.dropLink();
		Host.until("the scan again", PairingTest::scanning);
		controller.advertise(-60);
		Host.until("the refusal", () -> "Connect Failed".equals(alert()));
	}
}
