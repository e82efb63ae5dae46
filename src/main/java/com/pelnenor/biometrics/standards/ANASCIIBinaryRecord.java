/*
 * Exposes the fields of a native record object to Java: source agency, date, capture organization,
 * device identifier, data hash, external file reference, make/model/serial number, geographic
 * location and subject condition, plus three list-valued fields. Every accessor forwards to a
 * private static native function, bound in the static initializer, and checks the returned status
 * with NResult.check before reading any output. Getters convert a native string or structure into
 * a Java value and release the native copy in finally blocks. Setters wrap Java values in
 * temporary native objects and dispose them after the call. The three nested collection classes
 * adapt NStructureCollection to per-index native insert, get, set, remove, count and clear calls,
 * and each record wrapper creates them once.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANAnnotationData;
import com.pelnenor.biometrics.standards.jna.ANGeographicLocationData;
import com.pelnenor.biometrics.standards.jna.ANMakeModelSerialNumberData;
import com.pelnenor.biometrics.standards.jna.ANSourceContextRepresentationData;
import com.pelnenor.biometrics.standards.jna.ANSubjectConditionData;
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
import com.pelnenor.util.NStructureCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Date;

/**
 * Instances come from the package-private constructor, either directly or through the factory
 * registered in the static block, and always sit on an existing native handle.
 */
public class ANASCIIBinaryRecord extends ANRecord {

	/**
	 * Numeric field identifiers. FIELD_UDF_FROM pairs with two upper bounds, FIELD_UDF_TO_V5 (200
	 * to 900) and FIELD_UDF_TO (200 to 998), and FIELD_UDF_TO has the same value as FIELD_GEO.
	 */
	public static final int FIELD_SRC = 4;
	public static final int FIELD_DAT = 5;
	public static final int FIELD_UDF_FROM = 200;
	public static final int FIELD_UDF_TO_V5 = 900;
	public static final int FIELD_ANN = 902;
	public static final int FIELD_DUI = 903;
	public static final int FIELD_Mms = 904;
	public static final int FIELD_SUB = 46;
	public static final int FIELD_CON = 47;
	public static final int FIELD_SAN = 993;
	public static final int FIELD_EFR = 994;
	public static final int FIELD_ASC = 995;
	public static final int FIELD_HAS = 996;
	public static final int FIELD_SOR = 997;
	public static final int FIELD_GEO = 998;
	public static final int FIELD_UDF_TO = 998;

	/**
	 * Length limits for the capture organization name and the data hash. Nothing in the Java code
	 * shown enforces them.
	 */
	public static final int MAX_CAPTURE_ORGANIZATION_NAME_LENGTH = 1000;
	public static final int MAX_HASH_LENGTH = 64;

	/**
	 * Both sentinel scores are negative, so they stay distinct from MAX_QUALITY_METRIC_SCORE and
	 * from any value between 0 and it.
	 */
	public static final byte MAX_QUALITY_METRIC_SCORE = 100;
	public static final byte QUALITY_METRIC_SCORE_FAILED = -1;
	public static final byte QUALITY_METRIC_SCORE_NOT_AVAILABLE = -2;

	public static final short MAX_FILE_TYPE_LENGTH = 6;

	/**
	 * There are two lower bounds for the date range length: the _51 variant allows 2 and the plain
	 * one 3, while both share the upper bound of 9.
	 */
	public static final byte MAX_IMAGE_CAPTURE_DATE_RANGE_LENGTH = 9;
	public static final byte MIN_IMAGE_CAPTURE_DATE_RANGE_LENGTH_51 = 2;
	public static final byte MIN_IMAGE_CAPTURE_DATE_RANGE_LENGTH = 3;

	/**
	 * Exposed as a public default only; no method in this class reads it.
	 */
	public static final ANGeographicCoordinateSystem GEO_DEFAULT_COORDINATE_SYSTEM = ANGeographicCoordinateSystem.WGS_84;
	public static final short MAX_GEO_REFERENCE_TEXT_LENGTH = 150;

	public static final byte MAX_GEODETIC_DATUM_CODE_LENGTH = 6;
	public static final byte MIN_GEODETIC_DATUM_CODE_LENGTH = 3;
	public static final byte MAX_GEO_LATITUDE_DEGREE_LENGTH = 9;

	public static final byte MAX_GEO_LONGITUDE_DEGREE_LENGTH = 10;

