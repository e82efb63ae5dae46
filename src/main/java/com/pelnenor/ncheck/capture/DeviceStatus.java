/*
 * States a capture device can be in, one constant per status value.
 */
package com.pelnenor.ncheck.capture;

/**
 * Parsed with valueOf from the service's STATUS string, so constant spellings must match it
 * exactly.
 */
public enum DeviceStatus {	
	DISCONECTED,
	NOT_READY,
	READY,
	CAPTURING;
}
