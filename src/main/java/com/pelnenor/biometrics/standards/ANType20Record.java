/*
 * Exposes a native record object from the biometrics library to Java, holding its handle and
 * forwarding property reads and writes to native functions bound by JNA. A property getter or
 * setter passes the handle and an out-parameter or wrapped value to one native call and checks the
 * returned status through NResult. It then converts the result and releases any temporary native
 * string or structure in a finally block. Four nested collection classes give list access to
 * acquisition sources, segments, time indexes and the vertices of each segment, each mapping
 * inherited collection hooks to record functions. The static initializer has to run before any
 * native method, and the segment collection must exist before the vertex collection that indexes
 * into it.
 */
package com.pelnenor.biometrics.standards;

import android.graphics.Point;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANAcquisitionSourceData;
import com.pelnenor.biometrics.standards.jna.ANFileFormatData;
import com.pelnenor.biometrics.standards.jna.ANSegmentData;
import com.pelnenor.biometrics.standards.jna.ANTimeIndexData;
import com.pelnenor.geometry.jna.NPointData;
import com.pelnenor.images.NImage;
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

import java.io.IOException;

/**
 * The Java object keeps only the handle, through the base class, and four collection objects, so
 * property getters query native code on each call instead of caching values in fields.
 */
public final class ANType20Record extends ANImageASCIIBinaryRecord {

	/**
	 * Field numbers of this record; values in between, such as 4 to 13 and 20, have no constant
	 * here.
	 */
	public static final int FIELD_CAR = 3;
	public static final int FIELD_AQS = 14;
	public static final int FIELD_SFT = 15;
	public static final int FIELD_SEG = 16;
	public static final int FIELD_SHPS = 17;
	public static final int FIELD_SVPS = 18;
	public static final int FIELD_TIX = 19;
	public static final int FIELD_SRN = 21;
	public static final int FIELD_ICDR = 22;
	/**
	 * Inclusive bounds for the number of segments, 1 to 99; no method in this class checks counts
	 * against them, so SegmentCollection passes whatever it gets to the native insert and add
	 * functions.
	 */
	public static final byte MAX_SEGMENT_COUNT = 99;
	public static final byte MIN_SEGMENT_COUNT = 1;
	/**
	 * Length bounds of 1 to 15 for a segment's internal file pointer; the Java side applies no
	 * check.
	 */
	public static final byte MAX_SEGMENT_INTERNAL_FILE_POINTER_LENGTH = 15;
	public static final byte MIN_SEGMENT_INTERNAL_FILE_POINTER_LENGTH = 1;
	/**
	 * Vertex count bounds per segment, 1 to 99; the maximum is declared int and the minimum byte,
	 * and both widen to int in comparisons.
	 */
	public static final int MAX_SEGMENT_VERTEX_COUNT = 99;
	public static final byte MIN_SEGMENT_VERTEX_COUNT = 1;
	/**
	 * Representation number range 1 to 255; MAX_REPRESENTATION_NUMBER_LENGTH of 3 equals the digit
	 * count of 255. setRepresentationNumber passes its argument to native code without checking
	 * it.
	 */
	public static final int MAX_REPRESENTATION_NUMBER = 255;
	public static final int MIN_REPRESENTATION_NUMBER = 1;
	public static final int MAX_REPRESENTATION_NUMBER_LENGTH = 3;
	/**
	 * At most 9 acquisition sources; AcquisitionSourceCollection does not enforce this count
	 * itself.
	 */
	public static final int MAX_AQCUISITION_SOURCE_COUNT = 9;
	/**
	 * Paired length bounds of 1 to 200 for three text values; none of them is referenced elsewhere
	 * in this class.
	 */
	public static final int MAX_ANALOG_TO_DIGITAL_CONVERSION_LENGTH = 200;
	public static final int MIN_ANALOG_TO_DIGITAL_CONVERSION_LENGTH = 1;
	public static final int MAX_RADIO_TRANSMISSION_FORMAT_LENGTH = 200;
	public static final int MIN_RATIO_TRANSMISSION_FORMAT_LENGTH = 1;
	public static final int MAX_SPECIAL_CHARACTERISTICS_LENGTH = 200;
	public static final int MIN_SPECIAL_CHARACTERISTICS_LENGTH = 1;

