/*
 * Starts the display controller's update three times on one screen. A port with nothing listening
 * ends in "TCP Socket not ready.", a receiver that refuses the image ends in "NCS Update
 * Failure.", and a receiver that garbles one block still gets the whole image. After that it
 * checks cancelling the dialog and that a following BCM update starts its bootloader ping.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.DCUpdateStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.net.ServerSocket;

/** The display controller's firmware update over its own Wi-Fi network. */
@RunWith(RobolectricTestRunner.class)
public class DCUpdateTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");
	/**
	 * Set before startUpdate, which reads it.
	 */
	private MaintainActivity maintain;

	@Before
	public void phone() {
		Host.phoneReady();
	}

	/** DC update, the phone joins the controller's network, Start. Returns the update dialog. */
	private Dialog startUpdate(int port) {
		// Points the update's TCP connection at a local socket on the given port.
		System.setProperty("ncs50.update.address", "127.0.0.1");
		System.setProperty("ncs50.update.port", String.valueOf(port));
		maintain.findViewById(R.id.btndcUpdate).performClick();
		Dialog update = ShadowDialog.getLatestDialog();
		// Start stays disabled until the phone has joined the controller's network.
		assertFalse(update.findViewById(R.id.btnUpdateStart).isEnabled());
		Host.until("the controller's network", () -> controller.offerWifi(maintain));
		// One second of clock lets the dialog notice the connection and change its title.
		Host.idleFor(1000);
		assertEquals("WIFI is connected", ((TextView) update.findViewById(R.id.btnTitle)).getText().toString());
		update.findViewById(R.id.btnUpdateStart).performClick();
		return update;
	}

	@Test
	public void imageGoesOverTcpInCheckedBlocks() throws Exception {
		ActivityController<MainActivity> main = Host.connect(controller);
		main.get().findViewById(R.id.btnSetting).performClick();
		maintain = Host.open(main, MaintainActivity.class).get();
		Host.until("the DC version", () -> maintain.findViewById(R.id.btndcUpdate).isEnabled());

		int closed;
		// The socket is opened only to get a free port and is closed at once, so nothing listens
		// there and the connection fails.
		try (ServerSocket nothing = new ServerSocket(0)) {
			closed = nothing.getLocalPort();
		}
		Dialog failed = startUpdate(closed);
		Host.until("the failure", () -> {
			// Each poll moves the clock a second so the failing connection can give up.
			Host.idleFor(1000);
			return !failed.isShowing();
		});
		assertEquals("TCP Socket not ready.", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.txtAlertTitle)).getText().toString());
		// Dismissed so the next attempt starts with no alert open.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDismiss).performClick();

		// the controller refuses the whole image at 0x65: the update fails
		DCUpdateStandIn refusing = new DCUpdateStandIn();
		refusing.refuseImage = true;
		Dialog refused = startUpdate(refusing.port());
		Host.until("the refusal", () -> !refused.isShowing());
		assertEquals("NCS Update Failure.", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.txtAlertTitle)).getText().toString());

		DCUpdateStandIn receiver = new DCUpdateStandIn();
		// the link garbles the first block: the receiver answers 1 and it is sent again
		receiver.garbleNextBlock = true;
		Dialog update = startUpdate(receiver.port());
		ProgressBar progress = update.findViewById(R.id.progressBarDonwload);
		Host.until("the update", () -> !update.isShowing());
		assertEquals(100, progress.getProgress());
		// The first 2600 bytes of the asset; readFully fails if it is shorter.
		byte[] asset = new byte[2600];
		try (DataInputStream in = new DataInputStream(maintain.getAssets().open("ncs50_1.0.19.elf"))) {
			in.readFully(asset);
		}
		// The receiver finishes checking after the dialog has closed, so the test waits for it.
		Host.until("the image checked", () -> receiver.complete);
		assertArrayEquals(asset, receiver.image);
		// The receiver's block count for this image with one block sent again.
		assertEquals(3, receiver.blocks);

		maintain.findViewById(R.id.btndcUpdate).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnUpdateCancel).performClick();
		// A 0x77 frame shows the cancel returned the controller to its mode.
		Host.until("the controller back in its mode", () -> !controller.framesOf(0x77).isEmpty());
		assertTrue(maintain.findViewById(R.id.btndcUpdate).isEnabled());

		// the receiver closed the connection after 0x65, as the restarting controller does: a BCM
		// update on the same screen starts its bootloader ping
		Host.until("the BCM version", () -> maintain.findViewById(R.id.btnBcmUpdate).isEnabled());
		maintain.findViewById(R.id.btnBcmUpdate).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnUpdateStart).performClick();
		Host.until("the bootloader's ping", () -> {
			synchronized (controller.frames) {
				// A three-byte frame with 3 first and 0x20 last, matching the test's label, the
				// bootloader's ping.
				return controller.frames.stream().anyMatch(f -> f.length == 3 && f[0] == 3 && f[2] == 0x20);
			}
		});
	}
}
