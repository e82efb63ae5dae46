package com.pelnenor.biometrics;

import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NEnumCollection;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Represents a friction ridge (finger, palm, toe or foot) biometric.
 */
public class NFrictionRidge extends NBiometric {

	/**
	 * Read-only view of the attribute objects held by the native friction ridge. Count, single
	 * items and the whole list are read through native calls rather than kept here, and
	 * collection-changed notifications are supported.
	 */
	public final static class ObjectCollection extends NObjectReadOnlyCollection<NFAttributes> {

		protected ObjectCollection(NFrictionRidge frictionRidge) {
			super(NFAttributes.class, frictionRidge);
		}

		/**
		 * Maps a friction ridge back to its collection. It returns the single instance held in the
		 * objects field, not a new one.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {

			@Override
			public Object transform(NObject parent) {
				NFrictionRidge frictionRidge = (NFrictionRidge)parent;
				return frictionRidge.getObjects();
			}
		}

		@Override
		protected int addCollectionChangedNative(HNObject data, HNCallback callback) {
			return NFrictionRidgeAddObjectsCollectionChanged(data, callback);
		}

		@Override
		protected int getAllNative(HNObject pItems, NObjectArray<NFAttributes> items,
				int offset) {
			// Filling a caller-supplied array is not provided. Bulk reads use getAllOutNative
			// instead, where the native side returns both the array and its count.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			return NFrictionRidgeGetObjects(handle, items, count);
		}

		@Override
		protected int getNative(HNObject pItems, int index, HNObjectByReference pItem) {
			return NFrictionRidgeGetObject(pItems, index, pItem);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject data, HNCallback callback) {
			return NFrictionRidgeRemoveObjectsCollectionChanged(data, callback);
		}

		@Override
		protected int sizeNative(HNObject modalities, IntByReference pArrayCount) {
			return NFrictionRidgeGetObjectCount(modalities, pArrayCount);
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Editable list of NFPosition candidates, stored on the native object as their integer values.
	 * Indexed insert, append, set, get, indexed remove and clear are provided. Capacity, range or
	 * by-value removal and change notifications throw UnsupportedOperationException.
	 */
	public final static class PossiblePositionCollection extends NEnumCollection<NFPosition> {

		protected PossiblePositionCollection(NFrictionRidge frictionRidge) {
			super(NFPosition.class, frictionRidge);
		}

		@Override
		protected int addCollectionChangedNative(HNObject data,
				HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject data, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject data, int capacity, int value) {
			// The argument named capacity is passed to the native insert as the index at which
			// value is placed.
			return NFrictionRidgeInsertPossiblePosition(data, capacity, value);
		}

		@Override
		protected int addWithOutIndexNative(HNObject data, int value,
				IntByReference pIndex) {
			// Appends value. The native side reports the index it was stored at through pIndex.
			return NFrictionRidgeAddPossiblePosition(data, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject data) {
			return NFrictionRidgeClearPossiblePositions(data);
		}

		@Override
		protected int getAllNative(HNObject data, NEnumArray<NFPosition> array,
				int size) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject data, PointerByReference array,
				IntByReference pSize) {
			return NFrictionRidgeGetPossiblePositions(data, array, pSize);
		}

		@Override
		protected int getCapacityNative(HNObject data, IntByReference pCapacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject data, int index, IntByReference pValue) {
			return NFrictionRidgeGetPossiblePosition(data, index, pValue);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject data,
				HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject data, int index) {
			return NFrictionRidgeRemovePossiblePositionAt(data, index);
		}

		@Override
		protected int removeRangeNative(HNObject data, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject data, int value,
				IntByReference pRemovedCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject data, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject data, int index, int value) {
			return NFrictionRidgeSetPossiblePosition(data, index, value);
		}

		@Override
		protected int sizeNative(HNObject data, IntByReference pSize) {
			return NFrictionRidgeGetPossiblePositionCount(data, pSize);
		}

		@Override
		protected boolean supportsGetAll() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}
	}

	/**
	 * Both collections are created once per instance and bound to it, so their getters return the
	 * same object on every call.
	 */
	private final ObjectCollection objects = new ObjectCollection(this);

	private final PossiblePositionCollection possiblePositions = new PossiblePositionCollection(this);

