/*
 * Holds its NoAppActivity but overrides no handling, so messages sent to it do nothing.
 */
package com.obrara.phonelink.highlander;

import android.os.Handler;

public class NoAppHandler extends Handler {

	final NoAppActivity activity;

	NoAppHandler(NoAppActivity _activity){
		activity = _activity;
	}
}
