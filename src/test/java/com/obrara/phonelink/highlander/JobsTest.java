/*
 * Drives the app end to end through Robolectric, one test per job: the car's headset broadcasts,
 * the link and its retries, the screens opened, and the frames sent back to the car. Each test
 * uses AppTestBase to start a linked service and then checks toasts, started screens or the
 * strings car.receive decodes.
 */
package com.obrara.phonelink.highlander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import car.Car;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.IOException;

/** One test for each job in shared/JOBS.md. */
public class JobsTest extends AppTestBase {

	@Test
	public void job1CarConnectsServiceStarts() throws Exception {
		// headsetState also steps the main looper, so the receiver has already asked to start the
		// service when it returns.
		car.headsetState(BluetoothProfile.STATE_CONNECTED);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());
		assertEquals(car.device.getAddress(), started.getStringExtra("mac"));
		assertEquals("unread", started.getStringExtra("para"));
	}

	@Test
	public void job2CarGoesServiceStops() throws Exception {
		// The car goes before the connect task has run: the service is destroyed with no socket.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		// Dropping every AsyncTask keeps the connect task from running. Setting the executor back
		// to null afterwards restores normal running for startLinked.
		Robolectric.buildService(MyService.class, new Intent().putExtra("mac", Car.MAC).putExtra("para", "unread"))
				.create().startCommand(0, 1).destroy();
		ShadowPausedAsyncTask.overrideExecutor(null);
		MyService service = startLinked("unread", 0, 0);
		car.headsetState(BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// A device with another name that loses its ACL link must not stop the service; only the
		// car's own ACL drop does.
		BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:CC:DD");
		shadowOf(watch).setName("Watch");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStoppedService());
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car.device));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(app).getNextStoppedService());

		// The stop requests above are only recorded by Robolectric, so the service is still alive
		// and is destroyed here to check its shutdown.
		controller.destroy();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_6)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_7)));
		assertNull(MyService.serviceHandler);
		assertFalse(service.socket.isConnected());
	}

	@Test
	public void job3PackagesChangeListsRebuilt() throws Exception {
		startLinked("unread", 0, 0);
		// Nothing is installed yet, so the navigation grid (type 1) starts empty.
		ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("type", 1)).setup().get();
		assertEquals(0, list.gridView.getCount());

		install("com.baidu.BaiduMap");
		// Robolectric registers the manifest's filters without their data scheme, so no package data.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
		// Broadcasts are delivered only when the main looper runs, so the count is polled through
		// waitFor rather than read once.
		waitFor(() -> list.gridView.getCount() == 1);
		assertEquals("com.baidu.BaiduMap", MyService.naviPackages.get(0));

		shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Main"));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED));
		waitFor(() -> list.gridView.getCount() == 0);
	}

	@Test
	public void job4ServiceStartsAndLinks() throws Exception {
		MyService service = startLinked("unread", 0, 0);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_4)));
		Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(WarningActivity.class.getName(), opens.getComponent().getClassName());
		assertTrue(service.socket.isConnected());
		assertNotNull(service.statusTimer);
	}

	@Test
	public void job5LinkFailsRetriesThenFailSafe() throws Exception {
		// Closing the car's end and setting a connect exception makes every connect attempt fail
		// with IOException.
		car.socket.close();
		shadowOf(car.socket).setConnectException(new IOException("no car"));
		Intent intent = new Intent(app, MyService.class).putExtra("mac", car.device.getAddress()).putExtra("para", "unread");
		controller = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);

		// The fail-safe screen comes only after every attempt has failed and the service has
		// stopped itself.
		Intent screen = nextScreen();
		assertEquals(FailSafeActivity.class.getName(), screen.getComponent().getClassName());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// The first attempt and three retries.
		assertEquals(4, ShadowLog.getLogsForTag(MyService.logTag).stream()
				.filter(log -> log.msg.startsWith("SPP connect failed")).count());

		FailSafeActivity failSafe = Robolectric.buildActivity(FailSafeActivity.class, screen).setup().get();
		View jump = failSafe.findViewById(R.id.jump_button);
		// A PopupMenu is used here only as a source of an empty Menu for onCreateOptionsMenu.
		assertTrue(failSafe.onCreateOptionsMenu(new PopupMenu(failSafe, jump).getMenu()));
		jump.performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(failSafe.isFinishing());
	}

	@Test
	public void job6CarAsksForLink() throws Exception {
		startLinked("unread", 0, 0);
		// Id 5 carries no payload. With para "unread", the service answers by opening
		// WarningActivity; RulesTest covers the accepted and refused answers.
		car.send(5);
		assertEquals(WarningActivity.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void job7WarningScreenBoundToService() throws Exception {
		MyService.lastMessageType = 0;
		startLinked("unread", 0, 0);
		// The screen binds to the binder registered in startLinked. Idling lets the bind callback
		// arrive before any button is pressed.
		WarningActivity warning = Robolectric.buildActivity(WarningActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		warning.findViewById(R.id.accept_button).performClick();
		// Accepting sends the display state with the long side first: 470 then 320 for this
		// display, and mType 0 because messageType was reset.
		assertEquals("display state: long 470, short 320, mType 0", nextFrame());
		assertTrue(warning.isFinishing());

		warning = Robolectric.buildActivity(WarningActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Refusing sends frame 2, which has no payload.
		warning.findViewById(R.id.noaccept_button).performClick();
		assertEquals("refusal", nextFrame());
	}

	@Test
	public void job8CarStatus() throws Exception {
		startLinked("unread", 0, 0);
		// The frame passes through the reader thread and the main looper before the toast appears,
		// so each toast is waited for. Status 0 gives toast_9 and status 1 gives toast_8.
		car.send(9, 0);
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.toast_9)));
		car.send(9, 1);
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.toast_8)));
	}

	@Test
	public void job9CarOpensAppList() throws Exception {
		install("com.tencent.qqmusic");
		startLinked("unread", 0, 0);
		// Type 2 opens the music grid because a listed music app is installed. Type 1 finds no
		// navigation app and opens NoAppActivity instead, with the same type.
		car.send(11, 2);
		Intent screen = nextScreen();
		assertEquals(ListActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(2, screen.getIntExtra("type", 0));
		car.send(11, 1);
		screen = nextScreen();
		assertEquals(NoAppActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals(1, screen.getIntExtra("type", 0));
	}

	@Test
	public void job10AppListScreen() throws Exception {
		install("com.autonavi.minimap");
		startLinked("unread", 0, 0);
		ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("type", 1)).setup().get();
		assertEquals(app.getString(R.string.navi_list_title), list.titleView.getText().toString());

		// With no recycled view, getView builds a new cell. performItemClick then reaches
		// AppItemClickListener, whose intent must carry NEW_TASK.
		View cell = list.adapter.getView(0, null, list.gridView);
		assertEquals("com.autonavi.minimap.Main", ((TextView) cell.findViewById(R.id.item_label)).getText().toString());
		assertEquals(ListActivity.itemHeight, cell.getLayoutParams().height);
		list.gridView.performItemClick(cell, 0, 0);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("com.autonavi.minimap.Main", opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// MOVE is consumed and DOWN is not, so scrolling is blocked while taps still reach the
		// cells.
		assertTrue(shadowOf(list.gridView).getOnTouchListener().onTouch(list.gridView,
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
		assertFalse(shadowOf(list.gridView).getOnTouchListener().onTouch(list.gridView,
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
	}

	@Test
	public void job11NoAppScreen() throws Exception {
		// No service is needed: the message depends only on the type extra.
		NoAppActivity noApp = Robolectric.buildActivity(NoAppActivity.class, new Intent().putExtra("type", 1)).setup().get();
		assertEquals(app.getString(R.string.no_navi_app), noApp.messageView.getText().toString());
		noApp = Robolectric.buildActivity(NoAppActivity.class, new Intent().putExtra("type", 2)).setup().get();
		assertEquals(app.getString(R.string.no_music_app), noApp.messageView.getText().toString());
	}

	@Test
	public void job12DisplayWatch() throws Exception {
		// The link starts as accepted at 320 by 470. Switching to landscape changes the display
		// size, and the display timer then reports it.
		MyService service = startLinked("accepted", 320, 470);
		RuntimeEnvironment.setQualifiers("+land");
		// The frame still puts the long side first, while lastWidth takes the new width, 470.
		assertEquals("display state: long 470, short 320, mType 0", nextFrame());
		assertEquals(470, service.lastWidth);
		assertEquals(320, service.lastHeight);
	}

	@Test
	public void job13ForegroundAppWatch() throws Exception {
		install("com.autonavi.minimap");
		startLinked("accepted", 320, 470);
		long now = System.currentTimeMillis();
		// This usage entry makes the minimap package the one used last, so the checker sets type 1
		// and the next display state carries mType 1.
		shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
				ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.autonavi.minimap")
						.setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
		assertEquals("display state: long 470, short 320, mType 1", nextFrame());
	}
}
