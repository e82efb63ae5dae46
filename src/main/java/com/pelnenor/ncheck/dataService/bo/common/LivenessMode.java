package com.pelnenor.ncheck.dataService.bo.common;

/**
 * Codes 0–5 are explicit and decoded by getEnumValue; keep the two in step when adding a mode.
 */
public enum LivenessMode {
	None(0), // Results of face liveness detection won't be used
	Passive(1), // Analyzes the face image to verify if it belongs to a living
				// person.
	Active(2), // Asks users to perform a certain action so that liveness can be
				// verified.
	PassiveAndActive(3), // If passive liveness check is not successful, active
							// liveness detection asks users to perform a
							// certain action.
	Simple(4), // Verify liveness using the differences (offset sums) between
				// uploaded images.
	Custom(5); // Custom settings for active liveness check

	private final int value;

	private LivenessMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Any other code throws AssertionError instead of falling back to None.
	 */
	public static LivenessMode getEnumValue(int value) {
		switch (value) {
		case 0:
			return None;
		case 1:
			return Passive;
		case 2:
			return Active;
		case 3:
			return PassiveAndActive;
		case 4:
			return Simple;
		case 5:
			return Custom;
		default:
			throw new AssertionError("Invalid value");
		}
	}
}
