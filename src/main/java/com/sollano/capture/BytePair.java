/*
 * Two byte fields, both zero after construction, with no accessors.
 */
package com.sollano.capture;

public class BytePair {

	private byte first;
	private byte second;

	public BytePair() {
		first = 0;
		second = 0;
	}

}
