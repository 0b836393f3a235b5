/*
 * Sends debug text to Android's log under the given tag; JobsTest reads these entries back.
 */
package com.obrara.phonelink.highlander;

import android.util.Log;

public class Logger {

	public static void debug(String tag, String text){
		Log.d(tag, text);
	}
}
