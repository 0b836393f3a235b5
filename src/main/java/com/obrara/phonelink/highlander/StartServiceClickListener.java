/*
 * Handles the warning's button. It measures the default display, then either tells an already
 * bound service that the warning was rejected, or starts MyService for the found car device with
 * its address, a "noaccepted" flag and the screen size. It then closes the activity, printing any
 * exception and finishing regardless.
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

class StartServiceClickListener implements View.OnClickListener {
	StartServiceClickListener(WarningActivity _activity) {
		activity = _activity;
	}

	public void onClick(View view) {
		Display display = ((WindowManager) this.activity
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			this.activity.readMetrics(metrics, display);
		else {
			this.activity.readRealMetrics(metrics, display);
		}
		// These pixel sizes are used only in the start-service branch.
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		try {
			// Service already bound: notify it; otherwise start it for the connected car device
			if (this.activity.service != null)
				this.activity.service.sendWarningRejected();
			else if (this.activity.connectedDevice != null) {
				Log.d(this.activity.logTag, "start service");
				Intent intent = new Intent();
				intent.setClass(this.activity, MyService.class);
				intent.putExtra("mac",
						this.activity.connectedDevice.getAddress());
				intent.putExtra("para", "noaccepted");
				intent.putExtra("width", width);
				intent.putExtra("height", height);
				this.activity.startService(intent);
			}

			this.activity.finish();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		this.activity.finish();
	}

	final WarningActivity activity;
}
