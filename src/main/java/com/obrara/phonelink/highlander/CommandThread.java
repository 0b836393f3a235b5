/*
 * Builds the phone's frames and writes them to the car on a background looper, so socket writes
 * stay off the main thread. Callers post messages to handler once start has returned. Each message
 * becomes one frame (0xAA, id, payload length, payload, then a CRC over id through payload),
 * written to the socket that BluetoothConnectTask stored on MyService.
 */
package com.obrara.phonelink.highlander;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;

/**
 * Writes the phone's frames to the car on a looper of its own: message 1 the display state (long
 * side and short side, 2 bytes each high first, then mType), message 2 the refusal.
 */
class CommandThread extends HandlerThread {

	final Context context;
	final MyService service;
	Handler handler;

	CommandThread(Context _context, MyService _service){
		super("CommandThread");
		context = _context;
		service = _service;
	}

	@Override
	public synchronized void start() {
		super.start();
		// getLooper waits until the thread's looper is ready, so handler is set on return.
		handler = new Handler(getLooper()){
			@Override
			public void handleMessage(Message msg) {
				byte[] payload = new byte[0];
				if(msg.what == 1){
					// Example: arg1 1280 gives 0x05 0x00 and arg2 720 gives 0x02 0xD0; mType is
					// cut to its low byte.
					payload = new byte[]{(byte) (msg.arg1 >> 8), (byte) msg.arg1,
							(byte) (msg.arg2 >> 8), (byte) msg.arg2, (byte) msg.getData().getInt("mType")};
				}
				// Five bytes of framing are added: start, id, length and two CRC bytes. Message 2
				// has an empty payload, so its frame is 5 bytes long.
				byte[] frame = new byte[payload.length + 5];
				frame[0] = (byte) 0xAA;
				frame[1] = (byte) msg.what;
				frame[2] = (byte) payload.length;
				System.arraycopy(payload, 0, frame, 3, payload.length);
				// The CRC starts at frame[1], so the 0xAA start byte is left out; TouchReaderTask
				// and the car check their frames the same way.
				int crc = MyService.crc16.calc(frame, 1, payload.length + 2);
				frame[frame.length - 2] = (byte) (crc >> 8);
				frame[frame.length - 1] = (byte) crc;
				try{
					service.socket.getOutputStream().write(frame);
				}catch(IOException e){
					// A failed write is only printed; the frame is not sent again.
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * quit discards any messages still queued, so frames not yet written are dropped.
	 */
	void stopLooper(){
		quit();
	}
}
