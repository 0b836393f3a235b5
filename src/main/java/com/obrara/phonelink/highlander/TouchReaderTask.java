/*
 * Reads one frame per loop from the socket that the connect task opened and hands accepted frames
 * to MyService's handler. It runs until sppTaskCancelled is set or the stream fails. Bytes before
 * an 0xAA are skipped one at a time, which lets it pick up again after garbage. The only message
 * it sends on its own is 4.
 */
package com.obrara.phonelink.highlander;

import android.os.AsyncTask;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the car's frames: 0xAA, id, payload length n, n payload bytes, CRC-16 (high byte first)
 * over id, length and payload. Link request (5), car status (9) and open a list (11) go to the
 * service as messages with the first payload byte in arg1; other ids and bad CRCs are dropped.
 */
class TouchReaderTask extends AsyncTask<Void, Void, Void> {

	final MyService service;

	TouchReaderTask(MyService _service){
		service = _service;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try{
			DataInputStream in = new DataInputStream(service.socket.getInputStream());
			// The flag is only checked between frames. A read that is blocked ends when the socket
			// is closed, and that lands in the catch.
			while(!service.sppTaskCancelled){
				if(in.readUnsignedByte() != 0xAA){
					continue;
				}
				int id = in.readUnsignedByte();
				int length = in.readUnsignedByte();
				// The two extra bytes hold id and length, so the CRC is computed over the same
				// bytes the sender covered.
				byte[] frame = new byte[length + 2];
				frame[0] = (byte) id;
				frame[1] = (byte) length;
				in.readFully(frame, 2, length);
				// A bad CRC skips only this frame; the loop goes back to looking for the next
				// 0xAA.
				if(in.readUnsignedShort() != MyService.crc16.calc(frame, 0, frame.length)){
					Logger.debug(MyService.logTag, "bad CRC, frame " + id + " dropped");
					continue;
				}
				if(id == 5 || id == 9 || id == 11){
					Message msg = new Message();
					msg.what = id;
					// With an empty payload, as for link request 5, arg1 stays 0.
					if(length > 0){
						msg.arg1 = frame[2] & 0xFF;
					}
					service.sendToHandler(msg);
				}
			}
		}catch(IOException e){
			// The link failed or ended by itself: report it unless the service is shutting down.
			if(!service.sppTaskCancelled){
				Message msg = new Message();
				msg.what = 4;
				service.sendToHandler(msg);
			}
		}
		return null;
	}
}
