/*
 * It is tied to the main looper whichever thread builds it. Messages sent to it from the timer and
 * reader threads are therefore handled one at a time on the main thread.
 */
package com.obrara.phonelink.highlander;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the main looper and hands every message to MyService.handleMessage.
 */
public class ServiceHandler extends Handler {

	final MyService service;

	ServiceHandler(MyService _service){
		super(Looper.getMainLooper());
		service = _service;
	}

	@Override
	public void handleMessage(Message msg) {
		service.handleMessage(msg);
	}
}
