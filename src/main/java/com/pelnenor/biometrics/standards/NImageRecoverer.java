/*
 * Wraps a native recoverer object behind an NObject handle, with native functions from the
 * biometrics library. The static block registers the type in NTypeMap so that handles of this
 * native type are wrapped as NImageRecoverer. open builds an instance from a file path. readNext,
 * getImage and getData then call into the native side on that instance's handle. Each method
 * checks the native status code with NResult.check before reading its out-parameter. Methods that
 * return objects wrap the returned handle and release it themselves only if wrapping throws.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometric;
import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public class NImageRecoverer extends NObject {

	static {
		// Binds this class's private static native methods to functions of the library named by
		// NBiometrics.NATIVE_LIBRARY; running in the static initializer guarantees this happens
		// before any native call.
		Native.register(NImageRecoverer.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference ppValue) {
				return NImageRecovererTypeOf(ppValue);
			}
		}, NImageRecoverer.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject hObject) {
				// The registered factory passes false for the disposable flag when it wraps a
				// handle it is given.
				return new NImageRecoverer(hObject, false);
			}
		}, NBiometric.class);
	}

	/**
	 * Private, so instances come only from open or from the factory registered above.
	 */
	private NImageRecoverer(HNObject handle, boolean disposable) {
		super(handle, disposable);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference ppValue = new HNObjectByReference();
		NResult.check(NImageRecovererTypeOf(ppValue));
		HNObject hValue = ppValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// ownership passed to the wrapper; release only on failure
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private static native int NImageRecovererTypeOf(HNObjectByReference ppValue);

	public static NImageRecoverer open(String filePath) {
		HNObjectByReference ppRecoverer = new HNObjectByReference();
		// The wrapper only has to live for the native call, and the finally block disposes it even
		// when NResult.check throws.
		NStringWrapper fileName = new NStringWrapper(filePath);
		try {
			NResult.check(NImageRecovererOpen(fileName.getHandle(), ppRecoverer));
		} finally {
			fileName.dispose();
		}
		// The out-handle is read only after the status check passed; a failing code throws before
		// this point, so no handle is wrapped.
		HNObject hRecoverer = ppRecoverer.getValue();
		try {
			NImageRecoverer value = fromHandle(hRecoverer, NImageRecoverer.class);
			// Cleared once the wrapper exists so the finally block releases the handle only when
			// fromHandle threw.
			hRecoverer = null;
			return value;
		} finally {
			unref(hRecoverer);
		}
	}

	private static native int NImageRecovererOpen(HNString szFileName, HNObjectByReference ppRecoverer);

	private static native int NImageRecovererGetData(HNObject hRecoverer, HNObjectByReference ppData);
	private static native int NImageRecovererGetImage(HNObject hRecoverer, HNObjectByReference ppImage);
	private static native int NImageRecovererReadNext(HNObject hRecoverer, BooleanByReference pfResult);

	/**
	 * Each call asks the native side for the buffer and returns a new NBuffer wrapper over the
	 * handle it hands back.
	 */
	public final NBuffer getData() {
		HNObjectByReference ppValue = new HNObjectByReference();
		NResult.check(NImageRecovererGetData(getHandle(), ppValue));
		HNObject hValue = ppValue.getValue();
		try {
			NBuffer value = fromHandle(hValue, true, false, NBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Follows the same steps as getData, but wraps the returned handle as an NImage.
	 */
	public final NImage getImage() {
		HNObjectByReference ppValue = new HNObjectByReference();
		NResult.check(NImageRecovererGetImage(getHandle(), ppValue));
		HNObject hValue = ppValue.getValue();
		try {
			NImage value = fromHandle(hValue, true, false, NImage.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * The flag is read from the out-parameter only after NResult.check accepted the status code,
	 * so a failed call throws instead of returning a stale value.
	 */
	public final boolean readNext() {
		BooleanByReference pfResult = new BooleanByReference();
		NResult.check(NImageRecovererReadNext(getHandle(), pfResult));
		return pfResult.getValue();
	}

}
