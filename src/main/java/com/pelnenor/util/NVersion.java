/*
 * Packs a version into one short, with the major number in the high byte and the minor number in
 * the low byte. Equality, hashing and ordering all use that short. Text formatting is delegated to
 * a native function, and a static initializer binds the native methods and registers the type with
 * NTypeMap.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NShortType;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

public final class NVersion implements NShortType, Comparable<NVersion> {

	static {
		// Binds this class's native method declarations to the library; this must run before any
		// of them is called.
		Native.register(NVersion.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addShortType(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference typeRef) {
				return NVersionTypeOf(typeRef);
			}
		}, NVersion.class);
	}

	private short value;

	public NVersion() {
		value = 0;
	}

	public NVersion(int major, int minor) {
		if (major < -128 || major > 127) {
			throw new IllegalArgumentException("major");
		}
		if (minor < -128 || minor > 127) {
			throw new IllegalArgumentException("minor");
		}
		// For example, major 1 and minor 2 give (1 << 8) | 2 = 258.
		value = (short) ((major << 8) | minor);
	}

	public NVersion(short value) {
		this.value = value;
	}

	private static native int NVersionToStringN(short version, HNString format, HNStringByReference stringRef);

	private static native int NVersionTypeOf(HNObjectByReference typeRef);

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(NVersionTypeOf(typeRef));
		HNObject type = typeRef.getValue();
		try {
			// The handle is cleared after wrapping succeeds, so the finally passes it to unref
			// only if fromHandle throws.
			NType result = NObject.fromHandle(type, true, true, NType.class);
			type = null;
			return result;
		} finally {
			NObject.unref(type);
		}
	}

	public int compareTo(NVersion other) {
		// Compares the signed short. For non-negative minors this orders by major and then by
		// minor; for example, 1.127 (383) sorts below 2.0 (512).
		return value < other.value ? -1 : value > other.value ? 1 : 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NVersion ? value == ((NVersion) obj).value : false;
	}

	public int getMajor() {
		// The cast to byte sign-extends the high byte; 258 gives 1.
		return ((byte)(value >> 8));
	}

	public int getMinor() {
		// Keeps the low byte; 258 gives 2.
		return ((byte) value);
	}

	public short getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return 31 + value;
	}

	@Override
	public final String toString() {
		return toString(null);
	}

	public final String toString(String format) {
		NStringWrapper formatWrapper = new NStringWrapper(format);
		try {
			HNStringByReference RResult = new HNStringByReference();
			// The native call allocates the result string; it is converted and freed before the
			// format wrapper is disposed.
			NResult.check(NVersionToStringN(value, formatWrapper.getHandle(), RResult));
			HNString RResultHandle = RResult.getValue();
			try {
				return NTypes.toString(RResultHandle);
			} finally {
				NTypes.free(RResultHandle);
			}
		} finally {
			formatWrapper.dispose();
		}
	}

}
