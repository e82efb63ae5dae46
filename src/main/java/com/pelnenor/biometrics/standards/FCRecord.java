/*
 * Wraps a native face record held as a handle inside NObject. The record can be built for a
 * standard and version, converted from another record, built from an NImage, or parsed from an
 * NBuffer or a ByteBuffer. Each public constructor calls a static create overload, which calls the
 * matching native function, checks its status with NResult.check and passes the new handle to the
 * private constructor. The static initializer must run before any of this, and the record's face
 * images are reached through a collection that calls the native functions on the same handle.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectCollection;
import com.pelnenor.util.NVersion;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class FCRecord extends NObject implements Cloneable {

	/**
	 * Bit value for the flags argument that the conversion, NImage and NBuffer constructors pass
	 * unchanged to native code.
	 */
	public static final int FLAG_PROCESS_FIRST_FACE_IMAGE_ONLY = 0x100;

	public static final int MAX_FACE_IMAGE_COUNT = 65535;

	/**
	 * The ISO 1.0 and ANSI 1.0 constants hold the same value, so only the BDIFStandard passed next
	 * to a version tells the two apart.
	 */
	public static final NVersion VERSION_ISO_10 = new NVersion(1, 0);

	public static final NVersion VERSION_ANSI_10 = new NVersion(1, 0);

	public static final NVersion VERSION_ISO_30 = new NVersion(3, 0);

	/**
	 * The "current" constants are aliases rather than new objects: ISO current is the 3.0 instance
	 * and ANSI current is the 1.0 instance.
	 */
	public static final NVersion VERSION_ISO_CURRENT = VERSION_ISO_30;

	public static final NVersion VERSION_ANSI_CURRENT = VERSION_ANSI_10;

	static {
		// JNA direct mapping binds every private static native method of this class to the
		// biometrics library, so no create, getter or setter can work before this block has run.
		Native.register(FCRecord.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the native type lookup and a factory for handles that native code returns; the
		// factory passes handleCreated as false, unlike the public constructors.
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference pHType) {
				return FCRecordTypeOf(pHType);
			}
		}, FCRecord.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new FCRecord(handle, false);
			}
		}, FCRFaceImage.class);
	}

	private static native int FCRecordCreateEx(int standard, short version, int hStream, HNObjectByReference pRecord);

	/**
	 * Fills in VERSION_ISO_10 as the version and forwards to the three-argument overload.
	 */
	private static HNObject create(BDIFStandard standard, int hStream) {
		return create(standard, VERSION_ISO_10, hStream);
	}

	/**
	 * The native call writes the new handle into pRecord, and NResult.check turns a failing status
	 * into an exception before that handle is read.
	 */
	private static HNObject create(BDIFStandard standard, NVersion version, int hStream) {
		HNObjectByReference pRecord = new HNObjectByReference();
		NResult.check(FCRecordCreateEx(standard.getValue(), version.getValue(), hStream, pRecord));
		return pRecord.getValue();
	}

	private static native int FCRecordCreateFromFCRecordEx(HNObject hSrcRecord, int flags, int standard, short version, HNObjectByReference pRecord);

	/**
	 * Only srcRecord and version are checked here, so a null standard fails with a
	 * NullPointerException at standard.getValue() instead.
	 */
	private static HNObject create(FCRecord srcRecord, int flags, BDIFStandard standard, NVersion version) {
		if (srcRecord == null) {
			throw new NullPointerException("srcRecord");
		}
		if (version == null) {
			throw new NullPointerException("version");
		}
		HNObjectByReference pRecord = new HNObjectByReference();
		NResult.check(FCRecordCreateFromFCRecordEx(srcRecord.getHandle(), flags, standard.getValue(), version.getValue(), pRecord));
		return pRecord.getValue();
	}

	private static native int FCRecordCreateFromNImageEx(HNObject hImage, int faceImageType, int imageDataType, int flags, int standard, short version,
			HNObjectByReference pRecord);

	/**
	 * The image and version get explicit null checks, but a null faceImageType, imageDataType or
	 * standard throws a NullPointerException when its getValue() is called in the argument list.
	 */
	private static HNObject create(NImage nImage, FCRFaceImageType faceImageType, FCRImageDataType imageDataType, int flags, BDIFStandard standard, NVersion version) {
		if (nImage == null) {
			throw new NullPointerException("nImage");
		}
		if (version == null) {
			throw new NullPointerException("version");
		}
		HNObjectByReference pRecord = new HNObjectByReference();
		NResult.check(FCRecordCreateFromNImageEx(nImage.getHandle(), faceImageType.getValue(), imageDataType.getValue(), flags, standard.getValue(), version
				.getValue(), pRecord));
		return pRecord.getValue();
	}

	private static native int FCRecordCreateFromMemoryN(HNObject hData, int flags, int standard, NativeSizeByReference pCount, HNObjectByReference pRecord);

	/**
	 * Parses a record from an NBuffer handle; the native signature requires pCount, but only the
	 * record handle is returned to the caller.
	 */
	private static HNObject create(NBuffer data, int flags, BDIFStandard standard) {
		if (data == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference pRecord = new HNObjectByReference();
		NativeSizeByReference pCount = new NativeSizeByReference();
		NResult.check(FCRecordCreateFromMemoryN(data.getHandle(), flags, standard.getValue(), pCount, pRecord));
		return pRecord.getValue();
	}

	private static native int FCRecordCreateFromMemory(ByteBuffer pDataBuffer, NativeSize size, int flags, int standard, NativeSizeByReference pCount, HNObjectByReference pRecord);

	/**
	 * Parses the bytes from the buffer's current position to its limit, passing 0 as the flags.
	 */
	private static HNObject create(ByteBuffer data, BDIFStandard standard) {
		if (data == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference pRecord = new HNObjectByReference();
		NativeSizeByReference pCount = new NativeSizeByReference();
		try {
			// The finally block advances the buffer position by the byte count that native code
			// reports as consumed. For example, with position 10, 500 bytes remaining and 120
			// bytes consumed, the position ends at 130, so a following record in the same buffer
			// can be read next.
			NResult.check(FCRecordCreateFromMemory(data, new NativeSize(data.remaining()), 0, standard.getValue(), pCount, pRecord));
			return pRecord.getValue();
		} finally {
			((Buffer) data).position(data.position() + pCount.getValue().intValue());
		}
	}

	private static native int FCRecordTypeOf(HNObjectByReference pHType);

	/**
	 * Asks the native library for this class's type handle and wraps it as an NType.
	 */
	public static NType nativeTypeOf() {
		NType nCls = null;
		HNObjectByReference pHType = new HNObjectByReference();
		NResult.check(FCRecordTypeOf(pHType));
		HNObject handle = pHType.getValue();
		try {
			nCls = fromHandle(handle, true, true, NType.class);
			// The type object now owns the handle
			handle = null;
		} finally {
			// After a successful fromHandle the local handle is set to null, so this releases the
			// handle only when the conversion threw.
			unref(handle);
		}
		return nCls;
	}

	private static native int FCRecordSetTemporalSemantics(HNObject hRecord, int semantics, short valueInMilliseconds);

	private static native int FCRecordGetTemporalSemanticsInMilliseconds(HNObject hRecord, ShortByReference pValueInMilliseconds);

	private static native int FCRecordGetTemporalSemantics(HNObject hRecord, IntByReference pSemantics);

	private static native int FCRecordSetFaceImageCapacity(HNObject hRecord, int capacity);

	private static native int FCRecordGetFaceImageCapacity(HNObject hRecord, IntByReference pCapacity);

	private static native int FCRecordGetStandard(HNObject hRecord, IntByReference pStandard);

	private static native int FCRecordGetVersion(HNObject hRecord, ShortByReference pVersion);

	private static native int FCRecordGetCertificationFlag(HNObject hRecord, BooleanByReference pValue);

	private static native int FCRecordGetFaceImage(HNObject hRecord, int index, HNObjectByReference pFaceImage);

	private static native int FCRecordGetFaceImageCount(HNObject hRecord, IntByReference pCount);

	private static native int FCRecordAddFaceImageEx(HNObject hRecord, HNObject hFaceImage, IntByReference pIndex);

	private static native int FCRecordRemoveFaceImageAt(HNObject hRecord, int index);

	private static native int FCRecordClearFaceImages(HNObject hRecord);

	/**
	 * Maps the supported list operations onto the record's native face image functions: add
	 * without index, clear, get by index, capacity, remove at index and size. Every other
	 * operation throws UnsupportedOperationException, so inserting or replacing at an index is not
	 * possible through this collection.
	 */
	public static final class FaceImageCollection extends NObjectCollection<FCRFaceImage> {

		FaceImageCollection(FCRecord owner) {
			super(FCRFaceImage.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject value, IntByReference pIndex) {
			return FCRecordAddFaceImageEx(handle, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return FCRecordClearFaceImages(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<FCRFaceImage> out, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference out, IntByReference pCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pValue) {
			return FCRecordGetFaceImageCapacity(handle, pValue);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference pHObject) {
			return FCRecordGetFaceImage(handle, index, pHObject);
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
			return FCRecordRemoveFaceImageAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int startIndex, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject value, IntByReference pIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return FCRecordSetFaceImageCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return FCRecordGetFaceImageCount(handle, pSize);
		}

	}

	/**
	 * Created once per wrapper in the private constructor and bound to this record as its owner.
	 */
	private FaceImageCollection faceImages;

	/**
	 * Builds a new record for the standard and version, with 0 as the native stream argument.
	 */
	public FCRecord(BDIFStandard standard, NVersion version) {
		this(create(standard, version, 0), true);
	}

	public FCRecord(BDIFStandard standard, NVersion version, int flags) {
		this(create(standard, version, flags), true);
	}

	public FCRecord(FCRecord srcRecord, int flags, BDIFStandard standard, NVersion version) {
		this(create(srcRecord, flags, standard, version), true);
	}

	/**
	 * Same as the four-argument conversion constructor with flags 0.
	 */
	public FCRecord(FCRecord srcRecord, BDIFStandard standard, NVersion version) {
		this(create(srcRecord, 0, standard, version), true);
	}

	public FCRecord(NImage nImage, FCRFaceImageType faceImageType, FCRImageDataType imageDataType, int flags, BDIFStandard standard, NVersion version) {
		this(create(nImage, faceImageType, imageDataType, flags, standard, version), true);
	}

	public FCRecord(NImage nImage, FCRFaceImageType faceImageType, FCRImageDataType imageDataType, BDIFStandard standard, NVersion version) {
		this(create(nImage, faceImageType, imageDataType, 0, standard, version), true);
	}

	public FCRecord(NBuffer buffer, int flags, BDIFStandard standard) {
		this(create(buffer, flags, standard), true);
	}

	public FCRecord(NBuffer buffer, BDIFStandard standard) {
		this(create(buffer, 0, standard), true);
	}

	/**
	 * Side effect: the caller's ByteBuffer position moves past the bytes that the native parser
	 * consumed.
	 */
	public FCRecord(ByteBuffer buffer, BDIFStandard standard) {
		this(create(buffer, standard), true);
	}

	/**
	 * handleCreated is true when a public constructor has just obtained the handle from a create
	 * call, and false when the registered factory wraps an existing native handle.
	 */
	private FCRecord(HNObject handle, boolean handleCreated) {
		super(handle, handleCreated);
		faceImages = new FaceImageCollection(this);
	}

	//==============================
	// PROPERTIES
	//==============================

	public FaceImageCollection getFaceImages() {
		// Returns the same collection instance on each call; its operations act directly on the
		// native record.
		return faceImages;
	}

	public BDIFStandard getStandard() {
		IntByReference pStandard = new IntByReference();
		NResult.check(FCRecordGetStandard(getHandle(), pStandard));
		return BDIFStandard.get(pStandard.getValue());
	}

	public BDIFFaceTemporalSemantics getTemporalSemantics() {
		IntByReference pSemantics = new IntByReference();
		NResult.check(FCRecordGetTemporalSemantics(getHandle(), pSemantics));
		return BDIFFaceTemporalSemantics.get(pSemantics.getValue());
	}

	public int getTemporalSemanticsInMilliseconds() {
		ShortByReference pValueInMilliseconds = new ShortByReference();
		NResult.check(FCRecordGetTemporalSemanticsInMilliseconds(getHandle(), pValueInMilliseconds));
		// The native value is an unsigned 16-bit count read into a signed short, and masking
		// restores it. A stored 40000 comes back as the short -25536, and -25536 & 0xFFFF is
		// 40000.
		return pValueInMilliseconds.getValue() & 0xFFFF;
	}

	public NVersion getVersion() {
		ShortByReference pVersion = new ShortByReference();
		NResult.check(FCRecordGetVersion(getHandle(), pVersion));
		// The version arrives as the packed short that create and convert pass down through
		// NVersion.getValue(), and it is rebuilt from that value.
		return new NVersion(pVersion.getValue());
	}

	public boolean isCertificationFlag() {
		BooleanByReference pValue = new BooleanByReference();
		NResult.check(FCRecordGetCertificationFlag(getHandle(), pValue));
		return pValue.getValue();
	}

	public void setTemporalSemantics(BDIFFaceTemporalSemantics temporalSemantics) {
		// Sets the semantics with a millisecond value of 0.
		setTemporalSemantics(temporalSemantics, 0);
	}

	public void setTemporalSemantics(BDIFFaceTemporalSemantics temporalSemantics, int valueInMilliseconds) {
		// Only values from 0 to 65535 are accepted, because the cast below keeps just 16 bits;
		// 65536 would wrap to 0.
		if (valueInMilliseconds < 0) {
			throw new IllegalArgumentException("valueInMilliseconds is less than zero");
		}
		if (valueInMilliseconds > 65535) {
			throw new IllegalArgumentException("valueInMilliseconds is greater than maximal allowed value");
		}
		NResult.check(FCRecordSetTemporalSemantics(getHandle(), temporalSemantics.getValue(), (short) valueInMilliseconds));
	}

	public void setTemporalSemanticsInMilliseconds(int valueInMilliseconds) {
		// Always sets the semantics to NUMBER_OF_MILLISECONDS, so the millisecond value cannot be
		// stored without also changing the semantics.
		setTemporalSemantics(BDIFFaceTemporalSemantics.NUMBER_OF_MILLISECONDS, valueInMilliseconds);
	}

}
