package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents the general response that the device returns to a command.
 * 
 * If there are no errors, the error code is 0. 
 */
public class NXTResponseGeneralAck {

	/**
	 * The reply is little-endian: 8-byte header, 4-byte errors and a 4-byte status. Its 16 bytes
	 * match SIZE_GENERAL_ACK.
	 */
	byte messageType;
	byte command;
	byte sequence;
	int length;
	int errors;
	int sensorStatus;

	//Default Constructor
	public NXTResponseGeneralAck (byte[] response) {
		if (response != null) {
			ByteBuffer buffer = ByteBuffer.wrap(response);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			messageType = buffer.get();
			command = buffer.get();
			sequence = buffer.get();
			buffer.get();
			length = buffer.getInt();
			errors = buffer.getInt();
			sensorStatus = buffer.getInt();		
		}
	}
	
	/**
	 * Get the errors, if any.
	 * @return the errors reported by the device 
	 */
	public int getErrors() {
		return errors;
	}
	
	/**
	 * Returns the reported sensor state.
	 * @return Status code of the device
	 */
	public int getSensorStatus() {
		return sensorStatus;
	}

	/*
	 * Return a designated error message
	 */
	public String toString() {
		// Only the low byte of the status is passed on for its description.
		StringBuilder sb = new StringBuilder((errors!=0)?
				"Error: " + NXTSensorManager.getErrorDescription(errors):
					"Command succeeded\nSensor status: " + NXTSensorManager.getSensorStatusDescription((byte)sensorStatus));

		return sb.toString();
	}
}
