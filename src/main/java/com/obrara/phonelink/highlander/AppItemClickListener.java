/*
 * Handles taps in the app grid: the tapped position is looked up in the ListActivity's adapter,
 * and that entry's own intent is started from the activity.
 */
package com.obrara.phonelink.highlander;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a cell starts that app's launcher activity in a task of its own.
 */
class AppItemClickListener implements AdapterView.OnItemClickListener {

	final ListActivity activity;

	AppItemClickListener(ListActivity _activity){
		activity = _activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the adapter directly, so the cells' order on screen must match the
		// order of the adapter's list.
		AppInfo info = (AppInfo) activity.adapter.getItem(position);
		Intent intent = info.getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
