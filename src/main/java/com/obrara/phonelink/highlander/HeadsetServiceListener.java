/*
 * Uses the Bluetooth headset profile proxy to scan the activity's bonded devices for a connected
 * car display or navigation unit. It stores that device as the activity's connectedDevice, which
 * the start button then uses, and closes the proxy when the scan ends.
 */
package com.obrara.phonelink.highlander;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;


class HeadsetServiceListener
  implements BluetoothProfile.ServiceListener
{
  HeadsetServiceListener(WarningActivity _activity)
  {
	  activity = _activity;
  }

  public void onServiceConnected(int profile, BluetoothProfile proxy)
  {
    BluetoothHeadset headset = (BluetoothHeadset)proxy;
    for (BluetoothDevice device : activity.bondedDevices)
    {
      int connectionState = headset.getConnectionState(device);
      String name = device.getName();
      // A device with a null name is skipped, and only names containing one of the two substrings
      // count.
      if ((name != null) && ((name.contains("Car Display")) || ((name.contains("Car Navigation")))))
      {
        Log.d(activity.logTag, "Found Car DisPlay, bt sts " + connectionState);
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
          activity.connectedDevice = device;
          // The first matching device that is connected wins, and later bonded devices are not
          // checked.
          break;
        }
      }
    }
    activity.bluetoothAdapter.closeProfileProxy(profile, proxy);
  }

  public void onServiceDisconnected(int profile)
  {
  }
  
  final WarningActivity activity;
}
