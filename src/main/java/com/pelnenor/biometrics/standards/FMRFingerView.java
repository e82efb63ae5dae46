/*
 * Wraps one native fingerprint-view object of an FMR record, so Java code can read and write its
 * header fields and edit its lists of minutiae, cores, deltas, certification blocks, quality
 * blocks and per-minutia neighbors. Each accessor follows the same path: take the handle from
 * getHandle, call a JNA-registered static native function with by-reference holders or
 * caller-filled structures, pass the returned status to NResult.check, then turn the raw value
 * into a Java type. Unsigned 16-bit fields are widened with a 0xFFFF mask, and enum codes are
 * mapped through each enum's get. The seven collection wrappers are built once per view and share
 * it as owner; each one forwards its protected hooks to the matching native function or throws
 * UnsupportedOperationException. Handles that native calls hand back are released if wrapping them
 * fails, so a Java wrapper takes ownership only on success.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.NFRecord;
import com.pelnenor.biometrics.standards.jna.BDIFCaptureDateTimeData;
import com.pelnenor.biometrics.standards.jna.BDIFCertificationBlockData;
import com.pelnenor.biometrics.standards.jna.BDIFFPMinutiaNeighborData;
import com.pelnenor.biometrics.standards.jna.BDIFQualityBlockData;
import com.pelnenor.biometrics.standards.jna.FMRCoreData;
import com.pelnenor.biometrics.standards.jna.FMRDeltaData;
import com.pelnenor.biometrics.standards.jna.FMRMinutiaData;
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
import com.pelnenor.util.NStructureArrayCollection;
import com.pelnenor.util.NStructureCollection;
import com.pelnenor.util.NVersion;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * Represents fingerprint view in FMR.
 */
public final class FMRFingerView extends NObject {

	/**
	 * The cast stores the bit pattern 0xFF in a signed byte, so as a Java byte this constant
	 * equals -1 and reads as 255 only after masking with 0xFF.
	 */
	public static final byte RIDGE_COUNT_NOT_AVAILABLE = (byte) 0xFF;
	/**
	 * 16383 is 2^14 - 1, so it fits in a signed short without the unsigned masking the size
	 * getters apply.
	 */
	public static final short MAX_DIMENSION = 16383;
	/**
	 * The core and delta limits are plain int constants with no check against them in this class's
	 * code.
	 */
	public static final int MAX_CORE_COUNT = 15;
	public static final int MAX_DELTA_COUNT = 15;
	/**
	 * 255 is the largest count an unsigned byte can hold.
	 */
	public static final int MAX_MINUTIA_COUNT = 255;
	/**
	 * At -1 this value lies outside the range of any zero-based minutia position.
	 */
	public static final int NEIGHBOR_MINUTIA_NOT_AVAILABLE = -1;

	/**
	 * Every FLAG_ constant is a single bit at its own position (bits 30, 31, 24, 16, 17 and 29),
	 * so any mix of them can be combined with bitwise OR without overlap.
	 */
	public static final int FLAG_SKIP_PELNENOR_FIELDS = 0x40000000;

	/**
	 * 0x80000000 is the int sign bit, so this constant is negative (Integer.MIN_VALUE); test it
	 * with (flags & FLAG_USE_PELNENOR_FIELDS) != 0, never with a greater-than comparison.
	 */
	public static final int FLAG_USE_PELNENOR_FIELDS = 0x80000000;

	public static final int FLAG_PROCESS_ALL_EXTENDED_DATA = 0x01000000;
	public static final int FLAG_SKIP_RIDGE_COUNTS = 0x00010000;
	public static final int FLAG_SKIP_SINGULAR_POINTS = 0x00020000;
	public static final int FLAG_OLD_CONVERT = 0x20000000;

	/**
	 * Collection of minutiae in fingerprint view.
	 */
	private MinutiaCollection minutiae;

	/**
	 * Collection of four neighbors of minutiae in fingerprint view.
	 */
	private MinutiaFourNeighborsCollection minutiaeFourNeighbors;

	/**
	 * Collection of eight neighbors of minutiae in fingerprint view.
	 */
	private MinutiaEightNeighborsCollection minutiaeEightNeighbors;

	/**
	 * Collection of cores in fingerprint view.
	 */
	private CoreCollection cores;

	/**
	 * Collection of deltas in fingerprint view.
	 */
	private DeltaCollection deltas;

	/**
	 * Collection of certification blocks in fingerprint view.
	 */
	private CertificationBlockCollection certificationBlocks;

	/**
	 * Collection of quality blocks in fingerprint view.
	 */
	private QualityBlockCollection qualityBlocks;

	// ===========================================================
	// Public constructors
	// ===========================================================

	/**
	 * Creates instance of fingerprint view in FMR.
	 * 
	 * @param standard FMR standard to create.
	 * @param version Version of fingerprint template.
	 */
	public FMRFingerView(BDIFStandard standard, NVersion version) {
		// create() runs before the private constructor, so the native object exists before any
		// collection wrapper is built, and disposable is true because this wrapper made that
		// object and owns it.
		this(FMRFingerView.create(standard, version), true);
	}

	// ===========================================================
	// Private constructors
	// ===========================================================

	private FMRFingerView(HNObject handle, boolean disposable) {
		// The base class gets the handle and the disposable flag: true for objects made by the
		// public constructor, false for handles wrapped through the FromHandle factory registered
		// in the static block.
		super(handle, disposable);
		// Minutiae must be built first: both neighbor collections on the next two lines take this
		// instance as their owner collection, and building them before it would pass them null.
		minutiae = new MinutiaCollection(this);
		// Four- and eight-neighbor wrappers share the one MinutiaCollection, so the minutia
		// position they take refers to the same list getMinutiae returns.
		minutiaeFourNeighbors = new MinutiaFourNeighborsCollection(this, minutiae);
		minutiaeEightNeighbors = new MinutiaEightNeighborsCollection(this, minutiae);
		// Cores, deltas, certification blocks and quality blocks take only this view as owner;
		// each wrapper is made once here, and every getter call returns that same instance.
		cores = new CoreCollection(this);
		deltas = new DeltaCollection(this);
		certificationBlocks = new CertificationBlockCollection(this);
		qualityBlocks = new QualityBlockCollection(this);
	}

	/**
	 * Builds a native view for the given standard and version and hands back the handle written
	 * into an HNObjectByReference out-parameter.
	 */
	private static HNObject create(BDIFStandard standard, NVersion version) {
		HNObjectByReference handle = new HNObjectByReference();
		// standard.getValue() and version.getValue() are evaluated before the native call, so a
		// null argument raises NullPointerException in Java before native code runs; the version
		// travels as a short.
		NResult.check(FmrFingerViewCreate(standard.getValue(), version.getValue(), handle));
		return handle.getValue();
	}

	// ===========================================================
	// Native methods
	// ===========================================================

