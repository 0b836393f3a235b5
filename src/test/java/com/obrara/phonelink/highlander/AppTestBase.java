/*
 * Gives every Robolectric test a new car, clean MyService statics, a helper that starts and binds
 * MyService as the system would, and polling helpers that step the main looper until a condition,
 * frame or screen appears. Tests call startLinked first, then drive the car with car.send and read
 * its frames with nextFrame. stopService destroys the service after each test, but only while
 * serviceHandler is still set.
 */
package com.obrara.phonelink.highlander;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import car.Car;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.Callable;

/** Runs the app with the car stand-in; each test's service is destroyed after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	Application app;
	Car car;
	ServiceController<MyService> controller;

	@Before
	public void setUpCar() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// These fields are static, so values from an earlier test would otherwise carry over.
		MyService.running = false;
		MyService.messageType = 0;
		MyService.lastMessageType = 0;
		// Making the car here bonds and headset-connects it before each test; its name decides
		// whether the app treats it as a car.
		car = new Car("Car Display");
	}

	@After
	public void stopService() {
		// A null serviceHandler means the test already destroyed the service, as job2 does, so a
		// second destroy is skipped.
		if (controller != null && MyService.serviceHandler != null) {
			controller.destroy();
		}
	}

	/** Starts MyService as Android would, bound for WarningActivity, and waits for the link. */
	MyService startLinked(String para, int width, int height) throws Exception {
		Intent intent = new Intent(app, MyService.class).putExtra("mac", Car.MAC).putExtra("para", para)
				.putExtra("width", width).putExtra("height", height);
		controller = Robolectric.buildService(MyService.class, intent).create();
		MyService service = controller.get();
		// Registers this service's binder, so a later bindService from WarningActivity reaches
		// this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(intent));
		// The display watch sends nothing until the display really changes.
		Display display = app.getSystemService(WindowManager.class).getDefaultDisplay();
		service.lastWidth = display.getWidth();
		service.lastHeight = display.getHeight();
		controller.startCommand(0, 1);
		waitFor(() -> service.sppTask != null);
		return service;
	}

	/** Runs the main looper until the condition holds, at most 5 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Each pass runs queued main-thread work, such as handler messages from the background
			// tasks, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Fails the test with "timed out" once 5 s pass without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The next frame the car receives, decoded. */
	String nextFrame() throws Exception {
		String[] frame = new String[1];
		// receive(0) never sleeps. The waiting is done by waitFor, which keeps the main looper
		// moving so the phone can produce the frame.
		waitFor(() -> (frame[0] = car.receive(0)) != null);
		return frame[0];
	}

	/** Installs a launcher activity for the package. */
	void install(String packageName) {
		// The activity name is the package plus .Main, and this is the label the grid tests expect
		// to see.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// The MAIN and LAUNCHER filter is what makes the package appear in queries for launchable
		// activities.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** The next screen the app opened, waiting for it at most 5 s. */
	Intent nextScreen() throws Exception {
		Intent[] screen = new Intent[1];
		// getNextStartedActivity consumes the intent, so each screen is returned only once.
		waitFor(() -> (screen[0] = shadowOf(app).getNextStartedActivity()) != null);
		return screen[0];
	}
}
