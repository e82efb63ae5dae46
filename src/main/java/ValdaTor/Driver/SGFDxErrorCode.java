/*
 * Holds the success code 0 that driver calls return.
 */
package ValdaTor.Driver;

/**
 * Driver result codes; the drivers return the other codes as plain numbers.
 */
public class SGFDxErrorCode {
	public static final int SGFDX_ERROR_NONE = 0;
}
