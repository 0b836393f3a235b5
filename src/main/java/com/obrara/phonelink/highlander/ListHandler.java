/*
 * Refreshes the open app grid whenever it is sent a message. It runs on the looper it was created
 * on, ignores the message's content, and has the adapter's grid redraw its cells.
 */
package com.obrara.phonelink.highlander;

import android.os.Handler;
import android.os.Message;

/**
 * Any message makes the open grid show the reloaded lists, which its adapter shares with MyService.
 */
public class ListHandler extends Handler {

	final ListActivity activity;

	ListHandler(ListActivity _activity){
		activity = _activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.adapter.notifyDataSetChanged();
	}
}
