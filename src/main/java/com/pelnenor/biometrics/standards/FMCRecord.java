/*
 * Wraps one native minutiae record behind a handle and forwards every read, write and conversion
 * to functions in the native biometrics library. Static create overloads build the handle in one
 * of four ways: empty, from an NFRecord, from another FMCRecord, or by parsing a ByteBuffer or
 * NBuffer. Each overload checks the native status with NResult.check before the handle reaches the
 * private constructor. Cores, deltas, minutiae and the per-minutia four- and eight-neighbor lists
 * are exposed as collection objects whose hooks call the matching native functions; unsupported
 * hooks throw UnsupportedOperationException. The static initializer must bind the native methods
 * before any of them is called.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.NFRecord;
import com.pelnenor.biometrics.standards.jna.BDIFFPMinutiaNeighborData;
import com.pelnenor.biometrics.standards.jna.FMRCoreData;
import com.pelnenor.biometrics.standards.jna.FMRDeltaData;
import com.pelnenor.biometrics.standards.jna.FMRMinutiaData;
import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructureArray;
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
import com.pelnenor.smartcards.BERTLV;
import com.pelnenor.util.NStructureArrayCollection;
import com.pelnenor.util.NStructureCollection;
import com.pelnenor.util.NVersion;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Besides the native handle kept by NObject, the only per-instance state is the five collection
 * views. All other getters and setters read or write the native record on every call, with no
 * Java-side cache.
 */
public class FMCRecord extends NObject implements Cloneable {

	// ==========================================
	// Nested collections
	// ==========================================

	public static final class CoreCollection extends NStructureCollection<FMRCore, FMRCoreData> {

		/**
		 * Adapts NStructureCollection to the record's core list by routing each hook to an
		 * FMCRecord*Core native function on the owner's handle. Hooks the native API lacks throw
		 * UnsupportedOperationException instead of returning a status code.
		 */
		protected CoreCollection(FMCRecord owner) {
			super(FMRCore.class, FMRCoreData.class, owner);
		}

		/**
		 * Change notifications are not available for cores, so any attempt to subscribe fails
		 * immediately.
		 */
		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback changedCallback) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Inserts at a given position; the native side shifts later cores.
		 */
		@Override
		protected int addNative(HNObject handle, int index, FMRCoreData item) {
			return FMCRecordInsertCore(handle, index, item);
		}

