/*
 * Holds one minutia point as plain public fields and bridges it to the native biometrics library.
 * Loading the class binds its native methods and registers it with NTypeMap as a structure paired
 * with NFMinutiaData, so its native type can be resolved later. The angle is stored as one byte;
 * the radian and degree accessors convert through NBiometricTypes and reject a negative converted
 * value. toString copies the fields into an NFMinutiaData and has native code format them.
 */
package com.pelnenor.biometrics;

import com.pelnenor.biometrics.jna.NFMinutiaData;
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

public final class NFMinutia {

	public short x;

	public short y;

	public NFMinutiaType type;

	public byte angle;

	public byte quality;

	public short curvature;

	/**
	 * Holds the gradient argument of the seven-argument constructors.
	 */
	public short g;

	static {
		Native.register(NFMinutia.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference reference) {
				return NFMinutiaTypeOf(reference);
			}
		}, NFMinutia.class, NFMinutiaData.class);
		Native.register(NFMinutia.class, NBiometrics.NATIVE_LIBRARY);
	}

	/**
	 * Only negative results are rejected; any other int is narrowed by the byte cast.
	 */
	private static byte checkAngle(int radians) {
		if (radians < 0) {
			throw new IllegalArgumentException("Invalid angle");
		}
		return ((byte)radians);
	}

	private static native int NFMinutiaTypeOf(HNObjectByReference handleRef);

	private static native int NFMinutiaToStringN(NFMinutiaData data, HNString hStr, HNStringByReference hStrRef);

	public NFMinutia() {
		// Gives position 0,0, type UNKNOWN and angle 0, and through the next constructor quality
		// 0, curvature 255 and gradient 255.
		this((short)0, (short)0, NFMinutiaType.UNKNOWN, (byte)0);
	}

	public NFMinutia(short x, short y, NFMinutiaType type, byte angle) {
		// Leaves quality at 0 and sets both curvature and gradient to 255.
		this(x, y, type, angle, (byte)0, (short)255, (short)255);
	}

	public NFMinutia(short x, short y, NFMinutiaType type, byte angle, byte quality, short curvature, short gradient) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.angle = angle;
		this.quality = quality;
		this.curvature = curvature;
		this.g = gradient;
	}

	public NFMinutia(short x, short y, NFMinutiaType type, double radians) {
		// The radians are converted to the byte form and checked before any field is set, so a
		// negative converted angle throws IllegalArgumentException and no object is built.
		this(x, y, type, checkAngle(NBiometricTypes.angleFromRadians(radians)), (byte)0, (short)255, (short)255);
	}

	public NFMinutia(short x, short y, NFMinutiaType type, double radians, byte quality, short curvature, short gradient) {
		this(x, y, type, checkAngle(NBiometricTypes.angleFromRadians(radians)), quality, curvature, gradient);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference typeRef = new HNObjectByReference();
		// NResult.check turns a failing native result code into an exception before the handle is
		// read.
		NResult.check(NFMinutiaTypeOf(typeRef));
		NType type = null;
		HNObject handle = typeRef.getValue();
		// If fromHandle throws, handle is still set and the finally block releases it.
		try {
			type = NObject.fromHandle(handle, true, true, NType.class);
			// ownership of the handle has passed to the returned object
			handle = null;
		} finally {
			NObject.unref(handle);
		}
		return type;
	}

	public double getAngle() {
		// Derived from the stored byte, so at most 256 results are possible and the value may
		// differ from the radians last passed to setAngle.
		return NBiometricTypes.angleToRadians(angle);
	}

	public float getAngleDeg() {
		return NBiometricTypes.angleToDegrees(angle);
	}

	public void setAngle(double radians) {
		this.angle = checkAngle(NBiometricTypes.angleFromRadians(radians));
	}

	/**
	 * Same check as setAngle; a negative converted angle throws and leaves angle unchanged.
	 */
	public void setAngleDeg(float degrees) {
		this.angle = checkAngle(NBiometricTypes.angleFromDegrees(degrees));
	}

	@Override
	public String toString() {
		return toString(null);
	}

	public final String toString(String arguments) {
		// The nested finally blocks release resources in reverse order of creation: the native
		// result string, then the data copy, then the argument wrapper.
		NStringWrapper argumentsWrapper = new NStringWrapper(arguments);
		try {
			NFMinutiaData data = new NFMinutiaData();
			try {
				// The native formatter sees a copy of the field values taken at this point.
				data.setObject(this);
				HNStringByReference resultRef = new HNStringByReference();
				// On a failing result, check throws before resultRef is read, so only data and the
				// wrapper are released.
				NResult.check(NFMinutiaToStringN(data, argumentsWrapper.getHandle(), resultRef));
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
			argumentsWrapper.dispose();
		}
	}

}
