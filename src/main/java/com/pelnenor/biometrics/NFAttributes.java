/*
 * Wraps a native friction-ridge attributes object through JNA. The static block binds the native
 * functions and registers how handles of this type become wrappers. Each getter allocates a
 * by-reference holder, calls the native function with this object's handle, and passes the status
 * to NResult.check. Enum values are mapped back with their get method. Each setter checks enum
 * arguments for null, then sends the enum's int value. Possible positions are reached through a
 * nested collection bound to this object, and the template is returned as a wrapped NFRecord
 * handle.
 */
package com.pelnenor.biometrics;

import android.graphics.Rect;

import com.pelnenor.geometry.jna.NRectData;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NEnumCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class NFAttributes extends NBiometricAttributes {

	static {
		// Binds the private static native methods below to the biometrics library; being in the
		// static initializer, it runs before any of them can be called.
		Native.register(NFAttributes.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the native type lookup and the handle factory for this class;
		// NFrictionRidge.class is passed as the further type argument, the same type getOwner
		// casts its owner to.
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			public int typeOf(HNObjectByReference typePointer) {
				return NFAttributesTypeOf(typePointer);
			}
		}, NFAttributes.class, new FromHandle() {
			
			public NObject fromHandle(HNObject handle) {
				// Handles arriving through the type map are wrapped with claimHandle false, and
				// NObject.fromHandle claims them.
				return new NFAttributes(handle, false);
			}
		}, NFrictionRidge.class);
	}

	/**
	 * Enum collection of NFPosition values backed by the owner's native handle. Add, insert,
	 * clear, get, get-all-out, remove at index, set and size forward to native functions; every
	 * other operation throws UnsupportedOperationException.
	 */
	public static final class PossiblePositionCollection extends NEnumCollection<NFPosition> {

		protected PossiblePositionCollection(NFAttributes owner) {
			super(NFPosition.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, int item) {
			// Inserts at the given index; the item arrives as the NFPosition's int value.
			return NFAttributesInsertPossiblePosition(handle, index, item);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, int item, IntByReference indexReference) {
			// Appends at the end; the native call writes the index the item landed at into
			// indexReference.
			return NFAttributesAddPossiblePosition(handle, item, indexReference);
		}

		/**
		 * This overload, with an index and no item, is not supported.
		 */
		@Override
		protected int addNative(HNObject handle, int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NFAttributesClearPossiblePositions(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NEnumArray<NFPosition> items, int itemsCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference itemsReference, IntByReference itemsCountReference) {
			// The native call hands back a pointer to all positions and their count through the
			// two references, in one call.
			return NFAttributesGetPossiblePositions(handle, itemsReference, itemsCountReference);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacityReference) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, IntByReference item) {
			return NFAttributesGetPossiblePosition(handle, index, item);
		}

		@Override
		protected boolean supportsGetAll() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Only removal by index is native; removal by value throws.
			return NFAttributesRemovePossiblePositionAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, int item, IntByReference indexReference) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int v) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, int item) {
			return NFAttributesSetPossiblePosition(handle, index, item);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference sizeReference) {
			// The collection's size is the native possible-position count.
			return NFAttributesGetPossiblePositionCount(handle, sizeReference);
		}

	}

	private static native int NFAttributesTypeOf(HNObjectByReference typePointer);
	private static native int NFAttributesCreateEx(HNObjectByReference objectReference);
	/**
	 * Unlike NFAttributesCreateEx, this creator takes the impression type and position as int
	 * codes.
	 */
	private static native int NFAttributesCreate(int typeCode, int positionCode, HNObjectByReference typePointer);
	private static native int NFAttributesGetBoundingRect(HNObject attributes, NRectData rectangleReference);
	private static native int NFAttributesGetImageIndex(HNObject attributes, IntByReference imageIndexReference);
	private static native int NFAttributesGetImpressionType(HNObject attributes, IntByReference impressionTypeReference);
	private static native int NFAttributesGetNfiqQuality(HNObject attributes, IntByReference nfiqQualityReference);
	private static native int NFAttributesGetPatternClass(HNObject attributes, IntByReference nfPatternClassReference);
	private static native int NFAttributesGetPatternClassConfidence(HNObject attributes, ByteByReference confidenceReference);
	private static native int NFAttributesGetPosition(HNObject attributes, IntByReference nfPositionReference);
	private static native int NFAttributesGetPossiblePositions(HNObject attributes, PointerByReference possiblePositionsReference, IntByReference possiblePositionCountReference);
	private static native int NFAttributesGetPossiblePositionCount(HNObject attributes, IntByReference possiblePositionCountReference);
	private static native int NFAttributesGetPossiblePosition(HNObject attributes, int index, IntByReference possiblePositionReference);
	private static native int NFAttributesGetRotation(HNObject attributes, FloatByReference rotationReference);
	private static native int NFAttributesGetTemplate(HNObject attributes, HNObjectByReference templateReference);
	private static native int NFAttributesSetBoundingRect(HNObject attributes, NRectData rectangle);
	private static native int NFAttributesSetImageIndex(HNObject attributes, int imageIndexReference);
	private static native int NFAttributesSetImpressionType(HNObject attributes, int impressionType);
	private static native int NFAttributesSetNfiqQuality(HNObject attributes, int nfiqQuality);
	private static native int NFAttributesSetPatternClass(HNObject attributes, int nfPatternClass);
	private static native int NFAttributesSetPatternClassConfidence(HNObject attributes, byte confidence);
	private static native int NFAttributesSetPosition(HNObject attributes, int nfPosition);
	private static native int NFAttributesSetPossiblePosition(HNObject attributes, int index, int possiblePosition);
	private static native int NFAttributesAddPossiblePosition(HNObject attributes, int possiblePosition, IntByReference indexReference);
	private static native int NFAttributesInsertPossiblePosition(HNObject attributes, int index, int possiblePosition);
	private static native int NFAttributesRemovePossiblePositionAt(HNObject attributes, int index);
	private static native int NFAttributesClearPossiblePositions(HNObject attributes);
	private static native int NFAttributesSetRotation(HNObject attributes, float rotation);
	private static native int NFAttributesSetTemplate(HNObject attributes, HNObject template);

	/**
	 * Built in the field initializer with this as owner, so it exists from construction on, and
	 * getPossiblePositions returns this same instance on every call.
	 */
	private final PossiblePositionCollection possiblePositions = new PossiblePositionCollection(this);

	// ============================================================
	// Internal Creation Functions
	// ============================================================

	private static HNObject create() {
		// Creates a native object with default property values; the public constructor then claims
		// the handle.
		HNObjectByReference objReference = new HNObjectByReference();
		NResult.check(NFAttributesCreateEx(objReference));
		return objReference.getValue();
	}

	private static HNObject create(NFImpressionType impressionType, NFPosition position) {
		// Both arguments are checked up front, since getValue() on either would otherwise fail
		// with an unnamed NullPointerException.
		if (impressionType == null) throw new NullPointerException("impressionType");
		if (position == null) throw new NullPointerException("position");
		HNObjectByReference objReference = new HNObjectByReference();
		NResult.check(NFAttributesCreate(impressionType.getValue(), position.getValue(), objReference));
		return objReference.getValue();
	}

	// ============================================================
	// Constructors
	// ============================================================

	/**
	 * Creates a new instance of the {@link NFAttributes} with default property values.
	 */
	public NFAttributes() {
		// claimHandle is true, so this wrapper owns the handle it just created and releases it on
		// dispose.
		this(create(), true);
	}

	public NFAttributes(NFImpressionType impressionType, NFPosition position) {
		this(create(impressionType, position), true);
	}

	/**
	 * Wraps the specified handle.
	 * 
	 * @param handle Handle to a {@link NFAttributes} object.
	 * @param claimHandle Specifies if the wrapper owns the handle, releasing it on dispose.
	 */
	private NFAttributes(HNObject handle, boolean claimHandle) {
		// Ownership handling is left to NBiometricAttributes.
		super(handle, claimHandle);
	}

	// ============================================================
	// Internal functions
	// ============================================================

	/**
	 * Returns {@link NType} of this class.
	 * 
	 * @return {@link NType} of this class.
	 */
	public static NType nativeTypeOf() {
		// Asks the native side for this type's handle and wraps it as an NType. The handle is set
		// to null once wrapped, so unref in finally releases it only if fromHandle throws.
		HNObjectByReference objReference = new HNObjectByReference();
		NResult.check(NFAttributesTypeOf(objReference));
		HNObject handle = objReference.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	// ============================================================
	// Public properties
	// ============================================================

	public Rect getBoundingRect() {
		// NRectData is a JNA structure filled by the native call; it is disposed in finally on
		// success and on failure, after getObject has converted it into an android Rect.
		NRectData bounds = new NRectData();
		try {
			NResult.check(NFAttributesGetBoundingRect(getHandle(), bounds));
			return bounds.getObject();
		} finally {
			bounds.dispose();
		}
	}

	public int getImageIndex() {
		IntByReference imageIndex = new IntByReference();
		NResult.check(NFAttributesGetImageIndex(getHandle(), imageIndex));
		return imageIndex.getValue();
	}

	public NFImpressionType getImpressionType() {
		IntByReference impressionTypeReference = new IntByReference();
		NResult.check(NFAttributesGetImpressionType(getHandle(), impressionTypeReference));
		// Converts the native int code back into the NFImpressionType enum.
		return NFImpressionType.get(impressionTypeReference.getValue());
	}

	public NFIQQuality getNFIQQuality() {
		IntByReference nfiq = new IntByReference();
		NResult.check(NFAttributesGetNfiqQuality(getHandle(), nfiq));
		return NFIQQuality.get(nfiq.getValue());
	}

	@Override
	public NFrictionRidge getOwner() {
		// The owner is expected to be an NFrictionRidge; an owner of any other type makes this
		// cast throw ClassCastException.
		return (NFrictionRidge) super.getOwner();
	}

	public NFPatternClass getPatternClass() {
		IntByReference patternClass = new IntByReference();
		NResult.check(NFAttributesGetPatternClass(getHandle(), patternClass));
		return NFPatternClass.get(patternClass.getValue());
	}

	public byte getPatternClassConfidence() {
		// Java bytes are signed, so a native confidence above 127 comes back negative, e.g. 200 is
		// returned as -56; mask with 0xFF to get 200 back.
		ByteByReference confidence = new ByteByReference();
		NResult.check(NFAttributesGetPatternClassConfidence(getHandle(), confidence));
		return confidence.getValue();
	}

	public NFPosition getPosition() {
		IntByReference nfPosition = new IntByReference();
		NResult.check(NFAttributesGetPosition(getHandle(), nfPosition));
		return NFPosition.get(nfPosition.getValue());
	}

	public final PossiblePositionCollection getPossiblePositions() {
		return possiblePositions;
	}

	public float getRotation() {
		FloatByReference rotation = new FloatByReference();
		NResult.check(NFAttributesGetRotation(getHandle(), rotation));
		return rotation.getValue();
	}

	public NFRecord getTemplate() {
		// Returns a template wrapper that is shared through NObject's registry.
		return getTemplate(true);
	}

	/**
	 * With register true the wrapper is shared through NObject's registry, and getTemplate()
	 * uses true. The handle is cleared after wrapping, so the finally block releases it only when
	 * wrapping throws.
	 */
	public NFRecord getTemplate(boolean register) {
		HNObjectByReference templateReference = new HNObjectByReference();
		NResult.check(NFAttributesGetTemplate(getHandle(), templateReference));
		HNObject handle = templateReference.getValue();
		try {
			NFRecord template = NObject.fromHandle(handle, true, register, NFRecord.class);
			handle = null;
			return template;
		} finally {
			NObject.unref(handle);
		}
	}

	public void setBoundingRect(Rect value) {
		// The temporary structure is disposed in finally even if setObject or the native call
		// throws.
		NRectData bounds = new NRectData();
		try {
			bounds.setObject(value);
			NResult.check(NFAttributesSetBoundingRect(getHandle(), bounds));
		} finally {
			bounds.dispose();
		}
	}

	public void setImageIndex(int value) {
		// No range check is made in Java; the value goes straight to the native call, and its
		// status is checked.
		NResult.check(NFAttributesSetImageIndex(getHandle(), value));
	}

	public void setImpressionType(NFImpressionType value) {
		// Rejecting null here gives a named exception before getValue() is reached.
		if (value == null) throw new NullPointerException("value");
		NResult.check(NFAttributesSetImpressionType(getHandle(), value.getValue()));
	}

	public void setNFIQQuality(NFIQQuality value) {
		if (value == null) throw new NullPointerException("value");
		NResult.check(NFAttributesSetNfiqQuality(getHandle(), value.getValue()));
	}

	public void setPatternClass(NFPatternClass value) {
		if (value == null) throw new NullPointerException("value");
		NResult.check(NFAttributesSetPatternClass(getHandle(), value.getValue()));
	}

	public void setPatternClassConfidence(byte value) {
		// Takes a signed byte, so a confidence of 200 must be passed as (byte) 200.
		NResult.check(NFAttributesSetPatternClassConfidence(getHandle(), value));
	}

	public void setPosition(NFPosition value) {
		if (value == null) throw new NullPointerException("value");
		NResult.check(NFAttributesSetPosition(getHandle(), value.getValue()));
	}

	public void setRotation(float rotation) {
		// The rotation goes to native unchanged, with no unit conversion or bounds check in Java.
		NResult.check(NFAttributesSetRotation(getHandle(), rotation));
	}

	public void setTemplate(NFRecord template) {
		// toHandle turns the NFRecord wrapper into the native handle that the native setter stores
		// on this object.
		NResult.check(NFAttributesSetTemplate(getHandle(), toHandle(template)));
	}
	
}
