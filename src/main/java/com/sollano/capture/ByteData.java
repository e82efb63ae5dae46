/*
 * Serializable holder for one byte array, null until set and kept by reference without copying.
 */
package com.sollano.capture;

import java.io.Serializable;

public class ByteData implements Serializable {
	private byte[] bytes = null;

	public ByteData() {
	}

	public void setBytes(byte[] newbytes) {

		bytes = newbytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

}
