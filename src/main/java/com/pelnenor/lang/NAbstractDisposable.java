/*
 * Base for objects that own native resources. dispose or close runs dispose(true) at most once,
 * and finalization runs dispose(false) if neither has happened. check throws once either path has
 * completed.
 */
package com.pelnenor.lang;

import java.io.Closeable;

public abstract class NAbstractDisposable implements NDisposable, Closeable {

	private boolean needsDispose;

	protected NAbstractDisposable() {
		this.needsDispose = true;
	}

	protected void check() {
		if (isDisposed()) {
			throw new IllegalStateException("Allocated resources were released previously");
		}
	}

	@Override
	public void close() {
		dispose();
	}

	@Override
	public void dispose() {
		if (!isDisposed()) {
			dispose(true);
			// The flag is cleared only after dispose(true) returns, so if it throws the object
			// still counts as live and a later dispose runs again.
			needsDispose = false;
		}
	}

	protected abstract void dispose(boolean disposing);

	@Override
	protected void finalize() throws Throwable {
		if (!isDisposed()) {
			dispose(false);
			needsDispose = false;
		}
		super.finalize();
	}

	public boolean isDisposed() {
		return !needsDispose;
	}

}
