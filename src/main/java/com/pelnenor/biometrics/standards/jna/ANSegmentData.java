/*
 * Fills and reads the native segment record: a one-byte segment position and a string handle for
 * the internal file pointer. doSetObject wraps the string and lets the native create function fill
 * this structure. doGetObject reads both back. doDisposeContent releases the content through the
 * matching native dispose routine.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANSegment;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANSegment}: segmentPosition at 0, internalFilePointer at 8.
 */
public final class ANSegmentData extends NStructure<ANSegment> {

	static {
		Native.register(ANSegmentData.class, NBiometrics.NATIVE_LIBRARY);
	}

	/**
	 * segmentPosition crosses to native as a single byte, the same width stored at offset 0.
	 */
	private static native int ANSegmentCreateN(byte segmentPosition, HNString internalFilePointer, ANSegmentData pData);
	private static native int ANSegmentDispose(Pointer pData);

	public static void dispose(Pointer ptr) {
		NResult.check(ANSegmentDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	public ANSegmentData() {
		super(16);
	}

	@Override
	protected ANSegment doGetObject() {
		ANSegment value = new ANSegment();
		// Bytes 1–7 sit unused before the handle at 8. Java bytes are signed, so a native position
		// of 200 comes back as -56.
		value.segmentPosition = getByte(0);
		value.internalFilePointer = NTypes.toString(new HNString(getPointer(8)));
		return value;
	}

	@Override
	protected void doSetObject(ANSegment value) {
		NStringWrapper internalFilePointer = new NStringWrapper(value.internalFilePointer);
		try {
			NResult.check(ANSegmentCreateN(value.segmentPosition, internalFilePointer.getHandle(), this));
		} finally {
			internalFilePointer.dispose();
		}
	}
}
