/*
 * When the class loads, it binds JpegInfoTypeOf to the media library and registers a factory with
 * NTypeMap, so a native handle of this type is wrapped as JPEGInfo without claiming the handle.
 */
package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

public class JPEGInfo extends NImageInfo {

	static {
		Native.register(JPEGInfo.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference value) {
				return JpegInfoTypeOf(value);
			}
		}, JPEGInfo.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new JPEGInfo(handle, false);
			}
		});
	}

	/**
	 * Private, so instances come only from the factory registered above.
	 */
	private JPEGInfo(HNObject handle, boolean hasReference) {
		super(handle, hasReference);
	}

	private static native int JpegInfoTypeOf(HNObjectByReference type);
}
