/*
 * Polls the default display on a timer and compares its size with lastWidth and lastHeight kept on
 * MyService. It stores the new size before sending, so one change is reported once.
 */
package com.obrara.phonelink.highlander;

import android.content.Context;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import java.util.TimerTask;

/**
 * Sends message 6 when the phone's display width or height differs from the last one seen.
 */
class DisplayChangeTask extends TimerTask {

	final MyService service;

	DisplayChangeTask(MyService _service){
		service = _service;
	}

	@Override
	public void run() {
		// The width and height follow rotation, so turning the phone swaps them and counts as a
		// change. In JobsTest, switching to landscape gives 470 by 320.
		Display display = ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		if(width != service.lastWidth || height != service.lastHeight){
			service.lastWidth = width;
			service.lastHeight = height;
			Message msg = new Message();
			msg.what = 6;
			service.sendToHandler(msg);
		}
	}
}
