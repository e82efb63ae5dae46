/*
 * Wraps a capture-mode code limited to 1 or 2, defaulting to 1, and renders it as a name in
 * toString. The int constructor and setValue both check the code against validValues. On
 * InvalidValueException they print the stack trace and skip the assignment, so value keeps its
 * inherited or previous setting and the caller is not told.
 */
package com.sollano.capture;

public final class CaptureMode extends EnumValue {
    private int[] validValues = { 1, 2 };


    public CaptureMode(){
        super();
        value = 1;
    }

    public CaptureMode(int newMode) {
        super();

        try {
            validate(validValues, newMode, "IddkCaptureMode invalid value !");
            value = newMode;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }
    }

    @Override
    public void setValue(int newMode) {

        try {
            validate(validValues, newMode, "IddkCaptureMode invalid value !");
            value = newMode;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }

    }

    @Override
    public String toString() {
        String retStr = "Invalid value" ;

        switch(value){

            case 1:
                retStr = "IDDK_TIMEBASED";
                break;
            case 2:
                retStr = "IDDK_FRAMEBASED";
                break;
        }


        return retStr;

    }

}
