/*
 * Holds an operation-mode code of 1 or 2, defaulting to 1, and names it in toString. An invalid
 * code is handled as in the sibling EnumValue types: the stack trace is printed and value is left
 * unchanged.
 */
package com.sollano.capture;

public class CaptureOperationMode extends EnumValue {

    private int[] validValues = { 1, 2 };


    public CaptureOperationMode() {
        // default value
        value = 1;
    }


    public CaptureOperationMode(int newMode) {
        try {
            // If validate throws, the assignment below is skipped and value stays as EnumValue's
            // constructor left it.
            validate(validValues, newMode,
                    "IddkCaptureOperationMode invalid value !");
            value = newMode;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }
    }

    @Override
    public void setValue(int newMode) {
        try {
            validate(validValues, newMode,
                    "IddkCaptureOperationMode invalid value !");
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
                retStr = "IDDK_AUTO_CAPTURE";
                break;

            case 2:
                retStr = "IDDK_OPERATOR_INITIATED_AUTO_CAPTURE";
                break;
        }

        return retStr;
    }

}
