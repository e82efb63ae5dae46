/*
 * Lists contact line shapes as codes shared with the native library and makes the enum's native
 * type descriptor available. Loading the class registers the native function and adds the enum to
 * the type map through a callback. get maps a raw code back to its constant.
 */
package com.pelnenor.biometrics.standards;

import com.pelnenor.biometrics.NBiometrics;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

public enum ANLPContactLine implements NEnum {

    /** Not defined */
    UNSPECIFIED(0),
    /** Linear */
    LINEAR_CONTACT_LINE(1),
    /** Curved */
    CURVED_CONTACT_LINE(2),
    /** Mixed shape */
    MIXED_SHAPE_CONTACT_LINE(3);

    /**
     * Codes 0 to 3 equal the ordinals here, but lookup still goes through this map, so adding a
     * constant with a gapped code needs no change to get.
     */
    private static final Map<Integer, ANLPContactLine> lookup = NTypes.getEnumMap(ANLPContactLine.class);
    private int value;

    static {
        Native.register(ANLPContactLine.class, NBiometrics.NATIVE_LIBRARY);
        NTypeMap.addEnum(new NCore.NativeTypeOf() {

            @Override
            public int typeOf(final HNObjectByReference pResult) {
                return ANLPContactLineTypeOf(pResult);
            }
        }, ANLPContactLine.class);
    }

    private static native int ANLPContactLineTypeOf(HNObjectByReference ppType);

    public static NType nativeTypeOf() {
        HNObjectByReference ref = new HNObjectByReference();
        NResult.check(ANLPContactLineTypeOf(ref));
        HNObject handle = ref.getValue();
        NType type;
        try {
            type = NObject.fromHandle(handle, true, true, NType.class);
        } catch (Throwable th) {
            // Releases the native handle if wrapping it throws, then rethrows.
            NObject.unref(handle);
            throw th;
        }
        NObject.unref(null);
        return type;
    }

    private ANLPContactLine(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Takes the raw code received from the native side, not an ordinal.
     */
    public static ANLPContactLine get(int value) {
        return NTypes.getEnum(value, lookup);
    }

}
