package com.melvinex.ncs50app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.melvinex.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The pairing video from Info plays and the screen closes when it ends. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	@Test
	public void pairingVideoPlaysToItsEnd() {
		// The host plays only the video it was told about: the pairing one, 2 s long.
		Uri pairing = Uri.parse("android.resource://com.melvinex.ncs50app/" + R.raw.bluetoothpairing);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), pairing),
				new ShadowMediaPlayer.MediaInfo(2000, 0));
		Host.phoneReady();
		ActivityController<MainActivity> main = Host.launch();
		main.get().findViewById(R.id.btnInfo).performClick();
		ActivityController<InfoActivity> info = Host.open(main, InfoActivity.class);
		info.get().findViewById(R.id.btnBlueTooth).performClick();
		ActivityController<VideoAcitivty> video = Host.open(info, VideoAcitivty.class);

		Host.idleFor(1000);
		assertFalse(video.get().isFinishing());
		Host.idleFor(1000);
		assertTrue(video.get().isFinishing());
	}
}
