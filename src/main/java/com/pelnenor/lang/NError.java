/*
 * Translates between native error reports and Java throwables in both directions. Failed native
 * results go through getLast. getLast first prefers a throwable that a callback stored with
 * setLast. Next it tries the thread's native error object, which get reads field by field. Last,
 * it builds a throwable from the bare code. create tries each ErrorCreator before its built-in
 * switch. getCode maps Java throwables back to codes, so an exception raised in a callback comes
 * back out of native code unchanged.
 */
package com.pelnenor.lang;

import com.pelnenor.io.IOErrorCreator;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.util.concurrent.ConcurrentUtilErrorCreator;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Turns native error codes and error objects into Java throwables and back.
 * <p>
 * Codes: -1 failed, -2 null reference, -3 out of memory, -4 core error, -5 not implemented,
 * -6 not supported, -7 bad argument, -8 argument out of range, -9 invalid operation, -10 invalid
 * cast, -11 overflow, -12 bad format, -13 object disposed, -14 and -29 I/O, -15 end of stream,
 * -19 to -23 file or directory not found, -30 timeout, -33 aggregate, -34 cancelled, -90 external
 * error. The area-specific codes are built by the ErrorCreator classes.
 * <p>
 * A Java throwable raised inside a callback is kept for the thread by setLast; when its code comes
 * back out of the native call, the same throwable is rethrown.
 */
public final class NError {

	/**
	 * Order matters here: the first creator that returns non-null wins, and the built-in switch
	 * runs only when all of them decline.
	 */
	private static final ErrorCreator[] CREATORS = {new IOErrorCreator(), new ConcurrentUtilErrorCreator()};

	/**
	 * Per-thread slot for a throwable raised in a callback; getLast reads and clears it.
	 */
	private static final ThreadLocal<Throwable> pending = new ThreadLocal<Throwable>();

	static {
		Native.register(NError.class, NCore.NATIVE_LIBRARY);
	}

	private NError() {
	}

	private static native int NErrorGetLast(HNObjectByReference phError);

	private static native int NErrorClearLast();

	private static native int NErrorGetCode(HNObject hError, IntByReference pCode);

	private static native int NErrorGetMessageN(HNObject hError, HNStringByReference phMessage);

	private static native int NErrorGetParamN(HNObject hError, HNStringByReference phParam);

	private static native int NErrorGetExternalError(HNObject hError, IntByReference pExternalError);

	private static native int NErrorGetDetailsN(HNObject hError, HNStringByReference phDetails);

	private static native int NErrorGetInnerError(HNObject hError, HNObjectByReference phInnerError);

	/**
	 * Builds the throwable for an error code reported without an error object.
	 */
	public static Throwable get(int code, HNObject context) {
		return create(code, null, null, 0, null, null);
	}

	/**
	 * Builds the throwable described by a native error object; null for a null handle.
	 */
	public static Throwable get(HNObject hError) {
		if (hError == null || HNObject.NULL.equals(hError)) {
			return null;
		}
		// One IntByReference and one HNStringByReference are reused for every field. Each string
		// is copied to Java and freed before the next call overwrites the slot.
		IntByReference pValue = new IntByReference();
		NResult.check(NErrorGetCode(hError, pValue));
		int code = pValue.getValue();
		HNStringByReference phValue = new HNStringByReference();
		NResult.check(NErrorGetMessageN(hError, phValue));
		String message = toString(phValue);
		NResult.check(NErrorGetParamN(hError, phValue));
		String param = toString(phValue);
		NResult.check(NErrorGetDetailsN(hError, phValue));
		String details = toString(phValue);
		NResult.check(NErrorGetExternalError(hError, pValue));
		int externalError = pValue.getValue();
		List<Throwable> inner = new ArrayList<Throwable>();
		HNObjectByReference phInner = new HNObjectByReference();
		NResult.check(NErrorGetInnerError(hError, phInner));
		HNObject hInner = phInner.getValue();
		try {
			// Only one inner error is read, but get recurses, so a chain of inner errors becomes a
			// chain of causes. The inner handle is unreferenced whether or not building the
			// throwable succeeds.
			Throwable th = get(hInner);
			if (th != null) {
				inner.add(th);
			}
		} finally {
			NObject.unref(hInner);
		}
		return create(code, message, param, externalError, details, inner);
	}

	private static String toString(HNStringByReference phValue) {
		HNString hValue = phValue.getValue();
		try {
			return NTypes.toString(hValue);
		} finally {
			// The native string is freed even if the conversion throws.
			NTypes.free(hValue);
		}
	}

