/*
 * Wraps a native CBEFF biometric record handle as a Java object. Constructors build the native
 * record from nothing, from an AN, FC, FI, FMC, FM or II record or AN template, from a buffer, or
 * from a stream, and each getter or setter forwards one field to a native function bound in the
 * static initializer. Each native call returns a status that NResult.check turns into an
 * exception, and outputs come back through by-reference holders. Object handles returned by native
 * code are wrapped with fromHandle and released in a finally block only if wrapping throws. Nested
 * records are exposed through a RecordCollection that maps list operations onto the record-level
 * native list functions, and toBERTLV serializes the record into a BER-TLV object.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.CBEFFTimeIntervalData;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.smartcards.BERTLV;
import com.pelnenor.util.NExpandableObject;
import com.pelnenor.util.NObjectCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Date;
import java.util.EnumSet;

/**
 * Holds one native record handle plus the records collection built in the private constructor.
 * Every accessor reads or writes the native state directly, and the only Java field is that
 * collection, so no field values are cached on the Java side and two wrappers of the same handle
 * see the same data.
 */
public final class CBEFFRecord extends NExpandableObject {

	// ===========================================================
	// Public static final fields
	// ===========================================================

	public static final int PATRON_FORMAT_NIST_D = 0x000F0001;

	public static final int PATRON_FORMAT_INCITS_TC_M1_BIOMETRICS_A = 0x001B0001;
	public static final int PATRON_FORMAT_INCITS_TC_M1_BIOMETRICS_B = 0x001B0002;

	public static final int PATRON_FORMAT_ISO_IEC_JTC_1_SC_37_BIOMETRICS_PRESENCE_BYTE_ORIENTED = android.R.attr.name;
	public static final int PATRON_FORMAT_ISO_IEC_JTC_1_SC_37_BIOMETRICS_SIMPLE_BYTE_ORIENTED = android.R.attr.icon;
	public static final int PATRON_FORMAT_ISO_IEC_JTC_1_SC_37_BIOMETRICS_TLV_ENCODED = android.R.attr.allowClearUserData;
	public static final int PATRON_FORMAT_ISO_IEC_JTC_1_SC_37_BIOMETRICS_COMPLEX = android.R.attr.permission;
	public static final int PATRON_FORMAT_ISO_IEC_JTC_1_SC_37_BIOMETRICS_COMPLEX_WITH_ADD_ELEM = android.R.attr.permissionGroup;

	/**
	 * Flag bits for the flags arguments of the constructors and toBERTLV. Each constant sits on
	 * its own bit, so they combine with bitwise OR; for example FLAG_TLV_USE_FOR_ON_CARD_MATCHING
	 * | FLAG_USE_CONFIGURATION_DATA gives 0x50000. Passing 0, as the shorter constructors and
	 * toBERTLV() do, sets none of them.
	 */
	public static final int FLAG_TLV_USE_FOR_ON_CARD_MATCHING = 0x10000;
	public static final int FLAG_TLV_ALLOW_NON_BER_TLV_BDB_DATA = 0x20000;
	public static final int FLAG_USE_CONFIGURATION_DATA = 0x40000;
	public static final int FLAG_SKIP_DEFAULT_VALUES = 0x100000;

	public static final String ADDE_ISO_IEC_JTC_1SC_37_TLV_ENCODED_BIOMETRIC_CONFIGURATION_DATA = "ConfigurationData";
	public static final String PDDE_ISO_IEC_JTC_1SC_37_TLV_ENCODED_ALGORITHM_REFERENCE = "AlgorithmReference";
	public static final String PDDE_ISO_IEC_JTC_1SC_37_TLV_ENCODED_REFERENCE_DATA_QUALIFIER = "ReferenceDataQualifier";
	public static final String PDDE_ISO_IEC_JTC_1SC_37_TLV_ENCODED_BIOMETRIC_ALGORITHM_PARAMETERS = "BiometricAlgorithmParameters";

	// ===========================================================
	// Public classes
	// ===========================================================

	public static final class RecordCollection extends NObjectCollection<CBEFFRecord> {

		// ===========================================================
		// Package-private constructors
		// ===========================================================

		@SuppressWarnings("unchecked")
		RecordCollection(CBEFFRecord owner) {
			// Registers CBEFFRecord as the element type and the parent record as owner; the
			// overrides below turn each supported collection operation into a CbeffRecord* native
			// call on the handle they receive.
			super(CBEFFRecord.class, owner);
		}

		// ===========================================================
		// Protected methods
		// ===========================================================

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			// Change notifications are not offered by this collection, so subscribing throws
			// instead of reaching native code.
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// Returns a new ObjectToCollection on each call; it maps a CBEFFRecord to the
			// collection that its getRecords returns.
			return new ObjectToCollection();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject value) {
			// Adding at a given index throws; the only add path wired to native code is
			// addWithOutIndexNative.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject value, IntByReference result) {
			// Add without an index maps to CbeffRecordAddRecord, whose int output is written into
			// result for the base collection to read.
			return CbeffRecordAddRecord(handle, value, result);
		}