	/**
	 * Degree bounds are whole numbers. For example, latitude spans -90 to 90 and longitude spans
	 * -180 to 180, and minutes and seconds each run from 0 to 59.
	 */
	public static final int MAX_GEO_LATITUDE_DEGREE = 90;
	public static final int MIN_GEO_LATITUDE_DEGREE = -90;
	public static final int MAX_GEO_LONGTITUDE_DEGREE = 180;
	public static final int MIN_GEO_LONGTITUDE_DEGREE = -180;
	public static final int MAX_GEO_MINUTE = 59;
	public static final int MIN_GEO_MINUTE = 0;
	public static final int MAX_GEO_SECOND = 59;
	public static final int MIN_GEO_SECOND = 0;
	public static final int MAX_GEO_ELEVATION = 8848;
	public static final int MIN_GEO_ELEVATION = -422;

	/**
	 * Lengths count characters of the textual forms, separate from the numeric ranges above.
	 */
	public static final byte MAX_GEO_ELEVATION_LENGTH = 8;

	public static final byte MIN_GEO_UTM_ZONE_LENGTH = 2;
	public static final byte MAX_GEO_UTM_ZONE_LENGTH = 3;
	public static final int MAX_GEO_UTM_EASTING = 999999;

	public static final int MAX_GEO_UTM_NORTHING = 99999999;

	public static final byte MAX_GEO_MINUTE_LENGTH = 8;
	public static final byte MAX_GEO_SECOND_LENGTH = 8;

	public static final short MAX_GEO_ALTERNATIVE_COORD_SYSTEM_ID_LENGTH = 10;
	public static final short MAX_GEO_ALTERNATIVE_COORD_SYSTEM_VALUE_LENGTH = 126;

	/**
	 * Name, context-number and segment-position limits; each is given as an inclusive MIN/MAX pair
	 * starting at 1.
	 */
	public static final int MAX_SOURCE_AGENCY_NAME_LENGTH = 125;
	public static final int MIN_SOURCE_AGENCY_NAME_LENGTH = 1;

	public static final int MAX_SOURCE_CONTEXT_REPRESENTATION_NUMBER = 255;
	public static final int MIN_SOURCE_CONTEXT_REPRESENTATION_NUMBER = 1;
	public static final int MAX_SOURCE_CONTEXT_REPRESENTATION_SEGMENT_POSITION = 99;
	public static final int MIN_SOURCE_CONTEXT_REPRESENTATION_SEGMENT_POSITION = 1;

	/**
	 * Source agency length limits differ by variant: the minimum is 9, or 1 under _V5, and the
	 * maximum is 20, or 35 under _V4.
	 */
	public static final int MIN_SOURCE_AGENCY_LENGTH = 9;
	public static final int MIN_SOURCE_AGENCY_LENGTH_V5 = 1;
	public static final int MAX_SOURCE_AGENCY_LENGTH = 20;
	public static final int MAX_SOURCE_AGENCY_LENGTH_V4 = 35;

	/**
	 * With these bounds the largest time index is 99:59:59.999, and between 1 and 99 entries are
	 * allowed.
	 */
	public static final byte MIN_TIME_INDEX_COUNT = 1;
	public static final byte MAX_TIME_INDEX_COUNT = 99;
	public static final byte MAX_TIME_INDEX_HOUR = 99;
	public static final byte MAX_TIME_INDEX_MINUTE = 59;
	public static final byte MAX_TIME_INDEX_SECOND = 59;
	public static final short MAX_TIME_INDEX_MILLISECOND = 999;
	public static final short MAX_TIME_INDEX_LENGTH = 12;

	/**
	 * File type lengths run from MIN_FILE_TYPE_LENGTH 3 to MAX_FILE_TYPE_LENGTH 6, and external
	 * file references from 1 to 200 characters.
	 */
	public static final short MIN_FILE_TYPE_LENGTH = 3;
	public static final short MAX_DECODING_INSTRUCTIONS_LENGTH = 1000;

	public static final short MIN_EXTERNAL_FILE_REFERENCE_LENGTH = 1;
	public static final short MAX_EXTERNAL_FILE_REFERENCE_LENGTH = 200;

	public static final int MIN_CAPTURE_ORGANIZATION_NAME_LENGTH = 1;

