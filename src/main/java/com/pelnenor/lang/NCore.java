package com.pelnenor.lang;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.event.ErrorSuppressedEvent;
import com.pelnenor.lang.event.ErrorSuppressedListener;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APIOptions;
import com.sun.jna.win32.W32APITypeMapper;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Class provides different native utility methods.
 */
public final class NCore {

	static final boolean WCHAR_API;
	public static final String DLL_NAME = "NCore";
	public static final NativeLibrary NATIVE_LIBRARY;

	static Map<String, Object> API_OPTIONS;

	private static ClassLoader[] classLoaders;

	private static final String[] REQUIRED_PERMISSIONS = new String[]{
		"android.permission.ACCESS_WIFI_STATE",
		"android.permission.CHANGE_WIFI_STATE",
		"android.permission.BLUETOOTH",
		"android.permission.BLUETOOTH_ADMIN",
		"android.permission.READ_PHONE_STATE",
		"android.permission.CAMERA",
		"android.permission.WRITE_SETTINGS",
		"android.permission.WRITE_EXTERNAL_STORAGE",
		"android.permission.INTERNET",
		"android.permission.WAKE_LOCK"
	};

	// ===========================================================
	// Native functions
	// ===========================================================

	private static native int NFill(Pointer block, byte value, NativeSize size);

	private static native int NCopy(Pointer block, Pointer dst, NativeSize size);

	private static native int NMove(Pointer block, Pointer dst, NativeSize size);

	private static native int NCompare(Pointer s1, Pointer s2, NativeSize size, IntByReference result);

	private static native int NAlloc(NativeSize size, PointerByReference pBlock);

	private static native int NCAlloc(NativeSize size, PointerByReference pBlock);

	private static native int NReAlloc(PointerByReference pBlock, NativeSize size);

	private static native void NFree(Pointer block);

	private static native void NFreeEx(Pointer block, int memoryType);

	private static native int NModuleRegister(Pointer functionTable, HNObjectByReference phModule);

	private static native int NCoreTypeOf(HNObjectByReference phType);

	private static native int NCoreModuleOf(HNObjectByReference phModule);

	private static native int NCoreOnExitEx(boolean flushDatabases);

	private static native int NCoreOnThreadExit();

	private static native int NCoreAddErrorSuppressed(HNCallback callback);

	private static native int NCoreRemoveErrorSuppressed(HNCallback callback);

	private static native int NErrorSuppressedCallbackTypeOf(HNObjectByReference phType);

	// ===========================================================
	// Native callbacks
	// ===========================================================

	private static interface NErrorSuppressedCallback extends NCallback {

		int invoke(int error, HNObject context, Pointer pParam);
	}

	/**
	 * A single shared instance is kept in a static field so the native side never calls into a
	 * collected JNA callback.
	 */
	private static final NErrorSuppressedCallback errorSuppressedCallback;

	// ===========================================================
	// Static Initializer
	// ===========================================================

