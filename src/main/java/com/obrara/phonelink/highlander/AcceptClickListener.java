/*
 * Handles a tap on the warning's accept button. It measures the full display and passes the size
 * to a bound MyService. Without a bound service, it starts MyService with the size and the
 * connected device's address instead. It then closes the activity.
 */
package com.obrara.phonelink.highlander;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

class AcceptClickListener implements View.OnClickListener{

	final WarningActivity activity;

	AcceptClickListener(WarningActivity _activity){
		activity = _activity;
	}
	
	
	@Override
	public void onClick(View view) {
		DisplayMetrics dm = new DisplayMetrics();
		Log.d(activity.logTag, "warning Accepted");
		WindowManager windowManager = (WindowManager)activity.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// getRealMetrics exists only from API 17 (JELLY_BEAN_MR1), so older devices fall back to
		// getMetrics, which may leave out system decoration areas.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ){
			activity.readMetrics(dm, display);
		}else{
			activity.readRealMetrics(dm, display);
		}
		int width = dm.widthPixels;  
		int height = dm.heightPixels;
		try{
			if(activity.service != null){
				Log.d(activity.logTag, "call sendWarningAccept");
				activity.service.sendScreenSize(width, height);
			}else{
				// The "accepted" para makes onStartCommand set state 1 and the screen sides
				// itself. If no device is known, nothing is sent, but the activity still finishes.
				if(activity.connectedDevice != null){
					Log.d(activity.logTag, "start service");
					Intent intent = new Intent();
					intent.setClass(activity, MyService.class);
					intent.putExtra("mac", activity.connectedDevice.getAddress());
			    	intent.putExtra("para", "accepted");
			    	intent.putExtra("width", width);
			    	intent.putExtra("height", height);
					activity.startService(intent);
				}
			}
			activity.finish();
		}catch(Throwable t){
			t.printStackTrace();
		}
	}

}
