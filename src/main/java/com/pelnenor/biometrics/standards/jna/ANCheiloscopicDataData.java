/*
 * Copies ANCheiloscopicData to and from a 120-byte native structure. Reading decodes integers at
 * fixed offsets into numbers and enum constants, and turns string handles into Java strings.
 * Writing never sets fields directly: it wraps each description in an NStringWrapper and lets the
 * native CreateN fill the whole structure. Because the structure then holds native strings,
 * doDisposeContent hands it to the native Dispose to release them.
 */
package com.pelnenor.biometrics.standards.jna;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.ANCheiloscopicCharacterizationCode;
import com.pelnenor.biometrics.standards.ANCheiloscopicData;
import com.pelnenor.biometrics.standards.ANLPContactLine;
import com.pelnenor.biometrics.standards.ANLPMedium;
import com.pelnenor.biometrics.standards.ANLPSurface;
import com.pelnenor.biometrics.standards.ANLipPathology;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Native form of {@link ANCheiloscopicData}: lpWidth at 0, lpHeight at 4, philtrumHeight at 8, philtrumWidth at 12, upperLpCharacterization at 16, lowerLpCharacterization at 20, lpContactLine at 24, lpCharacterizationDescription at 32, lipPathologies at 40, lipPathologiesDescription at 48, lpSurface at 56, lpSurfaceDescription at 64, lpMedium at 72, lpMediumDescription at 80, lipPositionDescription at 88, facialHairDescription at 96, lpAdditionalDescription at 104, lpComparisonDescription at 112.
 */
public final class ANCheiloscopicDataData extends NStructure<ANCheiloscopicData> {

	static {
		Native.register(ANCheiloscopicDataData.class, NBiometrics.NATIVE_LIBRARY);
	}

	/**
	 * Arguments follow the offset order of the layout; the last one is this structure, which
	 * CreateN writes into.
	 */
	private static native int ANCheiloscopicDataCreateN(int lpWidth, int lpHeight, int philtrumHeight, int philtrumWidth, int upperLpCharacterization, int lowerLpCharacterization, int lpContactLine, HNString lpCharacterizationDescription, int lipPathologies, HNString lipPathologiesDescription, int lpSurface, HNString lpSurfaceDescription, int lpMedium, HNString lpMediumDescription, HNString lipPositionDescription, HNString facialHairDescription, HNString lpAdditionalDescription, HNString lpComparisonDescription, ANCheiloscopicDataData pData);
	private static native int ANCheiloscopicDataDispose(Pointer pData);

	/**
	 * Public and static so a bare Pointer to such a structure can be disposed without a wrapper
	 * object; the status code goes through NResult.check.
	 */
	public static void dispose(Pointer ptr) {
		NResult.check(ANCheiloscopicDataDispose(ptr));
	}

	@Override
	protected void doDisposeContent() {
		// Passes the structure's own memory, since the structure itself is accepted as the Pointer
		// argument.
		dispose(this);
	}

	public ANCheiloscopicDataData() {
		// 120 bytes: the last string handle sits at offset 112 and takes 8 bytes. Offset 28 is
		// left unused so lpCharacterizationDescription starts on an 8-byte boundary at 32.
		super(120);
	}

	@Override
	protected ANCheiloscopicData doGetObject() {
		ANCheiloscopicData value = new ANCheiloscopicData();
		value.lpWidth = getInt(0);
		value.lpHeight = getInt(4);
		value.philtrumHeight = getInt(8);
		value.philtrumWidth = getInt(12);
		// Enum fields are stored as their integer codes and turned back into constants through
		// each type's get.
		value.upperLpCharacterization = ANCheiloscopicCharacterizationCode.get(getInt(16));
		value.lowerLpCharacterization = ANCheiloscopicCharacterizationCode.get(getInt(20));
		value.lpContactLine = ANLPContactLine.get(getInt(24));
		// Each description slot holds a native string handle, which NTypes.toString converts into
		// a Java string.
		value.lpCharacterizationDescription = NTypes.toString(new HNString(getPointer(32)));
		value.lipPathologies = ANLipPathology.get(getInt(40));
		value.lipPathologiesDescription = NTypes.toString(new HNString(getPointer(48)));
		value.lpSurface = ANLPSurface.get(getInt(56));
		value.lpSurfaceDescription = NTypes.toString(new HNString(getPointer(64)));
		value.lpMedium = ANLPMedium.get(getInt(72));
		value.lpMediumDescription = NTypes.toString(new HNString(getPointer(80)));
		value.lipPositionDescription = NTypes.toString(new HNString(getPointer(88)));
		value.facialHairDescription = NTypes.toString(new HNString(getPointer(96)));
		value.lpAdditionalDescription = NTypes.toString(new HNString(getPointer(104)));
		value.lpComparisonDescription = NTypes.toString(new HNString(getPointer(112)));
		return value;
	}

	@Override
	protected void doSetObject(ANCheiloscopicData value) {
		// One wrapper per description, each in its own try, so that if a later wrapper or the
		// native call throws, every wrapper made so far is still disposed, innermost first.
		NStringWrapper lpCharacterizationDescription = new NStringWrapper(value.lpCharacterizationDescription);
		try {
			NStringWrapper lipPathologiesDescription = new NStringWrapper(value.lipPathologiesDescription);
			try {
				NStringWrapper lpSurfaceDescription = new NStringWrapper(value.lpSurfaceDescription);
				try {
					NStringWrapper lpMediumDescription = new NStringWrapper(value.lpMediumDescription);
					try {
						NStringWrapper lipPositionDescription = new NStringWrapper(value.lipPositionDescription);
						try {
							NStringWrapper facialHairDescription = new NStringWrapper(value.facialHairDescription);
							try {
								NStringWrapper lpAdditionalDescription = new NStringWrapper(value.lpAdditionalDescription);
								try {
									NStringWrapper lpComparisonDescription = new NStringWrapper(value.lpComparisonDescription);
									try {
										// Every enum field must be set, since getValue is called
										// on each and a null throws NullPointerException before
										// CreateN runs; the string handles are lent only for this
										// call.
										NResult.check(ANCheiloscopicDataCreateN(value.lpWidth, value.lpHeight, value.philtrumHeight, value.philtrumWidth, value.upperLpCharacterization.getValue(), value.lowerLpCharacterization.getValue(), value.lpContactLine.getValue(), lpCharacterizationDescription.getHandle(), value.lipPathologies.getValue(), lipPathologiesDescription.getHandle(), value.lpSurface.getValue(), lpSurfaceDescription.getHandle(), value.lpMedium.getValue(), lpMediumDescription.getHandle(), lipPositionDescription.getHandle(), facialHairDescription.getHandle(), lpAdditionalDescription.getHandle(), lpComparisonDescription.getHandle(), this));
									} finally {
										// Released right after CreateN returns; this class keeps
										// no reference to the wrappers afterwards.
										lpComparisonDescription.dispose();
									}
								} finally {
									lpAdditionalDescription.dispose();
								}
							} finally {
								facialHairDescription.dispose();
							}
						} finally {
							lipPositionDescription.dispose();
						}
					} finally {
						lpMediumDescription.dispose();
					}
				} finally {
					lpSurfaceDescription.dispose();
				}
			} finally {
				lipPathologiesDescription.dispose();
			}
		} finally {
			lpCharacterizationDescription.dispose();
		}
	}
}
