package ValdaTor.Driver;

/**
 * The FDU07 sensors use the same detection as the FDU06.
 */
public class FakeDetectFdu07 extends FakeDetectFdu06 {
}
