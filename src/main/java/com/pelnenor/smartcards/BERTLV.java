/*
 * Wraps a native BER-TLV element in a Java class whose methods forward to functions bound from the
 * NMedia native library. Factory methods build an element from a tag, or parse one or many
 * elements from an NBuffer or a ByteBuffer. Each factory reads the native handle from an out
 * parameter, wraps it, and releases it itself only if wrapping fails. The ByteBuffer parsers
 * advance the buffer position by the byte count the native parser reports, so repeated calls walk
 * through a stream. Instance methods read or change the wrapped handle's tag, length and minimum
 * length-size.
 */
package com.pelnenor.smartcards;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BERTLV extends NObject implements Cloneable {

	static {
		// Binds the native methods declared below to the library, so this must run before any of
		// them is called, including the type-of callback registered next.
		Native.register(BERTLV.class, NMedia.NATIVE_LIBRARY);

		// Registers the native type with a factory that wraps a handle as BERTLV, passing false
		// for claimHandle. PrimitiveBERTLV and ConstructedBERTLV are registered along with it.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference ptr) {
				return BerTlvTypeOf(ptr);
			}
		}, BERTLV.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new BERTLV(handle, false);
			}
		}, PrimitiveBERTLV.class, ConstructedBERTLV.class);
	}

	private static native int BerTlvCreateEx(int tag, int flags, HNObjectByReference hTlv);
	private static native int BerTlvCreateFromMemoryN(HNObject hBuffer, int flags, NativeSizeByReference pLength, HNObjectByReference hTlv);
	private static native int BerTlvCreateFromMemoryEx(ByteBuffer buffer, NativeSize bufferSize, int flags, NativeSizeByReference pLength, HNObjectByReference hTlv);
	private static native int BerTlvLoadManyFromMemoryN(HNObject hBuffer, int flags, NativeSizeByReference pLength, PointerByReference pTlvs, IntByReference pCount);
	private static native int BerTlvLoadManyFromMemoryEx(ByteBuffer buffer, NativeSize bufferSize, int flags, NativeSizeByReference pLength, PointerByReference pTlvs, IntByReference pCount);
	private static native int BerTlvTypeOf(HNObjectByReference hTypeRes);
	private static native int BerTlvGetLength(HNObject hTlv, NativeSizeByReference pValue);
	private static native int BerTlvGetMinLengthSize(HNObject hTlv, IntByReference pValue);
	private static native int BerTlvGetTag(HNObject hTlv, IntByReference pValue);
	private static native int BerTlvSetMinLengthSize(HNObject hTlv, int value);

	/**
	 * Bit for the flags argument of create, fromMemory and loadMany. The overloads without flags
	 * pass 0, so it is off unless a caller sets it.
	 */
	public static final int FLAG_FF_IS_VALID_FOR_THE_TAG_FIRST_BYTE = 1;

	BERTLV(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static BERTLV create(int tag) {
		return create(tag, 0);
	}

	public static BERTLV create(int tag, int flags) {
		HNObjectByReference phTlv = new HNObjectByReference();
		NResult.check(BerTlvCreateEx(tag, flags, phTlv));
		HNObject handle = phTlv.getValue();
		try {
			// The handle is cleared once it is wrapped, so the unref in finally releases it only
			// when fromHandle threw.
			BERTLV value = fromHandle(handle, BERTLV.class);
			// the wrapper now owns the handle
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	public static BERTLV fromMemory(NBuffer buffer) {
		return fromMemory(buffer, 0);
	}

	public static BERTLV fromMemory(NBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference phTlv = new HNObjectByReference();
		NativeSizeByReference pLength = new NativeSizeByReference();
		NResult.check(BerTlvCreateFromMemoryN(buffer.getHandle(), flags, pLength, phTlv));
		HNObject handle = phTlv.getValue();
		try {
			BERTLV value = fromHandle(handle, BERTLV.class);
			// the wrapper now owns the handle
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	public static BERTLV fromMemory(ByteBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference phTlv = new HNObjectByReference();
		NativeSizeByReference pLength = new NativeSizeByReference();
		// The outer finally moves the position forward by pLength even when parsing or wrapping
		// throws. For example, position 10 and a 7-byte element leave position 17. The cast to
		// Buffer binds the call to Buffer.position(int) rather than to the covariant ByteBuffer
		// override found in newer Java versions.
		try {
			// Only the bytes between position and limit are offered to the parser, and this
			// overload always passes 0 as flags.
			NResult.check(BerTlvCreateFromMemoryEx(buffer, new NativeSize(buffer.remaining()), 0, pLength, phTlv));
			HNObject handle = phTlv.getValue();
			try {
				BERTLV value = fromHandle(handle, BERTLV.class);
				// the wrapper now owns the handle
				handle = null;
				return value;
			} finally {
				unref(handle);
			}
		} finally {
			((Buffer) buffer).position(buffer.position() + pLength.getValue().intValue());
		}
	}

	public static BERTLV[] loadMany(NBuffer buffer) {
		return loadMany(buffer, 0);
	}

	public static BERTLV[] loadMany(NBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		PointerByReference pTlvs = new PointerByReference();
		IntByReference pCount = new IntByReference();
		NativeSizeByReference pLenth = new NativeSizeByReference();
		NResult.check(BerTlvLoadManyFromMemoryN(buffer.getHandle(), flags, pLenth, pTlvs, pCount));
		BERTLV[] result;
		NObjectArray<BERTLV> array = null;
		Pointer pointer = pTlvs.getValue();
		int count = pCount.getValue();
		try {
			// If building the array throws, array stays null and the raw handles are released with
			// unrefArray. Otherwise dispose is called on the array after its objects have been
			// taken out.
			array = new NObjectArray<>(BERTLV.class, pointer, count);
			result = (BERTLV[]) array.getObjectArray();
		} finally {
			if (array == null) {
				unrefArray(pointer, count);
			} else {
				array.dispose();
			}
		}
		return result;
	}

	public static BERTLV[] loadMany(ByteBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		PointerByReference pTlvs = new PointerByReference();
		IntByReference pCount = new IntByReference();
		NativeSizeByReference pLength = new NativeSizeByReference();
		BERTLV[] result;
		try {
			// Same release rules as the NBuffer overload, but with flags fixed at 0. The position
			// then advances by the total length of all parsed elements.
			NResult.check(BerTlvLoadManyFromMemoryEx(buffer, new NativeSize(buffer.remaining()), 0, pLength, pTlvs, pCount));
			Pointer pointer = pTlvs.getValue();
			int count = pCount.getValue();
			NObjectArray<BERTLV> array = null;
			try {
				array = new NObjectArray<>(BERTLV.class, pointer, count);
				result = (BERTLV[]) array.getObjectArray();
			} finally {
				if (array == null) {
					unrefArray(pointer, count);
				} else {
					array.dispose();
				}
			}
		} finally {
			((Buffer) buffer).position(buffer.position() + pLength.getValue().intValue());
		}
		return result;
	}

	/**
	 * Gives the native type descriptor for BER-TLV. Its handle is unreffed in finally only if
	 * wrapping it failed.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phTypeRes = new HNObjectByReference();
		NResult.check(BerTlvTypeOf(phTypeRes));
		HNObject handle = phTypeRes.getValue();
		try {
			NType value = fromHandle(handle, true, true, NType.class);
			// the wrapper now owns the handle
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	public int getLength() {
		NativeSizeByReference pValue = new NativeSizeByReference();
		NResult.check(BerTlvGetLength(getHandle(), pValue));
		return pValue.getValue().intValue();
	}

	public int getMinLengthSize() {
		IntByReference pValue = new IntByReference();
		NResult.check(BerTlvGetMinLengthSize(getHandle(), pValue));
		return pValue.getValue();
	}

	@Override
	public final ConstructedBERTLV getOwner() {
		// The cast expects any owner to be a ConstructedBERTLV. An owner of another type would
		// throw ClassCastException here.
		return (ConstructedBERTLV) super.getOwner();
	}

	public int getTag() {
		IntByReference pValue = new IntByReference();
		NResult.check(BerTlvGetTag(getHandle(), pValue));
		return pValue.getValue();
	}

	/**
	 * Stores a new minimum length-size on the native element, which getMinLengthSize then reports.
	 */
	public void setMinLengthSize(int value) {
		NResult.check(BerTlvSetMinLengthSize(getHandle(), value));
	}
}
