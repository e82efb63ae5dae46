/*
 * Gives each device object a pointer handle from NTypes and registers it in a shared map, so code
 * holding only the handle can get the Java object back until dispose removes it.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.lang.NAbstractDisposable;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.util.Hashtable;

public abstract class NDMDevice extends NAbstractDisposable {

	private static final Hashtable<Pointer, Object> objectMap = new Hashtable<Pointer, Object>();

	private Pointer handle;

	protected NDMDevice() {
		handle = NTypes.getPointerForObject(this);
		objectMap.put(handle, this);
	}

	@SuppressWarnings("unchecked")
	public static <T extends NDMDevice> T fromHandle(Pointer handle, Class<T> cls) {
		if (cls == null)
			throw new NullPointerException("cls");
		if (handle == Pointer.NULL)
			return null;
		// An unregistered handle gives null because cast accepts null, while a device of another
		// class throws ClassCastException.
		return (T) cls.cast(objectMap.get(handle));
	}

	@Override
	protected void dispose(boolean disposing) {
		if (!isDisposed()) {
			objectMap.remove(handle);
			NTypes.freeObjectPointer(handle);
			handle = null;
		}
	}

	public Pointer getHandle() {
		check();
		return handle;
	}
}