		@Override
		protected int clearNative(HNObject handle) {
			// Removes all nested records with one native call instead of one removal per element.
			return CbeffRecordClearRecords(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<CBEFFRecord> value, int count) {
			// The caller-sized array form throws; this collection instead reports support for the
			// out form in supportsGetAllOut, where native code supplies both the array pointer and
			// the count.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference value, IntByReference count) {
			return CbeffRecordGetRecords(handle, value, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference result) {
			// Capacity can be neither read nor set for this collection; both capacity operations
			// throw.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference value) {
			// Indexed read: native code writes the handle of the nested record at index into
			// value.
			return CbeffRecordGetRecord(handle, index, value);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removal by index is the only removal wired to native code; range removal and removal
			// by value both throw.
			return CbeffRecordRemoveRecordAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject value, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject value) {
			// Replaces the nested record at index in place rather than inserting a new one.
			return CbeffRecordSetRecord(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference result) {
			// The count is read from native code on every call, so it reflects changes made
			// through any wrapper of the same record.
			return CbeffRecordGetRecordCount(handle, result);
		}

		@Override
		protected boolean supportsGetAllOut() {
			// Returning true matches the implementation above, where getAllOutNative calls native
			// code and getAllNative throws.
			return true;
		}

		/**
		 * Stateless adapter; transform casts its argument to CBEFFRecord, so any other NObject
		 * passed to it throws ClassCastException.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {

			@Override
			public Object transform(NObject object) {
				return ((CBEFFRecord) object).getRecords();
			}

		}

	}

	// ===========================================================
	// Private static native methods
	// ===========================================================

	private static native int CbeffRecordAddRecord(HNObject handle, HNObject value, IntByReference result);

	/**
	 * Each native function in this block returns an int status that callers pass to NResult.check,
	 * with results written into the by-reference arguments. They are bound to the native library
	 * by Native.register in the static initializer, which runs before any of them can be called.
	 */
	private static native int CbeffRecordClearRecords(HNObject handle);

	private static native int CbeffRecordCreate(int patronFormat, HNObjectByReference cbeffRecord);

	private static native int CbeffRecordCreateFromANRecord(HNObject anRecord, int patronFormat, HNObjectByReference cbeffRecord);

	private static native int CbeffRecordCreateFromANTemplateEx(HNObject anTemplate, int patronFormat, int flags, HNObjectByReference cbeffRecord);

	/**
	 * This form takes a byte offset into the buffer, while CbeffRecordCreateFromMemoryNEx below
	 * takes no offset but has a bytesRead output.
	 */
	private static native int CbeffRecordCreateFromDataNEx(int patronFormat, HNObject data, int flags, int offset, HNObjectByReference cbeffRecord);

	private static native int CbeffRecordCreateFromFCRecordEx(HNObject hFCRecord, int patronFormat, int flags, HNObjectByReference cbeffRecord);

	private static native int CbeffRecordCreateFromFIRecordEx(HNObject hFIRecord, int patronFormat, int flags, HNObjectByReference cbeffRecord);

	private static native int CbeffRecordCreateFromFMCRecord(HNObject hFMCRecord, int patronFormat, int flags, HNObjectByReference cbeffRecord);

	private static native int CbeffRecordCreateFromFMRecordEx(HNObject hFMRecord, int patronFormat, int flags, HNObjectByReference cbeffRecord);

	private static native int CbeffRecordCreateFromIIRecordEx(HNObject hIIRecord, int patronFormat, int Flags, HNObjectByReference cbeffRecord);

	private static native int CbeffRecordCreateFromMemoryNEx(HNObject data, int patronFormat, int flags, NativeSizeByReference bytesRead, HNObjectByReference record);

	private static native int CbeffRecordCreateFromStreamEx(HNObject hStream, int patronFormat, int flags, HNObjectByReference cbeffRecord);

	private static native int CbeffRecordGetBdbBuffer(HNObject handle, HNObjectByReference value);

	/**
	 * Getters for optional fields also take a BooleanByReference present; the Java wrappers return
	 * null when it comes back false and ignore the value holder in that case.
	 */
	private static native int CbeffRecordGetBdbCreationDate(HNObject handle, LongByReference value, BooleanByReference present);

	private static native int CbeffRecordGetBdbFormat(HNObject handle, IntByReference value);

	private static native int CbeffRecordGetBdbIndex(HNObject handle, HNObjectByReference value);

	/**
	 * Validity periods are read into a CBEFFTimeIntervalData structure that the Java caller
	 * allocates and must dispose afterwards.
	 */
	private static native int CbeffRecordGetBdbValidityPeriod(HNObject handle, CBEFFTimeIntervalData value, BooleanByReference present);

	private static native int CbeffRecordGetBiometricSubType(HNObject handle, IntByReference value);

	private static native int CbeffRecordGetBiometricType(HNObject handle, IntByReference value);

	private static native int CbeffRecordGetBirCreationDate(HNObject handle, LongByReference date, BooleanByReference present);

	private static native int CbeffRecordGetBirIndex(HNObject handle, HNObjectByReference value);

	private static native int CbeffRecordGetBirValidityPeriod(HNObject handle, CBEFFTimeIntervalData value, BooleanByReference present);

	private static native int CbeffRecordGetCaptureDevice(HNObject handle, IntByReference value, BooleanByReference present);

	/**
	 * Version, patron header version and quality come back as one signed Java byte; the wrappers
	 * widen them to unsigned short values.
	 */
	private static native int CbeffRecordGetCbeffVersion(HNObject handle, ByteByReference value);

	private static native int CbeffRecordGetChallengeResponse(HNObject handle, HNObjectByReference value);

	private static native int CbeffRecordGetComparisonAlgorithm(HNObject handle, IntByReference value, BooleanByReference present);

	private static native int CbeffRecordGetCompressionAlgorithm(HNObject handle, IntByReference value, BooleanByReference present);

	private static native int CbeffRecordGetCreator(HNObject handle, HNStringByReference value);

	private static native int CbeffRecordGetEncryption(HNObject handle, BooleanByReference value);

	private static native int CbeffRecordGetFeatureExtractionAlgorithm(HNObject handle, IntByReference value, BooleanByReference present);

	private static native int CbeffRecordGetIntegrity(HNObject handle, BooleanByReference value);

	private static native int CbeffRecordGetIntegrityOptions(HNObject handle, IntByReference value, BooleanByReference present);

	private static native int CbeffRecordGetPatronFormat(HNObject handle, IntByReference value);

	private static native int CbeffRecordGetPatronHeaderVersion(HNObject handle, ByteByReference value);

	private static native int CbeffRecordGetPayload(HNObject handle, HNObjectByReference value);

	private static native int CbeffRecordGetProcessedLevel(HNObject handle, IntByReference value);

	private static native int CbeffRecordGetProduct(HNObject handle, IntByReference value, BooleanByReference present);

	private static native int CbeffRecordGetPurpose(HNObject handle, IntByReference value);

	private static native int CbeffRecordGetQuality(HNObject handle, ByteByReference value, BooleanByReference present);

	private static native int CbeffRecordGetQualityAlgorithm(HNObject handle, IntByReference value, BooleanByReference present);

	private static native int CbeffRecordGetRecord(HNObject handle, int index, HNObjectByReference record);

	private static native int CbeffRecordGetRecordCount(HNObject handle, IntByReference value);

	private static native int CbeffRecordGetRecords(HNObject handle, PointerByReference value, IntByReference count);

	private static native int CbeffRecordGetSbBuffer(HNObject handle, HNObjectByReference value);

	private static native int CbeffRecordGetSbFormat(HNObject handle, IntByReference value, BooleanByReference present);

	private static native int CbeffRecordInsertRecord(HNObject handle, int index, HNObject value);

	private static native int CbeffRecordRemoveRecordAt(HNObject handle, int index);

	private static native int CbeffRecordSetBdbBuffer(HNObject handle, HNObject buffer);

	private static native int CbeffRecordSetBdbCreationDate(HNObject handle, LongByReference value);

	private static native int CbeffRecordSetBdbFormat(HNObject handle, int value);

	private static native int CbeffRecordSetBdbIndex(HNObject handle, HNObject value);

	private static native int CbeffRecordSetBdbValidityPeriod(HNObject handle, CBEFFTimeIntervalData value);

	private static native int CbeffRecordSetBiometricSubType(HNObject handle, int value);

	private static native int CbeffRecordSetBiometricType(HNObject handle, int value);

	private static native int CbeffRecordSetBirCreationDate(HNObject handle, LongByReference value);

	private static native int CbeffRecordSetBirIndex(HNObject handle, HNObject value);

	private static native int CbeffRecordSetBirValidityPeriod(HNObject handle, CBEFFTimeIntervalData value);

	/**
	 * Setters for optional int fields take a nullable IntByReference instead of an int, so a null
	 * reference can be passed where the Java value is null.
	 */
	private static native int CbeffRecordSetCaptureDevice(HNObject handle, IntByReference value);

	private static native int CbeffRecordSetChallengeResponse(HNObject handle, HNObject value);

	private static native int CbeffRecordSetComparisonAlgorithm(HNObject handle, IntByReference value);

	private static native int CbeffRecordSetCompressionAlgorithm(HNObject handle, IntByReference value);

	private static native int CbeffRecordSetCreator(HNObject handle, HNString value);

	private static native int CbeffRecordSetEncryption(HNObject handle, boolean value);

	private static native int CbeffRecordSetFeatureExtractionAlgorithm(HNObject handle, IntByReference value);

	private static native int CbeffRecordSetIntegrity(HNObject handle, boolean value);

	private static native int CbeffRecordSetIntegrityOptions(HNObject handle, IntByReference value);

	private static native int CbeffRecordSetPayload(HNObject handle, HNObject value);

	private static native int CbeffRecordSetProcessedLevel(HNObject handle, int value);

	private static native int CbeffRecordSetProduct(HNObject handle, IntByReference value);

	private static native int CbeffRecordSetPurpose(HNObject handle, int value);

	private static native int CbeffRecordSetQuality(HNObject handle, ByteByReference value);

	private static native int CbeffRecordSetQualityAlgorithm(HNObject handle, IntByReference value);

	private static native int CbeffRecordSetRecord(HNObject handle, int index, HNObject record);

	private static native int CbeffRecordSetSbBuffer(HNObject handle, HNObject value);

	private static native int CbeffRecordSetSbFormat(HNObject handle, IntByReference value);

	/**
	 * The handle written to berTlv is wrapped by toBERTLV, which releases it itself if wrapping
	 * throws.
	 */
	private static native int CbeffRecordToBerTlv(HNObject cbeffRecord, int flags, HNObjectByReference berTlv);

	/**
	 * Called both by the typeOf callback registered in the static initializer and by nativeTypeOf.
	 */
	private static native int CbeffRecordTypeOf(HNObjectByReference nType);

	// ===========================================================
	// Private fields
	// ===========================================================

	private final RecordCollection records;

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Creates a new <code>CBEFFRecord</code> instance with the desired <code>patronFormat</code>.
	 *
	 * @param patronFormat
	 * 			Patron format.
	 */
	public CBEFFRecord(int patronFormat) {
		// Each public constructor calls a static create helper inside this(...), so the native
		// handle exists and any null argument has already thrown before the superclass constructor
		// runs; true hands ownership of the new handle to this object.
		this(create(patronFormat), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from serialized <code>data</code> using provided
	 * <code>patronFormat</code> and <code>flags</code>.
	 *
	 * @param patronFormat
	 * 			Patron format.
	 * @param data
	 * 			{@link NBuffer} that contains data to create record.
	 * @param flags
	 * 			Bit field mask that indicates parsing options.
	 */
	public CBEFFRecord(int patronFormat, NBuffer data, int flags) {
		// Same as the four-argument form with offset 0, so parsing starts at the first byte of
		// data.
		this(create(patronFormat, data, flags, 0), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from serialized <code>data</code> using provided
	 * <code>patronFormat</code> and <code>flags</code>.
	 *
	 * @param patronFormat
	 * 			Patron format.
	 * @param data
	 * 			{@link NBuffer} that contains data to create record.
	 * @param flags
	 * 			Bit field mask that indicates parsing options.
	 * @param offset
	 * 			Offset in bytes that indicates the position of first data element.
	 */
	public CBEFFRecord(int patronFormat, NBuffer data, int flags, int offset) {
		// offset is passed straight to native code as the position of the first data element; a
		// null data throws NullPointerException before any native call.
		this(create(patronFormat, data, flags, offset), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from ANRecord.
	 *
	 * @param anRecord
	 * 			ANRecord that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 */
	public CBEFFRecord(ANRecord anRecord, int patronFormat) {
		// The AN record path has no flags parameter, and its native create function takes none.
		this(create(anRecord, patronFormat), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from ANTemplate.
	 *
	 * @param anTemplate
	 * 			{@link ANTemplate} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 */
	public CBEFFRecord(ANTemplate anTemplate, int patronFormat) {
		// Passes flags 0, so no FLAG_* bit is set; the three-argument overload below is otherwise
		// identical, and the same pattern holds for the FC, FI, FMC, FM, II, buffer and stream
		// pairs.
		this(create(anTemplate, patronFormat, 0), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from ANTemplate.
	 *
	 * @param anTemplate
	 * 			{@link ANTemplate} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 * @param flags
	 * 			Bit field mask of <code>FLAG_*</code>.
	 */
	public CBEFFRecord(ANTemplate anTemplate, int patronFormat, int flags) {
		this(create(anTemplate, patronFormat, flags), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from FCRecord.
	 *
	 * @param fcRecord
	 * 			{@link FCRecord} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 */
	public CBEFFRecord(FCRecord fcRecord, int patronFormat) {
		this(create(fcRecord, patronFormat, 0), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from FCRecord.
	 *
	 * @param fcRecord
	 * 			{@link FCRecord} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 * @param flags
	 * 			Bit field mask of <code>FLAG_*</code>.
	 */
	public CBEFFRecord(FCRecord fcRecord, int patronFormat, int flags) {
		this(create(fcRecord, patronFormat, flags), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from FIRecord.
	 *
	 * @param fiRecord
	 * 			{@link FIRecord} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 */
	public CBEFFRecord(FIRecord fiRecord, int patronFormat) {
		this(create(fiRecord, patronFormat, 0), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from FIRecord.
	 *
	 * @param fiRecord
	 * 			{@link FIRecord} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 * @param flags
	 * 			Bit field mask of <code>FLAG_*</code>.
	 */
	public CBEFFRecord(FIRecord fiRecord, int patronFormat, int flags) {
		this(create(fiRecord, patronFormat, flags), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from FMCRecord.
	 *
	 * @param fmcRecord
	 * 			{@link FMCRecord} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 */
	public CBEFFRecord(FMCRecord fmcRecord, int patronFormat) {
		this(create(fmcRecord, patronFormat, 0), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from FMCRecord.
	 *
	 * @param fmcRecord
	 * 			{@link FMCRecord} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 * @param flags
	 * 			Bit field mask of <code>FLAG_*</code>.
	 */
	public CBEFFRecord(FMCRecord fmcRecord, int patronFormat, int flags) {
		this(create(fmcRecord, patronFormat, flags), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from FMRecord.
	 *
	 * @param fmRecord
	 * 			{@link FMRecord} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 */
	public CBEFFRecord(FMRecord fmRecord, int patronFormat) {
		this(create(fmRecord, patronFormat, 0), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance from FMRecord.
	 *
	 * @param fmRecord
	 * 			{@link FMRecord} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 * @param flags
	 * 			Bit field mask of <code>FLAG_*</code>.
	 */
	public CBEFFRecord(FMRecord fmRecord, int patronFormat, int flags) {
		this(create(fmRecord, patronFormat, flags), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance with the desired <code>iiRecord</code>.
	 *
	 * @param iiRecord
	 * 			{@link IIRecord} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 */
	public CBEFFRecord(IIRecord iiRecord, int patronFormat) {
		this(create(iiRecord, patronFormat, 0), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance.
	 *
	 * @param iiRecord
	 * 			{@link IIRecord} that <code>CBEFFRecord</code> will use.
	 * @param patronFormat
	 * 			Patron format.
	 * @param flags
	 * 			Bit field mask of <code>FLAG_*</code>.
	 */
	public CBEFFRecord(IIRecord iiRecord, int patronFormat, int flags) {
		this(create(iiRecord, patronFormat, flags), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance.
	 *
	 * @param data
	 * 			Record data.
	 * @param patronFormat
	 * 			Patron format.
	 */
	public CBEFFRecord(NBuffer data, int patronFormat) {
		// Unlike CBEFFRecord(int, NBuffer, int), this takes data first and patronFormat second and
		// goes through the memory-based native call, which takes no offset.
		this(create(data, patronFormat, 0), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance.
	 *
	 * @param data
	 * 			Record data.
	 * @param patronFormat
	 * 			Patron format.
	 * @param flags
	 * 			Bit field mask of <code>FLAG_*</code>.
	 */
	public CBEFFRecord(NBuffer data, int patronFormat, int flags) {
		this(create(data, patronFormat, flags), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance with the desired <code>stream</code>.
	 *
	 * @param stream
	 * 			Record stream.
	 * @param patronFormat
	 * 			Patron format.
	 */
	public CBEFFRecord(NStream stream, int patronFormat) {
		// Reads the record through the stream's native handle; a null stream throws
		// NullPointerException before the native call.
		this(create(stream, patronFormat, 0), true);
	}

	/**
	 * Creates a new <code>CBEFFRecord</code> instance with the desired <code>stream</code>.
	 *
	 * @param stream
	 * 			Record stream.
	 * @param patronFormat
	 * 			Patron format.
	 * @param flags
	 * 			Bit field mask of <code>FLAG_*</code>.
	 */
	public CBEFFRecord(NStream stream, int patronFormat, int flags) {
		this(create(stream, patronFormat, flags), true);
	}

	/**
	 * Shared target of every constructor and of the registered fromHandle factory. takeOwnership
	 * is true for handles this class has just created and false for handles wrapped by the factory
	 * in the static initializer.
	 */
	private CBEFFRecord(HNObject handle, boolean takeOwnership) {
		super(handle, takeOwnership);
		// Created after super so the collection receives an owner whose handle is already set;
		// getRecords returns this same instance for the object's whole life.
		records = new RecordCollection(this);
	}

	// ===========================================================
	// Private static methods
	// ===========================================================

	private static HNObject create(int patronFormat) {
		// Every create helper follows the same path: reject a null source, allocate an output
		// holder, call native code, throw on a failed status, then return the raw handle for the
		// private constructor to take over.
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordCreate(patronFormat, result));
		return result.getValue();
	}

	private static HNObject create(int patronFormat, NBuffer data, int flags, int offset) {
		if (data == null) throw new NullPointerException("buffer");
		HNObjectByReference result = new HNObjectByReference();
		// offset is forwarded unchanged; the Java side does not compare it with the buffer size,
		// so range errors surface only as a failed native status.
		NResult.check(CbeffRecordCreateFromDataNEx(patronFormat, data.getHandle(), flags, offset, result));
		return result.getValue();
	}

	private static HNObject create(ANRecord anRecord, int patronFormat) {
		if (anRecord == null) throw new NullPointerException("anRecord");
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordCreateFromANRecord(anRecord.getHandle(), patronFormat, result));
		return result.getValue();
	}

	private static HNObject create(ANTemplate anTemplate, int patronFormat, int flags) {
		if (anTemplate == null) throw new NullPointerException("anTemplate");
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordCreateFromANTemplateEx(anTemplate.getHandle(), patronFormat, flags, result));
		return result.getValue();
	}

	private static HNObject create(FCRecord fcRecord, int patronFormat, int flags) {
		if (fcRecord == null) throw new NullPointerException("fcRecord");
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordCreateFromFCRecordEx(fcRecord.getHandle(), patronFormat, flags, result));
		return result.getValue();
	}

	private static HNObject create(FIRecord fiRecord, int patronFormat, int flags) {
		if (fiRecord == null) throw new NullPointerException("fiRecord");
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordCreateFromFIRecordEx(fiRecord.getHandle(), patronFormat, flags, result));
		return result.getValue();
	}

	private static HNObject create(FMCRecord fmcRecord, int patronFormat, int flags) {
		if (fmcRecord == null) throw new NullPointerException("fmcRecord");
		HNObjectByReference result = new HNObjectByReference();
		// Unlike its neighbours this calls the create function without the Ex suffix, but it still
		// forwards flags.
		NResult.check(CbeffRecordCreateFromFMCRecord(fmcRecord.getHandle(), patronFormat, flags, result));
		return result.getValue();
	}

	private static HNObject create(FMRecord fmRecord, int patronFormat, int flags) {
		if (fmRecord == null) throw new NullPointerException("fmRecord");
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordCreateFromFMRecordEx(fmRecord.getHandle(), patronFormat, flags, result));
		return result.getValue();
	}

	private static HNObject create(IIRecord iiRecord, int patronFormat, int flags) {
		if (iiRecord == null) throw new NullPointerException("iiRecord");
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordCreateFromIIRecordEx(iiRecord.getHandle(), patronFormat, flags, result));
		return result.getValue();
	}

	private static HNObject create(NBuffer data, int patronFormat, int flags) {
		if (data == null) throw new NullPointerException("buffer");
		HNObjectByReference result = new HNObjectByReference();
		NativeSizeByReference bytesRead = new NativeSizeByReference();
		// On a failed status NResult.check throws, so result.getValue() is read only after the
		// native record was created.
		NResult.check(CbeffRecordCreateFromMemoryNEx(data.getHandle(), patronFormat, flags, bytesRead, result));
		return result.getValue();
	}

	private static HNObject create(NStream stream, int patronFormat, int flags) {
		if (stream == null) throw new NullPointerException("stream");
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordCreateFromStreamEx(stream.getHandle(), patronFormat, flags, result));
		return result.getValue();
	}

	// ===========================================================
	// Public static methods
	// ===========================================================
	//registering :
	static {
		// Binds every native method of this class to the biometrics library first, so the
		// CbeffRecordTypeOf call inside the callback below is already bound whenever the type map
		// invokes it.
		Native.register(CBEFFRecord.class, NBiometrics.NATIVE_LIBRARY);
		// Registers this class with the type map: a callback that asks native code for the type,
		// the Java class it maps to, a factory that wraps raw handles, and the enum and value
		// classes listed after the factory.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference result) {
				return CbeffRecordTypeOf(result);
			}
		}, CBEFFRecord.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps with takeOwnership false, unlike the public constructors, so this wrapper
				// does not take over the handle it was given.
				return new CBEFFRecord(handle, false);
			}
		}, CBEFFIntegrityOptions.class, CBEFFBiometricType.class, CBEFFBiometricSubType.class, CBEFFPurpose.class, CBEFFProcessedLevel.class,
				CBEFFTimeInterval.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordTypeOf(result));
		HNObject handle = result.getValue();
		try {
			// Both boolean arguments are passed as true; if fromHandle throws, handle is still set
			// and the finally block releases it.
			NType type = fromHandle(handle, true, true, NType.class);
			// the returned object now owns the handle
			handle = null;
			return type;
		} finally {
			// On success handle was set to null above, so unref receives null instead of the
			// handle the returned NType now owns.
			unref(handle);
		}
	}

	// ===========================================================
	// Getters and setters
	// ===========================================================

	public NBuffer getBdbBuffer() {
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordGetBdbBuffer(getHandle(), result));
		HNObject handle = result.getValue();
		try {
			NBuffer buffer = fromHandle(handle, NBuffer.class);
			// Clearing handle after fromHandle succeeds keeps the finally block from releasing the
			// handle the returned NBuffer now holds; if fromHandle throws, handle is still set and
			// gets released.
			handle = null;
			return buffer;
		} finally {
			unref(handle);
		}
	}

	public Date getBdbCreationDate() {
		LongByReference date = new LongByReference();
		BooleanByReference present = new BooleanByReference();
		NResult.check(CbeffRecordGetBdbCreationDate(getHandle(), date, present));
		// A false present flag means the field is absent and yields null; otherwise the native
		// long is converted to a Date with the same false argument that setBdbCreationDate uses
		// when converting back.
		return present.getValue() ? NTypes.toDate(date.getValue(), false) : null;
	}

	public int getBdbFormat() {
		IntByReference result = new IntByReference();
		NResult.check(CbeffRecordGetBdbFormat(getHandle(), result));
		return result.getValue();
	}

	public NBuffer getBdbIndex() {
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordGetBdbIndex(getHandle(), result));
		HNObject handle = result.getValue();
		try {
			NBuffer buffer = fromHandle(handle, NBuffer.class);
			// Same ownership hand-off as getBdbBuffer: the returned NBuffer keeps the handle, and
			// it is released only when wrapping throws.
			handle = null;
			return buffer;
		} finally {
			unref(handle);
		}
	}

	public CBEFFTimeInterval getBdbValidityPeriod() {
		CBEFFTimeIntervalData data = new CBEFFTimeIntervalData();
		try {
			BooleanByReference present = new BooleanByReference();
			NResult.check(CbeffRecordGetBdbValidityPeriod(getHandle(), data, present));
			// The return expression is evaluated before finally runs, so data.getObject() reads
			// the interval out before dispose frees the structure.
			return present.getValue() ? data.getObject() : null;
		} finally {
			// dispose runs on every path, including when NResult.check throws on a failed status.
			data.dispose();
		}
	}

	public CBEFFBiometricSubType getBiometricSubType() {
		IntByReference value = new IntByReference();
		NResult.check(CbeffRecordGetBiometricSubType(getHandle(), value));
		// The raw int is mapped to a single enum constant by CBEFFBiometricSubType.get; there is
		// no present flag, so a value is always mapped.
		return CBEFFBiometricSubType.get(value.getValue());
	}

	public EnumSet<CBEFFBiometricType> getBiometricType() {
		IntByReference value = new IntByReference();
		NResult.check(CbeffRecordGetBiometricType(getHandle(), value));
		// The native int is turned into an EnumSet by getSet, so one record can report several
		// biometric types at once; setBiometricType packs the set back with NTypes.getValue.
		return CBEFFBiometricType.getSet(value.getValue());
	}

	public Date getBirCreationDate() {
		LongByReference date = new LongByReference();
		BooleanByReference present = new BooleanByReference();
		NResult.check(CbeffRecordGetBirCreationDate(getHandle(), date, present));
		// Same present-flag handling as getBdbCreationDate, applied to the record-level creation
		// date.
		return present.getValue() ? NTypes.toDate(date.getValue(), false) : null;
	}

	public NBuffer getBirIndex() {
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordGetBirIndex(getHandle(), result));
		HNObject handle = result.getValue();
		try {
			NBuffer buffer = fromHandle(handle, NBuffer.class);
			handle = null;
			return buffer;
		} finally {
			unref(handle);
		}
	}

	public CBEFFTimeInterval getBirValidityPeriod() {
		CBEFFTimeIntervalData data = new CBEFFTimeIntervalData();
		try {
			BooleanByReference present = new BooleanByReference();
			NResult.check(CbeffRecordGetBirValidityPeriod(getHandle(), data, present));
			// Same structure lifetime as getBdbValidityPeriod: the interval is read before dispose
			// frees the native structure.
			return present.getValue() ? data.getObject() : null;
		} finally {
			data.dispose();
		}
	}

    /**
     * Gets the capture device used to acquire and create the BDB.
     *
     * @return The capture device, or <code>null</code> if value is not present.
     */
    public Integer getCaptureDevice() {
        IntByReference value = new IntByReference();
        BooleanByReference present = new BooleanByReference();
        NResult.check(CbeffRecordGetCaptureDevice(getHandle(), value, present));
        // The int is boxed to Integer only when present, so a null return means the field is
        // absent, not that its value is zero.
        return present.getValue() ? value.getValue() : null;
    }

    public short getCbeffVersion() {
        ByteByReference version = new ByteByReference();
        NResult.check(CbeffRecordGetCbeffVersion(getHandle(), version));
        // Masking with 0xFF reads the byte as unsigned: a native byte 0xFF is -1 as a Java byte
        // but becomes 255 here, which is why the return type is short.
        return (short) (version.getValue() & 0xFF);
    }

	public NBuffer getChallengeResponse() {
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordGetChallengeResponse(getHandle(), result));
		HNObject handle = result.getValue();
		try {
			NBuffer buffer = fromHandle(handle, NBuffer.class);
			handle = null;
			return buffer;
		} finally {
			unref(handle);
		}
	}

    public Integer getComparisonAlgorithm() {
        IntByReference value = new IntByReference();
        BooleanByReference present = new BooleanByReference();
        NResult.check(CbeffRecordGetComparisonAlgorithm(getHandle(), value, present));
        // Same nullable pattern as getCaptureDevice: null when the present flag is false.
        return present.getValue() ? value.getValue() : null;
    }

    public Integer getCompressionAlgorithm() {
        IntByReference value = new IntByReference();
        BooleanByReference present = new BooleanByReference();
        NResult.check(CbeffRecordGetCompressionAlgorithm(getHandle(), value, present));
        return present.getValue() ? value.getValue() : null;
    }

	public String getCreator() {
		HNStringByReference creator = new HNStringByReference();
		NResult.check(CbeffRecordGetCreator(getHandle(), creator));
		try {
			return NTypes.toString(creator.getValue());
		} finally {
			// Frees the native string on every path, after NTypes.toString has already built the
			// Java String that is returned.
			NTypes.free(creator.getValue());
		}
	}

    public Integer getFeatureExtractionAlgorithm() {
        IntByReference value = new IntByReference();
        BooleanByReference present = new BooleanByReference();
        NResult.check(CbeffRecordGetFeatureExtractionAlgorithm(getHandle(), value, present));
        return present.getValue() ? value.getValue() : null;
    }

    /**
     * Gets the Integrity options fot the <code>CBEFFRecord</code>.
     *
     * @return An instance of the {@link CBEFFIntegrityOptions} enum.
     */
    public CBEFFIntegrityOptions getIntegrityOptions() {
        IntByReference value = new IntByReference();
        BooleanByReference present = new BooleanByReference();
        NResult.check(CbeffRecordGetIntegrityOptions(getHandle(), value, present));
        // Absent options give null; otherwise the int is mapped to one CBEFFIntegrityOptions
        // constant.
        return present.getValue() ? CBEFFIntegrityOptions.get(value.getValue()) : null;
    }

	@Override
	public CBEFFRecord getOwner() {
		// Narrows the return type with a cast, so the owner must be a CBEFFRecord or null,
		// otherwise ClassCastException is thrown.
		return (CBEFFRecord) super.getOwner();
	}

	public int getPatronFormat() {
		IntByReference result = new IntByReference();
		NResult.check(CbeffRecordGetPatronFormat(getHandle(), result));
		return result.getValue();
	}

	public short getPatronHeaderVersion() {
		ByteByReference result = new ByteByReference();
		NResult.check(CbeffRecordGetPatronHeaderVersion(getHandle(), result));
		// Same unsigned widening as getCbeffVersion: a stored 0x80 reads as 128, not -128.
		return (short) (result.getValue() & 0xFF);
	}

	/**
	 * Gets the Payload part of the BIR.
	 *
	 * @return The Payload part of the BIR represented as an instance of the {@link NBuffer} class.
	 */
	public NBuffer getPayLoad() {
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordGetPayload(getHandle(), result));
		HNObject handle = result.getValue();
		try {
			NBuffer buffer = fromHandle(handle, NBuffer.class);
			handle = null;
			return buffer;
		} finally {
			unref(handle);
		}
	}

	public CBEFFProcessedLevel getProcessedLevel() {
		IntByReference result = new IntByReference();
		NResult.check(CbeffRecordGetProcessedLevel(getHandle(), result));
		// This field has no present flag, so the native int is always mapped to a
		// CBEFFProcessedLevel constant.
		return CBEFFProcessedLevel.get(result.getValue());
	}

	public Integer getProduct() {
		IntByReference value = new IntByReference();
		BooleanByReference present = new BooleanByReference();
		NResult.check(CbeffRecordGetProduct(getHandle(), value, present));
		return present.getValue() ? value.getValue() : null;
	}

	public CBEFFPurpose getPurpose() {
		IntByReference value = new IntByReference();
		NResult.check(CbeffRecordGetPurpose(getHandle(), value));
		return CBEFFPurpose.get(value.getValue());
	}

	public Short getQuality() {
		ByteByReference result = new ByteByReference();
		BooleanByReference present = new BooleanByReference();
		NResult.check(CbeffRecordGetQuality(getHandle(), result, present));
		// Returns quality in 0..255 or null; a stored byte 0xC8, which is -56 in Java, becomes 200
		// here, the inverse of setQuality.
		return present.getValue() ? (short) (result.getValue() & 0xFF) : null;
	}

	public Integer getQualityAlgorithm() {
		IntByReference value = new IntByReference();
		BooleanByReference present = new BooleanByReference();
		NResult.check(CbeffRecordGetQualityAlgorithm(getHandle(), value, present));
		return present.getValue() ? value.getValue() : null;
	}

	/**
	 * Gets collection of embedded records.
	 *
	 * @return Collection of embedded records.
	 */
	public RecordCollection getRecords() {
		// Returns the collection built once in the constructor; since every collection operation
		// goes to native code, it reflects the current nested records on each use.
		return records;
	}

	public NBuffer getSbBuffer() {
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordGetSbBuffer(getHandle(), result));
		HNObject handle = result.getValue();
		try {
			NBuffer buffer = fromHandle(handle, NBuffer.class);
			handle = null;
			return buffer;
		} finally {
			unref(handle);
		}
	}

	public Integer getSbFormat() {
		IntByReference result = new IntByReference();
		BooleanByReference present = new BooleanByReference();
		NResult.check(CbeffRecordGetSbFormat(getHandle(), result, present));
		return present.getValue() ? result.getValue() : null;
	}

	/**
	 * Checks whether encryption is used for <code>CBEFFRecord</code>.
	 *
	 * @return A boolean value that indicates the BIR is encrypted or not.
	 */
	public boolean isEncryption() {
		BooleanByReference result = new BooleanByReference();
		NResult.check(CbeffRecordGetEncryption(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Checks whether Integrity is used or not.
	 *
	 * @return A boolean value that indicates if integrity is used or not.
	 */
	public boolean isIntegrity() {
		BooleanByReference result = new BooleanByReference();
		NResult.check(CbeffRecordGetIntegrity(getHandle(), result));
		return result.getValue();
	}

	/**
	 * Sets the BDB buffer of the <code>CBEFFRecord</code>.
	 *
	 * @param buffer
	 * 				The Biometric Data Block represented as an instance of the {@link NBuffer} class.
	 */
	public void setBdbBuffer(NBuffer buffer) {
		// Buffer setters reject null with NullPointerException before reaching native code, unlike
		// the optional-value setters, which forward null as a null holder.
		if (buffer == null) throw new NullPointerException("buffer");
		NResult.check(CbeffRecordSetBdbBuffer(getHandle(), buffer.getHandle()));
	}

	public void setBdbCreationDate(Date value) {
		// A null Date becomes a null holder, so native code gets a null reference instead of a
		// date value; a non-null Date is converted to the native long form first.
		LongByReference date = value == null ? null : new LongByReference(NTypes.toNativeDate(value, false));
		NResult.check(CbeffRecordSetBdbCreationDate(getHandle(), date));
	}

	public void setBdbFormat(int value) {
		NResult.check(CbeffRecordSetBdbFormat(getHandle(), value));
	}

	public void setBdbIndex(NBuffer value) {
		if (value == null) throw new NullPointerException("buffer");
		NResult.check(CbeffRecordSetBdbIndex(getHandle(), value.getHandle()));
	}

	public void setBdbValidityPeriod(CBEFFTimeInterval value) {
		// A null interval is forwarded as a null structure pointer, and no CBEFFTimeIntervalData
		// is allocated on that path.
		if (value == null) {
			NResult.check(CbeffRecordSetBdbValidityPeriod(getHandle(), null));
		} else {
			CBEFFTimeIntervalData data = new CBEFFTimeIntervalData();
			try {
				// Fills the native structure from the Java interval before the call; dispose in
				// finally frees it whether or not the native call fails.
				data.setObject(value);
				NResult.check(CbeffRecordSetBdbValidityPeriod(getHandle(), data));
			} finally {
				data.dispose();
			}
		}
	}

	public void setBiometricSubType(CBEFFBiometricSubType value) {
		// Rejects null before the native call, naming the field in the exception message.
		if (value == null) throw new NullPointerException("biometricSubType");
		NResult.check(CbeffRecordSetBiometricSubType(getHandle(), value.getValue()));
	}

	public void setBiometricType(EnumSet<CBEFFBiometricType> value) {
		if (value == null) throw new NullPointerException("biometricType");
		// NTypes.getValue packs the EnumSet into the single int the native setter expects, the
		// reverse of getSet in getBiometricType.
		NResult.check(CbeffRecordSetBiometricType(getHandle(), NTypes.getValue(value)));
	}

	public void setBirCreationDate(Date value) {
		LongByReference date = value == null ? null : new LongByReference(NTypes.toNativeDate(value, false));
		NResult.check(CbeffRecordSetBirCreationDate(getHandle(), date));
	}

	public void setBirIndex(NBuffer value) {
		if (value == null) throw new NullPointerException("buffer");
		NResult.check(CbeffRecordSetBirIndex(getHandle(), value.getHandle()));
	}

	public void setBirValidityPeriod(CBEFFTimeInterval value) {
		if (value == null) {
			NResult.check(CbeffRecordSetBirValidityPeriod(getHandle(), null));
		} else {
			CBEFFTimeIntervalData data = new CBEFFTimeIntervalData();
			try {
				data.setObject(value);
				NResult.check(CbeffRecordSetBirValidityPeriod(getHandle(), data));
			} finally {
				data.dispose();
			}
		}
	}

	public void setCaptureDevice(Integer value) {
		// A null value becomes a null IntByReference; a non-null value is boxed into a new holder
		// for the call.
		IntByReference result = value == null ? null : new IntByReference(value);
		NResult.check(CbeffRecordSetCaptureDevice(getHandle(), result));
	}

	public void setChallengeResponse(NBuffer value) {
		if (value == null) throw new NullPointerException("buffer");
		NResult.check(CbeffRecordSetChallengeResponse(getHandle(), value.getHandle()));
	}

	public void setComparisonAlgorithm(Integer value) {
		IntByReference result = value == null ? null : new IntByReference(value);
		NResult.check(CbeffRecordSetComparisonAlgorithm(getHandle(), result));
	}

	public void setCompressionAlgorithm(Integer value) {
		IntByReference result = value == null ? null : new IntByReference(value);
		NResult.check(CbeffRecordSetCompressionAlgorithm(getHandle(), result));
	}

	public void setCreator(String value) {
		// Wraps the Java string in a native string object so its handle can be passed to the
		// native setter.
		NStringWrapper creator = new NStringWrapper(value);
		NResult.check(CbeffRecordSetCreator(getHandle(), creator.getHandle()));
	}

	public void setEncryption(boolean value) {
		NResult.check(CbeffRecordSetEncryption(getHandle(), value));
	}

	public void setFeatureExtractionAlgorithm(Integer value) {
		IntByReference result = value == null ? null : new IntByReference(value);
		NResult.check(CbeffRecordSetFeatureExtractionAlgorithm(getHandle(), result));
	}

	public void setIntegrity(boolean value) {
		NResult.check(CbeffRecordSetIntegrity(getHandle(), value));
	}

	/**
	 * Sets the Integrity options fot the <code>CBEFFRecord</code>.
	 *
	 * @param value
	 * 				An instance of the {@link CBEFFIntegrityOptions} enum.
	 */
	public void setIntegrityOptions(CBEFFIntegrityOptions value) {
		// Absent options are passed as a null holder; otherwise the enum's int value is placed in
		// a new holder.
		IntByReference result = value == null ? null : new IntByReference(value.getValue());
		NResult.check(CbeffRecordSetIntegrityOptions(getHandle(), result));
	}

	/**
	 * Sets the Payload part of the BIR.
	 *
	 * @param buffer
	 * 				The Payload part of the BIR represented as an instance of the {@link NBuffer} class.
	 */
	public void setPayLoad(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		NResult.check(CbeffRecordSetPayload(getHandle(), buffer.getHandle()));
	}

	public void setProcessedLevel(CBEFFProcessedLevel value) {
		// A null value fails with NullPointerException from getValue(), and the native result is
		// passed to NResult.check.
		NResult.check(CbeffRecordSetProcessedLevel(getHandle(), value.getValue()));
	}

	public void setProduct(Integer value) {
		IntByReference result = value == null ? null : new IntByReference(value);
		NResult.check(CbeffRecordSetProduct(getHandle(), result));
	}

	public void setPurpose(CBEFFPurpose value) {
		// value.getValue() is evaluated before the native call, so a null purpose throws
		// NullPointerException without touching the record.
		NResult.check(CbeffRecordSetPurpose(getHandle(), value.getValue()));
	}

	public void setQuality(Short value) {
		// The range check runs before narrowing because byteValue wraps silently: 256 would become
		// 0 and -1 would become 0xFF. For 200, byteValue gives -56, whose bits are the unsigned
		// byte 200 that getQuality reads back.
		if (value != null && (value < 0 || value > 255)) throw new IllegalArgumentException("quality must be in range [0..255].");
		ByteByReference result = value == null ? null : new ByteByReference(value.byteValue());
		NResult.check(CbeffRecordSetQuality(getHandle(), result));
	}

	public void setQualityAlgorithm(Integer value) {
		IntByReference result = value == null ? null : new IntByReference(value);
		NResult.check(CbeffRecordSetQualityAlgorithm(getHandle(), result));
	}

	public void setSbBuffer(NBuffer value) {
		if (value == null) throw new NullPointerException("buffer");
		NResult.check(CbeffRecordSetSbBuffer(getHandle(), value.getHandle()));
	}

	public void setSbFormat(Integer value) {
		IntByReference result = value == null ? null : new IntByReference(value);
		NResult.check(CbeffRecordSetSbFormat(getHandle(), result));
	}

	// ===========================================================
	// Object model methods
	// ===========================================================

	public BERTLV toBERTLV() {
		// Uses flags 0, so no FLAG_* bits affect the encoding.
		return toBERTLV(0);
	}

	public BERTLV toBERTLV(int flags) {
		HNObjectByReference result = new HNObjectByReference();
		NResult.check(CbeffRecordToBerTlv(getHandle(), flags, result));
		HNObject handle = result.getValue();
		try {
			BERTLV berTlv = fromHandle(handle, BERTLV.class);
			// Same hand-off as the buffer getters: the BERTLV wrapper now owns the handle, so the
			// finally block must not release it.
			handle = null;
			return berTlv;
		} finally {
			unref(handle);
		}
	}
}
