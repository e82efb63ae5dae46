/*
 * WRAPPED nests payload tags one level deeper than BARE.
 */
package com.pelnenor.ncheck.dataService.soap;

/**
 * 
 * Layout of SOAP message bodies written and read by {@link SoapMessageConverter}.
 * 
 */
public enum SoapStyle {
    WRAPPED, BARE
}
