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
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Java wrapper over a native fingerprint image record. Every property read or write goes straight
 * to the native object through its handle. Only the finger view collection is held on the Java
 * side.
 */
public final class FIRecord extends NObject implements Cloneable {

	public static final int MAX_FINGER_COUNT_V10 = 255;
	public static final int MAX_FINGER_COUNT_V20 = 42;
	public static final int MAX_FINGER_COUNT_V25 = 42;
	public static final int MAX_FINGER_VIEW_COUNT_PER_FINGER_V10 = 255;
	public static final int MAX_FINGER_VIEW_COUNT_PER_FINGER_V20 = 16;
	public static final int MAX_FINGER_VIEW_COUNT_PER_FINGER_V25 = 16;
	/**
	 * 42 fingers times 16 views each gives 672 views in one record.
	 */
	public static final int MAX_FINGER_VIEW_COUNT_V20 = MAX_FINGER_COUNT_V20 * MAX_FINGER_VIEW_COUNT_PER_FINGER_V20;
	/**
	 * Same product as for version 2.0: 42 * 16 = 672.
	 */
	public static final int MAX_FINGER_VIEW_COUNT_V25 = MAX_FINGER_COUNT_V25 * MAX_FINGER_VIEW_COUNT_PER_FINGER_V25;

	public static final NVersion VERSION_ISO_10 = new NVersion((byte)1, (byte)0);
	/**
	 * Same major and minor numbers as the ISO 1.0 constant, so the version alone does not tell the
	 * two formats apart; the standard passed with it does.
	 */
	public static final NVersion VERSION_ANSI_10 = new NVersion((byte)1, (byte)0);
	public static final NVersion VERSION_ISO_20 = new NVersion((byte)2, (byte)0);
	public static final NVersion VERSION_ANSI_25 = new NVersion((byte)2, (byte)5);
	/**
	 * These are the same instances as the 2.0 and 2.5 constants, not copies.
	 */
	public static final NVersion VERSION_ISO_CURRENT = VERSION_ISO_20;
	public static final NVersion VERSION_ANSI_CURRENT = VERSION_ANSI_25;

	/**
	 * Live view over the finger views held by the native record. Reading, counting, clearing,
	 * removal by index, capacity and appending are backed by native calls. Replacing an item,
	 * inserting at an index, range removal, bulk reads and change notifications throw
	 * UnsupportedOperationException.
	 */
	public final static class FingerViewCollection extends NObjectCollection<FIRFingerView> {

	    // ===========================================================
	    // Constructor
		// ===========================================================

		FingerViewCollection(final FIRecord parent) {
			// The parent record supplies the handle that every native call in this collection runs
			// against.
			super(FIRFingerView.class, parent);
		}

		// ===========================================================
		// 	Native Methods
		// ===========================================================

		@Override
		protected int getCapacityNative(final HNObject handle, final IntByReference capacity) {
			return FIRecordGetFingerViewCapacity(handle, capacity);
		}

		@Override
		protected int setCapacityNative(final HNObject handle, final int capacity) {
			return FIRecordSetFingerViewCapacity(handle, capacity);
		}

		@Override
		protected int getNative(final HNObject handle, final int index, HNObjectByReference item) {
			return FIRecordGetFingerView(handle, index, item);
		}

