/*
 * Wraps a FakeDetectFdu06 so that images come from its sensor; Start must precede GetImage, and
 * End turns capture off again.
 */
package ValdaTor.Driver;

/**
 * Smart capture: between Start and End, GetImage reads one image from the detector's sensor,
 * post-processed when modifyImage is set.
 */
public class SmartCapture3Fdu06 {

	public static class SMART_CAPTURE3_DETAIL {
		public int size;
		public int version;
		public long capture_speed;
		public int num_of_brightnesses;
		public int[] brightnesses = new int[11];
		public int image_width;
		public int image_height;
		public int image_size;
		public int num_of_images;
		public byte[] images;

		/** Eight 4-byte fields, 11 brightnesses and the first image byte. */
		public static int length() {
			// 4 * (8 + 11) + 1 = 77 bytes; capture_speed counts as four bytes here, like the int
			// fields.
			return DataConversion.intLength * (8 + 11) + DataConversion.byteLength;
		}
	}

	private FakeDetectFdu06 m_fakeDetector;
	private boolean m_started;

	public SmartCapture3Fdu06(FakeDetectFdu06 fakeDetector, SMART_CAPTURE3_DETAIL details) {
		m_fakeDetector = fakeDetector;
	}

	public void Start(int fakeLevel, boolean reserved) {
		m_started = true;
	}

	/**
	 * Returns 3 outside Start/End or without a sensor, else the sensor's capture result.
	 */
	public long GetImage(byte[] buffer, int fakeLevel, int brightness, long exposure, boolean reserved,
			boolean modifyImage, boolean fastMode) {
		// Result 3 covers both a missing Start and a detector whose sensor was cleared by close.
		if (!m_started || m_fakeDetector.m_sensor == null)
			return 3;
		// Fresh one-element arrays take the sensor's extra outputs, which GetImage does not pass
		// back.
		return m_fakeDetector.m_sensor.captureImage(buffer, modifyImage, fastMode, new int[1], new int[1], new boolean[1]);
	}

	public void End() {
		m_started = false;
	}

	public void close() {
	}
}
