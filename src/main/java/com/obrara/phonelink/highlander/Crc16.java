/*
 * Computes the frame checksum bit by bit, most significant bit first, over length bytes starting
 * at offset. It returns 0x29B1 for the ASCII bytes 123456789.
 */
package com.obrara.phonelink.highlander;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF) that ends every frame of the link.
 */
public class Crc16 {

	public int calc(byte[] data, int offset, int length){
		int crc = 0xFFFF;
		for(int i = offset; i < offset + length; i++){
			crc ^= (data[i] & 0xFF) << 8;
			for(int bit = 0; bit < 8; bit++){
				// Bits shifted above bit 15 never feed back into the low 16 bits, so one mask at
				// the end is enough.
				crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}
}