	static {
		// Binds every private static native method in this class to the library named by
		// NBiometrics.NATIVE_LIBRARY. This runs during class initialization, so it completes
		// before any of those methods can be called.
		Native.register(ANASCIIBinaryRecord.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the native type lookup and a handle factory for this class, together with the
		// listed related classes, in NTypeMap.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference value) {
				// Reports the native type through the same function that nativeTypeOf uses.
				return ANAsciiBinaryRecordTypeOf(value);
			}
		}, ANASCIIBinaryRecord.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// The factory passes false for claimHandle; NObject.fromHandle then claims
				// the handle for the new wrapper.
				return new ANASCIIBinaryRecord(handle, false);
			}
		}, ANImageASCIIBinaryRecord.class, ANType21Record.class, ANType99Record.class, ANQualityMetric.class,
				ANMakeModelSerialNumber.class, ANSubjectCondition.class, ANFileFormat.class, ANSegment.class,
				ANSourceContextRepresentation.class, ANTimeIndex.class, ANGeographicLocation.class);
	}

	/**
	 * Each collection is created once with this record as owner, so every call to a getter returns
	 * the same live view over the native lists.
	 */
	private AnnotationCollection annotations = new AnnotationCollection(this);
	private AssociatedContextCollection associatedContexts = new AssociatedContextCollection(this);
	private SourceRepresentationCollection sourceRepresenations = new SourceRepresentationCollection(this);

	/**
	 * Adapts the source representation list. Only the native operations that are overridden with a
	 * real call are available; the remaining hooks throw UnsupportedOperationException.
	 */
	public static final class SourceRepresentationCollection extends NStructureCollection<ANSourceContextRepresentation, ANSourceContextRepresentationData> {

		protected SourceRepresentationCollection(ANASCIIBinaryRecord owner) {
			super(ANSourceContextRepresentation.class, ANSourceContextRepresentationData.class, owner);
		}

		/**
		 * Change notification has no native counterpart here, so registering a listener throws.
		 */
		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Inserts at the given position, shifting later items, through the native insert function.
		 */
		@Override
		protected int addNative(HNObject handle, int index, ANSourceContextRepresentationData value) {
			return ANAsciiBinaryRecordInsertSourceRepresentation(handle, index, value);
		}

		/**
		 * Throws. Appends go through addWithOutIndexNative instead, and supportsAddWithOutIndex
		 * returns true for this.
		 */
		@Override
		protected int addNative(HNObject handle, ANSourceContextRepresentationData value) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Appends the item, and the native call writes the position it landed at into index.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject handle, ANSourceContextRepresentationData value,
				IntByReference index) {
			return ANAsciiBinaryRecordAddSourceRepresentation(handle, value, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return ANAsciiBinaryRecordClearSourceRepresentations(handle);
		}

		/**
		 * Throws. This matches supportsGetAll returning false, while supportsGetAllOut returns
		 * true for the variant below.
		 */
		@Override
		protected int getAllNative(HNObject handle,
				NStructureArray<ANSourceContextRepresentation, ANSourceContextRepresentationData> values, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The native call writes a pointer to all items into values and their number into count,
		 * in a single call instead of one call per index.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference values, IntByReference count) {
			return ANAsciiBinaryRecordGetSourceRepresentations(handle, values, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference value) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Fills the caller-supplied structure with the item at index.
		 */
		@Override
		protected int getNative(HNObject handle, int index, ANSourceContextRepresentationData value) {
			return ANAsciiBinaryRecordGetSourceRepresentation(handle, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Removes a single item. Range removal has no native counterpart and throws.
		 */
		@Override
		protected int removeNative(HNObject handle, int index) {
			return ANAsciiBinaryRecordRemoveSourceRepresentationAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Overwrites the item at index in place, without changing the count.
		 */
		@Override
		protected int setNative(HNObject handle, int index, ANSourceContextRepresentationData value) {
			return ANAsciiBinaryRecordSetSourceRepresentation(handle, index, value);
		}

		/**
		 * Reads the item count from native code on each call, so the size always reflects the
		 * native list.
		 */
		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			return ANAsciiBinaryRecordGetSourceRepresentationCount(handle, count);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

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
	 * Has the same element types and the same set of supported operations as
	 * SourceRepresentationCollection, but addresses the associated-context list through its own
	 * native functions.
	 */
	public static final class AssociatedContextCollection extends NStructureCollection<ANSourceContextRepresentation, ANSourceContextRepresentationData> {

		protected AssociatedContextCollection(ANASCIIBinaryRecord owner) {
			super(ANSourceContextRepresentation.class, ANSourceContextRepresentationData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, ANSourceContextRepresentationData value) {
			// Inserts at index; later contexts move up by one.
			return ANAsciiBinaryRecordInsertAssociatedContext(handle, index, value);
		}

		@Override
		protected int addNative(HNObject handle, ANSourceContextRepresentationData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, ANSourceContextRepresentationData value,
				IntByReference index) {
			// Appends and reports the new position through index.
			return ANAsciiBinaryRecordAddAssociatedContext(handle, value, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return ANAsciiBinaryRecordClearAssociatedContexts(handle);
		}

		@Override
		protected int getAllNative(HNObject handle,
				NStructureArray<ANSourceContextRepresentation, ANSourceContextRepresentationData> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference values, IntByReference count) {
			// Bulk read: the native call writes the items pointer into values and the count into
			// count.
			return ANAsciiBinaryRecordGetAssociatedContexts(handle, values, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, ANSourceContextRepresentationData value) {
			// Fills value with the context stored at index.
			return ANAsciiBinaryRecordGetAssociatedContext(handle, index, value);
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
			// Removes the context at index.
			return ANAsciiBinaryRecordRemoveAssociatedContextAt(handle, index);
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
		protected int setNative(HNObject handle, int index, ANSourceContextRepresentationData value) {
			// Replaces the context at index.
			return ANAsciiBinaryRecordSetAssociatedContext(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			// Queries the native count on each call.
			return ANAsciiBinaryRecordGetAssociatedContextCount(handle, count);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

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
	 * Adapts the annotation list. It adds convenience overloads that build ANAnnotation values,
	 * and unlike the other two collections it leaves supportsGetAllOut and supportsGetAll to the
	 * base class while getAllOutNative throws.
	 */
	public static final class AnnotationCollection extends NStructureCollection<ANAnnotation, ANAnnotationData> {

		protected AnnotationCollection(ANASCIIBinaryRecord owner) {
			super(ANAnnotation.class, ANAnnotationData.class, owner);
		}

		/**
		 * Builds an annotation from its four parts and inserts it at index through the inherited
		 * add(int, element).
		 */
		public void add(int index, Date date, String type, String value, String toolingVersion) {
			add(index, new ANAnnotation(date, type, value, toolingVersion));
		}

		/**
		 * Builds an annotation from its four parts, appends it, and returns the inherited add
		 * result.
		 */
		public boolean add(Date date, String type, String value, String toolingVersion) {
			return add(new ANAnnotation(date, type, value, toolingVersion));
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, ANAnnotationData value) {
			// Native insert at index, used by the indexed add.
			return ANAsciiBinaryRecordInsertAnnotation(handle, index, value);
		}

		@Override
		protected int addNative(HNObject handle, ANAnnotationData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, ANAnnotationData value, IntByReference index) {
			// Appends, with the native call writing the new position into index.
			return ANAsciiBinaryRecordAddAnnotation(handle, value, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return ANAsciiBinaryRecordClearAnnotations(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<ANAnnotation, ANAnnotationData> values, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Throws. There is no bulk-read override for annotations.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference values, IntByReference count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int index, ANAnnotationData value) {
			// Fills value with the annotation at index.
			return ANAsciiBinaryRecordGetAnnotation(handle, index, value);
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
			// Removes the annotation at index.
			return ANAsciiBinaryRecordRemoveAnnotationAt(handle, index);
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
		protected int setNative(HNObject handle, int index, ANAnnotationData value) {
			// Replaces the annotation at index.
			return ANAsciiBinaryRecordSetAnnotation(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference count) {
			// Reads the annotation count from native code.
			return ANAsciiBinaryRecordGetAnnotationCount(handle, count);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}
	}

	/**
	 * Wraps an existing native handle. claimHandle says whether the wrapper owns it and releases
	 * it on dispose.
	 */
	ANASCIIBinaryRecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Writes a handle to the native type object into type and returns a status code.
	 */
	private static native int ANAsciiBinaryRecordTypeOf(HNObjectByReference type);

	/**
	 * Returns the native type object for this record class as an NType wrapper that owns the
	 * handle.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference value = new HNObjectByReference();
		// The status is checked before the handle is read, so a failed lookup never reaches
		// fromHandle.
		NResult.check(ANAsciiBinaryRecordTypeOf(value));
		HNObject hValue = value.getValue();
		try {
			// If fromHandle throws, hValue is still set, and the finally block releases the handle
			// so it isn't lost.
			NType result = fromHandle(hValue, true, true, NType.class);
			// ownership passed to the result, so nothing is released on success
			hValue = null;
			return result;
		} finally {
			// Receives null after success, because the result then owns the handle. It receives
			// the raw handle only when wrapping failed.
			unref(hValue);
		}
	}

	/**
	 * Each native function returns a status code for NResult.check. Names ending in N take or
	 * return HNString values, while the Ex setter and the location and condition functions
	 * exchange structures.
	 */
	private static native int ANAsciiBinaryRecordAddAnnotation(HNObject handle, ANAnnotationData annotation,
			IntByReference position);

	private static native int ANAsciiBinaryRecordAddAssociatedContext(HNObject handle,
			ANSourceContextRepresentationData associatedContext, IntByReference position);

	private static native int ANAsciiBinaryRecordAddSourceRepresentation(HNObject handle,
			ANSourceContextRepresentationData sourceRepresenation, IntByReference position);

	private static native int ANAsciiBinaryRecordClearAnnotations(HNObject handle);

	private static native int ANAsciiBinaryRecordClearAssociatedContexts(HNObject handle);

	private static native int ANAsciiBinaryRecordClearSourceRepresentations(HNObject handle);

	private static native int ANAsciiBinaryRecordGetAnnotation(HNObject handle, int index, ANAnnotationData value);

	private static native int ANAsciiBinaryRecordGetAnnotationCount(HNObject handle, IntByReference count);

	private static native int ANAsciiBinaryRecordGetAssociatedContext(HNObject handle, int index,
			ANSourceContextRepresentationData value);

	private static native int ANAsciiBinaryRecordGetAssociatedContextCount(HNObject handle, IntByReference value);

	private static native int ANAsciiBinaryRecordGetAssociatedContexts(HNObject handle,
			PointerByReference associatedContextsByReferance, IntByReference length);

	private static native int ANAsciiBinaryRecordGetCaptureOrganizationNameN(HNObject handle, HNStringByReference value);

	private static native int ANAsciiBinaryRecordGetDataHashN(HNObject handle, HNStringByReference value);

	/**
	 * Writes the stored date as a long, where -1 stands for no date, as getDate and setDate show.
	 */
	private static native int ANAsciiBinaryRecordGetDate(HNObject handle, LongByReference value);

	private static native int ANAsciiBinaryRecordGetDeviceUniqueIdentifierN(HNObject handle, HNStringByReference value);

	private static native int ANAsciiBinaryRecordGetExternalFileReferenceN(HNObject handle, HNStringByReference value);

	/**
	 * exists tells whether the record holds a location at all; value is meaningful only when it is
	 * true.
	 */
	private static native int ANAsciiBinaryRecordGetGeographicLocation(HNObject handle, ANGeographicLocationData value,
			BooleanByReference exists);

	private static native int ANAsciiBinaryRecordGetMakeModelSerialNumber(HNObject handle,
			ANMakeModelSerialNumberData value, BooleanByReference exists);

	private static native int ANAsciiBinaryRecordGetMakeN(HNObject handle, HNStringByReference value);

	private static native int ANAsciiBinaryRecordGetModelN(HNObject handle, HNStringByReference value);

	private static native int ANAsciiBinaryRecordGetSerialNumberN(HNObject handle, HNStringByReference value);

	private static native int ANAsciiBinaryRecordGetSourceAgencyN(HNObject handle, HNStringByReference value);

	private static native int ANAsciiBinaryRecordGetSourceAgencyNameN(HNObject handle, HNStringByReference value);

	private static native int ANAsciiBinaryRecordGetSourceRepresentation(HNObject handle, int index,
			ANSourceContextRepresentationData value);

	private static native int ANAsciiBinaryRecordGetSourceRepresentationCount(HNObject handle, IntByReference value);

	private static native int ANAsciiBinaryRecordGetSourceRepresentations(HNObject handle,
			PointerByReference sourceRepresentationsByReference, IntByReference length);

	private static native int ANAsciiBinaryRecordGetSubjectCondition(HNObject handle, ANSubjectConditionData value,
			BooleanByReference exists);

	private static native int ANAsciiBinaryRecordInsertAnnotation(HNObject handle, int index,
			ANAnnotationData annotation);

	private static native int ANAsciiBinaryRecordInsertAssociatedContext(HNObject handle, int index,
			ANSourceContextRepresentationData associatedContext);

	private static native int ANAsciiBinaryRecordInsertSourceRepresentation(HNObject handle, int index,
			ANSourceContextRepresentationData sourceRepresenation);

	private static native int ANAsciiBinaryRecordRemoveAnnotationAt(HNObject handle, int index);

	private static native int ANAsciiBinaryRecordRemoveAssociatedContextAt(HNObject handle, int index);

	private static native int ANAsciiBinaryRecordRemoveSourceRepresentationAt(HNObject handle, int index);

	private static native int ANAsciiBinaryRecordSetAnnotation(HNObject handle, int index, ANAnnotationData value);

	private static native int ANAsciiBinaryRecordSetAssociatedContext(HNObject handle, int index,
			ANSourceContextRepresentationData value);

	private static native int ANAsciiBinaryRecordSetCaptureOrganizationNameN(HNObject handle, HNString value);

	private static native int ANAsciiBinaryRecordSetDataHashN(HNObject handle, HNString value);

	private static native int ANAsciiBinaryRecordSetDate(HNObject handle, long value);

	private static native int ANAsciiBinaryRecordSetDeviceUniqueIdentifierN(HNObject handle, HNString value);

	private static native int ANAsciiBinaryRecordSetExternalFileReferenceN(HNObject handle, HNString value);

	private static native int ANAsciiBinaryRecordSetGeographicLocation(HNObject handle, ANGeographicLocationData value);

	/**
	 * Sets the three parts as separate strings. The Ex form below takes them in one structure, or
	 * null.
	 */
	private static native int ANAsciiBinaryRecordSetMakeModelSerialNumberN(HNObject handle, HNString make, HNString model,
			HNString serialNumber);

	private static native int ANAsciiBinaryRecordSetMakeModelSerialNumberEx(HNObject handle,
			ANMakeModelSerialNumberData makeModelSerialNumber);

	private static native int ANAsciiBinaryRecordSetSourceAgencyN(HNObject handle, HNString value);

	private static native int ANAsciiBinaryRecordSetSourceAgencyNameN(HNObject handle, HNString value);

	private static native int ANAsciiBinaryRecordSetSourceRepresentation(HNObject handle, int index,
			ANSourceContextRepresentationData value);

	private static native int ANAsciiBinaryRecordSetSubjectCondition(HNObject handle, ANSubjectConditionData value);

	/**
	 * Returns the shared annotation view created with this wrapper, not a copy.
	 */
	public AnnotationCollection getAnnotations() {
		return annotations;
	}

	public AssociatedContextCollection getAssociatedContexts() {
		return associatedContexts;
	}

	/**
	 * Package-private. Returns the capture organization name converted from the native string.
	 */
	String getCaptureOrganizationName() {
		HNStringByReference value = new HNStringByReference();
		// The native call allocates a string into value, which must be freed after conversion.
		NResult.check(ANAsciiBinaryRecordGetCaptureOrganizationNameN(getHandle(), value));
		try {
			return NTypes.toString(value.getValue());
		} finally {
			// Runs even if conversion throws, so the native string is released on every path after
			// a successful check.
			NTypes.free(value.getValue());
		}
	}

	/**
	 * Uses the same pattern as the other string getters: fetch the native string, convert it, then
	 * free it.
	 */
	public final String getDataHash() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(ANAsciiBinaryRecordGetDataHashN(getHandle(), value));
		try {
			return NTypes.toString(value.getValue());
		} finally {
			NTypes.free(value.getValue());
		}
	}

	public final Date getDate() {
		final LongByReference reference = new LongByReference();
		NResult.check(ANAsciiBinaryRecordGetDate(getHandle(), reference));
		// -1 maps to null. Otherwise the conversion flag is true only for Type 99 records, and
		// setDate computes the same flag so a stored date reads back with the same rule.
		return reference.getValue() == -1 ? null
				: NTypes.toDate(reference.getValue(), getRecordType() == ANRecordType.getType99());
	}

	/**
	 * Returns the device identifier through the convert-then-free pattern.
	 */
	public String getDeviceUniqueIdentifier() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(ANAsciiBinaryRecordGetDeviceUniqueIdentifierN(getHandle(), value));
		try {
			return NTypes.toString(value.getValue());
		} finally {
			NTypes.free(value.getValue());
		}
	}

	/**
	 * Returns the external file reference, freeing the native string afterwards.
	 */
	public final String getExternalFileReference() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(ANAsciiBinaryRecordGetExternalFileReferenceN(getHandle(), value));
		try {
			return NTypes.toString(value.getValue());
		} finally {
			NTypes.free(value.getValue());
		}
	}

	/**
	 * Returns null when the record has no location. Otherwise it builds an ANGeographicLocation
	 * from the filled structure.
	 */
	ANGeographicLocation getGeographicLocation() {
		final ANGeographicLocationData data = new ANGeographicLocationData();
		try {
			final BooleanByReference exists = new BooleanByReference();
			// The native call fills data and sets exists, and the check runs before either is
			// read.
			NResult.check(ANAsciiBinaryRecordGetGeographicLocation(getHandle(), data, exists));
			try {
				return exists.getValue() ? data.getObject() : null;
			} finally {
				// Releases whatever the native call placed inside the structure, after getObject
				// has produced the Java value.
				data.disposeContent();
			}
		} finally {
			// Releases the structure itself. The nesting keeps this last and makes it run even if
			// an earlier step throws.
			data.dispose();
		}
	}

	/**
	 * Returns only the make part, through its own native getter, rather than through
	 * getMakeModelSerialNumber.
	 */
	public String getMake() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(ANAsciiBinaryRecordGetMakeN(getHandle(), value));
		try {
			return NTypes.toString(value.getValue());
		} finally {
			NTypes.free(value.getValue());
		}
	}

	/**
	 * Returns all three parts as one ANMakeModelSerialNumber, or null when the native side reports
	 * none.
	 */
	ANMakeModelSerialNumber getMakeModelSerialNumber() {
		final ANMakeModelSerialNumberData data = new ANMakeModelSerialNumberData();
		try {
			final BooleanByReference exists = new BooleanByReference();
			NResult.check(ANAsciiBinaryRecordGetMakeModelSerialNumber(getHandle(), data, exists));
			try {
				return exists.getValue() ? data.getObject() : null;
			} finally {
				data.disposeContent();
			}
		} finally {
			data.dispose();
		}
	}

	/**
	 * Returns only the model part of the make/model/serial number.
	 */
	public String getModel() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(ANAsciiBinaryRecordGetModelN(getHandle(), value));
		try {
			return NTypes.toString(value.getValue());
		} finally {
			NTypes.free(value.getValue());
		}
	}

	/**
	 * Returns only the serial number part.
	 */
	public String getSerialNumber() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(ANAsciiBinaryRecordGetSerialNumberN(getHandle(), value));
		try {
			return NTypes.toString(value.getValue());
		} finally {
			NTypes.free(value.getValue());
		}
	}

	/**
	 * Returns the source agency string, freeing the native copy afterwards.
	 */
	public final String getSourceAgency() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(ANAsciiBinaryRecordGetSourceAgencyN(getHandle(), value));
		try {
			return NTypes.toString(value.getValue());
		} finally {
			NTypes.free(value.getValue());
		}
	}

	/**
	 * Returns the source agency name string, converted from native and then freed.
	 */
	public final String getSourceAgencyName() {
		HNStringByReference value = new HNStringByReference();
		NResult.check(ANAsciiBinaryRecordGetSourceAgencyNameN(getHandle(), value));
		try {
			return NTypes.toString(value.getValue());
		} finally {
			NTypes.free(value.getValue());
		}
	}

	/**
	 * Returns the shared source representation view.
	 */
	public SourceRepresentationCollection getSourceRepresenations() {
		return sourceRepresenations;
	}

	/**
	 * Returns null when no subject condition is set. Otherwise it converts the filled structure,
	 * then disposes its content and the structure in that order.
	 */
	ANSubjectCondition getSubjectCondition() {
		final ANSubjectConditionData data = new ANSubjectConditionData();
		try {
			final BooleanByReference exists = new BooleanByReference();
			NResult.check(ANAsciiBinaryRecordGetSubjectCondition(getHandle(), data, exists));
			try {
				return exists.getValue() ? data.getObject() : null;
			} finally {
				data.disposeContent();
			}
		} finally {
			data.dispose();
		}
	}

	/**
	 * Package-private. The temporary native string lives only for the duration of the call.
	 */
	void setCaptureOrganizationName(String value) {
		// Wraps the Java string in a native string object for the call; it is disposed in the
		// finally block.
		NStringWrapper valueWrapper = new NStringWrapper(value);
		try {
			NResult.check(ANAsciiBinaryRecordSetCaptureOrganizationNameN(getHandle(), valueWrapper.getHandle()));
		} finally {
			valueWrapper.dispose();
		}
	}

	/**
	 * Wraps the hash in a native string, passes it, and disposes the wrapper whether or not the
	 * check throws.
	 */
	public final void setDataHash(String value) {
		NStringWrapper valueWrapper = new NStringWrapper(value);
		try {
			NResult.check(ANAsciiBinaryRecordSetDataHashN(getHandle(), valueWrapper.getHandle()));
		} finally {
			valueWrapper.dispose();
		}
	}

	public final void setDate(Date value) {
		// null is sent as -1, the same value getDate turns back into null. Type 99 records use the
		// other conversion flag.
		NResult.check(ANAsciiBinaryRecordSetDate(getHandle(), value == null ? -1 : NTypes.toNativeDate(value,
				getRecordType() == ANRecordType.getType99())));
	}

	/**
	 * Wraps the identifier in a temporary native string for the setter call.
	 */
	public void setDeviceUniqueIdentifier(String value) {
		NStringWrapper valueWrapper = new NStringWrapper(value);
		try {
			NResult.check(ANAsciiBinaryRecordSetDeviceUniqueIdentifierN(getHandle(), valueWrapper.getHandle()));
		} finally {
			valueWrapper.dispose();
		}
	}

	/**
	 * Wraps the reference in a temporary native string for the setter call.
	 */
	public final void setExternalFileReference(String value) {
		NStringWrapper valueWrapper = new NStringWrapper(value);
		try {
			NResult.check(ANAsciiBinaryRecordSetExternalFileReferenceN(getHandle(), valueWrapper.getHandle()));
		} finally {
			valueWrapper.dispose();
		}
	}

	/**
	 * Copies value into a native structure, makes the call, then disposes the structure's content
	 * and the structure. The value is handed to setObject as is.
	 */
	void setGeographicLocation(ANGeographicLocation value) {
		final ANGeographicLocationData data = new ANGeographicLocationData();
		try {
			data.setObject(value);
			try {
				NResult.check(ANAsciiBinaryRecordSetGeographicLocation(getHandle(), data));
			} finally {
				data.disposeContent();
			}
		} finally {
			data.dispose();
		}
	}

	void setMakeModelSerialNumber(final ANMakeModelSerialNumber makeModelSerialNumber) {
		// A null argument skips building a structure and passes null straight to the native
		// setter.
		if (makeModelSerialNumber == null) {
			NResult.check(ANAsciiBinaryRecordSetMakeModelSerialNumberEx(getHandle(), null));
		} else {
			final ANMakeModelSerialNumberData data = new ANMakeModelSerialNumberData();
			try {
				// Copies the Java fields into the structure before the call. The content is
				// disposed right after the call, and the structure in the outer finally.
				data.setObject(makeModelSerialNumber);
				try {
					NResult.check(ANAsciiBinaryRecordSetMakeModelSerialNumberEx(getHandle(), data));
				} finally {
					data.disposeContent();
				}
			} finally {
				data.dispose();
			}
		}
	}

	/**
	 * Each wrapper gets its own try/finally, so if creating the model or serial wrapper throws,
	 * the wrappers already created are still disposed. Disposal runs in reverse order.
	 */
	public void setMakeModelSerialNumber(String make, String model, String serialNumber) {
		NStringWrapper makeWrapper = new NStringWrapper(make);
		try {
			NStringWrapper modelWrapper = new NStringWrapper(model);
			try {
				NStringWrapper serialNumberWrapper = new NStringWrapper(serialNumber);
				try {
					NResult.check(ANAsciiBinaryRecordSetMakeModelSerialNumberN(getHandle(), makeWrapper.getHandle(),
							modelWrapper.getHandle(), serialNumberWrapper.getHandle()));
				} finally {
					serialNumberWrapper.dispose();
				}
			} finally {
				modelWrapper.dispose();
			}
		} finally {
			makeWrapper.dispose();
		}
	}

	/**
	 * Wraps the agency text in a temporary native string for the setter call.
	 */
	public final void setSourceAgency(String value) {
		NStringWrapper valueWrapper = new NStringWrapper(value);
		try {
			NResult.check(ANAsciiBinaryRecordSetSourceAgencyN(getHandle(), valueWrapper.getHandle()));
		} finally {
			valueWrapper.dispose();
		}
	}

	/**
	 * Wraps the agency name in a temporary native string for the setter call.
	 */
	public final void setSourceAgencyName(String value) {
		NStringWrapper valueWrapper = new NStringWrapper(value);
		try {
			NResult.check(ANAsciiBinaryRecordSetSourceAgencyNameN(getHandle(), valueWrapper.getHandle()));
		} finally {
			valueWrapper.dispose();
		}
	}

	/**
	 * Follows the same structure-setter sequence as setGeographicLocation: setObject, native call,
	 * disposeContent, then dispose.
	 */
	void setSubjectCondition(ANSubjectCondition value) {
		final ANSubjectConditionData data = new ANSubjectConditionData();
		try {
			data.setObject(value);
			try {
				NResult.check(ANAsciiBinaryRecordSetSubjectCondition(getHandle(), data));
			} finally {
				data.disposeContent();
			}
		} finally {
			data.dispose();
		}
	}
}
