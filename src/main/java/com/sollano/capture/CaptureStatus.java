/*
 * Holds a capture-state code and names it in toString; 0 is the default from the no-argument
 * constructor. Both the int constructor and setValue validate against validValues before
 * assigning. An InvalidValueException is printed and swallowed, so value is not changed and the
 * caller gets no signal.
 */
package com.sollano.capture;

public class CaptureStatus extends EnumValue {

    /**
     * 4 is absent from this list and has no case in toString.
     */
    private int[] validValues = { 0, 1, 2, 3, 5 };


    public CaptureStatus(){
        super();
        value = 0;
    }

    public CaptureStatus(int newStatus) {
        super();
        try {
            validate(validValues, newStatus, "IddkCaptureStatus invalid value !");
            value = newStatus;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }

    }

    @Override
    public void setValue(int newStatus){
        try {
            validate(validValues, newStatus, "IddkCaptureStatus invalid value !");
            value = newStatus;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Returned for any value without a case below, including whatever EnumValue leaves in
        // value when validation fails in the constructor.
        String retStr = "Invalid value";

        switch (value) {

            case 0:
                retStr = "IDDK_IDLE";
                break;

            case 1:
                retStr = "IDDK_READY";
                break;

            case 2:
                retStr = "IDDK_CAPTURING";
                break;

            case 3:
                retStr = "IDDK_COMPLETE";
                break;

            case 5:
                retStr = "IDDK_ABORT";
                break;

        }

        return retStr;

    }


}
