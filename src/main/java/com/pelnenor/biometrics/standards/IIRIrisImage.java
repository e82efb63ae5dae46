/*
 * Wraps a handle to a native iris image object and exposes its fields as Java getters and setters.
 * Each accessor forwards to one JNA-bound native function and passes the returned status code to
 * NResult.check. The static initializer binds the native methods and registers the type with
 * NTypeMap, so existing handles can be wrapped as IIRIrisImage. Unsigned 16-bit fields travel as
 * Java shorts with -1 reserved as an unset marker, so getters widen them to int and checked
 * setters accept -1 through 65534. The rotation angle and its uncertainty also have radian views
 * computed from their raw units, and quality blocks are exposed as a collection that forwards list
 * operations to native calls on the same handle.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.BDIFCaptureDateTimeData;
import com.pelnenor.biometrics.standards.jna.BDIFQualityBlockData;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NStructureCollection;
import com.pelnenor.util.NVersion;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * Each instance holds one native handle, obtained either from create in the public constructor or
 * from the handle-wrapping factory registered below. Accessors read and write through getHandle,
 * so no field value is cached on the Java side; the quality block collection object is the only
 * per-instance state.
 */
public final class IIRIrisImage extends NObject {

	/**
	 * Adapts the generic structure collection to this image's quality blocks, using
	 * BDIFQualityBlockData as the marshalled form of each BDIFQualityBlock. Each override maps one
	 * collection operation to the matching native call on the owner's handle. Change
	 * notifications, bulk copy into an array, range removal and the object-to-collection transform
	 * throw UnsupportedOperationException.
	 */
	public static final class QualityBlockCollection extends NStructureCollection<BDIFQualityBlock, BDIFQualityBlockData> {

