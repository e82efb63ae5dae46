/*
 * When the class loads, it binds BmpInfoTypeOf to the media library and registers a factory with
 * NTypeMap, so a native handle of this type is wrapped as BMPInfo without claiming the handle.
 */
package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

public class BMPInfo extends NImageInfo {

	static {
		Native.register(BMPInfo.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference value) {
				return BmpInfoTypeOf(value);
			}
		}, BMPInfo.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new BMPInfo(handle, false);
			}
		});
	}

	/**
	 * Private, so instances come only from the factory registered above.
	 */
	private BMPInfo(HNObject handle, boolean hasReference) {
		super(handle, hasReference);
	}

	private static native int BmpInfoTypeOf(HNObjectByReference type);
}
