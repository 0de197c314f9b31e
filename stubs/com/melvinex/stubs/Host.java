/*
 * The phone that the app runs on here, under Robolectric, as its users have it: Bluetooth LE
 * present and on, location on and allowed. It moves the app's screens in Android's order and lets
 * the main looper run until the app has done something.
 */
package com.melvinex.stubs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvinex.bt.NCSControl;
import com.melvinex.ncs50app.LicenseActivity;
import com.melvinex.ncs50app.MainActivity;
import com.melvinex.ncs50app.PasscodeActivity;
import com.melvinex.ncs50app.R;
import com.melvinex.ncs50app.VideoAcitivty;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {
	private Host() {
	}

	public static void phoneReady() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The controller that an earlier use of the app chose (Maintain, BCM select). */
	public static void storedController(String address) {
		RuntimeEnvironment.getApplication().getSharedPreferences(NCSControl.BCM_CONTROL, 0).edit()
				.putString(NCSControl.BCM_ADDRESS, address).commit();
	}

	/**
	 * Starts the app at its launcher, waits out the splash, accepts the licence if it is shown and
	 * returns the main screen.
	 */
	public static ActivityController<MainActivity> launch() {
		ActivityController<LicenseActivity> license = Robolectric.buildActivity(LicenseActivity.class).setup();
		View page = license.get().findViewById(R.id.scrollView1);
		until("the splash", () -> page.getVisibility() == View.VISIBLE || license.get().isFinishing());
		if (!license.get().isFinishing()) {
			Intent video = shadowOf(license.get()).getNextStartedActivity();
			assertEquals(VideoAcitivty.class.getName(), video.getComponent().getClassName());
			license.get().findViewById(R.id.btnAccept).performClick();
		}
		return open(license, MainActivity.class);
	}

	/**
	 * Launches the app with the controller chosen earlier, lets it connect and sets a new passcode
	 * (1111) on the passcode screen that the connection opens; returns the main screen.
	 */
	public static ActivityController<MainActivity> connect(ControllerStandIn controller) {
		storedController(controller.address);
		ActivityController<MainActivity> main = launch();
		controller.advertise(-60);
		until("the passcode screen", () -> PasscodeActivity.sbPasscode);
		ActivityController<PasscodeActivity> passcode = open(main, PasscodeActivity.class);
		for (int i = 0; i < 8; i++) passcode.get().findViewById(R.id.btnKey1).performClick();
		back(passcode, main);
		return main;
	}

	/** The rows that a list's adapter shows: a main-list row is name, On/Off button, In/Out buttons. */
	public static List<ViewGroup> rows(ListView list) {
		List<ViewGroup> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((ViewGroup) list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** Opens the screen that from started: from pauses, the new one resumes, then from stops. */
	public static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> screen) {
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		from.pause();
		ActivityController<T> to = Robolectric.buildActivity(screen, intent).setup();
		from.stop();
		return to;
	}

	/** Closes top and returns to below, in Android's order. */
	public static void back(ActivityController<?> top, ActivityController<?> below) {
		top.pause();
		below.restart().resume();
		top.stop().destroy();
	}

	/** Lets the main looper run until done holds; fails after 150 s. */
	public static void until(String what, BooleanSupplier done) {
		long end = System.nanoTime() + 150_000_000_000L;
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Moves the host's clock, running what falls due. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
