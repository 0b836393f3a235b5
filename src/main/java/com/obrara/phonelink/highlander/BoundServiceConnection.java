/*
 * Receives the bind callbacks for WarningActivity's service. On connect it unwraps the binder,
 * stores the service on the activity and sets serviceBound. On disconnect it only logs.
 */
package com.obrara.phonelink.highlander;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class BoundServiceConnection
  implements ServiceConnection
{
  BoundServiceConnection(WarningActivity _activity)
  {
	activity = _activity;
  }
  
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    Log.d(activity.logTag, "onServiceConnected");
    // The cast assumes a ServiceBinder was returned; any other IBinder throws ClassCastException
    // here.
    activity.service = ((ServiceBinder)binder).getService();
    activity.serviceBound = true;
  }
  
  public void onServiceDisconnected(ComponentName name)
  {
    Log.d(activity.logTag, "onServiceDisConnected");
  }
  
  final WarningActivity activity;
}
