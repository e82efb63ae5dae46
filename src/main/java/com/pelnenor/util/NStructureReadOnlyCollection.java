/*
 * Read-only counterpart of the structure-backed collection, with the same pattern of creating a
 * structure, calling native code, checking and disposing for single reads, and the same two
 * bulk-read paths. It also defines the converter that both collection classes return from
 * getItemsToList. That converter turns a raw native pointer and a length into an element array.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Method;

public abstract class NStructureReadOnlyCollection<E, S extends NStructure<E>> extends NSimpleReadOnlyCollection<E> {

	private final Class<S> structureClass;
	/**
	 * Lets a null result from the lookup be cached, so NTypeMap is queried at most once per
	 * instance.
	 */
	private boolean disposeMethodObtained;
	private Method disposeMethod;

	protected NStructureReadOnlyCollection(Class<E> cls, Class<S> structureClass, NObject owner) {
		super(cls, owner);
		if (structureClass == null) {
			throw new NullPointerException("structureClass");
		}
		this.structureClass = structureClass;
	}

	private final Method getDisposeMethod() {
		if (!disposeMethodObtained) {
			disposeMethod = NTypeMap.getStructureDisposeMethod(structureClass);
			disposeMethodObtained = true;
		}
		return disposeMethod;
	}

	protected abstract int getAllNative(HNObject handle, NStructureArray<E, S> buffer, int count);

	@Override
	protected final int getAllInternal(E[] array) {
		if (supportsGetAllOut()) {
			PointerByReference arrayPtrRef = new PointerByReference();
			IntByReference lengthRef = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), arrayPtrRef, lengthRef));
			Pointer arrayPtr = arrayPtrRef.getValue();
			int length = lengthRef.getValue();
			try {
				// Ownership of the native array moves into the buffer here. The cleared locals
				// mean disposeArray receives the real pointer only if construction fails.
				NStructureArray<E, S> buffer = new NStructureArray<E, S>(cls, structureClass, arrayPtr, length, true, true, getDisposeMethod());
				arrayPtr = null;
				length = 0;
				try {
					buffer.getObjectArray(array, buffer.length());
					return buffer.length();
				} finally {
					buffer.dispose();
				}
			} finally {
				NTypes.disposeArray(structureClass, arrayPtr, length, getDisposeMethod());
			}
		} else {
			int count = array.length;
			NStructureArray<E, S> buffer = new NStructureArray<E, S>(cls, structureClass, count, true, getDisposeMethod());
			try {
				// The buffer holds array.length structures; native code reports how many it
				// filled, and only that many are copied out.
				count = NResult.check(getAllNative(NObject.toHandle(owner), buffer, count));
				buffer.getObjectArray(array, count);
			} finally {
				buffer.dispose();
			}
			return count;
		}
	}

	protected abstract int getAllOutNative(HNObject handle, PointerByReference arrayRef, IntByReference lengthRef);

	@Override
	protected final E[] getAllOutInternal() {
		PointerByReference arrayPtrRef = new PointerByReference();
		IntByReference lengthRef = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), arrayPtrRef, lengthRef));
		Pointer arrayPtr = arrayPtrRef.getValue();
		int length = lengthRef.getValue();
		try {
			NStructureArray<E, S> buffer = new NStructureArray<E, S>(cls, structureClass, arrayPtr, length, true, true, getDisposeMethod());
			arrayPtr = null;
			length = 0;
			try {
				return buffer.getObjectArray();
			} finally {
				buffer.dispose();
			}
		} finally {
			NTypes.disposeArray(structureClass, arrayPtr, length, getDisposeMethod());
		}
	}

	protected abstract int getNative(HNObject handle, int index, S structure);

	@Override
	protected final E getInternal(int index) {
		try {
			NStructure structure = structureClass.newInstance();
			try {
				// The status is checked before getObject, so a failed native call never reads the
				// structure. Content and structure are still disposed through the finally blocks.
				NResult.check(getNative(NObject.toHandle(owner), index, (S) structure));
				try {
					return (E) structure.getObject();
				} finally {
					structure.disposeContent();
				}
			} finally {
				structure.dispose();
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		return new NStructureReadOnlyCollection.TheItemsToArray<E, S>(cls, structureClass, getDisposeMethod());
	}

	@Override
	protected boolean supportsGetAll() {
		return getDisposeMethod() == null;
	}

	/**
	 * Converts a native pointer and length into element objects for the superclass, carrying the
	 * class objects and dispose method it needs.
	 */
	static final class TheItemsToArray<E, S extends NStructure<E>> implements
	NSimpleReadOnlyCollection.ItemsToArray {

		final Class<E> cls;
		final Class<S> structureClass;
		final Method disposeMethod;

		public TheItemsToArray(Class<E> cls, Class<S> structureClass, Method disposeMethod) {
			this.cls = cls;
			this.structureClass = structureClass;
			this.disposeMethod = disposeMethod;
		}

		@Override
		public Object[] convert(Pointer arrayPtr, int length) {
			// Both buffer flags are false here, unlike the getAll paths. This method itself never
			// calls NTypes.disposeArray on arrayPtr.
			NStructureArray<E, S> buffer = new NStructureArray<E, S>(cls, structureClass, arrayPtr, length, false, false, disposeMethod);
			try {
				return buffer.getObjectArray();
			} finally {
				buffer.dispose();
			}
		}
	}

}