	static {
		// JNA direct mapping binds every static native method of this class to the function of the
		// same name in NBiometrics.NATIVE_LIBRARY; doing it in the static initializer makes the
		// binding exist before any wrapper method can call one of them.
		Native.register(FMRFingerView.class, NBiometrics.NATIVE_LIBRARY);
		// Registers with NTypeMap a callback that asks the native side for this type and a factory
		// that wraps incoming handles as FMRFingerView; the trailing class list goes to the same
		// call.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference pType) {
				// The int returned here is the native status code; the type handle itself comes
				// back through pType.
				return FMRFingerView.FmrFingerViewTypeOf(pType);
			}
		}, FMRFingerView.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Handles reaching this factory are wrapped with disposable false, unlike objects
				// made through the public constructor.
				return new FMRFingerView(handle, false);
			}
		}, BDIFTypes.class, FMRMinutia.class, FMRCore.class, FMRDelta.class, NFRecord.class);
	}

	/**
	 * Every native function below returns an int status code and reports results through holders
	 * or caller-filled structures; they are private, so only this class and its nested collections
	 * reach them.
	 */
	private static native int FmrFingerViewTypeOf(HNObjectByReference pType);

	/**
	 * The new view's handle is written into pFmrfv; standard and version arrive as raw int and
	 * short codes.
	 */
	private static native int FmrFingerViewCreate(int standard, short version, HNObjectByReference pFmrfv);

	/**
	 * The append functions take a filled data structure and write into pIndex the position the
	 * native side gives the new element.
	 */
	private static native int FmrFingerViewAddCertificationBlock(HNObject handle, BDIFCertificationBlockData pCertificationBlock, IntByReference pIndex);

	private static native int FmrFingerViewAddCoreEx(HNObject handle, FMRCoreData pData, IntByReference pIndex);

	private static native int FmrFingerViewAddDeltaEx(HNObject handle, FMRDeltaData pData, IntByReference pIndex);

	private static native int FmrFingerViewAddMinutiaEx(HNObject handle, FMRMinutiaData pData, IntByReference pIndex);

	private static native int FmrFingerViewAddQualityBlock(HNObject handle, BDIFQualityBlockData pQualityBlock, IntByReference pIndex);

	private static native int FmrFingerViewClearCertificationBlocks(HNObject handle);

	private static native int FmrFingerViewClearCores(HNObject handle);

	private static native int FmrFingerViewClearDeltas(HNObject handle);

	private static native int FmrFingerViewClearMinutiae(HNObject handle);

	private static native int FmrFingerViewClearQualityBlocks(HNObject handle);

	private static native int FmrFingerViewGetCaptureDateAndTime(HNObject handle, BDIFCaptureDateTimeData pCaptureDateAndTime);

	private static native int FmrFingerViewGetCaptureDeviceTechnology(HNObject handle, IntByReference pCaptureDeviceTechnology);

	private static native int FmrFingerViewGetCaptureDeviceTypeId(HNObject handle, ShortByReference pCaptureDeviceTypeId);

	private static native int FmrFingerViewGetCaptureDeviceVendorId(HNObject handle, ShortByReference pCaptureDeviceVendorId);

	/**
	 * Single-element getters fill the structure the caller supplies for the element at index.
	 */
	private static native int FmrFingerViewGetCertificationBlock(HNObject handle, int index, BDIFCertificationBlockData pCertificationBlock);

	private static native int FmrFingerViewGetCertificationBlockCapacity(HNObject handle, IntByReference pCapacity);

	private static native int FmrFingerViewGetCertificationBlockCount(HNObject handle, IntByReference pCount);

	/**
	 * The plural getters return a pointer to an array in pData and its length in pCount instead of
	 * filling a caller buffer.
	 */
	private static native int FmrFingerViewGetCertificationBlocks(HNObject handle, PointerByReference pData, IntByReference pCount);

	private static native int FmrFingerViewGetCore(HNObject handle, int index, FMRCoreData pCore);

	private static native int FmrFingerViewGetCoreCapacity(HNObject handle, IntByReference pCapacity);

	private static native int FmrFingerViewGetCoreCount(HNObject handle, IntByReference pCount);

	private static native int FmrFingerViewGetCores(HNObject handle, PointerByReference pData, IntByReference pCount);

	private static native int FmrFingerViewGetDelta(HNObject handle, int index, FMRDeltaData pDelta);

	private static native int FmrFingerViewGetDeltaCapacity(HNObject handle, IntByReference pCapacity);

	private static native int FmrFingerViewGetDeltaCount(HNObject handle, IntByReference pCount);

	private static native int FmrFingerViewGetDeltas(HNObject handle, PointerByReference pData, IntByReference pCount);

	private static native int FmrFingerViewGetFingerPosition(HNObject handle, IntByReference pFingerPosition);

	private static native int FmrFingerViewGetFingerQuality(HNObject handle, ByteByReference pFingerQuality);

	private static native int FmrFingerViewGetHorzImageResolution(HNObject handle, ShortByReference pHorzImageResolution);

	private static native int FmrFingerViewGetHorzScanResolution(HNObject handle, ShortByReference pHorzScanResolution);

	private static native int FmrFingerViewGetImpressionType(HNObject handle, IntByReference pImpressionType);

	private static native int FmrFingerViewGetMinutia(HNObject handle, int index, FMRMinutiaData pMinutia);

	private static native int FmrFingerViewGetMinutiaCapacity(HNObject handle, IntByReference pCapacity);

	private static native int FmrFingerViewGetMinutiaCount(HNObject handle, IntByReference pCount);

	/**
	 * minutiaIndex picks the minutia and neighborIndex the slot within that minutia's neighbor
	 * list.
	 */
	private static native int FmrFingerViewGetMinutiaEightNeighbor(HNObject handle, int minutiaIndex, int neighborIndex,
		BDIFFPMinutiaNeighborData pMinutiaNeighborData);

	private static native int FmrFingerViewGetMinutiaEightNeighbors(HNObject handle, int minutiaIndex, PointerByReference pData, IntByReference pCount);

	private static native int FmrFingerViewGetMinutiaFourNeighbor(HNObject handle, int minutiaIndex, int neighborIndex,
		BDIFFPMinutiaNeighborData pMinutiaNeighborData);

	private static native int FmrFingerViewGetMinutiaFourNeighbors(HNObject handle, int minutiaIndex, PointerByReference pData, IntByReference pCount);

	private static native int FmrFingerViewGetMinutiae(HNObject handle, PointerByReference pData, IntByReference pCount);

	private static native int FmrFingerViewGetMinutiaeQualityFlag(HNObject handle, BooleanByReference pMinutiaeQualityFlag);

	private static native int FmrFingerViewGetQualityBlock(HNObject handle, int index, BDIFQualityBlockData pQualityBlock);

	private static native int FmrFingerViewGetQualityBlockCapacity(HNObject handle, IntByReference pCapacity);

	private static native int FmrFingerViewGetQualityBlockCount(HNObject handle, IntByReference pCount);

	private static native int FmrFingerViewGetQualityBlocks(HNObject handle, PointerByReference pData, IntByReference pCount);

	private static native int FmrFingerViewGetRidgeEndingType(HNObject handle, IntByReference pRidgeEndingType);

	private static native int FmrFingerViewGetSizeX(HNObject handle, ShortByReference pSizeX);

	private static native int FmrFingerViewGetSizeY(HNObject handle, ShortByReference sizeY);

	private static native int FmrFingerViewGetStandard(HNObject handle, IntByReference pStandard);

	private static native int FmrFingerViewGetVersion(HNObject handle, ShortByReference pVersion);

	private static native int FmrFingerViewGetVertImageResolution(HNObject handle, ShortByReference pVertImageResolution);

	private static native int FmrFingerViewGetVertScanResolution(HNObject handle, ShortByReference pVertScanResolution);

	private static native int FmrFingerViewGetViewNumber(HNObject handle, IntByReference pViewNumber);

	private static native int FmrFingerViewHasEightNeighborRidgeCounts(HNObject handle, BooleanByReference pHasEightNeighborRidgeCounts);

	private static native int FmrFingerViewHasFourNeighborRidgeCounts(HNObject handle, BooleanByReference pHasFourNeighborRidgeCounts);

	/**
	 * Insert functions place a new element at the given position, whereas the Set functions
	 * further down overwrite the element already at a position.
	 */
	private static native int FmrFingerViewInsertCertificationBlock(HNObject handle, int index, BDIFCertificationBlockData pCertificationBlock);

	private static native int FmrFingerViewInsertCore(HNObject handle, int index, FMRCoreData pCore);

	private static native int FmrFingerViewInsertDelta(HNObject handle, int index, FMRDeltaData pDelta);

	private static native int FmrFingerViewInsertMinutia(HNObject handle, int index, FMRMinutiaData pMinutia);

	private static native int FmrFingerViewInsertQualityBlock(HNObject handle, int index, BDIFQualityBlockData pQualityBlock);

	/**
	 * Each RemoveAt function drops one element by position; there is no native range removal for
	 * these lists.
	 */
	private static native int FmrFingerViewRemoveCertificationBlockAt(HNObject handle, int index);

	private static native int FmrFingerViewRemoveCoreAt(HNObject handle, int index);

	private static native int FmrFingerViewRemoveDeltaAt(HNObject handle, int index);

	private static native int FmrFingerViewRemoveMinutiaAt(HNObject handle, int index);

	private static native int FmrFingerViewRemoveQualityBlockAt(HNObject handle, int index);

	private static native int FmrFingerViewSetCaptureDateAndTime(HNObject handle, BDIFCaptureDateTimeData pCaptureDateAndTime);

	private static native int FmrFingerViewSetCaptureDeviceTechnology(HNObject handle, int captureDeviceTechnology);

	private static native int FmrFingerViewSetCaptureDeviceTypeId(HNObject handle, short captureDeviceTypeId);

	private static native int FmrFingerViewSetCaptureDeviceVendorId(HNObject handle, short captureDeviceVendorId);

	private static native int FmrFingerViewSetCertificationBlock(HNObject handle, int index, BDIFCertificationBlockData pCertificationBlock);

	/**
	 * Capacity setters take the new capacity as a plain int; the count is read separately through
	 * the Get...Count functions.
	 */
	private static native int FmrFingerViewSetCertificationBlockCapacity(HNObject handle, int capacity);

	private static native int FmrFingerViewSetCore(HNObject handle, int index, FMRCoreData pCore);

	private static native int FmrFingerViewSetCoreCapacity(HNObject handle, int capacity);

	private static native int FmrFingerViewSetDelta(HNObject handle, int index, FMRDeltaData pDelta);

	private static native int FmrFingerViewSetDeltaCapacity(HNObject handle, int capacity);

	private static native int FmrFingerViewSetFingerPosition(HNObject handle, int fingerPosition);

	private static native int FmrFingerViewSetFingerQuality(HNObject handle, byte fingerQuality);

	private static native int FmrFingerViewSetHasEightNeighborRidgeCounts(HNObject handle, boolean hasEightNeighborRidgeCounts);

	private static native int FmrFingerViewSetHasFourNeighborRidgeCounts(HNObject handle, boolean hasFourNeighborRidgeCounts);

	private static native int FmrFingerViewSetHorzImageResolution(HNObject handle, short horzImageResolution);

	private static native int FmrFingerViewSetHorzScanResolution(HNObject handle, short horzScanResolution);

	private static native int FmrFingerViewSetImpressionType(HNObject handle, int impressionType);

	private static native int FmrFingerViewSetMinutia(HNObject handle, int index, FMRMinutiaData pMinutia);

	private static native int FmrFingerViewSetMinutiaCapacity(HNObject handle, int capacity);

	private static native int FmrFingerViewSetMinutiaEightNeighbor(HNObject handle, int minutiaIndex, int neighborIndex, BDIFFPMinutiaNeighborData pNeighbors);

	private static native int FmrFingerViewSetMinutiaFourNeighbor(HNObject handle, int minutiaIndex, int neighborIndex, BDIFFPMinutiaNeighborData pNeighbors);

	private static native int FmrFingerViewSetMinutiaeQualityFlag(HNObject handle, boolean minutiaeQualityFlag);

	private static native int FmrFingerViewSetQualityBlock(HNObject handle, int index, BDIFQualityBlockData pQualityBlock);

	private static native int FmrFingerViewSetQualityBlockCapacity(HNObject handle, int capacity);

	private static native int FmrFingerViewSetRidgeEndingType(HNObject handle, int ridgeEndingType);

	private static native int FmrFingerViewSetSizeX(HNObject handle, short sizeX);

	private static native int FmrFingerViewSetSizeY(HNObject handle, short sizeY);

	private static native int FmrFingerViewSetVertImageResolution(HNObject handle, short vertImageResolution);

	private static native int FmrFingerViewSetVertScanResolution(HNObject handle, short vertScanResolution);

	/**
	 * impressionType travels as a raw int, and the handle of the produced record comes back
	 * through pRecord.
	 */
	private static native int FmrFingerViewToNFRecord(HNObject handle, int impressionType, HNObjectByReference pRecord);

	/**
	 * The outcome of the uniqueness check is written into the boolean holder, and the int return
	 * is the status code as elsewhere.
	 */
	private static native int FmrFingerViewValidateMinutiaeUniqueness(HNObject handle, BooleanByReference pValidateMinutiaeUniqueness);

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		// Asks native code for this class's type descriptor and wraps the returned handle as an
		// NType.
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(FmrFingerViewTypeOf(pType));
		final HNObject handle = pType.getValue();
		// wrapping records whether fromHandle succeeded; until it does, the handle belongs to this
		// method and must be released on the way out.
		boolean wrapping = false;
		try {
			// The two true arguments and NType.class go straight to the base-class fromHandle; the
			// flag is set only after that call returns.
			NType type = fromHandle(handle, true, true, NType.class);
			wrapping = true;
			return type;
		} finally {
			// If fromHandle threw, the flag is still false and the reference is dropped so the
			// native type handle is not leaked; on success the NType keeps it.
			if (!wrapping) {
				unref(handle);
			}
		}
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	/**
	 * Gets capture date and time.
	 * @return Capture date and time
	 */
	public BDIFCaptureDateTime getCaptureDateAndTime() {
		// A temporary structure receives the native date and time, and the finally block disposes
		// it whether or not the call or the conversion succeeds.
		BDIFCaptureDateTimeData pCaptureDateAndTime = new BDIFCaptureDateTimeData();
		try {
			NResult.check(FmrFingerViewGetCaptureDateAndTime(getHandle(), pCaptureDateAndTime));
			// getObject runs before the finally block's dispose, so the returned value is built
			// while the structure is still live.
			return pCaptureDateAndTime.getObject();

		} finally {
			pCaptureDateAndTime.dispose();
		}
	}

	/**
	 * Gets capture device technology.
	 * @return Capture device technology.
	 */
	public BDIFFPCaptureDeviceTechnology getCaptureDeviceTechnology() {
		IntByReference captureDeviceTechnology = new IntByReference();
		NResult.check(FmrFingerViewGetCaptureDeviceTechnology(getHandle(), captureDeviceTechnology));
		// The technology arrives as an int code and is mapped through
		// BDIFFPCaptureDeviceTechnology.get.
		return BDIFFPCaptureDeviceTechnology.get(captureDeviceTechnology.getValue());
	}

	/**
	 * Gets Capture device type identifier.
	 * @return Capture device type identifier.
	 */
	public int getCaptureDeviceTypeId() {
		ShortByReference captureDeviceTypeId = new ShortByReference();
		NResult.check(FmrFingerViewGetCaptureDeviceTypeId(getHandle(), captureDeviceTypeId));
		// The field is unsigned 16-bit but held in a Java short; masking with 0xFFFF widens it
		// without sign extension, so a stored 0xFFFF reads as 65535 rather than -1.
		return captureDeviceTypeId.getValue() & 0xFFFF;
	}

	/**
	 * Gets capture device vendor identifier.
	 * @return Capture device vendor identifier.
	 */
	public int getCaptureDeviceVendorId() {
		ShortByReference captureDeviceVendorId = new ShortByReference();
		NResult.check(FmrFingerViewGetCaptureDeviceVendorId(getHandle(), captureDeviceVendorId));
		// Same unsigned widening as the type id: a raw short of -32768 (bit pattern 0x8000) comes
		// back as 32768.
		return captureDeviceVendorId.getValue() & 0xFFFF;
	}

	/**
	 * Gets collection of certification blocks in fingerprint view.
	 */
	public CertificationBlockCollection getCertificationBlocks() {
		// The wrapper built in the constructor; edits made through it go to the native view via
		// the collection's hooks.
		return certificationBlocks;
	}

	/**
	 * Gets collection of cores in fingerprint view.
	 */
	public CoreCollection getCores() {
		return cores;
	}

	/**
	 * Gets collection of deltas in fingerprint view.
	 */
	public DeltaCollection getDeltas() {
		return deltas;
	}

	/**
	 * Gets finger quality.
	 */
	public byte getFingerQuality() {
		ByteByReference finalFingerQuality = new ByteByReference();
		NResult.check(FmrFingerViewGetFingerQuality(getHandle(), finalFingerQuality));
		// Returned as a signed byte with no mask, so a native value above 127 arrives negative:
		// 200 comes back as -56.
		return finalFingerQuality.getValue();
	}

	/**
	 * Gets horizontal image resolution.
	 * @return Horizontal resolution.
	 */
	public int getHorzImageResolution() {
		ShortByReference horzImageResolution = new ShortByReference();
		NResult.check(FmrFingerViewGetHorzImageResolution(getHandle(), horzImageResolution));
		// The result runs from 0 to 65535 after masking; a stored 40000 (0x9C40) reads as 40000
		// here, where the bare short would be -25536.
		return horzImageResolution.getValue() & 0xFFFF;
	}

	/**
	 * Gets horizontal scan resolution.
	 * @return Horizontal resolution.
	 */
	public int getHorzScanResolution() {
		ShortByReference horzScanResolution = new ShortByReference();
		NResult.check(FmrFingerViewGetHorzScanResolution(getHandle(), horzScanResolution));
		// Widened with the same 0xFFFF mask, so the full unsigned range survives the short holder.
		return horzScanResolution.getValue() & 0xFFFF;
	}

	/**
	 * Gets impression type.
	 */
	public BDIFFPImpressionType getImpressionType() {
		IntByReference impressionType = new IntByReference();
		NResult.check(FmrFingerViewGetImpressionType(getHandle(), impressionType));
		// The native int code is mapped through BDIFFPImpressionType.get.
		return BDIFFPImpressionType.get(impressionType.getValue());
	}

	/**
	 * Gets minutiae collection in fingerprint view.
	 */
	public MinutiaCollection getMinutiae() {
		// The same MinutiaCollection instance that both neighbor wrappers use as their owner
		// collection.
		return minutiae;
	}

	/**
	 * Gets minutiae collection which hold eight neighbors in fingerprint view.
	 */
	public MinutiaEightNeighborsCollection getMinutiaeEightNeighbors() {
		// Neighbor lists are reached per minutia and always report eight entries, the fixed size
		// set by that collection's sizeNative.
		return minutiaeEightNeighbors;
	}

	/**
	 * Gets minutiae collection which hold four neighbors in fingerprint view.
	 */
	public MinutiaFourNeighborsCollection getMinutiaeFourNeighbors() {
		// Like the eight-neighbor collection, but each minutia reports exactly four entries.
		return minutiaeFourNeighbors;
	}

	/**
	 * Gets a value indicating the FMR record that this FMR view belongs to.
	 */
	@Override
	public final FMRecord getOwner() {
		// The cast expects the owner to be an FMRecord; another owner type raises
		// ClassCastException, and a null owner passes through the cast as null.
		return ((FMRecord) super.getOwner());
	}

	/**
	 * Gets the position (e.g. which finger).
	 */
	public BDIFFPPosition getPosition() {
		IntByReference position = new IntByReference();
		NResult.check(FmrFingerViewGetFingerPosition(getHandle(), position));
		// The Java name drops the "Finger" of the native function it calls; the int code is mapped
		// through BDIFFPPosition.get.
		return BDIFFPPosition.get(position.getValue());
	}

	/**
	 * Gets collection of quality blocks in fingerprint view.
	 */
	public QualityBlockCollection getQualityBlocks() {
		// The quality-block wrapper built in the constructor, returned as the same instance on
		// every call.
		return qualityBlocks;
	}

	/**
	 * Gets ridge ending type.
	 */
	public BDIFFPMinutiaRidgeEndingType getRidgeEndingType() {
		IntByReference ridgeEndingType = new IntByReference();
		NResult.check(FmrFingerViewGetRidgeEndingType(getHandle(), ridgeEndingType));
		// The ridge-ending code is mapped through BDIFFPMinutiaRidgeEndingType.get.
		return BDIFFPMinutiaRidgeEndingType.get(ridgeEndingType.getValue());
	}

	/**
	 * Gets finger image width.
	 * @return Finger image width.
	 */
	public int getSizeX() {
		ShortByReference sizeX = new ShortByReference();
		NResult.check(FmrFingerViewGetSizeX(getHandle(), sizeX));
		// Width arrives as an unsigned 16-bit value, so the mask gives 0 to 65535.
		return sizeX.getValue() & 0xFFFF;
	}

	/**
	 * Gets finger image height.
	 * @return Finger image height.
	 */
	public int getSizeY() {
		ShortByReference sizeY = new ShortByReference();
		NResult.check(FmrFingerViewGetSizeY(getHandle(), sizeY));
		// Height is widened the same way as the width.
		return sizeY.getValue() & 0xFFFF;
	}

	/**
	 * Gets standard of fingerprint view.
	 */
	public BDIFStandard getStandard() {
		IntByReference standard = new IntByReference();
		NResult.check(FmrFingerViewGetStandard(getHandle(), standard));
		// The standard is read back from the native object as an int code and mapped through
		// BDIFStandard.get.
		return BDIFStandard.get(standard.getValue());
	}

	/**
	 * Gets version of fingerprint template.
	 */
	public NVersion getVersion() {
		ShortByReference version = new ShortByReference();
		NResult.check(FmrFingerViewGetVersion(getHandle(), version));
		// A new NVersion is built from the raw short on each call, so two calls return two
		// distinct objects.
		return new NVersion(version.getValue());
	}

	/**
	 * Gets vertical image resolution.
	 * @return Vertical resolution.
	 */
	public int getVertImageResolution() {
		ShortByReference vertImageResolution = new ShortByReference();
		NResult.check(FmrFingerViewGetVertImageResolution(getHandle(), vertImageResolution));
		// Unsigned widening as for the horizontal resolution.
		return vertImageResolution.getValue() & 0xFFFF;
	}

	/**
	 * Gets vertical scan resolution.
	 * @return Vertical resolution.
	 */
	public int getVertScanResolution() {
		ShortByReference vertScanResolution = new ShortByReference();
		NResult.check(FmrFingerViewGetVertScanResolution(getHandle(), vertScanResolution));
		// Unsigned widening again; the mask keeps values above 32767 positive.
		return vertScanResolution.getValue() & 0xFFFF;
	}

	/**
	 * Gets view number.
	 */
	public int getViewNumber() {
		IntByReference viewNumber = new IntByReference();
		NResult.check(FmrFingerViewGetViewNumber(getHandle(), viewNumber));
		// The view number is an int and is returned as read, with no mask.
		return viewNumber.getValue();
	}

	/**
	 * True if 8 neighbor ridge counts are available.
	 * @return true if 8 neighbor ridge counts are available, false otherwise.
	 */
	public boolean isHasEightNeighborRidgeCounts() {
		BooleanByReference hasEightNeighborRidgeCounts = new BooleanByReference();
		NResult.check(FmrFingerViewHasEightNeighborRidgeCounts(getHandle(), hasEightNeighborRidgeCounts));
		// The holder is passed empty, filled by native code, and read only after NResult.check has
		// seen the status.
		return hasEightNeighborRidgeCounts.getValue();
	}

	/**
	 * True if 4 neighbor ridge counts are available.
	 * @return true if 4 neighbor ridge counts are available, false otherwise.
	 */
	public boolean isHasFourNeighborRidgeCounts() {
		BooleanByReference hasFourNeighborRidgeCounts = new BooleanByReference();
		NResult.check(FmrFingerViewHasFourNeighborRidgeCounts(getHandle(), hasFourNeighborRidgeCounts));
		// Same read-after-check order as the eight-neighbor flag.
		return hasFourNeighborRidgeCounts.getValue();
	}

	/**
	 * Gets minutiae quality flag.
	 * @return Minutiae quality flag.
	 */
	public boolean isMinutiaeQualityFlag() {
		BooleanByReference minutiaeQualityFlag = new BooleanByReference();
		NResult.check(FmrFingerViewGetMinutiaeQualityFlag(getHandle(), minutiaeQualityFlag));
		// Read through the native getter each time; no copy of the flag is kept on the Java side.
		return minutiaeQualityFlag.getValue();
	}

	/**
	 * Checks whether the minutiae within the fingerprint view are unique.
	 * @return Result of the uniqueness validation.
	 */
	public boolean isValidateMinutiaeUniqueness() {
		BooleanByReference validateMinutiaeUniqueness = new BooleanByReference();
		NResult.check(FmrFingerViewValidateMinutiaeUniqueness(getHandle(), validateMinutiaeUniqueness));
		// Each call asks native code again; nothing is cached in the wrapper.
		return validateMinutiaeUniqueness.getValue();
	}

	/**
	 * Sets capture date and time.
	 * @param captureDateAndTime Capture date and time
	 */
	public void setCaptureDateAndTime(BDIFCaptureDateTime captureDateAndTime) {
		BDIFCaptureDateTimeData pCaptureDateAndTime = new BDIFCaptureDateTimeData();
		try {
			// setObject fills the temporary structure from the Java value before the native call
			// reads it; the finally block disposes it even when setObject or the native call
			// fails.
			pCaptureDateAndTime.setObject(captureDateAndTime);
			NResult.check(FmrFingerViewSetCaptureDateAndTime(getHandle(), pCaptureDateAndTime));

		} finally {
			pCaptureDateAndTime.dispose();
		}
	}

	/**
	 * Sets capture device technology.
	 * @param captureDeviceTechnology Capture device technology.
	 */
	public void setCaptureDeviceTechnology(BDIFFPCaptureDeviceTechnology captureDeviceTechnology) {
		// A null technology raises NullPointerException at getValue before any native call.
		NResult.check(FmrFingerViewSetCaptureDeviceTechnology(getHandle(), captureDeviceTechnology.getValue()));
	}

	/**
	 * Sets capture device type identifier.
	 * @param value Capture device type identifier.
	 */
	public void setCaptureDeviceTypeId(int value) {
		// Accepts 0 through 65535, the full unsigned 16-bit range, and rejects anything else
		// before native code sees it.
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		} else if (value > 0xFFFF) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		// The cast keeps the low 16 bits: 40000 is sent as (short) -25536, bit pattern 0x9C40,
		// which the getter's mask turns back into 40000.
		NResult.check(FmrFingerViewSetCaptureDeviceTypeId(getHandle(), (short) value));
	}

	/**
	 * Sets capture device vendor identifier.
	 * @param value Capture device vendor identifier.
	 */
	public void setCaptureDeviceVendorId(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		} else if (value > 0xFFFF) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		// Stored through the same unsigned-short cast as the type id, so 65535 goes down as
		// (short) -1.
		NResult.check(FmrFingerViewSetCaptureDeviceVendorId(getHandle(), (short) value));
	}

	/**
	 * Sets finger quality.
	 * @param fingerQuality Final finger quality.
	 */
	public void setFingerQuality(byte fingerQuality) {
		// The byte goes through with no range check; to store 200 a caller passes (byte) 200,
		// which is -56.
		NResult.check(FmrFingerViewSetFingerQuality(getHandle(), fingerQuality));
	}

	/**
	 * Sets whether 8 neighbor ridge counts are available.
	 * @param hasEightNeighborRidgeCounts True if 8 neighbor ridge counts are available.
	 */
	public void setHasEightNeighborRidgeCounts(boolean hasEightNeighborRidgeCounts) {
		// Only the availability flag is sent; no neighbor entry is touched by this Java method.
		NResult.check(FmrFingerViewSetHasEightNeighborRidgeCounts(getHandle(), hasEightNeighborRidgeCounts));
	}

	/**
	 * Sets whether 4 neighbor ridge counts are available.
	 * @param hasFourNeighborRidgeCounts True if 4 neighbor ridge counts are available.
	 */
	public void setHasFourNeighborRidgeCounts(boolean hasFourNeighborRidgeCounts) {
		// Like the eight-neighbor flag setter, this passes only the flag.
		NResult.check(FmrFingerViewSetHasFourNeighborRidgeCounts(getHandle(), hasFourNeighborRidgeCounts));
	}

	/**
	 * Sets horizontal image resolution.
	 * @param value Horizontal resolution.
	 */
	public void setHorzImageResolution(int value) {
		// 0 is accepted, and so is 65535; 65536 and any negative value throw before the cast could
		// wrap them.
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		} else if (value > 0xFFFF) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		// Sent as a short after the range check, so values above 32767 travel as negative shorts
		// with the same bits.
		NResult.check(FmrFingerViewSetHorzImageResolution(getHandle(), (short) value));
	}

	/**
	 * Sets horizontal scan resolution.
	 * @param value Horizontal resolution.
	 */
	public void setHorzScanResolution(int value) {
		// Same guard as the image-resolution setters.
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		} else if (value > 0xFFFF) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		// The cast and the getter's mask make a matched pair, so any value that passes the guard
		// reads back unchanged.
		NResult.check(FmrFingerViewSetHorzScanResolution(getHandle(), (short) value));
	}

	/**
	 * Sets impression type.
	 * @param impressionType Impression type.
	 */
	public void setImpressionType(BDIFFPImpressionType impressionType) {
		// A null impression type raises NullPointerException at getValue.
		NResult.check(FmrFingerViewSetImpressionType(getHandle(), impressionType.getValue()));
	}

	/**
	 * Sets minutiae quality flag.
	 * @param minutiaeQualityFlag Minutiae quality flag.
	 */
	public void setMinutiaeQualityFlag(boolean minutiaeQualityFlag) {
		// The boolean goes straight to the native setter.
		NResult.check(FmrFingerViewSetMinutiaeQualityFlag(getHandle(), minutiaeQualityFlag));
	}

	/**
	 * Sets the position (e.g. which finger).
	 * @param position Finger position.
	 */
	public void setPosition(BDIFFPPosition position) {
		// Stored through the native finger-position setter using the enum's int code; a null
		// position throws at getValue.
		NResult.check(FmrFingerViewSetFingerPosition(getHandle(), position.getValue()));
	}

	/**
	 * Sets ridge ending type.
	 */
	public void setRidgeEndingType(BDIFFPMinutiaRidgeEndingType ridgeEndingType) {
		// A null ridge-ending type throws at getValue before the native call.
		NResult.check(FmrFingerViewSetRidgeEndingType(getHandle(), ridgeEndingType.getValue()));
	}

	/**
	 * Sets finger image width.
	 * @param value Finger image width.
	 */
	public void setSizeX(int value) {
		// The guard here covers 0 to 65535.
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		} else if (value > 0xFFFF) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		// The width is sent as its low 16 bits; the getter's mask recovers the original int.
		NResult.check(FmrFingerViewSetSizeX(getHandle(), (short) value));

	}

	/**
	 * Sets finger image height.
	 * @param value Finger image height.
	 */
	public void setSizeY(int value) {
		// Same guard as the width.
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		} else if (value > 0xFFFF) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FmrFingerViewSetSizeY(getHandle(), (short) value));
	}

	/**
	 * Sets vertical image resolution.
	 * @param value Vertical resolution.
	 */
	public void setVertImageResolution(int value) {
		// The same 0 to 65535 guard as every other unsigned-short setter in this class.
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		} else if (value > 0xFFFF) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		// Sent as a short; a value such as 50000 travels as -15536 and reads back as 50000.
		NResult.check(FmrFingerViewSetVertImageResolution(getHandle(), (short) value));
	}

	/**
	 * Sets vertical scan resolution.
	 * @param value Vertical resolution.
	 */
	public void setVertScanResolution(int value) {
		// Same guard as the vertical image resolution.
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		} else if (value > 0xFFFF) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FmrFingerViewSetVertScanResolution(getHandle(), (short) value));

	}

	/**
	 * Converts fingerprint view to NFRecord.
	 * @return NFRecord.
	 */
	public NFRecord toNFRecord() {
		// Delegates with impression type 0.
		return toNFRecord(0);
	}

	/**
	 * Converts fingerprint view to NFRecord.
	 * @param impressionType Value passed to the native conversion.
	 * @return NFRecord.
	 */
	public NFRecord toNFRecord(int impressionType) {
		HNObjectByReference pFnfRecord = new HNObjectByReference();
		// impressionType goes to native code as a raw int, with no Java-side mapping or check.
		NResult.check(FmrFingerViewToNFRecord(getHandle(), impressionType, pFnfRecord));
		final HNObject handle = pFnfRecord.getValue();
		// Until fromHandle succeeds, this method owns the returned record handle.
		boolean wrapping = false;
		try {
			NFRecord result = fromHandle(handle, NFRecord.class);
			wrapping = true;
			return result;
		} finally {
			if (!wrapping) {
				// Released only when wrapping failed, so the native record is not leaked; after a
				// successful wrap the returned NFRecord holds the reference.
				unref(handle);
			}
		}
	}

	// ===========================================================
	// Collection classes
	// ===========================================================

	/**
	 * Collection of deltas in fingerprint view.
	 */
	public static final class DeltaCollection
		extends
		NStructureCollection<FMRDelta, FMRDeltaData> {

		protected DeltaCollection(FMRFingerView owner) {
			// Binds FMRDelta as the element type and FMRDeltaData as its native structure, with
			// this view as owner.
			super(FMRDelta.class, FMRDeltaData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback value) {
			// Change notifications are not offered: subscribing or unsubscribing throws
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, FMRDeltaData value) {
			// Add without an index result throws; appending goes through addWithOutIndexNative,
			// which reports the new position.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, FMRDeltaData value) {
			// Adding at a position maps to the native Insert function.
			return FMRFingerView.FmrFingerViewInsertDelta(handle, index, value);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, FMRDeltaData value, IntByReference pIndex) {
			// Appends and writes the new element's position into pIndex.
			return FMRFingerView.FmrFingerViewAddDeltaEx(handle, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			// Removes every delta in one native call.
			return FMRFingerView.FmrFingerViewClearDeltas(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<FMRDelta, FMRDeltaData> pData, int count) {
			// The caller-buffer bulk read throws, matching supportsGetAll returning false below.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pData, IntByReference pCount) {
			// Bulk reads use the out-pointer form: native code returns the array pointer and its
			// length.
			return FMRFingerView.FmrFingerViewGetDeltas(handle, pData, pCount);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			// Capacity is read from the native side; it may differ from the count that sizeNative
			// reports.
			return FMRFingerView.FmrFingerViewGetDeltaCapacity(handle, pCapacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, FMRDeltaData pValue) {
			// Fills the caller's structure with the delta at index.
			return FMRFingerView.FmrFingerViewGetDelta(handle, index, pValue);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// No object-to-collection transform exists for this structure-backed list; the hook
			// throws.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removes one delta by position; range removal throws just below.
			return FMRFingerView.FmrFingerViewRemoveDeltaAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int startIndex, int itemCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			// Forwards the requested capacity unchanged to native code.
			return FMRFingerView.FmrFingerViewSetDeltaCapacity(handle, capacity);
		}

		@Override
		protected int setNative(HNObject handle, int index, FMRDeltaData value) {
			// Overwrites the delta already at index instead of inserting a new one.
			return FMRFingerView.FmrFingerViewSetDelta(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			// Size is the native delta count, not the capacity.
			return FMRFingerView.FmrFingerViewGetDeltaCount(handle, pSize);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			// Appending without a position is implemented, through addWithOutIndexNative above.
			return true;
		}

		@Override
		protected boolean supportsGetAll() {
			// Must stay false while getAllNative throws.
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			// True because getAllOutNative has a native implementation.
			return true;
		}

	}

	/**
	 * Collection of certification blocks in fingerprint view.
	 */
	public static final class CertificationBlockCollection
		extends
		NStructureCollection<BDIFCertificationBlock, BDIFCertificationBlockData> {

		protected CertificationBlockCollection(FMRFingerView owner) {
			// Binds BDIFCertificationBlock as the element type and BDIFCertificationBlockData as
			// its native structure.
			super(BDIFCertificationBlock.class, BDIFCertificationBlockData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback value) {
			// Like the other lists here, this one offers no change notification.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, BDIFCertificationBlockData value) {
			// Add without an index result throws; use the append hook, which reports the new
			// position.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, BDIFCertificationBlockData value) {
			// Adding at a position inserts through the native Insert function.
			return FMRFingerView.FmrFingerViewInsertCertificationBlock(handle, index, value);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, BDIFCertificationBlockData value, IntByReference pIndex) {
			// The native append has no Ex suffix here, unlike the core, delta and minutia lists,
			// but has the same pIndex out-parameter.
			return FMRFingerView.FmrFingerViewAddCertificationBlock(handle, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			// Clears all certification blocks of the view.
			return FMRFingerView.FmrFingerViewClearCertificationBlocks(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<BDIFCertificationBlock, BDIFCertificationBlockData> pData, int count) {
			// The caller-buffer bulk read throws; supportsGetAll returns false to match.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pData, IntByReference pCount) {
			// Bulk read returns a native array pointer and count.
			return FMRFingerView.FmrFingerViewGetCertificationBlocks(handle, pData, pCount);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			// Native capacity, read separately from the count.
			return FMRFingerView.FmrFingerViewGetCertificationBlockCapacity(handle, pCapacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, BDIFCertificationBlockData pValue) {
			// Fills the caller's structure with the block at index.
			return FMRFingerView.FmrFingerViewGetCertificationBlock(handle, index, pValue);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// No object-to-collection transform for this list.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Single-element removal by position.
			return FMRFingerView.FmrFingerViewRemoveCertificationBlockAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int startIndex, int itemCount) {
			// Range removal throws; remove elements one at a time instead.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			// Passes the requested capacity straight to native code.
			return FMRFingerView.FmrFingerViewSetCertificationBlockCapacity(handle, capacity);
		}

		@Override
		protected int setNative(HNObject handle, int index, BDIFCertificationBlockData value) {
			// Replaces the block at an existing index.
			return FMRFingerView.FmrFingerViewSetCertificationBlock(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			// The count of stored certification blocks.
			return FMRFingerView.FmrFingerViewGetCertificationBlockCount(handle, pSize);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			// Appending is supported through the native Add function.
			return true;
		}

		@Override
		protected boolean supportsGetAll() {
			// Matches the throwing getAllNative.
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Bulk reads go through the out-pointer hook.
			return true;
		}

	}

	/**
	 * Collection of cores in fingerprint view.
	 */
	public static final class CoreCollection
		extends
		NStructureCollection<FMRCore, FMRCoreData> {

		protected CoreCollection(FMRFingerView owner) {
			// Binds FMRCore as the element type and FMRCoreData as its native structure, with this
			// view as owner.
			super(FMRCore.class, FMRCoreData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback value) {
			// Subscribing to changes throws UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, FMRCoreData value) {
			// Add without an index result throws; appending goes through the Ex hook below.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, FMRCoreData value) {
			// Insert at a position maps to the native core Insert function.
			return FMRFingerView.FmrFingerViewInsertCore(handle, index, value);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, FMRCoreData value, IntByReference pIndex) {
			// Appends a core and writes its position into pIndex.
			return FMRFingerView.FmrFingerViewAddCoreEx(handle, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			// Clears every core in one native call.
			return FMRFingerView.FmrFingerViewClearCores(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<FMRCore, FMRCoreData> pData, int count) {
			// The caller-buffer bulk read throws, matching supportsGetAll returning false.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pData, IntByReference pCount) {
			// Returns all cores as a native array pointer and count.
			return FMRFingerView.FmrFingerViewGetCores(handle, pData, pCount);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			// Capacity read from native code.
			return FMRFingerView.FmrFingerViewGetCoreCapacity(handle, pCapacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, FMRCoreData pValue) {
			// Fills the caller's structure with the core at index.
			return FMRFingerView.FmrFingerViewGetCore(handle, index, pValue);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// No object-to-collection transform for cores.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback value) {
			// Unsubscribing throws as well, matching the add hook.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removes one core by position.
			return FMRFingerView.FmrFingerViewRemoveCoreAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int startIndex, int itemCount) {
			// Range removal throws.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			// Passes the capacity through unchanged.
			return FMRFingerView.FmrFingerViewSetCoreCapacity(handle, capacity);
		}

		@Override
		protected int setNative(HNObject handle, int index, FMRCoreData value) {
			// Overwrites the core at an existing index.
			return FMRFingerView.FmrFingerViewSetCore(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			// Core count as reported by native code.
			return FMRFingerView.FmrFingerViewGetCoreCount(handle, pSize);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			// Appending without a position is implemented.
			return true;
		}

		@Override
		protected boolean supportsGetAll() {
			// Kept false while getAllNative throws.
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Bulk reads use the out-pointer form.
			return true;
		}

	}

	/**
	 * Collection of minutiae in fingerprint view.
	 */
	public static final class MinutiaCollection
		extends
		NStructureCollection<FMRMinutia, FMRMinutiaData> {

		protected MinutiaCollection(FMRFingerView owner) {
			// Binds FMRMinutia as the element type and FMRMinutiaData as its native structure;
			// both neighbor collections take this instance as their owner collection.
			super(FMRMinutia.class, FMRMinutiaData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback value) {
			// Change notifications are not offered for minutiae.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, FMRMinutiaData value) {
			// Add without an index result throws; appending uses the Ex hook.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, FMRMinutiaData value) {
			// Inserting a minutia goes through the native Insert function; the neighbor
			// collections address minutiae by position in this list, so positions they take must
			// match its current contents.
			return FMRFingerView.FmrFingerViewInsertMinutia(handle, index, value);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, FMRMinutiaData value, IntByReference pIndex) {
			// Appends a minutia and writes its position into pIndex.
			return FMRFingerView.FmrFingerViewAddMinutiaEx(handle, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			// Clears every minutia in one native call.
			return FMRFingerView.FmrFingerViewClearMinutiae(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<FMRMinutia, FMRMinutiaData> pData, int count) {
			// The caller-buffer bulk read throws; supportsGetAll returns false to match.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pData, IntByReference pCount) {
			// Returns all minutiae as a native array pointer and count.
			return FMRFingerView.FmrFingerViewGetMinutiae(handle, pData, pCount);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			// Native capacity, separate from the count.
			return FMRFingerView.FmrFingerViewGetMinutiaCapacity(handle, pCapacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, FMRMinutiaData pValue) {
			// Fills the caller's structure with the minutia at index.
			return FMRFingerView.FmrFingerViewGetMinutia(handle, index, pValue);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// No object-to-collection transform for minutiae.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removes one minutia by position.
			return FMRFingerView.FmrFingerViewRemoveMinutiaAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int startIndex, int itemCount) {
			// Range removal throws.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			// Forwards the capacity to native code.
			return FMRFingerView.FmrFingerViewSetMinutiaCapacity(handle, capacity);
		}

		@Override
		protected int setNative(HNObject handle, int index, FMRMinutiaData value) {
			// Replaces the minutia at an existing index.
			return FMRFingerView.FmrFingerViewSetMinutia(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			// The minutia count, which is also the number of positions the neighbor collections
			// can address.
			return FMRFingerView.FmrFingerViewGetMinutiaCount(handle, pSize);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			// Appending without a position is implemented.
			return true;
		}

		@Override
		protected boolean supportsGetAll() {
			// False to match the throwing getAllNative.
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Bulk reads go through the out-pointer hook.
			return true;
		}

	}

	/**
	 * Collection of eight neighbors of minutiae in fingerprint view.
	 */
	public static final class MinutiaEightNeighborsCollection
		extends
		NStructureArrayCollection<BDIFFPMinutiaNeighbor, BDIFFPMinutiaNeighborData, FMRMinutia> {

		protected MinutiaEightNeighborsCollection(FMRFingerView owner, MinutiaCollection ownerCollection) {
			// Takes the minutia collection as owner collection, so each neighbor list is reached
			// through a minutia position.
			super(BDIFFPMinutiaNeighbor.class, BDIFFPMinutiaNeighborData.class, owner, ownerCollection);
		}

		@Override
		protected int addNative(HNObject handle, int minutiaIndex, BDIFFPMinutiaNeighborData value) {
			// Adding, inserting, appending and clearing neighbor entries all throw, so a list can
			// only be read or overwritten slot by slot.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int minutiaIndex, int index, BDIFFPMinutiaNeighborData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, int minutiaIndex, BDIFFPMinutiaNeighborData value, IntByReference pIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle, int minutiaIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, int minutiaIndex, NStructureArray<BDIFFPMinutiaNeighbor, BDIFFPMinutiaNeighborData> pData, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, int minutiaIndex, PointerByReference pData, IntByReference pCount) {
			// Returns one minutia's whole neighbor list as a native array pointer and count.
			return FMRFingerView.FmrFingerViewGetMinutiaEightNeighbors(handle, minutiaIndex, pData, pCount);
		}

		@Override
		protected int getCapacityNative(HNObject handle, int minutiaIndex, IntByReference pCapacity) {
			// Capacity cannot be read or set, since the list length is fixed by sizeNative.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int minutiaIndex, int index, BDIFFPMinutiaNeighborData pValue) {
			// minutiaIndex selects the minutia and index the neighbor slot, 0 to 7 given the fixed
			// size.
			return FMRFingerView.FmrFingerViewGetMinutiaEightNeighbor(handle, minutiaIndex, index, pValue);
		}

		@Override
		protected int removeNative(HNObject handle, int minutiaIndex, int index) {
			// Neighbor entries cannot be removed, singly or by range.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeRangeNative(HNObject handle, int minutiaIndex, int startIndex, int itemCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int minutiaIndex, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int minutiaIndex, int index, BDIFFPMinutiaNeighborData value) {
			// Overwrites one neighbor slot; the number of slots cannot change.
			return FMRFingerView.FmrFingerViewSetMinutiaEightNeighbor(handle, minutiaIndex, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, int minutiaIndex, IntByReference pSize) {
			// Reports a fixed size of eight without asking native code and ignores minutiaIndex,
			// so every minutia shows eight slots whatever is stored.
			pSize.setValue(8);
			// Returns 0 as the status code, since no native call was made.
			return 0;
		}

		@Override
		protected boolean supportsGetAll() {
			// False because getAllNative throws.
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Bulk reads use the native out-pointer function.
			return true;
		}

	}

	/**
	 * Collection of four neighbors of minutiae in fingerprint view.
	 */
	public static final class MinutiaFourNeighborsCollection
		extends
		NStructureArrayCollection<BDIFFPMinutiaNeighbor, BDIFFPMinutiaNeighborData, FMRMinutia> {

		protected MinutiaFourNeighborsCollection(FMRFingerView owner, MinutiaCollection ownerCollection) {
			// Built like the eight-neighbor collection and shares the same MinutiaCollection as
			// owner collection.
			super(BDIFFPMinutiaNeighbor.class, BDIFFPMinutiaNeighborData.class, owner, ownerCollection);
		}

		@Override
		protected int addNative(HNObject handle, int minutiaIndex, BDIFFPMinutiaNeighborData value) {
			// Structural edits throw here too; only reads and slot overwrites are wired.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int minutiaIndex, int index, BDIFFPMinutiaNeighborData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, int minutiaIndex, BDIFFPMinutiaNeighborData value, IntByReference pIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle, int minutiaIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, int minutiaIndex, NStructureArray<BDIFFPMinutiaNeighbor, BDIFFPMinutiaNeighborData> pData, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, int minutiaIndex, PointerByReference pData, IntByReference pCount) {
			// Returns one minutia's four-neighbor list as a native array pointer and count.
			return FMRFingerView.FmrFingerViewGetMinutiaFourNeighbors(handle, minutiaIndex, pData, pCount);
		}

		@Override
		protected int getCapacityNative(HNObject handle, int minutiaIndex, IntByReference pCapacity) {
			// Capacity is not exposed; the length is fixed at four.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int minutiaIndex, int index, BDIFFPMinutiaNeighborData pValue) {
			// index is the neighbor slot, 0 to 3 given the fixed size.
			return FMRFingerView.FmrFingerViewGetMinutiaFourNeighbor(handle, minutiaIndex, index, pValue);
		}

		@Override
		protected int removeNative(HNObject handle, int minutiaIndex, int index) {
			// Neighbor entries cannot be removed.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeRangeNative(HNObject handle, int minutiaIndex, int startIndex, int itemCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int minutiaIndex, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int minutiaIndex, int index, BDIFFPMinutiaNeighborData value) {
			// Overwrites one of the four slots of the chosen minutia.
			return FMRFingerView.FmrFingerViewSetMinutiaFourNeighbor(handle, minutiaIndex, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, int minutiaIndex, IntByReference pSize) {
			// Fixed size of four reported with no native call, whatever minutiaIndex is.
			pSize.setValue(4);
			// Status 0 is returned, since nothing native ran.
			return 0;
		}

		@Override
		protected boolean supportsGetAll() {
			// False to match the throwing getAllNative.
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Bulk reads go through the out-pointer hook.
			return true;
		}

	}

	/**
	 * Collection of quality blocks in fingerprint view.
	 */
	public static final class QualityBlockCollection
		extends
		NStructureCollection<BDIFQualityBlock, BDIFQualityBlockData> {

		protected QualityBlockCollection(FMRFingerView owner) {
			// Binds BDIFQualityBlock as the element type and BDIFQualityBlockData as its native
			// structure.
			super(BDIFQualityBlock.class, BDIFQualityBlockData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback value) {
			// No change notification for quality blocks.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, BDIFQualityBlockData value) {
			// Add without an index result throws; appending uses the Add hook below.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, BDIFQualityBlockData value) {
			// Inserting at a position maps to the native Insert function.
			return FMRFingerView.FmrFingerViewInsertQualityBlock(handle, index, value);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, BDIFQualityBlockData value, IntByReference pIndex) {
			// Appends a quality block and writes its position into pIndex.
			return FMRFingerView.FmrFingerViewAddQualityBlock(handle, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			// Clears every quality block in one native call.
			return FMRFingerView.FmrFingerViewClearQualityBlocks(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<BDIFQualityBlock, BDIFQualityBlockData> pData, int count) {
			// The caller-buffer bulk read throws.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pData, IntByReference pCount) {
			// Returns all quality blocks as a native array pointer and count.
			return FMRFingerView.FmrFingerViewGetQualityBlocks(handle, pData, pCount);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			// Capacity read from native code.
			return FMRFingerView.FmrFingerViewGetQualityBlockCapacity(handle, pCapacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, BDIFQualityBlockData pValue) {
			// Fills the caller's structure with the block at index.
			return FMRFingerView.FmrFingerViewGetQualityBlock(handle, index, pValue);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// No object-to-collection transform for quality blocks.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removes one quality block by position.
			return FMRFingerView.FmrFingerViewRemoveQualityBlockAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int startIndex, int itemCount) {
			// Range removal throws.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			// Passes the capacity through unchanged.
			return FMRFingerView.FmrFingerViewSetQualityBlockCapacity(handle, capacity);
		}

		@Override
		protected int setNative(HNObject handle, int index, BDIFQualityBlockData value) {
			// Overwrites the quality block at an existing index.
			return FMRFingerView.FmrFingerViewSetQualityBlock(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			// Quality-block count as reported natively.
			return FMRFingerView.FmrFingerViewGetQualityBlockCount(handle, pSize);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			// Appending without a position is implemented.
			return true;
		}

		@Override
		protected boolean supportsGetAll() {
			// False while getAllNative throws.
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Bulk reads use the out-pointer form.
			return true;
		}

	}

}
