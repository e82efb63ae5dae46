package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;

/**
 * Stream that reads and writes bytes to a file.
 */
public final class NFileStream extends NStream {

	static {
		// Binds the native methods and registers NFileStream so native file-stream handles are
		// wrapped by the factory below.
		Native.register(NFileStream.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference pResult) {
				return NFileStreamTypeOf(pResult);
			}
		}, NFileStream.class, new FromHandle() {
			public NObject fromHandle(HNObject handle) {
				// Handles wrapped through the type map pass referenced as false. The public
				// constructors pass true for handles they create.
				return new NFileStream(handle, false);
			}
		});
	}

	private NFileStream(HNObject handle, boolean referenced) {
		super(handle, referenced);
	}

	/**
	 * Constructs a {@code NFileStream} from an operating system file handle.
	 *
	 * @param osHandle An operating system handle for the file.
	 * @param access {@code NFileAccess} value that specifies the operations that can be performed
	 *        on the file.
	 *
	 * @throws IOException If an I/O error occurs.
	 * @throws NullPointerException If the {@code access} is {@code null}.
	 */
	public NFileStream(Pointer osHandle, NFileAccess access) throws IOException {
		// Without an explicit flag, ownHandle is true, so the stream takes over releasing
		// osHandle.
		this(create(osHandle, true, access), true);
	}

	/**
	 * Constructs a {@code NFileStream} from an operating system file handle.
	 *
	 * @param osHandle An operating system handle for the file.
	 * @param access {@code NFileAccess} value that specifies the operations that can be performed
	 *        on the file.
	 * @param bufferSize The size, in bytes, of the buffer. This value must not be less than zero.
	 *        It is used internally by {@code NFileStream}.
	 *
	 * @throws IOException If an I/O error occurs.
	 * @throws IllegalArgumentException If the {@code bufferSize} is less than zero.
	 * @throws NullPointerException If the {@code access} is {@code null}.
	 */
	public NFileStream(Pointer osHandle, NFileAccess access, int bufferSize) throws IOException {
		// Without an explicit flag, ownHandle is true here as well.
		this(create(osHandle, true, access, bufferSize), true);
	}

	/**
	 * Constructs a {@code NFileStream} from an operating system file handle.
	 *
	 * @param osHandle An operating system handle for the file.
	 * @param ownHandle <code>true</code> to release the osHandle when the stream object is
	 *        disposed; otherwise {@code false}.
	 * @param access {@code NFileAccess} value that specifies the operations that can be performed
	 *        on the file.
	 *
	 * @throws IOException If an I/O error occurs.
	 * @throws NullPointerException If the {@code access} is {@code null}.
	 */
	public NFileStream(Pointer osHandle, boolean ownHandle, NFileAccess access) throws IOException {
		this(create(osHandle, ownHandle, access), true);
	}

	/**
	 * Constructs a {@code NFileStream} from an operating system file handle.
	 *
	 * @param osHandle An operating system handle for the file.
	 * @param ownHandle <code>true</code> to release the osHandle when the stream object is
	 *        disposed; otherwise {@code false}.
	 * @param access {@code NFileAccess} value that specifies the operations that can be performed
	 *        on the file.
	 * @param bufferSize The size, in bytes, of the buffer. This value must not be less than zero.
	 *        It is used internally by {@code NFileStream}.
	 *
	 * @throws IOException If an I/O error occurs.
	 * @throws IllegalArgumentException If the {@code bufferSize} is less than zero.
	 * @throws NullPointerException If the {@code access} is {@code null}.
	 */
	public NFileStream(Pointer osHandle, boolean ownHandle, NFileAccess access, int bufferSize) throws IOException {
		this(create(osHandle, ownHandle, access, bufferSize), true);
	}

	/**
	 * Constructs a {@code NFileStream} for the specified path and creation mode.
	 *
	 * @param path A relative or absolute path for the file that the current {@code NFileStream}
	 *        will encapsulate.
	 * @param mode A {@code NFileMode} value that specifies whether a file is created if one does
	 *        not exist, and determines whether the contents of existing files are retained or
	 *        overwritten.
	 *
	 * @throws IOException If an I/O error occurs.
	 * @throws NullPointerException If the {@code mode} is {@code null}.
	 */
	public NFileStream(String path, NFileMode mode) throws IOException {
		this(create(path, mode), true);
	}

	/**
	 * Initializes a new instance of the {@code NFileStream} with the specified path, creation mode
	 * and read/write permission.
	 *
	 * @param path A relative or absolute path for the file that the current {@code NFileStream}
	 *        will encapsulate.
	 * @param mode A {@code NFileMode} value that specifies whether a file is created if one does
	 *        not exist, and determines whether the contents of existing files are retained or
	 *        overwritten.
	 * @param access A {@code NFileAccess} value that specifies the operations that can be performed
	 *        on the file.
	 *
	 * @throws IOException If an I/O error occurs.
	 * @throws NullPointerException If the {@code mode} or {@code access} is {@code null}.
	 */
	public NFileStream(String path, NFileMode mode, NFileAccess access) throws IOException {
		this(create(path, mode, access), true);
	}

	/**
	 * Initializes a new instance of the {@code NFileStream} with the specified path, creation mode,
	 * read/write and sharing permission.
	 *
	 * @param path A relative or absolute path for the file that the current {@code NFileStream}
	 *        will encapsulate.
	 * @param mode A {@code NFileMode} value that specifies whether a file is created if one does
	 *        not exist, and determines whether the contents of existing files are retained or
	 *        overwritten.
	 * @param access A {@code NFileAccess} value that specifies the operations that can be performed
	 *        on the file.
	 * @param share A {@code NFileShare} value specifying the type of access other streams can
	 *        have to the file.
	 *
	 * @throws IOException If an I/O error occurs.
	 * @throws NullPointerException If the {@code mode}, {@code access} or {@code share} is
	 *         {@code null}.
	 */
	public NFileStream(String path, NFileMode mode, NFileAccess access, NFileShare share) throws IOException {
		this(create(path, mode, access, share), true);
	}

	/**
	 * Initializes a new instance of the {@code NFileStream} with the specified path, creation mode,
	 * read/write and sharing permission and the buffer size.
	 *
	 * @param path A relative or absolute path for the file that the current {@code NFileStream}
	 *        will encapsulate.
	 * @param mode A {@code NFileMode} value that specifies whether a file is created if one does
	 *        not exist, and determines whether the contents of existing files are retained or
	 *        overwritten.
	 * @param access A {@code NFileAccess} value that specifies the operations that can be performed
	 *        on the file.
	 * @param share A {@code NFileShare} value specifying the type of access other streams can
	 *        have to the file.
	 * @param bufferSize The size, in bytes, of the buffer. This value must not be less than zero.
	 *        It is used internally by {@code NFileStream}.
	 *
	 * @throws IOException If an I/O error occurs.
	 * @throws IllegalArgumentException If the {@code bufferSize} is less than zero.
	 * @throws NullPointerException If the {@code mode}, {@code access} or {@code share} is
	 *         {@code null}.
	 */
	public NFileStream(String path, NFileMode mode, NFileAccess access, NFileShare share, int bufferSize) throws IOException {
		this(create(path, mode, access, share, bufferSize), true);
	}

	private static native int NFileStreamCreateFromOSHandle(Pointer osHandle, boolean ownHandle, int access, HNObjectByReference pResult);

	private static HNObject create(Pointer osHandle, boolean ownHandle, NFileAccess access) throws IOException {
		// Arguments are checked before any native call, so a missing enum fails with a
		// NullPointerException naming the parameter instead of failing at getValue.
		if (access == null) {
			throw new NullPointerException("access");
		}
		HNObjectByReference pResult = new HNObjectByReference();
		// The result code is checked in layers: unchecked errors, then I/O errors as IOException,
		// then any remaining failure.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateFromOSHandle(osHandle, ownHandle, access.getValue(), pResult))));
		return pResult.getValue();
	}

	private static native int NFileStreamCreateFromOSHandleWithBufferSize(Pointer osHandle, boolean ownHandle, int access, NativeSize bufferSize, HNObjectByReference pResult);

	private static HNObject create(Pointer osHandle, boolean ownHandle, NFileAccess access, int bufferSize) throws IOException {
		if (access == null) {
			throw new NullPointerException("access");
		}
		// A negative size is rejected before it becomes a NativeSize. Zero is accepted.
		if (bufferSize < 0) {
			throw new IllegalArgumentException("bufferSize is less than zero");
		}
		HNObjectByReference pResult = new HNObjectByReference();
		// The int size is widened into the platform-sized NativeSize expected by the native
		// signature.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateFromOSHandleWithBufferSize(osHandle, ownHandle, access.getValue(), new NativeSize(bufferSize), pResult))));
		return pResult.getValue();
	}

	private static native int NFileStreamCreateN(HNString path, int mode, HNObjectByReference pResult);

	private static HNObject create(String path, NFileMode mode) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		NStringWrapper path_ = new NStringWrapper(path);
		try {
			HNObjectByReference pResult = new HNObjectByReference();
			// The enum is passed as its integer code, for example NFileMode.OPEN as 3.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateN(path_.getHandle(), mode.getValue(), pResult))));
			return pResult.getValue();
		} finally {
			// The native path string is disposed in every case, including when the create call
			// throws IOException.
			path_.dispose();
		}
	}

	private static native int NFileStreamCreateWithAccessN(HNString path, int mode, int access, HNObjectByReference pResult);

	private static HNObject create(String path, NFileMode mode, NFileAccess access) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		NStringWrapper path_ = new NStringWrapper(path);
		try {
			HNObjectByReference pResult = new HNObjectByReference();
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateWithAccessN(path_.getHandle(), mode.getValue(), access.getValue(), pResult))));
			return pResult.getValue();
		} finally {
			path_.dispose();
		}
	}

	private static native int NFileStreamCreateWithAccessAndShareN(HNString path, int mode, int access, int share, HNObjectByReference pResult);

	/**
	 * Checks run in the order mode, access, share, so only the first null parameter is reported.
	 */
	private static HNObject create(String path, NFileMode mode, NFileAccess access, NFileShare share) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		if (share == null) {
			throw new NullPointerException("share");
		}
		NStringWrapper path_ = new NStringWrapper(path);
		try {
			HNObjectByReference pResult = new HNObjectByReference();
			// share is passed as its integer code, for example READ_WRITE as 3.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateWithAccessAndShareN(path_.getHandle(), mode.getValue(), access.getValue(), share.getValue(), pResult))));
			return pResult.getValue();
		} finally {
			path_.dispose();
		}
	}

	private static native int NFileStreamCreateWithAccessShareAndBufferSizeN(HNString path, int mode, int access, int share, NativeSize bufferSize, HNObjectByReference pResult);

	private static HNObject create(String path, NFileMode mode, NFileAccess access, NFileShare share, int bufferSize) throws IOException {
		if (mode == null) {
			throw new NullPointerException("mode");
		}
		if (access == null) {
			throw new NullPointerException("access");
		}
		if (share == null) {
			throw new NullPointerException("share");
		}
		// The size check comes after the null checks, so a null enum is reported even when
		// bufferSize is also negative.
		if (bufferSize < 0) {
			throw new IllegalArgumentException("bufferSize is less than zero");
		}
		NStringWrapper path_ = new NStringWrapper(path);
		try {
			HNObjectByReference pResult = new HNObjectByReference();
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NFileStreamCreateWithAccessShareAndBufferSizeN(path_.getHandle(), mode.getValue(), access.getValue(), share.getValue(), new NativeSize(bufferSize), pResult))));
			return pResult.getValue();
		} finally {
			// The native path string is disposed in every case, including when validation in the
			// native call fails.
			path_.dispose();
		}
	}

	private static native int NFileStreamTypeOf(HNObjectByReference pResult);

	public static NType nativeTypeOf() {
		HNObjectByReference pResult = new HNObjectByReference();
		NResult.check(NFileStreamTypeOf(pResult));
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

	private static native int NFileStreamGetOSHandle(HNObject handle, PointerByReference pValue);

	/**
	 * Gets the operating system file handle for the file that the current stream encapsulates.
	 *
	 * @return An operating system handle for the file that the current stream encapsulates, if any.
	 */
	public Pointer osHandle() {
		PointerByReference pValue = new PointerByReference();
		NResult.check(NFileStreamGetOSHandle(getHandle(), pValue));
		// This is the raw pointer reported by the native stream, and it may be null when there is
		// no handle.
		return pValue.getValue();
	}
}
