package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.FMRMinutiaData;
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
 * Mutable minutia value with public fields; toString copies them into a native FMRMinutiaData
 * structure on each call.
 */
public final class FMRMinutia {

	public short x;
	public short y;
	public BDIFFPMinutiaType type;
	/**
	 * Holds the encoded angle in the units of a BDIFStandard, not radians or degrees; use the
	 * getters and setters that take a standard to convert.
	 */
	public byte angle;
	public byte quality;

	static {
		// The native methods must be bound before the type-map callback below can call
		// FmrMinutiaTypeOf.
		Native.register(FMRMinutia.class, NBiometrics.NATIVE_LIBRARY);
		// Maps this class to its JNA structure so native type lookups resolve to FMRMinutia.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference phType) {
				return FmrMinutiaTypeOf(phType);
			}
		}, FMRMinutia.class, FMRMinutiaData.class);
		Native.register(FMRMinutia.class, NBiometrics.NATIVE_LIBRARY);
	}

	/**
	 * Creates a new instance of this class with x, y = 0, angle = 0, type = BDIFFPMinutiaType.END and quality = 0.
	 */
	public FMRMinutia() {
		this((short) 0, (short) 0, BDIFFPMinutiaType.END, (byte) 0);
	}

	/**
	 * Creates a new instance of this class with given x, y, angle and type parameters and quality = 0.
	 * @param x Minutia X coordinate.
	 * @param y Minutia Y coordinate.
	 * @param type Minutia's type.
	 * @param angle Minutia's angle.
	 */
	public FMRMinutia(short x, short y, BDIFFPMinutiaType type, byte angle) {
		this(x, y, type, angle, (byte) 0);
	}

	/**
	 * Creates a new instance of this class with given x, y, angle, type and quality parameters.
	 * @param x Minutia X coordinate
	 * @param y Minutia Y coordinate
	 * @param type Minutia's type
	 * @param angle Minutia's angle
	 * @param quality Minutia's quality.
	 */
	public FMRMinutia(short x, short y, BDIFFPMinutiaType type, byte angle, byte quality) {
		this.x = x;
		this.y = y;
		this.type = type;
		this.angle = angle;
		this.quality = quality;
	}

	/**
	 * Creates a new instance of this class.
	 * @param x Minutia X coordinate
	 * @param y Minutia Y coordinate
	 * @param type Minutia's type
	 * @param angle Angle in radians
	 * @param quality Minutia's quality.
	 * @param standard An angle standard constant.
	 */
	public FMRMinutia(short x, short y, BDIFFPMinutiaType type, double angle, byte quality, BDIFStandard standard) {
		// The angle is converted and checked before delegating, so an invalid angle throws before
		// any field is set.
		this(x, y, type, checkAngle(BDIFTypes.angleFromRadians(angle, standard)), quality);
	}

	/**
	 * Creates a new instance of this class.
	 * @param x Minutia X coordinate
	 * @param y Minutia Y coordinate
	 * @param type Minutia's type
	 * @param angle Angle in radians
	 * @param standard An angle standard constant.
	 */
	public FMRMinutia(short x, short y, BDIFFPMinutiaType type, double angle, BDIFStandard standard) {
		this(x, y, type, angle, (byte) 0, standard);
	}

	private static native int FmrMinutiaToStringN(FMRMinutiaData minutia, HNString stringBuilder, HNStringByReference phString);

	/**
	 * Rejects only negative encodings; values above 127 keep their low 8 bits in the signed byte,
	 * so 200 is stored as -56.
	 */
	private static byte checkAngle(int angle) {
		if (angle < 0) {
			throw new IllegalArgumentException("Invalid angle");
		}
		return (byte) angle;
	}

	/**
	 * Gets FMRMinutia type instance.
	 * @return FMRMinutia type instance.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference phType = new HNObjectByReference();
		// Throws on a native error before phType is read.
		NResult.check(FmrMinutiaTypeOf(phType));
		HNObject hType = phType.getValue();
		try {
			NType type = NObject.fromHandle(hType, true, true, NType.class);
			// Ownership of the handle has passed to the returned object
			hType = null;
			return type;
		} finally {
			// Sees a non-null handle only if fromHandle threw, so the type handle is released
			// instead of leaked.
			NObject.unref(hType);
		}
	}

	private static native int FmrMinutiaTypeOf(HNObjectByReference phType);

	/**
	 * Gets angle of the minutia in radians using specified standard.
	 * @param standard Standard.
	 * @return Angle in radians.
	 */
	public double getAngle(BDIFStandard standard) {
		return BDIFTypes.angleToRadians(angle, standard);
	}

	/**
	 * Gets angle of the minutia in degrees using specified standard.
	 * @param standard Standard.
	 * @return Angle in degrees.
	 */
	public float getAngleDeg(BDIFStandard standard) {
		return BDIFTypes.angleToDegrees(angle, standard);
	}

	/**
	 * Gets angle of the minutia in radians using ANSI standard.
	 * @return Angle in radians.
	 */
	public double getAnsiAngle() {
		return getAngle(BDIFStandard.ANSI);
	}

	/**
	 * Gets angle of the minutia in degrees using ANSI standard.
	 * @return Angle in degrees.
	 */
	public float getAnsiAngleDeg() {
		return getAngleDeg(BDIFStandard.ANSI);
	}

	/**
	 * Gets angle of the minutia in radians using ISO standard.
	 * @return Angle in radians.
	 */
	public double getIsoAngle() {
		return getAngle(BDIFStandard.ISO);
	}

	/**
	 * Gets angle of the minutia in degrees using ISO standard.
	 * @return Angle in degrees.
	 */
	public float getIsoAngleDeg() {
		return getAngleDeg(BDIFStandard.ISO);
	}

	/**
	 * Sets the angle of the minutia using specified standard.
	 * @param angle Angle in radians.
	 * @param standard Standard.
	 */
	public void setAngle(double angle, BDIFStandard standard) {
		this.angle = checkAngle(BDIFTypes.angleFromRadians(angle, standard));
	}

	/**
	 * Sets the angle of the minutia in degrees using specified standard.
	 * @param angle Angle in degrees.
	 * @param standard Standard.
	 */
	public void setAngleDeg(float angle, BDIFStandard standard) {
		this.angle = checkAngle(BDIFTypes.angleFromDegrees(angle, standard));
	}

	/**
	 * Sets the angle of the minutia in radians using ANSI standard.
	 * @param angle Angle in radians.
	 */
	public void setAnsiAngle(double angle) {
		setAngle(angle, BDIFStandard.ANSI);
	}

	/**
	 * Sets the angle of the minutia in degrees using ANSI standard.
	 * @param angle Angle in degrees.
	 */
	public void setAnsiAngleDeg(float angle) {
		setAngleDeg(angle, BDIFStandard.ANSI);
	}

	/**
	 * Sets the angle of the minutia in radians using ISO standard.
	 * @param angle Angle in radians.
	 */
	public void setIsoAngle(double angle) {
		setAngle(angle, BDIFStandard.ISO);
	}

	/**
	 * Sets the angle of the minutia in degrees using ISO standard.
	 * @param angle Angle in degrees.
	 */
	public void setIsoAngleDeg(float angle) {
		setAngleDeg(angle, BDIFStandard.ISO);
	}

	@Override
	public String toString() {
		return toString(null);
	}

	public final String toString(String format) {
		NStringWrapper stringBuilder = new NStringWrapper(format);
		try {
			FMRMinutiaData data = new FMRMinutiaData();
			try {
				// Snapshots the current fields; changes made after this call do not affect the
				// formatted text.
				data.setObject(this);
				HNStringByReference phString = new HNStringByReference();
				NResult.check(FmrMinutiaToStringN(data, stringBuilder.getHandle(), phString));
				HNString hString = phString.getValue();
				try {
					// The Java string is built before the native string is freed below.
					return NTypes.toString(hString);
				} finally {
					NTypes.free(hString);
				}
			} finally {
				// Nested finally blocks release the structure and the format wrapper in reverse
				// order of creation, even when formatting fails.
				data.dispose();
			}
		} finally {
			stringBuilder.dispose();
		}
	}
}
