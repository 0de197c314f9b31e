/*
 * Launches MainActivity without Host.phoneReady and with both location providers off. It checks
 * that the app asks for coarse location, opens the location settings for a result, and shows "This
 * phone does not support Bluetooth LE.". Back does not close the app. Returning from the settings
 * with the providers still off finishes it, and dismissing the Bluetooth LE dialog kills the
 * process.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.melvinex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The main screen's checks of the phone at start. */
@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {
	@Test
	public void phoneWithoutBluetoothLeOrLocationIsToldAndAsked() {
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainActivity main = Host.launch().get();

		// Element 0 of the last permission request must be coarse location.
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
		Intent settings = null;
		// Takes every activity started for a result and keeps the location-settings intent,
		// whatever else was started first.
		for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
			if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.intent.getAction())) settings = next.intent;
		}
		assertNotNull(settings);

		Dialog notSupported = ShadowDialog.getLatestDialog();
		assertEquals("This phone does not support Bluetooth LE.",
				((TextView) notSupported.findViewById(R.id.txtAlertTitle)).getText().toString());
		// Back must not finish the activity while the dialog is up.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		// back from the location settings with both providers still off: the app closes
		shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		notSupported.findViewById(R.id.btnDismiss).performClick();
		assertTrue(main.isFinishing());
		// ShadowProcess records the kill of this process rather than ending the JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
