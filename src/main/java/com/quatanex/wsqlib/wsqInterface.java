/*
 * Loads the smufswsq native library when the class loads and exposes its WSQ encode and decode
 * functions.
 */
package com.quatanex.wsqlib;

public class wsqInterface
{
	static
	{
		// Load the library.
		System.loadLibrary("smufswsq");
	}
	public native byte[] wsqEncode(byte[] rawimgdata, int width, int height, int depth, int ppi, float bitrate);
	public native byte[] wsqDecode(byte[] wsqData);
}