		@Override
		protected int setNative(final HNObject handle, final int index, final HNObject item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(final HNObject handle, final int index, final HNObject item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(final HNObject handle) {
			return FIRecordClearFingerViews(handle);
		}

		@Override
		protected int sizeNative(final HNObject handle, final IntByReference size) {
			return FIRecordGetFingerViewCount(handle, size);
		}

		@Override
		protected int addCollectionChangedNative(final HNObject handle, final HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(final HNObject handle, final HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<FIRFingerView> data, int type) {
			throw new UnsupportedOperationException();

		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference data, IntByReference length) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return FIRecordRemoveFingerViewAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Appending goes through here; the native side reports the index the view was placed at.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject file, IntByReference index) {
			return FIRecordAddFingerView(handle, file, index);
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Flags are bit masks, combined with OR and passed as the flags argument of the constructors.
	 */
	public static final int FLAG_PROCESS_FIRST_FINGER_ONLY = 0x0100;
	public static final int FLAG_PROCESS_FIRST_FINGER_VIEW_PER_FINGER_ONLY = 0x1000;
	/**
	 * Bitwise OR of the two flags above (0x0100 | 0x1000 = 0x1100), so passing it sets both at
	 * once.
	 */
	public static final int FLAG_PROCESS_FIRST_FINGER_VIEW_ONLY = 0x1100;
	/**
	 * 255 * 255 = 65025 views for a version 1.0 record.
	 */
	public static final int MAXFINGERVIEWCOUNTV10 = MAX_FINGER_COUNT_V10 * MAX_FINGER_VIEW_COUNT_PER_FINGER_V10;

    // ===========================================================
    // Private fields
    // ===========================================================

	private FingerViewCollection fingerViews;

    // ===========================================================
    // 	Native Methods
    // ===========================================================

	static {
		// Binds the native methods declared below to the biometrics library. This must happen
		// before any of them is called, which the class initializer ensures.
		Native.register(FIRecord.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the native type with a factory, so handles of this type returned by the
		// library can be wrapped as FIRecord.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference ppType) {
				return FIRecordTypeOf(ppType);
			}
		}, FIRecord.class, new FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new FIRecord(handle, false);
			}
		}, FIRImageCompressionAlgorithm.class);
	}

	private static native int FIRecordAddFingerView(HNObject hSrcRecord, HNObject hDstFingerView, IntByReference pPosition);

	private static native int FIRecordClearFingerViews(HNObject hSrcRecord);

	private static native int FIRecordCreateEx(int standardValue, short versionValue, int flags, HNObjectByReference phRecord);

	private static native int FIRecordCreateFromFIRecordEx(HNObject HSrcRecord, int flags, int standardVal, short versionVal, HNObjectByReference phDstRecord);

	private static native int FIRecordCreateFromMemory(ByteBuffer buffer, NativeSize bufferSize, int flags, int iBDifStandardValue, NativeSizeByReference bufferPosition, HNObjectByReference phRecord);

	private static native int FIRecordCreateFromMemoryN(HNObject buffer, int flags, int iBDifStandardValue, NativeSizeByReference bufferPosition, HNObjectByReference phRecord);

	private static native int FIRecordCreateFromNImageEx(HNObject hImage, short imageAcquisitionLevel, int scaleUnitsValue,
			short horzScanResolution, short vertScanResolution, byte imagePixelDepth, int compressionAlgorithmValue,
			int imagePositionValue, int cbeffProductId,	int standardVal, short verssionVal,  HNObjectByReference phRecord);

	private static native int FIRecordGetCaptureDeviceId(HNObject hSrcRecord, ShortByReference pCaptureDeviceId);

	private static native int FIRecordGetCbeffProductId(HNObject hSrcRecord, IntByReference pCbeffProductId);

	private static native int FIRecordGetCertificationFlag(HNObject hSrcRecord, BooleanByReference pCertificationFlag);

	private static native int FIRecordGetFingerView(HNObject hSrcRecord, int position, HNObjectByReference phDstFingerView);

	private static native int FIRecordGetFingerViewCapacity(HNObject hSrcRecord, IntByReference pCount);

	private static native int FIRecordGetFingerViewCount(HNObject hSrcRecord, IntByReference pCount);

	private static native int FIRecordGetHorzImageResolution(HNObject hSrcRecord, ShortByReference pHorzImageResolution);

	private static native int FIRecordGetHorzScanResolution(HNObject hSrcRecord, ShortByReference pHorzScanResolution);

	private static native int FIRecordGetImageAcquisitionLevel(HNObject hSrcRecord, ShortByReference pImageAcquisitionLevel);

	private static native int FIRecordGetImageCompressionAlgorithm(HNObject hSrcRecord, IntByReference pImageCompressionAlgorithmValue);

	private static native int FIRecordGetPixelDepth(HNObject hSrcRecord, ByteByReference pImagePixelDepth);

	private static native int FIRecordGetScaleUnits(HNObject hSrcRecord, IntByReference pScaleUnitsValue);

	private static native int FIRecordGetStandard(HNObject hSrcRecord, IntByReference pBDIFStandardValue);

	private static native int FIRecordGetVersion(HNObject hSrcRecord, ShortByReference pVersion);

