package com.pelnenor.io;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NBufferJNI;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NMemoryType;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;

/**
 * Fixed-length sequence of bytes.
 */
public final class NBuffer extends NObject {

	/**
	 * Shared zero-length heap buffer that asByteBuffer returns whenever this buffer has a null or
	 * zero pointer and zero size.
	 */
	private static final ByteBuffer emptyBuffer;
	/**
	 * Maps ByteBuffers handed out by asByteBuffer back to their owning NBuffer, so fromByteBuffer
	 * can share the native memory instead of copying. Synchronized because both methods may run on
	 * any thread.
	 */
	private static final Map<ByteBuffer, NBuffer> bufferMap;

	/**
	 * Holds a byte array's elements as a native address for the life of this object, and releases
	 * them in finalize.
	 */
	private static final class Data {

		private byte[] array;

		public final long elems;

		private Data(byte[] array) {
			super();
			this.array = array;
			this.elems = NBufferJNI.getByteArrayElements(array);
		}

		public static Data create(byte[] array, int arrayOffset, int length) {
			if (arrayOffset < 0) {
				throw new IllegalArgumentException("arrayOffset is less than zero");
			}
			if (length < 0) {
				throw new IllegalArgumentException("length is less than zero");
			}
			// Checked before the sum below so that it cannot wrap. For example, offset 10 with
			// length Integer.MAX_VALUE - 5 would overflow to a negative value and slip past the
			// bounds test.
			if (Integer.MAX_VALUE - length < arrayOffset) {
				throw new ArithmeticException();
			}
			// A null array counts as length 0, so only offset 0 with length 0 passes. In that case
			// no Data is made.
			if (arrayOffset + length > (array == null ? 0 : array.length)) {
				throw new IllegalArgumentException("arrayOffset plus length is greater than array length");
			}
			return array == null ? null : new Data(array);
		}

		@Override
		protected void finalize() throws Throwable {
			if (elems != 0 && array != null) {
				NBufferJNI.releaseByteArrayElements(array, elems);
				array = null;
			}
			super.finalize();
		}
	}

