package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents the response to a diagnostic command. 
 */
public class NXTResponseDiagnostic {

	/**
	 * The reply is little-endian: 8-byte header, 4-byte errors, then two one-byte parameters, 14
	 * bytes in all.
	 */
	byte messageType;
	byte command;
	byte sequence;
	int length;
	int errors;

	byte param1;
	byte param2;

	//Default Constructor
	public NXTResponseDiagnostic (byte[] response) {
		if (response != null) {
			ByteBuffer buffer = ByteBuffer.wrap(response);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			messageType = buffer.get();
			command = buffer.get();
			sequence = buffer.get();
			buffer.get();
			length = buffer.getInt();
			errors = buffer.getInt();
			// Parameters stay signed, so a byte 0xFF is read and printed as -1.
			param1 = buffer.get();
			param2 = buffer.get();	
		}
	}
	
	/**
	 * Get the code of errors, if any.
	 * @return Error code, or 0 if the command was succesful.
	 */
	public int getErrors() {
		return errors;
	}
	
	/**
	 * Return the 1st parameter of the reported diagnostic.
	 * @return The 1st parameter
	 */
	public byte getParam1() {
		return param1;
	}
	
	/**
	 * Return the 2nd parameter of the reported diagnostic
	 * @return The 2nd parameter
	 */
	public byte getParam2() {
		return param2;
	}

	/*
	 * Return a designated error message
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder((errors!=0)?
				"Error: " + NXTSensorManager.getErrorDescription(errors):
					"Parameter 1: " + param1 + "\nParameter 2: " + param2);

		return sb.toString();
	}
}
