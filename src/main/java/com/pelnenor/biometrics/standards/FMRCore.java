package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.FMRCoreData;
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

/**
 * Specifies core point location and angle.
 */
public final class FMRCore {

	/**
	 * Core x coordinate.
	 */
	public short x;

	/**
	 * Core y coordinate.
	 */
	public short y;

	/**
	 * Formatted core angle.
	 */
	public int angle;

	/**
	 * Initializes a new instance of the {@link FMRCore} structure.
	 */
	public FMRCore() {
		// The defaults are coordinates 0, 0 and, through the next constructor, the formatted angle
		// -1.
		this((short) 0, (short) 0);
	}

	/**
	 * Initializes a new instance of the {@link FMRCore} structure with given x and y coordinates.
	 * 
	 * @param x
	 *          Core x coordinate.
	 * @param y
	 *          Core y coordinate.
	 */
	public FMRCore(short x, short y) {
		// -1 is the formatted angle stored when no angle is given. It is stored as is, without
		// going through any standard.
		this(x, y, -1);
	}

	/**
	 * Initializes a new instance of the {@link FMRCore} structure with given x and y coordinates, and angle.
	 * 
	 * @param x
	 *          Core x coordinate.
	 * @param y
	 *          Core y coordinate.
	 * @param angle
	 *          Angle of core in radians.
	 */
	public FMRCore(short x, short y, double angle, BDIFStandard standard) {
		// The radians are converted once with the given standard. That standard is not kept, so
		// later reads must name the same one.
		this(x, y, BDIFTypes.angleFromRadians(angle, standard));
	}

	/**
	 * Initializes a new instance of the {@link FMRCore} structure with given x, y coordinates and formatted angle.
	 * 
	 * @param x
	 *          Core x coordinate.
	 * @param y
	 *          Core y coordinate.
	 * @param angle
	 *          Formatted core angle.
	 */
	public FMRCore(short x, short y, int angle) {
		this.x = x;
		this.y = y;
		this.angle = angle;
	}

	/**
	 * Gets angle of core in radians.
	 * 
	 * @param standard The standard of underlying data.
	 * @return Core angle in radians.
	 */
	public double getAngle(BDIFStandard standard) {
		// angle keeps no record of its standard. Reading it with a standard other than the one
		// used to set it converts the same integer differently.
		return BDIFTypes.angleToRadians(angle, standard);
	}

	/**
	 * Gets angle of core in degrees.
	 * 
	 * @param standard The standard of underlying data.
	 * @return Core angle in degrees.
	 */
	public float getAngleDeg(BDIFStandard standard) {
		return BDIFTypes.angleToDegrees(angle, standard);
	}

	/**
	 * Gets ANSI angle of core in radians.
	 * 
	 * @return Core angle in radians.
	 */
	public double getAnsiAngle() {
		// This fixes the standard to ANSI. It matches only values set through an ANSI setter or
		// with BDIFStandard.ANSI.
		return BDIFTypes.angleToRadians(angle, BDIFStandard.ANSI);
	}

	/**
	 * Gets ANSI angle of core in degrees.
	 * 
	 * @return Core angle in degrees.
	 */
	public float getAnsiAngleDeg() {
		return BDIFTypes.angleToDegrees(angle, BDIFStandard.ANSI);
	}

	/**
	 * Gets ISO angle of core in radians.
	 * 
	 * @return Core angle in radians.
	 */
	public double getIsoAngle() {
		// This fixes the standard to ISO. It matches only values set through an ISO setter or with
		// BDIFStandard.ISO.
		return BDIFTypes.angleToRadians(angle, BDIFStandard.ISO);
	}

	/**
	 * Gets ISO angle of core in degrees.
	 * 
	 * @return Core angle in degrees.
	 */
	public float getIsoAngleDeg() {
		return BDIFTypes.angleToDegrees(angle, BDIFStandard.ISO);
	}

	/**
	 * Sets angle in radians for defined standard.
	 * 
	 * @param radians Angle in radians.
	 * @param standard The standard.
	 */
	public void setAngle(double radians, BDIFStandard standard) {
		// This overwrites only the formatted angle and leaves x and y untouched.
		this.angle = BDIFTypes.angleFromRadians(radians, standard);
	}

	/**
	 * Sets angle in degrees for a defined standard.
	 * 
	 * @param degrees Angle in degrees.
	 * @param standard The standard.
	 */
	public void setAngleDeg(float degrees, BDIFStandard standard) {
		this.angle = BDIFTypes.angleFromDegrees(degrees, standard);
	}

	/**
	 * Sets angle in radians for ANSI standard.
	 * 
	 * @param radians Angle in radians.
	 */
	public void setAnsiAngle(double radians) {
		this.angle = BDIFTypes.angleFromRadians(radians, BDIFStandard.ANSI);
	}

	/**
	 * Sets angle in degrees for ANSI standard.
	 * 
	 * @param degrees Angle in degrees.
	 */
	public void setAnsiAngleDeg(float degrees) {
		this.angle = BDIFTypes.angleFromDegrees(degrees, BDIFStandard.ANSI);
	}

	/**
	 * Sets angle in radians for ISO standard.
	 * 
	 * @param radians Angle in radians.
	 */
	public void setIsoAngle(double radians) {
		this.angle = BDIFTypes.angleFromRadians(radians, BDIFStandard.ISO);
	}

	/**
	 * Sets angle in degrees for ISO standard.
	 * 
	 * @param degrees Angle in degrees.
	 */
	public void setIsoAngleDeg(float degrees) {
		this.angle = BDIFTypes.angleFromDegrees(degrees, BDIFStandard.ISO);
	}

	@Override
	public String toString() {
		// A null format is passed on to the native formatter.
		return toString(null);
	}

	private static native int FmrCoreToStringN(FMRCoreData data, HNString str, HNStringByReference pString);
	/**
	 * Returns a string that represents current object.
	 * @param str A string that specifies format of returning string.
	 * @return A string that represents current object.
	 */
	public final String toString(String str) {
		NStringWrapper strw = new NStringWrapper(str);
		try {
			FMRCoreData data = new FMRCoreData();
			try {
				data.setObject(this);
				HNStringByReference hString = new HNStringByReference();
				// The native formatter reads data, which was loaded from this object just above,
				// so it sees the current x, y and angle.
				NResult.check(FmrCoreToStringN(data, strw.getHandle(), hString));
				HNString hValue = hString.getValue();
				try {
					return NTypes.toString(hValue);
				} finally {
					// The native string is freed even if conversion throws. After that, data and
					// then the format wrapper are released, in reverse order of creation.
					NTypes.free(hValue);
				}
			} finally {
				data.dispose();
			}
		} finally {
			strw.dispose();
		}
	}

	private static native int FmrCoreTypeOf(HNObjectByReference ppTypeN);
	/**
	 * Returns native type.
	 * @return native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		NResult.check(FmrCoreTypeOf(hType));
		HNObject hValue = hType.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// The returned object owns the handle; release it only if wrapping failed.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	static {
		// This registers the native methods when the class loads. It also links FMRCore with
		// FMRCoreData as its native structure form.
		Native.register(FMRCore.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference handleRef) {
				return FmrCoreTypeOf(handleRef);
			}
		}, FMRCore.class, FMRCoreData.class);
		Native.register(FMRCore.class, NBiometrics.NATIVE_LIBRARY);
	}
}
