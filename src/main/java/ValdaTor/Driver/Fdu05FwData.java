/*
 * Gives the byte size of the FDU05 sensor window record: four shorts, or 8 bytes.
 */
package ValdaTor.Driver;

/**
 * Firmware data of the FDU05 sensors; the FDU06 record lays its cross points out after this window.
 */
public class Fdu05FwData {
	public static class SENSOR_WINDOW {
		/** x, y, width, height: four shorts. */
		public static int length() {
			return DataConversion.shortLength * 4;
		}
	}
}
