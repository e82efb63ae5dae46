/*
 * Wraps a native multi-modal template that holds separate fingerprint, face and iris parts. It can
 * be created empty or decoded from a ByteBuffer, and the buffer's position then moves past the
 * bytes the decoder consumed. Each getter fills an out reference from native code and wraps the
 * handle in the part's class. Each setter passes the part's handle, or whatever toHandle gives for
 * null, back to native code. The static block registers this class with NTypeMap together with
 * NFTemplate, NLTemplate and NETemplate.
 */
package com.pelnenor.biometrics;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Java wrapper over a native template that holds one part per modality: fingers, faces and irises.
 */
public final class NTemplate extends NObject implements Cloneable {

	static {
		Native.register(NTemplate.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NTemplateTypeOf(hType);
			}
		}, NTemplate.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NTemplate(handle, false);
			}
		}, NFTemplate.class, NLTemplate.class, NETemplate.class);
	}

	private static native int NTemplateTypeOf(HNObjectByReference typePointer);
	private static native int NTemplateCreateEx(int flags, HNObjectByReference objectReference);
	private static native int NTemplateCreateFromMemory(ByteBuffer buffer, NativeSize size, int flags, NativeSizeByReference decodedSizeReference, HNObjectByReference objReference);
	private static native int NTemplateGetFingers(HNObject template, HNObjectByReference value);
	private static native int NTemplateSetFingers(HNObject template, HNObject value);
	private static native int NTemplateGetFaces(HNObject template, HNObjectByReference value);
	private static native int NTemplateSetFaces(HNObject template, HNObject value);
	private static native int NTemplateGetIrises(HNObject template, HNObjectByReference value);
	private static native int NTemplateSetIrises(HNObject template, HNObject value);

	private static HNObject create(int flags) {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NTemplateCreateEx(flags, ref));
		return ref.getValue();
	}

	private static HNObject create(ByteBuffer buffer) {
		// Rejects null before any native memory or call is involved.
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference ref = new HNObjectByReference();
		// Receives the number of bytes the native decoder actually consumed, which can be fewer
		// than the bytes offered.
		NativeSizeByReference size = new NativeSizeByReference();
		try {
			// Offers every byte from position to limit, with flags 0. For example, position 10 and
			// limit 110 give a size of 100.
			NResult.check(NTemplateCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, size, ref));
			return ref.getValue();
		} finally {
			// Advance past the bytes consumed by the native decoder
			((Buffer) buffer).position(buffer.position() + size.getValue().intValue());
		}
	}

	/**
	 * Creates an empty template.
	 */
	public NTemplate() {
		// Flags value 0; the new handle is claimed.
		this(create(0), true);
	}

	/**
	 * Creates a template from the bytes between the buffer's position and limit, and moves the
	 * position past the bytes read.
	 */
	public NTemplate(ByteBuffer buffer) {
		this(create(buffer), true);
	}

	private NTemplate(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NTemplateTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets the fingerprint part of this template, or null when it has none.
	 */
	public NFTemplate getFingers() {
		// All three getters follow this pattern: read the part's handle into an out reference,
		// then wrap it. The handle is cleared after a successful wrap, so the finally block
		// releases it only if fromHandle throws.
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NTemplateGetFingers(getHandle(), value));
		HNObject handle = value.getValue();
		try {
			NFTemplate result = fromHandle(handle, true, true, NFTemplate.class);
			handle = null;
			return result;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Sets the fingerprint part of this template; null removes it.
	 */
	public void setFingers(NFTemplate value) {
		// toHandle turns the wrapper into the handle the native setter expects; the other two
		// setters work the same way for their parts.
		NResult.check(NTemplateSetFingers(getHandle(), toHandle(value)));
	}

	/**
	 * Gets the face part of this template, or null when it has none.
	 */
	public NLTemplate getFaces() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NTemplateGetFaces(getHandle(), value));
		HNObject handle = value.getValue();
		try {
			NLTemplate result = fromHandle(handle, true, true, NLTemplate.class);
			handle = null;
			return result;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Sets the face part of this template; null removes it.
	 */
	public void setFaces(NLTemplate value) {
		NResult.check(NTemplateSetFaces(getHandle(), toHandle(value)));
	}

	/**
	 * Gets the iris part of this template, or null when it has none.
	 */
	public NETemplate getIrises() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NTemplateGetIrises(getHandle(), value));
		HNObject handle = value.getValue();
		try {
			NETemplate result = fromHandle(handle, true, true, NETemplate.class);
			handle = null;
			return result;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Sets the iris part of this template; null removes it.
	 */
	public void setIrises(NETemplate value) {
		NResult.check(NTemplateSetIrises(getHandle(), toHandle(value)));
	}
}
