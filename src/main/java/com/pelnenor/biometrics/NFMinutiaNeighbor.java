/*
 * Pairs an index with a ridge count and bridges the pair to the native biometrics library. The
 * static block binds the native methods, registers the class with NTypeMap as a structure backed
 * by NFMinutiaNeighborData, and then creates EMPTY. nativeTypeOf and toString use the same
 * handle-ownership and cleanup pattern as NFMinutia.
 */
package com.pelnenor.biometrics;

import com.pelnenor.biometrics.jna.NFMinutiaNeighborData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

public final class NFMinutiaNeighbor {

	/**
	 * Uses -1 for both fields, unlike the no-argument constructor, which gives 0 and 0; it is one
	 * shared instance whose public fields can still be written.
	 */
	public static final NFMinutiaNeighbor EMPTY;

	public int index;

	public byte ridgeCount;

	static {
		Native.register(NFMinutiaNeighbor.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference reference) {
				return NFMinutiaNeighborTypeOf(reference);
			}
		}, NFMinutiaNeighbor.class, NFMinutiaNeighborData.class);
		// Created inside the same static block after type registration, so EMPTY is set once class
		// initialization completes.
		EMPTY = new NFMinutiaNeighbor(-1, (byte)-1);
		Native.register(NFMinutiaNeighbor.class, NBiometrics.NATIVE_LIBRARY);
	}

	private static native int NFMinutiaNeighborTypeOf(HNObjectByReference handleRef);

	private static native int NFMinutiaNeighborToStringN(NFMinutiaNeighborData data, HNString hStr, HNStringByReference hStrRef);

	public NFMinutiaNeighbor() {
		this(0, (byte)0);
	}

	public NFMinutiaNeighbor(int index, byte ridgeCount) {
		this.index = index;
		this.ridgeCount = ridgeCount;
	}

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		NResult.check(NFMinutiaNeighborTypeOf(typeRef));
		NType type = null;
		HNObject handle = typeRef.getValue();
		try {
			// If fromHandle throws, the handle has not been handed over and the finally block
			// releases it.
			type = NObject.fromHandle(handle, true, true, NType.class);
			// ownership of the handle has passed to the returned object
			handle = null;
		} finally {
			NObject.unref(handle);
		}
		return type;
	}

	@Override
	public String toString() {
		// Passes null args to the native formatter.
		return toString(null);
	}

	public final String toString(String args) {
		NStringWrapper argsWrapper = new NStringWrapper(args);
		try {
			NFMinutiaNeighborData data = new NFMinutiaNeighborData();
			try {
				// The native call sees a copy of index and ridgeCount taken here, not later
				// changes.
				data.setObject(this);
				HNStringByReference resultRef = new HNStringByReference();
				// A failing result throws before resultRef is read; the finally blocks still
				// dispose data and argsWrapper.
				NResult.check(NFMinutiaNeighborToStringN(data, argsWrapper.getHandle(), resultRef));
				HNString result = resultRef.getValue();
				try {
					return NTypes.toString(result);
				} finally {
					NTypes.free(result);
				}
			} finally {
				data.dispose();
			}
		} finally {
			argsWrapper.dispose();
		}
	}

}
