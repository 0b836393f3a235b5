/*
 * Connects to the car off the main thread and reports the result to MyService. doInBackground
 * opens and connects the RFCOMM socket; onPostExecute then runs on the main thread and turns the
 * boolean into a message.
 */
package com.obrara.phonelink.highlander;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Message;

import java.io.IOException;

/**
 * Opens the SPP socket to the car at service.macAddress. Success sends message 3, failure message 8.
 */
class BluetoothConnectTask extends AsyncTask<Void, Void, Boolean> {

	final MyService service;

	BluetoothConnectTask(MyService _service){
		service = _service;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(service.macAddress);
		try{
			// Stored before connecting so onDestroy can close it.
			service.socket = device.createRfcommSocketToServiceRecord(MyService.sppUuid);
			service.socket.connect();
			return true;
		}catch(IOException e){
			// JobsTest counts these log lines to check how many connect attempts were made.
			Logger.debug(MyService.logTag, "SPP connect failed: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean connected) {
		Message msg = new Message();
		// Only the boolean reaches the handler; the exception text stays in the log.
		msg.what = connected ? 3 : 8;
		service.sendToHandler(msg);
	}
}
