/*
 * Converts an ANAnnotation to and from a native block that starts with a 64-bit time value
 * followed by three string handles. doSetObject wraps the three strings and calls the native
 * create function with the time passed unchanged, writing into this block. doGetObject reads the
 * time at offset 0 and converts it with NTypes.toDate, then reads each string by offset.
 * doDisposeContent releases the block through the native dispose function.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANAnnotation;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public final class ANAnnotationData extends NStructure<ANAnnotation> {

	static {
		Native.register(ANAnnotationData.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int ANAnnotationCreateN(long gmt, HNString processingAlgorithmName, HNString algorithmOwner, 
			HNString processDescription, ANAnnotationData pptr);

	private static native int ANAnnotationDispose(Pointer ptr);

	public static void dispose(Pointer ptr) {
		NResult.check(ANAnnotationDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		dispose(this);
	}

	@Override
	protected ANAnnotation doGetObject() {
		long time;
		String processingAlgorithmName, algorithmOwner, processDescription;
		// The time is a fixed 8-byte long, so the first string starts at offset 8 whatever the
		// pointer width.
		time = getLong(0);
		processingAlgorithmName = NTypes.toString(new HNString(getPointer(8)));
		algorithmOwner = NTypes.toString(new HNString(getPointer(8 + Pointer.SIZE)));
		// With 8-byte pointers the strings sit at 8, 16 and 24; with 4-byte pointers they sit at
		// 8, 12 and 16.
		processDescription = NTypes.toString(new HNString(getPointer(8 + Pointer.SIZE + Pointer.SIZE)));
		return new ANAnnotation(NTypes.toDate(time, true), processingAlgorithmName, algorithmOwner, processDescription);
	}

	@Override
	protected void doSetObject(ANAnnotation value) {
		// Each wrapper has its own try, so any already built are disposed, innermost first, if a
		// later one or the create call throws.
		NStringWrapper processingAlgorithmName = new NStringWrapper(value.processingAlgorithmName);
		try {
			NStringWrapper algorithmOwner = new NStringWrapper(value.algorithmOwner);
			try {
				NStringWrapper processDescription = new NStringWrapper(value.processDescription);
				try {
					NResult.check(ANAnnotationCreateN(value.gmt, processingAlgorithmName.getHandle(), algorithmOwner.getHandle(), 
							processDescription.getHandle(), this));
				} finally {
					processDescription.dispose();
				}
			} finally {
				algorithmOwner.dispose();
			}
		} finally {
			processingAlgorithmName.dispose();
		}
	}

	public ANAnnotationData() {
		// The size is 8 + 3 × Pointer.SIZE: 32 bytes with 8-byte pointers, 20 with 4-byte
		// pointers, ending exactly after the last string slot read.
		super(8 + Pointer.SIZE + Pointer.SIZE + Pointer.SIZE);
	}

}
