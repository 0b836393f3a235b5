/*
 * Feeds an app list to a grid as square cells of a fixed pixel size, reusing each cell's view
 * holder, and shows at most the first ten entries.
 */
package com.obrara.phonelink.highlander;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

public class AppListAdapter extends BaseAdapter{

	private List items = null;
	LayoutInflater inflater = null;
	int mode = 0;
	Context context;
	int itemSize;
	
	public AppListAdapter(Context context, List items, int mode, int itemSize){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.context = context;
		this.mode = mode;
		this.itemSize = itemSize;
	}
	
	@Override
	public int getCount() {
		// Longer lists are cut, not paged: with 14 apps, getCount returns 10 and positions 10 to
		// 13 are never asked for.
		if(items.size()<=10){
			return items.size();
		}else{
			return 10;
		}
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View thisView = null;
		AppItemViewHolder holder=null;
		
		// A recycled view with no holder tag is inflated fresh, so every view returned carries an
		// AppItemViewHolder for reuse.
		if((convertView == null)||(convertView.getTag() == null))
		{
			thisView = inflater.inflate(R.layout.browse_app_item, null);
			// Width and height are both itemSize, which ListActivity derives from the display
			// height, giving square cells.
			thisView.setLayoutParams(new AbsListView.LayoutParams(itemSize,itemSize));
			holder = new AppItemViewHolder(this, thisView);
			thisView.setTag(holder);
		}else{
			holder = (AppItemViewHolder) convertView.getTag();
			thisView = convertView;
		}
		AppInfo info = (AppInfo) getItem(position);
		holder.icon.setImageDrawable(info.getIcon());
		holder.label.setText(info.getName());
		return thisView;

	}

}
