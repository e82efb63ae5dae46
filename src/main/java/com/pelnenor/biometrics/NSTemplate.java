/*
 * Wraps a native template object that holds a list of NSRecord items, and offers static helpers
 * that validate, size and count templates straight from serialized bytes in an NBuffer or
 * ByteBuffer. Every operation forwards to a native function bound in the static initializer and
 * hands its status code to NResult.check. Instances are built from a fresh native handle, from
 * serialized memory, or by the type-map factory for handles that already exist. Each instance gets
 * one RecordCollection that routes list operations to the record functions of the same handle.
 */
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

import java.nio.ByteBuffer;

public final class NSTemplate extends NObject implements Cloneable {

	// ===========================================================
	// Public static fields
	// ===========================================================

	public static final int MAX_RECORD_COUNT = 0xFF;
	/**
	 * 0x100 is 256, the first bit above the 0xFF range of MAX_RECORD_COUNT, so the two values
	 * share no bits.
	 */
	public static final int PROCESS_FIRST_RECORD_ONLY = 0x100;

	// ===========================================================
	// Native methods
	// ===========================================================

	static {
		// Binds the private static native methods of this class to the functions of the biometrics
		// library by JNA direct mapping; the class initializer runs this before any of them can be
		// called.
		Native.register(NSTemplate.class, NBiometrics.NATIVE_LIBRARY);
		// Registers the type with NTypeMap: the first callback fetches the native type handle, the
		// second wraps an existing handle without taking ownership, and NTemplate and NSRecord are
		// passed as further arguments.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference type) {
				return NSTemplateTypeOf(type);
			}
		}, NSTemplate.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				return new NSTemplate(handle, false);
			}
		}, NTemplate.class, NSRecord.class);
	}

	private static native int NSTemplateAddRecordEx(HNObject hTemplate, HNObject record, IntByReference index);

	private static native int NSTemplateCalculateSize(int recordsCount, NativeSizeArray sizes, NativeSizeByReference size);

	private static native int NSTemplateCheck(ByteBuffer buffer, NativeSize size);

	private static native int NSTemplateCheckN(HNObject hBuffer);

	private static native int NSTemplateClearRecords(HNObject hTemplate);

	private static native int NSTemplateCreateEx(int capacity, HNObjectByReference template);

	private static native int NSTemplateCreateFromMemory(ByteBuffer buffer, NativeSize bufferSize, int options, NativeSizeByReference templateSize, HNObjectByReference hTemplate);

	private static native int NSTemplateCreateFromMemoryN(HNObject hBuffer, int options, NativeSizeByReference templateSize, HNObjectByReference hTemplate);

	private static native int NSTemplateGetRecordCapacity(HNObject hTemplate, IntByReference capacity);

	private static native int NSTemplateGetRecordCount(HNObject hTemplate, IntByReference count);

	private static native int NSTemplateGetRecordCountMem(ByteBuffer buffer, NativeSize bufferSize, IntByReference count);

	private static native int NSTemplateGetRecordCountMemN(HNObject hBuffer, IntByReference count);

	private static native int NSTemplateGetRecordEx(HNObject hTemplate, int index, HNObjectByReference record);

	private static native int NSTemplateGetSizeMem(ByteBuffer buffer, NativeSize bufferSize, NativeSizeByReference size);

	private static native int NSTemplateGetSizeMemN(HNObject hBuffer, NativeSizeByReference size);

	private static native int NSTemplateInsertRecord(HNObject hTemplate, int index, HNObject record);

	private static native int NSTemplateRemoveRecordAt(HNObject hTemplate, int index);

	private static native int NSTemplateSetRecord(HNObject hTemplate, int index, HNObject record);

	private static native int NSTemplateSetRecordCapacity(HNObject hTemplate, int capacity);

	private static native int NSTemplateTypeOf(HNObjectByReference type);

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static int calculateSize(int[] recordSizes) {
		NativeSizeByReference size = new NativeSizeByReference();
		// Converts the record sizes into a native array, which the finally block disposes whether
		// or not the native call succeeds.
		NativeSizeArray sizes = new NativeSizeArray(recordSizes, true);
		try {
			// The record count passed is the native array's length, so an empty input asks for the
			// size of a template with zero records.
			NResult.check(NSTemplateCalculateSize(sizes.length(), sizes, size));
			// The native size value is narrowed to int for the caller.
			return size.getValue().intValue();
		} finally {
			sizes.dispose();
		}
	}

	public static void check(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		// Validates serialized template bytes held in an NBuffer; only the status code is checked
		// and nothing is returned.
		NResult.check(NSTemplateCheckN(buffer.getHandle()));
	}

	public static void check(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		// Only the bytes between position and limit are checked, and this method does not move the
		// buffer's position, unlike the ByteBuffer constructor.
		NResult.check(NSTemplateCheck(buffer, new NativeSize(buffer.remaining())));
	}

	private static HNObject create(int capacity) {
		HNObjectByReference hTemplate = new HNObjectByReference();
		// capacity presets room for records in the new native template; the default constructor
		// passes 0.
		NResult.check(NSTemplateCreateEx(capacity, hTemplate));
		return hTemplate.getValue();
	}

	private static HNObject create(NBuffer buffer, int offset) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference hTemplate = new HNObjectByReference();
		NativeSizeByReference templateSize = new NativeSizeByReference();
		NResult.check(NSTemplateCreateFromMemoryN(buffer.getHandle(), offset, templateSize, hTemplate));
		return hTemplate.getValue();
	}

	private static HNObject create(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference hTemplate = new HNObjectByReference();
		NativeSizeByReference templateSize = new NativeSizeByReference();
		try {
			// Reads one template from the bytes between position and limit with options 0; the
			// native side reports how many bytes it consumed into templateSize.
			NResult.check(NSTemplateCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, templateSize, hTemplate));
			return hTemplate.getValue();
		} finally {
			// Advancing the position by the consumed size lets the next template in the same
			// buffer be read next: a buffer at position 10 holding a 300-byte template ends at
			// position 310. This runs in finally, so it also runs when creation fails.
			buffer.position(buffer.position() + templateSize.getValue().intValue());
		}
	}

	public static int getRecordCount(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		IntByReference count = new IntByReference();
		// Counts records directly in serialized memory without building a template object.
		NResult.check(NSTemplateGetRecordCountMemN(buffer.getHandle(), count));
		return count.getValue();
	}

	public static int getRecordCount(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		IntByReference count = new IntByReference();
		// As with check, only the remaining bytes are passed and the position stays unchanged.
		NResult.check(NSTemplateGetRecordCountMem(buffer, new NativeSize(buffer.remaining()), count));
		return count.getValue();
	}

	public static int getSize(NBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		NativeSizeByReference size = new NativeSizeByReference();
		// Reports the serialized size of the template found in the buffer, narrowed to int.
		NResult.check(NSTemplateGetSizeMemN(buffer.getHandle(), size));
		return size.getValue().intValue();
	}

	public static int getSize(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		NativeSizeByReference size = new NativeSizeByReference();
		// Lets a caller learn how many bytes one template takes before reading it, without moving
		// the position.
		NResult.check(NSTemplateGetSizeMem(buffer, new NativeSize(buffer.remaining()), size));
		return size.getValue().intValue();
	}

	public static NType nativeTypeOf() {
		HNObjectByReference type = new HNObjectByReference();
		NResult.check(NSTemplateTypeOf(type));
		HNObject value = type.getValue();
		try {
			// Wraps the native type handle as an NType; if this throws, value is still set and the
			// finally block releases it.
			NType result = NObject.fromHandle(value, true, true, NType.class);
			// ownership passed to the result; only release the handle on failure
			value = null;
			return result;
		} finally {
			NObject.unref(value);
		}
	}

	// ===========================================================
	// Public classes
	// ===========================================================

	public static final class RecordCollection extends NObjectCollection<NSRecord> {

		/**
		 * The NSTemplate constructor builds one per template. The hooks below map the base
		 * collection's operations onto the native record functions, and those with no native
		 * counterpart throw UnsupportedOperationException.
		 */
		RecordCollection(NSTemplate template) {
			super(NSRecord.class, template);
		}

		@Override
		protected int addNative(HNObject handle, int index, HNObject item) {
			// Uses the native insert function, so an indexed add places the record at that
			// position; the unindexed add below writes the resulting index into its out parameter.
			return NSTemplate.NSTemplateInsertRecord(handle, index, item);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			return NSTemplate.NSTemplateAddRecordEx(handle, item, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NSTemplate.NSTemplateClearRecords(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NSRecord> items, int count) {
			// Bulk reads, range removal, removal by item and change listeners all throw here, so
			// callers must use the single-record operations instead.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference count) {
			return NSTemplate.NSTemplateGetRecordCapacity(handle, count);
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference value) {
			return NSTemplate.NSTemplateGetRecordEx(handle, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NSTemplate.NSTemplateRemoveRecordAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeWithOutIndexNative(HNObject handle, HNObject item, IntByReference index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int capacity) {
			return NSTemplate.NSTemplateSetRecordCapacity(handle, capacity);
		}

		@Override
		protected int setNative(HNObject handle, int index, HNObject value) {
			return NSTemplate.NSTemplateSetRecord(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference size) {
			// The collection's size is the template's record count.
			return NSTemplate.NSTemplateGetRecordCount(handle, size);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback listener) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback listener) {
			throw new UnsupportedOperationException();
		}
	}

	// ===========================================================
	// Private fields
	// ===========================================================

	private RecordCollection records;

	// ===========================================================
	// Constructors
	// ===========================================================

	public NSTemplate() {
		// A template with zero preset capacity.
		this(0);
	}

	public NSTemplate(int capacity) {
		this(create(capacity), true);
	}

	public NSTemplate(NBuffer buffer) {
		// Reads from the start of the buffer.
		this(create(buffer, 0), true);
	}

	public NSTemplate(NBuffer buffer, int offset) {
		this(create(buffer, offset), true);
	}

	/**
	 * takeOwnership is true for handles created by the public constructors and false for those
	 * wrapped by the type-map factory.
	 */
	private NSTemplate(HNObject handle, boolean takeOwnership) {
		super(handle, takeOwnership);
		// The collection is created here so every instance, however built, has one.
		records = new RecordCollection(this);
	}

	public NSTemplate(ByteBuffer buffer) {
		// Advances the ByteBuffer's position past the consumed template; see create(ByteBuffer).
		this(create(buffer), true);
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public RecordCollection getRecords() {
		// Returns the same collection on each call, and changes through it are forwarded to the
		// native template.
		return records;
	}

}
