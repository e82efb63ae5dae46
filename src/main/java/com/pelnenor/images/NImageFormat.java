/*
 * Wraps the native JPEG image format in a Java object. The static block binds the native functions
 * and registers the class in NTypeMap with a type-of callback and a factory that wraps an existing
 * handle. getJPEG fetches the native format handle and hands its reference over to a new wrapper.
 */
package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

/**
 * An encoded image file format (JPEG, ...), used to read and save images.
 */
public final class NImageFormat extends NObject {

	static {
		Native.register(NImageFormat.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NImageFormatTypeOf(phType);
			}
		}, NImageFormat.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NImageFormat(handle, false);
			}
		}, NImageInfo.class, NImageWriter.class);
	}

	private NImageFormat(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NImageFormatTypeOf(HNObjectByReference phType);

	private static native int NImageFormatGetJpegEx(HNObjectByReference phImageFormat);

	public static NImageFormat getJPEG() {
		HNObjectByReference phFormat = new HNObjectByReference();
		NResult.check(NImageFormatGetJpegEx(phFormat));
		HNObject hFormat = phFormat.getValue();
		try {
			NImageFormat format = fromHandle(hFormat, true, true, NImageFormat.class);
			// Clearing the local passes ownership to the wrapper, so the finally block unrefs the
			// handle only when fromHandle threw.
			hFormat = null;
			return format;
		} finally {
			unref(hFormat);
		}
	}
}
