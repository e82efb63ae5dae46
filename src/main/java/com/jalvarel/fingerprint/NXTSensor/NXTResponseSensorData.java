package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class represents the response that is issued if a command is sent and asks for sensor data.
 * It contains information about the readout and the data itself. 
 */
public class NXTResponseSensorData {

	/**
	 * The reply is little-endian: 8-byte header, 4-byte errors, a more-data flag and 3 padding
	 * bytes. Row, column and scan direction follow, then the data and 3 trailing padding bytes.
	 */
	byte messageType;
	byte command;
	byte sequence;
	int length;
	int errors;

	byte moreData;
	int row;
	int column;
	byte scanDir;
	byte[] data;

	//Default Constructor
	public NXTResponseSensorData (byte[] response) {
		if (response != null) {
			ByteBuffer buffer = ByteBuffer.wrap(response);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			messageType = buffer.get();
			command = buffer.get();
			sequence = buffer.get();
			buffer.get();	//Padding bytes
			length = buffer.getInt();
			errors = buffer.getInt();
			moreData = buffer.get();
			buffer.get();	//Padding bytes
			buffer.get();
			buffer.get();
			row = buffer.getInt();
			column = buffer.getInt();
			scanDir = buffer.get();
			// The code treats length as the full message size. After the 25 fixed bytes the data
			// takes the rest less 3, so a length of 1052 gives 1024 data bytes.
			data = new byte[length - buffer.position() - 3];	//3 padding bytes at the end;
			buffer.get(data, 0, length - buffer.position() - 3);
		}
	}
	
	/**
	 * Return the column where the data readout originated.
	 * @return Column of the sensor.
	 */
	public int getColumn() {
		return column;
	}
	
	/**
	 * Return the data retrieved by the issued command.
	 * @return Data sent by the command
	 */
	public byte[] getData() {
		return data;
	}
	
	/**
	 * Return the error code in case the command was not succesful,
	 * return 0 if everything was OK
	 * @return Returns a specific code if something could not be executed.
	 */
	public int getErrors() {
		return errors;
	}
	
	/**
	 * States if there is more data issued from the sensor.
	 * @return True if there is more data coming; False if not.
	 */
	public boolean getMoreData() {
		// Only a flag of exactly 1 means more data; any other value counts as none.
		return (moreData == 1)?true:false;
	}
	
	/**
	 * Get the row where the data readout started.
	 * @return Starting row 
	 */
	public int getRow() {
		return row;
	}
	
	/**
	 * Returns the readout direction (row or column) of the data.
	 * @return Readout direction
	 */
	public byte getScanDir() {
		return scanDir;
	}

	/*
	 * Return a designated error message
	 */
	public String toString() {
		// Scan direction 1 matches SCAN_DIR_ROW, and every other value is shown as COLUMN.
		StringBuilder sb = new StringBuilder((errors!=0)?
				"Error: " + NXTSensorManager.getErrorDescription(errors):
					"More data coming: " + ((moreData == 1)?"YES":"NO") + "\n" +
							"Row: " + row + "\n" + 
							"Column: " + column + "\n" +
							"Scan Direction: " + ((scanDir == 1)?"ROW":"COLUMN"));

		return sb.toString();
	}
}
