/*
 * Drives the app under Robolectric as one JUnit test: Car reports a headset connection, and the
 * service that starts is built, bound and started. Each entry of car.frames is then sent to it,
 * with the main looper run between steps. runFor prints new toasts, screens and frames the car
 * receives. open builds screens from WarningActivity's package and taps the button chosen by
 * car.button.
 */
package car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.obrara.phonelink.highlander.MyService;
import com.obrara.phonelink.highlander.R;
import com.obrara.phonelink.highlander.WarningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The start: runs the app with Robolectric as its host and the Car stand-in as the car.
 * mvn -B test -Dtest=CarStart [-Dcar.name="Car Display"] [-Dcar.frames=5,11:1] [-Dcar.button=accept|reject]
 * It plays the host's part only and prints each screen, toast and frame the car receives.
 */
@RunWith(RobolectricTestRunner.class)
public class CarStart {
	private final Application app = RuntimeEnvironment.getApplication();
	private Car car;
	private int toastsSeen = 0;

	@Test
	public void start() throws Exception {
		car = new Car(System.getProperty("car.name", "Car Display"));
		print("car: " + car.device.getName() + " paired and connected on the headset profile");
		car.headsetState(BluetoothProfile.STATE_CONNECTED);
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null) {
			print("no service started");
			return;
		}
		print("service started: " + started.getExtras());
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class, started).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
				controller.get().onBind(started));
		controller.startCommand(0, 1);
		runFor(3000);
		for (String frame : System.getProperty("car.frames", "5").split(",")) {
			String[] parts = frame.trim().split(":");
			print("car sends: " + frame.trim());
			if (parts.length > 1) {
				car.send(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
			} else {
				car.send(Integer.parseInt(parts[0]));
			}
			runFor(2000);
		}
		print("car: headset disconnected");
		car.headsetState(BluetoothProfile.STATE_DISCONNECTED);
		if (shadowOf(app).getNextStoppedService() != null) {
			controller.destroy();
			runFor(200);
			print("service stopped");
		}
	}

	/** Runs the main looper for a while and prints what the app shows and sends. */
	private void runFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Toast> toasts = shadowOf(app).getShownToasts();
			while (toastsSeen < toasts.size()) {
				print("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen++)), "text"));
			}
			Intent screen;
			while ((screen = shadowOf(app).getNextStartedActivity()) != null) {
				open(screen);
			}
			String frame;
			while ((frame = car.receive(20)) != null) {
				print("car receives: " + frame);
			}
		}
	}

	private void open(Intent screen) throws Exception {
		if (screen.getComponent() == null) {
			print("screen: " + screen.getAction());
			return;
		}
		print("screen: " + screen.getComponent().getShortClassName() + " " + screen.getExtras());
		Class<?> cls = Class.forName(screen.getComponent().getClassName());
		if (cls.getPackage() != WarningActivity.class.getPackage()) {
			return;
		}
		Activity activity = (Activity) Robolectric.buildActivity((Class<Activity>) cls, screen).setup().get();
		if (activity instanceof WarningActivity) {
			shadowOf(Looper.getMainLooper()).idle();
			String button = System.getProperty("car.button", "accept");
			print("tap: " + button);
			activity.findViewById(button.equals("accept") ? R.id.accept_button : R.id.noaccept_button).performClick();
		}
	}

	private static void print(String line) {
		System.out.println("[start] " + line);
	}
}
