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

/**
 * Image type codes; UNSPECIFIED is -1, the only negative code in these enums, and OTHER is 255, so
 * 26 to 254 have no constant.
 */
public enum ANImageType implements NEnum {

    /** Not defined */
    UNSPECIFIED(-1),
    /** Face - shall be used if no more specific type exists. */
    FACE(0),
    /** Scar */
    SCAR(1),
    /** Mark */
    MARK(2),
    /** Tattoo */
    TATTOO(3),
    /**
     * Frontal view of a differentiated or ungrouped child of either sex presented in a hallway set-up
     * including a standard background and age ruler.
     */
    FRONTAL_C(4),
    /**
     * Rear view of a differentiated or ungrouped child of either sex presented in a hallway set-up
     * including a standard background and age ruler.
     */
    REAR_C(5),
    /**
     * Any view of the head, regardless of how the image was captured (booking system, cell phone, or
     * other), that does not include the age ruler of a booking system. The images is either undefined
     * (face, neck, skull) or not well defined (back of head, neck, skull) and therefore not suitable
     * for any other IMT.
     */
    HEAD(6),
    /**
     * Frontal view of a non-differentiated male child 10 years or older, or of a non-differentiated
     * female child 13 years or older, presented in a hallway set-up including a standard background.
     */
    FRONTAL_N(7),
    /**
     * Rear view of a non-differentiated male child 10 years or older, or of a non-differentiated female
     * child 13 years or older, presented in a standard background setting.
     */
    REAR_N(8),
    /**
     * Image of the hip area or back of a person's torso. May have been captured using a non-standard
     * capture system (cell phone, web cam). Does not meet the requirements of IMT REAR_N or REAR_C.
     */
    TORSO_BACK(9),
    /**
     * Image of the chest or front of a person's torso. May have been captured using a non-standard
     * capture system (cell phone, web cam). Does not meet the requirements of IMT FRONTAL or CHEST.
     */
    TORSO_FRONT(10),
    /** Condition */
    CONDITION(11),
    /** Missing feature. */
    MISSING(12),
    /** Frontal view of the chest with head partially or fully cropped. */
    CHEST(13),
    /**
     * Frontal or rear view of the feet and the bottom part of the legs. The feet may be in shoes.
     */
    FEET(14),
    /** Person's smile. */
    EXTRA_ORAL(15),
    /** Person's open mouth. */
    INTRA_ORAL(16),
    /** Extreme close-up of the lips and teeth. */
    LIP(17),
    /** Front of one or both palms. */
    HANDS_PALM(18),
    /** Back of one or both hands. */
    HANDS_BACK(19),
    /**
     * Frontal view of the genitals and pubic area. These areas may be fully, partially, or not
     * clothed, or in undergarments
     */
    GENITALS(20),
    /** Rear view of the person's buttocks and/or anal region. */
    BUTTOCK(21),
    /** Profile view of the person's right leg, including full length. */
    RIGHT_LEG(22),
    /** Profile view of the person's left leg, including full length. */
    LEFT_LEG(23),
    /** Profile view of the person's right arm, including full length. */
    RIGHT_ARM(24),
    /** Profile view of the person's left arm, including full length. */
    LEFT_ARM(25),
    /** Not defined. */
    OTHER(255);

    /**
     * Keyed by getValue, so get(-1) yields UNSPECIFIED and get(255) yields OTHER; codes without a
     * constant have no entry.
     */
    private static final Map<Integer, ANImageType> lookup = NTypes.getEnumMap(ANImageType.class);
    private int value;

    static {
        // Binds the native methods declared here to the biometrics library during class
        // initialization, before ANImageTypeTypeOf can be called.
        Native.register(ANImageType.class, NBiometrics.NATIVE_LIBRARY);
        NTypeMap.addEnum(new NCore.NativeTypeOf() {

            @Override
            public int typeOf(final HNObjectByReference pResult) {
                return ANImageTypeTypeOf(pResult);
            }
        }, ANImageType.class);
    }

    private static native int ANImageTypeTypeOf(HNObjectByReference ppType);

    public static NType nativeTypeOf() {
        HNObjectByReference ref = new HNObjectByReference();
        // NResult.check raises an exception on a failing native status, so ref.getValue() is read
        // only after success.
        NResult.check(ANImageTypeTypeOf(ref));
        HNObject handle = ref.getValue();
        NType type;
        try {
            type = NObject.fromHandle(handle, true, true, NType.class);
        } catch (Throwable th) {
            // Releases the handle when wrapping fails, so the native reference does not leak, then
            // rethrows the original error.
            NObject.unref(handle);
            throw th;
        }
        NObject.unref(null);
        return type;
    }

    private ANImageType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Turns a native code back into a constant; handling of codes absent from lookup is left to
     * NTypes.getEnum.
     */
    public static ANImageType get(int value) {
        return NTypes.getEnum(value, lookup);
    }

}
