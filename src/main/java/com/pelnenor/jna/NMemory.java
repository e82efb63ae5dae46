/*
 * A JNA Memory whose native block is allocated and freed through NCore instead of JNA's own
 * allocator, with explicit dispose and a finalize fallback. ownsPtr decides whether dispose frees
 * the block. needsDispose records whether it is still live, and isDisposed is its negation.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NDisposable;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class NMemory extends Memory implements NDisposable {

	boolean ownsPtr;
	boolean needsDispose;

	public NMemory(long size) {
		if (size < 0) {
			throw new IllegalArgumentException("Allocation size must be greater than zero");
		}
		this.needsDispose = true;
		// A zero size allocates nothing: peer stays 0 and ownsPtr stays false, so dispose has
		// nothing to free.
		if (size != 0) {
			this.size = size;
			peer = Pointer.nativeValue(NCore.alloc(size));
			ownsPtr = true;
		}
	}

	public NMemory(Pointer ptr, long size) {
		this(ptr, size, true);
	}

	public NMemory(Pointer ptr, long size, boolean ownsPtr) {
		if (size < 0) {
			throw new IllegalArgumentException("Allocation size must be greater than zero");
		}
		peer = ptr == null ? 0 : Pointer.nativeValue(ptr);
		// A null pointer is accepted only together with a zero size.
		if ((peer == 0) && (size != 0)) {
			throw new IllegalArgumentException("ptr is NULL");
		}
		needsDispose = true;
		this.size = size;
		this.ownsPtr = ownsPtr;
	}

	protected void check() {
		if (isDisposed()) {
			throw new IllegalStateException("Allocated resources were released previously");
		}
	}

	@Override
	public void dispose() {
		if (!isDisposed()) {
			dispose(true);
			needsDispose = false;
		}
	}

	protected void dispose(boolean disposing) {
		if (peer != 0) {
			if (ownsPtr) {
				NCore.free(this);
			}
			// Zeroing peer makes any later call skip the free.
			peer = 0;
		}
	}

	@Override
	protected void finalize() {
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
