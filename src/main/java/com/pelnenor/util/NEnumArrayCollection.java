/*
 * Adapts a native collection of enum values, addressed by an outer index and for some operations a
 * sub-index, to Java enum constants. Writes turn each constant into its int code with
 * NEnum.getValue and pass it to an abstract native hook that a subclass binds. Reads turn int
 * codes back into constants by reflectively calling the enum's static lookup method, which is
 * fetched from NTypeMap once and cached. Bulk reads either take over a natively allocated buffer
 * or fill a caller-sized one. Every native status goes through NResult.check.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class NEnumArrayCollection<E extends Enum<E> & NEnum, EBase> extends NAbstractArrayCollection<E, EBase> {

	/**
	 * Cached result of NTypeMap.getEnumGetMethod; the separate flag lets a null result also count
	 * as looked up, so the lookup runs at most once per instance.
	 */
	private Method getMethod;
	private boolean getMethodObtained;
	
	protected NEnumArrayCollection(Class<E> cls, NObject owner, NAbstractCollection<EBase> coll) {
		super(cls, owner, coll);
	}

	private final Method getGetMethod() {
		if (!getMethodObtained) {
			getMethod = NTypeMap.getEnumGetMethod(cls);
			getMethodObtained = true;
		}
		return getMethod;
	}

	@Override
	protected final void addInternal(int index, int subIndex, E item) {
		if (item == null) throw new NullPointerException("value");
		HNObject owner = NObject.toHandle(this.owner);
		NResult.check(addNative(owner, index, subIndex, ((NEnum)item).getValue()));
	}

	protected abstract int addNative(HNObject owner, int index, int subIndex, int value);
	
	@Override
	protected final void addPlainInternal(int index, E item) {
		if (item == null) throw new NullPointerException("value");
		HNObject owner = NObject.toHandle(this.owner);
		NResult.check(addNative(owner, index, ((NEnum)item).getValue()));
	}
	
	protected abstract int addNative(HNObject owner, int index, int value);
	
	@Override
	protected final int addWithOutIndexInternal(int index, E item) {
		if (item == null) throw new NullPointerException("value");
		HNObject owner = NObject.toHandle(this.owner);
		// The native side writes the resulting position here, and that value is what this method
		// returns.
		IntByReference pRealIndex = new IntByReference();
		NResult.check(addWithOutIndexNative(owner, index, ((NEnum)item).getValue(), pRealIndex));
		return pRealIndex.getValue();
	}
	
	protected abstract int addWithOutIndexNative(HNObject owner, int index, int value, IntByReference pRealIndex);

	@Override
	protected final int getAllInternal(int index, E[] items) {
		// When the native side can allocate the result itself, the whole returned buffer is copied
		// into items and its length returned; otherwise a buffer sized to items.length is passed
		// in, and the checked status of getAllNative is used as the count copied back.
		if (supportsGetAllOut()) {
			HNObject owner = NObject.toHandle(this.owner);
			PointerByReference pDummy = new PointerByReference();
			IntByReference pCount = new IntByReference();
			Pointer dummy;
			int count;

			NResult.check(getAllOutNative(owner, index, pDummy, pCount));

			dummy = pDummy.getValue();
			count = pCount.getValue();
			try {
				// The buffer is passed with true and then dummy is cleared, so the outer finally
				// passes it to NCore.free only if this constructor throws first.
				NEnumArray<E> array = new NEnumArray<E>(cls, dummy, count, true);
				dummy = null;
				try {
					array.getObjectArray(items, array.length());
					return array.length();
				} finally {
					array.dispose();
				}
			} finally {
				NCore.free(dummy);
			}
		} else {
			final int length = items.length;
			HNObject owner = NObject.toHandle(this.owner);
			int count;
			// The array receives the cached lookup method so it can map the filled codes to
			// constants; with items.length 3 and a returned count of 2, getObjectArray is asked
			// for 2 entries.
			NEnumArray<E> array = new NEnumArray<E>(cls, length, getGetMethod());
			try {
				count = NResult.check(getAllNative(owner, index, array, length));
				array.getObjectArray(items, count);
				return count;
			} finally {
				array.dispose();
			}
		}
	}

	protected abstract int getAllNative(HNObject owner, int index, NEnumArray<E> array, int length);
	
	/**
	 * Uses the same buffer handoff as the first branch of getAllInternal, but returns the array
	 * that getObjectArray builds, cast to E[].
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected final E[] getAllOutInternal(int index) {
		HNObject owner = NObject.toHandle(this.owner);
		PointerByReference pDummy = new PointerByReference();
		IntByReference pCount = new IntByReference();
		Pointer dummy;
		int count;

		NResult.check(getAllOutNative(owner, index, pDummy, pCount));

		dummy = pDummy.getValue();
		count = pCount.getValue();
		try {
			NEnumArray<E> array = new NEnumArray<E>(cls, dummy, count, true);
			dummy = null;
			try {
				return (E[]) array.getObjectArray();
			} finally {
				array.dispose();
			}
		} finally {
			NCore.free(dummy);
		}
	}
	
	protected abstract int getAllOutNative(HNObject owner, int index, PointerByReference pDummy, IntByReference pCount);

	@Override
	protected final E getInternal(int index, int subIndex) {
		HNObject owner = NObject.toHandle(this.owner);
		IntByReference pValue = new IntByReference();
		NResult.check(getNative(owner, index, subIndex, pValue));

		try {
			// The lookup method is static, so it is invoked with a null receiver; reflection
			// failures are rethrown unchecked, and cls.cast checks the returned object's type.
			return cls.cast(getGetMethod().invoke(null, pValue.getValue()));
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	protected abstract int getNative(HNObject owner, int index, int subIndex, IntByReference pValue);
	
	@Override
	protected final int removeWithOutIndexInternal(int index, E item) {
		HNObject owner = NObject.toHandle(this.owner);
		IntByReference pRealIndex = new IntByReference();
		NResult.check(removeWithOutIndexNative(owner, index, ((NEnum)item).getValue(), pRealIndex));
		return pRealIndex.getValue();
	}
	
	protected abstract int removeWithOutIndexNative(HNObject owner, int index, int value, IntByReference pRealIndex);

	@Override
	protected final void setInternal(int index, int subIndex, E item) {
		if (item == null) throw new NullPointerException("value");
		HNObject owner = NObject.toHandle(this.owner);
		NResult.check(setNative(owner, index, subIndex, ((NEnum)item).getValue()));
	}

	protected abstract int setNative(HNObject owner, int index, int subIndex, int value);

	@Override
	protected boolean supportsGetAll() {
		return true;
	}
}
