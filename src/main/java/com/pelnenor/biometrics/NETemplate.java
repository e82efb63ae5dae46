package com.pelnenor.biometrics;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.NativeSizeArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Java wrapper over a native template handle, whose records are reached through getRecords.
 */
public final class NETemplate extends NObject implements Cloneable {
	
	public static final int PROCESS_FIRST_RECORD_ONLY = 256;

	/**
	 * The maximum number of records this class can contain.
	 */
	public static final int MAX_RECORD_COUNT = 0xFF;

	static {
		// Binds the native methods below to the biometrics library and registers this class with
		// the type map, so native handles of this type are wrapped as NETemplate. The static
		// initializer runs before any of these native methods can be called.
		Native.register(NETemplate.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			
			public int typeOf(HNObjectByReference typePointer) {
				return NETemplateTypeOf(typePointer);
			}
		}, NETemplate.class, new FromHandle() {
			
			public NObject fromHandle(HNObject handle) {
				// Handles arriving through the type map are wrapped with claimHandle false, and
				// NObject.fromHandle claims them. The public constructors pass true instead.
				return new NETemplate(handle, false);
			}
		}, NTemplate.class, NERecord.class);
	}

	private static native int NETemplateTypeOf(HNObjectByReference typePointer);
	private static native int NETemplateCreateEx(int options, HNObjectByReference objectReference);
	private static native int NETemplateSetRecordCapacity(HNObject template, int capacity);
	private static native int NETemplateGetRecordCapacity(HNObject template, IntByReference capacityReference);
	private static native int NETemplateGetRecordCount(HNObject template, IntByReference recordCountReference);
	private static native int NETemplateGetRecordEx(HNObject template, int index, HNObjectByReference recordReference);
	private static native int NETemplateSetRecord(HNObject nObject, int index, HNObject record);
	private static native int NETemplateInsertRecord(HNObject template, int index, HNObject record);
	private static native int NETemplateAddRecordEx(HNObject template, HNObject record, IntByReference indexReference);
	private static native int NETemplateRemoveRecordAt(HNObject template, int index);
	private static native int NETemplateClearRecords(HNObject template);
	private static native int NETemplateCalculateSize(int inRecordCount, NativeSizeArray recordCount, NativeSizeByReference sizeReference);
	private static native int NETemplateCheck(ByteBuffer buffer, NativeSize size);
	private static native int NETemplateCheckN(HNObject buffer);
	private static native int NETemplateCreateFromMemory(ByteBuffer buffer, NativeSize size, int options, NativeSizeByReference decodedSizeReference, HNObjectByReference objReference);
	private static native int NETemplateCreateFromMemoryN(HNObject buffer, int options, NativeSizeByReference decodedSizeReference, HNObjectByReference objReference);
	private static native int NETemplateGetRecordCountMem(ByteBuffer buffer, NativeSize bufferRemaining, IntByReference countReference);
	private static native int NETemplateGetRecordCountMemN(HNObject buffer, IntByReference countReference);
	private static native int NETemplateGetSizeMem(ByteBuffer buffer, NativeSize bufferRemaining, NativeSizeByReference sizeReference);
	private static native int NETemplateGetSizeMemN(HNObject buffer, NativeSizeByReference nSizeReference);

	/**
	 * Created once per template and always returned by getRecords, so every caller sees the same
	 * collection bound to this handle.
	 */
	private RecordCollection records = new RecordCollection(this);

	/**
	 * Returns size for template with given record sizes.
	 * 
	 * @param recordSizes Sizes of the records.
	 * 
	 * @return Size.
	 */
	public static int calculateSize(int[] recordSizes) {
		NativeSizeByReference size = new NativeSizeByReference();
		// The native size array is freed in the finally block, so it is released even when the
		// native call fails. An empty array passes a count of 0.
		NativeSizeArray nSizes = new NativeSizeArray(recordSizes, true);
		try {
			NResult.check(NETemplateCalculateSize(nSizes.length(), nSizes, size));
			// The native size is narrowed to int, so a result above Integer.MAX_VALUE does not
			// survive this conversion.
			return size.getValue().intValue();
		} finally {
			nSizes.dispose();
		}
	}
	
	/**
	 * Verifies that argument buffer contains valid NETemplate.
	 * If the specified buffer does not contain valid NETemplate an exception is thrown.
	 * 
	 * @param buffer Buffer with NETemplate to check.
	 */
	public static void check(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		NResult.check(NETemplateCheckN(buffer.getHandle()));
	}
	
	/**
	 * Verifies that argument buffer contains valid NETemplate.
	 * If the specified buffer does not contain valid NETemplate an exception is thrown.
	 * 
	 * @param buffer Buffer with NETemplate to check.
	 */
	public static void check(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		// Only the bytes from position to limit are checked, and the buffer position is left
		// unchanged.
		NResult.check(NETemplateCheck(buffer, new NativeSize(buffer.remaining())));
	}
	
	// ===========================================================
	// Internal Creation
	// ===========================================================

	private static HNObject create(int flags) {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(NETemplateCreateEx(flags, ref));
		return ref.getValue();
	}
	
	private static HNObject create(NBuffer buffer, int flags) {
		if (buffer == null) throw new NullPointerException("buffer");

		HNObjectByReference ref = new HNObjectByReference();
		NativeSizeByReference sizeRef = new NativeSizeByReference();
		// The decoded size is written into sizeRef but not used, so an NBuffer is never advanced
		// the way a ByteBuffer is.
		NResult.check(NETemplateCreateFromMemoryN(buffer.getHandle(), flags, sizeRef, ref));
		return ref.getValue();
	}

	private static HNObject create(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");

		HNObjectByReference extractedObject = new HNObjectByReference();
		NativeSizeByReference size = new NativeSizeByReference();
		// The finally block moves the buffer position forward by the size the native decoder
		// reported, and it runs even when the check throws. With position 10 and 40 bytes decoded,
		// the position becomes 50, so consecutive templates can be decoded from one buffer. The
		// cast to Buffer binds the call to Buffer.position(int), which exists on every Java
		// release.
		try {
			// Only the bytes between position and limit are offered to the decoder, and the
			// options are always 0 on this path.
			NResult.check(NETemplateCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, size, extractedObject));
			return extractedObject.getValue();
		} finally {
			// Advance past the bytes consumed by the native decoder
			((Buffer) buffer).position(buffer.position() + size.getValue().intValue());
		}
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * Creates a new instance of the {@link NETemplate} with the default parameters.
	 */
	public NETemplate() {
		this(0);
	}

	/**
	 * Creates a new instance of the {@link NETemplate} with the specified capacity.
	 * 
	 * @param recordCapacity Template records capacity.
	 */
	public NETemplate(int recordCapacity) {
		this(create(0), true);
		NResult.check(NETemplateSetRecordCapacity(getHandle(), recordCapacity));
	}

	/**
	 * Creates a new instance of the {@link NETemplate} with the specified buffer.
	 * 
	 * @param buffer May be any buffer that contains NETemplate.
	 */
	public NETemplate(NBuffer buffer) {
		this(create(buffer, 0), true);
	}
	
	/**
	 * Creates a new instance of the {@link NETemplate} with the specified buffer.
	 * 
	 * @param buffer Buffer to be created from.
	 * @param templateSizeFlags Flags to use providing the specified buffer is a generic NBuffer.
	 */
	public NETemplate(NBuffer buffer, int templateSizeFlags) {
		// templateSizeFlags is forwarded as the options argument of the native decode, while the
		// single-argument NBuffer constructor passes 0.
		this(create(buffer, templateSizeFlags), true);
	}

	/**
	 * Creates a new instance of the {@link NETemplate} with the specified buffer.
	 * 
	 * @param buffer May be any buffer that contains NETemplate.
	 */
	public NETemplate(ByteBuffer buffer) {
		this(create(buffer), true);
	}

	/**
	 * Wraps the specified handle.
	 * 
	 * @param handle Handle to a {@link NETemplate} object.
	 * @param claimHandle Specifies if the wrapper owns the handle, releasing it on dispose.
	 */
	private NETemplate(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
	
	// ===========================================================
	// Internal Functions
	// ===========================================================

	/**
	 * Returns {@link NType} of this class.
	 * 
	 * @return {@link NType} of this class.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference handleReference = new HNObjectByReference();
		NResult.check(NETemplateTypeOf(handleReference));
		HNObject handle = handleReference.getValue();
		// The handle is set to null once the wrapper owns it, so the finally block releases it
		// only when wrapping throws. Reordering these lines would either leak the reference or
		// release it twice.
		try {
			NType type = fromHandle(handle, true, true, NType.class);
			handle = null;
			return type;
		} finally {
			unref(handle);
		}
	}

	// ============================================================
	// Public properties
	// ============================================================

	/**
	 * Gets the collection of records {@link NERecord} that represent this {@link NETemplate}.
	 * 
	 * @return List with records representing this NETemplate.
	 */
	public RecordCollection getRecords() {
		return records;
	}

	/**
	 * Collection of {@link NERecord} objects that can be individually accessed by index.
	 */
	public static final class RecordCollection extends NObjectCollection<NERecord> {

		RecordCollection(NETemplate template) {
			super(NERecord.class, template);
		}

		/**
		 * Operations with no native counterpart throw UnsupportedOperationException. These are the
		 * change-notification hooks, both bulk reads, range removal and removal by item. Records
		 * can still be removed one index at a time.
		 */
		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			// An indexed add inserts the record and shifts later records, whereas setNative
			// replaces the record at that index.
			return NETemplateInsertRecord(handle, index, item);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference indexReference) {
			// Appends the record, and the native side writes back the index it was placed at.
			return NETemplateAddRecordEx(handle, item, indexReference);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NETemplateClearRecords(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NERecord> items, int itemsCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference itemsReference, IntByReference itemsCountReference) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference capacityReference) {
			return NETemplateGetRecordCapacity(handle, capacityReference);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference itemReference) {
			return NETemplateGetRecordEx(handle, index, itemReference);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback callback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NETemplateRemoveRecordAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference indexReference) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return NETemplateSetRecordCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject item) {
			return NETemplateSetRecord(handle, index, item);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference sizeReference) {
			// Size is the record count, which is separate from the capacity reported by
			// getCapacityNative.
			return NETemplateGetRecordCount(handle, sizeReference);
		}

	}

	// ============================================================
	// Public static functions
	// ============================================================

	public static int getSize(ByteBuffer buffer) {
		// Reads the remaining bytes without moving the position, so the same buffer can then be
		// passed to a constructor. Sizes above Integer.MAX_VALUE do not fit in the returned int.
		if (buffer == null) throw new NullPointerException("buffer");
		NativeSizeByReference sizeReference = new NativeSizeByReference();
		NResult.check(NETemplateGetSizeMem(buffer, new NativeSize(buffer.remaining()), sizeReference));
		return sizeReference.getValue().intValue();
	}

	/**
	 * Calculates buffer size needed for buffer to contain entire NETemplate.
	 * 
	 * @param buffer Buffer with NETemplate.
	 * 
	 * @return Number of bytes needed for entire NETemplate.
	 */
	public static int getSize(NBuffer buffer) {
		// An NBuffer is passed by handle, so no position-to-limit range is applied here.
		if (buffer == null) throw new NullPointerException("buffer");
		
		NativeSizeByReference sizeReference = new NativeSizeByReference();
		NResult.check(NETemplateGetSizeMemN(buffer.getHandle(), sizeReference));
		return sizeReference.getValue().intValue();
	}

	/**
	 * Like getSize, this reads only the remaining bytes and leaves the position in place.
	 */
	public static int getRecordCount(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		IntByReference countReference = new IntByReference();
		NResult.check(NETemplateGetRecordCountMem(buffer, new NativeSize(buffer.remaining()), countReference));
		return countReference.getValue();
	}

	/**
	 * Returns number of records this template contains.
	 * 
	 * @param buffer Buffer with template.
	 * 
	 * @return Number of records.
	 */
	public static int getRecordCount(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		IntByReference countReference = new IntByReference();
		NResult.check(NETemplateGetRecordCountMemN(buffer.getHandle(), countReference));
		return countReference.getValue();
	}
	
}
