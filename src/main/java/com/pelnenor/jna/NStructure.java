/*
 * Base for a fixed-size native block that converts to and from a Java value through subclass
 * hooks; setObject releases any earlier content first, and needsDisposeContent limits
 * disposeContent to one hook call and clear per written value, also reached from dispose and
 * finalize.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NCore;

public abstract class NStructure<E> extends NMemory {

	boolean needsDisposeContent = true;

	protected NStructure(long size) {
		super(NCore.calloc(size), size);
	}

	@Override
	public void dispose() {
		disposeContent();
		super.dispose();
	}

	public final void disposeContent() {
		if (needsDisposeContent && !isDisposed()) {
			doDisposeContent();
			NCore.clear(this, size);
			needsDisposeContent = false;
		}
	}

	@Override
	protected void finalize() {
		disposeContent();
		super.finalize();
	}

	protected void doDisposeContent() {
	}

	protected abstract E doGetObject();

	public final E getObject() {
		check();
		return doGetObject();
	}

	protected abstract void doSetObject(E value);

	public final void setObject(E value) {
		check();
		disposeContent();
		doSetObject(value);
		needsDisposeContent = true;
	}
}