		protected QualityBlockCollection(IIRIrisImage owner) {
			// The element class, its native data class and the owning image are handed to the base
			// class, which supplies the handle given to every override below.
			super(BDIFQualityBlock.class, BDIFQualityBlockData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, BDIFQualityBlockData item) {
			// Calls the same native add as addWithOutIndexNative, but passes null in place of the
			// index out-parameter because this overload reports no position.
			return IirIrisImageAddQualityBlock(handle, item, null);
		}

		@Override
		protected int addNative(HNObject handle, int index, BDIFQualityBlockData item) {
			// Insertion at a given position uses a separate native insert call, not the add call.
			return IirIrisImageInsertQualityBlock(handle, index, item);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, BDIFQualityBlockData item, IntByReference index) {
			return IirIrisImageAddQualityBlock(handle, item, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return IirIrisImageClearQualityBlocks(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<BDIFQualityBlock, BDIFQualityBlockData> array, int startIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference value, IntByReference count) {
			// Bulk reads use this out-parameter form, which fills a pointer and a count; the
			// array-filling variant above is not provided.
			return IirIrisImageGetQualityBlocks(handle, value, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference value) {
			return IirIrisImageGetQualityBlockCapacity(handle, value);
		}

		@Override
		protected int getNative(HNObject handle, int index, BDIFQualityBlockData item) {
			return IirIrisImageGetQualityBlock(handle, index, item);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return IirIrisImageRemoveQualityBlockAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return IirIrisImageSetQualityBlockCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, BDIFQualityBlockData item) {
			return IirIrisImageSetQualityBlock(handle, index, item);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference value) {
			return IirIrisImageGetQualityBlockCount(handle, value);
		}
	}
	static {
		// Native.register binds every private static native method of this class by name to
		// functions in the biometrics library, so the method names and signatures below must match
		// the library's exported symbols.
		Native.register(IIRIrisImage.class, NBiometrics.NATIVE_LIBRARY);

		// Registers IIRIrisImage with the type map. typeOf asks the native side for this type's
		// descriptor. fromHandle wraps an existing handle through the private constructor with
		// false as its second argument, whereas the public constructor passes true. The trailing
		// classes are passed along as related types of this registration.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference value) {
				return IirIrisImageTypeOf(value);
			}
		}, IIRIrisImage.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new IIRIrisImage(handle, false);
			}

		}, IIRecord.class, IIRCaptureDeviceTechnology.class, IIRImageKind.class, IIRPreviousCompression.class, BDIFQualityBlock.class, BDIFTypes.class, NImage.class);
	}

	private static native int IirIrisImageAddQualityBlock(HNObject context, BDIFQualityBlockData item, IntByReference index);

	private static native int IirIrisImageClearQualityBlocks(HNObject context);

	private static native int IirIrisImageCreateEx(int standard, short version, HNObjectByReference value);

	private static native int IirIrisImageGetCaptureDateAndTimeEx(HNObject context, BDIFCaptureDateTimeData value);

	private static native int IirIrisImageGetCaptureDeviceTechnology(HNObject context, IntByReference value);

	private static native int IirIrisImageGetCaptureDeviceTypeId(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetCaptureDeviceVendorId(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetImageDataN(HNObject context, HNObjectByReference value);

	private static native int IirIrisImageGetImageFormat(HNObject context, IntByReference value);

	private static native int IirIrisImageGetImageHeight(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetImageNumber(HNObject context, IntByReference value);

	private static native int IirIrisImageGetImageType(HNObject context, IntByReference value);

	private static native int IirIrisImageGetImageWidth(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetIntensityDepth(HNObject context, ByteByReference value);

	private static native int IirIrisImageGetIrisCenterLargestX(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetIrisCenterLargestY(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetIrisCenterSmallestX(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetIrisCenterSmallestY(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetIrisDiameterLargest(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetIrisDiameterSmallest(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetIrisHorzOrientation(HNObject context, IntByReference value);

	private static native int IirIrisImageGetIrisVertOrientation(HNObject context, IntByReference value);

	private static native int IirIrisImageGetPosition(HNObject context, IntByReference value);

	private static native int IirIrisImageGetPreviousCompression(HNObject context, IntByReference value);

	private static native int IirIrisImageGetQuality(HNObject context, ByteByReference value);

	private static native int IirIrisImageGetQualityBlock(HNObject context, int index, BDIFQualityBlockData item);

	private static native int IirIrisImageGetQualityBlockCapacity(HNObject context, IntByReference value);

	private static native int IirIrisImageGetQualityBlockCount(HNObject context, IntByReference count);

	private static native int IirIrisImageGetQualityBlocks(HNObject context, PointerByReference items, IntByReference count);

	private static native int IirIrisImageGetRange(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetRotationAngleEx(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetRotationAngleUncertainty(HNObject context, ShortByReference value);

	private static native int IirIrisImageGetStandard(HNObject context, IntByReference value);

	private static native int IirIrisImageGetVersion(HNObject context, ShortByReference value);

	private static native int IirIrisImageInsertQualityBlock(HNObject context, int index, BDIFQualityBlockData item);

	private static native int IirIrisImageRemoveQualityBlockAt(HNObject context, int index);

	private static native int IirIrisImageSetCaptureDateAndTimeEx(HNObject context, BDIFCaptureDateTimeData value);

	private static native int IirIrisImageSetCaptureDeviceTechnology(HNObject context, int value);

	private static native int IirIrisImageSetCaptureDeviceTypeId(HNObject context, short value);

	private static native int IirIrisImageSetCaptureDeviceVendorId(HNObject context, short value);

	private static native int IirIrisImageSetImage(HNObject context, int channel, HNObject value);

	private static native int IirIrisImageSetImageDataN(HNObject context, HNObject value);

	private static native int IirIrisImageSetImageFormat(HNObject context, int value);

	private static native int IirIrisImageSetImageHeight(HNObject context, short value);

	private static native int IirIrisImageSetImageType(HNObject context, int value);

	private static native int IirIrisImageSetImageWidth(HNObject context, short value);

	private static native int IirIrisImageSetIntensityDepth(HNObject context, byte value);

	private static native int IirIrisImageSetIrisCenterLargestX(HNObject context, short value);

	private static native int IirIrisImageSetIrisCenterLargestY(HNObject context, short value);

	private static native int IirIrisImageSetIrisCenterSmallestX(HNObject context, short value);

	private static native int IirIrisImageSetIrisCenterSmallestY(HNObject context, short value);

	private static native int IirIrisImageSetIrisDiameterLargest(HNObject context, short value);

	private static native int IirIrisImageSetIrisDiameterSmallest(HNObject context, short value);

	private static native int IirIrisImageSetIrisHorzOrientation(HNObject context, int value);

	private static native int IirIrisImageSetIrisVertOrientation(HNObject context, int value);

	private static native int IirIrisImageSetPosition(HNObject context, int value);

	private static native int IirIrisImageSetPreviousCompression(HNObject context, int value);

	private static native int IirIrisImageSetQuality(HNObject context, byte value);

	private static native int IirIrisImageSetQualityBlock(HNObject context, int index, BDIFQualityBlockData item);

	private static native int IirIrisImageSetQualityBlockCapacity(HNObject context, int value);

	private static native int IirIrisImageSetRange(HNObject context, short value);

	private static native int IirIrisImageSetRotationAngleEx(HNObject context, short value);

	private static native int IirIrisImageSetRotationAngleUncertainty(HNObject context, short value);

	private static native int IirIrisImageToNImage(HNObject context, int channel, HNObjectByReference value);

	private static native int IirIrisImageTypeOf(HNObjectByReference value);

	/**
	 * Runs inside the argument of super in the public constructor, because Java requires the super
	 * call to come first. The native create fills the out-reference with a new handle, and its
	 * status goes through NResult.check before the handle is read.
	 */
	private static HNObject create(BDIFStandard standard, NVersion version) {
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(IirIrisImageCreateEx(standard.getValue(), version.getValue(), handle));
		return handle.getValue();
	}

	/**
	 * Returns the native type descriptor wrapped as an NType. It uses the same handoff as
	 * getImageData: the reference is released only if wrapping fails.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference type = new HNObjectByReference();
		NResult.check(IirIrisImageTypeOf(type));
		HNObject value = type.getValue();
		try {
			NType result = fromHandle(value, true, true, NType.class);
			// ownership has passed to the wrapper, so only release on failure
			value = null;
			return result;
		} finally {
			unref(value);
		}
	}

	/**
	 * Created once in each constructor and returned unchanged by getQualityBlocks, so every caller
	 * gets the same view of the native list.
	 */
	private QualityBlockCollection qualityBlocks;

	public IIRIrisImage(BDIFStandard standard, NVersion version) {
		super(create(standard, version), true);
		this.qualityBlocks = new QualityBlockCollection(this);
	}

	/**
	 * Called only by the fromHandle factory in the static initializer. Like the public
	 * constructor, it builds its own quality block collection.
	 */
	private IIRIrisImage(HNObject handle, boolean isWeak) {
		super(handle, isWeak);
		this.qualityBlocks = new QualityBlockCollection(this);
	}

	public BDIFCaptureDateTime getCaptureDateAndTime() {
		// A temporary native-layout structure receives the value. getObject is read before finally
		// disposes the structure, and dispose runs even when NResult.check throws.
		BDIFCaptureDateTimeData value = new BDIFCaptureDateTimeData();
		try {
			NResult.check(IirIrisImageGetCaptureDateAndTimeEx(getHandle(), value));
			return value.getObject();
		} finally {
			value.dispose();
		}
	}

	/**
	 * The native integer code is mapped through IIRCaptureDeviceTechnology.get. Every enum getter
	 * below follows the same code-to-enum pattern.
	 */
	public IIRCaptureDeviceTechnology getCaptureDeviceTechnology() {
		IntByReference value = new IntByReference();
		NResult.check(IirIrisImageGetCaptureDeviceTechnology(getHandle(), value));
		return IIRCaptureDeviceTechnology.get(value.getValue());
	}

	/**
	 * The id arrives as a 16-bit pattern in a Java short. The pattern of -1 (0xFFFF) is kept as
	 * -1, meaning unset, and any other value is widened without sign. For example, short -2
	 * becomes 65534 and short 100 stays 100.
	 */
	public int getCaptureDeviceTypeId() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetCaptureDeviceTypeId(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	/**
	 * Uses the same -1-preserving unsigned widening as getCaptureDeviceTypeId.
	 */
	public int getCaptureDeviceVendorId() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetCaptureDeviceVendorId(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	/**
	 * The native call returns a new handle reference, and fromHandle wraps it. value is then set
	 * to null, so the finally block passes the real handle to unref only when fromHandle throws.
	 * On success, the reference stays with the returned NBuffer.
	 */
	public NBuffer getImageData() {
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(IirIrisImageGetImageDataN(getHandle(), handle));
		HNObject value = handle.getValue();
		try {
			NBuffer result = fromHandle(value, true, true, NBuffer.class);
			value = null;
			return result;
		} finally {
			unref(value);
		}
	}

	public IIRImageFormat getImageFormat() {
		IntByReference value = new IntByReference();
		NResult.check(IirIrisImageGetImageFormat(getHandle(), value));
		return IIRImageFormat.get(value.getValue());
	}

	/**
	 * Uses the same unsigned widening as the other 16-bit getters, so the stored pattern 0xFFFF
	 * reads back as -1.
	 */
	public int getImageHeight() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetImageHeight(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	public int getImageNumber() {
		IntByReference value = new IntByReference();
		NResult.check(IirIrisImageGetImageNumber(getHandle(), value));
		return value.getValue();
	}

	public IIRImageKind getImageType() {
		IntByReference value = new IntByReference();
		NResult.check(IirIrisImageGetImageType(getHandle(), value));
		return IIRImageKind.get(value.getValue());
	}

	public int getImageWidth() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetImageWidth(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	/**
	 * Returned as a signed Java byte without widening, so stored values above 127 come back
	 * negative; for example, 200 reads as -56.
	 */
	public byte getIntensityDepth() {
		ByteByReference value = new ByteByReference();
		NResult.check(IirIrisImageGetIntensityDepth(getHandle(), value));
		return value.getValue();
	}

	public int getIrisCenterLargestX() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetIrisCenterLargestX(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	public int getIrisCenterLargestY() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetIrisCenterLargestY(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	public int getIrisCenterSmallestX() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetIrisCenterSmallestX(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	public int getIrisCenterSmallestY() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetIrisCenterSmallestY(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	/**
	 * Uses the same -1-preserving widening as the other 16-bit getters; setIrisDiameterSmallest
	 * writes the same field.
	 */
	public int getIrisDiameterSmallest() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetIrisDiameterSmallest(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	public BDIFIrisOrientation getIrisHorzOrientation() {
		IntByReference value = new IntByReference();
		NResult.check(IirIrisImageGetIrisHorzOrientation(getHandle(), value));
		return BDIFIrisOrientation.get(value.getValue());
	}

	public BDIFIrisOrientation getIrisVertOrientation() {
		IntByReference value = new IntByReference();
		NResult.check(IirIrisImageGetIrisVertOrientation(getHandle(), value));
		return BDIFIrisOrientation.get(value.getValue());
	}

	/**
	 * Reads the largest iris diameter field written by setLargestIrisDiameter, and uses the same
	 * -1-preserving widening.
	 */
	public int getLargestIrisDiameter() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetIrisDiameterLargest(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	@Override
	public final IIRecord getOwner() {
		// Narrows the inherited owner to IIRecord. A null owner stays null, and an owner of any
		// other type would raise ClassCastException here.
		return (IIRecord) super.getOwner();
	}

	public BDIFEyePosition getPosition() {
		IntByReference value = new IntByReference();
		NResult.check(IirIrisImageGetPosition(getHandle(), value));
		return BDIFEyePosition.get(value.getValue());
	}

	public IIRPreviousCompression getPreviousCompression() {
		IntByReference value = new IntByReference();
		NResult.check(IirIrisImageGetPreviousCompression(getHandle(), value));
		return IIRPreviousCompression.get(value.getValue());
	}

	/**
	 * Like getIntensityDepth, this is a signed byte with no widening.
	 */
	public byte getQuality() {
		ByteByReference value = new ByteByReference();
		NResult.check(IirIrisImageGetQuality(getHandle(), value));
		return value.getValue();
	}

	public QualityBlockCollection getQualityBlocks() {
		return qualityBlocks;
	}

	/**
	 * Uses the same unsigned widening as the other 16-bit getters.
	 */
	public int getRange() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetRange(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	/**
	 * Converts raw units to radians at π/32768 per unit, so a full turn spans 65536 units. For
	 * example, raw 16384 gives π/2 and raw 49152 gives 3π/2. The unset marker -1 becomes NaN.
	 */
	public double getRotationAngle() {
		int value = getRotationAngleRaw();
		return value == -1 ? Double.NaN : (double) value * Math.PI / 32768.0;
	}

	/**
	 * Raw 16-bit angle with the usual widening; -1 means unset, which is how getRotationAngle
	 * treats it.
	 */
	public int getRotationAngleRaw() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetRotationAngleEx(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	/**
	 * Uses π/65536 per unit, so raw values cover [0, π) at twice the angular resolution of the
	 * rotation angle. For example, raw 16384 gives π/4. The unset marker -1 becomes NaN.
	 */
	public double getRotationAngleUncertainty() {
		int value = getRotationAngleUncertaintyRaw();
		return value == -1 ? Double.NaN : (double) value * Math.PI / 65536.0;
	}

	public int getRotationAngleUncertaintyRaw() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetRotationAngleUncertainty(getHandle(), value));
		short s = value.getValue();
		return s != -1 ? 0xFFFF & s : -1;
	}

	public BDIFStandard getStandard() {
		IntByReference value = new IntByReference();
		NResult.check(IirIrisImageGetStandard(getHandle(), value));
		return BDIFStandard.get(value.getValue());
	}

	/**
	 * The raw short is passed to the NVersion constructor as-is, without unsigned widening.
	 */
	public NVersion getVersion() {
		ShortByReference value = new ShortByReference();
		NResult.check(IirIrisImageGetVersion(getHandle(), value));
		return new NVersion(value.getValue());
	}

	/**
	 * Fills a temporary structure from value and sends it to the native side. The structure is
	 * disposed in finally whether or not the call succeeds.
	 */
	public void setCaptureDateAndTime(BDIFCaptureDateTime value) {
		BDIFCaptureDateTimeData data = new BDIFCaptureDateTimeData();
		try {
			data.setObject(value);
			NResult.check(IirIrisImageSetCaptureDateAndTimeEx(getHandle(), data));
		} finally {
			data.dispose();
		}
	}

	/**
	 * Enum setters send value.getValue(), so a null argument raises NullPointerException before
	 * any native call.
	 */
	public void setCaptureDeviceTechnology(IIRCaptureDeviceTechnology value) {
		NResult.check(IirIrisImageSetCaptureDeviceTechnology(getHandle(), value.getValue()));
	}

	/**
	 * Accepts -1 through 65534. 65535 is rejected because its 16-bit pattern is the same as -1.
	 * The cast keeps the low 16 bits, so 65534 is sent as short -2, which getCaptureDeviceTypeId
	 * widens back to 65534.
	 */
	public void setCaptureDeviceTypeId(int value) {
		if (value < -1 || value >= 0xFFFF) throw new IllegalArgumentException("value is out of range");
		NResult.check(IirIrisImageSetCaptureDeviceTypeId(getHandle(), (short) value));
	}

	public void setCaptureDeviceVendorId(int value) {
		if (value < -1 || value >= 0xFFFF) throw new IllegalArgumentException("value is out of range");
		NResult.check(IirIrisImageSetCaptureDeviceVendorId(getHandle(), (short) value));
	}

	public void setImageData(NBuffer value) {
		// The explicit null check runs before getHandle would be dereferenced on the buffer.
		if (value == null) throw new NullPointerException("value");
		NResult.check(IirIrisImageSetImageDataN(getHandle(), value.getHandle()));
	}

	public void setImageFormat(IIRImageFormat value) {
		NResult.check(IirIrisImageSetImageFormat(getHandle(), value.getValue()));
	}

	/**
	 * This setter has no range check. The cast keeps only the low 16 bits, so 70000 is sent as
	 * 4464, and 65535 is sent as the pattern that getImageHeight reads back as -1.
	 */
	public void setImageHeight(int value) {
		NResult.check(IirIrisImageSetImageHeight(getHandle(), (short) value));
	}

	public void setImageType(IIRImageKind value) {
		NResult.check(IirIrisImageSetImageType(getHandle(), value.getValue()));
	}

	/**
	 * Same unchecked low-16-bit cast as setImageHeight.
	 */
	public void setImageWidth(int value) {
		NResult.check(IirIrisImageSetImageWidth(getHandle(), (short) value));
	}

	public void setIntensityDepth(byte value) {
		NResult.check(IirIrisImageSetIntensityDepth(getHandle(), value));
	}

	/**
	 * Same -1 through 65534 check and cast as setCaptureDeviceTypeId; the other checked 16-bit
	 * setters below behave the same way.
	 */
	public void setIrisCenterLargestX(int value) {
		if (value < -1 || value >= 0xFFFF) throw new IllegalArgumentException("value is out of range");
		NResult.check(IirIrisImageSetIrisCenterLargestX(getHandle(), (short) value));
	}

	public void setIrisCenterLargestY(int value) {
		if (value < -1 || value >= 0xFFFF) throw new IllegalArgumentException("value is out of range");
		NResult.check(IirIrisImageSetIrisCenterLargestY(getHandle(), (short) value));
	}

	public void setIrisCenterSmallestX(int value) {
		if (value < -1 || value >= 0xFFFF) throw new IllegalArgumentException("value is out of range");
		NResult.check(IirIrisImageSetIrisCenterSmallestX(getHandle(), (short) value));
	}

	public void setIrisCenterSmallestY(int value) {
		if (value < -1 || value >= 0xFFFF) throw new IllegalArgumentException("value is out of range");
		NResult.check(IirIrisImageSetIrisCenterSmallestY(getHandle(), (short) value));
	}

	public void setIrisDiameterSmallest(int value) {
		if (value < -1 || value >= 0xFFFF) throw new IllegalArgumentException("value is out of range");
		NResult.check(IirIrisImageSetIrisDiameterSmallest(getHandle(), (short) value));
	}

	public void setIrisHorzOrientation(BDIFIrisOrientation value) {
		NResult.check(IirIrisImageSetIrisHorzOrientation(getHandle(), value.getValue()));
	}

	public void setIrisVertOrientation(BDIFIrisOrientation value) {
		NResult.check(IirIrisImageSetIrisVertOrientation(getHandle(), value.getValue()));
	}

	public void setLargestIrisDiameter(int value) {
		if (value < -1 || value >= 0xFFFF) throw new IllegalArgumentException("value is out of range");
		NResult.check(IirIrisImageSetIrisDiameterLargest(getHandle(), (short) value));
	}

	/**
	 * Uses channel 0.
	 */
	public void setNImage(NImage value) {
		setNImage(value, 0);
	}

	public void setNImage(NImage value, int channel) {
		NResult.check(IirIrisImageSetImage(getHandle(), channel, value.getHandle()));
	}

	public void setPosition(BDIFEyePosition value) {
		NResult.check(IirIrisImageSetPosition(getHandle(), value.getValue()));
	}

	public void setPreviousCompression(IIRPreviousCompression value) {
		NResult.check(IirIrisImageSetPreviousCompression(getHandle(), value.getValue()));
	}

	public void setQuality(byte value) {
		NResult.check(IirIrisImageSetQuality(getHandle(), value));
	}

	/**
	 * Same unchecked low-16-bit cast as setImageHeight.
	 */
	public void setRange(int value) {
		NResult.check(IirIrisImageSetRange(getHandle(), (short) value));
	}

	/**
	 * First wraps the angle into [0, 2π) by subtracting whole turns, then scales by 32768/π and
	 * rounds. For example, -π/2 wraps to 3π/2 and becomes 49152, and 5π/2 wraps to π/2 and becomes
	 * 16384. NaN maps to the unset marker -1. The result still passes through the range check in
	 * setRotationAngleRaw.
	 */
	public void setRotationAngle(double value) {
		setRotationAngleRaw(Double.isNaN(value) ? -1 : (int) Math.round((value - Math.floor(value / (2 * Math.PI)) * (2 * Math.PI)) * 32768.0 / Math.PI));
	}

	/**
	 * The range check and cast shared by setRotationAngle. Raw units are π/32768 radians each.
	 */
	public void setRotationAngleRaw(int value) {
		if (value < -1 || value >= 0xFFFF) throw new IllegalArgumentException("value is out of range");
		NResult.check(IirIrisImageSetRotationAngleEx(getHandle(), (short) value));
	}

	/**
	 * Only angles in [0, π) are scaled, by 65536/π with rounding; for example, π/4 becomes 16384.
	 * Negative values, values of π or more, and NaN all become the unset marker -1 instead of
	 * throwing.
	 */
	public void setRotationAngleUncertainty(double value) {
		setRotationAngleUncertaintyRaw(value < 0 || value >= Math.PI || Double.isNaN(value) ? -1 : (int) Math.round(value * 65536.0 / Math.PI));
	}

	/**
	 * The range check and cast shared by setRotationAngleUncertainty. Raw units are π/65536
	 * radians each.
	 */
	public void setRotationAngleUncertaintyRaw(int value) {
		if (value < -1 || value >= 0xFFFF) throw new IllegalArgumentException("value is out of range");
		NResult.check(IirIrisImageSetRotationAngleUncertainty(getHandle(), (short) value));
	}

	/**
	 * Uses channel 0.
	 */
	public NImage toNImage() {
		return toNImage(0);
	}

	/**
	 * Same release-on-failure handoff as getImageData, but it wraps the handle through the
	 * two-argument fromHandle overload.
	 */
	public NImage toNImage(int channel) {
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(IirIrisImageToNImage(getHandle(), channel, handle));
		HNObject value = handle.getValue();
		try {
			NImage result = fromHandle(value, NImage.class);
			value = null;
			return result;
		} finally {
			unref(value);
		}
	}
}
