package com.obrara.phonelink.highlander;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class BoundServiceConnection
  implements ServiceConnection
{
  BoundServiceConnection(WarningActivity paramWarningActivity)
  {
	activity = paramWarningActivity;
  }
  
  public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    Log.d(activity.logTag, "onServiceConnected");
    // Works only if the bound service returns a ServiceBinder, or the cast fails; service is
    // assigned before serviceBound becomes true.
    activity.service = ((ServiceBinder)paramIBinder).getService();
    activity.serviceBound = true;
  }
  
  public void onServiceDisconnected(ComponentName paramComponentName)
  {
    Log.d(activity.logTag, "onServiceDisConnected");
  }
  
  final WarningActivity activity;
}
