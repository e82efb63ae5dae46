package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.FMRDeltaData;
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
 * Specifies delta location and triangle with 3 angles.
 */
public final class FMRDelta {

	/**
	 * Delta x coordinate.
	 */
	public short x;

	/**
	 * Delta y coordinate.
	 */
	public short y;

	/**
	 * Formatted first delta angle.
	 */
	public int angle1;

	/**
	 * Formatted second delta angle.
	 */
	public int angle2;

	/**
	 * Formatted third delta angle.
	 */
	public int angle3;

	/**
	 * Initializes a new instance of the {@link FMRDelta} structure.
	 */
	public FMRDelta() {
		// The defaults are coordinates 0, 0 and, through the next constructor, -1 for all three
		// formatted angles.
		this((short) 0, (short) 0);
	}

	/**
	 * Initializes a new instance of the {@link FMRDelta} structure with given x and y coordinates.
	 * 
	 * @param x
	 *          Delta x coordinate.
	 * @param y
	 *          Delta y coordinate.
	 */
	public FMRDelta(short x, short y) {
		// -1 for each formatted angle marks that no angle was given. The value is stored as is,
		// without conversion.
		this(x, y, -1, -1, -1);
	}

	/**
	 * Initializes a new instance of the {@link FMRDelta} structure with given x and y coordinates, and angles.
	 * 
	 * @param x
	 *          Delta x coordinate.
	 * @param y
	 *          Delta y coordinate.
	 * @param angle1
	 *          Angle one.
	 * @param angle2
	 *          Angle two.
	 * @param angle3
	 *          Angle three.
	 */
	public FMRDelta(short x, short y, double angle1, double angle2, double angle3, BDIFStandard standard) {
		// All three radian angles are converted with the same standard, which is not stored. For
		// example, values built with ISO and read back with getAnsiAngle1 go through a different
		// conversion than the one that produced them.
		this(x, y, BDIFTypes.angleFromRadians(angle1, standard), BDIFTypes.angleFromRadians(angle2, standard), BDIFTypes.angleFromRadians(angle3, standard));
	}

	/**
	 * Initializes a new instance of the {@link FMRDelta} structure with given x, y coordinates and formatted angles.
	 * 
	 * @param x
	 *          Delta x coordinate.
	 * @param y
	 *          Delta y coordinate.
	 * @param angle1
	 *          Formatted first delta angle.
	 * @param angle2
	 *          Formatted second delta angle.
	 * @param angle3
	 *          Formatted third delta angle.
	 */
	public FMRDelta(short x, short y, int angle1, int angle2, int angle3) {
		// The formatted angles are stored exactly as given, with no range check.
		this.x = x;
		this.y = y;
		this.angle1 = angle1;
		this.angle2 = angle2;
		this.angle3 = angle3;
	}

	/**
	 * Gets angle one of delta in radians.
	 * 
	 * @param standard The standard of underlying data.
	 * @return Delta angle one in radians.
	 */
	public double getAngle1(BDIFStandard standard) {
		// This converts only angle1. The result matches the original angle only if standard is the
		// one used when angle1 was set.
		return BDIFTypes.angleToRadians(angle1, standard);
	}

	/**
	 * Gets angle one of delta in degrees.
	 * 
	 * @param standard The standard of underlying data.
	 * @return Delta angle one in degrees.
	 */
	public float getAngle1Deg(BDIFStandard standard) {
		// This reads the same formatted angle1 as getAngle1; only the unit and the float return
		// type differ.
		return BDIFTypes.angleToDegrees(angle1, standard);
	}

	/**
	 * Gets angle two of delta in radians.
	 * 
	 * @param standard The standard of underlying data.
	 * @return Delta angle two in radians.
	 */
	public double getAngle2(BDIFStandard standard) {
		// As with angle1, the standard passed here must be the one used to set angle2.
		return BDIFTypes.angleToRadians(angle2, standard);
	}

	/**
	 * Gets angle two of delta in degrees.
	 * 
	 * @param standard The standard of underlying data.
	 * @return Delta angle two in degrees.
	 */
	public float getAngle2Deg(BDIFStandard standard) {
		return BDIFTypes.angleToDegrees(angle2, standard);
	}

	/**
	 * Gets angle three of delta in radians.
	 * 
	 * @param standard The standard of underlying data.
	 * @return Delta angle three in radians.
	 */
	public double getAngle3(BDIFStandard standard) {
		// As with angle1, the standard passed here must be the one used to set angle3.
		return BDIFTypes.angleToRadians(angle3, standard);
	}

	/**
	 * Gets angle three of delta in degrees.
	 * 
	 * @param standard The standard of underlying data.
	 * @return Delta angle three in degrees.
	 */
	public float getAngle3Deg(BDIFStandard standard) {
		return BDIFTypes.angleToDegrees(angle3, standard);
	}

	/**
	 * Gets ANSI angle one of delta in radians.
	 * 
	 * @return Delta angle one in radians.
	 */
	public double getAnsiAngle1() {
		// The ANSI and ISO getters fix the standard. Each angle may have been set through either
		// one, and nothing records which.
		return BDIFTypes.angleToRadians(angle1, BDIFStandard.ANSI);
	}

