/*
 * Wraps a native image-information object through JNA. The static initializer binds the private
 * native functions to the media library and registers the class with the type map, so native
 * handles of this type can be wrapped as NImageInfo. Each accessor passes the wrapped handle and
 * an out-reference to a native call, checks the returned status with NResult.check, then converts
 * the out value. Handles returned for the type and the format are handed to new wrappers and
 * released here only if wrapping fails.
 */
package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.pelnenor.util.NExpandableObject;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public class NImageInfo extends NExpandableObject {

	static {
		// JNA binds the private static native methods below to the media library here, so this
		// must run before any of them is called.
		Native.register(NImageInfo.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference valuePtr) {
				return NImageInfoTypeOf(valuePtr);
			}
		}, NImageInfo.class, new NObject.FromHandle() {
					@Override
					public NObject fromHandle(HNObject handle) {
						// Wrappers built from an existing handle pass false as claimHandle, while
						// the no-argument constructor passes true for the handle it creates.
						return new NImageInfo(handle, false);
					}
				}, BMPInfo.class, IHeadInfo.class, JPEG2KInfo.class, JPEGInfo.class, PNGInfo.class, TIFFInfo.class, WSQInfo.class, NImage.class,
				NPropertyBag.class);
	}

	private static native int NImageInfoGetTransform(HNObject handle, IntByReference value);

	private static native int NImageInfoSetTransform(HNObject handle, int value);

	private static native int NImageInfoGetWidth(HNObject handle, IntByReference value);

	private static native int NImageInfoGetHeight(HNObject handle, IntByReference value);

	private static native int NImageInfoGetFormatEx(HNObject handle, HNObjectByReference value);

	private static native int NImageInfoCreate(HNObjectByReference value);

	private static native int NImageInfoTypeOf(HNObjectByReference type);

	private static HNObject create() {
		HNObjectByReference handle = new HNObjectByReference();
		// The handle is read only after NResult.check has accepted the status from the native
		// call.
		NResult.check(NImageInfoCreate(handle));
		return handle.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(NImageInfoTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			// ownership of the handle passed to the wrapper
			handle = null;
			return type;
		} finally {
			// On success handle was set to null, so this releases the native reference only when
			// fromHandle failed.
			unref(handle);
		}
	}

	NImageInfo() {
		super(create(), true);
	}

	NImageInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public NImageRotateFlipType getTransform() {
		IntByReference value = new IntByReference();
		NResult.check(NImageInfoGetTransform(getHandle(), value));
		// NImageRotateFlipType.get maps the native integer code to an enum constant.
		return NImageRotateFlipType.get(value.getValue());
	}

	public void setTransform(NImageRotateFlipType value) {
		// Null is rejected before the native call because its integer code is needed.
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NImageInfoSetTransform(getHandle(), value.getValue()));
	}

	public int getWidth() {
		IntByReference value = new IntByReference();
		NResult.check(NImageInfoGetWidth(getHandle(), value));
		int result = value.getValue();
		// The native value is a signed int, and a negative width throws instead of being returned,
		// so callers only ever get zero or more.
		if (result < 0) {
			throw new ArithmeticException();
		}
		return result;
	}

	public int getHeight() {
		IntByReference value = new IntByReference();
		NResult.check(NImageInfoGetHeight(getHandle(), value));
		int result = value.getValue();
		// Same non-negative rule as getWidth.
		if (result < 0) {
			throw new ArithmeticException();
		}
		return result;
	}

	public NImageFormat getFormat() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NImageInfoGetFormatEx(getHandle(), value));
		HNObject handle = value.getValue();
		try {
			NImageFormat format = fromHandle(handle, true, true, NImageFormat.class);
			// ownership of the handle passed to the wrapper
			handle = null;
			return format;
		} finally {
			// Same hand-off as nativeTypeOf: this releases the format handle only if wrapping it
			// failed.
			unref(handle);
		}
	}

}
