package com.pelnenor.ncheck.capture;

public class Defaults {
	/**
	 * Not final, so any class can reassign this and readers see the latest value.
	 */
	public static int initialValue=1;
}
