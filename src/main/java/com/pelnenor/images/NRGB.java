/*
 * Holds a red, green and blue triple as plain Java ints and bridges it to the native media library
 * for type information and text formatting. The static block binds the native methods and
 * registers NRGB with its NRGBData structure in NTypeMap. toString fills an NRGBData from the
 * fields, has the native side format it, then releases the native string, the structure and the
 * format wrapper in nested finally blocks, innermost first.
 */
package com.pelnenor.images;

import com.pelnenor.images.jna.NRGBData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

public final class NRGB {

	public int red;
	public int green;
	public int blue;

	private static native int NRgbToStringN(NRGBData instance, HNString format, HNStringByReference pValue);

	private static native int NRgbTypeOf(HNObjectByReference pHType);

	static {
		Native.register(NRGB.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pHType) {
				return NRgbTypeOf(pHType);
			}
		}, NRGB.class, NRGBData.class);
	}

	public NRGB() {
		this(0, 0, 0);
	}

	public NRGB(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/**
	 * References type information for NRGB.
	 *
	 * @return NType instance containing type information.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NRgbTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// Clearing the handle once wrapped keeps the finally block from releasing the
			// reference the returned NType now holds; if fromHandle throws, the handle is released
			// there instead.
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	@Override
	public final String toString() {
		return toString(null);
	}

	public final String toString(String format) {
		NStringWrapper sFormat = new NStringWrapper(format);
		try {
			NRGBData rgb = new NRGBData();
			try {
				// setObject must run before the native call, since the native formatter is given
				// only the structure, not this object.
				rgb.setObject(this);
				HNStringByReference pValue = new HNStringByReference();
				NResult.check(NRgbToStringN(rgb, sFormat.getHandle(), pValue));
				try {
					return NTypes.toString(pValue.getValue());
				} finally {
					// The native string is freed even when converting it to a Java string throws.
					NTypes.free(pValue.getValue());
				}
			} finally {
				rgb.dispose();
			}
		} finally {
			sFormat.dispose();
		}
	}
}
