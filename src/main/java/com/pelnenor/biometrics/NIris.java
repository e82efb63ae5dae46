/*
 * Wraps a native iris object as a Java NBiometric. Each property getter or setter calls a
 * JNA-bound native function and passes its int status to NResult.check before any output is read.
 * The static block binds those natives and registers the class with NTypeMap, giving it a type-of
 * callback and a factory that wraps raw handles. Returned handles are wrapped with
 * NObject.fromHandle, and the finally block passes the handle to NObject.unref unless it was
 * nulled after a successful wrap. The nested ObjectCollection gives a read-only view of the iris's
 * NEAttributes objects through native count, index and bulk getters, plus change-notification
 * hooks.
 */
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

public final class NIris extends NBiometric {

	static {
		Native.register(NIris.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the type-of callback together with the factory below, so native handles of
		// this type come back as NIris instances.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference result) {
				return NIrisTypeOf(result);
			}
		}, NIris.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps the handle with claimHandle false; NObject.fromHandle, which calls this,
				// then claims it for the new wrapper.
				return new NIris(handle, false);
			}
		}, NImage.class, NEAttributes.class, NERecord.class);
	}

	/**
	 * Read-only NEAttributes collection whose storage lives in the native iris object. It reports
	 * support for change notifications and for the out-pointer bulk read, so sizes, items and bulk
	 * reads all come from the native getters.
	 */
	public static final class ObjectCollection extends NObjectReadOnlyCollection<NEAttributes> {

		@Override
		protected int addCollectionChangedNative(HNObject collection, HNCallback callback) {
			return NIrisAddObjectsCollectionChanged(collection, callback);
		}

		@Override
		protected int getAllNative(HNObject collection, NObjectArray<NEAttributes> array, int maxOutCount) {
			// Bulk reads into a caller-supplied array are not backed; getAllOutNative supplies the
			// bulk read instead.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject collection, PointerByReference elements, IntByReference elementCount) {
			return NIrisGetObjects(collection, elements, elementCount);
		}

		@Override
		protected int getNative(HNObject collection, int index, HNObjectByReference result) {
			return NIrisGetObject(collection, index, result);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject collection, HNCallback callback) {
			return NIrisRemoveObjectsCollectionChanged(collection, callback);
		}

		@Override
		protected int sizeNative(HNObject collection, IntByReference result) {
			return NIrisGetObjectCount(collection, result);
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		/**
		 * The iris passed here is the owner whose handle every native call in this collection
		 * receives.
		 */
		protected ObjectCollection(NIris iris) {
			super(NEAttributes.class, iris);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		/**
		 * Maps an owning NIris to its collection. The cast throws ClassCastException for any other
		 * NObject.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {

			@Override
			public Object transform(NObject object) {
				return ((NIris) object).getObjects();
			}
		}
	}

	/**
	 * Created once in the constructor, so every getObjects call returns the same wrapper over the
	 * live native list.
	 */
	private final ObjectCollection objects;

	private static native int NIrisCreate(HNObjectByReference result);

	private static native int NIrisFromImageAndTemplate(HNObject image, HNObject record, HNObjectByReference result);

	private static native int NIrisGetImage(HNObject instance, HNObjectByReference result);

	private static native int NIrisSetImage(HNObject instance, HNObject image);

	private static native int NIrisGetImageType(HNObject instance, IntByReference result);

	private static native int NIrisSetImageType(HNObject instance, int value);

	private static native int NIrisGetObject(HNObject instance, int index, HNObjectByReference result);

	private static native int NIrisGetObjectCount(HNObject instance, IntByReference result);

	private static native int NIrisGetObjects(HNObject instance, PointerByReference result, IntByReference count);

	private static native int NIrisGetPosition(HNObject instance, IntByReference result);

	private static native int NIrisSetPosition(HNObject instance, int value);

	private static native int NIrisAddObjectsCollectionChanged(HNObject instance, HNCallback listener);

	private static native int NIrisRemoveObjectsCollectionChanged(HNObject instance, HNCallback listener);

	private static native int NIrisTypeOf(HNObjectByReference result);

	/**
	 * NResult.check throws on a failed status before the reference is read, so a handle is
	 * returned only after a successful create.
	 */
	private static HNObject create() {
		HNObjectByReference hIris = new HNObjectByReference();
		NResult.check(NIrisCreate(hIris));
		return hIris.getValue();
	}

	/**
	 * Builds an iris from an image and a record in native code, then wraps the new handle with the
	 * registered NIris factory.
	 */
	public static NIris fromImageAndTemplate(NImage image, NERecord record) {
		HNObjectByReference hIris = new HNObjectByReference();
		NResult.check(NIrisFromImageAndTemplate(NObject.toHandle(image), NObject.toHandle(record), hIris));
		HNObject handle = hIris.getValue();
		try {
			NIris iris = NObject.fromHandle(handle, NIris.class);
			// The handle is only released when wrapping it failed
			handle = null;
			return iris;
		} finally {
			NObject.unref(handle);
		}
	}

	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(NIrisTypeOf(hType));
		HNObject handle = hType.getValue();
		try {
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

	/**
	 * The factory passes claimHandle false because NObject.fromHandle claims the handle
	 * afterwards. The public constructor passes true because create returns a fresh handle that
	 * nothing else holds.
	 */
	private NIris(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
		objects = new ObjectCollection(this);
	}

	public NIris() {
		this(create(), true);
	}

	/**
	 * Defaults the second wrapping flag to true.
	 */
	public NImage getImage() {
		return getImage(true);
	}

	/**
	 * The flag is forwarded unchanged as the third argument of NObject.fromHandle.
	 */
	public NImage getImage(boolean silhouette) {
		HNObjectByReference hImage = new HNObjectByReference();
		NResult.check(NIrisGetImage(getHandle(), hImage));
		HNObject handle = hImage.getValue();
		try {
			NImage image = NObject.fromHandle(handle, true, silhouette, NImage.class);
			handle = null;
			return image;
		} finally {
			NObject.unref(handle);
		}
	}

	public void setImage(NImage value) {
		// A null image is sent as HNObject.NULL instead of being dereferenced.
		NResult.check(NIrisSetImage(getHandle(), value == null ? HNObject.NULL : value.getHandle()));
	}

	public NEImageType getImageType() {
		IntByReference nRef = new IntByReference();
		NResult.check(NIrisGetImageType(getHandle(), nRef));
		// NEImageType.get turns the native int code into the matching enum constant.
		return NEImageType.get(nRef.getValue());
	}

	public void setImageType(NEImageType value) {
		// A null value throws NullPointerException here, before the native call.
		NResult.check(NIrisSetImageType(getHandle(), value.getValue()));
	}

	public ObjectCollection getObjects() {
		return objects;
	}

	public NEPosition getPosition() {
		IntByReference nRef = new IntByReference();
		NResult.check(NIrisGetPosition(getHandle(), nRef));
		return NEPosition.get(nRef.getValue());
	}

	public void setPosition(NEPosition value) {
		// As with setImageType, the native layer receives the enum's int code, and a null value
		// fails before the call.
		NResult.check(NIrisSetPosition(getHandle(), value.getValue()));
	}
}
