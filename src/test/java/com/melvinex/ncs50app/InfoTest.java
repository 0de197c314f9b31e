/*
 * Opens the info page from the main screen. It checks the local page and version text are shown,
 * that Support and outside links go to a viewing intent, and that local links stay in the page.
 * The title and Support button are hidden on a local link and shown again when Back leaves it.
 * Video opens the video screen.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The info page, its version, support and links. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	@Before
	public void phone() {
		Host.phoneReady();
	}

	@Test
	public void infoShowsVersionOpensSupportOutsideAndKeepsLocalLinks() {
		ActivityController<MainActivity> main = Host.launch();
		main.get().findViewById(R.id.btnInfo).performClick();
		InfoActivity info = Host.open(main, InfoActivity.class).get();
		WebView page = info.findViewById(R.id.webviewInfo);
		// The page is the local asset dcinfo.htm.
		assertEquals("file:///android_asset/dcinfo.htm", shadowOf(page).getLastLoadedUrl());
		assertEquals("App Version Info:1.0", ((TextView) info.findViewById(R.id.txtAppInfo)).getText().toString());

		info.findViewById(R.id.btnSupport).performClick();
		Intent support = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		// Support starts an ACTION_VIEW intent for the support address.
		assertEquals("http://www.vendor.example/support", support.getDataString());

		WebViewClient links = shadowOf(page).getWebViewClient();
		// An outside link is not loaded in the page (true) but handed to an ACTION_VIEW activity.
		assertTrue(links.shouldOverrideUrlLoading(page, "http://www.vendor.example/"));
		assertEquals("http://www.vendor.example/", shadowOf(info).getNextStartedActivity().getDataString());
		// A local asset link loads in the page (false), and the title and Support button are
		// hidden.
		assertFalse(links.shouldOverrideUrlLoading(page, "file:///android_asset/license.htm"));
		assertEquals(View.GONE, info.findViewById(R.id.txtTitle).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.btnSupport).getVisibility());
		shadowOf(page).setCanGoBack(true);
		// With page history, Back is consumed, returning true, and shows the title and Support
		// button again.
		assertTrue(info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, info.findViewById(R.id.txtTitle).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.btnSupport).getVisibility());

		info.findViewById(R.id.btnVideo).performClick();
		Intent video = shadowOf(info).getNextStartedActivity();
		assertEquals(VideoAcitivty.class.getName(), video.getComponent().getClassName());
		// VideoType is false when opened from the info page.
		assertFalse(video.getBooleanExtra("VideoType", false));
	}
}
