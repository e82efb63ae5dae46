package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANCheiloscopicDataData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
* This structure defines general characteristics of lip print template.
*/
public final class ANCheiloscopicData {

	/**
	* The horizontal width of the Lip.
	*/
	public int lpWidth;

	/**
	* The vertical height of the lip.
	*/
	public int lpHeight;

	/**
	* The height of the Philtrum.
	*/
	public int philtrumHeight;

	/**
	* The width of the Philtrum.
	*/
	public int philtrumWidth;

	/**
	* Upper Lip Characterization Code.
	*/
	public ANCheiloscopicCharacterizationCode upperLpCharacterization;

	/**
	* Lower Lip Characterization Code.
	*/
	public ANCheiloscopicCharacterizationCode lowerLpCharacterization;

	/**
	* LP Contact Line. This description will document the lip posture such that the line’s straightness, curvature, or wave pattern
	* is described.
	*/
	public ANLPContactLine lpContactLine;

	/**
	* Description of the printed characteristic on the inner surface of the Lip.
	*/
	public String lpCharacterizationDescription;

	/**
	* Lip pathologies.
	*/
	public ANLipPathology lipPathologies;

	/**
	* Description of the lip pathologies.
	*/
	public String lipPathologiesDescription;

	/**
	* Lip print surface.
	*/
	public ANLPSurface lpSurface;

	/**
	* Description of the lip print surface.
	*/
	public String lpSurfaceDescription;

	/**
	* Lip print medium.
	*/
	public ANLPMedium lpMedium;

	/**
	* Description of the lip print medium.
	*/
	public String lpMediumDescription;

	/**
	* Indicator for description of placement of the lip against the face.
	*/
	public String lipPositionDescription;

	/**
	* Description of different hair types as related to the lips.
	*/
	public String facialHairDescription;

	/**
	* Additional description of the lip print.
	*/
	public String lpAdditionalDescription;

	/**
	* Element is for providing clarification and extra information to the comparison of lip prints.
	*/
	public String lpComparisonDescription;

	static {
		// Binds ANCheiloscopicDataTypeOf to the library. It also registers ANCheiloscopicDataData
		// as this class's structure mapping.
		Native.register(ANCheiloscopicData.class, NBiometrics.NATIVE_LIBRARY);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference hType) {
				return ANCheiloscopicDataTypeOf(hType);
			}
		}, ANCheiloscopicData.class, ANCheiloscopicDataData.class);
	}

	public ANCheiloscopicData() {
		// Enum-typed fields default to their UNSPECIFIED constant rather than null. The four
		// measurements start at 0, and every description string starts as null.
		this(0, 0, 0, 0, ANCheiloscopicCharacterizationCode.UNSPECIFIED, ANCheiloscopicCharacterizationCode.UNSPECIFIED,
		ANLPContactLine.UNSPECIFIED, null, ANLipPathology.UNSPECIFIED, null, ANLPSurface.UNSPECIFIED, null, ANLPMedium.UNSPECIFIED,
		null, null, null, null, null);
	}

	/**
	 * The parameter order differs from the field declaration order. Here facialHairDescription
	 * comes before lipPositionDescription, while the fields declare them the other way round.
	 * Callers passing positional arguments must follow this signature, not the field list. The
	 * same applies to the defaults passed by the no-argument constructor.
	 */
	public ANCheiloscopicData(int lpWidth, int lpHeight, int philtrumHeight, int philtrumWidth,
	ANCheiloscopicCharacterizationCode upperLpCharacterization, ANCheiloscopicCharacterizationCode lowerLpCharacterization,
	ANLPContactLine lpContactLine, String lpCharacterizationDescription, ANLipPathology lipPathologies, String lipPathologiesDescription,
	ANLPSurface lpSurface, String lpSurfaceDescription, ANLPMedium lpMedium, String lpMediumDescription, String facialHairDescription,
	String lipPositionDescription, String lpAdditionalDescription, String lpComparisonDescription) {
		super();
		this.lpWidth = lpWidth;
		this.lpHeight = lpHeight;
		this.philtrumHeight = philtrumHeight;
		this.philtrumWidth = philtrumWidth;
		this.upperLpCharacterization = upperLpCharacterization;
		this.lowerLpCharacterization = lowerLpCharacterization;
		this.lpContactLine = lpContactLine;
		this.lpCharacterizationDescription = lpCharacterizationDescription;
		this.lipPathologies = lipPathologies;
		// The assignments do not follow the parameter order, but each field still receives the
		// argument of the same name.
		this.lpSurface = lpSurface;
		this.lipPathologiesDescription = lipPathologiesDescription;
		this.lpSurfaceDescription = lpSurfaceDescription;
		this.lpMedium = lpMedium;
		this.lpMediumDescription = lpMediumDescription;
		this.facialHairDescription = facialHairDescription;
		this.lipPositionDescription = lipPositionDescription;
		this.lpAdditionalDescription = lpAdditionalDescription;
		this.lpComparisonDescription = lpComparisonDescription;
	}
	
	private native static int ANCheiloscopicDataTypeOf(HNObjectByReference ppType);

	public static NType nativeTypeOf() {
		HNObjectByReference ppType = new HNObjectByReference();
		// The status is checked before the out-handle is read.
		NResult.check(ANCheiloscopicDataTypeOf(ppType));
		HNObject handle = ppType.getValue();
		try {
			// If this throws, the finally block releases the handle. On success handle is cleared
			// first, so the reference now owned by the type is not released.
			NType type = NObject.fromHandle(handle, true, true, NType.class);
			// the returned type now owns the handle
			handle = null;
			return type;
		} finally {
			NObject.unref(handle);
		}
	}

}
