/*
 * Holds a head pose as yaw, pitch and roll with one uncertainty per angle, and links the class to
 * native code: the static block binds ANPoseAnglesTypeOf and registers this class with
 * ANPoseAnglesData, while nativeTypeOf turns that function's handle into an NType.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.biometrics.standards.jna.ANPoseAnglesData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class ANPoseAngles {
	public int yaw;
	public int pitch;
	public int roll;
	public int yawUncertainty;
	public int pitchUncertainty;
	public int rollUncertainty;
	public ANPoseAngles(int yaw, int pitch, int roll, int yawUncertainty, int pitchUncertainty, int rollUncertainty) {
		super();
		this.yaw = yaw;
		this.pitch = pitch;
		this.roll = roll;
		this.yawUncertainty = yawUncertainty;
		this.pitchUncertainty = pitchUncertainty;
		this.rollUncertainty = rollUncertainty;
	}
/**
 * All six angles and uncertainties start at zero.
 */
public ANPoseAngles () {
	this(0, 0, 0, 0, 0, 0);
}
static {
		Native.register(ANPoseAngles.class, NBiometrics.NATIVE_LIBRARY);
NTypeMap.addStructure(new NCore.NativeTypeOf() {
		@Override
		public int typeOf(HNObjectByReference hType) {
				return ANPoseAnglesTypeOf(hType);
		}
		}, ANPoseAngles.class, ANPoseAnglesData.class);
}
private static native int ANPoseAnglesTypeOf(HNObjectByReference hType);
public static NType nativeTypeOf() {
HNObjectByReference hType= new HNObjectByReference();
NResult.check(ANPoseAnglesTypeOf(hType));
HNObject typeHandle = hType.getValue();
try {
NType type = NObject.fromHandle(typeHandle, true, true, NType.class);
// the returned object now owns the handle
typeHandle = null;
return type;
} finally {
// On success typeHandle was set to null before the return, so a real handle reaches this call only
// when fromHandle throws and the handle is still unowned.
NObject.unref(typeHandle);
}
}
}