	private static native int FIRecordGetVertImageResolution(HNObject hSrcRecord, ShortByReference pVertImageResolution);

	private static native int FIRecordGetVertScanResolution(HNObject hSrcRecord, ShortByReference pVertScanResolution);

	private static native int FIRecordRemoveFingerViewAt(HNObject hSrcRecord, int position);

	private static native int FIRecordSetCaptureDeviceId(HNObject hSrcRecord, short captureDeviceId);

	private static native int FIRecordSetCbeffProductId(HNObject hSrcRecord, int cbeffProductId);

	private static native int FIRecordSetCertificationFlag(HNObject hSrcRecord, boolean certificationFlag);

	private static native int FIRecordSetFingerViewCapacity(HNObject hSrcRecord, int count);

	private static native int FIRecordSetHorzImageResolution(HNObject hSrcRecord, short horzImageResolution);

	private static native int FIRecordSetHorzScanResolution(HNObject hSrcRecord, short horzScanResolution);

	private static native int FIRecordSetImageAcquisitionLevel(HNObject hSrcRecord, short imageAcquisitionLevel);

	private static native int FIRecordSetImageCompressionAlgorithm(HNObject hSrcRecord, int imageCompressionAlgorithm);

	private static native int FIRecordSetPixelDepth(HNObject hSrcRecord, byte imagePixelDepth);

	private static native int FIRecordSetScaleUnits(HNObject hSrcRecord, int scaleUnitsValue);

	private static native int FIRecordSetVertImageResolution(HNObject hSrcRecord, short vertImageResolution);

	private static native int FIRecordSetVertScanResolution(HNObject hSrcRecord, short vertScanResolution);

	private static native int FIRecordTypeOf(HNObjectByReference phType);

    // ===========================================================
    // Special methods
	// ===========================================================

    private static HNObject create(BDIFStandard standard, NVersion version, int flags) {
    	HNObjectByReference handle = new HNObjectByReference();
    	int result = FIRecordCreateEx(standard.getValue(), version.getValue(), flags, handle);
    	NResult.check(result);
    	return handle.getValue();
    }

    private static HNObject create(FIRecord sourceRecord, int flags, BDIFStandard standard, NVersion version) {
    	// Both null checks run before any native object is allocated, so a rejected argument
    	// leaves nothing to release.
    	if (sourceRecord == null) {
			throw new NullPointerException("srcRecord");
		}
    	if (version == null) {
    		throw new NullPointerException("version");
    	}
    	HNObjectByReference handle = new HNObjectByReference();
    	// Builds a separate native record from the source one; the new handle belongs to the new
    	// wrapper.
    	int result = FIRecordCreateFromFIRecordEx(sourceRecord.getHandle(), flags, standard.getValue(), version.getValue(), handle);
    	NResult.check(result);
    	return handle.getValue();
    }

    private static HNObject create(NImage image, short imageAcquisitionLevel, BDIFScaleUnits scaleUnits, int horzScanResolution,
    		int vertScanResolution, byte imagePixelDepth, FIRImageCompressionAlgorithm compressionAlgorithm, BDIFFPPosition imagePosition,
    		int cbeffProductId, BDIFStandard standard, NVersion version) {
    	if (image == null) {
			throw new NullPointerException("nImage");
		}
    	// Scan resolutions are checked against the unsigned 16-bit range because they are narrowed
    	// to short below; 70000 would otherwise turn into 4464. All checks run before any native
    	// object is allocated.
    	if (horzScanResolution < 0) {
    		throw new IllegalArgumentException("horzScanResolution is less than zero");
    	}
    	if (horzScanResolution > 0xffff) {
    		throw new IllegalArgumentException("horzScanResolution is greater than maximal allowed value");
    	}
    	if (vertScanResolution < 0) {
    		throw new IllegalArgumentException("vertScanResolution is less than zero");
    	}
    	if (vertScanResolution > 0xffff) {
    		throw new IllegalArgumentException("vertScanResolution is greater than maximal allowed value");
    	}
    	if (version == null) {
    		throw new NullPointerException("version");
    	}
    	HNObjectByReference handle = new HNObjectByReference();
    	// The casts keep the low 16 bits, so 65535 reaches the native side as the short -1 with
    	// the same bit pattern.
    	int result = FIRecordCreateFromNImageEx(image.getHandle(), imageAcquisitionLevel, scaleUnits.getValue(),
    			(short)horzScanResolution, (short)vertScanResolution, imagePixelDepth, compressionAlgorithm.getValue(),
    			imagePosition.getValue(), cbeffProductId, standard.getValue(), version.getValue(), handle);
    	NResult.check(result);
    	return handle.getValue();
    }

