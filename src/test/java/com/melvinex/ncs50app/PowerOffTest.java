/*
 * Checks the power button's dialog on a connected app. No must close the dialog. Yes with Unpair
 * ticked must write one 0x6A frame to the ControllerStandIn, which drops its key and answers 0x6A,
 * and the app must then finish and call System.exit. A SecurityManager turns that exit into an
 * exception the test can catch, and the previous manager is restored afterwards.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;

import com.melvinex.function.BaseInfo;
import com.melvinex.stubs.ControllerStandIn;
import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

/** The power button's dialog; Yes with Unpair ticked unpairs, then the app exits. */
@RunWith(RobolectricTestRunner.class)
public class PowerOffTest {
	private final ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");

	/** Refuses System.exit so that the test JVM lives on and sees it. */
	private static class ExitRefused extends SecurityException {
	}

	@Before
	public void phone() {
		Host.phoneReady();
	}

	@Test
	public void noClosesAndYesWithUnpairExitsOnTheControllersAnswer() {
		ActivityController<MainActivity> main = Host.connect(controller);
		main.get().findViewById(R.id.btnPower).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnNo).performClick();
		assertFalse(dialog.isShowing());

		main.get().findViewById(R.id.btnPower).performClick();
		// Ticking Unpair already sets the stored unpair state before Yes is pressed.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnUnPair).performClick();
		assertTrue(BaseInfo.getUnpairState());
		SecurityManager previous = System.getSecurityManager();
		// checkPermission allows everything, so the only call this manager refuses is System.exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitRefused();
			}
		});
		try {
			ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
			// The condition never holds, so only the refused exit thrown out of the app's queued
			// work ends the wait. fail covers a wait that returns without one.
			Host.until("the exit", () -> false);
			fail("no exit");
		} catch (ExitRefused exit) {
			assertEquals(1, controller.framesOf(0x6A).size());
			assertTrue(main.get().isFinishing());
		} finally {
			// Restored in finally so later tests run under the manager they started with.
			System.setSecurityManager(previous);
		}
	}
}
