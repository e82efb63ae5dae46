/*
 * Native array whose slots each hold an object handle pointer. When the array owns its handles,
 * dispose unrefs the reference in each slot before the base class releases the array itself.
 */
package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native array of object handles, one pointer-sized slot per element. When the array owns its
 * handles, dispose releases the reference held in every slot.
 */
public abstract class NObjectArrayBase<E> extends NativeArray<E> {

	protected final boolean ownsHandles;

	protected NObjectArrayBase(Class<E> elementClass, int count, boolean ownsHandles) {
		super(elementClass, count, Native.POINTER_SIZE);
		this.ownsHandles = ownsHandles;
	}

	protected NObjectArrayBase(Class<E> elementClass, Pointer ptr, int count, boolean ownsPtr, boolean ownsHandles) {
		super(elementClass, ptr, count, ownsPtr, Native.POINTER_SIZE);
		this.ownsHandles = ownsHandles;
	}

	@Override
	protected void dispose(boolean disposing) {
		// Skipped when there is no native memory or there are no elements.
		if (ownsHandles && peer != 0 && count != 0) {
			NObject.unrefElements(this, count);
		}
		super.dispose(disposing);
	}
}
