package com.pelnenor.biometrics;

import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Represents face object: a source image and the objects (attributes) detected on it.
 */
public final class NFace extends NBiometric {

	/**
	 * Read-only view of the detected objects. The count, the items and the change notifications
	 * are all read from the native face through the calls below.
	 */
	public static final class ObjectCollection extends NObjectReadOnlyCollection<NLAttributes> {

		protected ObjectCollection(NFace parent) {
			super(NLAttributes.class, parent);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference sizeReference) {
			return NFaceGetObjectCount(handle, sizeReference);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference itemReference) {
			return NFaceGetObject(handle, index, itemReference);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			return NFaceAddObjectsCollectionChanged(handle, callback);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			return NFaceRemoveObjectsCollectionChanged(handle, callback);
		}

		/**
		 * Only the out-style bulk read is provided, which matches supportsGetAllOut returning
		 * true. This variant always throws.
		 */
		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NLAttributes> outHandle, int itemCount) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The native side fills in both the item array and its count in one call.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference itemCount) {
			return NFaceGetObjects(handle, items, itemCount);
		}

		/**
		 * Maps an NFace to its object collection, so the collection can be reached from the owning
		 * object.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {

			@Override
			public Object transform(NObject nObject) {
				return ((NFace) nObject).getObjects();
			}
		}
	}

	public NFace() {
		this(create(), true);
	}

	/**
	 * Wraps an existing handle. The public constructor passes a freshly created one, and the
	 * type-map factory passes ref false.
	 */
	private NFace(HNObject handle, boolean ref) {
		super(handle, ref);
	}

	/**
	 * Field initializers run after the superclass constructor returns, so this is still null while
	 * NBiometric's constructor executes.
	 */
	private final ObjectCollection objects = new ObjectCollection(this);

	private static native int NFaceCreate(HNObjectByReference pFace);

	private static native int NFaceFromImageAndAttributes(HNObject image, HNObject objects, HNObjectByReference pFace);

	private static native int NFaceGetImage(HNObject face, HNObjectByReference pImage);

	private static native int NFaceSetImage(HNObject face, HNObject image);

	private static native int NFaceGetObject(HNObject handle, int index, HNObjectByReference pNLAttributes);

	private static native int NFaceGetObjectCount(HNObject handle, IntByReference pCount);

	private static native int NFaceGetObjects(HNObject handle, PointerByReference pNLAttributes, IntByReference pCount);

	private static native int NFaceAddObjectsCollectionChanged(HNObject handle, HNCallback callback);

	private static native int NFaceRemoveObjectsCollectionChanged(HNObject handle, HNCallback callback);

	private static native int NFaceTypeOf(HNObjectByReference ppType);

	/**
	 * The result is checked before the handle is read, so a failed create throws instead of
	 * wrapping an unset handle.
	 */
	private static HNObject create() {
		final HNObjectByReference pFace = new HNObjectByReference();
		final int result = NFaceCreate(pFace);
		NResult.check(result);
		return pFace.getValue();
	}

	static {
		// Binds the native methods to the biometrics library inside the static initializer, so
		// this runs before any of them can be called.
		Native.register(NFace.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the native type together with a factory, so handles of this type can be
		// wrapped as NFace.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pType) {
				return NFaceTypeOf(pType);
			}
		}, NFace.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NFace(handle, false);
			}
		}, NImage.class, NLAttributes.class, NLTemplate.class);
	}

	/**
	 * Creates {@link NFace} and initializes it from {@link NImage image} and {@link NLAttributes} objects.
	 * @param image Source image.
	 * @param objects Detected objects.
	 * @return {@link NFace} object.
	 */
	public static NFace fromImageAndAttributes(NImage image, NLAttributes objects) {
		final HNObjectByReference pFace = new HNObjectByReference();
		final int result = NFaceFromImageAndAttributes(toHandle(image), toHandle(objects), pFace);
		NResult.check(result);
		HNObject hFace = pFace.getValue();
		// If fromHandle throws, hFace is still non-null and the finally block releases it, so the
		// native reference is not leaked.
		try {
			NFace face = fromHandle(hFace, NFace.class);
			// ownership passed to the wrapper, nothing to release
			hFace = null;
			return face;
		} finally {
			unref(hFace);
		}
	}

	// ===============================================================
	// Public API
	// ===============================================================

	/**
	 * Gets native type of NFace.
	 * @return Native type of NFace.
	 */
	public static NType nativeTypeOf() {
		final HNObjectByReference pType = new HNObjectByReference();
		final int result = NFaceTypeOf(pType);
		NResult.check(result);
		HNObject hType = pType.getValue();
		// Same pattern: the type handle is released only if wrapping fails.
		try {
			NType type = fromHandle(hType, true, true, NType.class);
			hType = null;
			return type;
		} finally {
			unref(hType);
		}
	}

	/**
	 * Returns image from which attributes are detected.
	 * @return Image from which attributes are detected.
	 */
	public NImage getImage() {
		// Defaults to taking ownership of the returned handle.
		return getImage(true);
	}

	/**
	 * Returns image from which attributes are detected.
	 * @param takeOwnership Whether the returned object takes ownership of the native handle.
	 * @return Image from which attributes are detected.
	 */
	public NImage getImage(boolean takeOwnership) {
		final HNObjectByReference pImage = new HNObjectByReference();
		final int result = NFaceGetImage(getHandle(), pImage);
		NResult.check(result);
		HNObject hImage = pImage.getValue();
		// The finally block owns hImage until fromHandle succeeds. Clearing it then hands the
		// handle over to the wrapper.
		try {
			NImage image = fromHandle(hImage, true, takeOwnership, NImage.class);
			hImage = null;
			return image;
		} finally {
			unref(hImage);
		}
	}

	/**
	 * Sets image from which attributes are detected.
	 * @param image An image from which attributes are detected.
	 */
	public void setImage(NImage image) {
		// A null image is sent as HNObject.NULL rather than being dereferenced.
		final int result = NFaceSetImage(getHandle(), image == null ? HNObject.NULL : image.getHandle());
		NResult.check(result);
	}

	/**
	 * Collection of detected objects.
	 * @return Collection of detected objects.
	 */
	public ObjectCollection getObjects() {
		// Always returns the same instance, which is created together with this face.
		return objects;
	}

}
