package com.pelnenor.jna;

import com.sun.jna.Callback;

/**
 * Base of the native callback interfaces; each declares one invoke method.
 */
public interface NCallback extends Callback {
}
