package com.pelnenor.io;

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
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stream whose backing store is memory.
 */
public final class NMemoryStream extends NStream {

	static {
		// Binds the native methods and registers NMemoryStream so native memory-stream handles are
		// wrapped by the factory below.
		Native.register(NMemoryStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pResult) {
				return NMemoryStreamTypeOf(pResult);
			}
		}, NMemoryStream.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Handles wrapped through the type map pass referenced as false. The public
				// constructors pass true for handles they create.
				return new NMemoryStream(handle, false);
			}
		});
	}

	private NMemoryStream(HNObject handle, boolean referenced) {
		super(handle, referenced);
	}

	/**
	 * Initializes a new empty instance of the memory stream class.
	 */
	public NMemoryStream() {
		this(create(), true);
	}

	/**
	 * Initializes a new memory stream with a specified initial capacity.
	 *
	 * @param capacity The initial size of the internal array in bytes.
	 *
	 * @throws IllegalArgumentException If the {@code capacity} is less than zero.
	 */
	public NMemoryStream(long capacity) {
		this(create(capacity), true);
	}

	/**
	 * Creates a new read-only {@code NMemoryStream} object with the specified {@code buffer}.
	 *
	 * @param buffer The buffer from which to create this stream.
	 *
	 * @throws NullPointerException If the {@code buffer} is <code>null</code> .
	 */
	public NMemoryStream(NBuffer buffer) {
		// A lone NBuffer gives a read-only stream with ownBuffer false, so the caller still owns
		// the buffer.
		this(create(buffer, NFileAccess.READ, false), true);
	}

	/**
	 * Creates a new {@code NMemoryStream} object with the specified {@code buffer} and access.
	 *
	 * @param buffer The buffer from which to create this stream.
	 * @param access A {@code NFileAccess} enumeration value that specifies write or read access to
	 *        the memory stream.
	 * @param ownBuffer <code>true</code> to transfer ownership of the buffer; otherwise
	 *        <code>false</code> .
	 *
	 * @throws NullPointerException If the {@code buffer} or {@code access} is <code>null</code> .
	 */
	public NMemoryStream(NBuffer buffer, NFileAccess access, boolean ownBuffer) {
		this(create(buffer, access, ownBuffer), true);
	}

	/**
	 * Creates a new read-write or read-only {@code NMemoryStream} object with the specified
	 * {@code buffer}.
	 *
	 * @param buffer The buffer from which to create this stream.
	 * @param writable <code>true</code> if buffer should be writable; otherwise <code>false</code> .
	 *
	 * @throws NullPointerException If the {@code buffer} is <code>null</code> .
	 */
	public NMemoryStream(NBuffer buffer, boolean writable) {
		// writable chooses READ_WRITE or READ, and ownership of the buffer stays with the caller.
		this(create(buffer, writable ? NFileAccess.READ_WRITE : NFileAccess.READ, false), true);
	}

	/**
	 * Creates a new read-write or read-only {@code NMemoryStream} object with the specified
	 * {@code buffer}.
	 *
	 * @param buffer The buffer from which to create this stream.
	 * @param writable <code>true</code> if buffer should be writable; otherwise <code>false</code> .
	 *
	 * @throws NullPointerException If the {@code buffer} is <code>null</code> .
	 */
	public NMemoryStream(ByteBuffer buffer, boolean writable) {
		this(create(buffer, writable), true);
	}

	/**
	 * Creates a new read-write {@code NMemoryStream} object with the specified {@code buffer}.
	 *
	 * @param buffer The buffer from which to create this stream.
	 *
	 * @throws NullPointerException If the {@code buffer} is <code>null</code> .
	 */
	public NMemoryStream(ByteBuffer buffer) {
		// A lone ByteBuffer gives a writable stream, unlike the lone NBuffer constructor, which is
		// read-only.
		this(create(buffer, true), true);
	}

	/**
	 * Creates a new read-write or read-only {@code NMemoryStream} object with the specified
	 * {@code bytes}.
	 *
	 * @param bytes The array from which to create this stream.
	 * @param writable <code>true</code> if buffer should be writable; otherwise <code>false</code> .
	 *
	 * @throws NullPointerException If the {@code bytes} is <code>null</code> .
	 */
	public NMemoryStream(byte[] bytes, boolean writable) {
		this(create(bytes, writable), true);
	}

	/**
	 * Creates a new read-write {@code NMemoryStream} object with the specified {@code bytes}.
	 *
	 * @param bytes The array from which to create this stream.
	 *
	 * @throws NullPointerException If the {@code bytes} is <code>null</code> .
	 */
	public NMemoryStream(byte[] bytes) {
		// A lone byte array also gives a writable stream.
		this(create(bytes, true), true);
	}

	private static native int NMemoryStreamCreate(HNObjectByReference pResult);

	private static HNObject create() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NMemoryStreamCreate(pResult));
		return pResult.getValue();
	}

	private static native int NMemoryStreamCreateWithCapacity(NativeSize capacity, HNObjectByReference pResult);

	private static HNObject create(long capacity) {
		// A negative capacity is rejected before it becomes a NativeSize. Zero is accepted.
		if (capacity < 0) {
			throw new IllegalArgumentException("capacity is less than zero");
		}
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NMemoryStreamCreateWithCapacity(new NativeSize(capacity), pResult));
		return pResult.getValue();
	}

	private static native int NMemoryStreamCreateFromBufferN(HNObject buffer, int access, boolean ownBuffer, HNObjectByReference pResult);

	private static HNObject create(NBuffer buffer, NFileAccess access, boolean ownBuffer) {
		// Both checks run before the native call, so a null here surfaces as a
		// NullPointerException naming the argument.
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		HNObjectByReference pResult = new HNObjectByReference();
		// ownBuffer is passed straight to native code. With false, the caller keeps responsibility
		// for the buffer.
		NResult.check(NMemoryStreamCreateFromBufferN(buffer.getHandle(), access.getValue(), ownBuffer, pResult));
		return pResult.getValue();
	}

	private static HNObject create(ByteBuffer buffer, boolean writable) {
		// If fromByteBuffer yields null, the create call below throws
		// NullPointerException("buffer"), and the null guard in finally avoids a second exception.
		NBuffer nbuffer = NBuffer.fromByteBuffer(buffer);
		try {
			return create(nbuffer, writable ? NFileAccess.READ_WRITE : NFileAccess.READ, false);
		} finally {
			if (nbuffer != null) {
				// The temporary NBuffer wrapper is disposed after the stream is created, because
				// ownBuffer is false and the stream does not take it over.
				nbuffer.dispose();
			}
		}
	}

	private static HNObject create(byte[] bytes, boolean writable) {
		// Same pattern as the ByteBuffer overload: the temporary wrapper is disposed in finally,
		// guarded against null.
		NBuffer buffer = NBuffer.fromArray(bytes);
		try {
			return create(buffer, writable ? NFileAccess.READ_WRITE : NFileAccess.READ, false);
		} finally {
			if (buffer != null) {
				buffer.dispose();
			}
		}
	}

	private static native int NMemoryStreamTypeOf(HNObjectByReference pResult);

	public static NType nativeTypeOf() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NMemoryStreamTypeOf(pResult));
		HNObject typeHandle = pResult.getValue();
		NType type;
		try {
			type = NObject.fromHandle(typeHandle, true, true, NType.class);
		} catch (Throwable e) {
			// If wrapping fails, the type handle is released before rethrowing so it is not
			// leaked.
			NObject.unref(typeHandle);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	private static native int NMemoryStreamGetCapacity(HNObject handle, NativeSizeByReference pValue);

	/**
	 * Gets the size of the internal array in bytes.
	 *
	 * @return The size of the internal array in bytes.
	 */
	public long capacity() {
		NativeSizeByReference pValue = new NativeSizeByReference();
		NResult.check(NMemoryStreamGetCapacity(getHandle(), pValue));
		// The unsigned native size is returned as a Java long.
		return pValue.getValue().longValue();
	}

	private static native int NMemoryStreamSetCapacity(HNObject handle, NativeSize value);

	/**
	 * Sets the size of the internal array in bytes.
	 *
	 * @param value The size of the internal array in bytes.
	 *
	 * @throws IllegalArgumentException If the {@code value} is less than zero.
	 */
	public void capacity(long value) {
		// A negative value is rejected before it becomes a NativeSize. Zero is passed through.
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		NResult.check(NMemoryStreamSetCapacity(getHandle(), new NativeSize(value)));
	}

	private static native int NMemoryStreamGetBuffer(HNObject handle, HNObjectByReference pValue);

	/**
	 * Gets buffer associated with this stream
	 *
	 * @return Buffer associated with this stream
	 */
	public NBuffer getBuffer() {
		HNObjectByReference pValue = new HNObjectByReference();
		NResult.check(NMemoryStreamGetBuffer(getHandle(), pValue));
		HNObject valueHandle = pValue.getValue();
		NBuffer buffer;
		try {
			// If wrapping the buffer handle fails, it is released before rethrowing so it is not
			// leaked.
			buffer = NObject.fromHandle(valueHandle, NBuffer.class);
		} catch (Throwable e) {
			NObject.unref(valueHandle);
			throw e;
		}
		NObject.unref(null);
		return buffer;
	}

	private static native int NMemoryStreamGetPositionPtr(HNObject handle, PointerByReference pValue);

	/**
	 * Returns pointer to memory at current position.
	 *
	 * @return pointer to memory at current position.
	 */
	public Pointer positionPtr() {
		PointerByReference pValue = new PointerByReference();
		NResult.check(NMemoryStreamGetPositionPtr(getHandle(), pValue));
		// The pointer addresses the stream's memory at the current position, so it is only
		// meaningful while that memory is unchanged.
		return pValue.getValue();
	}

	private static native int NMemoryStreamSetPositionPtr(HNObject handle, Pointer value);

	/**
	 * Sets pointer to memory at current position.
	 *
	 * @param value new pointer for current memory position, should be within min and max size.
	 */
	public void positionPtr(Pointer value) {
		// The pointer is handed to native code as given. Per the comment above, it is expected to
		// lie within the stream's memory.
		NResult.check(NMemoryStreamSetPositionPtr(getHandle(), value));
	}

	private static native int NMemoryStreamWriteTo(HNObject handle, HNObject stream);

	/**
	 * Writes the contents of this memory stream to another stream.
	 *
	 * @param stream The stream to write to.
	 *
	 * @throws IOException if an I/O error occurs.
	 * @throws NullPointerException If the {@code stream} is <code>null</code> .
	 */
	public void writeTo(NStream stream) throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		// The result is checked in layers, so a write failure in the target stream surfaces as
		// IOException.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NMemoryStreamWriteTo(getHandle(), stream.getHandle()))));
	}

}