	protected NFrictionRidge(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NFrictionRidgeAddObjectsCollectionChanged(HNObject frictionRdige, HNCallback callback);

	private static native int NFrictionRidgeAddPossiblePosition(HNObject frictionRdige, int value,
			IntByReference pIndex);

	private static native int NFrictionRidgeClearPossiblePositions(HNObject frictionRdige);

	private static native int NFrictionRidgeFromImageAndTemplate(HNObject image, HNObject record,
			HNObjectByReference pFrictionRidge);

	private static native int NFrictionRidgeFromPosition(int position, HNObjectByReference pFrictionRidge);

	private static native int NFrictionRidgeGetBinarizedImage(HNObject frictionRdige, HNObjectByReference pImage);

	private static native int NFrictionRidgeGetImage(HNObject frictionRdige, HNObjectByReference pImage);

	private static native int NFrictionRidgeGetImpressionType(HNObject frictionRdige, IntByReference pImpressionType);

	private static native int NFrictionRidgeGetObject(HNObject frictionRdige, int index, HNObjectByReference pObject);

	private static native int NFrictionRidgeGetObjectCount(HNObject frictionRdige, IntByReference pCount);

	private static native int NFrictionRidgeGetObjects(HNObject frictionRdige, PointerByReference pObjects,
			IntByReference pCount);

	private static native int NFrictionRidgeGetPosition(HNObject frictionRdige, IntByReference pPosition);

	private static native int NFrictionRidgeGetPossiblePosition(HNObject frictionRdige, int index,
			IntByReference pPossiblePosition);

	private static native int NFrictionRidgeGetPossiblePositionCount(HNObject frictionRdige, IntByReference pCount);

	private static native int NFrictionRidgeGetPossiblePositions(HNObject frictionRdige,
			PointerByReference pPossiblePositions, IntByReference pCount);

	private static native int NFrictionRidgeGetRidgeSkeletonImage(HNObject frictionRdige, HNObjectByReference pImage);

	private static native int NFrictionRidgeInsertPossiblePosition(HNObject frictionRdige, int index, int value);

	private static native int NFrictionRidgeRemoveObjectsCollectionChanged(HNObject frictionRdige, HNCallback callback);

	private static native int NFrictionRidgeRemovePossiblePositionAt(HNObject frictionRdige, int index);

	private static native int NFrictionRidgeSetBinarizedImage(HNObject frictionRdige, HNObject image);

	private static native int NFrictionRidgeSetImage(HNObject frictionRdige, HNObject image);

	private static native int NFrictionRidgeSetImpressionType(HNObject frictionRdige, int impressionType);

	private static native int NFrictionRidgeSetPosition(HNObject frictionRdige, int position);

	private static native int NFrictionRidgeSetPossiblePosition(HNObject frictionRdige, int index, int value);

	private static native int NFrictionRidgeSetRidgeSkeletonImage(HNObject frictionRdige, HNObject image);

	private static native int NFrictionRidgeTypeOf(HNObjectByReference objectType);

	static {
		// Native methods must be bound before the type-map registration below, because its typeOf
		// calls NFrictionRidgeTypeOf.
		Native.register(NFrictionRidge.class, NBiometrics.NATIVE_LIBRARY);

		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pNewType) {
				return NFrictionRidgeTypeOf(pNewType);
			}
		}, NFrictionRidge.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Passes false for claimHandle; NObject.fromHandle, which calls this, then
				// claims the handle.
				return new NFrictionRidge(handle, false);
			}
		}, NFinger.class, NPalm.class, NToe.class, NFoot.class, NImage.class, NFAttributes.class,
				NFRecord.class);
	}

	/**
	 * Creates friction ridge from fingerprint image and template for this image.
	 *
	 * @param image Fingerprint image.
	 * @param fingerprintTemplate Fingerprint template.
	 * @return Friction ridge object.
	 */
	public static NFrictionRidge fromImageAndTemplate(NImage image, NFRecord fingerprintTemplate) {
		HNObjectByReference pFrictionRidge = new HNObjectByReference();
		HNObject handle = NObject.toHandle(image);
		HNObject tempHandle = NObject.toHandle(fingerprintTemplate);
		NResult.check(NFrictionRidgeFromImageAndTemplate(handle, tempHandle, pFrictionRidge));
		// From here on, handle holds the new object's reference. The handle taken from image is
		// never released by this method.
		handle = pFrictionRidge.getValue();
		try {
			NFrictionRidge frictionRidge = fromHandle(handle, NFrictionRidge.class);
			// The handle is released only if wrapping it fails.
			handle = null;
			return frictionRidge;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Creates <code>NFrictionRidge</code> object for specified finger/palm/foot/toe position.
	 *
	 * @param position Position for imprint. Must not be null.
	 * @return Friction ridge object.
	 */
	public static NFrictionRidge fromPosition(NFPosition position) {
		if (position == null) {
			throw new NullPointerException("position");
		}
		HNObjectByReference pFrictionRidge = new HNObjectByReference();
		// The enum is sent as its integer value, and the native call fills pFrictionRidge with a
		// new reference.
		NResult.check(NFrictionRidgeFromPosition(position.getValue(), pFrictionRidge));
		HNObject handle = pFrictionRidge.getValue();
		try {
			NFrictionRidge frictionRidge = fromHandle(handle, NFrictionRidge.class);
			// The wrapper now owns the reference, and clearing the local keeps the finally block
			// from releasing it. If fromHandle throws, handle is still set and the reference is
			// released.
			handle = null;
			return frictionRidge;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Retrieves new type for the NFrictionRidge class.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(NFrictionRidgeTypeOf(pType));
		HNObject handle = pType.getValue();
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets binary image for this friction ridge.
	 *
	 * @param borrowed Shows whether to return a borrowed object.
	 * @return Binary image.
	 */
	public NImage getBinarizedImage(boolean borrowed) {
		HNObjectByReference pImage = new HNObjectByReference();
		NResult.check(NFrictionRidgeGetBinarizedImage(getHandle(), pImage));
		HNObject handle = pImage.getValue();
		try {
			// borrowed is passed through unchanged. If wrapping fails, the reference is released
			// as in the factory methods.
			NImage image = fromHandle(handle, true, borrowed, NImage.class);
			handle = null;
			return image;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets binary image for this friction ridge.
	 *
	 * @return Binary image.
	 */
	public NImage getBinarizedImage() {
		// The no-argument getters always request a borrowed image.
		return getBinarizedImage(true);
	}

	/**
	 * Gets grayscale image for this region.
	 *
	 * @param borrowed Shows whether to return a borrowed object.
	 * @return Grayscale image.
	 */
	public NImage getImage(boolean borrowed) {
		HNObjectByReference pImage = new HNObjectByReference();
		NResult.check(NFrictionRidgeGetImage(getHandle(), pImage));
		HNObject handle = pImage.getValue();
		try {
			NImage image = fromHandle(handle, true, borrowed, NImage.class);
			handle = null;
			return image;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets grayscale image for this region.
	 *
	 * @return Grayscale image.
	 */
	public NImage getImage() {
		return getImage(true);
	}

	/**
	 * Gets the value that specifies how the represented fingerprint has been scanned from person's
	 * body.
	 *
	 * @return The value that specifies how the represented fingerprint has been scanned from
	 * person's body.
	 */
	public final NFImpressionType getImpressionType() {
		IntByReference value = new IntByReference();
		NResult.check(NFrictionRidgeGetImpressionType(getHandle(), value));
		// Maps the native integer back to its NFImpressionType member.
		return NFImpressionType.get(value.getValue());
	}

	/**
	 * Gets the collection of fingerprint attributes.
	 *
	 * @return The collection of fingerprint attributes.
	 */
	public ObjectCollection getObjects() {
		return objects;
	}

	/**
	 * Gets fingerprint position.
	 *
	 * @return The fingerprint position.
	 */
	public final NFPosition getPosition() {
		IntByReference value = new IntByReference();
		NResult.check(NFrictionRidgeGetPosition(getHandle(), value));
		return NFPosition.get(value.getValue());
	}

	/**
	 * Gets known possible finger position candidates for unknown fingerprint.
	 *
	 * @return The collection of possible finger positions.
	 */
	public final PossiblePositionCollection getPossiblePositions() {
		return possiblePositions;
	}

	/**
	 * Gets ridge skeleton image.
	 *
	 * @param borrowed Shows whether to return a borrowed object.
	 * @return Ridge skeleton image.
	 */
	public NImage getRidgeSkeletonImage(boolean borrowed) {
		HNObjectByReference pImage = new HNObjectByReference();
		NResult.check(NFrictionRidgeGetRidgeSkeletonImage(getHandle(), pImage));
		HNObject handle = pImage.getValue();
		try {
			NImage image = fromHandle(handle, true, borrowed, NImage.class);
			handle = null;
			return image;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Gets ridge skeleton image.
	 *
	 * @return Ridge skeleton image.
	 */
	public NImage getRidgeSkeletonImage() {
		return getRidgeSkeletonImage(true);
	}

	/**
	 * Sets binarized fingerprint image.
	 *
	 * @param value Binary image.
	 */
	public void setBinarizedImage(NImage value) {
		HNObject handle = NObject.toHandle(value);
		NResult.check(NFrictionRidgeSetBinarizedImage(getHandle(), handle));
	}

	/**
	 * Sets grayscale image of fingerprint.
	 *
	 * @param value Fingerprint gray-scale image. May be null.
	 */
	public final void setImage(NImage value) {
		// A null image is sent as HNObject.NULL instead of being dereferenced, so null is accepted
		// here.
		HNObject handle = value == null ? HNObject.NULL : value.getHandle();
		NResult.check(NFrictionRidgeSetImage(getHandle(), handle));
	}

	/**
	 * Sets the value that specifies how the represented fingerprint has been scanned from person
	 * body.
	 *
	 * @param value The value that specifies how the represented fingerprint has been scanned from
	 * person body.
	 */
	public final void setImpressionType(NFImpressionType value) {
		// Null is rejected before getValue is called, and the message names the parameter.
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NFrictionRidgeSetImpressionType(getHandle(), value.getValue()));
	}

	/**
	 * Sets fingerprint position.
	 *
	 * @param value Fingerprint position. Must not be null.
	 */
	public final void setPosition(NFPosition value) {
		// Same null check as setImpressionType. The position is sent as its integer value.
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(NFrictionRidgeSetPosition(getHandle(), value.getValue()));
	}

	/**
	 * Sets ridge skeleton image of fingerprint.
	 *
	 * @param value Ridge skeleton image object.
	 */
	public void setRidgeSkeletonImage(NImage value) {
		HNObject handle = NObject.toHandle(value);
		NResult.check(NFrictionRidgeSetRidgeSkeletonImage(getHandle(), handle));
	}

}