	static {
		// Binds the native methods, which getEmpty below depends on, so this must come before
		// bufferMap is seeded.
		Native.register(NBuffer.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return NBufferTypeOf(phType);
			}
		}, NBuffer.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NBuffer(handle, false);
			}
		});

		emptyBuffer = ByteBuffer.allocate(0);
		bufferMap = Collections.synchronizedMap(new WeakIdentityHashMap<ByteBuffer, NBuffer>());
		// Seeds the map so that fromByteBuffer(emptyBuffer) resolves to the native empty buffer
		// rather than wrapping a new one.
		bufferMap.put(emptyBuffer, getEmpty());
	}

	private static native int NBufferCopy(HNObject srcBuffer, NativeSize srcOffset, HNObject dstBuffer, NativeSize dstOffset, NativeSize size);

	private static native int NBufferCopyFromPtr(HNObject hSrcBuf, Pointer pSrcBuf, NativeSize size, NativeSize offset);

	private static native int NBufferCopyFromPtr(HNObject hSrcBuf, ByteBuffer pSrcBuf, NativeSize size, NativeSize offset);

	private static native int NBufferCopyTo(HNObject handle, HNObject hDstBuffer, NativeSize dstOffset);

	private static native int NBufferCopyToPtr(HNObject handle, Pointer pDstBuf, NativeSize size);

	private static native int NBufferCopyToPtr(HNObject handle, ByteBuffer pDstBuf, NativeSize size);

	private static native int NBufferCopyToPtrRange(HNObject handle, NativeSize offset, Pointer pDstBuf, NativeSize size, NativeSize length);

	private static native int NBufferCopyToPtrRange(HNObject handle, NativeSize offset, ByteBuffer pDstBuf, NativeSize size, NativeSize length);

	private static native int NBufferCreate(NativeSize size, HNObjectByReference hBuffer);

	private static native int NBufferCreateFromBuffer(HNObject hSrcBuffer, NativeSize offset, NativeSize size, HNObjectByReference hBuffer);

	private static native int NBufferCreateFromPtr(Pointer pointer, NativeSize size, boolean freeMemory, HNObjectByReference hBuffer);

	private static native int NBufferCreateFromPtrEx(Pointer pointer, NativeSize size, int memoryType, HNObjectByReference hBuffer);

	private static native int NBufferCreateFromPtrWithFree(Pointer pointer, NativeSize size, HNCallback freeProc, HNObjectByReference hBuffer);

	private static native int NBufferGetEmpty(HNObjectByReference hBuffer);

	private static native int NBufferGetPtr(HNObject handle, PointerByReference pPointer);

	private static native int NBufferGetSize(HNObject handle, NativeSizeByReference pSize);

	private static native int NBufferTypeOf(HNObjectByReference phType);

	private static HNObject create(long size) {
		if (size < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		HNObjectByReference byref = new HNObjectByReference();
		NResult.check(NBufferCreate(new NativeSize(size), byref));
		return byref.getValue();
	}

	private static HNObject create(NBuffer srcBuffer, long offset, long size) {
		if (srcBuffer == null) {
			throw new NullPointerException("srcBuffer");
		}
		if (offset < 0) {
			throw new IllegalArgumentException("offset is less than zero");
		}
		if (size < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}

		HNObjectByReference byref = new HNObjectByReference();
		NResult.check(NBufferCreateFromBuffer(srcBuffer.getHandle(), new NativeSize(offset), new NativeSize(size), byref));
		return byref.getValue();
	}

	private static HNObject create(Pointer pointer, long size, NMemoryType memoryType) {
		if (size < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		HNObjectByReference byref = new HNObjectByReference();
		NResult.check(NBufferCreateFromPtrEx(pointer, new NativeSize(size), memoryType.getValue(), byref));
		return byref.getValue();
	}

	private static HNObject create(Pointer pointer, long size, boolean freeMemory) {
		if (size < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		HNObjectByReference byref = new HNObjectByReference();
		NResult.check(NBufferCreateFromPtr(pointer, new NativeSize(size), freeMemory, byref));
		return byref.getValue();
	}

	private static HNObject create(ByteBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		// A heap buffer is wrapped through its backing array. Only a direct buffer has a native
		// address to hand over.
		if (!buffer.isDirect()) {
			return create(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		}
		// The ByteBuffer is bound to the free callback, tying it to the native buffer that uses
		// its memory.
		HNCallback freeProc = NTypes.createCallback(NTypes.getPointerFreeProc(), buffer);
		try {
			HNObjectByReference byref = new HNObjectByReference();
			NResult.check(NBufferCreateFromPtrWithFree(Native.getDirectBufferPointer(buffer).share(buffer.position()),
					new NativeSize(buffer.remaining()), freeProc, byref));
			return byref.getValue();
		} finally {
			// Runs on both success and failure, so the local callback handle never outlives this
			// call.
			NTypes.free(freeProc);
		}
	}

	private static HNObject create(byte[] array, int arrayOffset, int length) {
		Data data = Data.create(array, arrayOffset, length);
		// Data goes to the free callback so the pinned elements stay tied to the native buffer. It
		// is null when the array is null.
		HNCallback freeProc = NTypes.createCallback(NTypes.getPointerFreeProc(), data);
		try {
			HNObjectByReference byref = new HNObjectByReference();
			// The native view starts at the requested offset. For example, with arrayOffset 4 the
			// first byte seen natively is array[4].
			NResult.check(NBufferCreateFromPtrWithFree(data == null ? null : new Pointer(data.elems + arrayOffset), new NativeSize(length), freeProc, byref));
			return byref.getValue();
		} finally {
			NTypes.free(freeProc);
		}
	}

	/**
	 * Allocates a buffer of the specified size.
	 * @param size size of the buffer
	 */
	public NBuffer(long size) {
		super(create(size), true);
	}

	/**
	 * Creates a buffer that covers the specified range of another buffer.
	 * @param buffer buffer
	 * @param offset offset in the buffer
	 * @param size size of the buffer
	 */
	public NBuffer(NBuffer buffer, long offset, long size) {
		super(create(buffer, offset, size), true);
	}

	private NBuffer(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Allocates a buffer of the specified data and size.
	 * @param data a pointer that specifies the address of an object to wrap in the buffer.
	 * @param size an integer that is the size (in bytes) of the data object
	 */
	public NBuffer(Pointer data, long size) {
		// Passes freeMemory true, so the memory at data is handed to the new buffer.
		super(create(data, size, true), true);
	}

	/**
	 * Allocates a buffer of the specified data and size.
	 * @param data a pointer that specifies the address of an object to wrap in the buffer
	 * @param size an integer that is the size (in bytes) of the data object
	 * @param memoryType a value that indicates who will free the memory
	 */
	public NBuffer(Pointer data, long size, NMemoryType memoryType) {
		super(create(data, size, memoryType), true);
	}

	/**
	 * Allocates a buffer of the specified data and size.
	 * @param data a pointer that specifies the address of an object to wrap in the buffer
	 * @param size an integer that is the size (in bytes) of the data object
	 * @param freeMemory a value that indicates who will free the memory
	 */
	public NBuffer(Pointer data, long size, boolean freeMemory) {
		super(create(data, size, freeMemory), true);
	}

	/**
	 * Allocates a buffer using specified byte buffer.
	 * @param buffer a byte buffer that contains data
	 */
	public NBuffer(ByteBuffer buffer) {
		super(create(buffer), true);
	}

	/**
	 * Allocates a buffer using a byte array.
	 * @param array a array that contains data
	 */
	public NBuffer(byte[] array) {
		super(create(array, 0, array == null ? 0 : array.length), true);
	}

	/**
	 * Allocates a buffer using a byte array with a specified offset and length.
	 * @param array a array that contains data
	 * @param arrayOffset index of first byte of data in the array
	 * @param length a integer that is the size of the array
	 */
	public NBuffer(byte[] array, int arrayOffset, int length) {
		super(create(array, arrayOffset, length), true);
	}

	/**
	 * Creates an instance of {@link NBuffer} using a byte array.
	 * @param array byte array
	 * @return a {@link NBuffer} instance, or null if the array is null
	 */
	public static NBuffer fromArray(byte[] array) {
		return array == null ? null : new NBuffer(array);
	}

	/**
	 * Creates a {@link NBuffer} instance sharing the content with the supplied buffer.
	 * 
	 * @param byteBuffer the original buffer.
	 * @return a NBuffer instance sharing data with the original buffer, or null if the buffer is null.
	 */
	public static NBuffer fromByteBuffer(ByteBuffer byteBuffer) {
		if (byteBuffer == null) {
			return null;
		}
		// Only ByteBuffers returned by asByteBuffer are found here. Any other buffer gets a new
		// wrapper.
		NBuffer original = bufferMap.get(byteBuffer);
		if (original == null) {
			return new NBuffer(byteBuffer);
		}
		// A view covering the whole buffer returns the same native object. Otherwise a sub-buffer
		// is made from position with remaining bytes. For example, with capacity 100, position 10
		// and limit 30 it covers bytes 10 to 29 of the original.
		if (byteBuffer.position() == 0 && byteBuffer.remaining() == byteBuffer.capacity()) {
			HNObject h = original.getHandle();
			// Takes a reference before wrapping, and drops it again if wrapping throws, so the
			// count stays balanced.
			ref(h);
			try {
				return NObject.fromHandle(h, NBuffer.class);
			} catch (Throwable t) {
				if (h != null) {
					unref(h);
				}
				throw t;
			}
		} else {
			return new NBuffer(original, byteBuffer.position(), byteBuffer.remaining());
		}
	}

	/**
	 * Gets the empty buffer.
	 */
	public static NBuffer getEmpty() {
		HNObjectByReference byref = new HNObjectByReference();
		NResult.check(NBufferGetEmpty(byref));
		HNObject hValue = byref.getValue();
		NBuffer value;
		try {
			value = fromHandle(hValue, true, true, NBuffer.class);
		} catch (Throwable t) {
			// Drops the reference obtained from NBufferGetEmpty so that a failed wrap does not
			// leak it.
			unref(hValue);
			throw t;
		}
		unref(null);
		return value;
	}

	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		int result = NBufferTypeOf(phType);
		NResult.check(result);
		HNObject hValue = phType.getValue();
		NType value;
		try {
			value = fromHandle(hValue, true, true, NType.class);
		} catch (Throwable t) {
			unref(hValue);
			throw t;
		}
		unref(null);
		return value;
	}

	/**
	 * Creates an instance of {@link ByteBuffer} sharing the data with this buffer.
	 * 
	 * @return an {@link ByteBuffer} instance sharing the content
	 */
	public ByteBuffer asByteBuffer() {
		Pointer pointer = ptr();
		long size = size();
		if (pointer != null && Pointer.nativeValue(pointer) != 0 || size != 0) {
			// The view uses native byte order and shares memory with this buffer, so writes
			// through either are visible in both.
			ByteBuffer result = Native.getDirectByteBuffer(Pointer.nativeValue(pointer), size).order(ByteOrder.nativeOrder());
			// Registered so that fromByteBuffer on this view maps back to this buffer.
			bufferMap.put(result, this);
			return result;
		} else {
			return emptyBuffer;
		}
	}

	/**
	 * Copies specified number of bytes from a buffer to another buffer.
	 * @param srcBuffer a buffer that should be copied
	 * @param srcOffset a integer that is the offset of first byte in source buffer
	 * @param dstBuffer a buffer where the data should be copied
	 * @param dstOffset a integer that is the offset of first byte in destination buffer
	 * @param nBytes a integer that is the size of the copied data
	 */
	public void copy(NBuffer srcBuffer, long srcOffset, NBuffer dstBuffer, long dstOffset, long nBytes) {
		// Only the two given buffers are used. This instance takes no part in the copy.
		if (srcBuffer == null) {
			throw new NullPointerException("srcBuffer");
		}
		if (srcOffset < 0) {
			throw new IllegalArgumentException("srcOffset is less than zero");
		}
		if (dstBuffer == null) {
			throw new NullPointerException("dstBuffer");
		}
		if (dstOffset < 0) {
			throw new IllegalArgumentException("dstOffset is less than zero");
		}
		if (nBytes < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		int result = NBufferCopy(srcBuffer.getHandle(), new NativeSize(srcOffset), dstBuffer.getHandle(), new NativeSize(dstOffset), new NativeSize(nBytes));
		NResult.check(result);
	}

	/**
	 * Copies the specified number of bytes to the buffer from a data object at the given offset.
	 * 
	 * @param srcBuffer pointer to an arbitrary data object.
	 * @param srcBufferSize integer that is the size (in bytes) of the data object.
	 * @param offset integer that is the offset (in bytes) of the buffer location relative to the
	 * beginning of the buffer
	 */
	public void copyFrom(Pointer srcBuffer, long srcBufferSize, long offset) {
		if (srcBufferSize < 0) {
			throw new IllegalArgumentException("srcBufferSize is less than zero");
		}
		if (offset < 0) {
			throw new IllegalArgumentException("offset is less than zero");
		}
		int result = NBufferCopyFromPtr(this.getHandle(), srcBuffer, new NativeSize(srcBufferSize), new NativeSize(offset));
		NResult.check(result);
	}

	/**
	 * Copies the remaining bytes of a data object to the buffer at the given offset.
	 * 
	 * @param srcBuffer data object.
	 * @param offset integer that is the offset (in bytes) of the buffer location relative to the
	 * beginning of the buffer
	 */
	public void copyFrom(ByteBuffer srcBuffer, long offset) {
		if (srcBuffer == null) {
			throw new NullPointerException("srcBuffer");
		}
		if (offset < 0) {
			throw new IllegalArgumentException("offset is less than zero");
		}
		// Copies bytes from position up to limit.
		int result = NBufferCopyFromPtr(this.getHandle(), srcBuffer, new NativeSize(srcBuffer.remaining()), new NativeSize(offset));
		NResult.check(result);
		((Buffer) srcBuffer).position(srcBuffer.limit());
	}

	/**
	 * Copies the specified number of bytes from a buffer at the given offset to another buffer.
	 * 
	 * @param offset offset of first byte in source buffer
	 * @param dstBuffer a buffer where the data should be copied
	 * @param dstBufferSize size of the buffer to copy to
	 * @param nBytes a integer that is the size of the copied data
	 */
	public void copyTo(long offset, Pointer dstBuffer, long dstBufferSize, long nBytes) {
		if (offset < 0) {
			throw new IllegalArgumentException("offset is less than zero");
		}
		if (dstBufferSize < 0) {
			throw new IllegalArgumentException("dstBufferSize is less than zero");
		}
		if (nBytes < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		int result = NBufferCopyToPtrRange(this.getHandle(), new NativeSize(offset), dstBuffer, new NativeSize(dstBufferSize), new NativeSize(nBytes));
		NResult.check(result);
	}

	/**
	 * Copies the specified number of bytes from a buffer at the given offset to another buffer.
	 * 
	 * @param offset offset of first byte in source buffer
	 * @param dstBuffer a buffer where the data should be copied
	 * @param nBytes a integer that is the size of the copied data
	 */
	public void copyTo(long offset, ByteBuffer dstBuffer, long nBytes) {
		if (offset < 0) {
			throw new IllegalArgumentException("offset is less than zero");
		}
		if (dstBuffer == null) {
			throw new NullPointerException("dstBuffer");
		}
		if (nBytes < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		// The destination's remaining bytes are passed as its capacity for the native range check.
		int result = NBufferCopyToPtrRange(this.getHandle(), new NativeSize(offset), dstBuffer, new NativeSize(dstBuffer.remaining()), new NativeSize(nBytes));
		NResult.check(result);
		((Buffer) dstBuffer).position(dstBuffer.position() + (int) nBytes);
	}

	/**
	 * Copies buffer data to another buffer.
	 * 
	 * @param dstBuffer a buffer where the data should be copied
	 * @param dstOffset a integer that is the offset of first byte in destination buffer
	 */
	public void copyTo(NBuffer dstBuffer, long dstOffset) {
		if (dstBuffer == null) {
			throw new NullPointerException("dstBuffer");
		}
		if (dstOffset < 0) {
			throw new IllegalArgumentException("dstOffset is less than zero");
		}
		int result = NBufferCopyTo(this.getHandle(), dstBuffer.getHandle(), new NativeSize(dstOffset));
		NResult.check(result);
	}

	/**
	 * Copies buffer data to another buffer.
	 * 
	 * @param dstBuffer a buffer where the data should be copied
	 * @param dstBufferSize a integer that is the size of the destination buffer
	 */
	public void copyTo(Pointer dstBuffer, long dstBufferSize) {
		if (dstBufferSize < 0) {
			throw new IllegalArgumentException("dstBufferSize is less than zero");
		}
		int result = NBufferCopyToPtr(this.getHandle(), dstBuffer, new NativeSize(dstBufferSize));
		NResult.check(result);
	}

	/**
	 * Copies buffer data to another buffer.
	 * 
	 * @param dstBuffer a buffer where the data should be copied
	 */
	public void copyTo(ByteBuffer dstBuffer) {
		if (dstBuffer == null) {
			throw new NullPointerException("dstBuffer");
		}
		// The native side sees the destination's remaining bytes as its capacity.
		int result = NBufferCopyToPtr(this.getHandle(), dstBuffer, new NativeSize(dstBuffer.remaining()));
		NResult.check(result);
		((Buffer) dstBuffer).position(dstBuffer.position() + (int) size());
	}

	/**
	 * Gets a pointer to the contents of the buffer, to view or modify the contents.
	 */
	public Pointer ptr() {
		PointerByReference pByref = new PointerByReference();
		int result = NBufferGetPtr(this.getHandle(), pByref);
		NResult.check(result);
		return pByref.getValue();
	}

	/**
	 * Gets the size of a buffer.
	 */
	public long size() {
		NativeSizeByReference sizeByref = new NativeSizeByReference();
		int result = NBufferGetSize(this.getHandle(), sizeByref);
		NResult.check(result);
		return sizeByref.getValue().longValue();
	}

	/**
	 * Creates an instance of byte[] class that contains a copy of the buffer's content.
	 * 
	 * @return a byte[] containing the data.
	 */
	public byte[] toByteArray() {
		long size = size();
		// Java arrays are int-indexed, so a buffer larger than Integer.MAX_VALUE bytes cannot be
		// returned as one array.
		if (size > 0x7FFFFFFFL) {
			throw new ArithmeticException();
		}
		byte[] array = new byte[(int) size];
		// The wrapped array has remaining equal to size, so the whole buffer is copied.
		copyTo(ByteBuffer.wrap(array));
		return array;
	}
}
