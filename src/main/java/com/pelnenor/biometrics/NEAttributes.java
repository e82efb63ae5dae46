package com.pelnenor.biometrics;

import android.graphics.Point;
import android.graphics.Rect;

import com.pelnenor.geometry.jna.NPointData;
import com.pelnenor.geometry.jna.NRectData;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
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
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Represents information about iris record attributes.
 *
 */
public final class NEAttributes extends NBiometricAttributes {

	static {
		// Binds this class's native methods to the biometrics library when the class loads; any
		// native call made before this would fail with an unsatisfied link error.
		Native.register(NEAttributes.class, NBiometrics.NATIVE_LIBRARY);
		// Registers how the native type maps to this class and how to wrap a raw handle;
		// NIris.class is passed along, and getOwner casts the owner to NIris.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NEAttributesTypeOf(pType);
			}
		}, NEAttributes.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps an existing native handle and passes false for claimHandle, unlike the public
				// constructors, which pass true with a freshly created handle.
				return new NEAttributes(handle, false);
			}
		}, NIris.class);
	}

	/**
	 * Creates a new instance of {@link NEAttributes} object.
	 */
	public NEAttributes() {
		// Native creation runs before the superclass constructor, so a failed create throws before
		// any Java object exists.
		super(create(), true);
	}

	/**
	 * Creates a new instance of {@link NEAttributes} object with specified position.
	 * @param position Initial position of the iris for which attributes are to be set up.
	 */
	public NEAttributes(NEPosition position) {
		// A null position throws NullPointerException inside create, before any native object is
		// allocated.
		super(create(position), true);
	}

	/**
	 * Used only by the handle factory registered in the static block.
	 */
	private NEAttributes(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Field initializers run after super returns, so each collection is built against a parent
	 * that already holds its native handle. Both collections are created once per instance and
	 * then reused.
	 */
	private final InnerBoundaryPointCollection innerBoundaryPoints = new InnerBoundaryPointCollection(this);
	private final OuterBoundaryPointCollection outerBoundaryPoints = new OuterBoundaryPointCollection(this);

	/* NEAttributesCreateEx(*/private static native int NEAttributesCreateEx(HNObjectByReference pAttributes);
	/**
	 * Returns the handle filled in by the native call; a failure code throws from NResult.check
	 * first.
	 */
	private static HNObject create() {
		final HNObjectByReference attributes = new HNObjectByReference();
		NResult.check(NEAttributesCreateEx(attributes));
		return attributes.getValue();
	}

	/* NEAttributesCreate(*/private static native int NEAttributesCreate(int eType, HNObjectByReference pAttributes);
	private static HNObject create(NEPosition position) {
		// Checked explicitly so the exception names the parameter rather than failing on
		// position.getValue().
		if (position == null) throw new NullPointerException("position");
		final HNObjectByReference attributes = new HNObjectByReference();
		NResult.check(NEAttributesCreate(position.getValue(), attributes));
		return attributes.getValue();
	}

	/* NEAttributesTypeOf(*/private static native int NEAttributesTypeOf(HNObjectByReference pType);
	/**
	 * Resolves the native type descriptor for this class.
	 */
	public static NType nativeTypeOf() {
		final HNObjectByReference typeHandle = new HNObjectByReference();
		NResult.check(NEAttributesTypeOf(typeHandle));
		HNObject hType = typeHandle.getValue();
		NType type;
		try {
			type = NObject.fromHandle(hType, true, true, NType.class);
		} catch (Throwable e) {
			// If wrapping fails, the raw type handle is released here so it is not leaked, and the
			// original error is rethrown.
			NObject.unref(hType);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	/**
	 * Gets boundingRect attribute.
	 * @return The bounding rectangle of iris bounding rect.
	 */
	/* NEAttributesGetBoundingRect(*/private static native int NEAttributesGetBoundingRect(HNObject handle, NRectData pValue);
	/**
	 * Reads the rectangle into a temporary native structure; getObject is evaluated before the
	 * finally block disposes the structure.
	 */
	public Rect getBoundingRect() {
		final NRectData value = new NRectData();
		try {
			NResult.check(NEAttributesGetBoundingRect(getHandle(), value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	/**
	 * Gets the percentage of bins used by the gray scale in the iris image.
	 */
	/* NEAttributesGetGrayScaleUtilisation(*/private static native int NEAttributesGetGrayScaleUtilisation(HNObject handle, ByteByReference pValue);
	/**
	 * Java bytes are signed, so if the native value is unsigned, anything above 127 comes back
	 * negative; for example, 200 reads as -56 unless masked with 0xFF. The same applies to every
	 * byte getter here.
	 */
	public byte getGrayScaleUtilisation() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetGrayScaleUtilisation(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets the percentage of bins used by the gray scale in the iris image.
	 * @param value Value to store.
	 */
	/* NEAttributesSetGrayScaleUtilisation(*/private static native int NEAttributesSetGrayScaleUtilisation(HNObject handle, byte value);
	public void getGrayScaleUtilisation(byte value) {
		NResult.check(NEAttributesSetGrayScaleUtilisation(getHandle(), value));
	}

	/**
	 * Gets value indicates the index of the image this information was extracted from.
	 */
	/* NEAttributesGetImageIndex(*/private static native int NEAttributesGetImageIndex(HNObject handle, IntByReference pImageIndex);
	/**
	 * Stores an int index; the range is checked, if at all, only in native code.
	 */
	public int getImageIndex() {
		final IntByReference result = new IntByReference();
		NResult.check(NEAttributesGetImageIndex(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets value indicates the index of the image this information was extracted from.
	 * @param value Value to store.
	 */
	/* NEAttributesSetImageIndex(*/private static native int NEAttributesSetImageIndex (HNObject handle, int imageIndex);
	public void setImageIndex(int value) {
		NResult.check(NEAttributesSetImageIndex(getHandle(), value));
	}

	/**
	 * Gets a {@code NEAttributes} all its inner boundary coordinates in the current image.
	 */
	public InnerBoundaryPointCollection getInnerBoundaryPoints() {
		// Always returns the same collection instance, which reads and writes the native point
		// list directly rather than working on a snapshot.
		return innerBoundaryPoints;
	}

	/**
	 * Gets the interlace mode of the image.
	 */
	/* NEAttributesGetInterlace(*/private static native int NEAttributesGetInterlace(HNObject handle, ByteByReference pValue);
	public byte getInterlace() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetInterlace(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets the interlace mode of the image.
	 * @param value Value to store.
	 */
	/* NEAttributesSetInterlace(*/private static native int NEAttributesSetInterlace(HNObject handle, byte value);
	public void setInterlace(byte value) {
		NResult.check(NEAttributesSetInterlace(getHandle(), value));
	}

	/**
	 * Gets a concentricity between the inner and the outer iris boundaries.
	 */
	/* NEAttributesGetIrisPupilConcentricity(*/private static native int NEAttributesGetIrisPupilConcentricity(HNObject handle, ByteByReference pValue);
	public byte getIrisPupilConcentricity() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetIrisPupilConcentricity(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets a concentricity between the inner and the outer iris boundaries.
	 * @param value Value to store.
	 */
	/* NEAttributesSetIrisPupilConcentricity(*/private static native int NEAttributesSetIrisPupilConcentricity(HNObject handle, byte value);
	public void setIrisPupilConcentricity(byte value) {
		NResult.check(NEAttributesSetIrisPupilConcentricity(getHandle(), value));
	}

	/**
	 * Gets contrast between the inner and the outer boundaries of the iris.
	 */
	/* NEAttributesGetIrisPupilContrast(*/private static native int NEAttributesGetIrisPupilContrast(HNObject handle, ByteByReference pValue);
	public byte getIrisPupilContrast() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetIrisPupilContrast(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets contrast between the inner and the outer boundaries of the iris.
	 * @param value Value to store.
	 */
	/* NEAttributesSetIrisPupilContrast(*/private static native int NEAttributesSetIrisPupilContrast(HNObject handle, byte value);
	public void setIrisPupilContrast(byte value) {
		NResult.check(NEAttributesSetIrisPupilContrast(getHandle(), value));
	}

	/**
	 * Gets the iris radius.
	 */
	/* NEAttributesGetIrisRadius(*/private static native int NEAttributesGetIrisRadius(HNObject handle, ByteByReference pValue);
	/**
	 * The radius travels as a single byte in both directions, so it is limited to byte range.
	 */
	public byte getIrisRadius() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetIrisRadius(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets the iris radius.
	 * @param value Value to store.
	 */
	/* NEAttributesSetIrisRadius(*/private static native int NEAttributesSetIrisRadius(HNObject handle, byte value);
	public void setIrisRadius(byte value) {
		NResult.check(NEAttributesSetIrisRadius(getHandle(), value));
	}

	/**
	 * Gets contrast between the outer boundaries of the iris and the adjacent sclera.
	 */
	/* NEAttributesGetIrisScleraContrast(*/private static native int NEAttributesGetIrisScleraContrast(HNObject handle, ByteByReference pValue);
	public byte getIrisScleraContrast() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetIrisScleraContrast(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets contrast between the outer boundaries of the iris and the adjacent sclera.
	 * @param value Value to store.
	 */
	/* NEAttributesSetIrisScleraContrast(*/private static native int NEAttributesSetIrisScleraContrast(HNObject handle, byte value);
	public void setIrisScleraContrast(byte value) {
		NResult.check(NEAttributesSetIrisScleraContrast(getHandle(), value));
	}

	/**
	 * Gets adequacy of the margin between the outer border of the region-of-interest extracted.
	 */
	/* NEAttributesGetMarginAdequacy(*/private static native int NEAttributesGetMarginAdequacy(HNObject handle, ByteByReference pValue);
	public byte getMarginAdequacy() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetMarginAdequacy(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets adequacy of the margin between the outer border of the region-of-interest extracted.
	 * @param value Value to store.
	 */
	/* NEAttributesSetMarginAdequacy(*/private static native int NEAttributesSetMarginAdequacy(HNObject handle, byte value);
	public void setMarginAdequacy(byte value) {
		NResult.check(NEAttributesSetMarginAdequacy(getHandle(), value));
	}

	/* NEAttributesAddOuterBoundaryPoint(*/private static native int NEAttributesAddOuterBoundaryPoint (HNObject handle, NPointData point, IntByReference index);
	/* NEAttributesAddInnerBoundaryPoint(*/private static native int NEAttributesAddInnerBoundaryPoint (HNObject handle, NPointData point, IntByReference index);
	/* NEAttributesClearOuterBoundaryPoints(*/private static native int NEAttributesClearOuterBoundaryPoints (HNObject handle);
	/* NEAttributesClearInnerBoundaryPoints(*/private static native int NEAttributesClearInnerBoundaryPoints (HNObject handle);
	/* NEAttributesGetOuterBoundaryPoint(*/private static native int NEAttributesGetOuterBoundaryPoint (HNObject handle, int index, NPointData point);
	/* NEAttributesGetInnerBoundaryPoint(*/private static native int NEAttributesGetInnerBoundaryPoint (HNObject handle, int index, NPointData point);
	/* NEAttributesSetOuterBoundaryPoint(*/private static native int NEAttributesSetOuterBoundaryPoint (HNObject handle, int index, NPointData point);
	/* NEAttributesSetInnerBoundaryPoint(*/private static native int NEAttributesSetInnerBoundaryPoint (HNObject handle, int index, NPointData point);
	/* NEAttributesGetOuterBoundaryPointCount(*/private static native int NEAttributesGetOuterBoundaryPointCount (HNObject handle, IntByReference count);
	/* NEAttributesGetInnerBoundaryPointCount(*/private static native int NEAttributesGetInnerBoundaryPointCount (HNObject handle, IntByReference count);
	/* NEAttributesGetOuterBoundaryPointCapacity(*/private static native int NEAttributesGetOuterBoundaryPointCapacity (HNObject handle, IntByReference capacity);
	/* NEAttributesGetInnerBoundaryPointCapacity(*/private static native int NEAttributesGetInnerBoundaryPointCapacity (HNObject handle, IntByReference capacity);
	/* NEAttributesSetOuterBoundaryPointCapacity(*/private static native int NEAttributesSetOuterBoundaryPointCapacity (HNObject handle, int capacity);
	/* NEAttributesSetInnerBoundaryPointCapacity(*/private static native int NEAttributesSetInnerBoundaryPointCapacity (HNObject handle, int capacity);
	/* NEAttributesInsertOuterBoundaryPoint(*/private static native int NEAttributesInsertOuterBoundaryPoint (HNObject handle, int index, NPointData point);
	/* NEAttributesInsertInnerBoundaryPoint(*/private static native int NEAttributesInsertInnerBoundaryPoint (HNObject handle, int index, NPointData point);
	/* NEAttributesRemoveOuterBoundaryPointAt(*/private static native int NEAttributesRemoveOuterBoundaryPointAt (HNObject handle, int index);
	/* NEAttributesRemoveInnerBoundaryPointAt(*/private static native int NEAttributesRemoveInnerBoundaryPointAt (HNObject handle, int index);
	/* NEAttributesGetOuterBoundaryPoints(*/private static native int NEAttributesGetOuterBoundaryPoints (HNObject handle, PointerByReference data, IntByReference count);
	/* NEAttributesGetInnerBoundaryPoints(*/private static native int NEAttributesGetInnerBoundaryPoints (HNObject handle, PointerByReference data, IntByReference count);
	/* NEAttributesAddOuterBoundaryPointsCollectionChanged(*/private static native int NEAttributesAddOuterBoundaryPointsCollectionChanged(HNObject handle, HNCallback callback);
	/* NEAttributesRemoveOuterBoundaryPointsCollectionChanged(*/private static native int NEAttributesRemoveOuterBoundaryPointsCollectionChanged(HNObject handle, HNCallback pCookie);
	/* NEAttributesAddInnerBoundaryPointsCollectionChanged(*/private static native int NEAttributesAddInnerBoundaryPointsCollectionChanged(HNObject handle, HNCallback callback);
	/* NEAttributesRemoveInnerBoundaryPointsCollectionChanged(*/private static native int NEAttributesRemoveInnerBoundaryPointsCollectionChanged(HNObject handle, HNCallback pCookie);

	/**
	 * Gets a {@code NEAttributes} outer boundary coordinates in the current image.
	 */
	public OuterBoundaryPointCollection getOuterBoundaryPoints() {
		// Same live instance on every call, like getInnerBoundaryPoints.
		return outerBoundaryPoints;
	}

	@Override
	public NIris getOwner() {
		// Throws ClassCastException if the owner is anything other than an NIris.
		return (NIris) super.getOwner();
	}

	/**
	 * Gets iris position.
	 */
	/* NEAttributesGetPosition(*/private static native int NEAttributesGetPosition(HNObject handle, IntByReference pPosition);
	/**
	 * Converts the native int code through NEPosition.get.
	 */
	public NEPosition getPosition() {
		final IntByReference result = new IntByReference();
		NResult.check(NEAttributesGetPosition(getHandle(), result));
		return NEPosition.get(result.getValue());
	}

	/**
	 * Sets iris position.
	 * @param value Value indicates the iris position.
	 */
	/* NEAttributesSetPosition(*/private static native int NEAttributesSetPosition(HNObject handle, int value);
	public void setPosition(NEPosition value) {
		// Checked explicitly so the exception names the parameter.
		if (value == null) throw new NullPointerException("value");
		NResult.check(NEAttributesSetPosition(getHandle(), value.getValue()));
	}

	/**
	 * Gets a measurement of the inner iris boundary.
	 */
	/* NEAttributesGetPupilBoundaryCircularity(*/private static native int NEAttributesGetPupilBoundaryCircularity(HNObject handle, ByteByReference pValue);
	public byte getPupilBoundaryCircularity() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetPupilBoundaryCircularity(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets a measurement of the inner iris boundary.
	 * @param value Value to store.
	 */
	/* NEAttributesSetPupilBoundaryCircularity(*/private static native int NEAttributesSetPupilBoundaryCircularity(HNObject handle, byte value);
	public void setPupilBoundaryCircularity(byte value) {
		NResult.check(NEAttributesSetPupilBoundaryCircularity(getHandle(), value));
	}

	/**
	 * Gets the ratio of pupil radius to iris radius.
	 */
	/* NEAttributesGetPupilToIrisRatio(*/private static native int NEAttributesGetPupilToIrisRatio(HNObject handle, ByteByReference pRatio);
	public byte getPupilToIrisRatio() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetPupilToIrisRatio(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets the ratio of pupil radius to iris radius.
	 * @param value Value to store.
	 */
	/* NEAttributesSetPupilToIrisRatio(*/private static native int NEAttributesSetPupilToIrisRatio(HNObject handle, byte value);
	public void setPupilToIrisRatio(byte value) {
		NResult.check(NEAttributesSetPupilToIrisRatio(getHandle(), value));
	}

	/**
	 * Gets sharpness of iris image.
	 */
	/* NEAttributesGetSharpness(*/private static native int NEAttributesGetSharpness(HNObject handle, ByteByReference pValue);
	public byte getSharpness() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetSharpness(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets sharpness of iris image.
	 * @param value Value to store.
	 */
	/* NEAttributesSetSharpness(*/private static native int NEAttributesSetSharpness(HNObject handle, byte value);
	public void setSharpness(byte value) {
		NResult.check(NEAttributesSetSharpness(getHandle(), value));
	}

	/* NEAttributesGetTemplate(*/private static native int NEAttributesGetTemplate(HNObject handle, HNObjectByReference template);
	/**
	 * Gets the {@link NERecord} that is part of this {@link NEAttributes}.
	 * @return NERecord that is part of this NEAttributes.
	 */
	public NERecord getTemplate() {
		// Defaults ownsHandle to true.
		return getTemplate(true);
	}

	/**
	 * Gets the NERecord that is part of this NEAttributes.
	 * @param ownsHandle whether to own the HNObject that points to the NERecord
	 * instance.
	 * @return NERecord that is part of this NEAttributes.
	 */
	public NERecord getTemplate(boolean ownsHandle) {
		final HNObjectByReference hObject = new HNObjectByReference();
		NResult.check(NEAttributesGetTemplate(getHandle(), hObject));
		HNObject hRecord = hObject.getValue();
		NERecord record;
		try {
			// The ownsHandle argument is forwarded to fromHandle and decides whether the returned
			// wrapper owns the record handle.
			record = fromHandle(hRecord, true, ownsHandle, NERecord.class);
		} catch (Throwable e) {
			// Releases the record handle returned by native code when wrapping fails, then
			// rethrows.
			unref(hRecord);
			throw e;
		}
		unref(null);
		return record;
	}

	/**
	 * Gets an estimate of the amount of usable iris information of the extracted iris.
	 */
	/* NEAttributesGetUsableIrisArea(*/private static native int NEAttributesGetUsableIrisArea(HNObject handle, ByteByReference pValue);
	public byte getUsableIrisArea() {
		final ByteByReference result = new ByteByReference();
		NResult.check(NEAttributesGetUsableIrisArea(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets an estimate of the amount of usable iris information of the extracted iris.
	 * @param value Value to store.
	 */
	/* NEAttributesSetUsableIrisArea(*/private static native int NEAttributesSetUsableIrisArea(HNObject handle, byte value);
	public void setUsableIrisArea(byte value) {
		NResult.check(NEAttributesSetUsableIrisArea(getHandle(), value));
	}

	/**
	 * Indicates whether inner boundary is available in the current image.
	 */
	/* NEAttributesIsInnerBoundaryAvailable(*/private static native int NEAttributesIsInnerBoundaryAvailable(HNObject handle, BooleanByReference pValue);
	public boolean isInnerBoundaryAvailable() {
		final BooleanByReference result = new BooleanByReference();
		NResult.check(NEAttributesIsInnerBoundaryAvailable(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Indicates whether outer boundary is available in the current image.
	 */
	/* NEAttributesIsOuterBoundaryAvailable(*/private static native int NEAttributesIsOuterBoundaryAvailable(HNObject handle, BooleanByReference pValue);
	public boolean isOuterBoundaryAvailable() {
		final BooleanByReference result = new BooleanByReference();
		NResult.check(NEAttributesIsOuterBoundaryAvailable(getHandle(), result));
		return result.getValue();
	}

	/* NEAttributesSetBoundingRect(*/private static native int NEAttributesSetBoundingRect(HNObject handle, NRectData pValue);
	/**
	 * Sets bounding rectangle attribute.
	 * @param value Value to set.
	 */
	public void setBoundingRect(Rect value) {
		// The temporary structure is disposed in finally even when setObject or the native call
		// throws.
		final NRectData rect = new NRectData();
		try {
			rect.setObject(value);
			NResult.check(NEAttributesSetBoundingRect(getHandle(), rect));
		} finally {
			rect.dispose();
		}
	}

	/*
	 * Sets a NERecord to be part of this NEAttributes.
	 * 
	 * @param value NERecord that will be part of this NEAttributes.
	 */
	/* NEAttributesSetTemplate(*/private static native int NEAttributesSetTemplate(HNObject handle, HNObject value);
	public void setTemplate(NERecord value) {
		// The record is passed as its native handle through toHandle.
		NResult.check(NEAttributesSetTemplate(getHandle(), toHandle(value)));
	}

	/**
	 * Live view of the inner boundary points held by the native object. Every operation goes
	 * straight to the NEAttributesXxxInnerBoundaryPoint native calls.
	 */
	public static final class InnerBoundaryPointCollection extends NStructureCollection<Point, NPointData> {
		/**
		 * Maps a parent NEAttributes to its inner collection; any other NObject type fails the
		 * cast with ClassCastException.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(NObject value) {
				return ((NEAttributes)value).getInnerBoundaryPoints();
			}
		}

		/**
		 * The parent supplies the native handle that every operation below is given.
		 */
		protected InnerBoundaryPointCollection(NEAttributes parent) {
			super(Point.class, NPointData.class, parent);
		}

		/**
		 * Keep this true: the index-less addNative overload throws, so addWithOutIndexNative is
		 * the only append bound to native code.
		 */
		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		/**
		 * Change notifications are wired to the native add and remove CollectionChanged calls.
		 */
		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		/**
		 * Keep this true: getAllNative throws, so getAllOutNative is the only bulk read bound to
		 * native code.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// The transform holds no state, so a fresh instance on every call is harmless.
			return new ObjectToCollection();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return NEAttributesGetInnerBoundaryPointCount(handle, pSize);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NEAttributesClearInnerBoundaryPoints(handle);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NPointData value, IntByReference index) {
			// The native call reports the index the point was stored at.
			return NEAttributesAddInnerBoundaryPoint(handle, value, index);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			return NEAttributesAddInnerBoundaryPointsCollectionChanged(handle, callback);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			return NEAttributesGetInnerBoundaryPointCapacity(handle, pCapacity);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pArray, IntByReference pSize) {
			return NEAttributesGetInnerBoundaryPoints(handle, pArray, pSize);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NEAttributesSetInnerBoundaryPointCapacity(handle, capacity);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			// Range removal has no native binding; removeNative deletes one index at a time.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Point, NPointData> array, int count) {
			// Bulk reads go through getAllOutNative instead.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, NPointData structure) {
			// Appends go through addWithOutIndexNative instead.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removes a single point at the given index; bounds are checked in native code.
			return NEAttributesRemoveInnerBoundaryPointAt(handle, index);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback pSub) {
			return NEAttributesRemoveInnerBoundaryPointsCollectionChanged(handle, pSub);
		}

		/**
		 * Overwrites the point at index, whereas the index variant of addNative inserts.
		 */
		@Override
		protected int setNative(HNObject handle, int index, NPointData structure) {
			return NEAttributesSetInnerBoundaryPoint(handle, index, structure);
		}

		@Override
		protected int getNative(HNObject handle, int index, NPointData structure) {
			return NEAttributesGetInnerBoundaryPoint(handle, index, structure);
		}

		@Override
		protected int addNative(HNObject handle, int index, NPointData structure) {
			// Maps to the native Insert call, not Set, so the point is placed at index rather than
			// replacing one.
			return NEAttributesInsertInnerBoundaryPoint(handle, index, structure);
		}
	}

	/**
	 * Mirror of InnerBoundaryPointCollection bound to the outer boundary calls. Keep the two in
	 * step, because an Inner call used here would edit the wrong boundary.
	 */
	public static final class OuterBoundaryPointCollection extends NStructureCollection<Point, NPointData> {
		private static final class ObjectToCollection implements NTypes.TargetTransform {
			@Override
			public Object transform(NObject value) {
				// Maps a parent NEAttributes to its outer collection; any other type fails the
				// cast.
				return ((NEAttributes)value).getOuterBoundaryPoints();
			}
		}

		protected OuterBoundaryPointCollection(NEAttributes parent) {
			super(Point.class, NPointData.class, parent);
		}

		/**
		 * Keep this true: the index-less addNative overload throws here as well.
		 */
		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		/**
		 * Keep this true: getAllNative throws, so getAllOutNative is the only bulk read.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return NEAttributesGetOuterBoundaryPointCount(handle, pSize);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NEAttributesClearOuterBoundaryPoints(handle);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NPointData value, IntByReference index) {
			return NEAttributesAddOuterBoundaryPoint(handle, value, index);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			return NEAttributesAddOuterBoundaryPointsCollectionChanged(handle, callback);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			return NEAttributesGetOuterBoundaryPointCapacity(handle, pCapacity);
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pArray, IntByReference pSize) {
			return NEAttributesGetOuterBoundaryPoints(handle, pArray, pSize);
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NEAttributesSetOuterBoundaryPointCapacity(handle, capacity);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			// Range removal has no native binding; removeNative deletes one index at a time.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Point, NPointData> array, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, NPointData structure) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NEAttributesRemoveOuterBoundaryPointAt(handle, index);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback pSub) {
			return NEAttributesRemoveOuterBoundaryPointsCollectionChanged(handle, pSub);
		}

		@Override
		protected int setNative(HNObject handle, int index, NPointData structure) {
			return NEAttributesSetOuterBoundaryPoint(handle, index, structure);
		}

		@Override
		protected int getNative(HNObject handle, int index, NPointData structure) {
			return NEAttributesGetOuterBoundaryPoint(handle, index, structure);
		}

		@Override
		protected int addNative(HNObject handle, int index, NPointData structure) {
			// Inserts at index through the native Insert call.
			return NEAttributesInsertOuterBoundaryPoint(handle, index, structure);
		}
	}

}
