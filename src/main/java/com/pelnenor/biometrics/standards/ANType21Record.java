/*
 * Wraps a native ANType21Record object and exposes its fields through JNA direct calls. The static
 * initializer binds the private native methods and registers a factory, so handles coming back
 * from the native side become ANType21Record instances. Each public constructor creates a native
 * record and claims its handle. Getters and setters marshal strings and structures into temporary
 * native objects and free them in finally blocks. Four collection views adapt the record's
 * per-item native functions to collection base classes, and the segment-vertex view is indexed by
 * segment, through the segment collection.
 */
package com.pelnenor.biometrics.standards;

import android.graphics.Point;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANFileFormatData;
import com.pelnenor.biometrics.standards.jna.ANMedicalDeviceData;
import com.pelnenor.biometrics.standards.jna.ANSegmentData;
import com.pelnenor.biometrics.standards.jna.ANTimeIndexData;
import com.pelnenor.geometry.jna.NPointData;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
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
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class ANType21Record extends ANASCIIBinaryRecord {

	/**
	 * Published bounds for callers. The associated context number runs from 1 to 255, and 255
	 * needs 3 digits, which matches MAX_ASSOCIATED_CONTEXT_NUMBER_LENGTH. The setters in this
	 * class pass values to the native side as they are given.
	 */
	public static final int MAX_ASSOCIATED_CONTEXT_NUMBER_LENGTH = 3;
	public static final int MIN_ASSOCIATED_CONTEXT_NUMBER = 1;
	public static final int MAX_ASSOCIATED_CONTEXT_NUMBER = 255;
	public static final int MIN_MDI_LENGTH = 1;
	public static final int MAX_MDI_LENGTH = 500;
	/**
	 * Declared as byte, so each bound must fit in -128..127; the largest here, 99, does.
	 */
	public static final byte MIN_SEGMENT_COUNT = 1;
	public static final byte MAX_SEGMENT_COUNT = 99;
	public static final byte MIN_SEGMENT_VERTEX_COUNT = 1;
	public static final byte MAX_SEGMENT_VERTEX_COUNT = 99;
	public static final byte MIN_SEGMENT_INTERNAL_FILE_POINTER_LENGTH = 1;
	public static final byte MAX_SEGMENT_INTERNAL_FILE_POINTER_LENGTH = 15;
	public static final int MAX_COMMENT_LENGTH = 126;

	/**
	 * Field numbers within the record. They are listed out of numeric order; FIELD_MDI is 6 and
	 * FIELD_ICDR is 22.
	 */
	public static final int FIELD_COM = 20;
	public static final int FIELD_ACN = 21;
	public static final int FIELD_SEG = 16;
	public static final int FIELD_MDI = 6;
	public static final int FIELD_TIX = 19;
	public static final int FIELD_ICDR = 22;

	static {
		// JNA direct mapping binds every private static native method below to the library named
		// by NBiometrics.NATIVE_LIBRARY. It runs during class initialization, so the binding
		// exists before any constructor or nativeTypeOf can call a native function.
		Native.register(ANType21Record.class, NBiometrics.NATIVE_LIBRARY);

		// Registers two things for this class: a callback that asks the native side for the
		// record's type handle, and a factory that wraps an existing handle.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				return ANType21RecordTypeOf(type);
			}
		}, ANType21Record.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject hnType) {
				// Handles reaching this factory are wrapped with claimHandle false. The public
				// constructors pass true for handles they have just created.
				return new ANType21Record(hnType, false);
			}
		});
	}

	/**
	 * Fetches the native type handle and wraps it in an NType. NResult.check receives the status
	 * before the handle is read.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(ANType21RecordTypeOf(handleRef));
		HNObject hType = handleRef.getValue();
		// If fromHandle throws, hType still holds the handle and the finally block passes it to
		// unref. On success hType has been set to null, so unref receives null instead.
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// the returned type now owns the handle
			hType = null;
			return type;
		} finally {
			NObject.unref(hType);
		}
	}

	/**
	 * A null version fails at version.getValue() before any native call is made. The new handle is
	 * returned unclaimed, and the calling constructor passes true so the record takes it over.
	 */
	private static HNObject create(NVersion version, int fieldNumbers, int recordLength) {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(ANType21RecordCreate(version.getValue(), fieldNumbers, recordLength, handleRef));
		return handleRef.getValue();
	}

	/**
	 * Same create-then-return pattern as above, but taking only an options value. The no-argument
	 * constructor calls it with 0.
	 */
	private static HNObject create(int options) {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(ANType21RecordCreateEx(options, handleRef));
		return handleRef.getValue();
	}

	/**
	 * These fields are initialized after the superclass constructor returns, so each collection is
	 * built once per record and keeps a reference to it.
	 */
	private MedicalDeviceCollection medicalDevices = new MedicalDeviceCollection(this);
	private SegmentCollection segments = new SegmentCollection(this);
	/**
	 * Must stay declared after segments. Java runs field initializers in textual order, so moving
	 * it earlier would pass a null segments collection to this view.
	 */
	private SegmentVerticesCollection segmentsVertices = new SegmentVerticesCollection(this, segments);
	private TimeIndexCollection timeIndexes = new TimeIndexCollection(this);

	/**
	 * Shared by the public constructors and the registered factory. claimHandle is forwarded
	 * unchanged to ANASCIIBinaryRecord.
	 */
	private ANType21Record(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Creates a fresh native record with the given options and claims its handle.
	 */
	public ANType21Record(int options) {
		this(create(options), true);
	}

	public ANType21Record() {
		this(create(0), true);
	}

	/**
	 * Forwards a recordLength of 0 to the three-argument create.
	 */
	public ANType21Record(NVersion version, int fieldNumbers) {
		this(create(version, fieldNumbers, 0), true);
	}

	public ANType21Record(NVersion version, int fieldNumbers, int recordLength) {
		this(create(version, fieldNumbers, recordLength), true);
	}

	/**
	 * Reads the format into a temporary ANFileFormatData, which the finally block disposes on both
	 * the success path and the failure path.
	 */
	public ANFileFormat getAssociatedContextFormat() {
		BooleanByReference hExists = new BooleanByReference();
		ANFileFormatData format = new ANFileFormatData();
		try {
			NResult.check(ANType21RecordGetAssociatedContextFormat(getHandle(), format, hExists));
			// The return expression, including getObject, is evaluated before the finally block
			// disposes format. When the native side reports that no format exists, the method
			// returns null.
			return hExists.getValue() ? format.getObject() : null;
		} finally {
			format.dispose();
		}
	}

	/**
	 * The native call writes into an IntByReference; the value is read only after NResult.check
	 * has accepted the status.
	 */
	public int getAssociatedContextNumber() {
		IntByReference value = new IntByReference();
		NResult.check(ANType21RecordGetAssociatedContextNumber(getHandle(), value));
		return value.getValue();
	}

	/**
	 * The native string handle is read only after the status check. Converting it to a Java String
	 * happens inside the try, before the finally block frees the native string.
	 */
	public String getCaptureDateRange() {
		HNStringByReference hString = new HNStringByReference();
		NResult.check(ANType21RecordGetCaptureDateRangeN(getHandle(), hString));
		try {
			// The return value is computed before the finally frees hString's value, so the freed
			// native string is never read afterwards.
			return NTypes.toString(hString.getValue());
		} finally {
			NTypes.free(hString.getValue());
		}
	}

	public String getComment() {
		HNStringByReference hString = new HNStringByReference();
		NResult.check(ANType21RecordGetCommentN(getHandle(), hString));
		try {
			return NTypes.toString(hString.getValue());
		} finally {
			NTypes.free(hString.getValue());
		}
	}

	/**
	 * Reads one part of the associated context format. setAssociatedContextFormat(String, String)
	 * writes this value and the file type together.
	 */
	public String getDecodingInstructions() {
		HNStringByReference hString = new HNStringByReference();
		NResult.check(ANType21RecordGetAssociatedContextFormatDecodingInstructionsN(getHandle(), hString));
		try {
			return NTypes.toString(hString.getValue());
		} finally {
			NTypes.free(hString.getValue());
		}
	}

	public String getFileType() {
		HNStringByReference hString = new HNStringByReference();
		NResult.check(ANType21RecordGetAssociatedContextFormatFileTypeN(getHandle(), hString));
		try {
			return NTypes.toString(hString.getValue());
		} finally {
			NTypes.free(hString.getValue());
		}
	}

	/**
	 * Each of these getters returns the same collection instance on every call; it forwards reads
	 * and writes to this record's native object.
	 */
	public MedicalDeviceCollection getMedicalDevices() {
		return medicalDevices;
	}

	public SegmentCollection getSegments() {
		return segments;
	}

	public SegmentVerticesCollection getSegmentsVertices() {
		return segmentsVertices;
	}

	public TimeIndexCollection getTimeIndexes() {
		return timeIndexes;
	}

	/**
	 * Rejects null explicitly with a NullPointerException before any native structure is
	 * allocated.
	 */
	public void setAssociatedContextFormat(ANFileFormat sourceRepresentationFormat) {
		if (sourceRepresentationFormat == null) {
			throw new NullPointerException("SourceRepresentationFormat can not be null");
		}
		ANFileFormatData format = new ANFileFormatData();
		try {
			// Copies the Java object into the native structure; the finally block disposes it
			// after the set call, whether that call succeeds or fails.
			format.setObject(sourceRepresentationFormat);
			NResult.check(ANType21RecordSetAssociatedContextFormatEx(getHandle(), format));
		} finally {
			format.dispose();
		}
	}

	/**
	 * Replaces both parts of the associated context format in a single native call, passing a
	 * string handle for each.
	 */
	public void setAssociatedContextFormat(String fileType, String decodingInstructions) {
		NStringWrapper nsFileType = new NStringWrapper(fileType);
		try {
			// The try blocks are nested so that nsFileType is disposed even if building the second
			// wrapper or the native call throws. The wrappers are released in reverse order of
			// creation.
			NStringWrapper nsDecodingInstructions = new NStringWrapper(decodingInstructions);
			try {
				NResult.check(ANType21RecordSetAssociatedContextFormatN(getHandle(), nsFileType.getHandle(), nsDecodingInstructions.getHandle()));
			} finally {
				nsDecodingInstructions.dispose();
			}
		} finally {
			nsFileType.dispose();
		}
	}

	/**
	 * Passes the value straight to the native setter; only NResult.check handles the returned
	 * status.
	 */
	public void setAssociatedContextNumber(int value) {
		NResult.check(ANType21RecordSetAssociatedContextNumber(getHandle(), value));
	}

	/**
	 * Wraps the Java string in an NStringWrapper for the call and disposes it in finally, whatever
	 * the outcome.
	 */
	public void setCaptureDateRange(String captureDateRange) {
		NStringWrapper nsCaptureDateRange = new NStringWrapper(captureDateRange);
		try {
			NResult.check(ANType21RecordSetCaptureDateRangeN(getHandle(), nsCaptureDateRange.getHandle()));
		} finally {
			nsCaptureDateRange.dispose();
		}
	}

	public void setComment(String comment) {
		NStringWrapper nsComment = new NStringWrapper(comment);
		try {
			NResult.check(ANType21RecordSetCommentN(getHandle(), nsComment.getHandle()));
		} finally {
			nsComment.dispose();
		}
	}

	/**
	 * Maps the segment list of the record onto NStructureCollection. It supports indexed insert,
	 * append with a returned index, get, set, remove-at, clear and count. Every other hook throws
	 * UnsupportedOperationException.
	 */
	public static final class SegmentCollection extends NStructureCollection<ANSegment, ANSegmentData> {

		protected SegmentCollection(ANType21Record owner) {
			super(ANSegment.class, ANSegmentData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hColl, HNCallback callback) {
			// Change notifications are not available; supportsCollectionChanged returns false for
			// this collection.
			throw new UnsupportedOperationException();
		}

		/**
		 * Inserts at the given position through the native insert function, whose handle parameter
		 * is declared as hRecord.
		 */
		@Override
		protected int addNative(HNObject hColl, int index, ANSegmentData item) {
			return ANType21RecordInsertSegment(hColl, index, item);
		}

		/**
		 * Appending without an index throws here; appends go through addWithOutIndexNative, which
		 * is enabled by supportsAddWithOutIndex.
		 */
		@Override
		protected int addNative(HNObject hColl, ANSegmentData item) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The native side writes the position of the appended segment into index. For example,
		 * appending to a record that holds 2 segments would report 2 if it goes at the end.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject hColl, ANSegmentData item, IntByReference index) {
			return ANType21RecordAddSegment(hColl, item, index);
		}

		@Override
		protected int clearNative(HNObject hColl) {
			return ANType21RecordClearSegments(hColl);
		}

		@Override
		protected int getAllNative(HNObject hColl, NStructureArray<ANSegment, ANSegmentData> value, int maxLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject hColl, PointerByReference value, IntByReference maxLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject hColl, IntByReference result) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject hColl, int index, ANSegmentData value) {
			return ANType21RecordGetSegment(hColl, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hColl, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject hColl, int index) {
			return ANType21RecordRemoveSegmentAt(hColl, index);
		}

		@Override
		protected int removeRangeNative(HNObject hColl, int fromIndex, int toIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject hColl, int capacity) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The element count comes from the native segment count; no count is cached on the Java
		 * side.
		 */
		@Override
		protected int sizeNative(HNObject hColl, IntByReference result) {
			return ANType21RecordGetSegmentCount(hColl, result);
		}

		@Override
		protected int setNative(HNObject hColl, int index, ANSegmentData value) {
			return ANType21RecordSetSegment(hColl, index, value);
		}

		/**
		 * Directs appends to addWithOutIndexNative, so the overload of addNative that throws is
		 * not the append path.
		 */
		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return false;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return false;
		}

	}

	/**
	 * Exposes the vertex list of each segment as Point values. In every hook, index selects the
	 * segment and itemIndex selects the vertex inside it. The segment collection is passed as
	 * arrayOwner.
	 */
	public static final class SegmentVerticesCollection extends NStructureArrayCollection<Point, NPointData, ANSegment> {

		protected SegmentVerticesCollection(ANType21Record parent, SegmentCollection arrayOwner) {
			super(Point.class, NPointData.class, parent, arrayOwner);
		}

		/**
		 * For example, inserting a vertex at position 0 of segment 3 calls the native insert with
		 * segmentIndex 3 and to 0.
		 */
		@Override
		protected int addNative(HNObject hParent, int index, int itemIndex, NPointData item) {
			return ANType21RecordInsertSegmentVertex(hParent, index, itemIndex, item);

		}

		@Override
		protected int addNative(HNObject hParent, int index, NPointData item) {
			throw new UnsupportedOperationException();

		}

		/**
		 * Appends a vertex to the segment at index, and the native side writes the vertex's new
		 * position into result.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject hParent, int index, NPointData item, IntByReference result) {
			return ANType21RecordAddSegmentVertex(hParent, index, item, result);

		}

		@Override
		protected int clearNative(HNObject hParent, int index) {
			return ANType21RecordClearSegmentVertices(hParent, index);

		}

		@Override
		protected int getAllNative(HNObject hParent, int index, NStructureArray<Point, NPointData> value, int maxLength) {
			throw new UnsupportedOperationException();

		}

		/**
		 * Reads all vertices of one segment at once: the native side returns an array pointer and
		 * a count. This is the bulk read in use, since supportsGetAllOut returns true.
		 */
		@Override
		protected int getAllOutNative(HNObject hParent, int index, PointerByReference value, IntByReference maxLength) {
			return ANType21RecordGetSegmentVertices(hParent, index, value, maxLength);

		}

		@Override
		protected int getCapacityNative(HNObject hParent, int arrayIndex, IntByReference result) {
			throw new UnsupportedOperationException();

		}

		@Override
		protected int getNative(HNObject hParent, int index, int itemIndex, NPointData value) {
			return ANType21RecordGetSegmentVertex(hParent, index, itemIndex, value);

		}

		@Override
		protected int removeNative(HNObject hParent, int index, int itemIndex) {
			return ANType21RecordRemoveSegmentVertexAt(hParent, index, itemIndex);

		}

		@Override
		protected int removeRangeNative(HNObject hParent, int index, int fromIndex, int toIndex) {
			throw new UnsupportedOperationException();

		}

		@Override
		protected int setCapacityNative(HNObject hParent, int index, int capacity) {
			throw new UnsupportedOperationException();

		}

		@Override
		protected int sizeNative(HNObject hParent, int index, IntByReference result) {
			return ANType21RecordGetSegmentVertexCount(hParent, index, result);

		}

		@Override
		protected int setNative(HNObject hParent, int index, int itemIndex, NPointData value) {
			return ANType21RecordSetSegmentVertex(hParent, index, itemIndex, value);

		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		/**
		 * The bulk read uses the out-pointer form; the buffer form getAllNative is turned off
		 * below and throws.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected boolean supportsGetAll() {
			return false;
		}

	}

	/**
	 * Maps the medical device list of the record onto NStructureCollection, with the same set of
	 * supported operations as the segment collection. It also adds convenience methods that take
	 * strings.
	 */
	public static final class MedicalDeviceCollection extends NStructureCollection<ANMedicalDevice, ANMedicalDeviceData> {

		protected MedicalDeviceCollection(ANType21Record owner) {
			super(ANMedicalDevice.class, ANMedicalDeviceData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hColl, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject hColl, int index, ANMedicalDeviceData item) {
			return ANType21RecordInsertMedicalDevice(hColl, index, item);
		}

		@Override
		protected int addNative(HNObject hColl, ANMedicalDeviceData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject hColl, ANMedicalDeviceData item, IntByReference index) {
			return ANType21RecordAddMedicalDevice(hColl, item, index);
		}

		@Override
		protected int clearNative(HNObject hColl) {
			return ANType21RecordClearMedicalDevices(hColl);
		}

		@Override
		protected int getAllNative(HNObject hColl, NStructureArray<ANMedicalDevice, ANMedicalDeviceData> value, int maxLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject hColl, PointerByReference value, IntByReference maxLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject hColl, IntByReference result) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject hColl, int index, ANMedicalDeviceData value) {
			return ANType21RecordGetMedicalDevice(hColl, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hColl, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject hColl, int index) {
			return ANType21RecordRemoveMedicalDeviceAt(hColl, index);
		}

		@Override
		protected int removeRangeNative(HNObject hColl, int fromIndex, int toIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject hColl, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject hColl, IntByReference result) {
			return ANType21RecordGetMedicalDeviceCount(hColl, result);
		}

		@Override
		protected int setNative(HNObject hColl, int index, ANMedicalDeviceData value) {
			return ANType21RecordSetMedicalDevice(hColl, index, value);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return false;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return false;
		}

		/**
		 * Builds an ANMedicalDevice from the six strings, in the order given, and appends it
		 * through the inherited add. The result of that add is returned.
		 */
		public boolean add(String mdi, String ms, String mo, String msn, String mdt, String mtdt) {
			return add(new ANMedicalDevice(mdi, ms, mo, msn, mdt, mtdt));
		}

		/**
		 * Same as above, but inserts the new device at index through the inherited add.
		 */
		public void add(int index, String mdi, String ms, String mo, String msn, String mdt, String mtdt) {
			add(index, new ANMedicalDevice(mdi, ms, mo, msn, mdt, mtdt));
		}

	}

	/**
	 * Maps the time index list of the record onto NStructureCollection. Unlike the segment and
	 * medical device collections, it also allows a bulk read through an out pointer.
	 */
	public static final class TimeIndexCollection extends NStructureCollection<ANTimeIndex, ANTimeIndexData> {

		protected TimeIndexCollection(ANType21Record owner) {
			super(ANTimeIndex.class, ANTimeIndexData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hColl, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject hColl, int index, ANTimeIndexData item) {
			return ANType21RecordInsertTimeIndex(hColl, index, item);
		}

		@Override
		protected int addNative(HNObject hColl, ANTimeIndexData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject hColl, ANTimeIndexData item, IntByReference index) {
			return ANType21RecordAddTimeIndex(hColl, item, index);
		}

		@Override
		protected int clearNative(HNObject hColl) {
			return ANType21RecordClearTimeIndexes(hColl);
		}

		@Override
		protected int getAllNative(HNObject hColl, NStructureArray<ANTimeIndex, ANTimeIndexData> value, int maxLength) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The native side returns a pointer to all time indexes together with their count in
		 * maxLength.
		 */
		@Override
		protected int getAllOutNative(HNObject hColl, PointerByReference value, IntByReference maxLength) {
			return ANType21RecordGetTimeIndexes(hColl, value, maxLength);
		}

		@Override
		protected int getCapacityNative(HNObject hColl, IntByReference result) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject hColl, int index, ANTimeIndexData value) {
			return ANType21RecordGetTimeIndex(hColl, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hColl, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject hColl, int index) {
			return ANType21RecordRemoveTimeIndexAt(hColl, index);
		}

		@Override
		protected int removeRangeNative(HNObject hColl, int fromIndex, int toIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject hColl, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int sizeNative(HNObject hColl, IntByReference result) {
			return ANType21RecordGetTimeIndexCount(hColl, result);
		}

		@Override
		protected int setNative(HNObject hColl, int index, ANTimeIndexData value) {
			return ANType21RecordSetTimeIndex(hColl, index, value);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		/**
		 * Turns on the out-pointer bulk read above; the buffer form getAllNative throws and is
		 * turned off by supportsGetAll.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected boolean supportsGetAll() {
			return false;
		}

	}

	/**
	 * The native functions below return an int status, which the callers pass to NResult.check or
	 * return to the collection base class.
	 */
	private static native int ANType21RecordTypeOf(HNObjectByReference phType);

	/**
	 * version is a short taken from NVersion.getValue; the handle of the new record is written to
	 * phRecord.
	 */
	private static native int ANType21RecordCreate(short version, int fieldNumber, int length, HNObjectByReference phRecord);

	private static native int ANType21RecordCreateEx(int options, HNObjectByReference phRecord);

	private static native int ANType21RecordGetAssociatedContextFormat(HNObject hRecord, ANFileFormatData pData, BooleanByReference pExists);

	private static native int ANType21RecordSetAssociatedContextFormatEx(HNObject hRecord, ANFileFormatData pData);

	private static native int ANType21RecordGetAssociatedContextFormatFileTypeN(HNObject hRecord, HNStringByReference phFileType);

	private static native int ANType21RecordSetAssociatedContextFormatN(HNObject hRecord, HNString hFileType, HNString hDecodingInstructions);

	private static native int ANType21RecordGetAssociatedContextFormatDecodingInstructionsN(HNObject hRecord, HNStringByReference phDecodingInstructions);

	private static native int ANType21RecordGetAssociatedContextNumber(HNObject hRecord, IntByReference value);

	private static native int ANType21RecordSetAssociatedContextNumber(HNObject hRecord, int value);

	private static native int ANType21RecordGetCaptureDateRangeN(HNObject hRecord, HNStringByReference phCaptureDateRange);

	private static native int ANType21RecordSetCaptureDateRangeN(HNObject hRecord, HNString hCaptureDateRange);

	private static native int ANType21RecordGetCommentN(HNObject hRecord, HNStringByReference phComment);

	private static native int ANType21RecordSetCommentN(HNObject hRecord, HNString hComment);

	private static native int ANType21RecordGetTimeIndexCount(HNObject hRecord, IntByReference count);

	/**
	 * Returns all time indexes at once through pIndexes, with their number written to pCount.
	 */
	private static native int ANType21RecordGetTimeIndexes(HNObject hRecord, PointerByReference pIndexes, IntByReference pCount);

	private static native int ANType21RecordGetTimeIndex(HNObject hRecord, int index, ANTimeIndexData pIndex);

	private static native int ANType21RecordSetTimeIndex(HNObject hRecord, int index, ANTimeIndexData pIndex);

	private static native int ANType21RecordAddTimeIndex(HNObject hRecord, ANTimeIndexData pIndex, IntByReference pAddedIndex);

	private static native int ANType21RecordInsertTimeIndex(HNObject hRecord, int to, ANTimeIndexData pIndex);

	private static native int ANType21RecordRemoveTimeIndexAt(HNObject hRecord, int index);

	private static native int ANType21RecordClearTimeIndexes(HNObject hRecord);

	private static native int ANType21RecordGetSegmentCount(HNObject hRecord, IntByReference count);

	private static native int ANType21RecordGetSegment(HNObject hRecord, int index, ANSegmentData pSegment);

	private static native int ANType21RecordSetSegment(HNObject hRecord, int index, ANSegmentData pSegment);

	private static native int ANType21RecordAddSegment(HNObject hRecord, ANSegmentData pSegment, IntByReference pAddedIndex);

	private static native int ANType21RecordInsertSegment(HNObject hRecord, int to, ANSegmentData pSegment);

	private static native int ANType21RecordRemoveSegmentAt(HNObject hRecord, int index);

	private static native int ANType21RecordClearSegments(HNObject hRecord);

	/**
	 * Every segment-vertex function takes the segment position as segmentIndex, ahead of any
	 * vertex position.
	 */
	private static native int ANType21RecordGetSegmentVertexCount(HNObject hRecord, int segmentIndex, IntByReference count);

	private static native int ANType21RecordGetSegmentVertex(HNObject hRecord, int segmentIndex, int index, NPointData vertex);

	private static native int ANType21RecordSetSegmentVertex(HNObject hRecord, int segmentIndex, int index, NPointData vertex);

	private static native int ANType21RecordAddSegmentVertex(HNObject hRecord, int segmentIndex, NPointData vertex, IntByReference pAddedIndex);

	private static native int ANType21RecordInsertSegmentVertex(HNObject hRecord, int segmentIndex, int to, NPointData vertex);

	private static native int ANType21RecordRemoveSegmentVertexAt(HNObject hRecord, int segmentIndex, int index);

	private static native int ANType21RecordClearSegmentVertices(HNObject hRecord, int segmentIndex);

	/**
	 * Returns all vertices of one segment through pVertices, with their number written to pCount.
	 */
	private static native int ANType21RecordGetSegmentVertices(HNObject hRecord, int segmentIndex,
			PointerByReference pVertices, IntByReference pCount);

	private static native int ANType21RecordGetMedicalDeviceCount(HNObject hRecord, IntByReference count);

	private static native int ANType21RecordGetMedicalDevice(HNObject hRecord, int index, ANMedicalDeviceData pMedicalDevice);

	private static native int ANType21RecordSetMedicalDevice(HNObject hRecord, int index, ANMedicalDeviceData pMedicalDevice);

	private static native int ANType21RecordAddMedicalDevice(HNObject hRecord, ANMedicalDeviceData pMedicalDevice, IntByReference pAddedIndex);

	private static native int ANType21RecordInsertMedicalDevice(HNObject hRecord, int index, ANMedicalDeviceData pMedicalDevice);

	private static native int ANType21RecordRemoveMedicalDeviceAt(HNObject hRecord, int index);

	private static native int ANType21RecordClearMedicalDevices(HNObject hRecord);

}
