/*
 * Shows a grid of navigation or music apps, picked by the "type" extra, from the static lists
 * MyService fills. While alive it publishes a static ListHandler so the service can ask it to
 * redraw after reloading the lists; onDestroy clears it. Cell size comes from the display height
 * minus the status bar.
 */
package com.obrara.phonelink.highlander;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ListActivity extends Activity {
	
	/**
	 * Non-null only between onCreate and onDestroy; MyService.refreshAppLists sends message 0
	 * through it when set.
	 */
	public static ListHandler refreshHandler=null;
    AppListAdapter adapter;
	TextView titleView;
	GridView gridView = null;
	int listType = 0;
	boolean initialized = false;
	Class dimenClass = null;
	Object dimenObject = null;
	Field statusBarField = null;
	int statusBarHeightId = 0;
	int statusBarHeight = 0;
	public static int itemHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.browse_app_list);
		refreshHandler = new ListHandler(this);
		gridView = (GridView) findViewById(R.id.gridviewApp);
		
		// Reads the status bar height id from the internal dimen class by reflection; any failure
		// leaves the height at 0, so cells then use the whole display height.
		try {
			//获取状态栏高度
			dimenClass = Class.forName("com.android.internal.R$dimen");
			dimenObject = dimenClass.newInstance();
			statusBarField = dimenClass.getField("status_bar_height");
			statusBarHeightId = Integer.parseInt(statusBarField.get(dimenObject).toString());
			statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
		} catch (Exception e) {
			statusBarHeight = 0;
			e.printStackTrace();
		}
		
		// Integer division happens before the multiply: a 1920 display with a 75 pixel bar gives
		// 1845 / 11 = 167, times 3 = 501 pixels per cell.
		itemHeight = (getWindowManager().getDefaultDisplay().getHeight()-statusBarHeight) / 11 * 3;
		
		if(getIntent()!=null){
			// A type of 1 selects navigation and any other value music; getExtras is dereferenced,
			// so the starting intent must carry extras.
			listType = getIntent().getExtras().getInt("type");
		}
		
		if(listType == 1){
		    adapter = new AppListAdapter(this,MyService.naviInfos,0, itemHeight);
		}else{
		    adapter = new AppListAdapter(this,MyService.musicInfos,0, itemHeight);
		}
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AppItemClickListener(this));
		gridView.setOnTouchListener(new TouchListener(this));
		titleView = (TextView) findViewById(R.id.text);
		if(listType==1){
			titleView.setText(R.string.navi_list_title);
		}else{
			titleView.setText(R.string.music_list_title);
		}
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        refreshHandler = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
}
