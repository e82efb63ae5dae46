package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Parses a little-endian reply. It holds an 8-byte header, a 4-byte error code, then 8
 * authentication bytes, so at least 20 bytes are needed.
 */
public class NXTResponseAuth {

	byte messageType;
	byte command;
	byte sequence;
	int length;
	int errors;
	
	//This is the authentication code itself.
	byte[] authResponse = new byte[8];

	//Default Constructor
	public NXTResponseAuth (byte[] response) {
		// A null reply leaves errors at 0 and the code as eight zero bytes. A reply under 20 bytes
		// throws BufferUnderflowException.
		if (response != null) {
			ByteBuffer buffer = ByteBuffer.wrap(response);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			messageType = buffer.get();
			command = buffer.get();
			sequence = buffer.get();
			buffer.get();
			length = buffer.getInt();
			errors = buffer.getInt();
			buffer.get(authResponse, 0, 8);
		}
	}

	/**
	 * Return the array of bytes for the authentication response,
	 * 8 bytes long
	 * @return Authentication response
	 */
	public byte[] getAuthResponse() {
		// Returns the internal array, so changes by the caller show in this object.
		return authResponse;
	}

	/**
	 * Return the error code in case the command was not succesful,
	 * return 0 if everything was OK
	 * @return Returns the error code of this Response
	 */
	public int getErrors() {
		return errors;
	}

	/**
	 * Return a designated error message
	 * @return Returns a designated error message
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder((errors!=0)?"Error: ":"Auth response: ");

		if (errors != 0)
			sb.append(NXTSensorManager.getErrorDescription(errors));
		else
			sb.append(Arrays.toString(authResponse));

		return sb.toString();
	}

}
