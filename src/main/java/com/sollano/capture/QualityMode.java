/*
 * Holds a quality-mode code of 1, 2 or 3, defaulting to 1, and names it as normal, high or very
 * high. The int constructor and setValue both pass the code to validate with validValues. An
 * InvalidValueException is printed and swallowed, so an out-of-range code leaves value as it was
 * and the caller is not told.
 */
package com.sollano.capture;

public class QualityMode extends EnumValue {

    private int[] validValues = { 1, 2, 3 };

    public QualityMode() {
        value = 1;
    }

    public QualityMode(int newMode) {
        try {
            validate(validValues, newMode,
                    "IddkQualityMode invalid value !");
            value = newMode;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }
    }

    @Override
    public void setValue(int newMode) {
        try {
            validate(validValues, newMode,
                    "IddkQualityMode invalid value !");
            value = newMode;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String retStr = "Invalid value";

        switch (value) {
            case 1:
                retStr = "IDDK_QUALITY_NORMAL";
                break;

            case 2:
                retStr = "IDDK_QUALITY_HIGH";
                break;
            case 3:
                retStr ="IDDK_QUALITY_VERY_HIGH";
                break;
        }

        return retStr;
    }

}
