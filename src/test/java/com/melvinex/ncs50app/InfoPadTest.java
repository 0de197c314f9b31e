/*
 * With a 600dp-wide screen qualifier, Robolectric picks the wide resources. The test checks the
 * info page still shows the app version, and that the parent of the Support button lays its
 * children out vertically.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvinex.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** On a tablet, the info page takes its pad layout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp")
public class InfoPadTest {
	@Before
	public void phone() {
		Host.phoneReady();
	}

	@Test
	public void tabletShowsThePadLayout() {
		ActivityController<MainActivity> main = Host.launch();
		main.get().findViewById(R.id.btnInfo).performClick();
		InfoActivity info = Host.open(main, InfoActivity.class).get();
		// The same version text as on a phone.
		assertEquals("App Version Info:1.0", ((TextView) info.findViewById(R.id.txtAppInfo)).getText().toString());
		// the pad layout stacks the three buttons beside the page
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) info.findViewById(R.id.btnSupport).getParent()).getOrientation());
	}
}
