/*
 * Asks the user to accept or reject the car link before MyService sends display data. If the
 * service is running, it binds to it so AcceptClickListener can hand over the screen size
 * directly. Otherwise it requests the headset profile proxy through HeadsetServiceListener;
 * accepting then starts the service only if connectedDevice has been set. On Lollipop and later it
 * first checks for usage-stats access. A new intent with action exit_app closes the screen.
 */
package com.obrara.phonelink.highlander;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;
import java.util.Set;

public class WarningActivity extends Activity {
	Set<BluetoothDevice> bondedDevices;
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Stays null unless set from elsewhere; with no bound service, accepting then starts nothing.
	 */
	protected BluetoothDevice connectedDevice = null;
	/**
	 * Cleared in onCreate before binding; AcceptClickListener uses it only when non-null.
	 */
	protected MyService service;
	protected boolean serviceBound;
	BluetoothProfile.ServiceListener profileListener = new HeadsetServiceListener(this);
	Button acceptButton;
	String logTag = "WarningActivity";
	
	private ServiceConnection serviceConnection = new BoundServiceConnection(this);
	
	protected void readMetrics(DisplayMetrics dm,Display display){
    	display.getMetrics(dm);
    }
    
    /**
     * Needs API 17; AcceptClickListener checks the SDK version before choosing this over
     * readMetrics.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void readRealMetrics(DisplayMetrics dm,Display display){
    	display.getRealMetrics(dm);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// An empty usage-stats query from time 0 to now is taken as missing usage access, so a
    	// toast shows and the settings page opens. The warning screen is still created behind it.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	long ts = System.currentTimeMillis();

        	UsageStatsManager usm = (UsageStatsManager)this.getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
        	List<UsageStats> queryUsageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0, ts);
        	if (null == queryUsageStats || queryUsageStats.isEmpty()) {
        		Toast.makeText(getApplicationContext(), "请打开权限", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
    	}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);
        service = null;
        Button rejectButton = (Button) findViewById(R.id.noaccept_button);
        rejectButton.setOnClickListener(new StartServiceClickListener(this));
        acceptButton = (Button) findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new AcceptClickListener(this));
        if(MyService.running){
        	Intent intent = new Intent();
			intent.setClass(WarningActivity.this, MyService.class);
			Log.d(logTag, "bindService");
			// Flags 0 leave out BIND_AUTO_CREATE, so this only connects to the instance already
			// running.
			bindService(intent, serviceConnection, 0);

        }else{
        	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    		// With Bluetooth off, no profile proxy is requested, so connectedDevice stays null.
    		if(bluetoothAdapter.isEnabled()){
    			Log.d(logTag, "Search BT device");
    			bondedDevices = bluetoothAdapter.getBondedDevices();
    			bluetoothAdapter.getProfileProxy(WarningActivity.this, profileListener, BluetoothProfile.HEADSET);
    		}
        }
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(logTag, "WarningActivity onDestroy");
		if(serviceBound){
			Log.d(logTag, "unbindService");
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}
    
    @Override
	protected void onNewIntent(Intent intent) {
    	// Putting the constant first keeps a null action from throwing.
    	if(intent != null &&"exit_app".equals(intent.getAction())){
        	finish();
        }
		super.onNewIntent(intent);
	}
}
