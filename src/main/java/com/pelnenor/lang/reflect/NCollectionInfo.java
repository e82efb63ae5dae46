/*
 * Exposes the native description of a collection type to Java: which native methods implement add,
 * insert, remove, get, set, count, capacity, clear, to-array and change notification, plus the
 * item type, attributes, format, limits and named standard values. Each getter follows one path:
 * call a native function with this object's handle, check its status code, then wrap the returned
 * handle in a Java object or convert it to a plain value and release the native one. The static
 * block binds the native declarations and registers the type with NTypeMap so handles of this type
 * are wrapped as NCollectionInfo. Standard item values are read through a nested read-only
 * collection that calls the same native library.
 */
package com.pelnenor.lang.reflect;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NStructureReadOnlyCollection;
import com.pelnenor.util.jna.NNameValuePairData;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.EnumSet;
import java.util.Map;

public final class NCollectionInfo extends NObjectPartInfo {
	static {
		// Binds every private native static declaration below to the shared native library;
		// without this registration the first native call would fail with an unsatisfied link
		// error.
		Native.register(NCollectionInfo.class, NCore.NATIVE_LIBRARY);
		// Registers a pair with the type map: the callback reports this type's native type handle,
		// and the factory wraps an incoming handle as an NCollectionInfo, passing false as
		// claimHandle.
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			public int typeOf(HNObjectByReference phValue) {
				return NCollectionInfoTypeOf(phValue);
			}
		}, NCollectionInfo.class, new NObject.FromHandle() {
			
			public NObject fromHandle(HNObject handle) {
				return new NCollectionInfo(handle, false);
			}
		});
	}
	
	/**
	 * Read-only view of the item's standard values as name-to-value entries, decoded from
	 * NNameValuePairData structures. Only size, indexed get and whole-array retrieval reach the
	 * native library; change notification, filling a caller-sized array and the
	 * object-to-collection transform all throw UnsupportedOperationException.
	 */
	public static final class ItemStdValueCollection extends NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {

		/**
		 * The double cast through the raw Class gives Map.Entry.class the generic element type the
		 * base class needs; the owning info object is handed to the base class.
		 */
		ItemStdValueCollection(NCollectionInfo objectPartInfo) {
			//noinspection unchecked
			super((Class<Map.Entry<String, Object>>) (Class) Map.Entry.class, NNameValuePairData.class, objectPartInfo);
		}

		/**
		 * Returning true declares that whole-collection reads are available through
		 * getAllOutNative; getAllNative below is not implemented.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject hObject, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> hArray, int timeout) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject hObject, PointerByReference phItems, IntByReference pCount) {
			// The native call writes a pointer to its own array of name/value structures into
			// phItems and the element count into pCount.
			return NCollectionInfoGetItemStdValues(hObject, phItems, pCount);
		}

		@Override
		protected int getNative(HNObject hObject, int index, NNameValuePairData item) {
			// Fills the caller-supplied structure with the pair at index; the status code is
			// returned unchecked to the base class.
			return NCollectionInfoGetItemStdValue(hObject, index, item);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject hObject, IntByReference pSize) {
			// Writes the number of standard values into pSize.
			return NCollectionInfoGetItemStdValueCount(hObject, pSize);
		}

	}

	/**
	 * Created once in the constructor, so every call to getItemStdValues returns the same view.
	 */
	private final ItemStdValueCollection itemStdValues;
	
	/**
	 * Reached through the factory registered in the static block, which passes claimHandle false.
	 */
	private NCollectionInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		itemStdValues = new ItemStdValueCollection(this);
	}
	
	/**
	 * Returns the native type object describing NCollectionInfo itself. Once fromHandle returns,
	 * handle is set to null, so the finally block unrefs the native reference only when wrapping
	 * threw; on success the NType wrapper holds it.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoTypeOf(refValue));
		HNObject handle = refValue.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
	
	/**
	 * Like every NMethodInfo getter below, asks the native side for a method handle, checks the
	 * status, and wraps it; the same null-then-unref pattern as nativeTypeOf keeps the reference
	 * from leaking if fromHandle throws.
	 */
	public NMethodInfo getAddCollectionChangedCallbackMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetAddCollectionChangedCallbackMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getAddCollectionChangedMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetAddCollectionChangedMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getAddMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetAddMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getAddRangeMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetAddRangeMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getClearMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetClearMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getGetCapacityMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetGetCapacityMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getGetCountMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetGetCountMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getGetMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetGetMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getIndexOfMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetIndexOfMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getInsertMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetInsertMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getInsertRangeMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetInsertRangeMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	/**
	 * The native side reports attributes as an int bit mask, which NAttribute.getSet turns into an
	 * EnumSet; the int cast changes nothing, since getValue already returns int.
	 */
	public EnumSet<NAttribute> getItemAttributes() {
		IntByReference refValue = new IntByReference();
		NResult.check(NCollectionInfoGetItemAttributes(getHandle(), refValue));
		return NAttribute.getSet((int) refValue.getValue());
	}
	
	/**
	 * The native string handle is freed in finally whether or not conversion to a Java String
	 * succeeds.
	 */
	public String getItemFormat() {
		HNStringByReference refValue = new HNStringByReference();
		NResult.check(NCollectionInfoGetItemFormat(getHandle(), refValue));
		HNString handle = refValue.getValue();
		try {
			return NTypes.toString(handle);
		} finally {
			NTypes.free(handle);
		}
	}
	
	/**
	 * Two stages of cleanup: the outer finally unrefs the raw handle only if fromHandle threw, and
	 * the inner finally disposes the NValue wrapper after NValue.toObject has produced the Java
	 * object. nValue is checked for null before dispose, so a null result from fromHandle causes
	 * no NullPointerException there.
	 */
	public Object getItemMaxValue() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetItemMaxValue(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NValue nValue = fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(nValue);
			} finally {
				if (nValue != null) {
					nValue.dispose();
				}
			}
		} finally {
			unref(handle);
		}
	}
	
	/**
	 * Same ownership steps as getItemMaxValue, reading the lower bound instead.
	 */
	public Object getItemMinValue() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetItemMinValue(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NValue nValue = fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(nValue);
			} finally {
				if (nValue != null) {
					nValue.dispose();
				}
			}
		} finally {
			unref(handle);
		}
	}
	
	public ItemStdValueCollection getItemStdValues() {
		return itemStdValues;
	}
	
	/**
	 * Uses the same fromHandle overload with two true flags as nativeTypeOf, unlike the
	 * NMethodInfo getters, which use the plain overload.
	 */
	public NType getItemType() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetItemType(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getRemoveAtMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetRemoveAtMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	/**
	 * The callback variants of adding and removing change handlers are fetched by their own native
	 * functions, distinct from those behind getAddCollectionChangedMethod and
	 * getRemoveCollectionChangedMethod.
	 */
	public NMethodInfo getRemoveCollectionChangedCallbackMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetRemoveCollectionChangedCallbackMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getRemoveCollectionChangedMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetRemoveCollectionChangedMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getRemoveMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetRemoveMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getRemoveRangeMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetRemoveRangeMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getSetCapacityMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetSetCapacityMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getSetMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetSetMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	public NMethodInfo getToArrayMethod() {
		HNObjectByReference refValue = new HNObjectByReference();
		NResult.check(NCollectionInfoGetToArrayMethod(getHandle(), refValue));
		HNObject handle = refValue.getValue();
		try {
			NMethodInfo info = fromHandle(handle, NMethodInfo.class);
			handle = null;
			return info;
		} finally {
			unref(handle);
		}
	}
	
	/**
	 * Each native function returns a status code that callers pass to NResult.check and writes its
	 * result through the by-reference last argument; hInfo is this object's handle from
	 * getHandle().
	 */
	private native static int NCollectionInfoGetAddCollectionChangedCallbackMethod(HNObject hInfo, HNObjectByReference phCallback);
	private native static int NCollectionInfoGetAddCollectionChangedMethod(HNObject hInfo, HNObjectByReference phAdd);
	private native static int NCollectionInfoGetAddMethod(HNObject hInfo, HNObjectByReference phAdd);
	private native static int NCollectionInfoGetAddRangeMethod(HNObject hInfo, HNObjectByReference phAddRange);
	private native static int NCollectionInfoGetClearMethod(HNObject hInfo, HNObjectByReference phClear);
	private native static int NCollectionInfoGetGetCapacityMethod(HNObject hInfo, HNObjectByReference phGetCapacity);
	private native static int NCollectionInfoGetGetCountMethod(HNObject hInfo, HNObjectByReference phGetCount);
	private native static int NCollectionInfoGetGetMethod(HNObject hInfo, HNObjectByReference phGet);
	private native static int NCollectionInfoGetIndexOfMethod(HNObject hInfo, HNObjectByReference phIndexOf);
	private native static int NCollectionInfoGetInsertMethod(HNObject hInfo, HNObjectByReference phInsert);
	private native static int NCollectionInfoGetInsertRangeMethod(HNObject hInfo, HNObjectByReference phInsertRange);
	private native static int NCollectionInfoGetItemAttributes(HNObject hInfo, IntByReference pAttributes);
	private native static int NCollectionInfoGetItemFormat(HNObject hInfo, HNStringByReference phFormat);
	private native static int NCollectionInfoGetItemMaxValue(HNObject hInfo, HNObjectByReference phMaxValue);
	private native static int NCollectionInfoGetItemMinValue(HNObject hInfo, HNObjectByReference phMinValue);
	/**
	 * Unlike the others, takes an index and writes into a caller-owned structure rather than
	 * returning a new handle.
	 */
	private native static int NCollectionInfoGetItemStdValue(HNObject hInfo, int index, NNameValuePairData pValue);
	private native static int NCollectionInfoGetItemStdValueCount(HNObject hInfo, IntByReference pCount);
	private native static int NCollectionInfoGetItemStdValues(HNObject hInfo, PointerByReference phArray, IntByReference pCount);
	private native static int NCollectionInfoGetItemType(HNObject hInfo, HNObjectByReference phItemType);
	private native static int NCollectionInfoGetRemoveAtMethod(HNObject hInfo, HNObjectByReference phRemoveAt);
	private native static int NCollectionInfoGetRemoveCollectionChangedCallbackMethod(HNObject hInfo, HNObjectByReference phCallback);
	private native static int NCollectionInfoGetRemoveCollectionChangedMethod(HNObject hInfo, HNObjectByReference phRemove);
	private native static int NCollectionInfoGetRemoveMethod(HNObject hInfo, HNObjectByReference phRemove);
	private native static int NCollectionInfoGetRemoveRangeMethod(HNObject hInfo, HNObjectByReference phRemoveRange);
	private native static int NCollectionInfoGetSetCapacityMethod(HNObject hInfo, HNObjectByReference phSetCapacity);
	private native static int NCollectionInfoGetSetMethod(HNObject hInfo, HNObjectByReference phSet);
	private native static int NCollectionInfoGetToArrayMethod(HNObject hInfo, HNObjectByReference phToArray);
	/**
	 * Takes no info handle because it describes the NCollectionInfo type itself, not an instance.
	 */
	private native static int NCollectionInfoTypeOf(HNObjectByReference phType);
}
