/*
 * Holds a byte array with a separate length field; allocate grows the array only for a larger size
 * and reports whether an array exists.
 */
package com.peltanex.driver;

/**
 * DataBuffer.java : USB Driver Definition
 *
 * Definition of DataBuffer
 */

public class DataBuffer {
    public int length = 0;
    public byte [] data = null;

    public DataBuffer(){
        length = 0;
    }

    public boolean allocate (int size) {
        try {
            if (data != null) {
                // A smaller or equal request keeps the current array and length, so allocate(8)
                // after allocate(16) leaves length at 16.
                if( size > data.length ) {
                    data = new byte[size];
                    length = size;
                }
            } else {
                data = new byte[size];
                length = size;
            }
        } catch (Exception e) {
            // A failed allocation, such as a negative size with no array yet, empties the buffer
            // so allocate returns false.
            data = null;
            length = 0;
        }

        return data != null;
    }
}