	/**
	 * The throwable for a failed call: the Java throwable kept by setLast when its code matches,
	 * else the thread's native last error, else one built from the code alone. Both kept errors
	 * are cleared.
	 */
	static Throwable getLast(int code) {
		Throwable th = pending.get();
		// The pending throwable is removed at once, so it cannot be rethrown for a later,
		// unrelated failure.
		pending.remove();
		HNObjectByReference phError = new HNObjectByReference();
		NResult.check(NErrorGetLast(phError));
		// The native error is cleared right after it is read and before any matching, so it is
		// reported at most once.
		NResult.check(NErrorClearLast());
		HNObject hError = phError.getValue();
		try {
			// The code check stops a stale pending throwable from standing in for a different
			// failure. For example, a stored IllegalArgumentException (code -7) is rethrown for
			// result -7 but ignored for -3.
			if (th != null && getCode(th) == code) {
				return th;
			}
			if (hError != null && !HNObject.NULL.equals(hError)) {
				IntByReference pCode = new IntByReference();
				NResult.check(NErrorGetCode(hError, pCode));
				// The native error object is used only when its own code matches the failed
				// result.
				if (pCode.getValue() == code) {
					return get(hError);
				}
			}
			return create(code, null, null, 0, null, null);
		} finally {
			NObject.unref(hError);
		}
	}

	/**
	 * Keeps th as the thread's last error and returns its code.
	 */
	public static int setLast(Throwable th) {
		if (th == null) {
			throw new NullPointerException("th");
		}
		// The returned code is what the callback hands back to native code, so that getLast can
		// match it.
		pending.set(th);
		return getCode(th);
	}

	public static String getMessage(String extendedMessage, String key, String value) {
		String pair = key + " = " + value;
		// For example, ("Bad size", "width", "0") gives "Bad size (width = 0)", and a null message
		// gives just "width = 0".
		return extendedMessage == null ? pair : extendedMessage + " (" + pair + ")";
	}

	private static int getCode(Throwable th) {
		// Order is significant: subclasses are tested before their supertypes. EOFException and
		// FileNotFoundException give -15 and -19 before the general IOException check gives -14.
		// Any Error not matched earlier becomes -4.
		if (th instanceof NThrowable) return ((NThrowable) th).getCode();
		if (th instanceof NullPointerException) return -2;
		if (th instanceof OutOfMemoryError) return -3;
		if (th instanceof UnsupportedOperationException) return -6;
		if (th instanceof IllegalArgumentException) return -7;
		if (th instanceof IndexOutOfBoundsException) return -8;
		if (th instanceof IllegalStateException) return -9;
		if (th instanceof ClassCastException) return -10;
		if (th instanceof ArithmeticException) return -11;
		if (th instanceof EOFException) return -15;
		if (th instanceof FileNotFoundException) return -19;
		if (th instanceof IOException) return -14;
		if (th instanceof TimeoutException) return -30;
		if (th instanceof ExecutionException) return -33;
		if (th instanceof CancellationException) return -34;
		if (th instanceof Error) return -4;
		return -1;
	}

	private static Throwable create(int code, String message, String param, int externalError, String details, List<Throwable> inner) {
		for (ErrorCreator creator : CREATORS) {
			Throwable th = creator.create(code, message, param, externalError, details, inner);
			if (th != null) {
				return th;
			}
		}
		// Only the first inner error becomes the cause.
		Throwable cause = inner == null || inner.isEmpty() ? null : inner.get(0);
		Throwable th;
		switch (code) {
			case -2: th = new NullPointerException(message); break;
			case -3: th = new OutOfMemoryError(message); break;
			case -4: th = new Error(message, cause); break;
			case -5:
			case -6: th = new UnsupportedOperationException(message, cause); break;
			case -7:
			case -12: th = new IllegalArgumentException(message, cause); break;
			case -8: th = new IndexOutOfBoundsException(message); break;
			case -9:
			case -13: th = new IllegalStateException(message, cause); break;
			case -10: th = new ClassCastException(message); break;
			case -11: th = new ArithmeticException(message); break;
			case -90: return new ExternalException(code, externalError, message, cause);
			// Codes that no creator claims and that the switch does not list, including -1, become
			// PelnenorExceptionBase carrying the code.
			default: return new PelnenorExceptionBase(code, message, null, cause);
		}
		// Exceptions whose constructors take no cause, such as NullPointerException, get it
		// attached here. Those already built with a cause are skipped, because initCause would
		// throw for them.
		if (cause != null && th.getCause() == null) {
			th.initCause(cause);
		}
		return th;
	}
}
