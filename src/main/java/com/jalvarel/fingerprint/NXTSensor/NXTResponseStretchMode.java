package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents the stretch mode response sent by the device.
 * A value of 0 means the original IMS mode, any other value the alternative one.
 */
public class NXTResponseStretchMode {

	/**
	 * The reply is little-endian: 8-byte header, 4-byte errors, then a 2-byte mode, 14 bytes in
	 * all.
	 */
	byte messageType;
	byte command;
	byte sequence;
	int length;
	int errors;
	NXTSensorConstants.SensorStretchMode stretchMode;

	//Default Constructor
	public NXTResponseStretchMode (byte[] response) {
		if (response != null) {
			ByteBuffer buffer = ByteBuffer.wrap(response);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			messageType = buffer.get();
			command = buffer.get();
			sequence = buffer.get();
			buffer.get();
			length = buffer.getInt();
			errors = buffer.getInt();
			// Zero maps to IMS_ORIG and any other value to IMS_ALT. With a null reply the mode
			// stays null.
			stretchMode = (buffer.getShort()==0)?NXTSensorConstants.SensorStretchMode.IMS_ORIG:NXTSensorConstants.SensorStretchMode.IMS_ALT;		
		}
	}
	
	/**
	 * Get the errors reported by the device
	 * @return Returns 0 or an error code (if any)
	 */
	public int getErrors() {
		return errors;
	}
	
	/**
	 * States if the IMS is set to the original or alternative mode
	 * @return Type of IMS used
	 */
	public NXTSensorConstants.SensorStretchMode getStretchMode() {
		return stretchMode;
	}

	/*
	 * Return a designated error message
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder((errors!=0)?
				"Error: " + NXTSensorManager.getErrorDescription(errors):
					"Stretch mode: " + stretchMode.getDescription());

		return sb.toString();
	}
}
