/*
 * Keeps a foreground link to a car unit over Bluetooth. onStartCommand creates the static handler,
 * loads the navigation and music app lists, reads the accept state and screen size from the
 * intent, and posts message 1. handleMessage dispatches numbered messages: 1 starts timers and a
 * connect task, 3 starts the SPP reader and command thread, 5 answers the unit according to state,
 * and 8 retries connecting. Static lists and flags are shared with the activities and the
 * receiver; onDestroy cancels the workers and clears them.
 */
package com.obrara.phonelink.highlander;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

public class MyService extends Service{
	protected int lastHeight;
	protected int lastWidth;
	/**
	 * Replaced on each onStartCommand and nulled in onDestroy; sendScreenSize, sendToHandler and
	 * sendWarningRejected use it unchecked, so they need a started service.
	 */
	public static  ServiceHandler serviceHandler;
	/**
	 * naviInfos and musicInfos hold the AppInfo objects shown by ListActivity; the matching
	 * package lists decide in message 11 whether the grid or NoAppActivity opens.
	 */
	public static ArrayList naviInfos = new ArrayList();
	public static ArrayList musicInfos = new ArrayList();
	public static ArrayList naviPackages = new ArrayList();
	public static ArrayList musicPackages = new ArrayList();
	public static boolean running = false;
	public static String logTag = "MyService";
	String naviAppNames [];
	String musicAppNames [];
	BluetoothAdapter bluetoothAdapter = null;
	String macAddress;
    Timer statusTimer = null;
    BluetoothConnectTask connectTask = null;
    private Timer foregroundCheckTimer = null;
    BluetoothSocket socket = null;
    TouchReaderTask sppTask = null;
    boolean sppTaskCancelled = false;
	private final IBinder binder = new ServiceBinder(this);
	private CommandThread sppThread = null;
	/**
	 * Reset to 0 in onCreate, set to 1 by message 7 or an accepted start intent, and set to 2 by
	 * message 10 or any para other than accepted or unread.
	 */
	private int state = 0;  //0-空闲, 1-已经接受，2-拒绝
	/**
	 * Longer and shorter display sides, 0 until a non-zero size arrives; they go out as arg1 and
	 * arg2 of command 1.
	 */
	private int screenLong = 0;
	private int screenShort = 0;
	private int retryCount;
	/**
	 * Set true by the constructor and false by onDestroy; isServiceRunning reports it. running
	 * instead follows onCreate and onDestroy.
	 */
	public static boolean serviceAlive = false;
	String label = null;
	/**
	 * The standard Serial Port Profile service class UUID.
	 */
	static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	static Crc16 crc16 = new Crc16();
	static int messageType = 0;
	static int lastMessageType = -1;
	static int counter = 0;

	public MyService() {
		serviceAlive = true;
	}

	public static boolean isServiceRunning()  {
		return serviceAlive;
	}

	/**
	 * Command 1 carries the sides and the current messageType; it is dropped unless the user has
	 * accepted and the command thread exists.
	 */
	private void sendDisplayState() {
		if((state==1)&&(sppThread != null)){
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("mType", messageType);
			msg.what = 1;
			msg.arg1 = screenLong;
			msg.arg2 = screenShort;
			msg.setData(data);
			sppThread.handler.sendMessage(msg);
		}
	}

