/*
 * Wraps a native SimpleTLV object with a one-byte tag, creating it empty, from an NBuffer at an
 * offset, or from a ByteBuffer. The private create helpers validate input and call the native
 * constructors. Each public constructor then hands the new handle to the private one with
 * disposable true, while the registered factory wraps existing handles with false. The loadMany
 * methods parse a sequence of objects in one native call and wrap the returned handle array. Both
 * ByteBuffer paths read the buffer's remaining bytes and then advance its position by the count
 * the native side consumed.
 */
package com.pelnenor.smartcards;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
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
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class SimpleTLV extends NObject implements Cloneable {

	static {
		Native.register(SimpleTLV.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(
				new NCore.NativeTypeOf() {
					@Override
					public int typeOf(HNObjectByReference typeRef) {
						return SimpleTlvTypeOf(typeRef);
					}
				},
				SimpleTLV.class,
				new NObject.FromHandle() {
					@Override
					public NObject fromHandle(HNObject handle) {
						return new SimpleTLV(handle, false);
					}
				});
	}

	private static native int SimpleTlvCreateEx(byte tag, int size, HNObjectByReference simpleTlv);

	private static native int SimpleTlvCreateFromMemoryEx(ByteBuffer buffer, NativeSize size, int offset, NativeSizeByReference consumed, HNObjectByReference simpleTlv);

	private static native int SimpleTlvCreateFromMemoryN(HNObject buffer, int offset, NativeSizeByReference consumed, HNObjectByReference simpleTlv);

	private static native int SimpleTlvGetLength(HNObject simpleTlv, NativeSizeByReference length);

	private static native int SimpleTlvGetTag(HNObject simpleTlv, ByteByReference tag);

	private static native int SimpleTlvGetUseThreeByteLengthAlways(HNObject simpleTlv, BooleanByReference value);

	private static native int SimpleTlvGetValueN(HNObject simpleTlv, HNObjectByReference value);

	private static native int SimpleTlvLoadManyFromMemoryEx(ByteBuffer buffer, NativeSize length, int offset, NativeSizeByReference consumed, PointerByReference simpleTlvs, IntByReference simpleTlvCount);

	private static native int SimpleTlvLoadManyFromMemoryN(HNObject buffer, int offset, NativeSizeByReference consumed, PointerByReference simpleTlvs, IntByReference simpleTlvCount);

	private static native int SimpleTlvSetUseThreeByteLengthAlways(HNObject simpleTlv, boolean value);

	private static native int SimpleTlvSetValueN(HNObject simpleTlv, HNObject value);

	private static native int SimpleTlvTypeOf(HNObjectByReference typeRef);

	/**
	 * Only 0..255 passes, and the cast keeps the bit pattern: tag 200 becomes byte -56 (0xC8).
	 * getTag then returns -56, and tag & 0xFF gives back 200.
	 */
	private static HNObject create(int tag, int size) {
		if (tag < 0 || tag > 255) {
			throw new IllegalArgumentException("tag must be in range [0..255]");
		}
		HNObjectByReference simpleTlvRef = new HNObjectByReference();
		NResult.check(SimpleTlvCreateEx((byte) tag, size, simpleTlvRef));
		return simpleTlvRef.getValue();
	}

	private static HNObject create(NBuffer buffer, int offset) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference simpleTlvRef = new HNObjectByReference();
		NativeSizeByReference consumedRef = new NativeSizeByReference();
		// Parses one object starting at offset within the native buffer; no Java-side position
		// moves on this path.
		NResult.check(SimpleTlvCreateFromMemoryN(buffer.getHandle(), offset, consumedRef, simpleTlvRef));
		return simpleTlvRef.getValue();
	}

	private static HNObject create(ByteBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference simpleTlvRef = new HNObjectByReference();
		NativeSizeByReference consumedRef = new NativeSizeByReference();
		// The finally block advances the position by the consumed count even when check throws.
		// For example, position 4 with 7 bytes consumed leaves position 11.
		try {
			// The whole remaining region is offered with native offset 0, and the native side
			// reports how many bytes the object used.
			NResult.check(SimpleTlvCreateFromMemoryEx(buffer, new NativeSize(buffer.remaining()), 0, consumedRef, simpleTlvRef));
			return simpleTlvRef.getValue();
		} finally {
			((Buffer) buffer).position(buffer.position() + consumedRef.getValue().intValue());
		}
	}

	public static SimpleTLV[] loadMany(NBuffer buffer) {
		return loadMany(buffer, 0);
	}


	/**
	 * The native call returns a pointer to an array of handles plus a count. Both are read before
	 * wrapping so they can still be released if wrapping fails.
	 */
	public static SimpleTLV[] loadMany(NBuffer buffer, int offset) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}

		PointerByReference simpleTlvsRef = new PointerByReference();
		IntByReference simpleTlvCountRef = new IntByReference();
		NativeSizeByReference consumedRef = new NativeSizeByReference();
		NResult.check(SimpleTlvLoadManyFromMemoryN(buffer.getHandle(), offset, consumedRef, simpleTlvsRef, simpleTlvCountRef));
		Pointer simpleTlvsPointer = simpleTlvsRef.getValue();
		int simpleTlvCount = simpleTlvCountRef.getValue();
		NObjectArray<SimpleTLV> simpleTlvs = null;
		try {
			// If the NObjectArray constructor throws, simpleTlvs stays null and the raw handles
			// are released with unrefArray. Otherwise the wrapper is disposed after getObjectArray
			// has built the result.
			simpleTlvs = new NObjectArray<SimpleTLV>(SimpleTLV.class, simpleTlvsPointer, simpleTlvCount);
			return simpleTlvs.getObjectArray();
		} finally {
			if (simpleTlvs == null) {
				unrefArray(simpleTlvsPointer, simpleTlvCount);
			} else {
				simpleTlvs.dispose();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static SimpleTLV[] loadMany(ByteBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		PointerByReference simpleTlvsRef = new PointerByReference();
		IntByReference simpleTlvCountRef = new IntByReference();
		NativeSizeByReference consumedRef = new NativeSizeByReference();
		// The position moves in the outer finally, after the inner finally has dealt with the
		// handle array, on success and failure alike. The cast to Buffer binds the call to
		// Buffer.position(int) rather than ByteBuffer's covariant override.
		try {
			NResult.check(SimpleTlvLoadManyFromMemoryEx(buffer, new NativeSize(buffer.remaining()), 0, consumedRef, simpleTlvsRef, simpleTlvCountRef));
			Pointer simpleTlvsPointer = simpleTlvsRef.getValue();
			int simpleTlvCount = simpleTlvCountRef.getValue();
			NObjectArray<SimpleTLV> simpleTlvs = null;
			try {
				simpleTlvs = new NObjectArray<SimpleTLV>(SimpleTLV.class, simpleTlvsPointer, simpleTlvCount);
				return simpleTlvs.getObjectArray();
			} finally {
				if (simpleTlvs == null) {
					unrefArray(simpleTlvsPointer, simpleTlvCount);
				} else {
					simpleTlvs.dispose();
				}
			}
		} finally {
			((Buffer) buffer).position(buffer.position() + consumedRef.getValue().intValue());
		}
	}

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(SimpleTlvTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same as SimpleTLV(tag, 0): the tag is validated and the native size is 0.
	 */
	public SimpleTLV(int tag) {
		this(create(tag, 0), true);
	}

	public SimpleTLV(int tag, int size) {
		this(create(tag, size), true);
	}

	public SimpleTLV(NBuffer buffer) {
		this(create(buffer, 0), true);
	}

	public SimpleTLV(NBuffer buffer, int offset) {
		this(create(buffer, offset), true);
	}

	/**
	 * Called by each public constructor with disposable true and by the registered factory with
	 * false.
	 */
	private SimpleTLV(HNObject handle, boolean disposable) {
		super(handle, disposable);
	}

	public SimpleTLV(ByteBuffer buffer) {
		this(create(buffer), true);
	}

	/**
	 * The native size is narrowed to int with intValue.
	 */
	public int getLength() {
		NativeSizeByReference lengthRef = new NativeSizeByReference();
		NResult.check(SimpleTlvGetLength(getHandle(), lengthRef));
		return lengthRef.getValue().intValue();
	}

	public byte getTag() {
		ByteByReference tagRef = new ByteByReference();
		NResult.check(SimpleTlvGetTag(getHandle(), tagRef));
		return tagRef.getValue();
	}

	/**
	 * Returns a new NBuffer wrapper owning the reference from the native getter; the reference is
	 * released in finally only if wrapping fails.
	 */
	public NBuffer getValue() {
		HNObjectByReference valueRef = new HNObjectByReference();
		NResult.check(SimpleTlvGetValueN(getHandle(), valueRef));
		HNObject valueHandle = valueRef.getValue();
		try {
			NBuffer value = NObject.fromHandle(valueHandle, true, true, NBuffer.class);
			// the returned object now owns the handle
			valueHandle = null;
			return value;
		} finally {
			NObject.unref(valueHandle);
		}
	}

	public boolean isUseThreeByteLengthAlways() {
		BooleanByReference valueRef = new BooleanByReference();
		NResult.check(SimpleTlvGetUseThreeByteLengthAlways(getHandle(), valueRef));
		return valueRef.getValue();
	}

	public void setUseThreeByteLengthAlways(boolean value) {
		NResult.check(SimpleTlvSetUseThreeByteLengthAlways(getHandle(), value));
	}

	/**
	 * Rejects null before the handle is touched, so the error names the parameter.
	 */
	public void setValue(NBuffer value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(SimpleTlvSetValueN(getHandle(), value.getHandle()));
	}

}
