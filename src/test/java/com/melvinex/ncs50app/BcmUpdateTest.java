package com.melvinex.ncs50app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.ProgressBar;

import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;

/** The board controller's firmware update over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BcmUpdateTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");

	@Before
	public void phone() {
		Host.phoneReady();
	}

	@Test
	public void imageIsSentInCheckedPacketsAndVersionsAreAskedAgain() throws Exception {
		ActivityController<MainActivity> main = Host.connect(controller);
		main.get().findViewById(R.id.btnSetting).performClick();
		MaintainActivity maintain = Host.open(main, MaintainActivity.class).get();
		Host.until("the BCM version", () -> maintain.findViewById(R.id.btnBcmUpdate).isEnabled());
		// The count of 0x66 frames so far, so that a later increase shows the versions were asked
		// again.
		int versionsAsked = controller.framesOf(0x66).size();

		maintain.findViewById(R.id.btnBcmUpdate).performClick();
		Dialog update = ShadowDialog.getLatestDialog();
		ProgressBar progress = update.findViewById(R.id.progressBarDonwload);
		// the line garbles the first data packet: the controller refuses it and it is sent again
		controller.garbleNextData = true;
		update.findViewById(R.id.btnUpdateStart).performClick();
		Host.until("the update", () -> !update.isShowing());
		assertEquals(100, progress.getProgress());
		// The flag is cleared once the garbled packet has reached the controller.
		assertFalse(controller.garbleNextData);
		byte[] asset = new byte[10240];
		// readFully fails if the asset is shorter than 10240 bytes; those bytes must equal the
		// image the controller assembled.
		try (DataInputStream in = new DataInputStream(maintain.getAssets().open("bcm_1.0.09.bin"))) {
			in.readFully(asset);
		}
		assertArrayEquals(asset, controller.firmware);
		Host.until("the versions asked again", () -> controller.framesOf(0x66).size() > versionsAsked);
	}
}
