/*
 * Runs the splash three times. The first start shows the licence and the video, and Dismiss closes
 * it without accepting. The second start's Accept opens the main screen. Once accepted, a start
 * goes straight to the main screen. BaseInfo's licence state is what carries acceptance from one
 * start to the next.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.melvinex.function.BaseInfo;
import com.melvinex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Splash, licence page, Accept remembered, Dismiss closes. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	/**
	 * Builds a new LicenseActivity whose page is hidden during the splash. It waits until the page
	 * appears, or until the activity finishes when the licence is already accepted.
	 */
	private LicenseActivity afterSplash() {
		ActivityController<LicenseActivity> license = Robolectric.buildActivity(LicenseActivity.class).setup();
		View page = license.get().findViewById(R.id.scrollView1);
		assertEquals(View.GONE, page.getVisibility());
		Host.until("the splash", () -> page.getVisibility() == View.VISIBLE || license.get().isFinishing());
		return license.get();
	}

	@Test
	public void licenceIsShownUntilAcceptedThenTheSplashLeadsToTheMainScreen() {
		LicenseActivity first = afterSplash();
		assertEquals("file:///android_asset/license.htm",
				shadowOf((android.webkit.WebView) first.findViewById(R.id.webviewLicense)).getLastLoadedUrl());
		// Before acceptance the splash also starts the video screen.
		assertEquals(VideoAcitivty.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		first.findViewById(R.id.btnDismiss).performClick();
		assertTrue(first.isFinishing());
		// Dismiss starts nothing and leaves the licence unaccepted.
		assertNull(shadowOf(first).getNextStartedActivity());
		assertFalse(BaseInfo.getLicenseState());

		LicenseActivity second = afterSplash();
		// Takes the video start off the queue so the next started activity is the one from Accept.
		shadowOf(second).getNextStartedActivity();
		second.findViewById(R.id.btnAccept).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertTrue(second.isFinishing());

		LicenseActivity later = afterSplash();
		assertTrue(later.isFinishing());
		// Once accepted, the first and only start checked is the main screen, and the licence page
		// stays hidden.
		Intent main = shadowOf(later).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(View.GONE, later.findViewById(R.id.scrollView1).getVisibility());
	}
}
