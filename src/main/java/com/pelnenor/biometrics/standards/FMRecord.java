/*
 * Wraps a native finger minutiae record held by a handle. Java code can create an empty one,
 * convert one from another record or template, parse one from an NBuffer or ByteBuffer, read and
 * set its header fields, and save or convert it back. Each public constructor goes through a
 * private static create overload, which checks its arguments, calls a registered native function
 * and returns a new handle for the NObject base to hold. Every getter and setter passes
 * getHandle() to a native function, and NResult.check turns a failing status code into an
 * exception. The finger views are reached through a collection bound to this record.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.NFRecord;
import com.pelnenor.biometrics.NFTemplate;
import com.pelnenor.biometrics.NTemplate;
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
import java.util.EnumSet;

public final class FMRecord extends NObject implements Cloneable {

	/**
	 * Combines the two flags below: 0x1000 | 0x0100 = 0x1100, so it sets both bits.
	 */
	public static final int FLAG_PROCESS_FIRST_FINGER_VIEW_ONLY = 0x1100;
	public static final int FLAG_PROCESS_FIRST_FINGER_VIEW_PER_FINGER_ONLY = 0x1000;
	public static final int FLAG_PROCESS_FIRST_FINGER_ONLY = 0x0100;

	/**
	 * ISO 2.0 and ANSI 2.0 hold the same number, 2.0. Only the BDIFStandard passed alongside a
	 * version tells them apart.
	 */
	public static final NVersion VERSION_ISO_20 = new NVersion(2, 0);
	public static final NVersion VERSION_ANSI_20 = new NVersion(2, 0);
	public static final NVersion VERSION_ISO_30 = new NVersion(3, 0);
	public static final NVersion VERSION_ANSI_35 = new NVersion(3, 5);
	/**
	 * The current aliases point at the same NVersion instances as the 3.0 and 3.5 constants.
	 */
	public static final NVersion VERSION_ISO_CURRENT = VERSION_ISO_30;
	public static final NVersion VERSION_ANSI_CURRENT = VERSION_ANSI_35;

	public static final int MAX_FINGER_VIEW_COUNT_PER_FINGER = 16;
	public static final int MAX_FINGER_COUNT = 11;
	/**
	 * 11 fingers times 16 views each gives 176.
	 */
	public static final int MAX_FINGER_VIEW_COUNT = MAX_FINGER_COUNT * MAX_FINGER_VIEW_COUNT_PER_FINGER;
	public static final int MAX_FINGER_COUNT_V30 = 25;
	/**
	 * 25 times 16 gives 400, and the 3.5 limit below works out to the same 400.
	 */
	public static final int MAX_FINGER_VIEW_COUNT_V30 = MAX_FINGER_COUNT_V30 * MAX_FINGER_VIEW_COUNT_PER_FINGER;
	public static final int MAX_FINGER_COUNT_V35 = 25;
	public static final int MAX_FINGER_VIEW_COUNT_V35 = MAX_FINGER_COUNT_V35 * MAX_FINGER_VIEW_COUNT_PER_FINGER;

	/**
	 * Built in the field initializer, which runs after super(...) has stored the handle, so the
	 * collection is tied to this record's native object from the start. getFingerViews returns
	 * this same instance every time.
	 */
	private FingerViewCollection fingerViews = new FingerViewCollection(this);

	public FMRecord(FMRecord sourceFMRecord, BDIFStandard standard, NVersion version) {
		// Handles produced by create are passed with claimHandle true. The factory registered in
		// the static block passes false.
		super(create(sourceFMRecord, 0, standard, version), true);
	}

	/**
	 * merge goes to the native conversion as given; the overloads without it pass 0.
	 */
	public FMRecord(NFRecord sourceNFRecord, int merge, BDIFStandard standard, NVersion version) {
		super(create(sourceNFRecord, merge, standard, version), true);
	}

	public FMRecord(NFRecord sourceNFRecord, BDIFStandard standard, NVersion version) {
		super(create(sourceNFRecord, 0, standard, version), true);
	}

	public FMRecord(NFTemplate sourceNFTemplate, BDIFStandard standard, NVersion version) {
		super(create(sourceNFTemplate, 0, standard, version), true);
	}

	public FMRecord(NFTemplate sourceNFTemplate, int merge, BDIFStandard standard, NVersion version) {
		super(create(sourceNFTemplate, merge, standard, version), true);
	}

	public FMRecord(FMRecord sourceFMRecord, int merge, BDIFStandard standard, NVersion version) {
		super(create(sourceFMRecord, merge, standard, version), true);
	}

	/**
	 * Creates an empty record for the given standard and version. allowedFeatures goes to the
	 * native create as is, and the two-argument form passes 0.
	 */
	public FMRecord(BDIFStandard standard, NVersion version, int allowedFeatures) {
		super(create(standard, version, allowedFeatures), true);
	}

	public FMRecord(BDIFStandard standard, NVersion version) {
		super(create(standard, version, 0), true);
	}

	/**
	 * Parses with the traditional encoding; flags becomes the native stopFeatures argument.
	 */
	public FMRecord(NBuffer buffer, int flags, BDIFStandard standard) {
		super(create(buffer, standard, flags), true);
	}

	public FMRecord(NBuffer buffer, BDIFStandard standard) {
		super(create(buffer, standard, 0), true);
	}

	public FMRecord(NBuffer buffer, BDIFStandard standard, BDIFEncodingType encodingType, int stopFeatures) {
		super(create(buffer, standard, encodingType, stopFeatures), true);
	}

	public FMRecord(NBuffer buffer, BDIFStandard standard, BDIFEncodingType encodingType) {
		super(create(buffer, standard, encodingType, 0), true);
	}

	/**
	 * Parses the buffer's remaining bytes with the traditional encoding, then moves the position
	 * past the bytes the native parser consumed.
	 */
	public FMRecord(ByteBuffer buffer, BDIFStandard standard) {
		super(create(buffer, standard, BDIFEncodingType.TRADITIONAL, 0), true);
	}

	public FMRecord(ByteBuffer buffer, BDIFStandard standard, BDIFEncodingType encodingType) {
		super(create(buffer, standard, encodingType, 0), true);
	}

	/**
	 * Used only by the factory registered in the static block, to wrap a handle that already
	 * exists.
	 */
	private FMRecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Adapts the record's finger views to NObjectCollection. Each supported operation forwards the
	 * handle it is given to an FMRecord native, and the rest throw UnsupportedOperationException.
	 */
	public static final class FingerViewCollection extends NObjectCollection<FMRFingerView> {

		FingerViewCollection(FMRecord fmRecord) {
			super(FMRFingerView.class, fmRecord);
		}

		/**
		 * Returning true sends additions through addWithOutIndexNative, where the native side
		 * chooses the position. Insertion at a chosen index is not available, since addNative
		 * throws.
		 */
		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected int addCollectionChangedNative(HNObject hCollection, HNCallback value) {
			throw new UnsupportedOperationException(); // not supported
		}

		@Override
		protected int addNative(HNObject hCollection, int index, HNObject value) {
			throw new UnsupportedOperationException(); // not supported
		}

		@Override
		protected int addWithOutIndexNative(HNObject hCollection, HNObject value, IntByReference index) {
			// The native appends the view and writes its position into index.
			return FMRecordAddFingerView(hCollection, value, index);
		}

		@Override
		protected int clearNative(HNObject hCollection) {
			return FMRecordClearFingerViews(hCollection);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hCollection, HNCallback value) {
			throw new UnsupportedOperationException(); // not supported
		}

		@Override
		protected int getNative(HNObject hCollection, int index, HNObjectByReference hItem) {
			return FMRecordGetFingerView(hCollection, index, hItem);
		}

		@Override
		protected int setNative(HNObject hCollection, int index, HNObject value) {
			throw new UnsupportedOperationException(); // not supported
		}

		@Override
		protected int setCapacityNative(HNObject hCollection, int value) {
			return FMRecordSetFingerViewCapacity(hCollection, value);
		}

		@Override
		protected int getCapacityNative(HNObject hCollection, IntByReference value) {
			return FMRecordGetFingerViewCapacity(hCollection, value);
		}

		@Override
		protected int getAllOutNative(HNObject hCollection, PointerByReference hValues, IntByReference count) {
			throw new UnsupportedOperationException(); // not supported
		}

		@Override
		protected int getAllNative(HNObject hCollection, NObjectArray<FMRFingerView> hValues, int startIndex) {
			throw new UnsupportedOperationException(); // not supported
		}

		@Override
		protected int sizeNative(HNObject hCollection, IntByReference count) {
			return FMRecordGetFingerViewCount(hCollection, count);
		}

		@Override
		protected int removeNative(HNObject hCollection, int index) {
			// Removes one view at index; range removal throws, so views go one at a time.
			return FMRecordRemoveFingerViewAt(hCollection, index);
		}

		@Override
		protected int removeRangeNative(HNObject hCollection, int startIndex, int count) {
			throw new UnsupportedOperationException(); // not supported
		}

		@Override
		protected int removeWithOutIndexNative(HNObject hCollection, HNObject value, IntByReference index) {
			throw new UnsupportedOperationException(); // not supported
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException(); // not supported
		}
	}

	public int getCBEFFProductId() {
		final IntByReference value = new IntByReference();
		// Every native call here returns a status code; NResult.check throws on failure before the
		// value is read.
		NResult.check(FMRecordGetCbeffProductId(getHandle(), value));
		return value.getValue();
	}

	public EnumSet<FMRCaptureEquipmentCompliance> getCaptureEquipmentCompliance() {
		final IntByReference value = new IntByReference();
		NResult.check(FMRecordGetCaptureEquipmentCompliance(getHandle(), value));
		return FMRCaptureEquipmentCompliance.getSet(value.getValue());
	}

	/**
	 * Returned as the raw signed short, with no masking, unlike the size and resolution getters.
	 */
	public short getCaptureEquipmentId() {
		final ShortByReference value = new ShortByReference();
		NResult.check(FMRecordGetCaptureEquipmentId(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Changes made through this collection act directly on the native record.
	 */
	public FingerViewCollection getFingerViews() {
		return fingerViews;
	}

	public int getResolutionX() {
		final ShortByReference value = new ShortByReference();
		NResult.check(FMRecordGetResolutionX(getHandle(), value));
		// The native field is an unsigned 16-bit value carried in a signed short. Masking with
		// 0xFFFF restores it, e.g. a stored short of -25536 reads back as 40000.
		return value.getValue() & 0xFFFF;
	}

	public int getResolutionY() {
		final ShortByReference value = new ShortByReference();
		NResult.check(FMRecordGetResolutionY(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	public int getSizeX() {
		final ShortByReference value = new ShortByReference();
		NResult.check(FMRecordGetSizeX(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	public int getSizeY() {
		final ShortByReference value = new ShortByReference();
		NResult.check(FMRecordGetSizeY(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	public BDIFStandard getStandard() {
		final IntByReference value = new IntByReference();
		NResult.check(FMRecordGetStandard(getHandle(), value));
		// BDIFStandard.get maps the native int code to its enum constant.
		return BDIFStandard.get(value.getValue());
	}

	public NVersion getVersion() {
		final ShortByReference value = new ShortByReference();
		NResult.check(FMRecordGetVersion(getHandle(), value));
		// The version travels as one short, the same form that create sends through
		// version.getValue().
		return new NVersion(value.getValue());
	}

	public boolean isCertificationFlag() {
		final BooleanByReference value = new BooleanByReference();
		NResult.check(FMRecordGetCertificationFlag(getHandle(), value));
		return value.getValue();
	}

	public NBuffer save(BDIFEncodingType encodingType) {
		return save(encodingType, 0);
	}

	/**
	 * composeFeatures goes to the native save unchanged; the one-argument overload passes 0.
	 */
	public NBuffer save(BDIFEncodingType encodingType, int composeFeatures) {
		final HNObjectByReference hBuffer = new HNObjectByReference();
		// The returned handle is either taken over by the NBuffer wrapper or, if wrapping throws,
		// released by the finally block.
		NResult.check(FMRecordSaveToMemoryN(getHandle(), encodingType.getValue(), composeFeatures, hBuffer));
		HNObject bufferHandle = hBuffer.getValue();
		try {
			NBuffer buffer = NObject.fromHandle(bufferHandle, NBuffer.class);
			// ownership passed to the wrapper, release only on failure
			bufferHandle = null;
			return buffer;
		} finally {
			// Reached with a non-null handle only when fromHandle threw.
			NObject.unref(bufferHandle);
		}
	}

	public void setCBEFFProductId(int value) {
		NResult.check(FMRecordSetCbeffProductId(getHandle(), value));
	}

	public void setCaptureEquipmentCompliance(EnumSet<FMRCaptureEquipmentCompliance> value) {
		// NTypes.getValue folds the set into the single int that the native setter takes, the
		// counterpart of getSet in the getter.
		NResult.check(FMRecordSetCaptureEquipmentCompliance(getHandle(), NTypes.getValue(value)));
	}

	public void setCaptureEquipmentId(short value) {
		NResult.check(FMRecordSetCaptureEquipmentId(getHandle(), value));
	}

	public void setCertificationFlag(boolean value) {
		NResult.check(FMRecordSetCertificationFlag(getHandle(), value));
	}

	/**
	 * Accepts 0 to 65535 inclusive, the unsigned 16-bit range. The cast to short keeps the low 16
	 * bits, so 40000 is sent as -25536 and getResolutionX masks it back to 40000. The next three
	 * setters repeat the same checks and cast.
	 */
	public void setResolutionX(int value) {

		if (0 > value) {
			throw new IllegalArgumentException("value is less than zero");
		}

		if (65535 < value) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}

		NResult.check(FMRecordSetResolutionX(getHandle(), (short) value));
	}

	public void setResolutionY(int value) {
		if (0 > value) {
			throw new IllegalArgumentException("value is less than zero");
		}

		if (65535 < value) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}

		NResult.check(FMRecordSetResolutionY(getHandle(), (short) value));

	}

	public void setSizeX(int value) {
		if (0 > value) {
			throw new IllegalArgumentException("value is less than zero");
		}

		if (65535 < value) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}

		NResult.check(FMRecordSetSizeX(getHandle(), (short) value));

	}

	public void setSizeY(int value) {
		if (0 > value) {
			throw new IllegalArgumentException("value is less than zero");
		}

		if (65535 < value) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}

		NResult.check(FMRecordSetSizeY(getHandle(), (short) value));
	}

	/**
	 * Converts with merge 0.
	 */
	public NFTemplate toNFTemplate() {
		return toNFTemplate(0);
	}

	/**
	 * Follows the same pattern as save: the NFTemplate wrapper takes over the new handle, or the
	 * finally block releases it if wrapping throws.
	 */
	public NFTemplate toNFTemplate(int merge) {
		final HNObjectByReference hFTemplate = new HNObjectByReference();
		NResult.check(FMRecordToNFTemplate(getHandle(), merge, hFTemplate));
		HNObject fTemplateHandle = hFTemplate.getValue();
		try {
			NFTemplate template = NObject.fromHandle(fTemplateHandle, NFTemplate.class);
			fTemplateHandle = null;
			return template;
		} finally {
			NObject.unref(fTemplateHandle);
		}
	}

	public NTemplate toNTemplate() {
		return toNTemplate(0);
	}

	/**
	 * Same flow as toNFTemplate(int), but the native produces a general NTemplate.
	 */
	public NTemplate toNTemplate(int merge) {
		final HNObjectByReference hTemplate = new HNObjectByReference();
		NResult.check(FMRecordToNTemplate(getHandle(), merge, hTemplate));
		HNObject templateHandle = hTemplate.getValue();
		try {
			NTemplate template = NObject.fromHandle(templateHandle, NTemplate.class);
			templateHandle = null;
			return template;
		} finally {
			NObject.unref(templateHandle);
		}
	}

	//----------------------------------------------------------------------------------------------
	// STATIC
	//----------------------------------------------------------------------------------------------

	private static native int FMRecordTypeOf(HNObjectByReference type);

	/**
	 * Returns the native type descriptor for this class. The NTypeMap registration in the static
	 * block hands the same native function over as a callback.
	 */
	public static NType nativeTypeOf() {
		final HNObjectByReference handle = new HNObjectByReference();
		NResult.check(FMRecordTypeOf(handle));
		HNObject hNativType = handle.getValue();
		try {
			NType type = NObject.fromHandle(hNativType, true, true, NType.class);
			hNativType = null;
			return type;
		} finally {
			NObject.unref(hNativType);
		}
	}

	private static native int FMRecordCreateEx(int standard, final short version, int allowedFeatures, HNObjectByReference fmRecord);

	/**
	 * No null checks here. A null standard or version fails with a NullPointerException when
	 * getValue is called on it.
	 */
	private static HNObject create(BDIFStandard standard, NVersion version, int allowedFeatures) {
		final HNObjectByReference hFmRecord = new HNObjectByReference();
		NResult.check(FMRecordCreateEx(standard.getValue(), version.getValue(), allowedFeatures, hFmRecord));
		return hFmRecord.getValue();
	}

	private static native int FMRecordCreateFromFMRecordEx(HNObject source, int merge, int standard, short version, HNObjectByReference dstFMRecord);
	/**
	 * A null source or version is rejected with a named NullPointerException before any native
	 * call. merge, standard and version are then sent to the native copy.
	 */
	private static HNObject create(FMRecord sourceFMRecord, int merge, BDIFStandard standard, NVersion version) {
		if (sourceFMRecord == null)
        {
            throw new NullPointerException("srcRecord");
        }

        if (version == null)
        {
            throw  new NullPointerException("version");
        }

        final HNObjectByReference hFmRecord = new HNObjectByReference();
        NResult.check(FMRecordCreateFromFMRecordEx(sourceFMRecord.getHandle(), merge, standard.getValue(), version.getValue(), hFmRecord));
        return hFmRecord.getValue();
	}

	private static native int FMRecordCreateFromNFRecordEx(HNObject source, int merge, int standard, short version, HNObjectByReference pFmRecord);
	/**
	 * Same checks and flow as the FMRecord overload, with an NFRecord as the source.
	 */
	private static HNObject create(NFRecord sourceNFRecord, int merge, BDIFStandard standard, NVersion version) {
		if (sourceNFRecord == null)
        {
            throw new NullPointerException("nfRecord");
        }
        if (version == null)
        {
            throw  new NullPointerException("version");
        }

        final HNObjectByReference hFmRecord = new HNObjectByReference();
        NResult.check(FMRecordCreateFromNFRecordEx(sourceNFRecord.getHandle(), merge, standard.getValue(), version.getValue(), hFmRecord));
        return hFmRecord.getValue();
	}

	private static native int FMRecordCreateFromNFTemplateEx(HNObject source, int merge, int standard, short version, HNObjectByReference pFmRecord);
	/**
	 * Same checks and flow as the FMRecord overload, with an NFTemplate as the source.
	 */
	private static HNObject create(NFTemplate sourceNFTemplate, int merge, BDIFStandard standard, NVersion version) {
		if (sourceNFTemplate == null)
        {
            throw new NullPointerException("nfTemplate");
        }
        if (version == null)
        {
            throw  new NullPointerException("version");
        }

        final HNObjectByReference hFmRecord = new HNObjectByReference();
        NResult.check(FMRecordCreateFromNFTemplateEx(sourceNFTemplate.getHandle(), merge, standard.getValue(), version.getValue(), hFmRecord));
        return hFmRecord.getValue();
	}

	private static native int FMRecordCreateFromMemoryExN(HNObject memory, int standard, int encodingType, int stopFeatures, NativeSizeByReference dataLength, HNObjectByReference pFmRecord);
	/**
	 * Delegates with the traditional encoding, which the NBuffer constructors taking only flags
	 * rely on.
	 */
	private static HNObject create(NBuffer buffer, BDIFStandard standard, int stopFeatures) {
		return create(buffer, standard, BDIFEncodingType.TRADITIONAL, stopFeatures);
	}

	/**
	 * A null buffer is rejected by name. The native reads from the buffer's handle, and the record
	 * handle it writes into hFmRecord is returned.
	 */
	private static HNObject create(NBuffer buffer, BDIFStandard standard, BDIFEncodingType encodingType, int stopFeatures) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		final HNObjectByReference hFmRecord = new HNObjectByReference();
		NativeSizeByReference dataLength = new NativeSizeByReference();
		NResult.check(FMRecordCreateFromMemoryExN(buffer.getHandle(), standard.getValue(), encodingType.getValue(), stopFeatures, dataLength, hFmRecord));
		return hFmRecord.getValue();
	}

	private static native int FMRecordCreateFromMemoryEx(ByteBuffer data, NativeSize dataLength, int standard, int encodingType, int stopFeatures,
            NativeSizeByReference stopOffset, HNObjectByReference fmRecord);
	/**
	 * The length given to the native is buffer.remaining().
	 */
	private static HNObject create(ByteBuffer buffer, BDIFStandard standard, BDIFEncodingType encodingType, int stopFeatures) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		final HNObjectByReference hFmRecord = new HNObjectByReference();
		NativeSizeByReference dataLength = new NativeSizeByReference();
		try {
			// The finally block advances the position by whatever length the native wrote into
			// dataLength, even when the check throws. For example, position 10 with a 200-byte
			// record ends at 210. The cast to Buffer keeps the call bound to Buffer.position(int),
			// which also exists on runtimes where ByteBuffer has no override.
			NResult.check(FMRecordCreateFromMemoryEx(buffer, new NativeSize(buffer.remaining()), standard.getValue(), encodingType.getValue(), stopFeatures, dataLength, hFmRecord));
			return hFmRecord.getValue();
		} finally {
			 ((Buffer) buffer).position(buffer.position() + dataLength.getValue().intValue());
		}
	}

	/**
	 * These natives take the record handle; FingerViewCollection passes it in as hCollection.
	 */
	private static native int FMRecordAddFingerView(HNObject fmRecord, HNObject fingerView, IntByReference index);

	private static native int FMRecordClearFingerViews(HNObject fmRecord);

	private static native int FMRecordGetCbeffProductId(HNObject fmRecord, IntByReference cbeffProductId);

	private static native int FMRecordGetCaptureEquipmentCompliance(HNObject fmRecord, IntByReference captureEquipmentCompliance);

	private static native int FMRecordGetCaptureEquipmentId(HNObject fmRecord, ShortByReference captureEquipmentId);

	private static native int FMRecordGetCertificationFlag(HNObject fmRecord, BooleanByReference certificationFlag);

	private static native int FMRecordGetFingerView(HNObject fmRecord, int index, HNObjectByReference fingerView);

	private static native int FMRecordGetFingerViewCapacity(HNObject fmRecord, IntByReference capacity);

	private static native int FMRecordGetFingerViewCount(HNObject fmRecord, IntByReference count);

	private static native int FMRecordGetResolutionX(HNObject fmRecord, ShortByReference resolution);

	private static native int FMRecordGetResolutionY(HNObject fmRecord, ShortByReference resolution);

	private static native int FMRecordGetSizeX(HNObject fmRecord, ShortByReference sizeX);

	private static native int FMRecordGetSizeY(HNObject fmRecord, ShortByReference sizeY);

	private static native int FMRecordGetStandard(HNObject fmRecord, IntByReference standard);

	private static native int FMRecordGetVersion(HNObject fmRecord, ShortByReference version);

	private static native int FMRecordRemoveFingerViewAt(HNObject fmRecord, int index);

	private static native int FMRecordSetCaptureEquipmentCompliance(HNObject fmRecord, int captureEquipmentCompliance);

	private static native int FMRecordSetCbeffProductId(HNObject fmRecord, int cbeffProductId);

	private static native int FMRecordSetCaptureEquipmentId(HNObject fmRecord, short captureEquipmentId);

	private static native int FMRecordSetCertificationFlag(HNObject fmRecord, boolean certificationFlag);

	private static native int FMRecordSetFingerViewCapacity(HNObject fmRecord, int capacity);

	private static native int FMRecordSetResolutionX(HNObject fmRecord, short resolution);

	private static native int FMRecordSetResolutionY(HNObject fmRecord, short resolution);

	private static native int FMRecordSetSizeX(HNObject fmRecord, short sizeX);

	private static native int FMRecordSetSizeY(HNObject fmRecord, short sizeY);

	private static native int FMRecordToNFTemplate(HNObject fmRecord, int merge, HNObjectByReference nfTemplate);

	private static native int FMRecordToNTemplate(HNObject fmRecord, int merge, HNObjectByReference template);

	private static native int FMRecordSaveToMemoryN(HNObject fmRecord, int encodingType, int composeFeatures, HNObjectByReference outMemory);

	static {
		// Binds every native method declared in this class to the biometrics library when the
		// class is initialized, before any of them can be called.
		Native.register(FMRecord.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the type lookup callback and the handle factory so generic code can wrap an
		// FMRecord handle. The classes that follow the factory are passed along with the
		// registration.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference type) {
				return FMRecordTypeOf(type);

			}
		}, FMRecord.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Wrappers built from an existing handle use claimHandle false.
				return new FMRecord(handle, false);
			}
		}
		, FMRFingerView.class, FMRCaptureEquipmentCompliance.class, BDIFTypes.class, NFRecord.class);
	}
}