	/**
	 * Gets ANSI angle one of delta in degrees.
	 * 
	 * @return Delta angle one in degrees.
	 */
	public float getAnsiAngle1Deg() {
		return BDIFTypes.angleToDegrees(angle1, BDIFStandard.ANSI);
	}

	/**
	 * Gets ANSI angle two of delta in radians.
	 * 
	 * @return Delta angle two in radians.
	 */
	public double getAnsiAngle2() {
		return BDIFTypes.angleToRadians(angle2, BDIFStandard.ANSI);
	}

	/**
	 * Gets ANSI angle two of delta in degrees.
	 * 
	 * @return Delta angle two in degrees.
	 */
	public float getAnsiAngle2Deg() {
		return BDIFTypes.angleToDegrees(angle2, BDIFStandard.ANSI);
	}

	/**
	 * Gets ANSI angle three of delta in radians.
	 * 
	 * @return Delta angle three in radians.
	 */
	public double getAnsiAngle3() {
		return BDIFTypes.angleToRadians(angle3, BDIFStandard.ANSI);
	}

	/**
	 * Gets ANSI angle three of delta in degrees.
	 * 
	 * @return Delta angle three in degrees.
	 */
	public float getAnsiAngle3Deg() {
		return BDIFTypes.angleToDegrees(angle3, BDIFStandard.ANSI);
	}

	/**
	 * Gets ISO angle one of delta in radians.
	 * 
	 * @return Delta angle one in radians.
	 */
	public double getIsoAngle1() {
		// This reads angle1 as ISO. If angle1 was set through an ANSI setter, the same integer is
		// converted a different way.
		return BDIFTypes.angleToRadians(angle1, BDIFStandard.ISO);
	}

	/**
	 * Gets ISO angle one of delta in degrees.
	 * 
	 * @return Delta angle one in degrees.
	 */
	public float getIsoAngle1Deg() {
		return BDIFTypes.angleToDegrees(angle1, BDIFStandard.ISO);
	}

	/**
	 * Gets ISO angle two of delta in radians.
	 * 
	 * @return Delta angle two in radians.
	 */
	public double getIsoAngle2() {
		return BDIFTypes.angleToRadians(angle2, BDIFStandard.ISO);
	}

	/**
	 * Gets ISO angle two of delta in degrees.
	 * 
	 * @return Delta angle two in degrees.
	 */
	public float getIsoAngle2Deg() {
		return BDIFTypes.angleToDegrees(angle2, BDIFStandard.ISO);
	}

	/**
	 * Gets ISO angle three of delta in radians.
	 * 
	 * @return Delta angle three in radians.
	 */
	public double getIsoAngle3() {
		return BDIFTypes.angleToRadians(angle3, BDIFStandard.ISO);
	}

	/**
	 * Gets ISO angle three of delta in degrees.
	 * 
	 * @return Delta angle three in degrees.
	 */
	public float getIsoAngle3Deg() {
		return BDIFTypes.angleToDegrees(angle3, BDIFStandard.ISO);
	}

	/**
	 * Sets angle one in radians for a defined standard.
	 * 
	 * @param radians Angle in radians.
	 * @param standard The standard.
	 */
	public void setAngle1(double radians, BDIFStandard standard) {
		// Each setter replaces only its own angle. Mixing ANSI and ISO setters can leave the three
		// angles formatted for different standards.
		this.angle1 = BDIFTypes.angleFromRadians(radians, standard);
	}

	/**
	 * Sets angle one in degrees for a defined standard.
	 * 
	 * @param degrees Angle in degrees.
	 * @param standard The standard.
	 */
	public void setAngle1Deg(float degrees, BDIFStandard standard) {
		this.angle1 = BDIFTypes.angleFromDegrees(degrees, standard);
	}

	/**
	 * Sets angle two in radians for a defined standard.
	 * 
	 * @param radians Angle in radians
	 * @param standard The standard.
	 */
	public void setAngle2(double radians, BDIFStandard standard) {
		this.angle2 = BDIFTypes.angleFromRadians(radians, standard);
	}

	/**
	 * Sets angle two in degrees for a defined standard.
	 * 
	 * @param degrees Angle in degrees
	 * @param standard The standard.
	 */
	public void setAngle2Deg(float degrees, BDIFStandard standard) {
		this.angle2 = BDIFTypes.angleFromDegrees(degrees, standard);
	}

	/**
	 * Sets angle three in radians for a defined standard.
	 * 
	 * @param radians Angle in radians
	 * @param standard The standard.
	 */
	public void setAngle3(double radians, BDIFStandard standard) {
		this.angle3 = BDIFTypes.angleFromRadians(radians, standard);
	}

	/**
	 * Sets angle three in degrees for a defined standard.
	 * 
	 * @param degrees Angle in degrees
	 * @param standard The standard.
	 */
	public void setAngle3Deg(float degrees, BDIFStandard standard) {
		this.angle3 = BDIFTypes.angleFromDegrees(degrees, standard);
	}

