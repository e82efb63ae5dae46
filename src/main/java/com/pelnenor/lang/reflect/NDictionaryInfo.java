/*
 * Exposes, through JNA direct-mapped native functions, the reflective description of a
 * dictionary-like type held by the native library: key, value and item types, attribute flags,
 * format strings, minimum and maximum bounds, standard key and value lists, and descriptors for
 * the type's operations. The static initializer binds every native declaration to this class and
 * registers a type-of function and a handle factory with NTypeMap. Each getter follows one
 * sequence: call the native function with this object's handle and an out-reference, pass the int
 * result to NResult.check, then wrap or convert what came back and release the raw handle if
 * wrapping throws. Two nested read-only collections list the standard keys and values as
 * name/value entries, fetched in bulk or by index.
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
import java.util.Map.Entry;

/**
 * Instances are built only through the private constructor, which the factory registered in the
 * static block calls.
 */
public final class NDictionaryInfo extends NObjectPartInfo {

	/**
	 * Read-only view of the value side's standard values as Entry<String, Object> items backed by
	 * NNameValuePairData structures. Only bulk fetch, indexed fetch and size reach native code;
	 * change notification, copying into a supplied array and the object-to-collection transform
	 * all throw UnsupportedOperationException.
	 */
	public static final class ValueStdValueCollection extends NStructureReadOnlyCollection<Entry<String, Object>, NNameValuePairData> {

		ValueStdValueCollection(NDictionaryInfo value) {
			// The raw Class cast is needed because Entry.class is a Class<Entry>, not a
			// Class<Entry<String, Object>>. The owning info object is passed as the collection's
			// owner, while the native callbacks below receive an instance handle.
			super((Class) Entry.class, NNameValuePairData.class, value);
		}

		@Override
		protected int addCollectionChangedNative(HNObject instance, HNCallback callback) {
			// Subscribing to changes is not offered, so a caller that tries to observe this
			// collection fails at once instead of getting a result code.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject instance, NStructureArray<Entry<String, Object>, NNameValuePairData> value, int offset) {
			// Copying into a caller-supplied structure array is not offered; supportsGetAllOut
			// returning true points the base class at getAllOutNative instead.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject instance, PointerByReference valuesRef, IntByReference countRef) {
			// The native side reports both an array pointer and its element count through the two
			// out-references; the result code goes back to the base class unchecked.
			return NDictionaryInfoGetValueStdValues(instance, valuesRef, countRef);
		}

		@Override
		protected int getNative(HNObject instance, int index, NNameValuePairData value) {
			// Fills the supplied structure in place for one index; range handling is left to the
			// native function and the base class that reads the returned code.
			return NDictionaryInfoGetValueStdValue(instance, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject instance, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject instance, IntByReference countRef) {
			// The count is asked of native code on each call, so nothing is cached here.
			return NDictionaryInfoGetValueStdValueCount(instance, countRef);
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Tells the base collection to read all entries through getAllOutNative rather than
			// getAllNative, which would throw.
			return true;
		}

	}

	/**
	 * Same shape as ValueStdValueCollection, but every native call targets the key side's standard
	 * values.
	 */
	public static final class KeyStdValueCollection extends NStructureReadOnlyCollection<Entry<String, Object>, NNameValuePairData> {

		KeyStdValueCollection(NDictionaryInfo value) {
			// Same raw cast and owner hand-off as the value collection's constructor.
			super((Class) Entry.class, NNameValuePairData.class, value);
		}

		@Override
		protected int addCollectionChangedNative(HNObject instance, HNCallback callback) {
			// Throws for the same reason as in the value collection: change subscription is not
			// offered.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject instance, NStructureArray<Entry<String, Object>, NNameValuePairData> value, int offset) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject instance, PointerByReference valuesRef, IntByReference countRef) {
			// Bulk key fetch; pointer and count come back through the out-references.
			return NDictionaryInfoGetKeyStdValues(instance, valuesRef, countRef);
		}

		@Override
		protected int getNative(HNObject instance, int index, NNameValuePairData value) {
			// Fills one key entry at the given index into the supplied structure.
			return NDictionaryInfoGetKeyStdValue(instance, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject instance, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject instance, IntByReference countRef) {
			// Count is read fresh from native code on every call.
			return NDictionaryInfoGetKeyStdValueCount(instance, countRef);
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Selects the bulk-out path, since getAllNative throws.
			return true;
		}

	}

