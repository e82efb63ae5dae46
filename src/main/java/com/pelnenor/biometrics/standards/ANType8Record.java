package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANPenVectorData;
import com.pelnenor.images.NImage;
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
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The ANType8Record class represents a Type-8 (signature) record.
 */
public final class ANType8Record extends ANImageBinaryRecord {

	static {
		// Binds every native method declared in this class to the biometrics library. This must
		// run before any of them is called, which is why it sits in the static initializer.
		Native.register(ANType8Record.class, NBiometrics.NATIVE_LIBRARY);
		// Registers how to look up the native type, how to wrap a native handle in an
		// ANType8Record, and which enum and structure classes this record uses.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference ppType) {
				return ANType8RecordTypeOf(ppType);
			}
		}, ANType8Record.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps without taking ownership (false), so this wrapper will not release a
				// handle it was only given.
				return new ANType8Record(handle, false);
			}
		}, ANSignatureType.class, ANSignatureRepresentationType.class, ANPenVector.class);
	}

	/** The offset of the required "Signature Type" field. */
	public static final int FIELD_SIG = 3;

	/** The offset of the required "Signature Representation Type" field. */
	public static final int FIELD_SRT = 4;

	/**
	 * A live view of the record's pen vectors. Every operation goes straight to the native record,
	 * so no Java-side copy can fall out of sync. Operations with no native counterpart throw
	 * UnsupportedOperationException.
	 */
	public static final class PenVectorCollection extends NStructureCollection<ANPenVector, ANPenVectorData> {

		protected PenVectorCollection(ANType8Record record) {
			super(ANPenVector.class, ANPenVectorData.class, record);
		}

		@Override
		protected int addCollectionChangedNative(HNObject item, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, ANPenVectorData item) {
			// Inserts at the given index. The other vectors are handed to the native insert call
			// unchanged.
			return ANType8RecordInsertPenVector(handle, index, item);
		}

		@Override
		protected int addNative(HNObject item, ANPenVectorData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, ANPenVectorData item, IntByReference index) {
			// Appends a vector and writes its new position into index. This path is used because
			// supportsAddWithOutIndex returns true.
			return ANType8RecordAddPenVectorEx(handle, item, index);
		}

		@Override
		protected int clearNative(HNObject item) {
			return ANType8RecordClearPenVectors(item);
		}

		@Override
		protected int getAllNative(HNObject item, NStructureArray<ANPenVector, ANPenVectorData> value, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject item, PointerByReference value, IntByReference count) {
			// Reads all vectors in one call, with the native side supplying the buffer and the
			// count. Bulk reads take this path because supportsGetAllOut is true and
			// supportsGetAll is false.
			return ANType8RecordGetPenVectors(item, value, count);
		}

		@Override
		protected int getCapacityNative(HNObject item, IntByReference value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject item, int index, ANPenVectorData value) {
			return ANType8RecordGetPenVector(item, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject item, HNCallback handler) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject item, int index) {
			return ANType8RecordRemovePenVectorAt(item, index);
		}

		@Override
		protected int removeRangeNative(HNObject item, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject item, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject item, int index, ANPenVectorData value) {
			return ANType8RecordSetPenVector(item, index, value);
		}

		@Override
		protected int sizeNative(HNObject item, IntByReference value) {
			return ANType8RecordGetPenVectorCount(item, value);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			// Makes plain add go through addWithOutIndexNative, since the two-argument addNative
			// throws.
			return true;
		}

		@Override
		protected boolean supportsGetAll() {
			// Keeps the base class from calling getAllNative, which throws.
			return false;
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

	}

	/**
	 * Field initializers run after the superclass constructor, so the record's handle is already
	 * set when the collection binds to this record.
	 */
	private PenVectorCollection penVectors = new PenVectorCollection(this);

	/**
	 * Constructs empty ANType8Record.
	 */
	public ANType8Record() {
		// Passing true means this object owns the newly created native handle and is responsible
		// for releasing it.
		super(create(0), true);
	}

	/**
	 * Constructs ANType8Record with the supplied IDC value.
	 * @param idc An application defined user data that is unknown to the implementation but may be used by some applications to carry transaction information to the
	 * records.
	 */
	public ANType8Record(int idc) {
		super(create(idc), true);
	}

	/**
	 * Constructs ANType8Record from NImage with the supplied signatureType, signatureRepresentationType and isCropped values.
	 * @param signatureType The ANSignatureType for the <i>image</i>.
	 * @param signatureRepresentationType The ANSignatureRepresentationType for the <i>image</i>.
	 * @param isCropped {@code true} if the <i>image</i> is cropped, {@code false} otherwise.
	 * @param image The signature <i>image</i>.
	 */
	public ANType8Record(ANSignatureType signatureType, ANSignatureRepresentationType signatureRepresentationType, boolean isCropped, NImage image) {
		// A null signatureType, signatureRepresentationType or image fails with
		// NullPointerException in create, before any native call is made.
		super(create(signatureType, signatureRepresentationType, isCropped, image, 0), true);
	}

	/**
	 * Constructs ANType8Record from NImage with the supplied IDC, signatureType, signatureRepresentationType and isCropped values.
	 * @param signatureType            The ANSignatureType for the <i>image</i>.
	 * @param signatureRepresentationType The ANSignatureRepresentationType for the <i>image</i>.
	 * @param isCropped               {@code true} if the <i>image</i> is cropped.
	 * @param image                    The signature <i>image</i>.
	 * @param idc                      An application defined user data that is unknown to the implementation but may be used by some applications to carry transaction information to the
	 * records.
	 */
	public ANType8Record(ANSignatureType signatureType, ANSignatureRepresentationType signatureRepresentationType, boolean isCropped, NImage image,
			int idc) {
		super(create(signatureType, signatureRepresentationType, isCropped, image, idc), true);
	}

	/**
	 * Constructs ANType8Record from array of ANPenVector with the supplied signatureType value.
	 * @param signatureType The ANSignatureType for the <i>image</i>.
	 * @param penVectors The signature <i>vectors</i>.
	 */
	public ANType8Record(ANSignatureType signatureType, ANPenVector[] penVectors) {
		// A null signatureType fails in create, before any native call. Building the vector array
		// may also reject a null penVectors.
		super(create(signatureType, penVectors, 0), true);
	}

	/**
	 * Constructs ANType8Record from array of ANPenVector with the supplied signatureType and idc values.
	 * @param signatureType The ANSignatureType for the <i>image</i>.
	 * @param penVectors The signature <i>vectors</i>.
	 * @param idc An application defined user data
	 */
	public ANType8Record(ANSignatureType signatureType, ANPenVector[] penVectors, int idc) {
		super(create(signatureType, penVectors, idc), true);
	}

	/**
	 * Used by the handle factory registered in the static block. The ownership choice is left to
	 * the caller.
	 */
	private ANType8Record(HNObject handle, boolean takeOwnership) {
		super(handle, takeOwnership);
	}

	/**
	 * Constructs ANType8Record from {@link NVersion} and idc value.
	 * @param header The {@link NVersion} parameter used as the basis for <i>version</i> of the ANType8Record.
	 * @param idc An application defined user data {@code int}. value
	 */
	public ANType8Record(NVersion header, int idc) {
		// Passes 0 as samplesPerInch. The native create then decides what 0 means for the record.
		super(create(header, idc, 0), true);
	}

	/**
	 * Constructs ANType8Record from {@link NVersion} and idc value.
	 * @param header The {@link NVersion} parameter used as the basis for <i>version</i> of the ANType8Record.
	 * @param idc An application defined user data {@code int}. value
	 * @param samplesPerInch The number of pixels per inch {@code int}. value
	 */
	public ANType8Record(NVersion header, int idc, int samplesPerInch) {
		super(create(header, idc, samplesPerInch), true);
	}

	/**
	 * Constructs ANType8Record from version and the supplied IDC, signatureType, signatureRepresentationType and isCropped values.
	 * @param version The standard version to create the record from.
	 * @param idc An application defined user data {@code int}. value
	 * @param signatureType The ANSignatureType for the <i>image</i>.
	 * @param signatureRepresentationType The ANSignatureRepresentationType for the <i>image</i>.
	 * @param isCropped {@code true} if the <i>image</i> is cropped, {@code false} otherwise.
	 * @param image The signature <i>image</i>.
	 */
	public ANType8Record(NVersion version, int idc, ANSignatureType signatureType, ANSignatureRepresentationType signatureRepresentationType,
			boolean isCropped, NImage image) {
		super(create(version, idc, signatureType, signatureRepresentationType, isCropped, image, 0), true);
	}

	/**
	 * Constructs ANType8Record from version and the supplied IDC, signatureType, signatureRepresentationType and isCropped values.
	 * @param version The standard version to create the record from.
	 * @param idc An application defined user data {@code int}. value
	 * @param signatureType The ANSignatureType for the <i>image</i>.
	 * @param signatureRepresentationType The ANSignatureRepresentationType for the <i>image</i>.
	 * @param isCropped {@code true} if the <i>image</i> is cropped, {@code false} otherwise.
	 * @param image The signature <i>image</i>.
	 * @param samplesPerInch The number of pixels per inch {@code int}. value
	 */
	public ANType8Record(NVersion version, int idc, ANSignatureType signatureType, ANSignatureRepresentationType signatureRepresentationType,
			boolean isCropped, NImage image, int samplesPerInch) {
		super(create(version, idc, signatureType, signatureRepresentationType, isCropped, image, samplesPerInch), true);
	}

	/**
	 * Constructs ANType8Record from array of ANPenVector with the supplied signatureType and idc values.
	 * @param version The standard version to create the record from.
	 * @param idc An application defined user data
	 * @param signatureType The ANSignatureType for the <i>image</i>.
	 * @param penVectors The signature <i>vectors</i>.
	 */
	public ANType8Record(NVersion version, int idc, ANSignatureType signatureType, ANPenVector[] penVectors) {
		super(create(version, idc, signatureType, penVectors, 0), true);
	}

	/**
	 * Constructs ANType8Record from array of ANPenVector with the supplied signatureType and idc values.
	 * @param version The standard version to create the record from.
	 * @param idc An application defined user data
	 * @param signatureType The ANSignatureType for the <i>image</i>.
	 * @param penVectors The signature <i>vectors</i>.
	 * @param samplesPerInch The number of samples per inch
	 */
	public ANType8Record(NVersion version, int idc, ANSignatureType signatureType, ANPenVector[] penVectors, int samplesPerInch) {
		// Selects the versioned native create. The Ex variants used by the constructors without a
		// version take no version argument.
		super(create(version, idc, signatureType, penVectors, samplesPerInch), true);
	}

	private static native int ANType8RecordAddPenVectorEx(HNObject handle, ANPenVectorData penVector, IntByReference index);

	private static native int ANType8RecordClearPenVectors(HNObject handle);

	private static native int ANType8RecordCreate(short bdbElementVersion, int iDC, int samplesPerInch, HNObjectByReference pHandle);
	
	private static native int ANType8RecordCreateEx(int iDC, HNObjectByReference pHandle);

	private static native int ANType8RecordCreateFromNImage(short bdbElementVersion, int iDC, int signatureType, int signatureRepresentationType,
			boolean isCropped, HNObject image, int samplesPerInch, HNObjectByReference pHandle);

	private static native int ANType8RecordCreateFromNImageEx(int signatureType, int signatureRepresentationType, boolean isCropped, HNObject pImage,
			int iDC, HNObjectByReference pHandle);

	private static native int ANType8RecordCreateFromVectors(short bdbElementVersion, int iDC, int signatureType,
			NStructureArray<ANPenVector, ANPenVectorData> penVectors, int count, int samplesPerInch, HNObjectByReference pHandle);

	private static native int ANType8RecordCreateFromVectorsEx(int signatureType,
			NStructureArray<ANPenVector, ANPenVectorData> penVectors, int length, int iDC, HNObjectByReference pHandle);

	private static native int ANType8RecordGetPenVector(HNObject handle, int index, ANPenVectorData penVector);

	private static native int ANType8RecordGetPenVectorCount(HNObject handle, IntByReference pCount);
	
	private static native int ANType8RecordGetPenVectors(HNObject handle, PointerByReference pPenVectors, IntByReference pCount);

	private static native int ANType8RecordGetSignatureRepresentationType(HNObject handle, IntByReference pSignatureRepresentationType);

	private static native int ANType8RecordGetSignatureType(HNObject handle, IntByReference pSignatureType);

	private static native int ANType8RecordInsertPenVector(HNObject handle, int index, ANPenVectorData penVector);

	private static native int ANType8RecordRemovePenVectorAt(HNObject handle, int index);

	private static native int ANType8RecordSetPenVector(HNObject handle, int index, ANPenVectorData penVector);

	private static native int ANType8RecordSetSignatureRepresentationType(HNObject handle, int signatureRepresentationType);

	private static native int ANType8RecordSetSignatureType(HNObject handle, int signatureType);

	private static native int ANType8RecordTypeOf(HNObjectByReference pType);

	/**
	 * Returns the handle only if NResult.check passes. A failing result code becomes an exception,
	 * so no handle reaches the constructor.
	 */
	private static HNObject create(int idc) {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(ANType8RecordCreateEx(idc, handleRef));
		return handleRef.getValue();
	}

	private static HNObject create(ANSignatureType signatureType, ANSignatureRepresentationType signatureRepresentationType, boolean isCropped, NImage image, int idc) {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(ANType8RecordCreateFromNImageEx(signatureType.getValue(), signatureRepresentationType.getValue(), isCropped, image.getHandle(), idc, handleRef));
		return handleRef.getValue();
	}

	private static HNObject create(ANSignatureType signatureType, ANPenVector[] penVectors, int idc) {
		HNObjectByReference handleRef = new HNObjectByReference();
		// Copies the Java vectors into a native structure array. Its length is passed separately
		// as the count, so an empty array gives a count of 0.
		NStructureArray<ANPenVector, ANPenVectorData> vectors = new NStructureArray<ANPenVector, ANPenVectorData>(ANPenVector.class, ANPenVectorData.class, penVectors);
		try {
			NResult.check(ANType8RecordCreateFromVectorsEx(signatureType.getValue(), vectors, vectors.length(), idc, handleRef));
		} finally {
			// Freed in finally so the temporary array is released both after success and when
			// check throws. The native record does not keep this buffer, because it is disposed
			// before the handle is returned.
			vectors.dispose();
		}
		return handleRef.getValue();
	}

	private static HNObject create(NVersion version, int idc, int samplesPerInch) {
		HNObjectByReference handleRef = new HNObjectByReference();
		// version.getValue() is a short, which matches the native bdbElementVersion parameter.
		NResult.check(ANType8RecordCreate(version.getValue(), idc, samplesPerInch, handleRef));
		return handleRef.getValue();
	}

	private static HNObject create(NVersion version, int idc, ANSignatureType signatureType, ANSignatureRepresentationType signatureRepresentationType,
			boolean isCropped, NImage image, int samplesPerInch) {
		HNObjectByReference handleRef = new HNObjectByReference();
		NResult.check(ANType8RecordCreateFromNImage(version.getValue(), idc, signatureType.getValue(), signatureRepresentationType.getValue(),
				isCropped, image.getHandle(), samplesPerInch, handleRef));
		return handleRef.getValue();
	}

	private static HNObject create(NVersion version, int idc, ANSignatureType signatureType, ANPenVector[] penVectors, int samplesPerInch) {
		HNObjectByReference handleRef = new HNObjectByReference();
		// Same copy as the unversioned overload. It is disposed in finally whether or not the
		// create call succeeds.
		NStructureArray<ANPenVector, ANPenVectorData> vectors = new NStructureArray<ANPenVector, ANPenVectorData>(ANPenVector.class, ANPenVectorData.class, penVectors);
		try {
			NResult.check(ANType8RecordCreateFromVectors(version.getValue(), idc, signatureType.getValue(),
					vectors, vectors.length(), samplesPerInch, handleRef));
		} finally {
			vectors.dispose();
		}
		return handleRef.getValue();
	}

	/**
	 * Returns the instance of NType which represents ANType8Record.
	 * @return NType which represents ANType8Record
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(ANType8RecordTypeOf(typeRef));
		final HNObject value = typeRef.getValue();
		// Stays false until the handle has been wrapped. The finally block uses it to tell whether
		// ownership passed to the NType.
		boolean result = false;
		try {
			// Takes ownership of the type handle on success, so from then on the NType is
			// responsible for releasing it.
			NType type = NObject.fromHandle(value, true, true, NType.class);
			result = true;
			return type;
		} finally {
			if (!result) {
				// Runs only when wrapping threw. It releases the reference obtained from the
				// type-of call, since no object took ownership of it.
				unref(value);
			}
		}
	}

	public PenVectorCollection getPenVectors() {
		// Always returns the same collection instance, which tracks later changes to the record.
		return penVectors;
	}

	/**
	 * @see #setSignatureRepresentationType(ANSignatureRepresentationType)
	 */
	public ANSignatureRepresentationType getSignatureRepresentationType() {
		IntByReference signatureRepresentationTypeRef = new IntByReference();
		NResult.check(ANType8RecordGetSignatureRepresentationType(getHandle(), signatureRepresentationTypeRef));
		// The native value arrives as an int and is mapped back to the enum.
		return ANSignatureRepresentationType.get(signatureRepresentationTypeRef.getValue());
	}

	/**
	 * @see #setSignatureType(ANSignatureType)
	 */
	public ANSignatureType getSignatureType() {
		IntByReference signatureTypeRef = new IntByReference();
		NResult.check(ANType8RecordGetSignatureType(getHandle(), signatureTypeRef));
		return ANSignatureType.get(signatureTypeRef.getValue());
	}

	/**
	 * @see #getSignatureRepresentationType()
	 */
	public void setSignatureRepresentationType(ANSignatureRepresentationType signatureRepresentationType) {
		// A null argument throws NullPointerException before the native setter runs, leaving the
		// record unchanged.
		NResult.check(ANType8RecordSetSignatureRepresentationType(getHandle(), signatureRepresentationType.getValue()));
	}

	/**
	 * @see #getSignatureType()
	 */
	public void setSignatureType(ANSignatureType signatureType) {
		// A null argument throws NullPointerException before the native setter runs, leaving the
		// record unchanged.
		NResult.check(ANType8RecordSetSignatureType(getHandle(), signatureType.getValue()));
	}

}
