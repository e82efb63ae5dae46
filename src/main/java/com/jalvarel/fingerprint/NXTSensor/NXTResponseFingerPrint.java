package com.jalvarel.fingerprint.NXTSensor;

import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * Fingerprint Response
 */
public final class NXTResponseFingerPrint {

	private byte[][] fingerPrint = new byte[NXTSensorConstants.SENSOR_ROWS][NXTSensorConstants.SENSOR_COLUMNS];

	/**
	 * Needs at least 180 x 256 = 46080 bytes, and a shorter reply throws BufferUnderflowException.
	 * Any scan direction other than row or column leaves the image all zero.
	 */
	public NXTResponseFingerPrint(byte[] response, byte scanDir) {
		if (response != null) {
			ByteBuffer buffer = ByteBuffer.wrap(response);
			
			if (scanDir == NXTSensorConstants.SCAN_DIR_ROW) { //Data is sent in rows
				for (int row = 0; row < NXTSensorConstants.SENSOR_ROWS; row++) {
					buffer.get(fingerPrint[row], 0, NXTSensorConstants.SENSOR_COLUMNS);
				}
			} else if (scanDir == NXTSensorConstants.SCAN_DIR_COL) { //Data is sent in columns, need to transform it into rows
				for (int col = 0; col < NXTSensorConstants.SENSOR_COLUMNS; col++) {
					for (int row = 0; row < NXTSensorConstants.SENSOR_ROWS; row++) {
						// Column order fills each column top to bottom before moving right.
						fingerPrint[row][col] = buffer.get();
					}
				}
			}
		}
	}

	/**
	 * Returns an array of 46080 RGB values that represents a fingerprint.
	 * @return Fingerprint picture, organized as an array of ARGB integers
	 */
	public int[] getFingerPrintInRGB() {
		//Returns a vector of 32-bit integers, rotated so that the last column of the image ends up being the first row
		IntBuffer intBuffer = IntBuffer.allocate(NXTSensorConstants.SENSOR_ROWS * NXTSensorConstants.SENSOR_COLUMNS);

		// Walking columns from last to first gives 256 output lines of 180 pixels. Sensor pixel
		// [row][col] lands at index (255 - col) * 180 + row.
		for (int col = NXTSensorConstants.SENSOR_COLUMNS - 1; col >= 0; col--) {
			for (int row = 0; row < NXTSensorConstants.SENSOR_ROWS; row++) {
				// The mask reads the sample as 0..255, and Color.rgb makes it an opaque gray
				// pixel.
				int sample = fingerPrint[row][col] & 0xFF;
				intBuffer.put(Color.rgb(sample, sample, sample));
			}
		}

		return intBuffer.array();
	}

	/**
	 * Returns the fingerprint as an array of 8-bit gray data.
	 * @return Fingerprint picture, organized as a bidimensional grayscale data array
	 */
	public byte[][] getFingerprintData() {
		// Returns the internal array, so changes by the caller alter this object.
		return fingerPrint;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RAW Fingerpring data (180x256)\n");
		sb.append(Arrays.deepToString(fingerPrint));
		return sb.toString();
	}
}
