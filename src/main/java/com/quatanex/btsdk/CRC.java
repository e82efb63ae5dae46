/*
 * Returns CRC32's checksum of the whole array as a long in the range 0 to 2^32-1, computed fresh
 * on each call.
 */
package com.quatanex.btsdk;

import java.util.zip.CRC32;

/**
 * 32-bit CRC of a packet's data bytes (sent little-endian in header bytes 16..19). The scanner's
 * polynomial is not given in the sources; the standard CRC-32 is used.
 */
public class CRC {
	public static long ComputeCRC(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}
}
