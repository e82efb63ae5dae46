/*
 * Turns native result codes into Java throwables in stages. checkUnchecked throws runtime errors
 * and Errors and hands back checked ones. Optional steps such as checkIO and checkExecution
 * rethrow one declared checked type, and checkAll wraps whatever remains. Callers chain the steps,
 * as NLicense does, so that only the checked exceptions their method declares escape unwrapped.
 */
package com.pelnenor.lang;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Result codes of native calls: zero or more is success (a count for some calls), a negative code
 * is an error whose throwable NError builds.
 */
public final class NResult {

	private NResult() {
	}

	/**
	 * Returns result when it is not an error, else throws its throwable; a checked one is wrapped
	 * in a RuntimeException.
	 */
	public static int check(int result) {
		// Zero and positive values pass through unchanged, so a count returned by a call survives:
		// check(3) returns 3.
		if (result < 0) {
			checkAll(checkUnchecked(result));
		}
		return result;
	}

	/**
	 * Throws the error's throwable when it is unchecked and returns it when it is checked; returns
	 * null when result is not an error.
	 */
	public static Throwable checkUnchecked(int result) {
		if (result >= 0) {
			return null;
		}
		Throwable th = NError.getLast(result);
		if (th instanceof RuntimeException) {
			throw (RuntimeException) th;
		}
		if (th instanceof Error) {
			throw (Error) th;
		}
		return th;
	}

	/**
	 * Middle step of a chain: rethrows an IOException and passes any other throwable, or null, on
	 * to the next step unchanged.
	 */
	public static Throwable checkIO(Throwable th) throws IOException {
		if (th instanceof IOException) {
			throw (IOException) th;
		}
		return th;
	}

	public static Throwable checkExecution(Throwable th) throws ExecutionException {
		if (th instanceof ExecutionException) {
			throw (ExecutionException) th;
		}
		return th;
	}

	/**
	 * Throws any throwable left by the checks before it, wrapped in a RuntimeException when it is
	 * checked.
	 */
	public static void checkAll(Throwable th) {
		if (th instanceof RuntimeException) {
			throw (RuntimeException) th;
		}
		if (th instanceof Error) {
			throw (Error) th;
		}
		if (th != null) {
			throw new RuntimeException(th.getMessage(), th);
		}
	}

	/**
	 * Keeps th as the thread's last error and returns its (negative) code, for callbacks that must
	 * not throw into native code.
	 */
	public static int setLastError(Throwable th) {
		return NError.setLast(th);
	}
}
