/*
 * Holds a communication standard plus enabled, level, debug and strict settings, of which only the
 * standard has a getter. The five-argument constructor wraps its int in a new CommStandard, so an
 * unaccepted code prints a stack trace instead of failing construction.
 */
package com.sollano.capture;

public class DeviceConfig {

	private CommStandard standard;
	private boolean enabled;
	private int level;
	private boolean debug;
	private boolean strict;

	public DeviceConfig() {

		enabled = false;
		level = 0;
		standard = new CommStandard();
		debug = false;
		strict = false;

	}

	public DeviceConfig(int standard, boolean enabled, int level,
			boolean debug, boolean strict) {
		this.standard = new CommStandard(standard);
		this.enabled = enabled;
		this.level = level;
		this.debug = debug;
		this.strict = strict;
	}

	public CommStandard getStandard() {

		return standard;

	}
}