    private void sendDisplayStateAgain() {
        if ((state == 1) && (sppThread != null)) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt("mType", messageType);
            msg.what = 1;
            msg.arg1 = screenLong;
            msg.arg2 = screenShort;
            msg.setData(data);
            sppThread.handler.sendMessage(msg);
        }
    }
	
	/**
	 * Unlike the display state, the rejection is sent without checking state, whenever the command
	 * thread exists.
	 */
	private void sendRejectMessage() {
		if(sppThread != null){
			Message msg = new Message();
			msg.what = 2;
			sppThread.handler.sendMessage(msg);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public Notification buildNotification(PendingIntent notifyDetailIntent){
		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("手机连携服务").setContentIntent(notifyDetailIntent)
		    .setContentText("手机连携服务正在运行中");
		return builder.build();
	}
	
	/**
	 * Synchronized on the service, so callers on different threads cannot interleave clearing and
	 * refilling the static lists; a visible ListActivity is then told to redraw.
	 */
	synchronized void refreshAppLists(){
		loadAppLists();
		if(ListActivity.refreshHandler!=null){
			ListActivity.refreshHandler.sendEmptyMessage(0);
		}
	}
	
	 /**
	  * Orders the sides regardless of orientation: 1080 by 1920 gives long 1920 and short 1080; a
	  * zero value keeps the previous sides. Message 7 then sets state 1 and sends the display
	  * state.
	  */
	 public void sendScreenSize(int width, int height){
		 if(width != 0 && height != 0){
			 if(width > height){
				 screenLong = width;
				 screenShort = height;
			 }else{
				 screenLong = height;
				 screenShort = width;
			 }
		 }
		 Message msg = new Message();
	     msg.what = 7;
	     serviceHandler.sendMessage(msg);
	}


	public void handleMessage(Message msg){
		switch (msg.what) {

		// arg1 of 1 means navigation and anything else music; the type extra tells the opened
		// activity which list to show.
		case 11: {
			Logger.debug(logTag,"receive MSG_ID_INTENT");
			Intent intent = new Intent();

			if(msg.arg1 == 1){
				if(naviPackages.size()==0){
					intent.setClass(MyService.this, NoAppActivity.class);
				}else{
					intent.setClass(MyService.this, ListActivity.class);
				}
				intent.putExtra("type", 1);
			}else{
				if(musicPackages.size()==0){
					intent.setClass(MyService.this, NoAppActivity.class);
				}else{
					intent.setClass(MyService.this, ListActivity.class);
				}
				intent.putExtra("type", 2);
			}
			// NEW_TASK is needed to start an activity from a service context; CLEAR_TASK drops
			// earlier activities in that task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
			break;
		case 1:
			Toast.makeText(getApplicationContext(), R.string.toast_4, Toast.LENGTH_SHORT).show();
			Logger.debug(logTag,"receive MSG_ID_BTHID_CONNECTED");
	    	// A non-null connectTask means a connection was already begun, so a repeated message 1
	    	// starts no second timer or connection.
	    	if(connectTask == null){
				startStatusTimer();
		    	if(foregroundCheckTimer == null){
		    		foregroundCheckTimer = new Timer();
		    		ForegroundAppChecker checkerTask = new ForegroundAppChecker(MyService.this,this);
		    		// Checks the foreground app every second, starting at once.
		    		foregroundCheckTimer.schedule(checkerTask, 0, 1000);
		    	}
			    connectTask = new BluetoothConnectTask(MyService.this);
			    connectTask.execute();
			}
			break;
		case 2:
			Toast.makeText(getApplicationContext(), R.string.toast_5, Toast.LENGTH_SHORT).show();
			Logger.debug(logTag,"receive MSG_ID_BTHID_DISCONNECTED");
			break;

		case 3:
			Logger.debug(logTag,"receive MSG_ID_BTSPP_CONNECTED");
			// The null checks keep a repeated SPP-connected message from starting a second reader
			// or command thread.
			if(sppTask == null){
				sppTask = new TouchReaderTask(MyService.this);
				sppTask.execute();
			}
			
			if(sppThread == null){
		    	sppThread = new CommandThread(MyService.this,this);
				sppThread.start();
			}
			
			break;
			
		case 4:
			Toast.makeText(getApplicationContext(), R.string.toast_6, Toast.LENGTH_SHORT).show();
			Logger.debug(logTag,"receive MSG_ID_BTSPP_DISCONNECTED");
			break;
			
		case 5:
			Logger.debug(logTag,"receive MSG_ID_BTSPP_RCV_PHONELINK_REQ");
			// Answers the unit by state: idle asks the user through WarningActivity, accepted
			// resends the display state, rejected resends the rejection.
			if(state == 0){//显示对话框
				Intent intent = new Intent();
				intent.setClass(MyService.this, WarningActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else if(state == 1){
				sendDisplayState();
			}else if(state == 2){
				sendRejectMessage();
			}
			break;
			
		case 13:
            sendDisplayStateAgain();
            break;
			
		case 6:
			Logger.debug(logTag,"receive MSG_ID_PHONE_WH_CHANGED");
			sendDisplayState();
			break;
			
		case 7:  //warning accepted
			Logger.debug(logTag,"receive MSG_ID_WARNING_ACCEPTED");
			state = 1;
			sendDisplayState();
			break;
			
		case 10:  //warning not accepted
			Logger.debug(logTag,"receive MSG_ID_WARNING_NOACCEPTED");
			state = 2;
			sendRejectMessage();
			break;
			
		case 9: 
			Logger.debug(logTag,"receive MSG_ID_BTSPP_RCV_CAR_STS");
			if(msg.arg1 == 0){
				Toast.makeText(getApplicationContext(), R.string.toast_9, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), R.string.toast_8, Toast.LENGTH_SHORT).show();
			}
			break;
			
		case 8:
			// With retryCount 0, 1 and 2 a new connect task starts, so the fourth failure opens
			// FailSafeActivity and stops the service; only onCreate resets the count.
			if(retryCount<3){
				connectTask = new BluetoothConnectTask(MyService.this);
			    connectTask.execute();
			    retryCount++;
			}else{
				Intent intent = new Intent();
				intent.setClass(MyService.this, FailSafeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				stopSelf();
			}
			break;
			
		case 12:  //refresh app lists
		    naviInfos.clear();
	        musicInfos.clear();
		    musicPackages.clear();
		    naviPackages.clear();
			refreshAppLists();
			break;
			
		}
	}
	
	/**
	 * Matches launcher activities, sorted by display name, against the package names in the
	 * music_list and navi_list arrays. A package in both arrays goes only to music, and a package
	 * with two launcher activities is added twice.
	 */
	public void loadAppLists(){
		
	    ArrayList knownMusicPackages = new ArrayList();
		musicAppNames = getResources().getStringArray(R.array.music_list);
		
		for(int i = 0; i < musicAppNames.length; i++){
			knownMusicPackages.add(musicAppNames[i]);
		}
		
	    ArrayList knownNaviPackages = new ArrayList();
		naviAppNames = getResources().getStringArray(R.array.navi_list);
		
		for(int i = 0; i < naviAppNames.length; i++){
			knownNaviPackages.add(naviAppNames[i]);
		}
		
		PackageManager packageManager = getPackageManager(); 
		Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent,0);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager)); 
		musicInfos.clear();
		naviInfos.clear();
		musicPackages.clear();
		naviPackages.clear();
		
        for (ResolveInfo resolveInfo : apps) {
            String activityName = resolveInfo.activityInfo.name;  
            String pkgName = resolveInfo.activityInfo.packageName; 
            String appLabel = (String)resolveInfo.loadLabel(packageManager);  
            appLabel = appLabel.trim();
            Drawable icon = resolveInfo.loadIcon(packageManager); 
            Intent launchIntent = new Intent();
            launchIntent.setComponent(new ComponentName(pkgName,activityName));
            
            if(knownMusicPackages.contains(pkgName)){
                AppInfo appInfo = new AppInfo();
                appInfo.setName(appLabel);
                appInfo.setPackageName(pkgName);
                appInfo.setIcon(icon);
                appInfo.setIntent(launchIntent);
                musicInfos.add(appInfo);
                musicPackages.add(pkgName);
            }else{
        		if(knownNaviPackages.contains(pkgName)){
        			AppInfo appInfo = new AppInfo();
                    appInfo.setName(appLabel);
        			appInfo.setPackageName(pkgName);
                    appInfo.setIcon(icon);
                    appInfo.setIntent(launchIntent);
        			naviPackages.add(pkgName);
                    naviInfos.add(appInfo);
        		}
            }
            
        }
	}
	
	public void sendToHandler(Message msg){
		serviceHandler.sendMessage(msg);
	}
	
	public void sendWarningRejected(){
		Message  message = new Message();
		message.what = 10;
		serviceHandler.sendMessage(message);
	}
	
	/**
	 * Starts DisplayChangeTask once, after one second and then every second; later calls do
	 * nothing while the timer exists.
	 */
	public void startStatusTimer(){
		if(statusTimer == null){
			statusTimer = new Timer();
			statusTimer.schedule(new DisplayChangeTask(this), 1000, 1000);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sppTaskCancelled = false;
		state = 0;
		retryCount = 0;
		running = true;
	}
	@Override
	public void onDestroy() { 
		// Teardown runs from the outside in: timers first, then the connect task, the reader task,
		// the command thread's looper and the socket.
		stopForeground(true);
		if(statusTimer != null){
			statusTimer.cancel();
		}
		if(foregroundCheckTimer != null){
			foregroundCheckTimer.cancel();
			foregroundCheckTimer.purge();
			foregroundCheckTimer = null;
		}
		if(connectTask != null){
			if(connectTask.getStatus() == AsyncTask.Status.RUNNING){
			    connectTask.cancel(true);
			}
			connectTask = null;
		}
		if(sppTask != null){
			sppTaskCancelled = true;
			if(sppTask.getStatus() == AsyncTask.Status.RUNNING){
				sppTask.cancel(true);
			}
			sppTask = null;
		}
		if(sppThread != null){
        	sppThread.stopLooper();
        	sppThread = null;
        }
		try{
			Message msg = new Message();
			msg.what = 4;
			// Calls handleMessage directly instead of posting, so the disconnect toast runs before
			// the handler is nulled below.
			serviceHandler.handleMessage(msg);
			if(socket != null){
				socket.close();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		Logger.debug(logTag,"onDestroy");
		Toast.makeText(getApplicationContext(), R.string.toast_7, Toast.LENGTH_SHORT).show();
		super.onDestroy();
		// Flags and shared lists are cleared last, so isServiceRunning and the activities see the
		// service as gone only after teardown.
		running = false;
		serviceAlive = false;
		naviInfos.clear();
        musicInfos.clear();
	    musicPackages.clear();
	    naviPackages.clear();
	    serviceHandler = null;
	} 
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new handler on each start command replaces the previous one.
		serviceHandler = new ServiceHandler(this);
		refreshAppLists();
		
		// Tapping the foreground notification opens WarningActivity.
		PendingIntent intentDetails = PendingIntent.getActivity(this, 0, new Intent(this,WarningActivity.class), 0);
		Notification notification = buildNotification(intentDetails);
		startForeground(1222, notification);
		
		// "accepted" sets state 1 and "unread" leaves state alone; any other para sets state 2.
		// Both non-unread branches take the width and height extras, treating a zero as absent.
		if(intent.getExtras().getString("para").equals("accepted")){
			state = 1;
			int width = intent.getExtras().getInt("width");
			int height = intent.getExtras().getInt("height");
			if(width != 0 && height != 0){
				if(width > height){
					screenLong = width;
					screenShort = height;
				}else{
					screenLong = height;
					screenShort = width;
				}
			}
		}else if(!intent.getExtras().getString("para").equals("unread")){
			state = 2;
			int width = intent.getExtras().getInt("width");
			int height = intent.getExtras().getInt("height");
			if(width != 0 && height != 0){
				if(width > height){
					screenLong = width;
					screenShort = height;
				}else{
					screenLong = height;
					screenShort = width;
				}
			}
		}
		macAddress = intent.getExtras().getString("mac");	
		Message  message = new Message();
		// Message 1 starts the status and foreground timers and the Bluetooth connect task.
		message.what = 1;
		sendToHandler(message);
	    // START_REDELIVER_INTENT makes the system pass the last intent again if the process is
	    // killed and restarted, so the para and mac extras come back.
	    return START_REDELIVER_INTENT;
	}

}
