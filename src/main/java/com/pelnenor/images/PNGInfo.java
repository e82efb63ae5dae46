/*
 * Registers the native PNG image-info type with NTypeMap. It pairs the native type-of function
 * with a factory that wraps a handle without claiming it. Instances come only from that factory,
 * because the constructor is private.
 */
package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

public class PNGInfo extends NImageInfo {

	static {
		Native.register(PNGInfo.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference value) {
				return PngInfoTypeOf(value);
			}
		}, PNGInfo.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new PNGInfo(handle, false);
			}
		});
	}

	private PNGInfo(HNObject handle, boolean hasReference) {
		super(handle, hasReference);
	}

	private static native int PngInfoTypeOf(HNObjectByReference type);
}
