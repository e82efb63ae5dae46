/*
 * Adapts a mutable collection whose elements cross to native code as structures of type S. Each
 * single-element operation creates a fresh structure through its no-argument constructor, fills or
 * reads it, and passes it to an abstract native method with the owner's handle. The status is
 * checked by NResult.check, and nested finally blocks then release the structure's content and the
 * structure itself. Bulk reads either wrap a natively allocated array or fill a buffer sized to
 * the caller's array. The structure class's dispose method is looked up once and cached, and its
 * presence turns off getAll support.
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

public abstract class NStructureCollection<E, S extends NStructure<E>> extends NSimpleCollection<E> {

	private final Class<S> structureClass;
	/**
	 * A separate flag is needed because the lookup may legitimately yield null, and testing
	 * disposeMethod for null would then repeat the lookup on every call.
	 */
	private boolean disposeMethodObtained;
	private Method disposeMethod;

	protected NStructureCollection(Class<E> cls, Class<S> structureClass, NObject owner) {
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

	protected abstract int addNative(HNObject handle, int index, S structure);

	@Override
	protected final void addInternal(int index, E item) {
		try {
			// Requires an accessible no-argument constructor on structureClass; the two reflective
			// failures are rethrown unchecked as RuntimeException.
			NStructure structure = structureClass.newInstance();
			try {
				structure.setObject(item);
				try {
					// The cast to S holds because the structure was created from structureClass.
					NResult.check(addNative(NObject.toHandle(owner), index, (S) structure));
				} finally {
					// Runs even when the native call fails or NResult.check throws, and always
					// before the outer dispose.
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

	protected abstract int addNative(HNObject handle, S structure);

	@Override
	protected final void addPlainInternal(E item) {
		try {
			NStructure structure = structureClass.newInstance();
			try {
				structure.setObject(item);
				try {
					NResult.check(addNative(NObject.toHandle(owner), (S) structure));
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

	protected abstract int addWithOutIndexNative(HNObject handle, S structure, IntByReference indexRef);

	@Override
	protected final int addWithOutIndexInternal(E item) {
		try {
			NStructure structure = structureClass.newInstance();
			try {
				structure.setObject(item);
				try {
					IntByReference indexRef = new IntByReference();
					NResult.check(addWithOutIndexNative(NObject.toHandle(owner), (S) structure, indexRef));
					// The index is read before the finally blocks release the structure, so the
					// returned value is unaffected by disposal.
					return indexRef.getValue();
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

	protected abstract int getAllNative(HNObject handle, NStructureArray<E, S> buffer, int count);

	@Override
	protected final int getAllInternal(E[] array) {
		// Both branches fill the caller's array, but the returned count comes from native code
		// rather than from array.length.
		if (supportsGetAllOut()) {
			PointerByReference arrayPtrRef = new PointerByReference();
			IntByReference lengthRef = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), arrayPtrRef, lengthRef));
			Pointer arrayPtr = arrayPtrRef.getValue();
			int length = lengthRef.getValue();
			try {
				// After construction the buffer holds the native array, and the locals are
				// cleared. The outer finally therefore passes the original pointer to
				// NTypes.disposeArray only if this constructor throws.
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
				// NResult.check returns the native count. For example, with a 10-slot array and a
				// native result of 4, only four elements are converted and 4 is returned.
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

	protected abstract int setNative(HNObject handle, int index, S structure);

	@Override
	protected final void setInternal(int index, E value) {
		try {
			NStructure structure = structureClass.newInstance();
			try {
				structure.setObject(value);
				try {
					NResult.check(setNative(NObject.toHandle(owner), index, (S) structure));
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

	/**
	 * Removal by value is never supported here and always throws.
	 */
	@Override
	protected final int removeWithOutIndexInternal(E value) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final NSimpleReadOnlyCollection.ItemsToArray getItemsToList() {
		// Reuses the read-only collection's converter, handing it the cached dispose method.
		return new NStructureReadOnlyCollection.TheItemsToArray<E, S>(cls, structureClass, getDisposeMethod());
	}

	@Override
	protected boolean supportsGetAll() {
		// getAll is reported as supported only when the structure class has no dispose method.
		return getDisposeMethod() == null;
	}

	@Override
	protected boolean supportsEquality() {
		return false;
	}

}
