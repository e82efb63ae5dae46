/*
 * Base wrapper for a native media format that holds the handle. It exposes the media type, a
 * format-specific subtype code and a compatibility test, each a single native call on the handle
 * checked by NResult.check. Subclasses such as NAudioFormat pass their handles through the
 * package-private constructor. The static initializer binds the natives and registers the class,
 * so generic handles of this type become NMediaFormat objects.
 */
package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.util.NExpandableObject;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

/**
 * Provides a base class for format-specific information.
 */
public class NMediaFormat extends NExpandableObject {

	static {
		Native.register(NMediaFormat.class, NMedia.NATIVE_LIBRARY);

		// Registers the type callback and a handle factory that wraps with ref false; the
		// NAudioFormat, NVideoFormat and NMediaTypes classes are passed to the same registration
		// call.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				return NMediaFormatTypeOf(type);
			}
		}, NMediaFormat.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMediaFormat(handle, false);
			}
		}, NAudioFormat.class, NVideoFormat.class, NMediaTypes.class);
	}

	private static native int NMediaFormatGetMediaSubtype(HNObject mediaFormat, IntByReference value);

	private static native int NMediaFormatGetMediaType(HNObject mediaFormat, IntByReference value);

	private static native int NMediaFormatIsCompatibleWith(HNObject mediaFormat,
			HNObject compatibleTo, BooleanByReference value);

	private static native int NMediaFormatSetMediaSubtype(HNObject mediaFormat, int value);

	private static native int NMediaFormatTypeOf(HNObjectByReference type);

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(NMediaFormatTypeOf(typeRef));
		HNObject handle = typeRef.getValue();
		NType type;
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable e) {
			unref(handle);
			throw e;
		}
		unref(null);
		return type;
	}

	/**
	 * Package-private, so only classes in this package, such as NAudioFormat, can wrap a handle
	 * this way; ref is passed straight to the base class.
	 */
	NMediaFormat(HNObject handle, boolean ref) {
		super(handle, ref);
	}

	/**
	 * Returns the format-specific ID.
	 * @return The format-specific ID.
	 */
	public final int getMediaSubtype() {
		IntByReference value = new IntByReference();
		NResult.check(NMediaFormatGetMediaSubtype(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Returns the type of media.
	 * @return The type of media.
	 */
	public final NMediaType getMediaType() {
		// The native side returns an int code, which NMediaType.get converts to the enum.
		IntByReference value = new IntByReference();
		NResult.check(NMediaFormatGetMediaType(getHandle(), value));
		return NMediaType.get(value.getValue());
	}

	/**
	 * Returns a value indicating whether this format is compatible with another format.
	 */
	public final boolean isCompatibleWith(NMediaFormat compatibleTo) {
		BooleanByReference value = new BooleanByReference();
		// toHandle turns the other format into its native handle; the native side decides
		// compatibility and writes the answer into value.
		NResult.check(NMediaFormatIsCompatibleWith(getHandle(), toHandle(compatibleTo), value));
		return value.getValue();
	}

	/**
	 * Sets the format-specific ID.
	 * @param value The format-specific ID.
	 */
	public final void setMediaSubtype(int value) {
		// Final, so subclasses cannot change how the subtype is set; the native side receives the
		// raw int.
		NResult.check(NMediaFormatSetMediaSubtype(getHandle(), value));
	}
}
