/*
 * Represents the communication standard, 1 or 2 with 1 as the default, which toString renders as
 * the USB or UART name. A code that fails validate in the constructor or setValue is not stored;
 * only its stack trace is printed, and the caller receives no error.
 */
package com.sollano.capture;

public class CommStandard extends EnumValue {
    private int[] validValues = { 1, 2 };


    public CommStandard() {
        value = 1;
    }

    public CommStandard(int newStandard) {
        try {
            validate(validValues, newStandard, "IddkCommStd invalid value !");
            value = newStandard;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }
    }

    @Override
    public void setValue(int newStandard) {
        try {
            validate(validValues, newStandard, "IddkCommStd invalid value !");
            value = newStandard;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String retStr = "Invalid value";

        switch (value) {
            case 1:
                retStr = "IDDK_COMM_USB";
                break;
            case 2:
                retStr = "IDDK_COMM_UART";
                break;
        }

        return retStr;
    }
}
