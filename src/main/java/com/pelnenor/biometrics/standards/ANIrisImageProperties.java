/*
 * Groups the horizontal and vertical iris orientation and the scan type into one mutable value,
 * and registers the class with the type map together with ANIrisImagePropertiesData. Loading the
 * class binds the native type-query function first, because both the registered callback and
 * nativeTypeOf call it to obtain the native descriptor.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANIrisImagePropertiesData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANIrisImageProperties {

	/**
	 * The fields are public and the constructors assign them without checks, so any of them may
	 * hold null.
	 */
	public BDIFIrisOrientation horzOrientation;
	public BDIFIrisOrientation vertOrientation;
	public BDIFIrisScanType scanType;

	static {
		Native.register(ANIrisImageProperties.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(final HNObjectByReference pResult) {
				return ANIrisImagePropertiesTypeOf(pResult);
			}
		}, ANIrisImageProperties.class, ANIrisImagePropertiesData.class);
	}

	private static native int ANIrisImagePropertiesTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ref = new HNObjectByReference();
		NResult.check(ANIrisImagePropertiesTypeOf(ref));
		HNObject handle = ref.getValue();
		NType type;
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
		} catch (Throwable th) {
			// If wrapping throws, the native handle is released before the error propagates.
			NObject.unref(handle);
			throw th;
		}
		NObject.unref(null);
		return type;
	}

	/**
	 * Every property starts as UNDEFINED: both orientations and the scan type.
	 */
	public ANIrisImageProperties() {
		this(BDIFIrisOrientation.UNDEFINED, BDIFIrisOrientation.UNDEFINED, BDIFIrisScanType.UNDEFINED);
	}

	public ANIrisImageProperties(BDIFIrisOrientation horzOrientation, BDIFIrisOrientation vertOrientation, BDIFIrisScanType scanType) {
		this.horzOrientation = horzOrientation;
		this.vertOrientation = vertOrientation;
		this.scanType = scanType;
	}
}
