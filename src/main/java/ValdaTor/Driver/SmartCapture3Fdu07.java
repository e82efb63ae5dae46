/*
 * Captures as SmartCapture3Fdu06 does, but is constructed around an FDU07 detector.
 */
package ValdaTor.Driver;

/**
 * The FDU07 sensors capture as the FDU06 do.
 */
public class SmartCapture3Fdu07 extends SmartCapture3Fdu06 {
	public SmartCapture3Fdu07(FakeDetectFdu07 fakeDetector, SMART_CAPTURE3_DETAIL details) {
		super(fakeDetector, details);
	}
}
