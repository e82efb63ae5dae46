/*
 * Adapts a native-backed array collection whose elements pass through a JNA structure type S. Each
 * single-element operation creates a new S by reflection, copies the element into or out of it,
 * calls an abstract native method with the owner's handle, and checks the status code with
 * NResult.check. Nested finally blocks then release the structure's content and the structure
 * itself, even on failure. Bulk reads either take ownership of a native-allocated array or fill a
 * caller-sized NStructureArray. The dispose method for S is looked up once and shared by both bulk
 * paths.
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

public abstract class NStructureArrayCollection<E, S extends NStructure<E>, EBase> extends NAbstractArrayCollection<E, EBase> {

	private Method disposeMethod;
	/**
	 * Needed because a null disposeMethod is a valid cached result; without this flag a null
	 * lookup would be repeated on every call.
	 */
	private boolean disposeMethodObtained;

	private final Class<S> structureClass;

	/**
	 * Rejects a null structureClass up front with an exception naming the parameter, because every
	 * operation instantiates it.
	 */
	protected NStructureArrayCollection(Class<E> cls, Class<S> structureClass, NObject owner, NAbstractCollection<EBase> parent) {
		super(cls, owner, parent);
		if (structureClass == null) {
			throw new NullPointerException("structureClass");
		}
		this.structureClass = structureClass;
	}

	/**
	 * Resolves the dispose method for S on first use and caches it, including a null result.
	 */
	private final Method getDisposeMethod() {
		if (!disposeMethodObtained) {
			disposeMethod = NTypeMap.getStructureDisposeMethod(structureClass);
			disposeMethodObtained = true;
		}
		return disposeMethod;
	}

	/**
	 * Native add without a category; used by addPlainInternal, while the overload taking a
	 * category is used by addInternal.
	 */
	protected abstract int addNative(HNObject handle, int index, S value);

	@Override
	protected final int addWithOutIndexInternal(int index, E value) {
		try {
			// newInstance needs an accessible no-arg constructor on S; the reflective exceptions
			// it throws are wrapped in RuntimeException below.
			S structure = structureClass.newInstance();
			try {
				structure.setObject(value);
				IntByReference indexRef = new IntByReference();
				try {
					// The native call writes the resulting index into indexRef, which is read only
					// after NResult.check returns, so a failure code throws before the value is
					// used.
					NResult.check(addWithOutIndexNative(NObject.toHandle(owner), index, structure, indexRef));
					return indexRef.getValue();
				} finally {
					// Content is released before the structure itself, so whatever setObject
					// stored is freed even when the native call fails.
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

	protected abstract int addWithOutIndexNative(HNObject handle, int index, S value, IntByReference result);

	@Override
	protected final void addPlainInternal(int index, E value) {
		try {
			S structure = structureClass.newInstance();
			try {
				structure.setObject(value);
				try {
					NResult.check(addNative(NObject.toHandle(owner), index, structure));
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

	protected abstract int addNative(HNObject handle, int category, int index, S value);

	@Override
	protected final void addInternal(int category, int index, E value) {
		try {
			S structure = structureClass.newInstance();
			try {
				structure.setObject(value);
				try {
					NResult.check(addNative(NObject.toHandle(owner), category, index, structure));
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
	protected final int removeWithOutIndexInternal(int index, E value) {
		// Removal by value always throws for structure-backed collections.
		throw new UnsupportedOperationException();
	}

	protected abstract int getNative(HNObject handle, int category, int index, S value);

	@Override
	protected final E getInternal(int category, int index) {
		try {
			S structure = structureClass.newInstance();
			try {
				NResult.check(getNative(NObject.toHandle(owner), category, index, structure));
				try {
					// The element is read out before disposeContent runs in the finally block,
					// which releases what getNative wrote.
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

	protected abstract int setNative(HNObject handle, int category, int index, S item);

	@Override
	protected final void setInternal(int category, int index, E value) {
		try {
			S structure = structureClass.newInstance();
			try {
				structure.setObject(value);
				try {
					NResult.check(setNative(NObject.toHandle(owner), category, index, structure));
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

	protected abstract int getAllNative(HNObject handle, int category, NStructureArray<E, S> items, int count);

	@Override
	protected final int getAllInternal(int category, E[] result) {
		// The out path lets native code allocate the array and report its length; the other path
		// uses the caller's array length as capacity.
		if (supportsGetAllOut()) {
			PointerByReference dataRef = new PointerByReference();
			IntByReference countRef = new IntByReference();
			NResult.check(getAllOutNative(NObject.toHandle(owner), category, dataRef, countRef));
			Pointer data = dataRef.getValue();
			int count = countRef.getValue();
			try {
				NStructureArray<E, S> array = new NStructureArray<E, S>(cls, structureClass, data, count, true, true, getDisposeMethod());
				// the array now owns the native data
				data = null;
				// If the NStructureArray constructor throws, data and count still describe the
				// native buffer and the outer finally frees it; once construction succeeds they
				// are cleared so that finally is given null and zero instead.
				count = 0;
				try {
					array.getObjectArray(result, array.length());
					return array.length();
				} finally {
					array.dispose();
				}
			} finally {
				NTypes.disposeArray(structureClass, data, count, getDisposeMethod());
			}
		} else {
			int length = result.length;
			NStructureArray<E, S> array = new NStructureArray<E, S>(cls, structureClass, length, true, getDisposeMethod());
			try {
				// NResult.check returns the actual count; for a result of length 10 and a return
				// of 4, only the first 4 slots are filled and 4 is returned.
				length = NResult.check(getAllNative(NObject.toHandle(owner), category, array, length));
				array.getObjectArray(result, length);
				return length;
			} finally {
				array.dispose();
			}
		}
	}

	@Override
	protected final E[] getAllOutInternal(int category) {
		PointerByReference dataRef = new PointerByReference();
		IntByReference countRef = new IntByReference();
		NResult.check(getAllOutNative(NObject.toHandle(owner), category, dataRef, countRef));
		Pointer data = dataRef.getValue();
		int count = countRef.getValue();
		try {
			NStructureArray<E, S> array = new NStructureArray<E, S>(cls, structureClass, data, count, true, true, getDisposeMethod());
			// the array now owns the native data
			data = null;
			count = 0;
			try {
				// Unlike getAllInternal, the element array is sized to the native count.
				return array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NTypes.disposeArray(structureClass, data, count, getDisposeMethod());
		}
	}

	@Override
	protected boolean supportsEquality() {
		// Elements cannot be compared for equality.
		return false;
	}

	@Override
	protected boolean supportsGetAll() {
		// Bulk get into a caller array is reported as supported only when S has no dispose method.
		return getDisposeMethod() == null;
	}

	protected abstract int getAllOutNative(HNObject handle, int category, PointerByReference dataRef, IntByReference countRef);

}
