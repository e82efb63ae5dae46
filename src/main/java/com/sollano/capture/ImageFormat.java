/*
 * An image format code for the IDDK layer: the int from EnumValue, limited by validate to six
 * codes, with toString giving each code's constant name. Both the int constructor and setValue
 * check the code, but on a bad one they only print a stack trace.
 */
package com.sollano.capture;

public class ImageFormat extends  EnumValue{


	/**
	 * Only these six codes are accepted; the default constructor picks 2.
	 */
	private int[] validValues ={ 2, 6, 10, 14, 130, 138 };


    public ImageFormat() {
        value = 2;
    }

    /**
     * An invalid format is logged, not thrown, and value stays as the base class left it.
     */
    public ImageFormat(int format){

        try {
        // A bad format leaves value at the base class's 0, and toString then reports it as Invalid
        // value.
        validate(validValues,format,"IddkImageFormat invalid value !");
        value=format;
        } catch (InvalidValueException ive) {
        ive.printStackTrace();
        }

    }

    /**
     * An invalid format keeps the current value and prints a stack trace.
     */
    @Override
    public void setValue(int format){
        try {
            validate(validValues,format,"IddkImageFormat invalid value !");
            value=format;
        } catch (InvalidValueException ive) {
            ive.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String retStr = "Invalid value" ;
        // Any value outside the six codes, such as the 0 left by a rejected constructor argument
        // or a value written directly to the protected field, falls through to the default text.
        switch(value){
            case 2:
                retStr = "IDDK_IFORMAT_MONO_RAW";
                break;
            case 6:
                retStr = "IDDK_IFORMAT_MONO_JPEG";
                break;
            case 10:
                retStr = "IDDK_IFORMAT_MONO_JPEG2000";
                break;
            case 14:
                retStr = "IDDK_IFORMAT_MONO_PNG";
                break;
            case 130:
                retStr = "IDDK_IFORMAT_IRITECH_RAW";
                break;
            case 138:
                retStr = "IDDK_IFORMAT_IRITECH_JPEG2000";
                break;
        }
        return retStr;
    }

}
