/*
 * Keeps one grid cell's icon and label views, looked up once by id in the cell's view, together
 * with the adapter that made the cell.
 */
package com.obrara.phonelink.highlander;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class AppItemViewHolder {

	final AppListAdapter adapter;
	ImageView icon;
	TextView label;

	AppItemViewHolder(AppListAdapter _adapter, View view){
		adapter = _adapter;
		icon = (ImageView) view.findViewById(R.id.item_icon);
		label = (TextView) view.findViewById(R.id.item_label);
	}
}
