/*
 * Registers native type lookups for Java's ByteOrder and for one shared I/O type that also covers
 * NSeekOrigin, NFileMode, NFileAccess and NFileShare, exposes both native type objects, and
 * converts ByteOrder to and from the integer codes 0 and 1.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

import java.nio.ByteOrder;

public final class NIOTypes {

	private NIOTypes() {
	}

	static {
		// Binds the native methods before registering callbacks that call them.
		Native.register(NIOTypes.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pResult) {
				return NByteOrderTypeOf(pResult);
			}
		}, ByteOrder.class);
		// One native type lookup serves all five listed classes.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pResult) {
				return NIOTypesTypeOf(pResult);
			}
		}, NIOTypes.class, NSeekOrigin.class, NFileMode.class, NFileAccess.class, NFileShare.class);
	}

	private static native int NByteOrderTypeOf(HNObjectByReference pResult);

	public static NType byteOrderNativeTypeOf() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NByteOrderTypeOf(pResult));
		HNObject typeHandle = pResult.getValue();
		NType type;
		try {
			// If wrapping fails, the handle from the native call is released before rethrowing.
			type = NObject.fromHandle(typeHandle, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(typeHandle);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	private static native int NIOTypesTypeOf(HNObjectByReference pResult);

	public static NType nativeTypeOf() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NIOTypesTypeOf(pResult));
		HNObject typeHandle = pResult.getValue();
		NType type;
		try {
			type = NObject.fromHandle(typeHandle, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(typeHandle);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	/**
	 * Compares by identity, so LITTLE_ENDIAN gives 0 and BIG_ENDIAN gives 1; ByteOrder has only
	 * these two constants.
	 */
	public static int getValue(ByteOrder value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		if (value == ByteOrder.LITTLE_ENDIAN) {
			return 0;
		} else if (value == ByteOrder.BIG_ENDIAN) {
			return 1;
		} else {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Inverse of getValue: 0 gives LITTLE_ENDIAN, 1 gives BIG_ENDIAN, and any other code, such as
	 * 2, throws UnsupportedOperationException.
	 */
	public static ByteOrder getByteOrder(int value) {
		switch (value) {
		case 0:
			return ByteOrder.LITTLE_ENDIAN;
		case 1:
			return ByteOrder.BIG_ENDIAN;
		default:
			throw new UnsupportedOperationException();
		}
	}

}
