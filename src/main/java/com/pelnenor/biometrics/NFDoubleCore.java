package com.pelnenor.biometrics;

import com.pelnenor.biometrics.jna.NFDoubleCoreData;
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
import com.sun.jna.Native;

/**
 * Finger double core.
 */
public final
class NFDoubleCore {

	static {
		// The anonymous type-of callback below calls the native NFDoubleCoreTypeOf, so the natives
		// are bound before the structure mapping is registered.
		Native.register(NFDoubleCore.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override public int typeOf(HNObjectByReference p) { return NFDoubleCoreTypeOf(p); }
		}, NFDoubleCore.class, NFDoubleCoreData.class);
		Native.register(NFDoubleCore.class, NBiometrics.NATIVE_LIBRARY);
	}

	/**
	 * Double core x coordinate, measured in pixels.
	 */
	public short x;

	/**
	 * Double core y coordinate, measured in pixels.
	 */
	public short y;

	/**
	 * Creates a new instance of {@code NFDoubleCore} class.
	 */
	public NFDoubleCore() {
		// A double core carries only a location and has no orientation field.
		this((short) 0, (short) 0);
	}

	/**
	 * Creates a new instance of {@code NFDoubleCore} class.
	 *
	 * @param x x coordinate of double core location.
	 * @param y y coordinate of double core location.
	 */
	public NFDoubleCore(short x, short y) {
		this.x = x;
		this.y = y;
	}

	private static native int NFDoubleCoreTypeOf(HNObjectByReference p);

	/**
	 * Returns the native data type of this object.
	 *
	 * @return The native data type of this object.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NFDoubleCoreTypeOf(ref));
		HNObject handle = ref.getValue();
		try {
			// If fromHandle throws, handle is still set, so the finally block releases the
			// reference.
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			// The returned object now owns the handle
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	@Override
	public String toString() {
		return toString(null);
	}

	private native static int NFDoubleCoreToStringN(NFDoubleCoreData v, HNString format, HNStringByReference outString);

	/**
	 * A null format from toString() is passed on as is. The native string is freed after being
	 * read, then v is disposed, then the format wrapper.
	 */
	public final String toString(String format) {
		NStringWrapper wformat = new NStringWrapper(format);
		try {
			NFDoubleCoreData v = new NFDoubleCoreData();
			try {
				v.setObject(this);
				HNStringByReference outString = new HNStringByReference();
				NResult.check(NFDoubleCoreToStringN(v, wformat.getHandle(), outString));
				HNString handle = outString.getValue();
				try {
					return NTypes.toString(handle);
				} finally {
					NTypes.free(handle);
				}
			} finally {
				v.dispose();
			}
		} finally {
			wformat.dispose();
		}
	}

}
