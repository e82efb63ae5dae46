/*
 * Wraps a native biographic data schema object and exposes its list of elements as a Java
 * collection. A schema comes either from the public constructor, which creates a native object, or
 * from parse and tryParse, which build one from a text buffer and an optional schema URI. Every
 * ElementCollection operation goes through the schema's handle to a static native function,
 * converting between NBiographicDataElement and its NBiographicDataElementData struct. One
 * collection is created per wrapper, with the schema as its owner.
 */
package com.pelnenor.biometrics;

import com.pelnenor.biometrics.jna.NBiographicDataElementData;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NStructureCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/** Represents schema of biographic data of the subject. */
public final class NBiographicDataSchema extends NObject {

	static {
		// Binds every static native method of this class to the biometrics library through JNA
		// direct mapping. Class initialization runs this before any of those methods can be
		// called.
		Native.register(NBiographicDataSchema.class, NBiometrics.NATIVE_LIBRARY);
		// The type map builds wrappers for native handles through this factory with claimHandle false.
		// The public constructor passes true.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NBiographicDataSchemaTypeOf(pType);
			}
		}, NBiographicDataSchema.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NBiographicDataSchema(handle, false);
			}
		}, NBiographicDataElement.class, NDBType.class);
	}

	/**
	 * Elements are stored in the native schema; the overrides below only map each collection
	 * operation onto a native call on the owner's handle.
	 */
	public static final class ElementCollection extends
			NStructureCollection<NBiographicDataElement, NBiographicDataElementData> {

		ElementCollection(NBiographicDataSchema owner) {
			super(NBiographicDataElement.class, NBiographicDataElementData.class, owner);
		}

		/**
		 * This override and the others that throw UnsupportedOperationException cover change
		 * notification, plain add, bulk copy into a caller array, range removal and object
		 * conversion; any call to them fails.
		 */
		@Override
		protected int addCollectionChangedNative(HNObject hThis, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject hThis, NBiographicDataElementData value) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Appends through the native add call, which reports the new element's index through the
		 * IntByReference.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject hThis, NBiographicDataElementData value, IntByReference index) {
			return NBiographicDataSchemaAddElement(hThis, value, index);
		}

		@Override
		protected int clearNative(HNObject hThis) {
			return NBiographicDataSchemaClearElements(hThis);
		}

		@Override
		protected int getAllNative(HNObject hThis, NStructureArray<NBiographicDataElement, NBiographicDataElementData> items,
				int startIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject hThis, PointerByReference items, IntByReference count) {
			return NBiographicDataSchemaGetElements(hThis, items, count);
		}

		@Override
		protected int getCapacityNative(HNObject hThis, IntByReference capacity) {
			return NBiographicDataSchemaGetElementCapacity(hThis, capacity);
		}

		@Override
		protected int getNative(HNObject hThis, int index, NBiographicDataElementData value) {
			return NBiographicDataSchemaGetElement(hThis, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hThis, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject hThis, int index) {
			return NBiographicDataSchemaRemoveElementAt(hThis, index);
		}

		@Override
		protected int removeRangeNative(HNObject hThis, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject hThis, int capacity) {
			return NBiographicDataSchemaSetElementCapacity(hThis, capacity);
		}

		@Override
		protected int setNative(HNObject hThis, int index, NBiographicDataElementData value) {
			return NBiographicDataSchemaSetElement(hThis, index, value);
		}

		@Override
		protected int sizeNative(HNObject hThis, IntByReference count) {
			return NBiographicDataSchemaGetElementCount(hThis, count);
		}

		/**
		 * Insert at a given index maps to the native insert, unlike the two-argument addNative
		 * above, which throws.
		 */
		@Override
		protected int addNative(HNObject hThis, int index, NBiographicDataElementData value) {
			return NBiographicDataSchemaInsertElement(hThis, index, value);
		}

		/**
		 * This flag and supportsAddWithOutIndex both return true, marking the out-pointer bulk
		 * read and the index-returning add as the paths in use.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}
	}

	private final ElementCollection elements;

	public NBiographicDataSchema() {
		this(create(), true);
	}

	/**
	 * claimHandle is true for schemas created by the public constructor and false for wrappers
	 * built by the type map factory; the element collection is created on both paths.
	 */
	private NBiographicDataSchema(HNObject hObject, boolean claimHandle) {
		super(hObject, claimHandle);
		this.elements = new ElementCollection(this);
	}

	private static native int NBiographicDataSchemaAddElement(HNObject hThis, NBiographicDataElementData value,
			IntByReference pResult);

	private static native int NBiographicDataSchemaClearElements(HNObject hThis);

	private static native int NBiographicDataSchemaCreate(HNObjectByReference phObject);

	private static native int NBiographicDataSchemaGetElement(HNObject hThis, int index, NBiographicDataElementData data);

	private static native int NBiographicDataSchemaGetElementCapacity(HNObject hThis, IntByReference pResult);

	private static native int NBiographicDataSchemaGetElementCount(HNObject hThis, IntByReference pCount);

	private static native int NBiographicDataSchemaGetElements(HNObject hThis, PointerByReference elements,
			IntByReference count);

	private static native int NBiographicDataSchemaInsertElement(HNObject hThis, int index, NBiographicDataElementData data);

	private static native int NBiographicDataSchemaParseN(HNString buffer, HNString dbSchemaUri, HNObjectByReference pSchema);

	private static native int NBiographicDataSchemaRemoveElementAt(HNObject hThis, int index);

	private static native int NBiographicDataSchemaSetElement(HNObject hThis, int index, NBiographicDataElementData data);

	private static native int NBiographicDataSchemaSetElementCapacity(HNObject hThis, int elementNumber);

	private static native int NBiographicDataSchemaTryParseN(HNString buffer, HNString dbSchemaUri,
			HNObjectByReference pSchema, BooleanByReference pResult);

	private static native int NBiographicDataSchemaTypeOf(HNObjectByReference pType);

	/**
	 * Asks the native library for a new schema and throws through NResult.check if the status code
	 * reports failure.
	 */
	private static HNObject create() {
		HNObjectByReference value = new HNObjectByReference();
		NResult.check(NBiographicDataSchemaCreate(value));
		return value.getValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rtype = new HNObjectByReference();
		NResult.check(NBiographicDataSchemaTypeOf(rtype));
		HNObject handle = rtype.getValue();
		try {
			// handle is nulled after a successful wrap, so the finally block unrefs it only when
			// fromHandle fails.
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	public static NBiographicDataSchema parse(String buffer) {
		// Delegates with a null schema URI.
		return parse(buffer, null);
	}

	/**
	 * Both strings are wrapped as native strings. The nested finally blocks dispose the URI
	 * wrapper and then the buffer wrapper, whether parsing succeeds or throws. A failing status
	 * from the native parse throws instead of returning.
	 */
	public static NBiographicDataSchema parse(String buffer, String dbSchemaUri) {
		NStringWrapper wrapper = new NStringWrapper(buffer);
		try {
			NStringWrapper uriWrapper = new NStringWrapper(dbSchemaUri);
			try {
				HNObjectByReference rvptr = new HNObjectByReference();
				NResult.check(NBiographicDataSchemaParseN(wrapper.getHandle(), uriWrapper.getHandle(), rvptr));
				HNObject handle = rvptr.getValue();
				try {
					NBiographicDataSchema schema = fromHandle(handle, NBiographicDataSchema.class);
					handle = null;
					return schema;
				} finally {
					unref(handle);
				}
			} finally {
				uriWrapper.dispose();
			}
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Returns null when the native boolean result is false; a failing status code still throws
	 * through NResult.check.
	 */
	public static NBiographicDataSchema tryParse(String buffer, String dbSchemaUri) {
		NStringWrapper wrapper = new NStringWrapper(buffer);
		try {
			NStringWrapper uriWrapper = new NStringWrapper(dbSchemaUri);
			try {
				BooleanByReference pResult = new BooleanByReference();
				HNObjectByReference rvptr = new HNObjectByReference();
				NResult.check(NBiographicDataSchemaTryParseN(wrapper.getHandle(), uriWrapper.getHandle(), rvptr, pResult));
				HNObject handle = rvptr.getValue();
				try {
					// On false the handle stays set, so the finally block unrefs whatever the
					// native call returned before null goes back to the caller.
					if (pResult.getValue()) {
						NBiographicDataSchema schema = fromHandle(handle, NBiographicDataSchema.class);
						handle = null;
						return schema;
					} else
						return null;
				} finally {
					unref(handle);
				}
			} finally {
				uriWrapper.dispose();
			}
		} finally {
			wrapper.dispose();
		}
	}

	/**
	 * Returns the same collection instance on every call, so changes made through it act on this
	 * schema's native elements.
	 */
	public ElementCollection getElements() {
		return elements;
	}
}
