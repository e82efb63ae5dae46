/*
 * Java wrapper over a native reflection object that describes an array-like collection. Its static
 * natives are bound by JNA and return integer status codes, which are checked through
 * `NResult.check`. Each getter follows the same path: allocate an out-reference, call the native,
 * check the code, wrap the returned handle, then release the handle only if wrapping fails.
 * Standard item values are exposed through a nested read-only collection that reads them through
 * count, by-index and bulk natives.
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

public final class NArrayCollectionInfo extends NObjectPartInfo {

	static {
		// Binds every static native method declared below to the core native library. It runs when
		// the class loads, before any of those methods can be called.
		Native.register(NArrayCollectionInfo.class, NCore.NATIVE_LIBRARY);

		// Maps the native type of this info object to this Java class, so that `NObject` can build
		// an `NArrayCollectionInfo` (with `claimHandle` false) for a matching handle.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference phType) {
				return NArrayCollectionInfoTypeOf(phType);
			}

		}, NArrayCollectionInfo.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new NArrayCollectionInfo(handle, false);
			}
		});
	}

	/**
	 * Created once per instance with this object as its parent, so every call to
	 * `getItemStdValues` returns the same collection.
	 */
	private final ItemStdValueCollection itemStdValues;

	private NArrayCollectionInfo(HNObject handle, boolean claimHandle) {
		// Handle ownership is decided by `claimHandle` and handled by the superclass. The factory
		// registered above passes false.
		super(handle, claimHandle);
		itemStdValues = new ItemStdValueCollection(this);
	}

	/**
	 * The method-info getters below all share one shape: the handle of the info object goes in, a
	 * method-info handle comes out, and the return value is a status code.
	 */
	private static native int NArrayCollectionInfoGetAddMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetAddRangeMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetBaseCollection(HNObject hInfo, HNObjectByReference phInfo);

	private static native int NArrayCollectionInfoGetClearMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetGetCountMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetGetMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetIndexOfMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetInsertMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetInsertRangeMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	/**
	 * Writes the item attribute bits as a single int, which `getItemAttributes` turns into an enum
	 * set.
	 */
	private static native int NArrayCollectionInfoGetItemAttributes(HNObject hInfo, IntByReference pValue);

	private static native int NArrayCollectionInfoGetItemFormat(HNObject hInfo, HNStringByReference phValue);

	private static native int NArrayCollectionInfoGetItemMaxValue(HNObject hInfo, HNObjectByReference phValue);

	private static native int NArrayCollectionInfoGetItemMinValue(HNObject hInfo, HNObjectByReference phValue);

	/**
	 * Fills the caller-supplied name/value structure for one index. It is used by the nested
	 * collection's `getNative`.
	 */
	private static native int NArrayCollectionInfoGetItemStdValue(HNObject hInfo, int index, NNameValuePairData value);

	private static native int NArrayCollectionInfoGetItemStdValueCount(HNObject hInfo, IntByReference pValue);

	/**
	 * Returns the whole array of standard values and its length through two out-parameters in one
	 * call.
	 */
	private static native int NArrayCollectionInfoGetItemStdValues(HNObject hInfo, PointerByReference ppValue,
			IntByReference pValueCount);

	private static native int NArrayCollectionInfoGetItemType(HNObject hInfo, HNObjectByReference phType);

	private static native int NArrayCollectionInfoGetRemoveAtMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetRemoveMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetRemoveRangeMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetSetMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoGetToArrayMethod(HNObject hInfo, HNObjectByReference phMethodInfo);

	private static native int NArrayCollectionInfoTypeOf(HNObjectByReference phType);

	/**
	 * Uses the four-argument `fromHandle` with both flags true, as `getItemType` does. After a
	 * successful wrap the local is set to null, so the finally block passes null rather than a
	 * handle the wrapper now holds. If `fromHandle` throws, the original handle reaches `unref`.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoTypeOf(phType));
		HNObject handle = phType.getValue();
		try {
			NType nativeType = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return nativeType;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same check, wrap and release pattern as `nativeTypeOf`, but with the two-argument
	 * `fromHandle`. The method-info getters below repeat it unchanged.
	 */
	public NMethodInfo getAddMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetAddMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getAddRangeMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetAddRangeMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Identical in shape to the method getters, except that the handle is wrapped as an
	 * `NCollectionInfo`.
	 */
	public NCollectionInfo getBaseCollection() {
		HNObjectByReference phInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetBaseCollection(getHandle(), phInfo));
		HNObject handle = phInfo.getValue();
		try {
			NCollectionInfo result = NObject.fromHandle(handle, NCollectionInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getClearMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetClearMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getGetCountMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetGetCountMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getGetMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetGetMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getIndexOfMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetIndexOfMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getInsertMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetInsertMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getInsertRangeMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetInsertRangeMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * The native int of attribute bits is decoded into an `EnumSet` by `NAttribute.getSet`.
	 */
	public EnumSet<NAttribute> getItemAttributes() {
		IntByReference pValue = new IntByReference();
		NResult.check(NArrayCollectionInfoGetItemAttributes(getHandle(), pValue));
		return NAttribute.getSet(pValue.getValue());
	}

	/**
	 * The native string handle is freed in the finally block, whether or not the conversion to a
	 * Java String succeeds.
	 */
	public String getItemFormat() {
		HNStringByReference phValue = new HNStringByReference();
		NResult.check(NArrayCollectionInfoGetItemFormat(getHandle(), phValue));
		HNString value = phValue.getValue();
		try {
			return NTypes.toString(value);
		} finally {
			NTypes.free(value);
		}
	}

	/**
	 * Two levels of cleanup. The outer finally releases the raw handle if wrapping fails. The
	 * inner finally disposes the `NValue` wrapper once it has been converted with
	 * `NValue.toObject`, so the caller receives only the plain Java object. The null check skips
	 * `dispose` when there is no wrapper.
	 */
	public Object getItemMaxValue() {
		HNObjectByReference phValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetItemMaxValue(getHandle(), phValue));
		HNObject handle = phValue.getValue();
		try {
			NValue result = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(result);
			} finally {
				if (result != null) {
					result.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Mirrors `getItemMaxValue` and uses the same two-level cleanup.
	 */
	public Object getItemMinValue() {
		HNObjectByReference phValue = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetItemMinValue(getHandle(), phValue));
		HNObject handle = phValue.getValue();
		try {
			NValue result = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(result);
			} finally {
				if (result != null) {
					result.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Returns the shared collection built in the constructor, not a new one per call.
	 */
	public ItemStdValueCollection getItemStdValues() {
		return itemStdValues;
	}

	/**
	 * Wrapped with the same flag arguments as `nativeTypeOf`, unlike the two-argument form used
	 * for method infos.
	 */
	public NType getItemType() {
		HNObjectByReference phType = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetItemType(getHandle(), phType));
		HNObject handle = phType.getValue();
		try {
			NType result = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getRemoveAtMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetRemoveAtMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getRemoveMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetRemoveMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getRemoveRangeMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetRemoveRangeMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getSetMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetSetMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getToArrayMethod() {
		HNObjectByReference phMethodInfo = new HNObjectByReference();
		NResult.check(NArrayCollectionInfoGetToArrayMethod(getHandle(), phMethodInfo));
		HNObject handle = phMethodInfo.getValue();
		try {
			NMethodInfo result = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return result;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Read-only view of the item standard values as name/value entries. Only size, single-item
	 * reads and the bulk out-read are wired to natives. Change notification, bulk read into a
	 * caller array and the object-to-collection transform all throw
	 * `UnsupportedOperationException`.
	 */
	public static final class ItemStdValueCollection extends
			NStructureReadOnlyCollection<Map.Entry<String, Object>, NNameValuePairData> {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ItemStdValueCollection(NArrayCollectionInfo parentObject) {
			// `Map.Entry.class` cannot carry type arguments, so it is cast through the raw `Class`
			// to the parameterized type. This is why the warnings are suppressed.
			super((Class<Map.Entry<String, Object>>) (Class) Map.Entry.class, NNameValuePairData.class, parentObject);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback pfCollectionChanged) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(
				HNObject hObject, NStructureArray<Map.Entry<String, Object>, NNameValuePairData> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject hObject, PointerByReference pValues,
				IntByReference pCount) {
			// The bulk read goes through the native that allocates the array and reports its
			// count.
			return NArrayCollectionInfoGetItemStdValues(hObject, pValues, pCount);
		}

		@Override
		protected int getNative(HNObject hObject, int index, NNameValuePairData value) {
			// Reads the entry at `index` into the supplied `NNameValuePairData` structure.
			return NArrayCollectionInfoGetItemStdValue(hObject, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// There is no conversion from objects into this collection because it is read-only.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback pfCollectionChanged) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject hObject, IntByReference pSize) {
			// Size comes from the native count of standard values.
			return NArrayCollectionInfoGetItemStdValueCount(hObject, pSize);
		}

		@Override
		protected boolean supportsGetAllOut() {
			// True here, which matches `getAllOutNative` being the bulk read that is implemented
			// while `getAllNative` throws.
			return true;
		}
	}

}