	static {
		// Binds each static native method below to the library named by
		// NBiometrics.NATIVE_LIBRARY; the static initializer runs before first use of the class,
		// so native calls from constructors or static methods find their bindings in place.
		Native.register(ANType20Record.class, NBiometrics.NATIVE_LIBRARY);
		// Registers this class with NTypeMap, pairing a callback that asks native code for the
		// record's type with a factory that wraps an existing handle, so handles of this type can
		// be turned into ANType20Record objects.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return ANType20RecordTypeOf(pType);
			}

		}, ANType20Record.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// The factory passes false for handleOwner, whereas each public constructor passes
				// true after creating a fresh native record.
				return new ANType20Record(handle, false);
			}

		});
	}

	/**
	 * Builds a record from an image without a version or file id; the date string becomes a native
	 * string handle that the finally block disposes whether the native call succeeds or throws.
	 */
	private static HNObject create(int pixelDepth, String captureDateRange, BDIFScaleUnits scaleUnits, ANImageCompressionAlgorithm compressionAlgorithm, NImage image, int referenceId) throws IOException {
		HNObjectByReference objectValueByReference = new HNObjectByReference();
		NStringWrapper captureDateRangeWrapper = new NStringWrapper(captureDateRange);
		try {
			// The nested checks run innermost first: checkUnchecked, then checkIO, then checkAll;
			// the handle is read only if none of them throws.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(ANType20RecordCreateFromNImageNEx(pixelDepth, captureDateRangeWrapper.getHandle(), scaleUnits.getValue(), compressionAlgorithm.getValue(), image.getHandle(), referenceId, objectValueByReference))));
			return objectValueByReference.getValue();
		} finally {
			captureDateRangeWrapper.dispose();
		}
	}

	/**
	 * Creates an empty record for an explicit version and file id; the NVersion value is passed as
	 * the short the native signature expects, and the plain NResult.check declares no IOException.
	 */
	private static HNObject create(NVersion version, int fileId, int pixelDepth) {
		HNObjectByReference objectValueByReference = new HNObjectByReference();
		NResult.check(ANType20RecordCreate(version.getValue(), fileId, pixelDepth, objectValueByReference));
		return objectValueByReference.getValue();
	}

	/**
	 * Versioned variant of the image-based create, with the same wrapper lifetime and check chain
	 * as the unversioned one and with version and fileId passed first.
	 */
	private static HNObject create(NVersion version, int fileId, int pixelDepth, String captureDateRange, BDIFScaleUnits scaleUnits, ANImageCompressionAlgorithm compressionAlgorithm, NImage image, int referenceId) throws IOException {
		HNObjectByReference objectValueByReference = new HNObjectByReference();
		NStringWrapper captureDateRangeWrapper = new NStringWrapper(captureDateRange);
		try {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(ANType20RecordCreateFromNImageN(version.getValue(), fileId, pixelDepth, captureDateRangeWrapper.getHandle(), scaleUnits.getValue(), compressionAlgorithm.getValue(), image.getHandle(), referenceId, objectValueByReference))));
			return objectValueByReference.getValue();
		} finally {
			captureDateRangeWrapper.dispose();
		}
	}

	/**
	 * Plain empty-record create, used with pixelDepth 0 by the no-argument constructor and with
	 * the caller's value by ANType20Record(int).
	 */
	private static HNObject create(int pixelDepth) {
		HNObjectByReference objectValueByReference = new HNObjectByReference();
		NResult.check(ANType20RecordCreateEx(pixelDepth, objectValueByReference));
		return objectValueByReference.getValue();
	}

	/**
	 * Returns the native type descriptor for this record as an NType, resolved through the same
	 * native type lookup that the static initializer registers.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference pType = new HNObjectByReference();
		NResult.check(ANType20RecordTypeOf(pType));
		HNObject hType = pType.getValue();
		try {
			NType type = fromHandle(hType, true, true, NType.class);
			// The returned object owns the handle now; release it only on failure.
			hType = null;
			return type;
		} finally {
			// If fromHandle throws, hType still refers to the handle and unref releases it before
			// the exception propagates.
			unref(hType);
		}
	}

	/**
	 * Created once in the private constructor and handed out unchanged by the getters, so repeated
	 * calls to getSegments and the others return the same collection object.
	 */
	private SegmentCollection segments;
	private AcquisitionSourceCollection acquisitionSources;
	private TimeIndexCollection timeIndexes;
	/**
	 * Receives the segments collection, since vertices are addressed by the index of the segment
	 * they belong to.
	 */
	private SegmentVerticesCollection segmentsVertices;

	/**
	 * Creates an empty record with pixelDepth 0 through create(int).
	 */
	public ANType20Record() {
		this(create(0), true);
	}

	public ANType20Record(int pixelDepth) {
		this(create(pixelDepth), true);
	}

	public ANType20Record(int pixelDepth, String captureDateRange, BDIFScaleUnits scaleUnits, ANImageCompressionAlgorithm compressionAlgorithm, NImage image) throws IOException {
		// Same as the overload below with referenceId 0.
		this(create(pixelDepth, captureDateRange, scaleUnits, compressionAlgorithm, image, 0), true);
	}

	public ANType20Record(int pixelDepth, String captureDateRange, BDIFScaleUnits scaleUnits, ANImageCompressionAlgorithm compressionAlgorithm, NImage image, int referenceId) throws IOException {
		this(create(pixelDepth, captureDateRange, scaleUnits, compressionAlgorithm, image, referenceId), true);
	}

	/**
	 * Each public constructor funnels a new native handle here with handleOwner true, and the
	 * NTypeMap factory calls it with false. Field setup happens only here, so a record reached by
	 * either path gets all four collections.
	 */
	private ANType20Record(HNObject handle, boolean handleOwner) {
		super(handle, handleOwner);
		segments = new SegmentCollection(this);
		acquisitionSources = new AcquisitionSourceCollection(this);
		timeIndexes = new TimeIndexCollection(this);
		// Must stay after the segments assignment: the argument is read now, and moving this line
		// up would hand null to SegmentVerticesCollection.
		segmentsVertices = new SegmentVerticesCollection(this, segments);
	}

	public ANType20Record(NVersion version, int pixelDepth) {
		// fileId defaults to 0 here.
		this(create(version, 0, pixelDepth), true);
	}

	public ANType20Record(NVersion version, int fileId, int pixelDepth) {
		this(create(version, fileId, pixelDepth), true);
	}

	public ANType20Record(NVersion version, int fileId, int pixelDepth, String captureDateRange, BDIFScaleUnits scaleUnits, ANImageCompressionAlgorithm compressionAlgorithm, NImage image) throws IOException {
		// referenceId defaults to 0, as in the unversioned image constructor.
		this(create(version, fileId, pixelDepth, captureDateRange, scaleUnits, compressionAlgorithm, image, 0), true);
	}

	public ANType20Record(NVersion version, int fileId, int pixelDepth, String captureDateRange, BDIFScaleUnits scaleUnits, ANImageCompressionAlgorithm compressionAlgorithm, NImage image, int referenceId) throws IOException {
		this(create(version, fileId, pixelDepth, captureDateRange, scaleUnits, compressionAlgorithm, image, referenceId), true);
	}

	public AcquisitionSourceCollection getAcquisitionSources() {
		return acquisitionSources;
	}

	/**
	 * The native call returns a string handle through pValue; it is converted to a Java String and
	 * then freed in finally, so it is released even if conversion throws. A failing status throws
	 * before the try, so no free is attempted in that case.
	 */
	public String getCaptureDateRange() {
		HNStringByReference pValue = new HNStringByReference();
		NResult.check(ANType20RecordGetCaptureDateRangeN(getHandle(), pValue));
		try {
			return NTypes.toString(pValue.getValue());
		} finally {
			NTypes.free(pValue.getValue());
		}
	}

	/**
	 * Returns the decoding-instructions half of the source representation format with the same
	 * fetch, convert and free steps as getCaptureDateRange; setSourceRepresentationFormat(String,
	 * String) writes this value together with the file type.
	 */
	public String getDecodingInstructions() {
		HNStringByReference pValue = new HNStringByReference();
		NResult.check(ANType20RecordGetSourceRepresentationFormatDecodingInstructionsN(getHandle(), pValue));
		try {
			return NTypes.toString(pValue.getValue());
		} finally {
			NTypes.free(pValue.getValue());
		}
	}

	/**
	 * Returns the file-type half of the source representation format, read separately from
	 * getDecodingInstructions with the same string handling.
	 */
	public String getFileType() {
		HNStringByReference pValue = new HNStringByReference();
		NResult.check(ANType20RecordGetSourceRepresentationFormatFileTypeN(getHandle(), pValue));
		try {
			return NTypes.toString(pValue.getValue());
		} finally {
			NTypes.free(pValue.getValue());
		}
	}

	/**
	 * Reads the number into an IntByReference; the constants above give 1 to 255, though nothing
	 * here checks the returned value.
	 */
	public int getRepresentationNumber() {
		IntByReference pValue = new IntByReference();
		NResult.check(ANType20RecordGetRepresentationNumber(getHandle(), pValue));
		return pValue.getValue();
	}

	public SegmentCollection getSegments() {
		return segments;
	}

	public SegmentVerticesCollection getSegmentsVertices() {
		return segmentsVertices;
	}

	/**
	 * Fills an ANFileFormatData structure and a presence flag in one native call; when the flag is
	 * false the method returns null, so callers must handle an absent format.
	 */
	public ANFileFormat getSourceRepresentationFormat() {
		BooleanByReference pIsPresent = new BooleanByReference();
		ANFileFormatData fileFormat = new ANFileFormatData();
		try {
			NResult.check(ANType20RecordGetSourceRepresentationFormat(getHandle(), fileFormat, pIsPresent));
			// The return value is computed from the structure before the finally block disposes
			// it.
			return pIsPresent.getValue() ? fileFormat.getObject() : null;
		} finally {
			fileFormat.dispose();
		}
	}

	/**
	 * Reads an integer code and maps it to the enum through ANSrnCardinality.get.
	 */
	public ANSrnCardinality getSrnCardinality() {
		IntByReference pValue = new IntByReference();
		NResult.check(ANType20RecordGetSrnCardinality(getHandle(), pValue));
		return ANSrnCardinality.get(pValue.getValue());
	}

	public TimeIndexCollection getTimeIndexes() {
		return timeIndexes;
	}

	/**
	 * Wraps the Java string as a native string handle for the duration of the call and disposes it
	 * afterwards, even when the status check throws.
	 */
	public void setCaptureDateRange(String value) {
		NStringWrapper valueWrapper = new NStringWrapper(value);
		try {
			NResult.check(ANType20RecordSetCaptureDateRangeN(getHandle(), valueWrapper.getHandle()));
		} finally {
			valueWrapper.dispose();
		}
	}

	/**
	 * Sends the value straight to native code; values outside 1 to 255 are not rejected on the
	 * Java side.
	 */
	public void setRepresentationNumber(int value) {
		NResult.check(ANType20RecordSetRepresentationNumber(getHandle(), value));
	}

	/**
	 * Rejects null with a NullPointerException before any native structure is allocated, even
	 * though getSourceRepresentationFormat can return null.
	 */
	public void setSourceRepresentationFormat(ANFileFormat value) {
		if (value == null) {
			throw new NullPointerException("SourceRepresentationFormat can not be null");
		}
		ANFileFormatData fileFormat = new ANFileFormatData();
		try {
			// Loads the value into the structure, which is what the native setter receives.
			fileFormat.setObject(value);
			NResult.check(ANType20RecordSetSourceRepresentationFormatEx(getHandle(), fileFormat));
		} finally {
			fileFormat.dispose();
		}
	}

	/**
	 * Sets file type and decoding instructions in a single native call.
	 */
	public void setSourceRepresentationFormat(String fileType, String decodingInstructions) {
		NStringWrapper fileTypeWrapper = new NStringWrapper(fileType);
		try {
			// Created inside the outer try so that if this wrapper or the native call fails, the
			// file-type wrapper is still disposed; the two are released in reverse order of
			// creation.
			NStringWrapper decodingInstructionsWrapper = new NStringWrapper(decodingInstructions);
			try {
				NResult.check(ANType20RecordSetSourceRepresentationFormatN(getHandle(), fileTypeWrapper.getHandle(), decodingInstructionsWrapper.getHandle()));
			} finally {
				decodingInstructionsWrapper.dispose();
			}
		} finally {
			fileTypeWrapper.dispose();
		}
	}

	/**
	 * Sends the enum's integer value; a null argument throws NullPointerException from
	 * value.getValue() before the native call.
	 */
	public void setSrnCardinality(ANSrnCardinality value) {
		NResult.check(ANType20RecordSetSrnCardinality(getHandle(), value.getValue()));
	}

	/**
	 * List access to the record's acquisition sources. Seven hooks reach native functions: insert
	 * at index, add with returned index, clear, get, set, remove at index and count. The remaining
	 * hooks throw UnsupportedOperationException, and the supports overrides report no change
	 * events and no bulk read.
	 */
	public static final class AcquisitionSourceCollection extends NStructureCollection<ANAcquisitionSource, ANAcquisitionSourceData> {

		protected AcquisitionSourceCollection(ANType20Record target) {
			super(ANAcquisitionSource.class, ANAcquisitionSourceData.class, target);
		}

		/**
		 * Builds an ANAcquisitionSource from the four parts and inserts it at index through the
		 * inherited add.
		 */
		public void add(int index, ANAcquisitionSourceType acquisitionSourceType, String sourceName, String sourceModel, String sourceSerialNumber) {
			add(index, new ANAcquisitionSource(acquisitionSourceType, sourceName, sourceModel, sourceSerialNumber));
		}

		/**
		 * Appends a source built from the four parts and returns the result of the inherited add.
		 */
		public boolean add(ANAcquisitionSourceType acquisitionSourceType, String sourceName, String sourceModel, String sourceSerialNumber) {
			return add(new ANAcquisitionSource(acquisitionSourceType, sourceName, sourceModel, sourceSerialNumber));
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, ANAcquisitionSourceData value) {
			// Inserts at a given position; this is the only add hook here that takes an index.
			return ANType20RecordInsertAcquisitionSource(handle, index, value);
		}

		@Override
		protected int addNative(HNObject handle, ANAcquisitionSourceData value) {
			// The index-free addNative is not offered; appends go through addWithOutIndexNative,
			// which supportsAddWithOutIndex reports as available.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, ANAcquisitionSourceData value, IntByReference pIndex) {
			// The native function writes the position of the new entry into pIndex.
			return ANType20RecordAddAcquisitionSource(handle, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return ANType20RecordClearAcquisitionSources(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<ANAcquisitionSource, ANAcquisitionSourceData> value, int length) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pValues, IntByReference pLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, ANAcquisitionSourceData value) {
			return ANType20RecordGetAcquisitionSource(handle, index, value);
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
			return ANType20RecordRemoveAcquisitionSourceAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, ANAcquisitionSourceData value) {
			return ANType20RecordSetAcquisitionSource(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return ANType20RecordGetAcquisitionSourceCount(handle, pSize);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return false;
		}

	}

	/**
	 * List access to the record's segments, with the same seven native-backed hooks as
	 * AcquisitionSourceCollection and the same unsupported ones, including both bulk reads.
	 */
	public static final class SegmentCollection extends NStructureCollection<ANSegment, ANSegmentData> {

		protected SegmentCollection(ANType20Record target) {
			super(ANSegment.class, ANSegmentData.class, target);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, ANSegmentData value) {
			// Inserts at index; appends use addWithOutIndexNative instead.
			return ANType20RecordInsertSegment(handle, index, value);
		}

		@Override
		protected int addNative(HNObject handle, ANSegmentData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, ANSegmentData value, IntByReference pIndex) {
			// Returns the new segment's position through pIndex.
			return ANType20RecordAddSegment(handle, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return ANType20RecordClearSegments(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<ANSegment, ANSegmentData> value, int length) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pValues, IntByReference pLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, ANSegmentData value) {
			return ANType20RecordGetSegment(handle, index, value);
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
			return ANType20RecordRemoveSegmentAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, ANSegmentData value) {
			return ANType20RecordSetSegment(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return ANType20RecordGetSegmentCount(handle, pSize);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return false;
		}

	}

	/**
	 * Per-segment vertex lists: each hook takes an arrayIndex that is passed to native code as the
	 * segment index, so arrayIndex 2 with index 0 addresses vertex 0 of the segment at position 2
	 * in SegmentCollection. Single-vertex get, set, insert, remove, clear and count are
	 * native-backed, and a whole list is read at once through getAllOutNative.
	 */
	public static final class SegmentVerticesCollection extends NStructureArrayCollection<Point, NPointData, ANSegment> {

		protected SegmentVerticesCollection(ANType20Record target, SegmentCollection segments) {
			super(Point.class, NPointData.class, target, segments);
		}

		@Override
		protected int addNative(HNObject handle, int arrayIndex, int index, NPointData value) {
			return ANType20RecordInsertSegmentVertex(handle, arrayIndex, index, value);
		}

		@Override
		protected int addNative(HNObject handle, int arrayIndex, NPointData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, int arrayIndex, NPointData value, IntByReference pIndex) {
			return ANType20RecordAddSegmentVertex(handle, arrayIndex, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle, int arrayIndex) {
			return ANType20RecordClearSegmentVertices(handle, arrayIndex);
		}

		@Override
		protected int getAllNative(HNObject handle, int arrayIndex, NStructureArray<Point, NPointData> value, int length) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, int arrayIndex, PointerByReference pValues, IntByReference pLength) {
			// Native code returns a pointer to the vertex array and its length through the two
			// out-parameters, matching supportsGetAllOut being true while supportsGetAll is false.
			return ANType20RecordGetSegmentVertices(handle, arrayIndex, pValues, pLength);
		}

		@Override
		protected int getCapacityNative(HNObject handle, int arrayIndex, IntByReference pCapacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int arrayIndex, int index, NPointData value) {
			return ANType20RecordGetSegmentVertex(handle, arrayIndex, index, value);
		}

		@Override
		protected int removeNative(HNObject handle, int arrayIndex, int index) {
			return ANType20RecordRemoveSegmentVertexAt(handle, arrayIndex, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int arrayIndex, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int arrayIndex, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int arrayIndex, int index, NPointData value) {
			return ANType20RecordSetSegmentVertex(handle, arrayIndex, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, int arrayIndex, IntByReference pSize) {
			return ANType20RecordGetSegmentVertexCount(handle, arrayIndex, pSize);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsGetAll() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

	}

	/**
	 * List access to the record's time indexes, shaped like SegmentCollection except that the
	 * whole list can be read in one call through getAllOutNative.
	 */
	public static final class TimeIndexCollection extends NStructureCollection<ANTimeIndex, ANTimeIndexData> {

		protected TimeIndexCollection(ANType20Record target) {
			super(ANTimeIndex.class, ANTimeIndexData.class, target);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, ANTimeIndexData value) {
			return ANType20RecordInsertTimeIndex(handle, index, value);
		}

		@Override
		protected int addNative(HNObject handle, ANTimeIndexData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, ANTimeIndexData value, IntByReference pIndex) {
			// The new entry's position comes back through pIndex.
			return ANType20RecordAddTimeIndex(handle, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return ANType20RecordClearTimeIndexes(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<ANTimeIndex, ANTimeIndexData> value, int length) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference pValues, IntByReference pLength) {
			// Returns all time indexes through a pointer and a length, matching supportsGetAllOut
			// returning true.
			return ANType20RecordGetTimeIndexes(handle, pValues, pLength);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pCapacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, ANTimeIndexData value) {
			return ANType20RecordGetTimeIndex(handle, index, value);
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
			return ANType20RecordRemoveTimeIndexAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, ANTimeIndexData value) {
			return ANType20RecordSetTimeIndex(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return ANType20RecordGetTimeIndexCount(handle, pSize);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

	}

	/**
	 * Native bindings filled in by Native.register in the static initializer; each returns an int
	 * status that the wrapper methods above check through NResult, while collection hooks hand it
	 * back to their base class.
	 */
	private static native int ANType20RecordAddAcquisitionSource(HNObject handle, ANAcquisitionSourceData value, IntByReference pIndex);

	private static native int ANType20RecordAddSegment(HNObject handle, ANSegmentData value, IntByReference pIndex);

	/**
	 * segmentIndex receives the arrayIndex used by SegmentVerticesCollection.
	 */
	private static native int ANType20RecordAddSegmentVertex(HNObject handle, int segmentIndex, NPointData value, IntByReference pIndex);

	private static native int ANType20RecordAddTimeIndex(HNObject handle, ANTimeIndexData value, IntByReference pIndex);

	private static native int ANType20RecordClearAcquisitionSources(HNObject handle);

	private static native int ANType20RecordClearSegments(HNObject handle);

	private static native int ANType20RecordClearSegmentVertices(HNObject handle, int segmentIndex);

	private static native int ANType20RecordClearTimeIndexes(HNObject handle);

	/**
	 * version is the short from NVersion.getValue(); phRecord receives the new record handle.
	 */
	private static native int ANType20RecordCreate(short version, int fileId, int pixelDepth, HNObjectByReference phRecord);

	private static native int ANType20RecordCreateEx(int pixelDepth, HNObjectByReference phRecord);

	private static native int ANType20RecordCreateFromNImageN(short version, int fileId, int pixelDepth, HNString captureDateRange, int scaleUnit, int compressionAlgorithm, HNObject hImage, int referenceId, HNObjectByReference phRecord);

	/**
	 * Like the function above but without version and fileId; used by the image constructors that
	 * take neither.
	 */
	private static native int ANType20RecordCreateFromNImageNEx(int pixelDepth, HNString captureDateRange, int scaleUnit, int compressionAlgorithm, HNObject hImage, int referenceId, HNObjectByReference phRecord);

	private static native int ANType20RecordGetAcquisitionSource(HNObject handle, int index, ANAcquisitionSourceData pValue);

	private static native int ANType20RecordGetAcquisitionSourceCount(HNObject handle, IntByReference pValue);

	private static native int ANType20RecordGetCaptureDateRangeN(HNObject handle, HNStringByReference pValue);

	private static native int ANType20RecordGetRepresentationNumber(HNObject handle, IntByReference pValue);

	private static native int ANType20RecordGetSegment(HNObject handle, int index, ANSegmentData pValue);

	private static native int ANType20RecordGetSegmentCount(HNObject handle, IntByReference pValue);

	private static native int ANType20RecordGetSegmentVertex(HNObject handle, int segmentIndex, int index, NPointData pValue);

	private static native int ANType20RecordGetSegmentVertexCount(HNObject handle, int segmentIndex, IntByReference pValue);

	private static native int ANType20RecordGetSegmentVertices(HNObject handle, int segmentIndex, PointerByReference pValue, IntByReference pLength);

	/**
	 * pIsPresent tells whether the record holds a format at all; getSourceRepresentationFormat
	 * returns null when it is false.
	 */
	private static native int ANType20RecordGetSourceRepresentationFormat(HNObject handle, ANFileFormatData pValue, BooleanByReference pIsPresent);

	private static native int ANType20RecordGetSourceRepresentationFormatDecodingInstructionsN(HNObject handle, HNStringByReference pValue);

	private static native int ANType20RecordGetSourceRepresentationFormatFileTypeN(HNObject handle, HNStringByReference pValue);

	private static native int ANType20RecordGetSrnCardinality(HNObject handle, IntByReference pValue);

	private static native int ANType20RecordGetTimeIndex(HNObject handle, int index, ANTimeIndexData pValue);

	private static native int ANType20RecordGetTimeIndexCount(HNObject handle, IntByReference pValue);

	private static native int ANType20RecordGetTimeIndexes(HNObject handle, PointerByReference pValue, IntByReference pLength);

	private static native int ANType20RecordInsertAcquisitionSource(HNObject handle, int index, ANAcquisitionSourceData value);

	private static native int ANType20RecordInsertSegment(HNObject handle, int index, ANSegmentData value);

	private static native int ANType20RecordInsertSegmentVertex(HNObject handle, int segmentIndex, int index, NPointData value);

	private static native int ANType20RecordInsertTimeIndex(HNObject handle, int index, ANTimeIndexData value);

	private static native int ANType20RecordRemoveAcquisitionSourceAt(HNObject handle, int index);

	private static native int ANType20RecordRemoveSegmentAt(HNObject handle, int index);

	private static native int ANType20RecordRemoveSegmentVertexAt(HNObject handle, int segmentIndex, int index);

	private static native int ANType20RecordRemoveTimeIndexAt(HNObject handle, int index);

	private static native int ANType20RecordSetAcquisitionSource(HNObject handle, int index, ANAcquisitionSourceData value);

	private static native int ANType20RecordSetCaptureDateRangeN(HNObject handle, HNString value);

	private static native int ANType20RecordSetRepresentationNumber(HNObject handle, int value);

	private static native int ANType20RecordSetSegment(HNObject handle, int index, ANSegmentData value);

	private static native int ANType20RecordSetSegmentVertex(HNObject handle, int segmentIndex, int index, NPointData value);

	private static native int ANType20RecordSetSourceRepresentationFormatEx(HNObject handle, ANFileFormatData value);

	private static native int ANType20RecordSetSourceRepresentationFormatN(HNObject handle, HNString fileType, HNString decodingInstructions);

	private static native int ANType20RecordSetSrnCardinality(HNObject handle, int value);

	private static native int ANType20RecordSetTimeIndex(HNObject handle, int index, ANTimeIndexData value);

	/**
	 * Used both by the NTypeMap callback and by nativeTypeOf.
	 */
	private static native int ANType20RecordTypeOf(HNObjectByReference pType);

}
