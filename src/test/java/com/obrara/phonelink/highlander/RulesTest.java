/*
 * Checks the lower-level rules the job tests rest on: the checksum and the dropping of bad frames,
 * the order of sides in the display state, the refusal path, which Bluetooth events start or stop
 * the service, how WarningActivity starts the service by itself, and how the app lists are built
 * and capped.
 */
package com.obrara.phonelink.highlander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;

import car.Car;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules the jobs rest on. */
public class RulesTest extends AppTestBase {

	@Test
	public void framesCarryCrc16CcittFalseAndBadOnesAreDropped() throws Exception {
		byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
		// 0x29B1 is the published CRC-16/CCITT-FALSE check value for the ASCII digits 1 to 9.
		assertEquals(0x29B1, new Crc16().calc(check, 0, check.length));

		startLinked("unread", 0, 0);
		// Car status 0 with its CRC's last byte wrong, then a good car status 1.
		shadowOf(car.socket).getInputStreamFeeder().write(new byte[]{(byte) 0xAA, 9, 1, 0, 0x12, 0x35});
		car.send(9, 1);
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.toast_8)));
		// toast_9 never shows, which proves the bad frame was dropped and the reader picked up the
		// next 0xAA.
		assertFalse(ShadowToast.showedToast(app.getString(R.string.toast_9)));
	}

	@Test
	public void acceptedLinkSendsLongThenShortSideAndZeroKeepsThem() throws Exception {
		// Width 720 and height 1280 are given, and the frame sends 1280 first as the long side.
		MyService service = startLinked("accepted", 720, 1280);
		car.send(5);
		assertEquals("display state: long 1280, short 720, mType 0", nextFrame());
		service.sendScreenSize(1000, 600);
		assertEquals("display state: long 1000, short 600, mType 0", nextFrame());
		// A zero side makes sendScreenSize keep the last sizes, so 1000 by 600 is sent again.
		service.sendScreenSize(0, 500);
		assertEquals("display state: long 1000, short 600, mType 0", nextFrame());
	}

	@Test
	public void rejectedLinkAnswersRequestWithRefusal() throws Exception {
		// With "noaccepted", a link request gets a refusal frame and no screen opens.
		startLinked("noaccepted", 720, 1280);
		car.send(5);
		assertEquals("refusal", nextFrame());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void onlyCarNamesStartAndOnlyDisconnectOrAdapterOffStops() throws Exception {
		// A non-car name starts nothing, while a name other than "Car Display" can still start the
		// service.
		new Car("Headphones").headsetState(BluetoothProfile.STATE_CONNECTED);
		assertNull(shadowOf(app).getNextStartedService());
		new Car("My Car Navigation").headsetState(BluetoothProfile.STATE_CONNECTED);
		assertEquals("unread", shadowOf(app).getNextStartedService().getStringExtra("para"));

		// With serviceAlive set, a connecting state stops the service only once the adapter is
		// off.
		MyService.serviceAlive = true;
		car.headsetState(BluetoothProfile.STATE_CONNECTING);
		assertNull(shadowOf(app).getNextStoppedService());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		car.headsetState(BluetoothProfile.STATE_CONNECTING);
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void warningScreenWithoutServiceStartsItForTheConnectedCar() throws Exception {
		ActivityController<WarningActivity> warning = Robolectric.buildActivity(WarningActivity.class).setup();
		// No usage stats yet: the usage access settings open.
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		shadowOf(Looper.getMainLooper()).idle();
		// With no service running, accepting starts one itself for the bonded car and passes the
		// display height, 470.
		warning.get().findViewById(R.id.accept_button).performClick();
		Intent started = shadowOf(warning.get()).getNextStartedService();
		assertEquals("accepted", started.getStringExtra("para"));
		assertEquals(Car.MAC, started.getStringExtra("mac"));
		assertEquals(470, started.getIntExtra("height", 0));

		new Car("Car Display"); // Robolectric drops the headset proxy that the first screen closed.
		WarningActivity rejecting = Robolectric.buildActivity(WarningActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		rejecting.findViewById(R.id.noaccept_button).performClick();
		assertEquals("noaccepted", shadowOf(rejecting).getNextStartedService().getStringExtra("para"));

		warning = Robolectric.buildActivity(WarningActivity.class).setup();
		warning.newIntent(new Intent("exit_app"));
		assertTrue(warning.get().isFinishing());
	}

	/** Finds the same package in both resource arrays. */
	public static class SameListsService extends MyService {
		@Override
		public Resources getResources() {
			Resources resources = super.getResources();
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// Every array resource returns the same package, so the navigation and music
					// resources both name it.
					return new String[]{"com.both.app"};
				}
			};
		}
	}

	@Test
	public void appListsPutSharedPackagesUnderMusicAndShowTenAtMost() throws Exception {
		install("com.both.app");
		// The service is only created, not started; loadAppLists is called directly.
		Robolectric.buildService(SameListsService.class).create().get().loadAppLists();
		assertEquals(Collections.singletonList("com.both.app"), MyService.musicPackages);
		assertTrue(MyService.naviPackages.isEmpty());

		// Twelve copies of one entry are given, and the adapter reports 10, its cap.
		List<AppInfo> apps = new ArrayList<>(Collections.nCopies(12, (AppInfo) MyService.musicInfos.get(0)));
		assertEquals(10, new AppListAdapter(app, apps, 0, 100).getCount());
	}
}