	static {
		// Any failure in this block, including a missing native library, is rethrown as
		// ExceptionInInitializerError, so NCore and every class that touches it stays unusable for
		// the rest of the process.
		try {
			// Windows builds bind wide-character functions through the Unicode mappers. Every
			// other platform uses the ASCII option set.
			WCHAR_API = Platform.isWindows();
			if (WCHAR_API) {
				API_OPTIONS = new HashMap<String, Object>() {
					{
						put(Library.OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE);
						put(Library.OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE);
					}
				};
				// Only 32-bit Windows needs stdcall. 64-bit Windows has a single calling
				// convention.
				if (!Platform.is64Bit()) {
					API_OPTIONS.put(Library.OPTION_CALLING_CONVENTION, W32APIOptions.STDCALL_CONVENTION);
				}
			} else {
				API_OPTIONS = W32APIOptions.ASCII_OPTIONS;
			}

			// API_OPTIONS must be filled before this call, because the library instance is created
			// with those mappers.
			NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, API_OPTIONS);
			// Binds the private static native methods of this class to NATIVE_LIBRARY. No native
			// method here can be called before this line runs.
			Native.register(NCore.class, NATIVE_LIBRARY);

			// The library is also loaded into the VM. The path JNA resolved is used when it is
			// absolute; otherwise the VM looks the library up by name.
			if (NATIVE_LIBRARY.getFile() != null && NATIVE_LIBRARY.getFile().isAbsolute()) {
				java.lang.System.load(NATIVE_LIBRARY.getFile().getAbsolutePath());
			} else {
				java.lang.System.loadLibrary(DLL_NAME);
			}

		} catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}

		// The order matters: forName tries the thread's context loader first and falls back to the
		// system loader.
		classLoaders = new ClassLoader[]{Thread.currentThread().getContextClassLoader(),
			ClassLoader.getSystemClassLoader()};

		errorSuppressedCallback = new NErrorSuppressedCallback() {
			@Override
			public int invoke(int error, HNObject context, Pointer pParam) {
				try {
					// pParam resolves to the CallbackParam created in addErrorSuppressedListener,
					// which carries the listener.
					ErrorSuppressedListener listener = (ErrorSuppressedListener) ((NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam)).getListener();
					listener.errorSuppressed(new ErrorSuppressedEvent(NCore.class, NError.get(error, context)));
				} catch (Throwable th) {
					// Exceptions must not cross back into native code. Any throwable, including a
					// failed cast, is stored as the last error and its code is returned instead.
					return NResult.setLastError(th);
				}
				// Zero reports success to the native caller.
				return 0;
			}
		};
		// Maps the native NCore type to this class so the type map can resolve it.
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NCoreTypeOf(phType);
			}
		}, NCore.class);
		// Ties the native callback type to ErrorSuppressedListener and to the shared callback that
		// dispatches to it.
		NTypeMap.add(new NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference phType) {
				return NErrorSuppressedCallbackTypeOf(phType);
			}
		}, ErrorSuppressedListener.class, errorSuppressedCallback);
	}

	/**
	 * Private constructor.
	 */
	private NCore() {
	}

	// ===========================================================
	// Public static methods
	// ===========================================================
	/**
	 * Performs any shutdown and cleanup to be done before the termination of an application.
	 */
	public synchronized static void shutdown() {
		// The Java type map is cleared before the native exit call. Databases are not flushed,
		// because false is passed.
		NTypeMap.clear();
		NResult.check(NCoreOnExitEx(false));
	}

	/**
	 * Performs any shutdown and cleanup to be done before the termination of a thread.
	 */
	public synchronized static void shutdownThread() {
		NResult.check(NCoreOnThreadExit());
	}

	/**
	 * Sets ApplicationContext.
	 *
	 * @param context value to set
	 */
	public static void setContext(Context context) {
		if (context == null) {
			throw new NullPointerException("value");
		}
		// The assets are passed together with the context so the native side gets both in one
		// call.
		NCoreJNI.setContext(context, context.getAssets());

		// A missing permission is only logged, never thrown, so setContext still completes when
		// some permissions are absent.
		for (String permission : REQUIRED_PERMISSIONS) {
			try {
				checkPermission(permission);
			} catch (Exception e) {
				Log.e(NCore.class.getSimpleName(), "Error: permission \"" + permission + "\" was not granted." + " Please make sure this permission is defined in AndroidManifest.xml file.");
			}
		}
	}

	/**
	 * Checks whether the specified permission is granted.
	 *
	 * @param permission permission to check
	 * @throws NullPointerException if permission is null
	 * @throws SecurityException if permission is not granted
	 */
	public static void checkPermission(String permission) {
		if (permission == null) {
			throw new NullPointerException("value");
		}
		// Relies on the context stored through setContext.
		Context context = getContext();
		// Only an explicit PERMISSION_DENIED throws; any other result is treated as granted.
		if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
			throw new SecurityException(String.format("%s permission is denied", permission));
		}
	}

	/**
	 * Gets the application context.
	 *
	 * @return ApplicationContext
	 */
	public static Context getContext() {
		return NCoreJNI.getContext();
	}

	/**
	 * Resizes the memory block pointed to by block.
	 *
	 * @param block the previously allocated memory block.
	 * @param size the new size of the memory block, in bytes.
	 * @return a pointer to the resized memory block.
	 */
	public static Pointer realloc(Pointer block, int size) {
		// The int overloads widen to long, so a negative int is still rejected by the long
		// version.
		return realloc(block, (long) size);
	}

	/**
	 * Resizes the memory block pointed to by block.
	 *
	 * @param block the previously allocated memory block.
	 * @param size the new size of the memory block, in bytes.
	 * @return a pointer to the resized memory block.
	 */
	public static Pointer realloc(Pointer block, long size) {
		if (block == null) {
			throw new NullPointerException("pBlock");
		}
		if (size < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		// The native call reads and updates the block through this reference. The returned pointer
		// may differ from block and must be used in its place.
		PointerByReference pBlock = new PointerByReference(block);
		NResult.check(NReAlloc(pBlock, new NativeSize(size)));
		return pBlock.getValue();
	}

	/**
	 * Allocates memory blocks.
	 *
	 * @param size number of bytes to allocate.
	 * @return a pointer to the memory block that was allocated.
	 */
	public static Pointer alloc(int size) {
		return alloc((long) size);
	}

	/**
	 * Allocates memory blocks.
	 *
	 * @param size number of bytes to allocate.
	 * @return a pointer to the memory block that was allocated.
	 */
	public static Pointer alloc(long size) {
		if (size < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		PointerByReference pBlock = new PointerByReference();
		NResult.check(NAlloc(new NativeSize(size), pBlock));
		return pBlock.getValue();
	}

	/**
	 * Allocates memory blocks and initializes the content with zeros.
	 *
	 * @param size number of bytes to allocate.
	 * @return a pointer to the memory block that was allocated.
	 *
	 */
	public static Pointer calloc(int size) {
		return calloc((long) size);
	}

	/**
	 * Allocates memory blocks and initializes the content with zeros.
	 *
	 * @param size number of bytes to allocate.
	 * @return a pointer to the memory block that was allocated.
	 */
	public static Pointer calloc(long size) {
		if (size < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		PointerByReference pBlock = new PointerByReference();
		NResult.check(NCAlloc(new NativeSize(size), pBlock));
		return pBlock.getValue();
	}

	/**
	 * Frees a memory block allocated by an alloc, realloc function.
	 */
	public static void free(Pointer block) {
		NFree(block);
	}

	/**
	 * Frees a memory block allocated by an alloc, realloc function, specifying its memory type.
	 */
	public static void free(Pointer block, NMemoryType memoryType) {
		// memoryType must not be null, because getValue is called on it directly.
		NFreeEx(block, memoryType.getValue());
	}

	/**
	 * Fills a buffer with a specified value.
	 *
	 * @param block a pointer to the buffer to fill.
	 * @param value byte value to fill the buffer with.
	 * @param size number of bytes to be set.
	 */
	public static void fill(Pointer block, byte value, int size) {
		fill(block, value, (long) size);
	}

	/**
	 * Fills a buffer with a specified value.
	 *
	 * @param block a pointer to the buffer to fill.
	 * @param value byte value to fill the buffer with.
	 * @param size number of bytes to be set.
	 */
	public static void fill(Pointer block, byte value, long size) {
		if (size < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		NResult.check(NFill(block, value, new NativeSize(size)));
	}

	/**
	 * Sets a number of bytes of a buffer to zero.
	 */
	public static void clear(Pointer block, long size) {
		fill(block, (byte) 0, size);
	}

	/**
	 * Copies the values of a number of bytes from source buffer to destination. The buffers should
	 * not overlap.
	 *
	 * @param src a pointer to source buffer.
	 * @param dst a pointer to destination buffer.
	 * @param size a number of bytes to be copied.
	 */
	public static void copy(Pointer src, Pointer dst, int size) {
		copy(src, dst, (long) size);
	}

	/**
	 * Copies the values of a number of bytes from source buffer to destination. The buffers should
	 * not overlap.
	 *
	 * @param src a pointer to source buffer.
	 * @param dst a pointer to destination buffer.
	 * @param size a number of bytes to be copied.
	 */
	public static void copy(Pointer src, Pointer dst, long size) {
		if (size < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		NResult.check(NCopy(src, dst, new NativeSize(size)));
	}

	/**
	 * Copies the values of a number of bytes from source buffer to destination. The buffers might
	 * overlap.
	 *
	 * @param src a pointer to source buffer.
	 * @param dst a pointer to destination buffer.
	 * @param size a number of bytes to be copied.
	 */
	public static void move(Pointer src, Pointer dst, int size) {
		move(src, dst, (long) size);
	}

	/**
	 * Copies the values of a number of bytes from source buffer to destination. The buffers might
	 * overlap.
	 *
	 * @param src a pointer to source buffer.
	 * @param dst a pointer to destination buffer.
	 * @param size a number of bytes to be copied.
	 */
	public static void move(Pointer src, Pointer dst, long size) {
		if (size < 0) {
			throw new IllegalArgumentException("size is less than zero");
		}
		NResult.check(NMove(src, dst, new NativeSize(size)));
	}

	/**
	 * Compares two buffers.
	 *
	 * @param s1 a pointer to the first buffer to compare.
	 * @param s2 a pointer to second buffer to compare.
	 * @param size number of bytes to be compared.
	 * @return determines the sign of the result: positive if the function returns greater than
	 * zero, 0 identical to zero, negative if less than zero.
	 */
	public static int compare(Pointer s1, Pointer s2, int size) {
		return compare(s1, s2, (long) size);
	}

	/**
	 * Compares two buffers.
	 *
	 * @param s1 a pointer to the first buffer to compare.
	 * @param s2 a pointer to second buffer to compare.
	 * @param size number of bytes to be compared.
	 * @return determines the sign of the result: positive if the function returns greater than
	 * zero, 0 identical to zero, negative if less than zero.
	 */
	public static int compare(Pointer s1, Pointer s2, long size) {
		// Unlike the other buffer methods, size is passed through without a sign check.
		IntByReference result = new IntByReference();
		NResult.check(NCompare(s1, s2, new NativeSize(size), result));
		return result.getValue();
	}

	/**
	 * Registers a module with the given function table.
	 *
	 * @param functionTable an address of the function table.
	 * @return HNModule reference.
	 */
	public static HNObject registerModule(Pointer functionTable) {
		HNObjectByReference phModule = new HNObjectByReference();
		NResult.check(NModuleRegister(functionTable, phModule));
		return phModule.getValue();
	}

	/**
	 * Returns a wrapper for the native NCore type handle.
	 */
	public static NType nativeTypeOf() {
		final HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NCoreTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			// If fromHandle throws, hType is still set and the finally block releases it. On
			// success it is nulled, so the wrapper keeps its reference.
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the wrapper
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	/**
	 * Gets NModule handle instance for NCore module.
	 *
	 * @return the NCore {@link NModule} instance
	 */
	public static NModule nativeModuleOf() {
		final HNObjectByReference phModule = new HNObjectByReference();
		NResult.check(NCoreModuleOf(phModule));
		HNObject hModule = phModule.getValue();
		try {
			NModule module = NObject.fromHandle(hModule, true, true, NModule.class);
			// Ownership of the handle has passed to the wrapper
			hModule = null;
			return module;
		} finally {
			NObject.unref(hModule);
		}
	}

	/**
	 * Same ownership pattern as nativeTypeOf, applied to the error-suppressed callback type.
	 */
	public static NType nErrorSuppressedCallbackNativeTypeOf() {
		final HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NErrorSuppressedCallbackTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the wrapper
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	// ===========================================================
	// Static public methods
	// ===========================================================

	/**
	 * Add a {@link ErrorSuppressedListener} to the listeners list. These listeners are notified for errors suppressed by NCore module.
	 *
	 * @param listener The {@link ErrorSuppressedListener} to add.
	 */
	public static void addErrorSuppressedListener(final ErrorSuppressedListener listener) {
		// The local callback handle is freed whether or not registration succeeds.
		HNCallback hCallback = NTypes.createCallback(errorSuppressedCallback, null, listener);
		try {
			NResult.check(NCoreAddErrorSuppressed(hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	/**
	 * Remove a {@link ErrorSuppressedListener} from the listeners list.
	 *
	 * @param listener The {@link ErrorSuppressedListener} to remove.
	 */
	public static void removeErrorSuppressedListener(final ErrorSuppressedListener listener) {
		// The handle is built the same way as in addErrorSuppressedListener, from the shared
		// callback and the given listener.
		HNCallback hCallback = NTypes.createCallback(errorSuppressedCallback, null, listener);
		try {
			NResult.check(NCoreRemoveErrorSuppressed(hCallback));
		} finally {
			NTypes.free(hCallback);
		}
	}

	/**
	 * Lists every class name in the application's dex file. Duplicate names collapse in the set.
	 */
	private static Set<String> getClasses() throws IOException {
		final Set<String> classes = new HashSet<String>();
		Context context = getContext();
		if (context == null) {
			throw new NullPointerException("context");
		}
		// The dex is read from the package code path, so only classes packaged in the application
		// are seen. Hosted on a JVM (no dex) the application is the class path's directories.
		try {
			DexFile dex = new DexFile(context.getPackageCodePath());
			for (final Enumeration<String> iter = dex.entries(); iter.hasMoreElements();) {
				classes.add(iter.nextElement());
			}
		} catch (IOException | RuntimeException | LinkageError e) {
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				final Path root = Paths.get(entry);
				if (Files.isDirectory(root)) {
					try (Stream<Path> files = Files.walk(root)) {
						files.map(f -> root.relativize(f).toString()).filter(n -> n.endsWith(".class"))
								.forEach(n -> classes.add(n.substring(0, n.length() - 6).replace(File.separatorChar, '.')));
					}
				}
			}
		}
		return classes;
	}

	/**
	 * Returns the first loader's result that succeeds, or null when no loader can load the class.
	 */
	private static Class<?> forName(final String name) {
		Class<?> result = null;
		for (final ClassLoader loader : classLoaders) {
			try {
				// Passing false means static initializers of scanned classes are not run here.
				result = Class.forName(name, false, loader);
			} catch (Throwable t) {
				continue;
			}
			break;
		}
		return result;
	}

	/**
	 * Every class in the package is loaded to test it, so the cost grows with the size of the
	 * application.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Set<Class<? extends T>> getSubTypesOf(final Class<T> superClass) throws IOException {
		final Set<Class<? extends T>> subTypesOf = new HashSet<Class<? extends T>>();
		Set<String> classes = getClasses();
		for (final String name : classes) {
			Class<?> type = forName(name);
			if (type != null) {
				// superClass itself is excluded by name; classes that failed to load were already
				// skipped above.
				if (superClass.isAssignableFrom(type) && !superClass.getName().equals(type.getName())) {
					subTypesOf.add((Class<? extends T>) type);
				}
			}
		}
		return subTypesOf;
	}

	/**
	 * Lets NTypeMap obtain a native type handle lazily.
	 */
	public static interface NativeTypeOf {

		/**
		 * Writes the type handle into phOutput and returns the native result code, which callers
		 * pass to NResult.check.
		 */
		int typeOf(HNObjectByReference phOutput);
	}
}
