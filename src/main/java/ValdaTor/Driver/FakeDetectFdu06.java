/*
 * Keeps the sensor that smart capture reads from and flags frames that contain an all-zero row;
 * close clears the sensor, after which GetImage refuses to capture.
 */
package ValdaTor.Driver;

/**
 * Fake-finger detection state of a sensor: keeps the sensor for the smart capture, and checks
 * frames for lines lost in the USB transfer.
 */
public class FakeDetectFdu06 {
	ISensor m_sensor;

	public long initialize(ISensor sensor, int model, int cmos, int width, int height, int fakeLevel,
			byte[] deviceSN, boolean reserved) {
		m_sensor = sensor;
		return SGFDxErrorCode.SGFDX_ERROR_NONE;
	}

	/**
	 * A frame is lined when one of its rows is all zero: a row lost in the transfer.
	 */
	public boolean IsLinedImage(int frameWidth, int frameHeight, byte[] frame) {
		// Rows that would end past frame.length are never read, so a 10-wide frame of 25 bytes
		// checks rows 0 and 1 and stops.
		for (int y = 0; y < frameHeight && (y + 1) * frameWidth <= frame.length; y++) {
			int x = 0;
			while (x < frameWidth && frame[y * frameWidth + x] == 0)
				x++;
			if (x == frameWidth)
				return true;
		}
		return false;
	}

	public void close() {
		m_sensor = null;
	}
}
