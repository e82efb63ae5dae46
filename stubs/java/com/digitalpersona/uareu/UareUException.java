package com.digitalpersona.uareu;

/**
 * Stand-in for the DigitalPersona U.are.U SDK's error (the SDK is not available).
 */
public class UareUException extends Exception {
	private final int code;

	public UareUException(int code) {
		super("U.are.U error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
