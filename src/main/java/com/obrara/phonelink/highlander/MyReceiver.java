/*
 * Turns Bluetooth and package broadcasts into MyService starts, stops and refreshes. A headset
 * connect from a device named with "Car Display" or "Car Navigation" starts the service with para
 * "unread". A headset disconnect, Bluetooth being off, or that car's ACL link dropping stops a
 * running service. Package installs and removals post message 12 so the app lists reload.
 */
package com.obrara.phonelink.highlander;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {
    public String tag = "MyBtReceiver";
	
	public MyReceiver(){
		Log.d(tag, "start");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		int headsetState = 0;
		
		Log.d(tag, "onReceive");
		String action = intent.getAction();
		Log.d(tag, action);
		if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
			headsetState = intent.getExtras().getInt(BluetoothProfile.EXTRA_STATE);
			if(headsetState == BluetoothHeadset.STATE_CONNECTED){
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(device.getName() != null && (device.getName().contains("Car Display")||device.getName().contains("Car Navigation"))){
					Intent serviceIntent = new Intent();
					serviceIntent.setClass(context, MyService.class);
					serviceIntent.putExtra("mac", device.getAddress());
					serviceIntent.putExtra("para", "unread");
					context.startService(serviceIntent);
				}
			}else{
				// Any non-connected state stops the service when the adapter is off; with it on,
				// only STATE_DISCONNECTED does, so connecting and disconnecting states leave it
				// running.
				if((!bluetoothAdapter.isEnabled())||(headsetState == BluetoothProfile.STATE_DISCONNECTED)){
					if(MyService.isServiceRunning()){
						Intent serviceIntent = new Intent();
						serviceIntent.setClass(context, MyService.class);
						context.stopService(serviceIntent);
					}
				}
			}
		}else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
			// Only the loss of the car's ACL link stops the service.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// isServiceRunning reports serviceAlive, which a MyService constructor sets and its
			// onDestroy clears.
			if(MyService.isServiceRunning() && device.getName() != null && (device.getName().contains("Car Display")||device.getName().contains("Car Navigation"))){
				Intent serviceIntent = new Intent();
				serviceIntent.setClass(context, MyService.class);
				context.stopService(serviceIntent);
			}
		}
		// This check is outside the else-if chain, so it is tested for every action. Message 12
		// makes the service clear and reload both app lists; with no handler, the service has not
		// started and the broadcast is dropped.
		if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
			String packageName=intent.getDataString();
			if(MyService.serviceHandler!=null){
				Message  message = new Message();
				message.what = 12;
				MyService.serviceHandler.sendMessage(message);
				Log.d(tag, "安装了软件"+packageName);
			}
        }
        if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
            String packageName=intent.getDataString();
            if(MyService.serviceHandler!=null){
                Message  message = new Message();
                message.what = 12;
            	MyService.serviceHandler.sendMessage(message);
            	Log.d(tag, "卸载了软件"+packageName);
            }
        }
	}

}
