/*
 * Takes the user from the fail-safe screen to the system Bluetooth settings. Finishing the
 * activity right after the start means that coming back from settings does not show the fail-safe
 * screen again.
 */
package com.obrara.phonelink.highlander;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * Opens the phone's Bluetooth settings and closes the fail-safe screen.
 */
class SettingsClickListener implements View.OnClickListener {

	final FailSafeActivity activity;

	SettingsClickListener(FailSafeActivity _activity){
		activity = _activity;
	}

	@Override
	public void onClick(View view) {
		activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
		activity.finish();
	}
}
