/*
 * Builds a native array of pointers to the remaining bytes of each ByteBuffer, plus a parallel
 * native array of their sizes, exposed through sizes(); reading back is not supported. Direct
 * buffers are addressed through JNA. Heap buffers have their backing byte array pinned through
 * NBufferJNI, and those pins are released in dispose. A null buffer gets a null pointer and size
 * 0.
 */
package com.pelnenor.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public final class ByteBufferArray extends NativeArray<ByteBuffer> {

	private final ByteBuffer[] values;
	private final byte[][] arrays;
	private final long[] elems;
	private final NMemory sizes;

	private ByteBufferArray(int count) {
		super(ByteBuffer.class, count, Pointer.SIZE);
		values = new ByteBuffer[count];
		arrays = new byte[count][];
		elems = new long[count];
		// One NativeSize.SIZE slot per buffer, so its slots line up with the pointer slots by
		// index.
		sizes = new NMemory(count * NativeSize.SIZE);
	}

	public ByteBufferArray(ByteBuffer[] values) {
		this(values != null ? values.length : 0);
		if (values != null) {
			write(values);
		}
	}

	@Override
	protected void dispose(boolean disposing) {
		for (int i = 0; i < count; i++) {
			// A zero entry means nothing was pinned for that slot, as for null or direct buffers.
			if (elems[i] != 0) {
				NBufferJNI.releaseByteArrayElements(arrays[i], elems[i]);
			}
		}
		if (sizes != null) {
			sizes.dispose();
		}
		super.dispose(disposing);
	}

	@Override
	protected void read(ByteBuffer[] values, int count) {
		throw new UnsupportedOperationException();
	}

	public Pointer sizes() {
		return sizes;
	}

	@Override
	protected void write(ByteBuffer[] values) {
		long sizeOffset = 0;
		long offset = 0;
		int index = 0;
		for (ByteBuffer value : values) {
			Pointer ptr;
			if (value == null) {
				ptr = Pointer.NULL;
				setPointer(offset, ptr);
			} else {
				this.values[index] = value;
				if (!value.isDirect()) {
					// Heap buffers: the backing array's elements are pinned and their address written directly
					arrays[index] = value.array();
					elems[index] = NBufferJNI.getByteArrayElements(arrays[index]);
					// Address of the buffer's first remaining byte is the pinned base plus
					// arrayOffset plus position.
					long ptrValue = elems[index] + value.arrayOffset() + value.position();
					// The address is written as a raw integer whose width matches the pointer
					// size.
					if (Pointer.SIZE == 4) {
						setInt(offset, (int)ptrValue);
					} else {
						setLong(offset, ptrValue);
					}
				} else {
					// share moves the pointer past the consumed bytes, e.g. position 4 gives the
					// buffer address plus 4.
					ptr = Native.getDirectBufferPointer(value).share(value.position());
					setPointer(offset, ptr);
				}
			}

			// remaining is limit minus position, e.g. limit 10 and position 4 give 6.
			int size = value != null ? value.remaining() : 0;
			if (NativeSize.SIZE == 4) {
				sizes.setInt(sizeOffset, size);
			} else {
				sizes.setLong(sizeOffset, size);
			}

			offset += Pointer.SIZE;
			sizeOffset += NativeSize.SIZE;
			index++;
		}
	}
}
