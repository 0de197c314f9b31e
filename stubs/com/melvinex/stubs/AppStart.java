/*
 * Starts the app as its users do, here in its host: the launcher, the splash and licence, the
 * controller chosen earlier (the stand-in) connected, a new passcode set, and prints what the main
 * screen then shows. Run it with: mvn -q test -Dtest=AppStart
 */
package com.melvinex.stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinex.ncs50app.MainActivity;
import com.melvinex.ncs50app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Host.phoneReady();
		ControllerStandIn controller = new ControllerStandIn("NCS50DC-01", "00:11:22:33:44:55");
		ActivityController<MainActivity> main = Host.connect(controller);
		TextView battery = main.get().findViewById(R.id.txtBatteryValue);
		Host.until("the battery text", () -> !"0.0 VDC".contentEquals(battery.getText()));
		StringBuilder screen = new StringBuilder("Battery: " + battery.getText() + "\n");
		ListView list = main.get().findViewById(R.id.listFunction);
		for (ViewGroup row : Host.rows(list)) {
			Button onOff = (Button) row.getChildAt(1);
			ViewGroup inOut = (ViewGroup) row.getChildAt(2);
			screen.append(((TextView) row.getChildAt(0)).getText()).append(": ")
					.append(onOff.getVisibility() == View.VISIBLE ? onOff.getText()
							: ((Button) inOut.getChildAt(0)).getText() + " / " + ((Button) inOut.getChildAt(1)).getText())
					.append("\n");
		}
		System.out.print(screen);
	}
}
