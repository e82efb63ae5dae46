/*
 * Holds a static method that does nothing, for places where a call is required.
 */
package com.pelnenor.ncheck.logging;

public class NoOp {
    public static void noOp() {
    }
}