		/**
		 * The index-less add is unsupported here; appending goes through addWithOutIndexNative,
		 * which also reports where the item landed.
		 */
		@Override
		protected int addNative(HNObject handle, FMRCoreData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, FMRCoreData item, IntByReference index) {
			// The native append writes the new item's position into index.
			return FMCRecordAddCore(handle, item, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return FMCRecordClearCores(handle);
		}

		/**
		 * Copying into a caller-supplied array is not offered; supportsGetAll returns false and
		 * bulk reads use getAllOutNative.
		 */
		@Override
		protected int getAllNative(HNObject handle, NStructureArray<FMRCore, FMRCoreData> array, int originalIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			// The native side returns a pointer to its core array in items and the element count
			// in count.
			return FMCRecordGetCores(handle, items, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference value) {
			// Capacity is the native storage reserved for cores, which can exceed the current
			// count.
			return FMCRecordGetCoreCapacity(handle, value);
		}

		@Override
		protected int getNative(HNObject handle, int index, FMRCoreData value) {
			// Fills the caller's FMRCoreData in place rather than returning a new structure.
			return FMCRecordGetCore(handle, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			// No object-to-collection transform is provided for this collection.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback changedCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removes one core by position; there is no range removal.
			return FMCRecordRemoveCoreAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return FMCRecordSetCoreCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, FMRCoreData value) {
			// Overwrites the core at index without changing the count.
			return FMCRecordSetCore(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference result) {
			// The count comes from the native record on each call, so it reflects changes made
			// through any path.
			return FMCRecordGetCoreCount(handle, result);
		}

		@Override
		protected boolean supportsAddWithOutIndex() {
			// These three flags match the hooks implemented above: append with index output and
			// pointer-based bulk read are supported, array copy is not.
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

	public static final class DeltaCollection extends NStructureCollection<FMRDelta, FMRDeltaData> {

		/**
		 * Same hook layout as CoreCollection, routed to the FMCRecord*Delta native functions.
		 */
		protected DeltaCollection(FMCRecord owner) {
			super(FMRDelta.class, FMRDeltaData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback changedCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, FMRDeltaData item) {
			return FMCRecordInsertDelta(handle, index, item);
		}

		@Override
		protected int addNative(HNObject handle, FMRDeltaData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, FMRDeltaData item, IntByReference index) {
			// Appends a delta and reports its new position through index.
			return FMCRecordAddDelta(handle, item, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return FMCRecordClearDeltas(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<FMRDelta, FMRDeltaData> array, int originalIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			// Bulk read returns the native delta array pointer and count together.
			return FMCRecordGetDeltas(handle, items, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference value) {
			return FMCRecordGetDeltaCapacity(handle, value);
		}

		@Override
		protected int getNative(HNObject handle, int index, FMRDeltaData value) {
			return FMCRecordGetDelta(handle, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback changedCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removes one delta by position; later deltas shift down.
			return FMCRecordRemoveDeltaAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return FMCRecordSetDeltaCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, FMRDeltaData value) {
			return FMCRecordSetDelta(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference result) {
			// Delta count is queried from the native record every time.
			return FMCRecordGetDeltaCount(handle, result);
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

	public static final class MinutiaCollection extends NStructureCollection<FMRMinutia, FMRMinutiaData> {

		/**
		 * Same hook layout as the core and delta collections, routed to the FMCRecord*Minutia
		 * native functions. This collection also acts as the parent of both neighbor collections.
		 */
		protected MinutiaCollection(FMCRecord owner) {
			super(FMRMinutia.class, FMRMinutiaData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback changedCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, FMRMinutiaData item) {
			return FMCRecordInsertMinutia(handle, index, item);
		}

		@Override
		protected int addNative(HNObject handle, FMRMinutiaData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, FMRMinutiaData item, IntByReference index) {
			// Appends a minutia and writes its index; the neighbor collections address entries by
			// this same index.
			return FMCRecordAddMinutia(handle, item, index);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return FMCRecordClearMinutiae(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<FMRMinutia, FMRMinutiaData> array, int originalIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference items, IntByReference count) {
			// Bulk read of all minutiae as a native pointer plus count.
			return FMCRecordGetMinutiae(handle, items, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference value) {
			return FMCRecordGetMinutiaCapacity(handle, value);
		}

		@Override
		protected int getNative(HNObject handle, int index, FMRMinutiaData value) {
			return FMCRecordGetMinutia(handle, index, value);
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject handle, HNCallback changedCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			// Removing a minutia shifts the indices of later minutiae, which are also the parent
			// indices used by the neighbor collections.
			return FMCRecordRemoveMinutiaAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return FMCRecordSetMinutiaCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, FMRMinutiaData value) {
			// Replaces the minutia at index in place.
			return FMCRecordSetMinutia(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference result) {
			// Minutia count from the native record; it also bounds the valid parent indices for
			// the neighbor collections.
			return FMCRecordGetMinutiaCount(handle, result);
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

	public static final class MinutiaEightNeighborsCollection extends NStructureArrayCollection<BDIFFPMinutiaNeighbor, BDIFFPMinutiaNeighborData, FMRMinutia> {

		/**
		 * Exposes, for each minutia, a fixed array of eight neighbor entries addressed by (minutia
		 * index, neighbor index). Only get, bulk get and set reach native code; the shape cannot
		 * be changed, so add, clear, remove and capacity hooks all throw.
		 */
		protected MinutiaEightNeighborsCollection(FMCRecord owner, MinutiaCollection parent) {
			super(BDIFFPMinutiaNeighbor.class, BDIFFPMinutiaNeighborData.class, owner, parent);
		}

		@Override
		protected int addNative(HNObject handle, int parentIndex, int index, BDIFFPMinutiaNeighborData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int parentIndex, BDIFFPMinutiaNeighborData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, int parentIndex, BDIFFPMinutiaNeighborData item, IntByReference result) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle, int parentIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, int parentIndex, NStructureArray<BDIFFPMinutiaNeighbor, BDIFFPMinutiaNeighborData> array, int originalIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, int parentIndex, PointerByReference items, IntByReference count) {
			// parentIndex selects the minutia; the native side returns that minutia's neighbor
			// array pointer and its length.
			return FMCRecordGetMinutiaEightNeighbors(handle, parentIndex, items, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, int parentIndex, IntByReference value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int parentIndex, int index, BDIFFPMinutiaNeighborData value) {
			// Reads one neighbor slot of one minutia into the caller's structure.
			return FMCRecordGetMinutiaEightNeighbor(handle, parentIndex, index, value);
		}

		@Override
		protected int removeNative(HNObject handle, int parentIndex, int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeRangeNative(HNObject handle, int parentIndex, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int parentIndex, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int parentIndex, int index, BDIFFPMinutiaNeighborData value) {
			// Overwrites one of the eight slots; the slot count stays eight.
			return FMCRecordSetMinutiaEightNeighbor(handle, parentIndex, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, int parentIndex, IntByReference result) {
			// The size is the constant 8 for every minutia, and no native call is made, so
			// parentIndex is not checked here. 0 is returned as the status code.
			result.setValue(8);
			return 0;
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

	public static final class MinutiaFourNeighborsCollection extends NStructureArrayCollection<BDIFFPMinutiaNeighbor, BDIFFPMinutiaNeighborData, FMRMinutia> {

		/**
		 * The four-neighbor counterpart of MinutiaEightNeighborsCollection, with the same parent
		 * addressing and the same restriction to get, bulk get and set.
		 */
		protected MinutiaFourNeighborsCollection(FMCRecord owner, MinutiaCollection parent) {
			super(BDIFFPMinutiaNeighbor.class, BDIFFPMinutiaNeighborData.class, owner, parent);
		}

		@Override
		protected int addNative(HNObject handle, int parentIndex, int index, BDIFFPMinutiaNeighborData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int parentIndex, BDIFFPMinutiaNeighborData item) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, int parentIndex, BDIFFPMinutiaNeighborData item, IntByReference result) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle, int parentIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllNative(HNObject handle, int parentIndex, NStructureArray<BDIFFPMinutiaNeighbor, BDIFFPMinutiaNeighborData> array, int originalIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, int parentIndex, PointerByReference items, IntByReference count) {
			// Returns the four-entry neighbor array of the minutia at parentIndex.
			return FMCRecordGetMinutiaFourNeighbors(handle, parentIndex, items, count);
		}

		@Override
		protected int getCapacityNative(HNObject handle, int parentIndex, IntByReference value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getNative(HNObject handle, int parentIndex, int index, BDIFFPMinutiaNeighborData value) {
			// Reads one of the four neighbor slots of a minutia.
			return FMCRecordGetMinutiaFourNeighbor(handle, parentIndex, index, value);
		}

		@Override
		protected int removeNative(HNObject handle, int parentIndex, int index) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeRangeNative(HNObject handle, int parentIndex, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int parentIndex, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int parentIndex, int index, BDIFFPMinutiaNeighborData value) {
			// Replaces a neighbor slot; the number of slots cannot change.
			return FMCRecordSetMinutiaFourNeighbor(handle, parentIndex, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, int parentIndex, IntByReference result) {
			// Always reports 4 without touching native code, for any parentIndex.
			result.setValue(4);
			return 0;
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
	 * The four DEFAULT_* constants are final but get their values in the static block below: max
	 * enroll 60, max verify 60, min enroll 16, min verify 12.
	 */
	public static final int DEFAULT_MAX_ENROLL_MC;

	public static final int DEFAULT_MAX_VERIFY_MC;

	/**
	 * Each minimum is below the matching maximum: enroll 16 to 60, verify 12 to 60.
	 */
	public static final int DEFAULT_MIN_ENROLL_MC;

	public static final int DEFAULT_MIN_VERIFY_MC;

	/**
	 * Don't include any extended data when serializing to buffer
	 */
	public static final int FLAG_SKIP_ALL_EXTENDED_DATA = 0x00003F00;

	/**
	 * Don't include cores when serializing to buffer
	 */
	public static final int FLAG_SKIP_CORES = 0x00000400;

	/**
	 * Don't include delta data when serializing to buffer
	 */
	public static final int FLAG_SKIP_DELTAS = 0x00000800;

	/**
	 * Do not include 8-neighbors count when serializing to buffer
	 */
	public static final int FLAG_SKIP_EIGHT_NEIGHBORS_RIDGE_COUNTS = 0x00000200;

	/**
	 * Do not include 4-neighbors count when serializing to buffer
	 */
	public static final int FLAG_SKIP_FOUR_NEIGHBORS_RIDGE_COUNTS = 0x00000100;

	/**
	 * Do not include impression data when serializing to buffer
	 */
	public static final int FLAG_SKIP_IMPRESSION_TYPE = 0x00001000;

	/**
	 * Do not include ridge counts when serializing to buffer
	 */
	public static final int FLAG_SKIP_RIDGE_COUNTS = FLAG_SKIP_FOUR_NEIGHBORS_RIDGE_COUNTS
			| FLAG_SKIP_EIGHT_NEIGHBORS_RIDGE_COUNTS;

	/**
	 * Don't include singular points when serializing to buffer
	 */
	public static final int FLAG_SKIP_SINGULAR_POINTS = FLAG_SKIP_CORES | FLAG_SKIP_DELTAS;

	/**
	 * Do not include standard extended data when serializing to buffer.
	 * Includes core and delta data.
	 */
	public static final int FLAG_SKIP_STANDARD_EXTENDED_DATA = 0x00001F00;

	/**
	 * Do not include vendor data when serializing to buffer
	 */
	public static final int FLAG_SKIP_VENDOR_DATA = 0x00002000;

	/**
	 * The single skip bits run from 0x100 to 0x2000. FLAG_SKIP_ALL_EXTENDED_DATA, 0x3F00, is all
	 * six bits. FLAG_SKIP_STANDARD_EXTENDED_DATA, 0x1F00, is all of them except vendor data,
	 * 0x2000. Ridge counts are 0x100|0x200 = 0x300 and singular points are 0x400|0x800 = 0xC00.
	 * This bit and 0x04000000 lie outside that range, so they OR with skip flags, for example
	 * 0x02000000 | 0x400 = 0x02000400.
	 */
	public static final int FLAG_USE_BIOMETRIC_DATA_TEMPLATE = 0x02000000;

	public static final int FLAG_USE_STANDARD_BIOMETRIC_DATA_OBJECTS = 0x04000000;

	/**
	 * {@link NVersion} version 2.0.
	 */
	public static final NVersion VERSION_ISO_20;

	/**
	 * {@link NVersion} version 3.0.
	 */
	public static final NVersion VERSION_ISO_30;

	/**
	 * Refers to the same NVersion instance as VERSION_ISO_30, not a separate object.
	 */
	public static final NVersion VERSION_ISO_CURRENT;

	static {
		// Binds every private static native method in this class, by name, to the biometrics
		// native library. It runs first in the initializer because the type-map callback and any
		// create call invoke these methods.
		Native.register(FMCRecord.class, NBiometrics.NATIVE_LIBRARY);
		// Registers how native handles of this record type become Java objects. The wrapper is
		// built with claimHandle false, unlike the public constructors, which pass true. The
		// trailing classes are registered together with this type.
		NTypeMap.add(new NCore.NativeTypeOf() {
			// Lets the type map obtain the native type descriptor for this record type.
			public int typeOf(HNObjectByReference type) {
				return FMCRecordTypeOf(type);
			}
		}, FMCRecord.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject handle) {
				return new FMCRecord(handle, false);
			}
		}, BDIFTypes.class, FMRMinutia.class, FMRCore.class, FMRDelta.class, NFRecord.class);

		// Assigned here because the blank final statics declared above must receive their values
		// exactly once during class initialization.
		DEFAULT_MAX_ENROLL_MC = 60;
		DEFAULT_MAX_VERIFY_MC = 60;
		DEFAULT_MIN_ENROLL_MC = 16;
		DEFAULT_MIN_VERIFY_MC = 12;
		// Versions are stored as NVersion objects; getValue converts them to the short that the
		// native create functions take.
		VERSION_ISO_20 = new NVersion(2, 0);
		VERSION_ISO_30 = new NVersion(3, 0);
		VERSION_ISO_CURRENT = VERSION_ISO_30;
	}

	// ==========================================
	// Private fields
	// ==========================================

	private CoreCollection cores = new CoreCollection(this);

	/**
	 * Each collection is built with this record as owner, so its hooks operate on this instance's
	 * handle.
	 */
	private DeltaCollection deltas = new DeltaCollection(this);

	/**
	 * Must stay declared before the two neighbor fields. Field initializers run in textual order,
	 * and moving this field lower would hand them a null parent.
	 */
	private MinutiaCollection minutiae = new MinutiaCollection(this);

	/**
	 * The neighbor collections use the minutiae collection as parent; their parentIndex is a
	 * minutia index.
	 */
	private MinutiaEightNeighborsCollection minutiaeEightNeighbors = new MinutiaEightNeighborsCollection(this, minutiae);

	private MinutiaFourNeighborsCollection minutiaeFourNeighbors = new MinutiaFourNeighborsCollection(this, minutiae);

	// ==========================================
	// Constructors
	// ==========================================

	public FMCRecord(NFRecord nfRecord, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, EnumSet<FMCRMinutiaOrder> minutiaOrder) {
		// Converts an NFRecord; the overloads without flags pass 0. Every public constructor
		// passes claimHandle true for the handle it just created.
		this(create(nfRecord, standard, version, minutiaFormat, minutiaOrder, 0), true);
	}

	public FMCRecord(NFRecord nfRecord, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, EnumSet<FMCRMinutiaOrder> minutiaOrder, int flags) {
		this(create(nfRecord, standard, version, minutiaFormat, minutiaOrder, flags), true);
	}

	/**
	 * Creates an empty record with the given standard, version and minutia format.
	 */
	public FMCRecord(BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat) {
		this(create(standard, version, minutiaFormat, 0), true);
	}

	public FMCRecord(BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, int flags) {
		this(create(standard, version, minutiaFormat, flags), true);
	}

	/**
	 * Builds a new native record from an existing one, possibly with a different standard, version
	 * or format; the source is not modified here.
	 */
	public FMCRecord(FMCRecord source, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat) {
		this(create(source, standard, version, minutiaFormat, 0), true);
	}

	public FMCRecord(FMCRecord source, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, int flags) {
		this(create(source, standard, version, minutiaFormat, flags), true);
	}

	// Without a buffer an empty record is created
	public FMCRecord(NBuffer buffer, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat) {
		// A null NBuffer selects the empty-record path instead of reaching the parsing create,
		// which would throw NullPointerException for null.
		this(buffer == null ? FMCRecord.create(standard, version, minutiaFormat, 0)
				: FMCRecord.create(buffer, standard, version, minutiaFormat, 0), true);
	}

	// Without a buffer an empty record is created
	public FMCRecord(NBuffer buffer, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, int flags) {
		this(buffer == null ? FMCRecord.create(standard, version, minutiaFormat, flags)
				: FMCRecord.create(buffer, standard, version, minutiaFormat, flags), true);
	}

	/**
	 * Shared by all public constructors and by the type map's FromHandle callback, which wraps
	 * existing handles with claimHandle false.
	 */
	private FMCRecord(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Parses from the ByteBuffer's remaining bytes and advances its position past the consumed
	 * record. A null buffer throws NullPointerException.
	 */
	public FMCRecord(ByteBuffer buffer, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat) {
		this(create(buffer, standard, version, minutiaFormat, 0), true);
	}

	public FMCRecord(ByteBuffer buffer, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, int flags) {
		this(create(buffer, standard, version, minutiaFormat, flags), true);
	}

	// ==========================================
	// Static methods
	// ==========================================

	private static native int FMCRecordAddCore(HNObject handle, FMRCoreData core, IntByReference index);

	private static native int FMCRecordAddDelta(HNObject handle, FMRDeltaData delta, IntByReference index);

	private static native int FMCRecordAddMinutia(HNObject handle, FMRMinutiaData minutia, IntByReference index);

	private static native int FMCRecordClearCores(HNObject handle);

	private static native int FMCRecordClearDeltas(HNObject handle);

	private static native int FMCRecordClearMinutiae(HNObject handle);

	/**
	 * Every native function here returns an int status that callers pass to NResult.check, and
	 * delivers its real output through by-reference arguments.
	 */
	private static native int FMCRecordCreate(int standard, short version, int minutiaFormat, int flags, HNObjectByReference handle);

	private static native int FMCRecordCreateFromFMCRecord(HNObject src, int standard, short version, int minutiaFormat, int flags, HNObjectByReference handle);

	/**
	 * size is the number of readable bytes; bytesRead reports how many the parser consumed.
	 */
	private static native int FMCRecordCreateFromMemory(ByteBuffer buffer, NativeSize size, int standard, short version, int minutiaFormat, int flags,
			NativeSizeByReference bytesRead, HNObjectByReference handle);

	private static native int FMCRecordCreateFromMemoryN(HNObject buffer, int standard, short version, int minutiaFormat, int flags, NativeSizeByReference bytesRead,
			HNObjectByReference handle);

	/**
	 * minutiaOrder arrives as a single int built from the EnumSet by NTypes.getValue.
	 */
	private static native int FMCRecordCreateFromNFRecord(HNObject nfRecord, int standard, short version, int minutiaFormat, int minutiaOrder, int flags,
			HNObjectByReference handle);

	private static native int FMCRecordGetCore(HNObject handle, int index, FMRCoreData core);

	private static native int FMCRecordGetCoreCapacity(HNObject handle, IntByReference capacity);

	private static native int FMCRecordGetCoreCount(HNObject handle, IntByReference count);

	private static native int FMCRecordGetCores(HNObject handle, PointerByReference cores, IntByReference count);

	private static native int FMCRecordGetDelta(HNObject handle, int index, FMRDeltaData delta);

	private static native int FMCRecordGetDeltaCapacity(HNObject handle, IntByReference capacity);

	private static native int FMCRecordGetDeltaCount(HNObject handle, IntByReference count);

	private static native int FMCRecordGetDeltas(HNObject handle, PointerByReference deltas, IntByReference count);

	private static native int FMCRecordGetImpressionType(HNObject handle, IntByReference impressionType);

	private static native int FMCRecordGetMinutia(HNObject handle, int index, FMRMinutiaData minutia);

	private static native int FMCRecordGetMinutiaCapacity(HNObject handle, IntByReference capacity);

	private static native int FMCRecordGetMinutiaCount(HNObject handle, IntByReference count);

	private static native int FMCRecordGetMinutiaEightNeighbor(HNObject handle, int minutiaIndex, int neighborIndex, BDIFFPMinutiaNeighborData neighbor);

	/**
	 * Returns the neighbor array of minutia index through neighbors and its length through the
	 * last argument.
	 */
	private static native int FMCRecordGetMinutiaEightNeighbors(HNObject handle, int index, PointerByReference neighbors, IntByReference capacity);

	private static native int FMCRecordGetMinutiaFormat(HNObject handle, IntByReference minutiaFormat);

	private static native int FMCRecordGetMinutiaFourNeighbor(HNObject handle, int minutiaIndex, int neighborIndex, BDIFFPMinutiaNeighborData neighbor);

	private static native int FMCRecordGetMinutiaFourNeighbors(HNObject handle, int index, PointerByReference neighbors, IntByReference capacity);

	private static native int FMCRecordGetMinutiae(HNObject handle, PointerByReference minutiae, IntByReference count);

	private static native int FMCRecordGetMinutiaeBuffer(HNObject handle, HNObjectByReference minutiaeBuffer);

	private static native int FMCRecordGetStandard(HNObject handle, IntByReference standard);

	private static native int FMCRecordGetVendorData(HNObject handle, HNObjectByReference vendorData);

	private static native int FMCRecordGetVersion(HNObject handle, ShortByReference version);

	private static native int FMCRecordInsertCore(HNObject handle, int index, FMRCoreData core);

	private static native int FMCRecordInsertDelta(HNObject handle, int index, FMRDeltaData delta);

	private static native int FMCRecordInsertMinutia(HNObject handle, int index, FMRMinutiaData minutia);

	private static native int FMCRecordRemoveCoreAt(HNObject handle, int index);

	private static native int FMCRecordRemoveDeltaAt(HNObject handle, int index);

	private static native int FMCRecordRemoveMinutiaAt(HNObject handle, int index);

	private static native int FMCRecordSetCore(HNObject handle, int index, FMRCoreData core);

	private static native int FMCRecordSetCoreCapacity(HNObject handle, int value);

	private static native int FMCRecordSetDelta(HNObject handle, int index, FMRDeltaData delta);

	private static native int FMCRecordSetDeltaCapacity(HNObject handle, int count);

	private static native int FMCRecordSetImpressionType(HNObject handle, int impressionType);

	private static native int FMCRecordSetMinutia(HNObject handle, int index, FMRMinutiaData minutia);

	private static native int FMCRecordSetMinutiaCapacity(HNObject handle, int count);

	private static native int FMCRecordSetMinutiaEightNeighbor(HNObject handle, int minutiaIndex, int neighborIndex, BDIFFPMinutiaNeighborData neighbor);

	private static native int FMCRecordSetMinutiaFourNeighbor(HNObject handle, int minutiaIndex, int neighborIndex, BDIFFPMinutiaNeighborData neighbor);

	private static native int FMCRecordSetMinutiaeBuffer(HNObject handle, HNObject minutiaeBuffer);

	private static native int FMCRecordSetVendorData(HNObject handle, HNObject vendorData);

	/**
	 * sortOrder is the order set combined into one int.
	 */
	private static native int FMCRecordSortMinutiae(HNObject handle, int sortOrder);

	private static native int FMCRecordToBerTlv(HNObject handle, int flags, HNObjectByReference berTlv);

	private static native int FMCRecordToNFRecord(HNObject handle, int flags, HNObjectByReference nfRecord);

	private static native int FMCRecordTypeOf(HNObjectByReference type);

	private static native int FMCRecordValidateMinutiaeUniqueness(HNObject handle, BooleanByReference valid);

	private static native int FmcrMinutiaFormatTypeOf(HNObjectByReference type);

	private static HNObject create(NFRecord nfRecord, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, EnumSet<FMCRMinutiaOrder> minutiaOrder,
			int flags) {
		// Fails fast with a named NullPointerException before getHandle would be called on null.
		// Null standard, version, format or order sets throw from their own getValue calls
		// instead.
		if (nfRecord == null) {
			throw new NullPointerException("nfRecord");
		}

		HNObjectByReference handle = new HNObjectByReference();
		// Enum and version arguments are reduced to their native integer codes. NResult.check
		// turns a failing status into an exception, so a handle is returned only after success.
		NResult.check(FMCRecordCreateFromNFRecord(nfRecord.getHandle(), standard.getValue(), version.getValue(), minutiaFormat.getValue(), NTypes.getValue(minutiaOrder),
				flags, handle));
		return handle.getValue();
	}

	private static HNObject create(BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, int flags) {
		// Creates the empty native record; no input data is involved.
		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(FMCRecordCreate(standard.getValue(), version.getValue(), minutiaFormat.getValue(), flags, handle));
		return handle.getValue();
	}

	private static HNObject create(FMCRecord source, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, int flags) {
		// The handle of source is passed to native code, so source must stay open for the duration
		// of this call.
		if (source == null) {
			throw new NullPointerException("srcRecord");
		}

		HNObjectByReference handle = new HNObjectByReference();
		NResult.check(FMCRecordCreateFromFMCRecord(source.getHandle(), standard.getValue(), version.getValue(), minutiaFormat.getValue(), flags, handle));
		return handle.getValue();
	}

	private static HNObject create(NBuffer buffer, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}

		// The bytesRead count is filled in by the native parser but is not returned from here, and
		// the NBuffer itself is not repositioned.
		HNObjectByReference handle = new HNObjectByReference();
		NativeSizeByReference bytesRead = new NativeSizeByReference();
		NResult.check(FMCRecordCreateFromMemoryN(buffer.getHandle(), standard.getValue(), version.getValue(), minutiaFormat.getValue(), flags, bytesRead, handle));
		return handle.getValue();
	}

	private static HNObject create(ByteBuffer buffer, BDIFStandard standard, NVersion version, FMCRMinutiaFormat minutiaFormat, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}

		HNObjectByReference handle = new HNObjectByReference();
		NativeSizeByReference bytesRead = new NativeSizeByReference();
		// The finally block advances the position even when parsing fails, by whatever byte count
		// the native side reported. For example, with position 10 and 50 bytes remaining, a
		// 40-byte record leaves position 50 and 10 unread bytes. The call goes through Buffer so
		// it binds to Buffer.position(int) rather than the covariant ByteBuffer override on newer
		// runtimes.
		try {
			// Only remaining() bytes from the current position are offered to the parser, not the
			// whole backing array.
			NResult.check(FMCRecordCreateFromMemory(buffer, new NativeSize(buffer.remaining()), standard.getValue(), version.getValue(), minutiaFormat.getValue(), flags,
					bytesRead, handle));
			return handle.getValue();
		} finally {
			((Buffer) buffer).position(buffer.position() + bytesRead.getValue().intValue());
		}
	}

	/**
	 * Fetches the native type descriptor for the minutia format enum and wraps it as an NType.
	 */
	public static NType fmcrMinutiaFormatNativeTypeOf() {
		HNObjectByReference tHandle = new HNObjectByReference();
		NResult.check(FmcrMinutiaFormatTypeOf(tHandle));
		HNObject value = tHandle.getValue();
		NType tmp = null;
		// If wrapping throws, the raw handle is released so its reference does not leak, and the
		// error is rethrown. On success the handle stays with the returned wrapper.
		try {
			tmp = fromHandle(value, true, true, NType.class);
		} catch (Throwable th) {
			unref(value);
			throw th;
		}
		unref(null);
		return tmp;
	}

	/**
	 * Same wrap-or-release pattern as fmcrMinutiaFormatNativeTypeOf, but for the record type
	 * itself.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference tHandle = new HNObjectByReference();
		NResult.check(FMCRecordTypeOf(tHandle));
		HNObject value = tHandle.getValue();
		NType tmp = null;
		try {
			tmp = fromHandle(value, true, true, NType.class);
		} catch (Throwable th) {
			unref(value);
			throw th;
		}
		unref(null);
		return tmp;
	}

	// ==========================================
	// Public methods
	// ==========================================

	public CoreCollection getCores() {
		// Returns the same collection object on every call; its contents always come from the
		// native record.
		return cores;
	}

	public DeltaCollection getDeltas() {
		return deltas;
	}

	public BDIFFPImpressionType getImpressionType() {
		IntByReference impressionType = new IntByReference();
		// The native integer code is mapped back through BDIFFPImpressionType.get.
		NResult.check(FMCRecordGetImpressionType(getHandle(), impressionType));
		return BDIFFPImpressionType.get(impressionType.getValue());
	}

	public FMCRMinutiaFormat getMinutiaFormat() {
		IntByReference minutiaFormat = new IntByReference();
		// Reports the minutia format stored in the native record, which may differ from the one
		// requested at creation only if the native side chose so; the value is read fresh every
		// call.
		NResult.check(FMCRecordGetMinutiaFormat(getHandle(), minutiaFormat));
		return FMCRMinutiaFormat.get(minutiaFormat.getValue());
	}

	public MinutiaCollection getMinutiae() {
		return minutiae;
	}

	public NBuffer getMinutiaeBuffer() {
		HNObjectByReference tHandle = new HNObjectByReference();
		// Retrieves the minutiae data as a native buffer object and wraps it, releasing the handle
		// if wrapping fails.
		NResult.check(FMCRecordGetMinutiaeBuffer(getHandle(), tHandle));
		HNObject value = tHandle.getValue();
		NBuffer tmp = null;
		try {
			tmp = fromHandle(value, true, true, NBuffer.class);
		} catch (Throwable th) {
			unref(value);
			throw th;
		}
		unref(null);
		return tmp;
	}

	/**
	 * Neighbor views share the minutiae collection's indexing; index i here is minutia i.
	 */
	public MinutiaEightNeighborsCollection getMinutiaeEightNeighbors() {
		return minutiaeEightNeighbors;
	}

	public MinutiaFourNeighborsCollection getMinutiaeFourNeighbors() {
		return minutiaeFourNeighbors;
	}

	public BDIFStandard getStandard() {
		IntByReference standard = new IntByReference();
		NResult.check(FMCRecordGetStandard(getHandle(), standard));
		// Reads the standard code back from native and maps it with BDIFStandard.get.
		return BDIFStandard.get(standard.getValue());
	}

	public BERTLV getVendorData() {
		HNObjectByReference tHandle = new HNObjectByReference();
		NResult.check(FMCRecordGetVendorData(getHandle(), tHandle));
		HNObject value = tHandle.getValue();
		BERTLV tmp = null;
		try {
			// Uses the two-argument fromHandle, unlike the NType and NBuffer getters; the raw
			// handle is still released if wrapping throws.
			tmp = fromHandle(value, BERTLV.class);
		} catch (Throwable th) {
			unref(value);
			throw th;
		}
		unref(null);
		return tmp;
	}

	public NVersion getVersion() {
		ShortByReference version = new ShortByReference();
		NResult.check(FMCRecordGetVersion(getHandle(), version));
		// The native version is a single short, unpacked by the NVersion(short) constructor.
		return new NVersion(version.getValue());
	}

	public boolean isValidateMinutiaeUniqueness() {
		BooleanByReference valid = new BooleanByReference();
		// Asks the native record to check its minutiae and returns the verdict; a failing status
		// throws instead of returning false.
		NResult.check(FMCRecordValidateMinutiaeUniqueness(getHandle(), valid));
		return valid.getValue();
	}

	public void setImpressionType(BDIFFPImpressionType value) {
		// A null value throws NullPointerException here, before any native call.
		int type = value.getValue();

		NResult.check(FMCRecordSetImpressionType(getHandle(), type));
	}

	public void setMinutiaeBuffer(NBuffer value) {
		// Rejects null explicitly, since the native call needs the buffer's handle.
		if (value == null) {
			throw new NullPointerException("buffer");
		}

		NResult.check(FMCRecordSetMinutiaeBuffer(getHandle(), value.getHandle()));
	}

	public void setVendorData(BERTLV value) {
		// A null value throws NullPointerException from getHandle; there is no explicit check.
		NResult.check(FMCRecordSetVendorData(getHandle(), value.getHandle()));
	}

	public void sortMinutiae(EnumSet<FMCRMinutiaOrder> order) {
		// Reorders the minutiae in place. Minutia indices, and with them the neighbor collections'
		// parent indices, can change after this call.
		NResult.check(FMCRecordSortMinutiae(getHandle(), NTypes.getValue(order)));
	}

	public BERTLV toBERTLV(int flags) {
		HNObjectByReference tHandle = new HNObjectByReference();
		// Serializes to a BER-TLV object; the skip and use flags above select what is included,
		// for example FLAG_SKIP_VENDOR_DATA leaves out vendor data.
		NResult.check(FMCRecordToBerTlv(getHandle(), flags, tHandle));
		HNObject value = tHandle.getValue();
		BERTLV tmp = null;
		try {
			// If wrapping fails, the native BER-TLV handle is released before the exception
			// propagates.
			tmp = fromHandle(value, BERTLV.class);
		} catch (Throwable th) {
			unref(value);
			throw th;
		}
		unref(null);
		return tmp;
	}

	public NFRecord toNFRecord() {
		// Converts with flags 0.
		return toNFRecord(0);
	}

	public NFRecord toNFRecord(int flags) {
		HNObjectByReference tHandle = new HNObjectByReference();
		// Produces a new NFRecord from this record's data; the record itself is unchanged.
		NResult.check(FMCRecordToNFRecord(getHandle(), flags, tHandle));
		HNObject value = tHandle.getValue();
		NFRecord tmp = null;
		try {
			// On a wrapping failure the new native NFRecord handle is released, so nothing is
			// leaked.
			tmp = fromHandle(value, NFRecord.class);
		} catch (Throwable th) {
			unref(value);
			throw th;
		}
		unref(null);
		return tmp;
	}
}
