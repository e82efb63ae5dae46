package com.digitalpersona.uareu.dpfpddusbhost;

/**
 * Stand-in for the DigitalPersona U.are.U SDK's USB host error (the SDK is not available).
 */
public class DPFPDDUsbException extends Exception {
	public DPFPDDUsbException(String message) {
		super(message);
	}
}
