package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents the touch information that can be requested from the device.
 */
public class NXTResponseTouchInfo {

	/**
	 * The reply is little-endian: 8-byte header, 4-byte errors and a 2-byte delta, 14 bytes in
	 * all.
	 */
	byte messageType;
	byte command;
	byte sequence;
	int length;
	int errors;

	int scaledTouchDelta;

	//Default Constructor
	public NXTResponseTouchInfo (byte[] response) {
		if (response != null) {
			ByteBuffer buffer = ByteBuffer.wrap(response);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			messageType = buffer.get();
			command = buffer.get();
			sequence = buffer.get();
			buffer.get();
			length = buffer.getInt();
			errors = buffer.getInt();
			// Masking reads the delta unsigned, 0..65535, so bytes FF FF give 65535, not -1.
			scaledTouchDelta = buffer.getShort() & 0xffff;
		}
	}
	
	/**
	 * Get the error code in case the command was not succesful.
	 * If everything was OK, errors will be 0.
	 * @return Returns a specific code if something could not be executed.
	 */
	public int getErrors() {
		return errors;
	}

	/**
	 * Return the scaled touch delta reported by the device.
	 * @return Scaled touch delta
	 */
	public int getScaledTouchDelta() {
		return scaledTouchDelta;
	}

	/*
	 * Return a designated error message
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder((errors!=0)?"Error: ":"Scaled Touch Delta: ");
		if (errors != 0)
			sb.append(NXTSensorManager.getErrorDescription(errors));
		else
			sb.append(scaledTouchDelta);

		return sb.toString();
	}

}
