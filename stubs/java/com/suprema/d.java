package com.suprema;

/**
 * Stand-in for the Suprema BioMini SDK's device-event types (the SDK is not available; its
 * obfuscated names are kept).
 */
public class d {
	public enum a_2 { ADDED, REMOVED }
}
