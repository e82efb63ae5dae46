/*
 * Exposes a java.nio ByteBuffer to the native library as a custom stream. create binds ten
 * callbacks to the same buffer and passes them to NCustomStreamCreateN, and the handle that call
 * returns backs the NStream. The static procs are shared by every instance, and each call recovers
 * its buffer from the stream pointer. Each proc returns 0 on success or the result of
 * NResult.setLastError when anything throws. The buffer's limit acts as the stream length and its
 * position as the stream position.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferStream extends NStream {

	/**
	 * Held in static final fields, so one set of proc objects stays reachable for the class's
	 * lifetime and serves every stream.
	 */
	private static final NCustomStream.NCustomStreamFlushProc flushProc;
	private static final NCustomStream.NCustomStreamGetLengthProc getLengthProc;
	private static final NCustomStream.NCustomStreamSetLengthProc setLengthProc;
	private static final NCustomStream.NCustomStreamGetPositionProc getPositionProc;
	private static final NCustomStream.NCustomStreamSetPositionProc setPositionProc;
	private static final NCustomStream.NCustomStreamSeekProc seekProc;
	private static final NCustomStream.NCustomStreamReadByteProc readByteProc;
	private static final NCustomStream.NCustomStreamReadProc readProc;
	private static final NCustomStream.NCustomStreamWriteByteProc writeByteProc;
	private static final NCustomStream.NCustomStreamWriteProc writeProc;

	static {
		flushProc = new NCustomStream.NCustomStreamFlushProc() {

			@Override
			public int invoke(Pointer stream) {
				// There is nothing to flush because the bytes live in the ByteBuffer itself, so
				// success is reported at once.
				return 0;
			}
		};

		getLengthProc = new NCustomStream.NCustomStreamGetLengthProc() {

			@Override
			public int invoke(Pointer length, Pointer stream) {
				try {
					ByteBuffer stm = NTypes.getObjectFromPointer(stream);
					// Length is reported as the limit, not the capacity, so bytes past the limit
					// are invisible to the native side.
					length.setLong(0, (long) stm.limit());
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		setLengthProc = new NCustomStream.NCustomStreamSetLengthProc() {

			@Override
			public int invoke(long newLength, Pointer stream) {
				try {
					ByteBuffer stm = NTypes.getObjectFromPointer(stream);
					// Buffer indices are int, and rejecting values above Integer.MAX_VALUE before
					// the cast keeps, say, 2^32 + 5 from silently becoming 5.
					if (newLength > Integer.MAX_VALUE) {
						throw new ArithmeticException();
					}
					((Buffer) stm).limit((int) newLength);
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		getPositionProc = new NCustomStream.NCustomStreamGetPositionProc() {

			@Override
			public int invoke(Pointer position, Pointer stream) {
				try {
					ByteBuffer stm = NTypes.getObjectFromPointer(stream);
					position.setLong(0, (long) stm.position());
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		setPositionProc = new NCustomStream.NCustomStreamSetPositionProc() {

			@Override
			public int invoke(long newPosition, Pointer stream) {
				try {
					ByteBuffer stm = NTypes.getObjectFromPointer(stream);
					// The same int guard as setLengthProc applies here; a negative position or one
					// beyond the limit is rejected by Buffer.position and reported through
					// setLastError.
					if (newPosition > Integer.MAX_VALUE) {
						throw new ArithmeticException();
					}
					((Buffer) stm).position((int) newPosition);
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		seekProc = new NCustomStream.NCustomStreamSeekProc() {

			@Override
			public int invoke(long offset, int origin, Pointer stream) {
				try {
					ByteBuffer stm = NTypes.getObjectFromPointer(stream);
					// origin arrives as a raw int, NSeekOrigin.get maps it to the enum, and seek
					// rejects a null result.
					seek(stm, offset, NSeekOrigin.get(origin));
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		readByteProc = new NCustomStream.NCustomStreamReadByteProc() {

			@Override
			public int invoke(Pointer value, Pointer stream) {
				try {
					ByteBuffer stm = NTypes.getObjectFromPointer(stream);
					// Writes the next byte as 0 to 255 by masking off sign extension, or -1 once
					// the position reaches the limit, which marks end of stream without failing.
					value.setInt(0, stm.remaining() > 0 ? stm.get() & 0xFF : -1);
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		readProc = new NCustomStream.NCustomStreamReadProc() {

			@Override
			public int invoke(Pointer buffer, NativeSize size, Pointer bytesRead, Pointer stream) {
				try {
					int read;
					// A zero-size request reports 0 bytes without looking up the buffer or
					// wrapping native memory.
					if (size.longValue() == 0) {
						read = 0;
					} else {
						ByteBuffer stm = NTypes.getObjectFromPointer(stream);
						// Wraps the caller's native memory as a direct ByteBuffer of exactly size
						// bytes, so copying into it writes straight into the native buffer.
						ByteBuffer buf = Native.getDirectByteBuffer(Pointer.nativeValue(buffer), size.longValue())
								.order(ByteOrder.nativeOrder());

						// put(ByteBuffer) would throw on overflow, so when the remaining bytes
						// don't fit, a duplicate limited to the destination capacity is copied
						// instead. For example, position 10, limit 100 and size 30 give a
						// duplicate limited to 40, copy 30 bytes and move stm to position 40.
						if (buf.capacity() >= stm.remaining()) {
							buf.put(stm);
						} else {
							// fill buffer up to its capacity
							buf.put((ByteBuffer) ((Buffer) stm.duplicate()).limit(stm.position() + buf.capacity()));
							// advance the source past the bytes copied from the duplicate
							((Buffer) stm).position(stm.position() + buf.position());
						}
						// The destination starts at position 0, so its position equals the number
						// of bytes copied.
						read = (int) buf.position();
					}

					// bytesRead is written as 8 or 4 bytes to match NativeSize.SIZE.
					if (NativeSize.SIZE == 8) {
						bytesRead.setLong(0, read);
					} else {
						bytesRead.setInt(0, read);
					}

					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		writeByteProc = new NCustomStream.NCustomStreamWriteByteProc() {

			@Override
			public int invoke(byte value, Pointer stream) {
				try {
					ByteBuffer stm = NTypes.getObjectFromPointer(stream);
					// Throws BufferOverflowException at the limit or ReadOnlyBufferException on a
					// read-only buffer, and either one is reported through setLastError.
					stm.put(value);
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		writeProc = new NCustomStream.NCustomStreamWriteProc() {

			@Override
			public int invoke(Pointer buffer, NativeSize size, Pointer stream) {
				try {
					if (size.longValue() != 0) {
						ByteBuffer stm = NTypes.getObjectFromPointer(stream);
						ByteBuffer buf = Native.getDirectByteBuffer(Pointer.nativeValue(buffer), size.longValue())
								.order(ByteOrder.nativeOrder());
						// put copies all of buf or nothing: if size exceeds stm.remaining(), it
						// throws BufferOverflowException before writing any byte.
						stm.put(buf);
					}
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};
	}

	private ByteBufferStream(HNObject handle, boolean disposable) {
		super(handle, disposable);
	}

	/**
	 * Defaults to read-only access, and the stream is created as disposable.
	 */
	ByteBufferStream(ByteBuffer buffer) {
		this(create(buffer, NFileAccess.READ), true);
	}

	ByteBufferStream(ByteBuffer buffer, NFileAccess access) {
		this(create(buffer, access), true);
	}

	/**
	 * Read is enabled for READ or READ_WRITE and write for WRITE or READ_WRITE.
	 */
	private static HNObject create(ByteBuffer buffer, NFileAccess access) {
		if (buffer == null) throw new NullPointerException("buffer");
		if (access == null) throw new NullPointerException("access");

		HNCallback flush = null;
		HNCallback getLength = null;
		HNCallback setLength = null;
		HNCallback getPosition = null;
		HNCallback setPosition = null;
		HNCallback seek = null;
		HNCallback readByte = null;
		HNCallback read = null;
		HNCallback writeByte = null;
		HNCallback write = null;
		try {
			flush = NTypes.createCallback(flushProc, buffer);
			getLength = NTypes.createCallback(getLengthProc, buffer);
			setLength = NTypes.createCallback(setLengthProc, buffer);
			getPosition = NTypes.createCallback(getPositionProc, buffer);
			setPosition = NTypes.createCallback(setPositionProc, buffer);
			seek = NTypes.createCallback(seekProc, buffer);
			readByte = NTypes.createCallback(readByteProc, buffer);
			read = NTypes.createCallback(readProc, buffer);
			writeByte = NTypes.createCallback(writeByteProc, buffer);
			write = NTypes.createCallback(writeProc, buffer);

			HNObjectByReference refHandle = new HNObjectByReference();
			NResult.check(NCustomStream.NCustomStreamCreateN(access == NFileAccess.READ
			|| access == NFileAccess.READ_WRITE, access == NFileAccess.WRITE
			|| access == NFileAccess.READ_WRITE, true, flush, getLength, setLength, getPosition,
					setPosition, seek, readByte, read, writeByte, write, refHandle));
			return refHandle.getValue();
		} finally {
			// The callback handles are freed whether creation succeeded or threw, including any
			// still null because an earlier createCallback failed.
			NTypes.free(flush);
			NTypes.free(getLength);
			NTypes.free(setLength);
			NTypes.free(getPosition);
			NTypes.free(setPosition);
			NTypes.free(seek);
			NTypes.free(readByte);
			NTypes.free(read);
			NTypes.free(writeByte);
			NTypes.free(write);
		}
	}

	/**
	 * Fetches the native type descriptor of custom streams and wraps it in an NType.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference refHandle = new HNObjectByReference();
		NResult.check(NCustomStream.NCustomStreamTypeOf(refHandle));
		HNObject handle = refHandle.getValue();
		try {
			NType value = fromHandle(handle, true, true, NType.class);
			// ownership of the handle has passed to the returned object
			handle = null;
			return value;
		} finally {
			// The handle is non-null here only when fromHandle threw, and in that case the
			// reference is released rather than kept.
			unref(handle);
		}
	}

	/**
	 * Turns offset into an absolute index: BEGIN uses it as is, CURRENT adds the position and END
	 * subtracts it from the limit. For example, limit 100 with END and offset 10 sets the position
	 * to 90.
	 */
	private static void seek(ByteBuffer stm, long offset, NSeekOrigin origin) {
		if (origin == null) {
			throw new NullPointerException("origin");
		}
		switch (origin) {
		case BEGIN:
			break;

		case CURRENT:
			long position = stm.position();
			if (offset <= 0 && (Long.MAX_VALUE + offset < position) // check for
					// underflow
					|| offset > 0 && (Long.MIN_VALUE + offset > position) // check
						// for
						// overflow
				) {
				throw new ArithmeticException();
			}
			offset += position;
			break;

		case END:
			long limit = stm.limit();
			if (offset <= 0 && (Long.MAX_VALUE + offset < limit) // check for
					// underflow
					|| offset > 0 && (Long.MIN_VALUE + offset > limit) // check
						// for
						// overflow
				) {
				throw new ArithmeticException();
			}
			offset = limit - offset;
			break;

		default:
			throw new UnsupportedOperationException();
		}

		// Only the upper bound is checked here; a negative index reaches Buffer.position, which
		// throws IllegalArgumentException.
		if (offset > Integer.MAX_VALUE) {
			throw new ArithmeticException();
		}

		((Buffer) stm).position((int) offset);
	}
}