	/**
	 * Sets ANSI angle one in radians.
	 * 
	 * @param radians Angle in radians.
	 */
	public void setAnsiAngle1(double radians) {
		// This fixes the standard to ANSI for angle1 only. angle2 and angle3 keep whatever
		// standard they were set with.
		this.angle1 = BDIFTypes.angleFromRadians(radians, BDIFStandard.ANSI);
	}

	/**
	 * Sets ANSI angle one in degrees.
	 * 
	 * @param degrees Angle in degrees.
	 */
	public void setAnsiAngle1Deg(float degrees) {
		this.angle1 = BDIFTypes.angleFromDegrees(degrees, BDIFStandard.ANSI);
	}

	/**
	 * Sets ANSI angle two in radians.
	 * 
	 * @param radians Angle in radians
	 */
	public void setAnsiAngle2(double radians) {
		this.angle2 = BDIFTypes.angleFromRadians(radians, BDIFStandard.ANSI);
	}

	/**
	 * Sets ANSI angle two in degrees.
	 * 
	 * @param degrees Angle in degrees
	 */
	public void setAnsiAngle2Deg(float degrees) {
		this.angle2 = BDIFTypes.angleFromDegrees(degrees, BDIFStandard.ANSI);
	}

	/**
	 * Sets ANSI angle three in radians.
	 * 
	 * @param radians Angle in radians
	 */
	public void setAnsiAngle3(double radians) {
		this.angle3 = BDIFTypes.angleFromRadians(radians, BDIFStandard.ANSI);
	}

	/**
	 * Sets ANSI angle three in degrees.
	 * 
	 * @param degrees Angle in degrees
	 */
	public void setAnsiAngle3Deg(float degrees) {
		this.angle3 = BDIFTypes.angleFromDegrees(degrees, BDIFStandard.ANSI);
	}

	/**
	 * Sets ISO angle one in radians.
	 * 
	 * @param radians Angle in radians.
	 */
	public void setIsoAngle1(double radians) {
		// This fixes the standard to ISO for angle1 only. angle2 and angle3 keep whatever standard
		// they were set with.
		this.angle1 = BDIFTypes.angleFromRadians(radians, BDIFStandard.ISO);
	}

	/**
	 * Sets ISO angle one in degrees.
	 * 
	 * @param degrees Angle in degrees.
	 */
	public void setIsoAngle1Deg(float degrees) {
		this.angle1 = BDIFTypes.angleFromDegrees(degrees, BDIFStandard.ISO);
	}

	/**
	 * Sets ISO angle two in radians.
	 * 
	 * @param radians Angle in radians
	 */
	public void setIsoAngle2(double radians) {
		this.angle2 = BDIFTypes.angleFromRadians(radians, BDIFStandard.ISO);
	}

	/**
	 * Sets ISO angle two in degrees.
	 * 
	 * @param degrees Angle in degrees
	 */
	public void setIsoAngle2Deg(float degrees) {
		this.angle2 = BDIFTypes.angleFromDegrees(degrees, BDIFStandard.ISO);
	}

	/**
	 * Sets ISO angle three in radians.
	 * 
	 * @param radians Angle in radians
	 */
	public void setIsoAngle3(double radians) {
		this.angle3 = BDIFTypes.angleFromRadians(radians, BDIFStandard.ISO);
	}

	/**
	 * Sets ISO angle three in degrees.
	 * 
	 * @param degrees Angle in degrees
	 */
	public void setIsoAngle3Deg(float degrees) {
		this.angle3 = BDIFTypes.angleFromDegrees(degrees, BDIFStandard.ISO);
	}

	@Override
	public String toString() {
		// A null format is passed on to the native formatter.
		return toString(null);
	}

	private static native int FmrDeltaToStringN(FMRDeltaData data, HNString str, HNStringByReference pString);
	/**
	 * Returns a string that represents current object.
	 * @param str A string that specifies format of returning string.
	 * @return A string that represents current object.
	 */
	public final String toString(String str) {
		NStringWrapper strw = new NStringWrapper(str);
		try {
			FMRDeltaData data = new FMRDeltaData();
			try {
				data.setObject(this);
				HNStringByReference hString = new HNStringByReference();
				// The native formatter reads data, loaded from this object just above, so it sees
				// the current coordinates and all three angles.
				NResult.check(FmrDeltaToStringN(data, strw.getHandle(), hString));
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

	private static native int FmrDeltaTypeOf(HNObjectByReference ppTypeN);
	/**
	 * Returns native type.
	 * @return native type.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference hType = new HNObjectByReference();
		// The status is checked before the handle is read, so a failing call leaves nothing for
		// the finally block to release.
		NResult.check(FmrDeltaTypeOf(hType));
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
		// This registers the native methods when the class loads. It also links FMRDelta with
		// FMRDeltaData as its native structure form, so the type lookup can use FmrDeltaTypeOf.
		Native.register(FMRDelta.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference handleRef) {
				return FmrDeltaTypeOf(handleRef);
			}
		}, FMRDelta.class, FMRDeltaData.class);
		Native.register(FMRDelta.class, NBiometrics.NATIVE_LIBRARY);
	}

}
