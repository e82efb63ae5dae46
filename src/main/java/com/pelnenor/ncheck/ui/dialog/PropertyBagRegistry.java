/*
 * A process-wide static map from a string key to an NPropertyBag, shared by every caller that
 * reads or writes it; the private constructor prevents instances.
 */
package com.pelnenor.ncheck.ui.dialog;

import com.pelnenor.util.NPropertyBag;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection parameters last entered for each scanner plugin, by plugin name.
 */
public final class PropertyBagRegistry {
    public static Map<String, NPropertyBag> propertyBags = new HashMap<String, NPropertyBag>();

    private PropertyBagRegistry() {

    }
}
