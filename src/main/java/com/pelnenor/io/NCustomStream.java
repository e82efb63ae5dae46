/*
 * Adapts Java NIO channels into a native stream object that calls back into Java for every
 * operation. The static initializer registers the native methods and the type mapping, then builds
 * one shared instance of each callback. Each callback gets the per-stream Data holder back from
 * its context pointer, runs the channel operation, returns 0 on success, and turns any Throwable
 * into an error code through NResult.setLastError. create wraps the channels in a Data, binds a
 * callback handle for each procedure to it, and passes them to NCustomStreamCreateN together with
 * readable, writable and seekable flags. It frees those handles in a finally block. Length,
 * position and seek callbacks work on the FileChannel, while single-byte reads and writes share
 * the Data's one-byte buffer.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

final class NCustomStream extends NStream {

	interface NCustomStreamFlushProc extends NCallback {
		int invoke(Pointer context);
	}

	interface NCustomStreamGetLengthProc extends NCallback {
		/**
		 * The length is written through the pointer as a 64-bit value, and the return value is the
		 * status code.
		 */
		int invoke(Pointer length, Pointer context);
	}

	interface NCustomStreamSetLengthProc extends NCallback {
		int invoke(long length, Pointer context);
	}

	interface NCustomStreamGetPositionProc extends NCallback {
		int invoke(Pointer position, Pointer context);
	}

	interface NCustomStreamSetPositionProc extends NCallback {
		int invoke(long position, Pointer context);
	}

	interface NCustomStreamSeekProc extends NCallback {
		int invoke(long offset, int origin, Pointer context);
	}

	interface NCustomStreamReadByteProc extends NCallback {
		/**
		 * The value slot receives an int: 0 to 255 for a byte, or -1 at end of stream.
		 */
		int invoke(Pointer value, Pointer context);
	}

	interface NCustomStreamReadProc extends NCallback {
		/**
		 * readCount is a size-sized slot, and its width is chosen at run time from
		 * NativeSize.SIZE.
		 */
		int invoke(Pointer buffer, NativeSize size, Pointer readCount, Pointer context);
	}

	interface NCustomStreamWriteByteProc extends NCallback {
		int invoke(byte value, Pointer context);
	}

	interface NCustomStreamWriteProc extends NCallback {
		int invoke(Pointer buffer, NativeSize size, Pointer context);
	}

	/**
	 * These callbacks are static and shared by every stream, so any per-stream state must arrive
	 * through the context pointer, never through fields.
	 */
	private static final NCustomStreamFlushProc flushProc;
	private static final NCustomStreamGetLengthProc getLengthProc;
	private static final NCustomStreamSetLengthProc setLengthProc;
	private static final NCustomStreamGetPositionProc getPositionProc;
	private static final NCustomStreamSetPositionProc setPositionProc;
	private static final NCustomStreamSeekProc seekProc;
	private static final NCustomStreamReadByteProc readByteProc;
	private static final NCustomStreamReadProc readProc;
	private static final NCustomStreamWriteByteProc writeByteProc;
	private static final NCustomStreamWriteProc writeProc;

	static {
		// Binds this class's native methods to the library, which must happen before any of them
		// is called.
		Native.register(NCustomStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference phType) {
				return NCustomStreamTypeOf(phType);
			}
		}, NCustomStream.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject hObject) {
				// Handles met by the type map are wrapped without claiming ownership, unlike the
				// ones this class creates itself.
				return new NCustomStream(hObject, false);
			}
		});

		flushProc = new NCustomStreamFlushProc() {
			public int invoke(Pointer context) {
				try {
					Data data = (Data) NTypes.getObjectFromPointer(context);
					// Passes false, so only content is forced and metadata is not; a stream
					// without a FileChannel treats flush as a no-op.
					force(data.fch, false);
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		getLengthProc = new NCustomStreamGetLengthProc() {
			public int invoke(Pointer length, Pointer context) {
				try {
					Data data = (Data) NTypes.getObjectFromPointer(context);
					// With no FileChannel, fch is null, and the resulting exception comes back to
					// native code as an error code, like any other failure.
					length.setLong(0, data.fch.size());
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		setLengthProc = new NCustomStreamSetLengthProc() {
			public int invoke(long length, Pointer context) {
				try {
					Data data = (Data) NTypes.getObjectFromPointer(context);
					size(data.fch, length);
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		getPositionProc = new NCustomStreamGetPositionProc() {
			public int invoke(Pointer position, Pointer context) {
				try {
					Data data = (Data) NTypes.getObjectFromPointer(context);
					position.setLong(0, data.fch.position());
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		setPositionProc = new NCustomStreamSetPositionProc() {
			public int invoke(long position, Pointer context) {
				try {
					Data data = (Data) NTypes.getObjectFromPointer(context);
					data.fch.position(position);
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		seekProc = new NCustomStreamSeekProc() {
			public int invoke(long offset, int origin, Pointer context) {
				try {
					Data data = (Data) NTypes.getObjectFromPointer(context);
					// The native origin int is mapped to NSeekOrigin, and seek rejects a null
					// mapping.
					seek(data.fch, offset, NSeekOrigin.get(origin));
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		readByteProc = new NCustomStreamReadByteProc() {
			public int invoke(Pointer value, Pointer context) {
				try {
					Data data = (Data) NTypes.getObjectFromPointer(context);
					// readByte yields 0 to 255 or -1, so end of stream reaches native code as a
					// value rather than as an error.
					value.setInt(0, readByte(data.rbch, data.byteBuf));
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		readProc = new NCustomStreamReadProc() {
			public int invoke(Pointer buffer, NativeSize count, Pointer readCount, Pointer context) {
				try {
					int read = 0;
					// A zero-size request skips the context lookup entirely and reports 0 bytes
					// read.
					if (count.longValue() != 0) {
						Data data = (Data) NTypes.getObjectFromPointer(context);
						// Wraps the caller's native memory in a direct ByteBuffer, so the channel
						// reads straight into it.
						ByteBuffer buf = Native.getDirectByteBuffer(Pointer.nativeValue(buffer), count.longValue()).order(ByteOrder.nativeOrder());
						read = data.rbch.read(buf);
						// A single read call may return fewer bytes than requested, and end of
						// stream (-1) is reported as 0 bytes read.
						if (read < 0) {
							read = 0;
						}
					}
					// Writes 8 bytes on a 64-bit size type and 4 otherwise, so the store matches
					// the width of the caller's slot.
					if (NativeSize.SIZE == 8) {
						readCount.setLong(0, read);
					} else {
						readCount.setInt(0, read);
					}
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		writeByteProc = new NCustomStreamWriteByteProc() {
			public int invoke(byte value, Pointer context) {
				try {
					Data data = (Data) NTypes.getObjectFromPointer(context);
					writeByte(data.wbch, data.byteBuf, value);
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};

		writeProc = new NCustomStreamWriteProc() {
			public int invoke(Pointer buffer, NativeSize count, Pointer context) {
				try {
					if (count.longValue() != 0) {
						Data data = (Data) NTypes.getObjectFromPointer(context);
						ByteBuffer buf = Native.getDirectByteBuffer(Pointer.nativeValue(buffer), count.longValue()).order(ByteOrder.nativeOrder());
						// Only one write call is made, and any short write becomes an IOException
						// instead of a retry.
						if (data.wbch.write(buf) != count.longValue()) {
							throw new IOException("Can not write required amount of bytes to a WritableFileChannel");
						}
					}
					return 0;
				} catch (Throwable th) {
					return NResult.setLastError(th);
				}
			}
		};
	}

	/**
	 * claimHandle decides whether this object takes ownership of the native handle.
	 */
	private NCustomStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	NCustomStream(ReadableByteChannel rbch, WritableByteChannel wbch, FileChannel fc) {
		// Claims the handle, because it comes freshly created from NCustomStreamCreateN.
		this(create(rbch, wbch, fc), true);
	}

	static native int NCustomStreamCreateN(boolean readable, boolean writable, boolean seekable,
			HNCallback flushProc, HNCallback getLengthProc, HNCallback setLengthProc, HNCallback getPositionProc, HNCallback setPositionProc,
			HNCallback seekProc, HNCallback readByteProc, HNCallback readProc, HNCallback writeByteProc, HNCallback writeProc,
			HNObjectByReference phStream);

	static native int NCustomStreamTypeOf(HNObjectByReference phType);

	private static HNObject create(ReadableByteChannel rbch, WritableByteChannel wbch, FileChannel fc) {
		HNCallback hFlushProc = null;
		HNCallback hGetLengthProc = null;
		HNCallback hSetLengthProc = null;
		HNCallback hGetPositionProc = null;
		HNCallback hSetPositionProc = null;
		HNCallback hSeekProc = null;
		HNCallback hReadByteProc = null;
		HNCallback hReadProc = null;
		HNCallback hWriteByteProc = null;
		HNCallback hWriteProc = null;
		// Declared before the try block so the finally block can reach every handle that was
		// created before a failure.
		HNObjectByReference phData = null;
		try {
			Data data = new Data(rbch, wbch, fc);
			hFlushProc = NTypes.createCallback(flushProc, data);
			hGetLengthProc = NTypes.createCallback(getLengthProc, data);
			hSetLengthProc = NTypes.createCallback(setLengthProc, data);
			hGetPositionProc = NTypes.createCallback(getPositionProc, data);
			hSetPositionProc = NTypes.createCallback(setPositionProc, data);
			hSeekProc = NTypes.createCallback(seekProc, data);
			hReadByteProc = NTypes.createCallback(readByteProc, data);
			hReadProc = NTypes.createCallback(readProc, data);
			hWriteByteProc = NTypes.createCallback(writeByteProc, data);
			hWriteProc = NTypes.createCallback(writeProc, data);
			phData = new HNObjectByReference();
			// The flags follow the channels given: a non-null FileChannel is what makes the native
			// stream seekable.
			NResult.check(NCustomStreamCreateN(rbch != null, wbch != null, fc != null, hFlushProc, hGetLengthProc, hSetLengthProc,
					hGetPositionProc, hSetPositionProc, hSeekProc, hReadByteProc, hReadProc, hWriteByteProc, hWriteProc, phData));
			return phData.getValue();
		} finally {
			NTypes.free(hFlushProc);
			NTypes.free(hGetLengthProc);
			NTypes.free(hSetLengthProc);
			NTypes.free(hGetPositionProc);
			NTypes.free(hSetPositionProc);
			NTypes.free(hSeekProc);
			NTypes.free(hReadByteProc);
			NTypes.free(hReadProc);
			NTypes.free(hWriteByteProc);
			NTypes.free(hWriteProc);
		}
	}

	/**
	 * A null channel is ignored, so flushing a stream without a FileChannel succeeds.
	 */
	private static void force(FileChannel fc, boolean metaData) throws IOException {
		if (fc != null) {
			fc.force(metaData);
		}
	}

	/**
	 * If wrapping the type handle fails, its reference is released before the exception is
	 * rethrown.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NCustomStreamTypeOf(phType));
		HNObject handle = phType.getValue();
		try {
			return fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			unref(handle);
			throw th;
		}
	}

	/**
	 * Limit 1 plus rewind lets exactly one byte be read into position 0. The loop repeats while
	 * the channel returns 0 bytes, so it exits only with one byte or at end of stream.
	 */
	private static int readByte(ReadableByteChannel rbch, ByteBuffer byteBuf) throws IOException {
		((Buffer) byteBuf).limit(1);
		((Buffer) byteBuf).rewind();
		int read;
		do {
			read = rbch.read(byteBuf);
		} while(read == 0);
		if (read == -1) {
			return -1;
		}
		((Buffer) byteBuf).flip();
		// The mask keeps a stored byte 0xFF as 255, so it cannot be mistaken for the -1
		// end-of-stream result.
		return (byteBuf.get() & 255);
	}

	private static void seek(FileChannel fc, long offset, NSeekOrigin origin) throws IOException {
		if (origin == null) {
			throw new NullPointerException("origin");
		}
		long position;
		switch (origin) {
		// BEGIN uses the offset as the absolute position, for example offset 7 gives position 7.
		case BEGIN:
			position = offset;
			break;
		case CURRENT: {
			position = fc.position();
			// Check for over/underflow
			if (offset <= 0 && Long.MAX_VALUE + offset < position || offset > 0 && Long.MIN_VALUE + offset > position) {
				throw new ArithmeticException();
			}
			// CURRENT adds the offset to the present position, for example position 10 with offset
			// -4 gives 6.
			position += offset;
			break;
		}
		case END: {
			// Check for over/underflow
			long size = fc.size();
			if (offset <= 0 && Long.MAX_VALUE + offset < size || offset > 0 && Long.MIN_VALUE + offset > size) {
				throw new ArithmeticException();
			}
			position = size;
			// END subtracts the offset from the size, so positive offsets count backwards: size
			// 100 with offset 10 gives position 90.
			position -= offset;
			break;
		}
		default:
			throw new UnsupportedOperationException();
		}
		// FileChannel.position throws IllegalArgumentException for a negative result, and the
		// callback reports that as an error.
		fc.position(position);
	}

	/**
	 * The stream can only shrink or keep its length. For example, size 100 with request 40
	 * truncates to 40, while request 120 throws.
	 */
	private static void size(FileChannel fc, long requiredLength) throws IOException {
		long currentLength = fc.size();
		if (requiredLength > currentLength) {
			throw new UnsupportedOperationException("Extending the size of the stream wrapping a FileChannel is not supported");
		}
		fc.truncate(requiredLength);
	}

	/**
	 * rewind, put and flip leave position 0 and limit 1, so exactly the new byte is offered to the
	 * channel.
	 */
	private static void writeByte(WritableByteChannel wbch, ByteBuffer byteBuf, byte value) throws IOException {
		((Buffer) byteBuf).rewind();
		byteBuf.put(value);
		((Buffer) byteBuf).flip();
		// One write call must take the byte, and a channel accepting 0 bytes causes an
		// IOException.
		if (wbch.write(byteBuf) != 1) {
			throw new IOException("Can not write a byte to a channel");
		}
	}

	/**
	 * Per-stream state reached by every callback through its context pointer; any of the three
	 * channels may be null.
	 */
	private static final class Data {

		public ReadableByteChannel rbch;
		public WritableByteChannel wbch;
		public FileChannel fch;
		private ByteBuffer byteBuf;

		public Data(ReadableByteChannel rbch, WritableByteChannel wbch, FileChannel fch) {
			this.rbch = rbch;
			this.wbch = wbch;
			this.fch = fch;
			// A one-byte heap buffer reused by both the byte-read and the byte-write callbacks.
			this.byteBuf = ByteBuffer.allocate(1);
		}
	}

}
