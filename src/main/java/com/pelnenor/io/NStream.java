/*
 * Exposes a native stream object as a Java NIO ByteChannel, and forwards reads, writes,
 * positioning, sizing, flushing and copying to native functions through the handle held by
 * NObject. Factory methods turn Java channels, file channels, input and output streams and
 * RandomAccessFile into NCustomStream instances. An existing NStream is instead rewrapped with an
 * extra native reference. Channel-style methods first check that the object is not disposed and
 * that the stream supports the operation. They then check the native result code and move
 * ByteBuffer positions by the count transferred.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class NStream extends NObject implements ByteChannel {

	static {
		// Native methods must be bound before any of them is called, and the type registration
		// lets NObject.fromHandle build NStream wrappers for handles of this native type.
		Native.register(NStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return NStreamTypeOf(hType);
			}
		}, NStream.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Handles wrapped by this factory are passed with claimHandle false.
				return new NStream(handle, false);
			}
		}, NFileStream.class, NMemoryStream.class, NBufferedStream.class, NCustomStream.class, NIOTypes.class);
	}

	protected NStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NStreamTypeOf(HNObjectByReference phType);

	private static native int NStreamGetNull(HNObjectByReference phStream);

	private static native int NStreamSynchronized(HNObject stream, HNObjectByReference phStream);

	private static native int NStreamRead(HNObject stream, Buffer buffer, NativeSize count, NativeSizeByReference pCount);

	private static native int NStreamReadByte(HNObject stream, IntByReference pByte);

	private static native int NStreamWrite(HNObject stream, Buffer buffer, NativeSize count);

	private static native int NStreamWriteByte(HNObject stream, byte value);

	private static native int NStreamFlush(HNObject stream);

	private static native int NStreamSetPosition(HNObject stream, long pos);

	private static native int NStreamGetPosition(HNObject stream, LongByReference pPos);

	private static native int NStreamSeek(HNObject stream, long pos, int seekOrigin);

	private static native int NStreamSetLength(HNObject stream, long len);

	private static native int NStreamGetLength(HNObject stream, LongByReference pLen);

	private static native int NStreamCopyTo(HNObject stream, HNObject destStream);

	private static native int NStreamCopyToWithBufferSize(HNObject stream, HNObject destStream,
			NativeSize bufferSize);

	private static native int NStreamReadN(HNObject stream, HNObject buffer, NativeSizeByReference count);

	private static native int NStreamWriteN(HNObject stream, HNObject buffer);

	private static native int NStreamCanRead(HNObject stream, BooleanByReference pValue);

	private static native int NStreamCanWrite(HNObject stream, BooleanByReference pValue);

	private static native int NStreamCanSeek(HNObject stream, BooleanByReference pValue);

	/**
	 * Returns a wrapper around the native null stream. If wrapping fails, the handle obtained from
	 * the native call is released before rethrowing.
	 */
	public static NStream getNull() {
		final HNObjectByReference hStream = new HNObjectByReference();
		int result = NStreamGetNull(hStream);
		NResult.check(result);
		final HNObject handle = hStream.getValue();
		NStream stream;
		try {
			stream = NObject.fromHandle(handle, true, true, NStream.class);
		} catch (Throwable e) {
			NObject.unref(handle);
			throw e;
		}
		NObject.unref(null);
		return stream;
	}

	/**
	 * Asks the native library for a synchronized view of the given stream and wraps the new
	 * handle. The argument stream itself is left as it was.
	 */
	public static NStream getSynchronized(NStream stream) {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		final HNObjectByReference hStream = new HNObjectByReference();
		int result = NStreamSynchronized(stream.getHandle(), hStream);
		NResult.check(result);
		final HNObject handle = hStream.getValue();
		NStream syncStream;
		try {
			syncStream = NObject.fromHandle(handle, NStream.class);
		} catch (Throwable e) {
			NObject.unref(handle);
			throw e;
		}
		NObject.unref(null);
		return syncStream;
	}

	public static NType nativeTypeOf() {
		final HNObjectByReference hType = new HNObjectByReference();
		int result = NStreamTypeOf(hType);
		NResult.check(result);
		final HNObject handle = hType.getValue();
		NType type;
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(handle);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	/**
	 * Creates a stream for reading from and writing to a ByteChannel.
	 * 
	 * @param ch ByteChannel
	 * @return The stream
	 */
	public static NStream fromChannel(ByteChannel ch) {
		if (ch == null) {
			throw new NullPointerException("ch");
		}

		// An NStream is already native-backed, so it is rewrapped rather than adapted again.
		if (ch instanceof NStream) {
			return fromStream((NStream) ch);
		}

		// A FileChannel takes the FileChannel path so that it is also passed as the file channel
		// argument of NCustomStream.
		if (ch instanceof FileChannel) {
			return fromChannel((FileChannel) ch, NFileAccess.READ_WRITE);
		}

		// Any other channel serves as both the reader and the writer, with no file channel.
		return fromChannels(ch, ch, null);
	}

	public static NStream fromChannel(FileChannel ch) {
		return fromChannel(ch, NFileAccess.READ_WRITE);
	}

	/**
	 * Creates a stream for reading or writing (or both) from a FileChannel.
	 * 
	 * @param ch FileChannel
	 * @param fileAccess Specifies whether the stream is for reading, writing, or both.
	 * @return The stream
	 */
	public static NStream fromChannel(FileChannel ch, NFileAccess fileAccess) {
		if (ch == null) {
			throw new NullPointerException("ch");
		}

		if (fileAccess == null) {
			throw new NullPointerException("fa");
		}

		// The access value picks which roles the channel fills: READ gives (ch, null, ch), WRITE
		// gives (null, ch, ch) and READ_WRITE gives (ch, ch, ch). The FileChannel is passed as the
		// third argument in every case.
		return fromChannels(
				fileAccess == NFileAccess.READ || fileAccess == NFileAccess.READ_WRITE ? ch : null,
						fileAccess == NFileAccess.WRITE || fileAccess == NFileAccess.READ_WRITE ? ch : null,
								ch);
	}

	/**
	 * Creates a stream for reading from a ReadableByteChannel.
	 * 
	 * @param ch ReadableByteChannel
	 * @return The stream
	 */
	public static NStream fromChannel(ReadableByteChannel ch) {
		if (ch == null) {
			throw new NullPointerException("ch");
		}

		if (ch instanceof NStream) {
			return fromStream((NStream) ch);
		}

		if (ch instanceof FileChannel) {
			return fromChannel((FileChannel) ch, NFileAccess.READ);
		}

		// A plain readable channel becomes a read-only custom stream with no writer and no file
		// channel.
		return fromChannels(ch, null, null);
	}

	/**
	 * Creates a stream for writing to a WritableByteChannel.
	 * 
	 * @param ch WritableByteChannel
	 * @return The stream
	 */
	public static NStream fromChannel(WritableByteChannel ch) {
		if (ch == null) {
			throw new NullPointerException("ch");
		}

		if (ch instanceof NStream) {
			return fromStream((NStream) ch);
		}

		if (ch instanceof FileChannel) {
			return fromChannel((FileChannel) ch, NFileAccess.WRITE);
		}

		// A plain writable channel becomes a write-only custom stream.
		return fromChannels(null, ch, null);
	}

	/**
	 * All adapter factories end here; the returned NCustomStream holds the given channels, and
	 * either channel role may be null.
	 */
	private static NStream fromChannels(ReadableByteChannel rdCh,
			WritableByteChannel wrCh, FileChannel fCh) {
		return new NCustomStream(rdCh, wrCh, fCh);
	}

	/**
	 * Opens a file stream channel for reading from a FileInputStream.
	 * 
	 * @param in FileInputStream
	 * @return The channel
	 */
	public static NStream fromInputStream(FileInputStream in) {
		if (in == null) {
			throw new NullPointerException("in");
		}
		// Uses the stream's FileChannel with READ access, so the native stream is read-only even
		// though the channel gives file access.
		return fromChannel(in.getChannel(), NFileAccess.READ);
	}

	/**
	 * Opens a file stream channel for reading from an InputStream.
	 * 
	 * @param in InputStream
	 * @return The channel
	 */
	public static NStream fromInputStream(InputStream in) {
		if (in == null) {
			throw new NullPointerException("in");
		}
		if (in instanceof FileInputStream) {
			return fromInputStream((FileInputStream) in);
		}
		// Channels.newChannel returns a ReadableByteChannel here, so the read-only fromChannel
		// overload is chosen.
		return fromChannel(Channels.newChannel(in));
	}

	/**
	 * Opens a file stream channel for writing from a FileOutputStream.
	 * 
	 * @param out FileOutputStream
	 * @return The channel
	 */
	public static NStream fromOutputStream(FileOutputStream out) {
		if (out == null) {
			throw new NullPointerException("out");
		}
		return fromChannel(out.getChannel(), NFileAccess.WRITE);
	}

	/**
	 * Opens a file stream channel for writing from an OutputStream.
	 * 
	 * @param out OutputStream
	 * @return The channel
	 */
	public static NStream fromOutputStream(OutputStream out) {
		if (out == null) {
			throw new NullPointerException("out");
		}
		if (out instanceof FileOutputStream) {
			return fromOutputStream((FileOutputStream) out);
		}
		// Channels.newChannel returns a WritableByteChannel here, so the write-only overload is
		// chosen.
		return fromChannel(Channels.newChannel(out));
	}

	/**
	 * Opens a file stream channel for reading and writing from a RandomAccessFile.
	 * 
	 * @param raf RandomAccessFile
	 * @return The channel
	 */
	public static NStream fromRandomAccessFile(RandomAccessFile raf) {
		return fromRandomAccessFile(raf, NFileAccess.READ_WRITE);
	}

	/**
	 * Opens a file stream channel for reading or writing (or both) from a RandomAccessFile.
	 * 
	 * @param raf RandomAccessFile
	 * @param fileAccess Specifies whether the channel is for reading, writing or both.
	 * @return The channel
	 */
	public static NStream fromRandomAccessFile(RandomAccessFile raf, NFileAccess fileAccess) {
		if (raf == null) {
			throw new NullPointerException("raf");
		}
		// A null fileAccess reaches fromChannel and is rejected there with a NullPointerException.
		return fromChannel(raf.getChannel(), fileAccess);
	}

	/**
	 * Takes an extra native reference on the existing handle before wrapping it, so the new
	 * wrapper and the source stream each hold their own reference. If wrapping fails, that extra
	 * reference is released again.
	 */
	private static NStream fromStream(NStream cStream) {
		HNObject handle = cStream.getHandle();
		ref(handle);
		NStream stream;
		try {
			stream = NObject.fromHandle(handle, NStream.class);
		} catch (Throwable e) {
			NObject.unref(handle);
			throw e;
		}
		NObject.unref(null);
		return stream;
	}

	/**
	 * Readability is checked up front, so an unreadable or disposed stream fails here with an
	 * unchecked exception instead of on the first read through the returned InputStream.
	 */
	public final InputStream asInputStream() {
		checkCanReadUnchecked();
		return Channels.newInputStream(this);
	}

	/**
	 * Writability is checked when the OutputStream is created, as asInputStream does for reading.
	 */
	public final OutputStream asOutputStream() {
		checkCanWriteUnchecked();
		return Channels.newOutputStream(this);
	}

	public final boolean canRead() {
		final BooleanByReference pValue = new BooleanByReference();
		int result = NStreamCanRead(getHandle(), pValue);
		NResult.check(result);
		return pValue.getValue();
	}

	public final boolean canSeek() {
		final BooleanByReference pValue = new BooleanByReference();
		int result = NStreamCanSeek(getHandle(), pValue);
		NResult.check(result);
		return pValue.getValue();
	}

	public final boolean canWrite() {
		final BooleanByReference pValue = new BooleanByReference();
		int result = NStreamCanWrite(getHandle(), pValue);
		NResult.check(result);
		return pValue.getValue();
	}

	/**
	 * Used by the ByteChannel methods, which report problems with the NIO exceptions:
	 * ClosedChannelException after disposal, NonReadableChannelException when the native stream
	 * cannot read.
	 */
	protected final void checkCanRead() throws ClosedChannelException {
		checkIsOpen();
		if (!canRead()) {
			throw new NonReadableChannelException();
		}
	}

	/**
	 * Used where no checked exception can be thrown, as in asInputStream. An unreadable stream
	 * gives UnsupportedOperationException.
	 */
	protected final void checkCanReadUnchecked() {
		check();
		if (!canRead()) {
			throw new UnsupportedOperationException("The stream does not support read");
		}
	}

	protected final void checkCanWrite() throws ClosedChannelException {
		checkIsOpen();
		if (!canWrite()) {
			throw new NonWritableChannelException();
		}
	}

	protected final void checkCanWriteUnchecked() {
		check();
		if (!canWrite()) {
			throw new UnsupportedOperationException("The stream does not support write");
		}
	}

	/**
	 * A stream counts as closed once it is disposed, because isOpen is defined as not disposed.
	 */
	protected final void checkIsOpen() throws ClosedChannelException {
		if (!isOpen()) {
			throw new ClosedChannelException();
		}
	}

	/**
	 * The copy runs from srcStream into this stream through the native call. A bufferSize of zero
	 * is passed through unchanged, and only negative sizes are rejected.
	 */
	public final void copyFrom(NStream srcStream, int bufferSize) throws IOException {
		if (srcStream == null) {
			throw new NullPointerException("stream");
		}
		if (bufferSize < 0) {
			throw new IllegalArgumentException("bufferSize is less than zero");
		}
		int result = NStreamCopyToWithBufferSize(srcStream.getHandle(), getHandle(), new NativeSize(bufferSize));
		// The native result code goes through NResult's unchecked, I/O and general checks in that
		// order, so a failing copy surfaces as an exception.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
	}

	public final void copyTo(NStream destStream) throws IOException {
		if (destStream == null) {
			throw new NullPointerException("stream");
		}
		// Unlike copyFrom, the native call picks the buffer size here.
		int result = NStreamCopyTo(getHandle(), destStream.getHandle());
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
	}

	/**
	 * Flushes the stream; metaData is ignored.
	 */
	public final void force(boolean metaData) throws IOException {
		checkIsOpen();
		int result = NStreamFlush(getHandle());
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
	}

	@Override
	public final boolean isOpen() {
		return !isDisposed();
	}

	/**
	 * Reads the native stream position after confirming that the stream has not been disposed.
	 */
	public final long position() throws IOException {
		checkIsOpen();
		final LongByReference pPos = new LongByReference();
		int result = NStreamGetPosition(getHandle(), pPos);
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
		return pPos.getValue();
	}

	/**
	 * Returns this so calls can be chained, as with SeekableByteChannel.
	 */
	public final NStream position(long newPosition) throws IOException {
		checkIsOpen();
		int result = NStreamSetPosition(getHandle(), newPosition);
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
		return this;
	}

	/**
	 * Reads into a native buffer object. The native call reports how many bytes it delivered.
	 */
	public final int read(NBuffer dst) throws IOException {
		if (dst == null) {
			throw new NullPointerException("dst");
		}
		checkCanRead();
		final NativeSizeByReference pCount = new NativeSizeByReference();
		int result = NStreamReadN(getHandle(), dst.getHandle(), pCount);
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
		int count = pCount.getValue().intValue();
		// A negative value means the native count did not fit in an int.
		if (count < 0) {
			throw new ArithmeticException();
		}
		// A count of zero is reported as -1, the channel end-of-stream value.
		return count == 0 ? -1 : count;
	}

	@Override
	public final int read(ByteBuffer dst) throws IOException {
		if (dst == null) {
			throw new NullPointerException("dst");
		}
		checkCanRead();
		final NativeSizeByReference pCount = new NativeSizeByReference();
		try {
			// The native read is offered dst.remaining() bytes. For example, with position 4 and
			// limit 10 it may fill up to 6 bytes.
			int result = NStreamRead(getHandle(), dst, new NativeSize(dst.remaining()), pCount);
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
			int count = pCount.getValue().intValue();
			if (count < 0) {
				throw new ArithmeticException();
			}
			// The finally block moves dst's position by the count reported, even when a check
			// throws. If the native call reported 5 bytes, a buffer at position 4 ends at 9.
			return count == 0 ? -1 : count;
		} finally {
			((Buffer) dst).position(dst.position() + pCount.getValue().intValue());
		}
	}

	/**
	 * Returns the native stream length, which can differ from the current position.
	 */
	public final long size() throws IOException {
		checkIsOpen();
		final LongByReference pLen = new LongByReference();
		int result = NStreamGetLength(getHandle(), pLen);
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
		return pLen.getValue();
	}

	public final NStream truncate(long size) throws IOException {
		// The length is changed only when the new size does not exceed the current one. Asking to
		// truncate a 100-byte stream to 200 does nothing, while asking for 40 shrinks it.
		if (size() >= size) {
			int result = NStreamSetLength(getHandle(), size);
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
		}
		return this;
	}

	/**
	 * Writes the whole native buffer; the native call reports no count for it.
	 */
	public final int write(NBuffer src) throws IOException {
		if (src == null) {
			throw new NullPointerException("src");
		}
		checkCanWrite();
		int result = NStreamWriteN(getHandle(), src.getHandle());
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
		// The byte count returned is the buffer's own size. A size above Integer.MAX_VALUE wraps
		// to a negative int and is rejected.
		int len = (int) src.size();
		if (len < 0) {
			throw new ArithmeticException();
		}
		return len;
	}

	@Override
	public final int write(ByteBuffer src) throws IOException {
		if (src == null) {
			throw new NullPointerException("src");
		}
		checkCanWrite();
		// The whole remaining span is handed to the native write, which reports no count, so a
		// successful call is taken to have written all of it.
		int len = src.remaining();
		// After a successful write, src's position is advanced by len; with position 2 and limit
		// 8, six bytes are reported and position becomes 8.
		int result = NStreamWrite(getHandle(), src, new NativeSize(len));
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(result)));
		((Buffer) src).position(src.position() + len);
		return len;
	}
}
