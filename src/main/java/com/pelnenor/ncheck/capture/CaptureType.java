package com.pelnenor.ncheck.capture;

/**
 * Constants travel to and from the capture service as name() strings and are parsed back with
 * valueOf, so renaming one breaks that exchange.
 */
public enum CaptureType {
	FINGERPRINT,
	FACE,
	IRIS,
	USERNAME,
	BARCODE,
	RFID,
	PASSWORD,
	PIN;
}
