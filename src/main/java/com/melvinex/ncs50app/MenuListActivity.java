package com.melvinex.ncs50app;

import android.os.Bundle;

import com.melvinex.adapter.MenuAdapter;
import com.melvinex.function.FunctionSetting;
import com.mobeta.android.dslv.DragSortListView;

/**
 * Edits the function menu: rename, On/Off and drag to reorder. The edited list is kept when the
 * screen closes.
 */
public class MenuListActivity extends BaseActivity {

	private MenuAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menulist);

		DragSortListView lstMenu = findViewById(R.id.listMenu);
		mAdapter = new MenuAdapter(this);
		mAdapter.setFunction(FunctionSetting.getInstance().getSetting());
		// setAdapter makes the adapter the list's drop listener
		lstMenu.setAdapter(mAdapter);
	}

	@Override
	protected synchronized void onPause() {
		super.onPause();
		if (isFinishing()) {
			FunctionSetting setting = FunctionSetting.getInstance();
			setting.setSetting(mAdapter.getFunction());
			setting.save();
		}
	}
}