    private static HNObject create(NBuffer buffer, int flags, BDIFStandard standard) {
    	if (buffer == null) {
    		throw new NullPointerException("buffer");
    	}
    	HNObjectByReference handle = new HNObjectByReference();
    	// The consumed byte count is written here but not read, and the NBuffer is not moved. Only
    	// the ByteBuffer overload advances its input.
    	NativeSizeByReference position = new NativeSizeByReference();
    	int result = FIRecordCreateFromMemoryN(buffer.getHandle(), flags, standard.getValue(), position, handle);
    	NResult.check(result);
    	return handle.getValue();
    }

	private static HNObject create(ByteBuffer buffer, BDIFStandard standard) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference handle = new HNObjectByReference();
		NativeSizeByReference position = new NativeSizeByReference();
		int result;
		// The finally block moves the position even when the result check throws, so the buffer is
		// advanced by whatever count the native call reported. If 80 of 100 offered bytes are
		// parsed from position 10, the position ends at 90. The cast calls Buffer.position(int),
		// not the ByteBuffer override that exists only from Java 9, so the class also runs on Java
		// 8.
		try {
			// Only the bytes between position and limit are offered: a buffer at position 10 with
			// limit 110 passes a size of 100. Flags are always 0 on this path.
			result = FIRecordCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, standard.getValue(), position, handle);
			NResult.check(result);
			return handle.getValue();
		} finally {
			// Advance the buffer past the bytes consumed by the native parser
			((Buffer) buffer).position(buffer.position() + position.getValue().intValue());
		}
	}

	/**
	 * Returns the native type descriptor for FIRecord. The handle is released here only if
	 * wrapping it fails; on success the returned NType owns it.
	 */
	public static NType nativeTypeOf() {
		int result;
		HNObjectByReference pType = new HNObjectByReference();
		result = FIRecordTypeOf(pType);
		NResult.check(result);
		HNObject handle = pType.getValue();
		boolean success = false;
		NType value = null;
		try {
			value = NObject.fromHandle(handle, true, true, NType.class);
			success = true;
			return value;
		} finally {
			if (!success) {
				NObject.unref(handle);
			}
		}
	}

    // ===========================================================
	// Constructor
	// ===========================================================

	/**
	 * Creates new empty instance of NFIRecord class object and sets standard and version of NFIRecord object.
	 * @param standard Biometric data interchange format standard such as ISO/IEC 19794 or ANSI/NIST-ITL.
	 * @param version Version of NFIRecord object.
	 */
	public FIRecord(BDIFStandard standard, NVersion version) {
		// Passes 0 for flags, so no processing flag bits are set.
		this(create(standard, version, 0), true);
	}

	/**
	 * Creates new empty instance of NFIRecord class object and sets standard and version of NFIRecord object.
	 * @param standard Biometric data interchange format standard such as ISO/IEC 19794 or ANSI/NIST-ITL.
	 * @param version Version of NFIRecord object.
	 * @param flags individual bits indicate processing modifications.
	 */
	public FIRecord(BDIFStandard standard, NVersion version, int flags) {
		this(create(standard, version, flags), true);
	}

	/**
	 * Creates new instance of NFIRecord class object made of given NFIRecord object with finger views eventually without attributes and quality blocks, and sets standard and version of NFIRecord object.
	 * @param sourceRecord Source NFIRecord object.
	 * @param processingFlags Individual bits indicate processing modifications.
	 * @param standard Biometric data interchange format standard such as ISO/IEC 19794 or ANSI/NIST-ITL.
	 * @param version Version of NFIRecord object.
	 */
	public FIRecord(FIRecord sourceRecord, int processingFlags, BDIFStandard standard, NVersion version) {
		this(create(sourceRecord, processingFlags, standard, version), true);
	}

    /**
	 * Creates new instance of NFIRecord class object made of given NFIRecord object with finger views eventually without attributes and
	 * quality blocks, and sets standard and version of NFIRecord object
	 * @param sourceRecord Source NFIRecord object.
	 * @param standard Biometric data interchange format standard such as ISO/IEC 19794 or ANSI/NIST-ITL.
	 * @param version Version of NFIRecord object.
	 */
	public FIRecord(FIRecord sourceRecord, BDIFStandard standard, NVersion version) {
		this(create(sourceRecord, 0, standard, version), true);
	}

	/**
	 * Creates new instance of NFIRecord class object made of one NImage object and passed parameters, and sets standard and version of NFIRecord object.
	 * @param image Encoded and optionally compressed image.
	 * @param imageAcquisitionLevel Friction ridge image acquisition level.
	 * @param units Scale units of NFIRecord object.
	 * @param horzScanResolution Horizontal nominal scanning resolution of NFIRecord object.
	 * @param vertScanResolution Vertical nominal scanning resolution of NFIRecord object.
	 * @param imagePixelDepth Nominal gray-scale/color quantization level. Number of bits per pixel that defines photometric interpretation.
	 * @param compressionAlgorithm Algorithm used to compress the image data.
	 * @param imagePosition Friction ridge image position that was captured.
	 * @param cbeffProductId Creation product ID.
	 * @param standard Biometric data interchange format standard such as ISO/IEC 19794 or ANSI/NIST-ITL.
	 * @param version Version of NFIRecord object.
	 */
	public FIRecord(NImage  image, short imageAcquisitionLevel, BDIFScaleUnits units, int horzScanResolution,
			int vertScanResolution, byte imagePixelDepth, FIRImageCompressionAlgorithm compressionAlgorithm, BDIFFPPosition imagePosition,
			int cbeffProductId, BDIFStandard standard, NVersion version) {
		this(create(image, imageAcquisitionLevel, units, horzScanResolution, vertScanResolution, imagePixelDepth,
				compressionAlgorithm, imagePosition, cbeffProductId, standard, version), true);
	}

	/**
	 * Creates new instance of NFIRecord class object made of one NImage object and passed parameters, and sets standard and version of NFIRecord object.
	 * @param image Encoded and optionally compressed image.
	 * @param imageAcquisitionLevel Friction ridge image acquisition level.
	 * @param units Scale units of NFIRecord object.
	 * @param horzScanResolution Horizontal nominal scanning resolution of NFIRecord object.
	 * @param vertScanResolution Vertical nominal scanning resolution of NFIRecord object.
	 * @param imagePixelDepth Nominal gray-scale/color quantization level. Number of bits per pixel that defines photometric interpretation.
	 * @param compressionAlgorithm Algorithm used to compress the image data.
	 * @param imagePosition Friction ridge image position that was captured.
	 * @param standard Biometric data interchange format standard such as ISO/IEC 19794 or ANSI/NIST-ITL.
	 * @param version Version of NFIRecord object.
	 */
	public FIRecord(NImage  image, short imageAcquisitionLevel, BDIFScaleUnits units, int horzScanResolution,
			int vertScanResolution, byte imagePixelDepth, FIRImageCompressionAlgorithm compressionAlgorithm, BDIFFPPosition imagePosition,
			BDIFStandard standard, NVersion version) {
		// Passes 0 as the CBEFF product ID.
		this(create(image, imageAcquisitionLevel, units, horzScanResolution, vertScanResolution, imagePixelDepth,
				compressionAlgorithm, imagePosition, 0, standard, version), true);
	}


	/**
	 * Creates new instance of NFIRecord class object made of information from given NBuffer and parses the buffer to fill in the properties of this instance.
	 * @param buffer Buffer to decode and create NFIRecord object from.
	 * @param flags individual bits indicate processing modifications.
	 * @param standard Biometric data interchange format standard such as ISO/IEC 19794 or ANSI/NIST-ITL.
	 */
	public FIRecord(NBuffer buffer, int flags, BDIFStandard standard) {
		this(create(buffer, flags,standard), true);
	}

	/**
	 * Creates new instance of NFIRecord class object made of information from given NBuffer and parses the buffer to fill in the properties of this instance.
	 * @param buffer Buffer to decode and create NFIRecord object from.
	 * @param standard Biometric data interchange format standard such as ISO/IEC 19794 or ANSI/NIST-ITL.
	 */
	public FIRecord(NBuffer buffer, BDIFStandard standard) {
		this(create(buffer, 0,standard), true);
	}

	/**
	 * Creates new instance of NFIRecord class object wrapping a native handle.
	 * @param handle Native handle of the record.
	 * @param claimHandle Flag passed to the base object together with the handle.
	 */
	private FIRecord(HNObject handle, boolean claimHandle) {
		// The second argument is passed to the base class unchanged. Public constructors pass true
		// for handles they just created; the type-map factory passes false.
		super(handle, claimHandle);
		// Built once per wrapper, so getFingerViews returns the same collection for the record's
		// whole lifetime.
		fingerViews = new FingerViewCollection(this);
	}

	/**
	 * Creates new instance of NFIRecord class object made of information from given buffer and parses the buffer to fill in the properties of this instance.
	 * @param buffer Buffer to parse and create NFIRecord from.
	 * @param standard Biometric data interchange format standard such as ISO/IEC 19794 or ANSI/NIST-ITL.
	 */
	public FIRecord(ByteBuffer buffer, BDIFStandard standard) {
		this(create(buffer, standard), true);
	}

    // ===========================================================
	// 	Final Methods
	// ===========================================================

    // --------------------------------------------
    // Object methods
    // --------------------------------------------

    /**
     * Gets CBEFF product ID of NFIRecord object.
     * @return CBEFF product ID of NFIRecord object.
     */
	public int getCBEFFProductId() {
		IntByReference pCbeffProductId = new IntByReference();
		int result;
		result = FIRecordGetCbeffProductId(getHandle(), pCbeffProductId);
		NResult.check(result);
		return pCbeffProductId.getValue();
	}

	/**
	 * Gets capture device ID of NFIRecord object.
	 * @return Capture device ID of NFIRecord object.
	 */
	public short getCaptureDeviceId() {
		ShortByReference pCaptureDeviceId = new ShortByReference();
		int result;
		result = FIRecordGetCaptureDeviceId(getHandle(), pCaptureDeviceId);
		NResult.check(result);
		return pCaptureDeviceId.getValue();
	}

	/**
	 * Gets collection of all FIRFingerView objects of NFIRecord object.
	 * @return Easy access to FIRFingerView objects.
	 */
	public FingerViewCollection getFingerViews() {
		// Always the instance created in the constructor. Its contents are read from the native
		// record on each access, not copied.
		return fingerViews;
	}

	/**
	 * Gets The horizontal resolution at which a fingerprint was captured.
	 * @return Horizontal resolution at which the fingerprint was captured.
	 */
	public int getHorzImageResolution() {
		ShortByReference pHorzImageResolution = new ShortByReference();
		int result;
		result = FIRecordGetHorzImageResolution(getHandle(), pHorzImageResolution);
		NResult.check(result);
		// The native field is unsigned 16-bit. Masking turns a raw short of -1 into 65535 instead
		// of a negative resolution.
		return pHorzImageResolution.getValue() & 0xffff;
	}

	/**
	 * Gets LScan resolution horizontal
	 * @return LScan resolution horizontal
	 */
	public int getHorzScanResolution() {
		ShortByReference pHorzScanResolution = new ShortByReference();
		int result;
		result = FIRecordGetHorzScanResolution(getHandle(), pHorzScanResolution);
		NResult.check(result);
		// Unsigned widening, as for the horizontal image resolution.
		return pHorzScanResolution.getValue() & 0xffff;
	}

	/**
	 * Gets friction ridge image acquisition level of NFIRecord object.
	 * @return Friction ridge image acquisition level of NFIRecord object.
	 */
	public short getImageAcquisitionLevel() {
		ShortByReference pImageAcquisitionLevel = new ShortByReference();
		int result;
		result = FIRecordGetImageAcquisitionLevel(getHandle(), pImageAcquisitionLevel);
		NResult.check(result);
		return pImageAcquisitionLevel.getValue();
	}

	/**
	 * Gets algorithm used to compress the image data of NFIRecord object.
	 * @return Algorithm used to compress the image data of NFIRecord object.
	 */
	public FIRImageCompressionAlgorithm getImageCompressionAlgorithm() {
		IntByReference pImageCompressionAlgorithmValue = new IntByReference();
		int result;
		result = FIRecordGetImageCompressionAlgorithm(getHandle(), pImageCompressionAlgorithmValue);
		NResult.check(result);
		// The native integer is mapped back through the enum lookup, matching the getValue() sent
		// by setImageCompressionAlgorithm.
		return FIRImageCompressionAlgorithm.get(pImageCompressionAlgorithmValue.getValue());
	}

	/**
	 * Gets number of bits per pixel that defines photometric interpretation.
     * @return Number of bits per pixel that defines photometric interpretation.
     */
	public byte getPixelDepth() {
		ByteByReference pimagePixelDepth = new ByteByReference();
		int result;
		result = FIRecordGetPixelDepth(getHandle(), pimagePixelDepth);
		NResult.check(result);
		// Returned as a signed byte; depths above 127 come back negative unless the caller masks
		// with 0xff.
		return pimagePixelDepth.getValue();
	}

	/**
	 * Gets resolution units of NFIRecord object.
	 * @return Resolution units of NFIRecord object.
	 */
	public BDIFScaleUnits getScaleUnits() {
		IntByReference pintScaleUnits = new IntByReference();
		int result;
		result = FIRecordGetScaleUnits(getHandle(), pintScaleUnits);
		NResult.check(result);
		return BDIFScaleUnits.get(pintScaleUnits.getValue());
	}

	/**
	 * Gets standard of NFIRecord object
	 * @return Standard of NFIRecord object.
	 */
	public BDIFStandard getStandard() {
		IntByReference pintStandard = new IntByReference();
		int result;
		result = FIRecordGetStandard(getHandle(), pintStandard);
		NResult.check(result);
		return BDIFStandard.get(pintStandard.getValue());
	}

	/**
	 * Gets version of NFIRecord object
	 * @return Version of NFIRecord object.
	 */
	public NVersion getVersion() {
		ShortByReference pVersion = new ShortByReference();
		int result;
		result = FIRecordGetVersion(getHandle(), pVersion);
		NResult.check(result);
		// The version comes back as one short and is rebuilt into a new NVersion on each call.
		return new NVersion(pVersion.getValue());
	}

	/**
	 * Gets the vertical resolution at which the fingerprint was captured.
	 * @return Vertical resolution at which the fingerprint was captured.
	 */
	public int getVertImageResolution() {
		ShortByReference pVertImageResolution = new ShortByReference();
		int result;
		result = FIRecordGetVertImageResolution(getHandle(), pVertImageResolution);
		NResult.check(result);
		// Unsigned widening, as for the horizontal image resolution.
		return pVertImageResolution.getValue() & 0xffff;
	}

	/**
	 * Gets LScan resolution vertical
	 * @return LScan resolution vertical
	 */
	public int getVertScanResolution() {
		ShortByReference pVertScanResolution = new ShortByReference();
		int result;
		result = FIRecordGetVertScanResolution(getHandle(), pVertScanResolution);
		NResult.check(result);
		// Unsigned widening, as for the horizontal image resolution.
		return pVertScanResolution.getValue() & 0xffff;
	}

	/**
	 * Gets True, if the capture device meets the requirements of the image acquisition level
	 * @return True or False, boolean value
	 */
	public boolean isCertificationFlag() {
		BooleanByReference pCertificationFlag = new BooleanByReference();
		int result;
		result = FIRecordGetCertificationFlag(getHandle(), pCertificationFlag);
		NResult.check(result);
		return pCertificationFlag.getValue();
	}

	/**
	 * Sets CBEFF product ID of NFIRecord object.
	 * @param cbeffProductId CBEFF product ID of NFIRecord object.
	 */
	public void setCBEFFProductId(int cbeffProductId) {
		int result;
		result = FIRecordSetCbeffProductId(getHandle(), cbeffProductId);
		NResult.check(result);
	}

	/**
	 * Sets capture device ID of NFIRecord object.
	 * @param captureDeviceId Capture device ID of NFIRecord object.
	 */
	public void setCaptureDeviceId(short captureDeviceId) {
		int result;
		result = FIRecordSetCaptureDeviceId(getHandle(), captureDeviceId);
		NResult.check(result);
	}

	/**
	 * Sets True, if the capture device meets the requirements of the image acquisition level
	 * @param certificationFlag True or False, boolean value
	 */
	public void setCertificationFlag(boolean certificationFlag) {
		int result;
		result = FIRecordSetCertificationFlag(getHandle(), certificationFlag);
		NResult.check(result);
	}

	/**
	 * Sets The horizontal resolution at which a fingerprint was captured.
	 * @param horzImageResolution Horizontal resolution at which the fingerprint was captured.
	 */
	public void setHorzImageResolution(int horzImageResolution) {
		// The accepted range is 0 to 65535 because the value is stored as an unsigned 16-bit
		// field. The checks run before the native call, so a rejected value leaves the record
		// unchanged.
		if (horzImageResolution < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (horzImageResolution > 0xffff) {
    		throw new IllegalArgumentException("value is greater than maximal allowed value");
    	}
		int result;
		// 65535 is sent as (short)-1, and getHorzImageResolution masks it back to 65535.
		result = FIRecordSetHorzImageResolution(getHandle(), (short)horzImageResolution);
		NResult.check(result);
	}

	/**
	 * Sets LScan resolution horizontal
	 * @param horzScanResolution LScan resolution horizontal
	 */
	public void setHorzScanResolution(int horzScanResolution){
		// Same 0 to 65535 range and narrowing as the horizontal image resolution.
		if (horzScanResolution < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (horzScanResolution > 0xffff) {
    		throw new IllegalArgumentException("value is greater than maximal allowed value");
    	}
		int result;
		result = FIRecordSetHorzScanResolution(getHandle(), (short)horzScanResolution);
		NResult.check(result);
	}

	/**
	 * Sets friction ridge image acquisition level of NFIRecord object.
	 * @param imageAcquisitionLevel Friction ridge image acquisition level of NFIRecord object.
	 */
	public void setImageAcquisitionLevel(short imageAcquisitionLevel) {
		int result;
		result = FIRecordSetImageAcquisitionLevel(getHandle(), imageAcquisitionLevel);
		NResult.check(result);
	}

	/**
	 * Sets algorithm used to compress the image data of NFIRecord object.
	 * @param imageCompressionAlgorithm Algorithm used to compress the image data of NFIRecord object.
	 */
	public void setImageCompressionAlgorithm(FIRImageCompressionAlgorithm imageCompressionAlgorithm) {
		int result;
		result = FIRecordSetImageCompressionAlgorithm(getHandle(), imageCompressionAlgorithm.getValue());
		NResult.check(result);
	}

	/**
	 * Sets number of bits per pixel that defines photometric interpretation.
     * @param pixelDepth Number of bits per pixel that defines photometric interpretation.
     */
	public void setPixelDepth(byte pixelDepth) {
		int result;
		result = FIRecordSetPixelDepth(getHandle(), pixelDepth);
		NResult.check(result);
	}

	/**
	 * Sets resolution units of NFIRecord object.
	 * @param scaleUnits Resolution units of NFIRecord object.
	 */
	public void setScaleUnits(BDIFScaleUnits  scaleUnits) {
		int result;
		result = FIRecordSetScaleUnits(getHandle(), scaleUnits.getValue());
		NResult.check(result);
	}

	/**
	 * Sets the vertical resolution at which the fingerprint was captured.
	 * @param vertImageResolution Vertical resolution at which the fingerprint was captured.
	 */
	public void setVertImageResolution(int vertImageResolution) {
		// Same 0 to 65535 range and narrowing as the horizontal image resolution.
		if (vertImageResolution < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (vertImageResolution > 0xffff) {
    		throw new IllegalArgumentException("value is greater than maximal allowed value");
    	}
		int result;
		result = FIRecordSetVertImageResolution(getHandle(), (short)vertImageResolution);
		NResult.check(result);
	}

	/**
	 * Sets LScan resolution vertical
	 * @param vertScanResolution LScan resolution vertical
	 */
	public void setVertScanResolution(int vertScanResolution) {
		// Same 0 to 65535 range and narrowing as the horizontal image resolution.
		if (vertScanResolution < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (vertScanResolution > 0xffff) {
    		throw new IllegalArgumentException("value is greater than maximal allowed value");
    	}
		int result;
		result = FIRecordSetVertScanResolution(getHandle(), (short)vertScanResolution);
		NResult.check(result);
	}

}
