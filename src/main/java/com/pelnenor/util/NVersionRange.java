/*
 * Packs a version range into one int, with the start version's 16 bits in the high half and the
 * end version's in the low half. Containment, intersection and formatting are forwarded to native
 * library functions that take that packed int. The static initializer binds the native methods and
 * registers this class's type lookup with NTypeMap. Equality and hashing use the packed int
 * directly, so two ranges are equal exactly when both endpoints match.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NIntType;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

public final class NVersionRange implements NIntType {

	static {
		// Binds the native methods of this class to the core library, so the callback registered
		// below can reach NVersionRangeTypeOf.
		Native.register(NVersionRange.class, NCore.NATIVE_LIBRARY);
		NTypeMap.addIntType(new NCore.NativeTypeOf() {
			
			@Override
			public int typeOf(HNObjectByReference pType) {
				return NVersionRangeTypeOf(pType);
			}
		}, NVersionRange.class);
	}

	/**
	 * Packed range: bits 31..16 hold the start version, bits 15..0 the end version.
	 */
	private int value;

	public NVersionRange() {
		// Zero packs a start and an end version that are both zero.
		this(0);
	}

	public NVersionRange(int value) {
		this.value = value;
	}

	public NVersionRange(NVersion from, NVersion to) {
		// Shifting left by 16 moves the start value's low 16 bits into the high half and drops
		// anything above them.
		int rangeValue = from.getValue() << 16;
		// The mask keeps only the end value's low 16 bits, so a negative end cannot set bits in
		// the start half; for example start 0x0102 and end 0x0304 give 0x01020304.
		rangeValue |= to.getValue() & 0xFFFF;
		this.value = rangeValue;
	}

	private static native int NVersionRangeTypeOf(HNObjectByReference pType);

	public static NType nativeTypeOf() {
		int nr = 0;
		HNObjectByReference pType = new HNObjectByReference();
		nr = NVersionRangeTypeOf(pType);
		// Throws on a failing result before the handle is read.
		NResult.check(nr);
		HNObject hType = pType.getValue();
		NType nType = null;
		try {
			nType = NObject.fromHandle(hType, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(hType);
			throw e;
		}
		return nType;
	}

	private static native boolean NVersionRangeContains(int versionRange, short target);

	public boolean contains(NVersion target) {
		return NVersionRangeContains(value, target.getValue());
	}

	private static native boolean NVersionRangeContainsRange(int versionRange, int target);

	public boolean contains(NVersionRange target) {
		return NVersionRangeContainsRange(value, target.value);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NVersionRange) {
			NVersionRange other = (NVersionRange) obj;
			return value == other.value;
		}
		return false;
	}

	public NVersion getFrom() {
		// Arithmetic shift then short cast recovers the high 16 bits; for 0x01020304 this gives
		// 0x0102.
		return new NVersion((short)(value >> 16));
	}

	public NVersion getTo() {
		// The cast keeps only the low 16 bits, giving 0x0304 for 0x01020304.
		return new NVersion((short) value);
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	private static native int NVersionRangeIntersect(int versionRange1, int versionRange2);

	public NVersionRange intersect(NVersionRange versionRange) {
		return intersect(this, versionRange);
	}

	/**
	 * The result is computed only from the two arguments; the receiver's own value is not read.
	 */
	public NVersionRange intersect(NVersionRange versionRange1, NVersionRange versionRange2) {
		NVersionRange intersect = new NVersionRange(NVersionRangeIntersect(versionRange1.value, versionRange2.value));
		return intersect;
	}

	private static native boolean NVersionRangeIntersectsWith(int versionRange1, int versionRange2);

	public boolean intersectsWith(NVersionRange versionRange) {
		return NVersionRangeIntersectsWith(value, versionRange.value);
	}

	@Override
	public final String toString() {
		// A null format is passed through to the native formatter.
		return toString(null);
	}

	private static native int NVersionRangeToStringN(int value, HNString format, HNStringByReference result);

	public final String toString(String format) {
		String result = null;
		NStringWrapper nFormat = null;
		int nr = 0;
		try {
			nFormat = new NStringWrapper(format);
			HNStringByReference pValue = new HNStringByReference();
			nr = NVersionRangeToStringN(value, nFormat.getHandle(), pValue);
			NResult.check(nr);
			HNString hValue = pValue.getValue();
			try {
				// Conversion runs inside try so the native string is freed even if converting it
				// throws.
				result = NTypes.toString(hValue);
			} finally {
				NTypes.free(hValue);
			}
		} finally {
			// The null check covers a wrapper constructor that threw before assignment.
			if (nFormat != null) {
				nFormat.dispose();
				nFormat = null;
			}
		}
		return result;
	}
}
