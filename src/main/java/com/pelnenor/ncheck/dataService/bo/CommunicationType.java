/*
 * Lists connection kinds: Usb, Serial, or NotDefined when neither applies.
 */
package com.pelnenor.ncheck.dataService.bo;

public enum CommunicationType {
    Usb,
    Serial,
    NotDefined
}
