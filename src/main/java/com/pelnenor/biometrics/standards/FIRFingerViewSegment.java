/*
 * Wraps a native fingerprint view segment that holds an ordered list of coordinates plus a finger
 * quality, position and orientation. The static initializer binds the native methods and registers
 * a factory for handles that come back from native code. The public constructor creates a new
 * native segment through create(). Coordinates are reached through a collection that converts
 * between native point structures and Point objects and forwards each operation to the segment's
 * native functions, while the getters and setters call the native functions directly and check
 * each status with NResult.check.
 */
package com.pelnenor.biometrics.standards;

import android.graphics.Point;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.geometry.jna.NPointData;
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
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class FIRFingerViewSegment extends NObject {

	/**
	 * Coordinates cross the native boundary as NPointData structures and are exposed to callers as
	 * Point values; the base collection is given both classes for this conversion.
	 */
	public static final class CoordinateCollection extends NStructureCollection<Point, NPointData> {

		protected CoordinateCollection(FIRFingerViewSegment owner) {
			super(Point.class, NPointData.class, owner);
		}

		@Override
		protected int addCollectionChangedNative(HNObject handle, HNCallback value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, NPointData value) {
			// Indexed add maps to a native insert at that position, while the single-argument
			// addNative below throws; adding at the end goes through addWithOutIndexNative, which
			// returns the new index in pIndex.
			return FirFingerViewSegmentInsertCoordinate(handle, index, value);
		}

		@Override
		protected int addNative(HNObject handle, NPointData value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NPointData value, IntByReference pIndex) {
			return FirFingerViewSegmentAddCoordinate(handle, value, pIndex);
		}

		@Override
		protected int clearNative(HNObject handle) {
			return FirFingerViewSegmentClearCoordinates(handle);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Point, NPointData> out, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference point, IntByReference pCount) {
			// Reads all coordinates at once: native code sets the pointer to its coordinate array
			// and writes the element count.
			return FirFingerViewSegmentGetCoordinates(handle, point, pCount);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference pValue) {
			return FirFingerViewSegmentGetCoordinateCapacity(handle, pValue);
		}

		@Override
		protected int getNative(HNObject handle, int index, NPointData out) {
			return FirFingerViewSegmentGetCoordinate(handle, index, out);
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
			return FirFingerViewSegmentRemoveCoordinateAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int startIndex, int capacity) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			return FirFingerViewSegmentSetCoordinateCapacity(handle, value);
		}

		@Override
		protected int setNative(HNObject handle, int index, NPointData value) {
			return FirFingerViewSegmentSetCoordinate(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference pSize) {
			return FirFingerViewSegmentGetCoordinateCount(handle, pSize);
		}

		/**
		 * These three flags tell the base collection which optional native paths exist: add
		 * without index and bulk read are supported, while change notifications are not, which
		 * matches the throwing change-callback methods above.
		 */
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

	static {
		// Binds the private static native methods to the biometrics library; this must happen
		// before create() or any accessor runs.
		Native.register(FIRFingerViewSegment.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference pHType) {
				return FirFingerViewSegmentTypeOf(pHType);
			}
		}, FIRFingerViewSegment.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps an existing native handle with handleCreated false, unlike the public
				// constructor.
				return new FIRFingerViewSegment(handle, false);
			}
		}, BDIFTypes.class);
	}

	private static native int FirFingerViewSegmentCreate(HNObjectByReference pSegment);

	private static HNObject create() {
		HNObjectByReference pSegment = new HNObjectByReference();
		NResult.check(FirFingerViewSegmentCreate(pSegment));
		return pSegment.getValue();
	}

	private static native int FirFingerViewSegmentTypeOf(HNObjectByReference pHType);

	/**
	 * Fetches the native type handle and wraps it as an NType. The local handle is set to null
	 * after a successful fromHandle, so the finally block releases it only when the conversion
	 * threw.
	 */
	public static NType nativeTypeOf() {
		NType nCls = null;
		HNObjectByReference pHType = new HNObjectByReference();
		NResult.check(FirFingerViewSegmentTypeOf(pHType));
		HNObject handle = pHType.getValue();
		try {
			nCls = fromHandle(handle, true, true, NType.class);
			// The type object now owns the handle
			handle = null;
		} finally {
			unref(handle);
		}
		return nCls;
	}

	private static native int FirFingerViewSegmentGetCoordinateCapacity(HNObject hSegment, IntByReference pCapacity);

	private static native int FirFingerViewSegmentSetCoordinateCapacity(HNObject hSegment, int capacity);

	private static native int FirFingerViewSegmentGetCoordinate(HNObject hSegment, int index, NPointData pCoordinates);

	private static native int FirFingerViewSegmentSetCoordinate(HNObject hSegment, int index, NPointData pCoordinates);

	private static native int FirFingerViewSegmentGetCoordinateCount(HNObject hSegment, IntByReference pCount);

	private static native int FirFingerViewSegmentGetCoordinates(HNObject hSegment, PointerByReference ppCoordinates, IntByReference pCount);

	private static native int FirFingerViewSegmentAddCoordinate(HNObject hSegment, NPointData pCoordinate, IntByReference pIndex);

	private static native int FirFingerViewSegmentInsertCoordinate(HNObject hSegment, int index, NPointData pCoordinate);

	private static native int FirFingerViewSegmentRemoveCoordinateAt(HNObject hSegment, int index);

	private static native int FirFingerViewSegmentClearCoordinates(HNObject hSegment);

	private static native int FirFingerViewSegmentGetFingerQuality(HNObject hSegment, ByteByReference pValue);

	private static native int FirFingerViewSegmentSetFingerQuality(HNObject hSegment, byte value);

	private static native int FirFingerViewSegmentGetFingerPosition(HNObject hSegment, IntByReference pValue);

	private static native int FirFingerViewSegmentSetFingerPosition(HNObject hSegment, int value);

	private static native int FirFingerViewSegmentGetFingerOrientation(HNObject hSegment, ByteByReference pValue);

	private static native int FirFingerViewSegmentSetFingerOrientation(HNObject hSegment, byte value);

	private CoordinateCollection coordinates;

	public FIRFingerViewSegment() {
		this(create(), true);
	}

	private FIRFingerViewSegment(HNObject handle, boolean handleCreated) {
		super(handle, handleCreated);
		// Each wrapper gets one coordinate collection, bound to this segment as its owner, and
		// getCoordinates returns that same instance every time.
		coordinates = new CoordinateCollection(this);
	}

	public CoordinateCollection getCoordinates() {
		return coordinates;
	}

	/**
	 * Quality and orientation are passed through as raw bytes in both directions; the Java side
	 * checks no range, so any rejection can only come from the native status through
	 * NResult.check.
	 */
	public byte getFingerOrientation() {
		ByteByReference pValue = new ByteByReference();
		NResult.check(FirFingerViewSegmentGetFingerOrientation(getHandle(), pValue));
		return pValue.getValue();
	}

	public BDIFFPPosition getFingerPosition() {
		IntByReference pValue = new IntByReference();
		NResult.check(FirFingerViewSegmentGetFingerPosition(getHandle(), pValue));
		return BDIFFPPosition.get(pValue.getValue());
	}

	public byte getFingerQuality() {
		ByteByReference pValue = new ByteByReference();
		NResult.check(FirFingerViewSegmentGetFingerQuality(getHandle(), pValue));
		return pValue.getValue();
	}

	/**
	 * Narrows the inherited owner to FIRFingerView; the cast throws ClassCastException if the
	 * owner is of any other type.
	 */
	@Override
	public final FIRFingerView getOwner() {
		return (FIRFingerView) super.getOwner();
	}

	public void setFingerOrientation(byte value) {
		NResult.check(FirFingerViewSegmentSetFingerOrientation(getHandle(), value));
	}

	public void setFingerPosition(BDIFFPPosition value) {
		// A null value throws a NullPointerException at value.getValue() before the native call.
		NResult.check(FirFingerViewSegmentSetFingerPosition(getHandle(), value.getValue()));
	}

	public void setFingerQuality(byte value) {
		NResult.check(FirFingerViewSegmentSetFingerQuality(getHandle(), value));
	}

}
