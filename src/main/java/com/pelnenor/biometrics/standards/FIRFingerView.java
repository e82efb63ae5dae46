/*
 * Wraps a native finger view record as a Java object. Most accessors allocate a JNA out-reference
 * or convert their argument, call one registered native function on getHandle(), and pass the
 * status to NResult.check. Five nested collections expose the view's certification blocks, quality
 * blocks, finger segments, annotations and vendor extended data. Each is built once per wrapper
 * and maps list operations onto native add, insert, get, set, remove, clear, count and capacity
 * functions. Unsigned 16-bit properties are held as Java ints and range-checked before being
 * narrowed to short. The static initializer binds the natives and registers the type during class
 * initialization, before any other use.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.BDIFCaptureDateTimeData;
import com.pelnenor.biometrics.standards.jna.BDIFCertificationBlockData;
import com.pelnenor.biometrics.standards.jna.BDIFFPAnnotationData;
import com.pelnenor.biometrics.standards.jna.BDIFFPExtendedDataData;
import com.pelnenor.biometrics.standards.jna.BDIFQualityBlockData;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectCollection;
import com.pelnenor.util.NStructureCollection;
import com.pelnenor.util.NVersion;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

public final class FIRFingerView extends NObject {

	/**
	 * Count limits published for callers. No method in this class compares indexes or counts
	 * against them, so any limit on a collection's size is applied by native code.
	 */
	public static final int MAX_ANNOTATION_COUNT = 4;
	public static final int MAX_FINGER_SEGMENT_COUNT = 4;
	public static final int MAX_VENDOR_EXTENDED_DATA_COUNT = 65279;

	/**
	 * Each collection is created in the private constructor and never reassigned, so every getter
	 * returns the same instance for the life of the wrapper.
	 */
	private CertificationBlockCollection certificationBlocks;
	private QualityBlockCollection qualityBlocks;
	private FingerSegmentCollection fingerSegments;
	private AnnotationCollection annotations;
	private VendorExtendedDataCollection vendorExtendedData;

	/**
	 * List of the annotation entries held by the native view. BDIFFPAnnotation items are
	 * marshalled through BDIFFPAnnotationData structures. Each supported operation forwards to one
	 * native function on the handle it receives and returns that function's status. Change
	 * notification, range removal, the index-less addNative and getObjectToCollection throw
	 * UnsupportedOperationException.
	 */
	public static final class AnnotationCollection extends NStructureCollection<BDIFFPAnnotation, BDIFFPAnnotationData> {

		/**
		 * Protected, so instances normally come from the view's constructor. The owning view is
		 * passed to the base class together with the element class and its structure class.
		 */
		protected AnnotationCollection(FIRFingerView fingerView) {
			super(BDIFFPAnnotation.class, BDIFFPAnnotationData.class, fingerView);
		}

		/**
		 * Callbacks cannot be attached, and removeCollectionChangedNative below throws as well, so
		 * no change events exist for annotations.
		 */
		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Unsupported. The index-less add that this class does implement is addWithOutIndexNative,
		 * which also reports where the entry landed.
		 */
		@Override
		protected int addNative(HNObject handle, BDIFFPAnnotationData value) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Inserts at index. No bounds check is made in Java; an out-of-range index is judged by
		 * the native insert, and its status is returned unchanged.
		 */
		@Override
		protected int addNative(HNObject handle, int index, BDIFFPAnnotationData value) {
			return FirFingerViewInsertAnnotation(handle, index, value);
		}

		/**
		 * True here matches addWithOutIndexNative below, which is implemented, while the plain
		 * addNative throws.
		 */
		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		/**
		 * The native add writes the new entry's position into index, so the caller learns where
		 * the annotation was placed.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject handle, BDIFFPAnnotationData value, IntByReference index) {
			return FirFingerViewAddAnnotation(handle, value, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return FirFingerViewClearAnnotations(handle);
		}

		/**
		 * False, because getAllNative, which would fill a caller-sized array, throws in this
		 * class.
		 */
		@Override
		protected boolean supportsGetAll() {
			return false;
		}

		/**
		 * True: bulk reads use getAllOutNative, where native code writes both an array pointer and
		 * its element count.
		 */
		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<BDIFFPAnnotation, BDIFFPAnnotationData> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference values, IntByReference count) {
			return FirFingerViewGetAnnotations(handle, values, count);
		}

		/**
		 * Capacity is queried and set through separate native functions. Size comes from the count
		 * function at sizeNative, not from capacity.
		 */
		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return FirFingerViewGetAnnotationCapacity(handle, capacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, BDIFFPAnnotationData value) {
			return FirFingerViewGetAnnotation(handle, index, value);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return FirFingerViewRemoveAnnotationAt(handle, index);
		}

		/**
		 * Range removal is unsupported. Entries can only be removed one index at a time through
		 * removeNative or all at once through clearNative.
		 */
		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return FirFingerViewSetAnnotationCapacity(handle, capacity);
		}

		/**
		 * Overwrites the entry at index with the marshalled structure. As with insert, the index
		 * is validated only by native code.
		 */
		@Override
		protected int setNative(HNObject handle, int index, BDIFFPAnnotationData value) {
			return FirFingerViewSetAnnotation(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference size) {
			return FirFingerViewGetAnnotationCount(handle, size);
		}

		/**
		 * Unsupported, as in the other collections of this view.
		 */
		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * List of the certification blocks held by the native view, carried as
	 * BDIFCertificationBlockData structures. It has the same shape as the annotation list.
	 * Inserting with an index, appending with an index reported back, reading, overwriting,
	 * removing one entry, clearing and capacity control forward to native functions. Callbacks,
	 * range removal and the plain addNative throw.
	 */
	public static final class CertificationBlockCollection extends NStructureCollection<BDIFCertificationBlock, BDIFCertificationBlockData> {

		protected CertificationBlockCollection(FIRFingerView fingerView) {
			super(BDIFCertificationBlock.class, BDIFCertificationBlockData.class, fingerView);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Unsupported. Use the index-less path through addWithOutIndexNative.
		 */
		@Override
		protected int addNative(HNObject handle, BDIFCertificationBlockData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, BDIFCertificationBlockData value) {
			return FirFingerViewInsertCertificationBlock(handle, index, value);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		/**
		 * Appends through the native add, which writes the chosen position into index.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject handle, BDIFCertificationBlockData value, IntByReference index) {
			return FirFingerViewAddCertificationBlock(handle, value, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return FirFingerViewClearCertificationBlocks(handle);
		}

		/**
		 * Bulk reads go through getAllOutNative, not the throwing getAllNative.
		 */
		@Override
		protected boolean supportsGetAll() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<BDIFCertificationBlock, BDIFCertificationBlockData> values, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Native code supplies both the pointer to the block array and its count.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference values, IntByReference count) {
			return FirFingerViewGetCertificationBlocks(handle, values, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return FirFingerViewGetCertificationBlockCapacity(handle, capacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, BDIFCertificationBlockData value) {
			return FirFingerViewGetCertificationBlock(handle, index, value);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return FirFingerViewRemoveCertificationBlockAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * The requested capacity is forwarded as-is. A negative or too-large value is left for
		 * native code to reject through its status.
		 */
		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return FirFingerViewSetCertificationBlockCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, BDIFCertificationBlockData value) {
			return FirFingerViewSetCertificationBlock(handle, index, value);
		}

		/**
		 * The element count comes from a separate native query on every call.
		 */
		@Override
		protected int sizeNative(HNObject handle, IntByReference size) {
			return FirFingerViewGetCertificationBlockCount(handle, size);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * List of the finger segments of this view. Unlike the other four lists, its items are native
	 * objects wrapped as FIRFingerViewSegment and passed as HNObject handles, not structures. The
	 * constructor is package-private rather than protected. Removal by item, range removal,
	 * callbacks and getAllNative throw, so segments are removed by index or cleared.
	 */
	public static final class FingerSegmentCollection extends NObjectCollection<FIRFingerViewSegment> {

		FingerSegmentCollection(FIRFingerView fingerView) {
			super(FIRFingerViewSegment.class, fingerView);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Appends the segment's handle. The native side writes the position it used into index.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			return FirFingerViewAddFingerSegment(handle, item, index);
		}

		/**
		 * Inserts the segment's handle at index, with bounds left to native code.
		 */
		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			return FirFingerViewInsertFingerSegment(handle, index, item);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return FirFingerViewClearFingerSegments(handle);
		}

		/**
		 * Unsupported. Bulk reads come from getAllOutNative, which receives an array pointer and
		 * count from native code.
		 */
		@Override
		protected int getAllNative(HNObject handle, NObjectArray<FIRFingerViewSegment> values, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference values, IntByReference count) {
			return FirFingerViewGetFingerSegments(handle, values, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return FirFingerViewGetFingerSegmentCapacity(handle, capacity);
		}

		/**
		 * Native code writes the segment's handle into item; the base class turns that handle into
		 * a FIRFingerViewSegment.
		 */
		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference item) {
			return FirFingerViewGetFingerSegment(handle, index, item);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return FirFingerViewRemoveFingerSegmentAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Unsupported, so a segment cannot be removed by passing the object itself. Find its index
		 * and use removeNative instead.
		 */
		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return FirFingerViewSetFingerSegmentCapacity(handle, value);
		}

		/**
		 * Replaces the segment at index with the given object handle.
		 */
		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			return FirFingerViewSetFingerSegment(handle, index, item);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference size) {
			return FirFingerViewGetFingerSegmentCount(handle, size);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * List of the quality blocks held by the native view, carried as BDIFQualityBlockData
	 * structures. Like the annotation and certification lists, it supports indexed insert, append
	 * with reported index, get, set, single removal, clear and capacity. Callbacks, range removal,
	 * getAllNative, the plain addNative and getObjectToCollection throw.
	 */
	public static final class QualityBlockCollection extends NStructureCollection<BDIFQualityBlock, BDIFQualityBlockData> {

		protected QualityBlockCollection(FIRFingerView fingerView) {
			super(BDIFQualityBlock.class, BDIFQualityBlockData.class, fingerView);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, BDIFQualityBlockData value) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Insertion by index. An index equal to the current count may or may not be accepted; that
		 * is decided by native code.
		 */
		@Override
		protected int addNative(HNObject handle, int index, BDIFQualityBlockData value) {
			return FirFingerViewInsertQualityBlock(handle, index, value);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		/**
		 * Append path for quality blocks. The new position is written into index by native code.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject handle, BDIFQualityBlockData value, IntByReference index) {
			return FirFingerViewAddQualityBlock(handle, value, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return FirFingerViewClearQualityBlocks(handle);
		}

		@Override
		protected boolean supportsGetAll() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<BDIFQualityBlock, BDIFQualityBlockData> values, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Bulk read. Native code returns the pointer to the block array together with its count.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference values, IntByReference count) {
			return FirFingerViewGetQualityBlocks(handle, values, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return FirFingerViewGetQualityBlockCapacity(handle, capacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, BDIFQualityBlockData value) {
			return FirFingerViewGetQualityBlock(handle, index, value);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Removes the single block at index. Removing several blocks requires repeated calls,
		 * since removeRangeNative throws.
		 */
		@Override
		protected int removeNative(HNObject handle, int index) {
			return FirFingerViewRemoveQualityBlockAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return FirFingerViewSetQualityBlockCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, BDIFQualityBlockData value) {
			return FirFingerViewSetQualityBlock(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference size) {
			return FirFingerViewGetQualityBlockCount(handle, size);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * List of the vendor extended data entries of this view, carried as BDIFFPExtendedDataData
	 * structures. It has the same supported and unsupported operations as the other
	 * structure-based lists. Each call reaches native code directly through the handle passed in.
	 */
	public static final class VendorExtendedDataCollection extends NStructureCollection<BDIFFPExtendedData, BDIFFPExtendedDataData> {

		protected VendorExtendedDataCollection(FIRFingerView fingerView) {
			super(BDIFFPExtendedData.class, BDIFFPExtendedDataData.class, fingerView);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, BDIFFPExtendedDataData value) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Indexed insert of one extended data entry, forwarded with the structure.
		 */
		@Override
		protected int addNative(HNObject handle, int index, BDIFFPExtendedDataData value) {
			return FirFingerViewInsertVendorExtendedData(handle, index, value);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			return true;
		}

		/**
		 * Index-less append. The position assigned by native code comes back through index.
		 */
		@Override
		protected int addWithOutIndexNative(HNObject handle, BDIFFPExtendedDataData value, IntByReference index) {
			return FirFingerViewAddVendorExtendedData(handle, value, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return FirFingerViewClearVendorExtendedData(handle);
		}

		@Override
		protected boolean supportsGetAll() {
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<BDIFFPExtendedData, BDIFFPExtendedDataData> values, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Bulk read. The native function name differs in form from the other lists
		 * (GetVendorExtendedDatas), but it returns a pointer and count just the same.
		 */
		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference values, IntByReference count) {
			return FirFingerViewGetVendorExtendedDatas(handle, values, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacity) {
			return FirFingerViewGetVendorExtendedDataCapacity(handle, capacity);
		}

		@Override
		protected int getNative(HNObject handle, int index, BDIFFPExtendedDataData value) {
			return FirFingerViewGetVendorExtendedData(handle, index, value);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return FirFingerViewRemoveVendorExtendedDataAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Capacity change forwarded unchanged, so native code handles invalid values.
		 */
		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return FirFingerViewSetVendorExtendedDataCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, BDIFFPExtendedDataData value) {
			return FirFingerViewSetVendorExtendedData(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference size) {
			return FirFingerViewGetVendorExtendedDataCount(handle, size);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Builds a fresh native view for the given standard and version. A null standard or version
	 * throws NullPointerException when create calls getValue on it.
	 */
	public FIRFingerView(BDIFStandard standard, NVersion version) {
		// create throws through NResult.check if the native constructor fails, so no wrapper is
		// built around an unset handle. The resulting handle is passed with claimHandle true.
		this(create(standard, version), true);
	}

	/**
	 * Used by the public constructor and by the handle factory in the static block, so every
	 * wrapper gets its five collections. Java requires super first; the collections follow right
	 * after so their getters never return null.
	 */
	private FIRFingerView(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);

		certificationBlocks = new CertificationBlockCollection(this);
		qualityBlocks = new QualityBlockCollection(this);
		fingerSegments = new FingerSegmentCollection(this);
		annotations = new AnnotationCollection(this);
		vendorExtendedData = new VendorExtendedDataCollection(this);
	}

	/**
	 * Converts the arguments to their raw native forms, the standard's int code and the version's
	 * short, and returns the handle that native code wrote into ref.
	 */
	private static HNObject create(BDIFStandard standard, NVersion version) {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(FirFingerViewCreate(standard.getValue(), version.getValue(), ref));
		return ref.getValue();
	}

	/**
	 * Fetches the native type object for finger views and wraps it as an NType. If wrapping
	 * throws, the fetched handle is passed to NObject.unref before the exception is rethrown, so
	 * the failed wrap does not keep that reference.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(FirFingerViewTypeOf(ref));
		HNObject hValue = ref.getValue();
		NType type;
		try {
			type = fromHandle(hValue, true, true, NType.class);
		} catch (Throwable e) {
			NObject.unref(hValue);
			throw e;
		}
		NObject.unref(null);
		return type;
	}

	/**
	 * Hands out the collection created in the constructor. Edits through it are forwarded to the
	 * native view.
	 */
	public AnnotationCollection getAnnotations() {
		return annotations;
	}

	/**
	 * Native code fills a temporary BDIFCaptureDateTimeData, and getObject turns it into the
	 * returned value. The finally block disposes the structure whether the call succeeded or
	 * threw.
	 */
	public BDIFCaptureDateTime getCaptureDateAndTime() {
		BDIFCaptureDateTimeData nTime = new BDIFCaptureDateTimeData();
		try {
			NResult.check(FirFingerViewGetCaptureDateAndTime(getHandle(), nTime));
			return nTime.getObject();
		} finally {
			nTime.dispose();
		}
	}

	/**
	 * Reads the raw technology code as an int and maps it with BDIFFPCaptureDeviceTechnology.get.
	 */
	public BDIFFPCaptureDeviceTechnology getCaptureDeviceTechnology() {
		IntByReference value = new IntByReference();
		NResult.check(FirFingerViewGetCaptureDeviceTechnology(getHandle(), value));
		return BDIFFPCaptureDeviceTechnology.get(value.getValue());
	}

	/**
	 * Native code delivers a signed short. Masking with 0xFFFF reads it as unsigned, so a stored
	 * bit pattern 0xFFFF comes back as 65535, not -1.
	 */
	public int getCaptureDeviceTypeId() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetCaptureDeviceTypeId(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	/**
	 * Same unsigned widening: a raw short of -32768 is returned as 32768.
	 */
	public int getCaptureDeviceVendorId() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetCaptureDeviceVendorId(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	/**
	 * Same instance on every call, bound to this view.
	 */
	public CertificationBlockCollection getCertificationBlocks() {
		return certificationBlocks;
	}

	/**
	 * The status is checked before the try, so the finally that frees the native string runs only
	 * after a string handle was returned. It also runs if NTypes.toString throws.
	 */
	public final String getComment() {
		HNStringByReference ref = new HNStringByReference();
		NResult.check(FirFingerViewGetComment(getHandle(), ref));
		try {
			return NTypes.toString(ref.getValue());
		} finally {
			NTypes.free(ref.getValue());
		}
	}

	/**
	 * Returns the segment list created with this wrapper.
	 */
	public FingerSegmentCollection getFingerSegments() {
		return fingerSegments;
	}

	/**
	 * Unsigned 16-bit property, 0 to 65535, widened through the 0xFFFF mask.
	 */
	public int getHorzImageResolution() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetHorzImageResolution(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	/**
	 * Unsigned 16-bit widening, as for the other line and resolution getters.
	 */
	public int getHorzLineLength() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetHorzLineLength(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	/**
	 * Same masking, so values above 32767 stored by the setter read back as positive ints.
	 */
	public int getHorzScanResolution() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetHorzScanResolution(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	/**
	 * Raw int code mapped through FIRImageCompressionAlgorithm.get.
	 */
	public FIRImageCompressionAlgorithm getImageCompressionAlgorithm() {
		IntByReference value = new IntByReference();
		NResult.check(FirFingerViewGetImageCompressionAlgorithm(getHandle(), value));
		return FIRImageCompressionAlgorithm.get(value.getValue());
	}

	/**
	 * Wraps the image data handle as an NBuffer with the same two true flags nativeTypeOf uses. On
	 * a failed wrap, the handle is unreferenced before the exception is rethrown.
	 */
	public NBuffer getImageData() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(FirFingerViewGetImageDataN(getHandle(), ref));
		HNObject hValue = ref.getValue();
		NBuffer buffer;
		try {
			buffer = fromHandle(hValue, true, true, NBuffer.class);
		} catch (Throwable e) {
			NObject.unref(hValue);
			throw e;
		}
		NObject.unref(null);
		return buffer;
	}

	/**
	 * Returned as a signed Java byte with no masking, unlike the 16-bit getters. A stored 200
	 * reads as -56, so callers wanting 0 to 255 apply & 0xFF.
	 */
	public byte getImageQuality() {
		ByteByReference value = new ByteByReference();
		NResult.check(FirFingerViewGetImageQuality(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Raw int code mapped through BDIFFPImpressionType.get.
	 */
	public BDIFFPImpressionType getImpressionType() {
		IntByReference value = new IntByReference();
		NResult.check(FirFingerViewGetImpressionType(getHandle(), value));
		return BDIFFPImpressionType.get(value.getValue());
	}

	/**
	 * Narrows the base owner to FIRecord. An owner of any other type makes the cast throw
	 * ClassCastException; a null owner is returned as null.
	 */
	@Override
	public final FIRecord getOwner() {
		return (FIRecord) super.getOwner();
	}

	/**
	 * Signed byte, not masked. A depth with the top bit set reads as a negative number.
	 */
	public byte getPixelDepth() {
		ByteByReference value = new ByteByReference();
		NResult.check(FirFingerViewGetPixelDepth(getHandle(), value));
		return value.getValue();
	}

	/**
	 * Raw int code mapped through BDIFFPPosition.get.
	 */
	public BDIFFPPosition getPosition() {
		IntByReference value = new IntByReference();
		NResult.check(FirFingerViewGetPosition(getHandle(), value));
		return BDIFFPPosition.get(value.getValue());
	}

	public QualityBlockCollection getQualityBlocks() {
		return qualityBlocks;
	}

	/**
	 * Raw int code mapped through BDIFScaleUnits.get.
	 */
	public BDIFScaleUnits getScaleUnits() {
		IntByReference value = new IntByReference();
		NResult.check(FirFingerViewGetScaleUnits(getHandle(), value));
		return BDIFScaleUnits.get(value.getValue());
	}

	/**
	 * Unsigned 16-bit id, widened with the 0xFFFF mask.
	 */
	public int getSegmentationAlgorithmId() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetSegmentationAlgorithmId(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	/**
	 * Unsigned 16-bit id; the bit pattern written by its setter for 40000 reads back as 40000.
	 */
	public int getSegmentationFingerImageQualityAlgorithmId() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetSegmentationFingerImageQualityAlgorithmId(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	/**
	 * Unsigned 16-bit owner id, widened like the other ids.
	 */
	public int getSegmentationFingerImageQualityAlgorithmOwnerId() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetSegmentationFingerImageQualityAlgorithmOwnerId(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	public int getSegmentationOwnerId() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetSegmentationOwnerId(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	/**
	 * Signed byte like getImageQuality, so scores above 127 come back negative.
	 */
	public byte getSegmentationQualityScore() {
		ByteByReference value = new ByteByReference();
		NResult.check(FirFingerViewGetSegmentationQualityScore(getHandle(), value));
		return value.getValue();
	}

	public BDIFFPSegmentationStatus getSegmentationStatus() {
		IntByReference value = new IntByReference();
		NResult.check(FirFingerViewGetSegmentationStatus(getHandle(), value));
		return BDIFFPSegmentationStatus.get(value.getValue());
	}

	/**
	 * Reads the standard the view was created with as an int code and maps it through
	 * BDIFStandard.get.
	 */
	public BDIFStandard getStandard() {
		IntByReference value = new IntByReference();
		NResult.check(FirFingerViewGetStandard(getHandle(), value));
		return BDIFStandard.get(value.getValue());
	}

	public VendorExtendedDataCollection getVendorExtendedData() {
		return vendorExtendedData;
	}

	/**
	 * Hands the raw short to the NVersion constructor without masking; NVersion interprets the 16
	 * bits.
	 */
	public NVersion getVersion() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetVersion(getHandle(), value));
		return new NVersion(value.getValue());
	}

	public int getVertImageResolution() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetVertImageResolution(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	public int getVertLineLength() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetVertLineLength(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	public int getVertScanResolution() {
		ShortByReference value = new ShortByReference();
		NResult.check(FirFingerViewGetVertScanResolution(getHandle(), value));
		return value.getValue() & 0xFFFF;
	}

	/**
	 * Read as a plain 32-bit int, so no unsigned conversion applies.
	 */
	public int getViewNumber() {
		IntByReference value = new IntByReference();
		NResult.check(FirFingerViewGetViewNumber(getHandle(), value));
		return value.getValue();
	}

	/**
	 * setObject fills the temporary structure inside the try, so it is disposed even if the
	 * conversion or the native call fails.
	 */
	public void setCaptureDateAndTime(BDIFCaptureDateTime value) {
		BDIFCaptureDateTimeData dtData = new BDIFCaptureDateTimeData();
		try {
			dtData.setObject(value);
			NResult.check(FirFingerViewSetCaptureDateAndTime(getHandle(), dtData));
		} finally {
			dtData.dispose();
		}
	}

	/**
	 * A null value throws NullPointerException at getValue, before native code is called.
	 */
	public void setCaptureDeviceTechnology(BDIFFPCaptureDeviceTechnology value) {
		NResult.check(FirFingerViewSetCaptureDeviceTechnology(getHandle(), value.getValue()));
	}

	/**
	 * Accepts 0 to 65535, then narrows to short. Values above 32767 wrap, e.g. 40000 is sent as
	 * -25536, which has the same 16 bits the getter masks back to 40000.
	 */
	public void setCaptureDeviceTypeId(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetCaptureDeviceTypeId(getHandle(), (short) value));
	}

	/**
	 * Same bounds: -1 and 65536 fail with IllegalArgumentException before any native call, while
	 * 65535 is sent as (short) -1.
	 */
	public void setCaptureDeviceVendorId(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetCaptureDeviceVendorId(getHandle(), (short) value));
	}

	/**
	 * The string is wrapped in an NStringWrapper for the native call, and the wrapper is disposed
	 * in finally whatever the outcome.
	 */
	public final void setComment(String value) {
		NStringWrapper wValue = new NStringWrapper(value);
		try {
			NResult.check(FirFingerViewSetCommentN(getHandle(), wValue.getHandle()));
		} finally {
			wValue.dispose();
		}
	}

	/**
	 * Range check guards the short narrowing. Without it, 65536 would wrap to 0 and be stored
	 * silently.
	 */
	public void setHorzImageResolution(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetHorzImageResolution(getHandle(), (short) value));
	}

	/**
	 * Same 0 to 65535 check and short narrowing as the other 16-bit setters.
	 */
	public void setHorzLineLength(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetHorzLineLength(getHandle(), (short) value));
	}

	/**
	 * Range-checked, then narrowed to short for the native call.
	 */
	public void setHorzScanResolution(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetHorzScanResolution(getHandle(), (short) value));
	}

	/**
	 * Delegates with inWidth 0.
	 */
	public void setImage(NImage value) {
		setImage(value, 0);
	}

	/**
	 * Null is rejected up front with a NullPointerException naming image. inWidth goes to native
	 * code unchanged, with no range check here.
	 */
	public void setImage(NImage value, int inWidth) {
		if (value == null) {
			throw new NullPointerException("image");
		}
		NResult.check(FirFingerViewSetImage(getHandle(), inWidth, value.getHandle()));
	}

	/**
	 * Null throws at getValue. Otherwise the algorithm's int code is forwarded.
	 */
	public void setImageCompressionAlgorithm(FIRImageCompressionAlgorithm value) {
		NResult.check(FirFingerViewSetImageCompressionAlgorithm(getHandle(), value.getValue()));
	}

	/**
	 * Null is rejected before the native call. The buffer's handle is passed directly.
	 */
	public void setImageData(NBuffer value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NResult.check(FirFingerViewSetImageDataN(getHandle(), value.getHandle()));
	}

	/**
	 * Any byte is forwarded without a range check. To store 200, pass (byte) 200, which is -56.
	 */
	public void setImageQuality(byte value) {
		NResult.check(FirFingerViewSetImageQuality(getHandle(), value));
	}

	public void setImpressionType(BDIFFPImpressionType value) {
		NResult.check(FirFingerViewSetImpressionType(getHandle(), value.getValue()));
	}

	/**
	 * Forwarded as a raw byte, with no check in Java.
	 */
	public void setPixelDepth(byte value) {
		NResult.check(FirFingerViewSetPixelDepth(getHandle(), value));
	}

	public void setPosition(BDIFFPPosition value) {
		NResult.check(FirFingerViewSetPosition(getHandle(), value.getValue()));
	}

	public void setScaleUnits(BDIFScaleUnits value) {
		NResult.check(FirFingerViewSetScaleUnits(getHandle(), value.getValue()));
	}

	/**
	 * 0 to 65535 enforced in Java before the short narrowing.
	 */
	public void setSegmentationAlgorithmId(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetSegmentationAlgorithmId(getHandle(), (short) value));
	}

	/**
	 * Same range check and narrowing as the other 16-bit setters.
	 */
	public void setSegmentationFingerImageQualityAlgorithmId(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetSegmentationFingerImageQualityAlgorithmId(getHandle(), (short) value));
	}

	/**
	 * Same range check and narrowing as the other 16-bit setters.
	 */
	public void setSegmentationFingerImageQualityAlgorithmOwnerId(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetSegmentationFingerImageQualityAlgorithmOwnerId(getHandle(), (short) value));
	}

	/**
	 * Same range check and narrowing as the other 16-bit setters.
	 */
	public void setSegmentationOwnerId(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetSegmentationOwnerId(getHandle(), (short) value));
	}

	/**
	 * Raw byte forwarded with no range check, the counterpart of the signed getter.
	 */
	public void setSegmentationQualityScore(byte value) {
		NResult.check(FirFingerViewSetSegmentationQualityScore(getHandle(), value));
	}

	public void setSegmentationStatus(BDIFFPSegmentationStatus value) {
		NResult.check(FirFingerViewSetSegmentationStatus(getHandle(), value.getValue()));
	}

	/**
	 * Range-checked so the short passed to native code always holds the intended 16 bits.
	 */
	public void setVertImageResolution(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetVertImageResolution(getHandle(), (short) value));
	}

	/**
	 * Range-checked, then narrowed to short for the native call.
	 */
	public void setVertLineLength(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetVertLineLength(getHandle(), (short) value));
	}

	/**
	 * Range-checked, then narrowed to short for the native call.
	 */
	public void setVertScanResolution(int value) {
		if (value < 0) {
			throw new IllegalArgumentException("value is less than zero");
		}
		if (value > 65535) {
			throw new IllegalArgumentException("value is greater than maximal allowed value");
		}
		NResult.check(FirFingerViewSetVertScanResolution(getHandle(), (short) value));
	}

	/**
	 * Delegates with width 0.
	 */
	public NImage toNImage() {
		return toNImage(0);
	}

	/**
	 * Native code builds an image and writes its handle into ref. The handle is wrapped with the
	 * two-argument fromHandle, unlike getImageData and nativeTypeOf; on failure it is unreferenced
	 * and the exception rethrown.
	 */
	public NImage toNImage(int width) {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(FirFingerViewToNImage(getHandle(), width, ref));
		HNObject hValue = ref.getValue();
		NImage image;
		try {
			image = fromHandle(hValue, NImage.class);
		} catch (Throwable e) {
			NObject.unref(hValue);
			throw e;
		}
		NObject.unref(null);
		return image;
	}

	/**
	 * The natives below are bound by Native.register in the static block. Each returns a status
	 * code, which the methods above either check with NResult.check or, in the collections, return
	 * unchanged to the base class.
	 */
	private static native int FirFingerViewAddAnnotation(HNObject handle, BDIFFPAnnotationData value, IntByReference index);

	private static native int FirFingerViewAddCertificationBlock(HNObject handle, BDIFCertificationBlockData value, IntByReference index);

	private static native int FirFingerViewAddFingerSegment(HNObject handle, HNObject item, IntByReference index);

	private static native int FirFingerViewAddQualityBlock(HNObject handle, BDIFQualityBlockData value, IntByReference index);

	private static native int FirFingerViewAddVendorExtendedData(HNObject handle, BDIFFPExtendedDataData value, IntByReference index);

	private static native int FirFingerViewClearAnnotations(HNObject handle);

	private static native int FirFingerViewClearCertificationBlocks(HNObject handle);

	private static native int FirFingerViewClearFingerSegments(HNObject handle);

	private static native int FirFingerViewClearQualityBlocks(HNObject handle);

	private static native int FirFingerViewClearVendorExtendedData(HNObject handle);

	/**
	 * Receives the standard as its int code and the version as the short from NVersion.getValue,
	 * and writes the new handle into handle.
	 */
	private static native int FirFingerViewCreate(int standard, short version, HNObjectByReference handle);

	private static native int FirFingerViewGetAnnotation(HNObject handle, int index, BDIFFPAnnotationData value);

	private static native int FirFingerViewGetAnnotationCapacity(HNObject handle, IntByReference capacity);

	private static native int FirFingerViewGetAnnotationCount(HNObject handle, IntByReference count);

	/**
	 * Writes an array pointer and an element count, the pair that
	 * AnnotationCollection.getAllOutNative passes through.
	 */
	private static native int FirFingerViewGetAnnotations(HNObject handle, PointerByReference value, IntByReference count);

	private static native int FirFingerViewGetCaptureDateAndTime(HNObject handle, BDIFCaptureDateTimeData value);

	private static native int FirFingerViewGetCaptureDeviceTechnology(HNObject handle, IntByReference value);

	private static native int FirFingerViewGetCaptureDeviceTypeId(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetCaptureDeviceVendorId(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetCertificationBlock(HNObject handle, int index, BDIFCertificationBlockData value);

	private static native int FirFingerViewGetCertificationBlockCapacity(HNObject handle, IntByReference capacity);

	private static native int FirFingerViewGetCertificationBlockCount(HNObject handle, IntByReference count);

	private static native int FirFingerViewGetCertificationBlocks(HNObject handle, PointerByReference value, IntByReference count);

	/**
	 * Writes a string handle that getComment converts and then releases with NTypes.free.
	 */
	private static native int FirFingerViewGetComment(HNObject handle, HNStringByReference comment);

	private static native int FirFingerViewGetFingerSegment(HNObject handle, int index, HNObjectByReference fingerSegment);

	private static native int FirFingerViewGetFingerSegmentCapacity(HNObject handle, IntByReference capacity);

	private static native int FirFingerViewGetFingerSegmentCount(HNObject handle, IntByReference count);

	private static native int FirFingerViewGetFingerSegments(HNObject handle, PointerByReference value, IntByReference count);

	private static native int FirFingerViewGetHorzImageResolution(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetHorzLineLength(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetHorzScanResolution(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetImageCompressionAlgorithm(HNObject handle, IntByReference value);

	/**
	 * Writes an object handle that getImageData wraps as an NBuffer.
	 */
	private static native int FirFingerViewGetImageDataN(HNObject handle, HNObjectByReference value);

	private static native int FirFingerViewGetImageQuality(HNObject handle, ByteByReference value);

	private static native int FirFingerViewGetImpressionType(HNObject handle, IntByReference value);

	private static native int FirFingerViewGetPixelDepth(HNObject handle, ByteByReference value);

	private static native int FirFingerViewGetPosition(HNObject handle, IntByReference value);

	private static native int FirFingerViewGetQualityBlock(HNObject handle, int index, BDIFQualityBlockData value);

	private static native int FirFingerViewGetQualityBlockCapacity(HNObject handle, IntByReference capacity);

	private static native int FirFingerViewGetQualityBlockCount(HNObject handle, IntByReference count);

	private static native int FirFingerViewGetQualityBlocks(HNObject handle, PointerByReference value, IntByReference count);

	private static native int FirFingerViewGetScaleUnits(HNObject handle, IntByReference value);

	private static native int FirFingerViewGetSegmentationAlgorithmId(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetSegmentationFingerImageQualityAlgorithmId(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetSegmentationFingerImageQualityAlgorithmOwnerId(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetSegmentationOwnerId(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetSegmentationQualityScore(HNObject handle, ByteByReference value);

	private static native int FirFingerViewGetSegmentationStatus(HNObject handle, IntByReference value);

	private static native int FirFingerViewGetStandard(HNObject handle, IntByReference value);

	private static native int FirFingerViewGetVendorExtendedData(HNObject handle, int index, BDIFFPExtendedDataData value);

	private static native int FirFingerViewGetVendorExtendedDataCapacity(HNObject handle, IntByReference capacity);

	private static native int FirFingerViewGetVendorExtendedDataCount(HNObject handle, IntByReference count);

	private static native int FirFingerViewGetVendorExtendedDatas(HNObject handle, PointerByReference value, IntByReference count);

	private static native int FirFingerViewGetVersion(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetVertImageResolution(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetVertLineLength(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetVertScanResolution(HNObject handle, ShortByReference value);

	private static native int FirFingerViewGetViewNumber(HNObject handle, IntByReference value);

	private static native int FirFingerViewInsertAnnotation(HNObject handle, int index, BDIFFPAnnotationData value);

	private static native int FirFingerViewInsertCertificationBlock(HNObject handle, int index, BDIFCertificationBlockData value);

	private static native int FirFingerViewInsertFingerSegment(HNObject handle, int index, HNObject item);

	private static native int FirFingerViewInsertQualityBlock(HNObject handle, int index, BDIFQualityBlockData value);

	private static native int FirFingerViewInsertVendorExtendedData(HNObject handle, int index, BDIFFPExtendedDataData value);

	private static native int FirFingerViewRemoveAnnotationAt(HNObject handle, int index);

	private static native int FirFingerViewRemoveCertificationBlockAt(HNObject handle, int index);

	private static native int FirFingerViewRemoveFingerSegmentAt(HNObject handle, int index);

	private static native int FirFingerViewRemoveQualityBlockAt(HNObject handle, int index);

	private static native int FirFingerViewRemoveVendorExtendedDataAt(HNObject handle, int index);

	private static native int FirFingerViewSetAnnotation(HNObject handle, int index, BDIFFPAnnotationData value);

	private static native int FirFingerViewSetAnnotationCapacity(HNObject handle, int value);

	private static native int FirFingerViewSetCaptureDateAndTime(HNObject handle, BDIFCaptureDateTimeData value);

	private static native int FirFingerViewSetCaptureDeviceTechnology(HNObject handle, int value);

	private static native int FirFingerViewSetCaptureDeviceTypeId(HNObject handle, short value);

	private static native int FirFingerViewSetCaptureDeviceVendorId(HNObject handle, short value);

	private static native int FirFingerViewSetCertificationBlock(HNObject handle, int index, BDIFCertificationBlockData value);

	private static native int FirFingerViewSetCertificationBlockCapacity(HNObject handle, int value);

	/**
	 * Takes the handle of the NStringWrapper built in setComment.
	 */
	private static native int FirFingerViewSetCommentN(HNObject handle, HNString value);

	private static native int FirFingerViewSetFingerSegment(HNObject handle, int index, HNObject item);

	private static native int FirFingerViewSetFingerSegmentCapacity(HNObject handle, int value);

	private static native int FirFingerViewSetHorzImageResolution(HNObject handle, short value);

	private static native int FirFingerViewSetHorzLineLength(HNObject handle, short value);

	private static native int FirFingerViewSetHorzScanResolution(HNObject handle, short value);

	/**
	 * Width comes before the image handle here, the reverse of setImage's parameter order.
	 */
	private static native int FirFingerViewSetImage(HNObject handle, int width, HNObject image);

	private static native int FirFingerViewSetImageCompressionAlgorithm(HNObject handle, int imageCompressionAlgorithm);

	private static native int FirFingerViewSetImageDataN(HNObject handle, HNObject value);

	private static native int FirFingerViewSetImageQuality(HNObject handle, byte imageQuality);

	private static native int FirFingerViewSetImpressionType(HNObject handle, int impressionType);

	private static native int FirFingerViewSetPixelDepth(HNObject handle, byte pixelDepth);

	private static native int FirFingerViewSetPosition(HNObject handle, int position);

	private static native int FirFingerViewSetQualityBlock(HNObject handle, int index, BDIFQualityBlockData value);

	private static native int FirFingerViewSetQualityBlockCapacity(HNObject handle, int value);

	private static native int FirFingerViewSetScaleUnits(HNObject handle, int scaleUnits);

	private static native int FirFingerViewSetSegmentationAlgorithmId(HNObject handle, short segmentationAlgorithmId);

	private static native int FirFingerViewSetSegmentationFingerImageQualityAlgorithmId(HNObject handle, short segmentationFingerImageQualityAlgorithmId);

	private static native int FirFingerViewSetSegmentationFingerImageQualityAlgorithmOwnerId(HNObject handle, short segmentationFingerImageQualityAlgorithmOwnerId);

	private static native int FirFingerViewSetSegmentationOwnerId(HNObject handle, short segmentationOwnerId);

	private static native int FirFingerViewSetSegmentationQualityScore(HNObject handle, byte segmentationQualityScore);

	private static native int FirFingerViewSetSegmentationStatus(HNObject handle, int segmentationStatus);

	private static native int FirFingerViewSetVendorExtendedData(HNObject handle, int index, BDIFFPExtendedDataData value);

	private static native int FirFingerViewSetVendorExtendedDataCapacity(HNObject handle, int value);

	private static native int FirFingerViewSetVertImageResolution(HNObject handle, short value);

	private static native int FirFingerViewSetVertLineLength(HNObject handle, short value);

	private static native int FirFingerViewSetVertScanResolution(HNObject handle, short value);

	/**
	 * Writes the handle of the built image into image, for toNImage to wrap.
	 */
	private static native int FirFingerViewToNImage(HNObject handle, int width, HNObjectByReference image);

	/**
	 * Shared by nativeTypeOf and the type registration in the static block.
	 */
	private static native int FirFingerViewTypeOf(HNObjectByReference typeHandle);

	static {
		// Binds every native method declared in this class to NBiometrics.NATIVE_LIBRARY. This
		// runs during class initialization, before any constructor or static method here can make
		// a native call.
		Native.register(FIRFingerView.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the native type of this class with its Java wrapper so handles of that type
		// can be turned into FIRFingerView objects. The factory passes claimHandle false, and
		// NObject.fromHandle then claims the handle for the new wrapper. The trailing
		// classes are registered alongside this one.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference typeHandle) {
				// Uses the same native type query as nativeTypeOf.
				return FirFingerViewTypeOf(typeHandle);
			}
		}, FIRFingerView.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// Goes through the private constructor, so wrappers made for handles from native
				// code also get their five collections.
				return new FIRFingerView(handle, false);
			}
		}, FIRFingerViewSegment.class, BDIFTypes.class, NImage.class);
	}
}
