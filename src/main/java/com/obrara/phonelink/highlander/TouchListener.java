/*
 * Returning true for ACTION_MOVE consumes the event before the grid sees it. Every other action
 * returns false, and the grid handles it as usual.
 */
package com.obrara.phonelink.highlander;

import android.view.MotionEvent;
import android.view.View;

/**
 * The grid is one fixed page sized to the screen: moves are consumed so it never scrolls, and taps
 * go through to the cells.
 */
class TouchListener implements View.OnTouchListener {

	final ListActivity activity;

	TouchListener(ListActivity _activity){
		activity = _activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return event.getAction() == MotionEvent.ACTION_MOVE;
	}
}
