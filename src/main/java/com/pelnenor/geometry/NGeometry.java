/*
 * Registers the geometry native types with the type map when the class loads, and provides a
 * getter for each native type descriptor. The static block binds the native methods, registers
 * NGeometry with NInterpolationMode, and pairs each value class with its JNA data structure:
 * Android Point, PointF, Rect and RectF, plus the library's PointD, RectD, Size, SizeF and SizeD.
 * Every public getter follows the same steps: call the matching native TypeOf function, check the
 * status, wrap the returned handle as an NType, and release the handle only if wrapping throws.
 */
package com.pelnenor.geometry;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pelnenor.geometry.jna.NPointDData;
import com.pelnenor.geometry.jna.NPointData;
import com.pelnenor.geometry.jna.NPointFData;
import com.pelnenor.geometry.jna.NRectDData;
import com.pelnenor.geometry.jna.NRectData;
import com.pelnenor.geometry.jna.NRectFData;
import com.pelnenor.geometry.jna.NSizeDData;
import com.pelnenor.geometry.jna.NSizeData;
import com.pelnenor.geometry.jna.NSizeFData;
import com.pelnenor.graphics.PointD;
import com.pelnenor.graphics.RectD;
import com.pelnenor.graphics.Size;
import com.pelnenor.graphics.SizeD;
import com.pelnenor.graphics.SizeF;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

public final class NGeometry {

	static {
		// Native methods must be bound before any of the registered callbacks can call the TypeOf
		// functions below.
		Native.register(NGeometry.class, NMedia.NATIVE_LIBRARY);
		// NInterpolationMode is passed in the same registration as NGeometry, and both use the
		// geometry type callback.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NGeometryTypeOf(pType);
			}
		}, NGeometry.class, NInterpolationMode.class);
		// Each addStructure call pairs a Java value class with a JNA data class and with a
		// callback that fetches the native type when the type map needs it.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NPointTypeOf(pType);
			}
		}, Point.class, NPointData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NPointFTypeOf(pType);
			}
		}, PointF.class, NPointFData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NPointDTypeOf(pType);
			}
		}, PointD.class, NPointDData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NSizeTypeOf(pType);
			}
		}, Size.class, NSizeData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NSizeFTypeOf(pType);
			}
		}, SizeF.class, NSizeFData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NSizeDTypeOf(pType);
			}
		}, SizeD.class, NSizeDData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NRectTypeOf(pType);
			}
		}, Rect.class, NRectData.class);
		// The Rect, RectF and RectD registrations differ only in which native TypeOf function
		// their callback calls.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NRectFTypeOf(pType);
			}
		}, RectF.class, NRectFData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference pType) {
				return NRectDTypeOf(pType);
			}
		}, RectD.class, NRectDData.class);
	}

	private static native int NGeometryTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NGeometryTypeOf(ppType);
		// The status is checked before ppType is read, so no wrapping is attempted on a failed
		// call.
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			// After a successful wrap handle is null, so the finally block releases the raw handle
			// only when fromHandle throws.
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NPointTypeOf(HNObjectByReference ppType);

	/**
	 * This returns the native type that the static block paired with android.graphics.Point and
	 * NPointData.
	 */
	public static NType pointNativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NPointTypeOf(ppType);
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NPointFTypeOf(HNObjectByReference ppType);

	/**
	 * This returns the native type paired with android.graphics.PointF and NPointFData. The steps
	 * are the same as nativeTypeOf.
	 */
	public static NType pointFNativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NPointFTypeOf(ppType);
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NPointDTypeOf(HNObjectByReference ppType);

	/**
	 * This returns the native type paired with PointD and NPointDData.
	 */
	public static NType pointDNativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NPointDTypeOf(ppType);
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NSizeTypeOf(HNObjectByReference ppType);

	/**
	 * This returns the native type paired with Size and NSizeData.
	 */
	public static NType sizeNativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NSizeTypeOf(ppType);
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NSizeFTypeOf(HNObjectByReference ppType);

	/**
	 * This returns the native type paired with SizeF and NSizeFData.
	 */
	public static NType sizeFNativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NSizeFTypeOf(ppType);
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NSizeDTypeOf(HNObjectByReference ppType);

	/**
	 * This returns the native type paired with SizeD and NSizeDData.
	 */
	public static NType sizeDNativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NSizeDTypeOf(ppType);
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NRectTypeOf(HNObjectByReference ppType);

	/**
	 * This returns the native type paired with android.graphics.Rect and NRectData.
	 */
	public static NType rectNativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NRectTypeOf(ppType);
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NRectFTypeOf(HNObjectByReference ppType);

	/**
	 * This returns the native type paired with android.graphics.RectF and NRectFData.
	 */
	public static NType rectFNativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NRectFTypeOf(ppType);
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}

	private static native int NRectDTypeOf(HNObjectByReference ppType);

	/**
	 * This returns the native type paired with RectD and NRectDData. Like the other getters, it
	 * fetches a fresh NType from the native side on every call.
	 */
	public static NType rectDNativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		int result = NRectDTypeOf(ppType);
		NResult.check(result);
		HNObject handle = ppType.getValue();
		try {
			NType value = NObject.fromHandle(handle, true, true, NType.class);
			handle = null;
			return value;
		} finally {
			NObject.unref(handle);
		}
	}
}
