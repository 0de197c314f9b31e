/*
 * Opens Edit menu from Maintain. It renames the first function, switches the second off and drags
 * the fourth to the top, then goes back to the main screen. There the shown list must follow the
 * new order without the switched-off function, and the saved setting must hold all eight
 * functions.
 */
package com.melvinex.ncs50app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinex.adapter.MenuAdapter;
import com.melvinex.function.Function;
import com.melvinex.function.FunctionSetting;
import com.melvinex.stubs.Host;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Renaming, switching off and reordering functions (Maintain, Edit menu). */
@RunWith(RobolectricTestRunner.class)
public class EditMenuTest {
	@Before
	public void phone() {
		Host.phoneReady();
	}

	@Test
	public void editedMenuIsKeptAndShownOnTheMainScreen() {
		ActivityController<MainActivity> main = Host.launch();
		main.get().findViewById(R.id.btnSetting).performClick();
		ActivityController<MaintainActivity> maintain = Host.open(main, MaintainActivity.class);
		maintain.get().findViewById(R.id.btnEditMenu).performClick();
		ActivityController<MenuListActivity> edit = Host.open(maintain, MenuListActivity.class);
		DragSortListView list = edit.get().findViewById(R.id.listMenu);
		// The list wraps the adapter, so getInputAdapter returns the MenuAdapter itself.
		MenuAdapter adapter = (MenuAdapter) list.getInputAdapter();

		// rename the light: an empty name is refused
		adapter.getView(0, null, list).findViewById(R.id.btnmodifyname).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		EditText name = rename.findViewById(R.id.etConfigName);
		name.setText("");
		rename.findViewById(R.id.btnOK).performClick();
		// An empty name keeps the dialog open.
		assertTrue(rename.isShowing());
		name.setText("Porch");
		rename.findViewById(R.id.btnOK).performClick();
		assertFalse(rename.isShowing());
		// Motor1 off, Motor3 moved to the top
		adapter.getView(1, null, list).findViewById(R.id.btnfunction).performClick();
		// Moves the function at position 3, Motor3, to position 0, so the order becomes Motor3,
		// Porch, Motor1, Motor2 and so on.
		adapter.drop(3, 0);

		// Going back finishes the screen, so MenuListActivity.onPause saves the edited list.
		edit.get().onBackPressed();
		Host.back(edit, maintain);
		maintain.get().findViewById(R.id.btnHome).performClick();
		Host.back(maintain, main);
		List<String> shown = new ArrayList<>();
		for (ViewGroup row : Host.rows((ListView) main.get().findViewById(R.id.listFunction))) {
			shown.add(((TextView) row.getChildAt(0)).getText().toString());
		}
		// Seven rows: Motor1 is off and not shown.
		assertEquals(Arrays.asList("Motor3", "Porch", "Motor2", "Motor4", "Motor5", "Motor6", "Motor7"), shown);

		// The test expects getSetting to give back the saved list after its in-memory copy is
		// cleared.
		FunctionSetting.getInstance().getSetting().clear();
		List<Function> saved = FunctionSetting.getInstance().getSetting();
		assertEquals("Motor3", saved.get(0).getName());
		assertEquals("Porch", saved.get(1).getName());
		// Position 2 is Motor1, now off.
		assertEquals(Function.BUTTON_STATE_OFF, saved.get(2).getState());
		assertEquals(8, saved.size());
	}
}
