/*
 * Works out the app in front from usage statistics on a timer and maps it to a type using
 * MyService's package lists. The type is kept in static fields of MyService, so the last value
 * outlives any one service instance, which is why AppTestBase resets them. Message 13 goes to the
 * service only when the type changes.
 */
package com.obrara.phonelink.highlander;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Message;

import java.util.TimerTask;

/**
 * Sets MyService.messageType from the app in front (1 navigation, 2 music, 0 other) and sends
 * message 13 when it changes.
 */
class ForegroundAppChecker extends TimerTask {

	final Context context;
	final MyService service;

	ForegroundAppChecker(Context _context, MyService _service){
		context = _context;
		service = _service;
	}

	@Override
	public void run() {
		UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		// The app in front is the one used last during the past minute.
		String foreground = null;
		long lastUsed = 0;
		for(UsageStats stats : usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 60000, now)){
			if(stats.getLastTimeUsed() > lastUsed){
				lastUsed = stats.getLastTimeUsed();
				foreground = stats.getPackageName();
			}
		}
		if(MyService.naviPackages.contains(foreground)){
			MyService.messageType = 1;
		}else if(MyService.musicPackages.contains(foreground)){
			MyService.messageType = 2;
		}else{
			MyService.messageType = 0;
		}
		// Example: going from music (2) to an unlisted app gives 0, which differs from 2, so
		// lastMessageType becomes 0 and one message 13 is sent; the next run sends nothing.
		if(MyService.messageType != MyService.lastMessageType){
			MyService.lastMessageType = MyService.messageType;
			Message msg = new Message();
			msg.what = 13;
			service.sendToHandler(msg);
		}
	}
}
