/*
 * Plays the car's side in tests. The constructor enables the adapter and bonds and
 * headset-connects one device at MAC under the given name. send writes CRC-checked frames into the
 * phone's input. receive decodes the phone's frames and throws on anything other than a display
 * state or a refusal.
 */
package car;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.obrara.phonelink.highlander.Crc16;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/**
 * STAND-IN for the car's display, a device that can't be had here. Once made, it is paired and
 * connected on the headset profile in Robolectric's Bluetooth, and it plays the car's side of the
 * SPP link over Robolectric's socket: frames of 0xAA, id, payload length, payload and a CRC-16
 * (high byte first) over id, length and payload, as the README describes.
 */
public class Car {
	public static final String MAC = "00:11:22:33:AA:BB";
	public final BluetoothDevice device;
	public final BluetoothSocket socket;
	private final OutputStream toPhone;
	private final DataInputStream fromPhone;
	private final Crc16 crc16 = new Crc16();

	public Car(String name) throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(device);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		// The standard Serial Port Profile UUID; Robolectric gives the phone this same socket.
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		toPhone = shadowOf(socket).getInputStreamFeeder();
		fromPhone = new DataInputStream(shadowOf(socket).getOutputStreamSink());
	}

	/** The system's broadcast of this car's new headset-profile state. */
	public void headsetState(int state) {
		Intent intent = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the phone one frame: 5 link request, 9 car status (0 or 1), 11 open a list (1 or 2). */
	public void send(int id, int... payload) throws IOException {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) id;
		frame[2] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) {
			frame[3 + i] = (byte) payload[i];
		}
		int crc = crc16.calc(frame, 1, payload.length + 2);
		frame[frame.length - 2] = (byte) (crc >> 8);
		frame[frame.length - 1] = (byte) crc;
		toPhone.write(frame);
		toPhone.flush();
	}

	/** The next frame from the phone, decoded, or null when none comes within timeoutMillis. */
	public String receive(long timeoutMillis) throws IOException, InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (fromPhone.available() < 5) {
			if (System.currentTimeMillis() >= deadline) {
				return null;
			}
			Thread.sleep(10);
		}
		if (fromPhone.readUnsignedByte() != 0xAA) {
			throw new IOException("frame without 0xAA");
		}
		int id = fromPhone.readUnsignedByte();
		int length = fromPhone.readUnsignedByte();
		byte[] body = new byte[length + 2];
		body[0] = (byte) id;
		body[1] = (byte) length;
		fromPhone.readFully(body, 2, length);
		if (fromPhone.readUnsignedShort() != crc16.calc(body, 0, body.length)) {
			throw new IOException("bad CRC in frame " + id);
		}
		if (id == 1 && length == 5) {
			return "display state: long " + (((body[2] & 0xFF) << 8) | (body[3] & 0xFF))
					+ ", short " + (((body[4] & 0xFF) << 8) | (body[5] & 0xFF)) + ", mType " + body[6];
		}
		if (id == 2 && length == 0) {
			return "refusal";
		}
		throw new IOException("unknown frame " + id + " of length " + length);
	}
}
