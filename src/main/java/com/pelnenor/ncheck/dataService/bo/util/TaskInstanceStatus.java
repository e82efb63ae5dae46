/*
 * Gives task instance states, each tied to an explicit integer code that is converted both ways.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public enum TaskInstanceStatus {
	Valid(0), DoesNotStartFromFirst(1), SequenceNotFollowed(2), SameEventRepeat(3), SequenceNotFinished(4),
	Deleted(5), CheckedIn(6);

	private final int Code;

	private TaskInstanceStatus(int _code) {
		this.Code = _code;
	}

	/**
	 * Maps a code back to its constant; any value outside 0 to 6 throws AssertionError instead of
	 * returning null.
	 */
	public static TaskInstanceStatus getEnumValue(int n) {

		switch (n) {
		case 0:
			return Valid;
		case 1:
			return DoesNotStartFromFirst;
		case 2:
			return SequenceNotFollowed;
		case 3:
			return SameEventRepeat;
		case 4:
			return SequenceNotFinished;
		case 5:
			return Deleted;
		case 6:
			return CheckedIn;
		}

		throw new AssertionError("Invalid value");
	}

	public int getValue() {
		return Code;
	}
}