	/**
	 * Field initializers run after the base constructor returns, so the handle is already stored
	 * when these collections capture this. Each getter then returns the same instance every time.
	 */
	private final KeyStdValueCollection keyStdValues = new KeyStdValueCollection(this);
	private final ValueStdValueCollection valueStdValues = new ValueStdValueCollection(this);

	static {
		// Binds every native method of this class to the library named by NCore.NATIVE_LIBRARY;
		// running it in the static initializer guarantees the binding exists before any native
		// call from this class.
		Native.register(NDictionaryInfo.class, NCore.NATIVE_LIBRARY);
		// Registers how to obtain the native type of this class and how to wrap a raw handle of
		// that type as an NDictionaryInfo.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference typeRef) {
				// Delegates to the instance-free native type-of function declared below.
				return NDictionaryInfoTypeOf(typeRef);
			}
		}, NDictionaryInfo.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NDictionaryInfo(handle, false);
			}
		});
	}

	// Wraps an existing native handle.
	private NDictionaryInfo(HNObject handle, boolean claimHandle) {
		// claimHandle decides whether the wrapper owns the handle and releases it on dispose. The
		// registered factory above passes false.
		super(handle, claimHandle);
	}

	/**
	 * Each native declaration returns an int result code; its real output comes back through the
	 * by-reference argument, which the callers read only after NResult.check.
	 */
	private static native int NDictionaryInfoGetAddCollectionChangedCallbackMethod(HNObject instance, HNObjectByReference callbackRef);

	private static native int NDictionaryInfoGetAddCollectionChangedMethod(HNObject instance, HNObjectByReference methodRef);

	private static native int NDictionaryInfoGetAddMethod(HNObject instance, HNObjectByReference addRef);

	private static native int NDictionaryInfoGetAddPairMethod(HNObject instance, HNObjectByReference addRef);

	private static native int NDictionaryInfoGetClearMethod(HNObject instance, HNObjectByReference clearRef);

	private static native int NDictionaryInfoGetContainsMethod(HNObject instance, HNObjectByReference containsRef);

	private static native int NDictionaryInfoGetGetAtMethod(HNObject instance, HNObjectByReference methodRef);

	private static native int NDictionaryInfoGetGetCountMethod(HNObject instance, HNObjectByReference methodRef);

	private static native int NDictionaryInfoGetGetKeyMethod(HNObject instance, HNObjectByReference methodRef);

	private static native int NDictionaryInfoGetGetMethod(HNObject instance, HNObjectByReference getRef);

	private static native int NDictionaryInfoGetGetValueMethod(HNObject instance, HNObjectByReference methodRef);

	/**
	 * Attribute sets arrive as a single int that the getters turn into an EnumSet through
	 * NAttribute.getSet.
	 */
	private static native int NDictionaryInfoGetItemAttributes(HNObject instance, IntByReference attributesRef);

	private static native int NDictionaryInfoGetItemType(HNObject instance, HNObjectByReference itemTypeRef);

	private static native int NDictionaryInfoGetKeyAttributes(HNObject instance, IntByReference attributesRef);

	/**
	 * Returns a native string handle that the caller converts and then frees.
	 */
	private static native int NDictionaryInfoGetKeyFormat(HNObject instance, HNStringByReference keyFormatRef);

	private static native int NDictionaryInfoGetKeyMaxValue(HNObject instance, HNObjectByReference keyMaxValueRef);

	private static native int NDictionaryInfoGetKeyMinValue(HNObject instance, HNObjectByReference minValueRef);

	/**
	 * Unlike the other getters, this one writes into a caller-owned structure instead of returning
	 * a handle.
	 */
	private static native int NDictionaryInfoGetKeyStdValue(HNObject instance, int index, NNameValuePairData stdValueRef);

	private static native int NDictionaryInfoGetKeyStdValueCount(HNObject instance, IntByReference countRef);

	/**
	 * Bulk form: writes an array pointer and an element count.
	 */
	private static native int NDictionaryInfoGetKeyStdValues(HNObject instance, PointerByReference valuesRef, IntByReference countRef);

	private static native int NDictionaryInfoGetKeyType(HNObject instance, HNObjectByReference keyTypeRef);

	private static native int NDictionaryInfoGetRemoveAtMethod(HNObject instance, HNObjectByReference methodRef);

	private static native int NDictionaryInfoGetRemoveCollectionChangedCallbackMethod(HNObject instance, HNObjectByReference callbackRef);

	private static native int NDictionaryInfoGetRemoveCollectionChangedMethod(HNObject instance, HNObjectByReference methodRef);

	private static native int NDictionaryInfoGetRemoveMethod(HNObject instance, HNObjectByReference removeRef);

	private static native int NDictionaryInfoGetSetMethod(HNObject instance, HNObjectByReference setRef);

	private static native int NDictionaryInfoGetToArrayMethod(HNObject instance, HNObjectByReference methodRef);

	private static native int NDictionaryInfoGetToKeyArrayMethod(HNObject instance, HNObjectByReference methodRef);

	private static native int NDictionaryInfoGetToValueArrayMethod(HNObject instance, HNObjectByReference methodRef);

	private static native int NDictionaryInfoGetTryGetMethod(HNObject instance, HNObjectByReference getRef);

	private static native int NDictionaryInfoGetValueAttributes(HNObject instance, IntByReference attributesRef);

	private static native int NDictionaryInfoGetValueFormat(HNObject instance, HNStringByReference valueFormatRef);

	private static native int NDictionaryInfoGetValueMaxValue(HNObject instance, HNObjectByReference maxValueRef);

	private static native int NDictionaryInfoGetValueMinValue(HNObject instance, HNObjectByReference minValueRef);

	private static native int NDictionaryInfoGetValueStdValue(HNObject instance, int index, NNameValuePairData stdValueRef);

	private static native int NDictionaryInfoGetValueStdValueCount(HNObject instance, IntByReference countRef);

	private static native int NDictionaryInfoGetValueStdValues(HNObject instance, PointerByReference valuesRef, IntByReference countRef);

	private static native int NDictionaryInfoGetValueType(HNObject instance, HNObjectByReference valueTypeRef);

	/**
	 * The only declaration without an instance argument, since it describes the class rather than
	 * one object.
	 */
	private static native int NDictionaryInfoTypeOf(HNObjectByReference typeRef);

	/**
	 * Looks up the native NType that describes this class itself; this is the same native function
	 * the static block registers with NTypeMap.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoTypeOf(ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			// Clearing handle once the wrapper exists means the finally block passes the raw
			// handle to unref only when fromHandle threw before this line.
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Method-descriptor getters wrap with the two-argument fromHandle, unlike the NType getters,
	 * which pass two extra flags. Ownership moves to the wrapper once handle is cleared, and
	 * otherwise the finally block releases it.
	 */
	public NMethodInfo getAddCollectionChangedCallbackMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetAddCollectionChangedCallbackMethod(getHandle(), ref);
		// The result code is checked before the out-reference is read.
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getAddCollectionChangedMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetAddCollectionChangedMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same fetch, check and wrap sequence as the other method-descriptor getters.
	 */
	public NMethodInfo getAddMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetAddMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getAddPairMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetAddPairMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getClearMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetClearMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getContainsMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetContainsMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same sequence; the descriptor comes from the GetAt native function.
	 */
	public NMethodInfo getGetAtMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetGetAtMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getGetCountMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetGetCountMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getGetKeyMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetGetKeyMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same sequence; note it is distinct from getGetValueMethod and getGetKeyMethod, each backed
	 * by its own native function.
	 */
	public NMethodInfo getGetMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetGetMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getGetValueMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetGetValueMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * The native call yields an int of attribute flags; NAttribute.getSet turns it into an
	 * EnumSet.
	 */
	public EnumSet<NAttribute> getItemAttributes() {
		IntByReference ref = new IntByReference();
		int result = NDictionaryInfoGetItemAttributes(getHandle(), ref);
		NResult.check(result);
		return NAttribute.getSet(ref.getValue());
	}

	/**
	 * Wraps the returned handle with the same flag pair used by nativeTypeOf, getKeyType and
	 * getValueType.
	 */
	public NType getItemType() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetItemType(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same int-to-EnumSet conversion as getItemAttributes, for the key side.
	 */
	public EnumSet<NAttribute> getKeyAttributes() {
		IntByReference ref = new IntByReference();
		int result = NDictionaryInfoGetKeyAttributes(getHandle(), ref);
		NResult.check(result);
		return NAttribute.getSet(ref.getValue());
	}

	/**
	 * The native string handle is converted to a Java String, and the finally block frees it
	 * whether or not conversion throws.
	 */
	public String getKeyFormat() {
		HNStringByReference ref = new HNStringByReference();
		int result = NDictionaryInfoGetKeyFormat(getHandle(), ref);
		NResult.check(result);
		HNString handle = ref.getValue();
		try {
			return NTypes.toString(handle);
		} finally {
			NTypes.free(handle);
		}
	}

	/**
	 * Two levels of cleanup: the raw handle is wrapped as an NValue, the NValue is turned into a
	 * plain Java object, and the inner finally disposes the NValue, so the returned object is what
	 * outlives the call. The outer finally unrefs the raw handle only if wrapping threw before
	 * handle was cleared.
	 */
	public Object getKeyMaxValue() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetKeyMaxValue(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NValue value = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(value);
			} finally {
				// The null guard covers a wrapper that came back null, so dispose is never called
				// on a missing value.
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same two-level cleanup as getKeyMaxValue, for the lower key bound.
	 */
	public Object getKeyMinValue() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetKeyMinValue(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NValue value = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Returns the collection built with this object; its contents are read from native code on
	 * access, not copied here.
	 */
	public KeyStdValueCollection getKeyStdValues() {
		return keyStdValues;
	}

	/**
	 * Same wrapping and ownership hand-off as getItemType, for the key type.
	 */
	public NType getKeyType() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetKeyType(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same descriptor sequence, backed by the RemoveAt native function.
	 */
	public NMethodInfo getRemoveAtMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetRemoveAtMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getRemoveCollectionChangedCallbackMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetRemoveCollectionChangedCallbackMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getRemoveCollectionChangedMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetRemoveCollectionChangedMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same descriptor sequence, backed by the Remove native function.
	 */
	public NMethodInfo getRemoveMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetRemoveMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same descriptor sequence, backed by the Set native function.
	 */
	public NMethodInfo getSetMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetSetMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same descriptor sequence; ToKeyArray and ToValueArray below have their own native functions.
	 */
	public NMethodInfo getToArrayMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetToArrayMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getToKeyArrayMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetToKeyArrayMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	public NMethodInfo getToValueArrayMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetToValueArrayMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same descriptor sequence, backed by the TryGet native function.
	 */
	public NMethodInfo getTryGetMethod() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetTryGetMethod(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NMethodInfo value = NObject.fromHandle(handle, NMethodInfo.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Value-side attribute flags, converted the same way as the key and item flags.
	 */
	public EnumSet<NAttribute> getValueAttributes() {
		IntByReference ref = new IntByReference();
		int result = NDictionaryInfoGetValueAttributes(getHandle(), ref);
		NResult.check(result);
		return NAttribute.getSet(ref.getValue());
	}

	/**
	 * Same convert-then-free handling as getKeyFormat, for the value format.
	 */
	public String getValueFormat() {
		HNStringByReference ref = new HNStringByReference();
		int result = NDictionaryInfoGetValueFormat(getHandle(), ref);
		NResult.check(result);
		HNString handle = ref.getValue();
		try {
			return NTypes.toString(handle);
		} finally {
			NTypes.free(handle);
		}
	}

	/**
	 * Same two-level cleanup as getKeyMaxValue, for the upper value bound.
	 */
	public Object getValueMaxValue() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetValueMaxValue(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NValue value = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Same two-level cleanup, for the lower value bound.
	 */
	public Object getValueMinValue() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetValueMinValue(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NValue value = NObject.fromHandle(handle, NValue.class);
			handle = null;
			try {
				return NValue.toObject(value);
			} finally {
				if (value != null) {
					value.dispose();
				}
			}
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * Returns the value collection built with this object; like the key collection, it reads
	 * native data on access.
	 */
	public ValueStdValueCollection getValueStdValues() {
		return valueStdValues;
	}

	/**
	 * Same wrapping and ownership hand-off as getKeyType, for the value type.
	 */
	public NType getValueType() {
		HNObjectByReference ref = new HNObjectByReference();
		int result = NDictionaryInfoGetValueType(getHandle(), ref);
		NResult.check(result);
		HNObject handle = ref.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

}
