package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents the response to a CRC check request.
 */
public class NXTResponseCRCInfo {

	/**
	 * The reply is little-endian: 8-byte header, 4-byte error code, computed CRC, then encoded
	 * CRC, 20 bytes in all. A null reply leaves everything at 0.
	 */
	byte messageType;
	byte command;
	byte sequence;
	int length;
	int errors;

	long crcComputed;
	long crcEncoded;

	//Default Constructor
	public NXTResponseCRCInfo (byte[] response) {
		if (response != null) {
			ByteBuffer buffer = ByteBuffer.wrap(response);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			messageType = buffer.get();
			command = buffer.get();
			sequence = buffer.get();
			buffer.get();
			length = buffer.getInt();
			errors = buffer.getInt();
			// Masking keeps the 32-bit CRC unsigned. A raw 0xFFFFFFFF reads as -1 but is stored as
			// 4294967295, so the hex output shows ffffffff.
			crcComputed = buffer.getInt() & 0xffffffffL;
			crcEncoded = buffer.getInt() & 0xffffffffL;	
		}
	}
	
	/**
	 * Returns the value of the calculated CRC.
	 * It can be compared with {@link #getCrcEncoded()}.
	 * @return Calculated CRC
	 */
	public long getCrcComputed() {
		return crcComputed;
	}

	/**
	 * Returns the encoded CRC reported by the device.
	 * @return Encoded CRC
	 */
	public long getCrcEncoded() {
		return crcEncoded;
	}

	/**
	 * Return the error code in case the command was not succesful,
	 * return 0 if everything was OK
	 * @return Returns a specific code if something could not be executed.
	 */
	public int getErrors() {
		return errors;
	}

	/*
	 * Return a designated error message
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder((errors!=0)?"Error: ":"CRC Computed: ");

		if (errors != 0)
			sb.append(NXTSensorManager.getErrorDescription(errors));
		else{
			sb.append(Long.toHexString(crcComputed));
			sb.append("\n");
			sb.append("CRC Encoded: ").append(Long.toHexString(crcEncoded));
		}

		return sb.toString();
	}
}
