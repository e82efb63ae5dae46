/*
 * Wraps an existing NStream in a natively created buffered stream, optionally with a caller-chosen
 * buffer size. The static block binds the native functions and registers a type lookup and a
 * handle factory with NTypeMap, so native handles of this type can be turned into NBufferedStream
 * objects. Each public constructor first runs a create helper that validates the arguments, calls
 * the native creator, checks its status and returns the new handle. That handle is then passed to
 * the private constructor with claimHandle set to true.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * Buffered stream.
 */
public final class NBufferedStream extends NStream {

	static {
		// This must run before any native method declared below is called, since it binds those
		// declarations to the library.
		Native.register(NBufferedStream.class, NCore.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NBufferedStreamTypeOf(phType);
			}
		}, NBufferedStream.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Handles reached through the type map are wrapped with claimHandle false, unlike
				// those built by the public constructors.
				return new NBufferedStream(handle, false);
			}
		});
	}

	private static HNObject create(NStream stream) {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		HNObjectByReference byref = new HNObjectByReference();
		int result = NBufferedStreamCreate(stream.getHandle(), byref);
		NResult.check(result);
		return byref.getValue();
	}

	private static HNObject create(NStream stream, int bufferSize) {
		if (stream == null) {
			throw new NullPointerException("stream");
		}

		// Only negative sizes are rejected here, so zero is passed on to the native call.
		if (bufferSize < 0) {
			throw new IllegalArgumentException("bufferSize is less than zero");
		}

		HNObjectByReference byref = new HNObjectByReference();
		int result = NBufferedStreamCreateWithBufferSize(stream.getHandle(), new NativeSize(bufferSize), byref);
		NResult.check(result);
		return byref.getValue();
	}

	private static native int NBufferedStreamCreate(HNObject sourceStream, HNObjectByReference hBufferedStream);

	private static native int NBufferedStreamCreateWithBufferSize(HNObject sourceStream, NativeSize size, HNObjectByReference hBufferedStream);

	private static native int NBufferedStreamTypeOf(HNObjectByReference phType);

	/**
	 * Creates a buffered stream.
	 * @param stream underlying stream to wrap
	 */
	public NBufferedStream(NStream stream) {
		this(create(stream), true);
	}

	/**
	 * Creates a buffered stream.
	 * @param stream underlying stream to wrap
	 * @param bufferSize buffer size
	 */
	public NBufferedStream(NStream stream, int bufferSize) {
		this(create(stream, bufferSize), true);
	}

	private NBufferedStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = NBufferedStreamTypeOf(phType);
		NResult.check(result);
		HNObject hValue = phType.getValue();
		NType value;
		try {
			// If wrapping fails, the type handle is released before rethrowing.
			value = fromHandle(hValue, true, true, NType.class);
		} catch (Throwable t) {
			unref(hValue);
			throw t;
		}
		unref(null);
		return value;
	}
}
