/*
 * Lists the medium codes (lipstick, moisture, food residue, other) shared with the native library
 * and exposes the enum's native type descriptor. The static initializer binds the native
 * type-query function before registering the enum with the type map, because the registered
 * callback invokes that function.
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

public enum ANLPMedium implements NEnum {

    /** Not defined */
    UNSPECIFIED(0),
    /** Lipstick */
    LIPSTICK(1),
    /** Moisture */
    MOISTURE(2),
    /** Food residue */
    FOOD_RESIDUE(3),
    /** Other medium */
    OTHER(9);

    /**
     * OTHER has code 9 but ordinal 4, so get depends on this code-keyed map: get(9) yields OTHER.
     */
    private static final Map<Integer, ANLPMedium> lookup = NTypes.getEnumMap(ANLPMedium.class);
    private int value;

    static {
        Native.register(ANLPMedium.class, NBiometrics.NATIVE_LIBRARY);
        NTypeMap.addEnum(new NCore.NativeTypeOf() {

            @Override
            public int typeOf(final HNObjectByReference pResult) {
                return ANLPMediumTypeOf(pResult);
            }
        }, ANLPMedium.class);
    }

    private static native int ANLPMediumTypeOf(HNObjectByReference ppType);

    public static NType nativeTypeOf() {
        HNObjectByReference ref = new HNObjectByReference();
        NResult.check(ANLPMediumTypeOf(ref));
        HNObject handle = ref.getValue();
        NType type;
        try {
            type = NObject.fromHandle(handle, true, true, NType.class);
        } catch (Throwable th) {
            // On failure, the handle obtained from the native call is released before the
            // exception propagates.
            NObject.unref(handle);
            throw th;
        }
        NObject.unref(null);
        return type;
    }

    private ANLPMedium(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Callers pass the raw code, such as 9 for OTHER, rather than an ordinal.
     */
    public static ANLPMedium get(int value) {
        return NTypes.getEnum(value, lookup);
    }

}
