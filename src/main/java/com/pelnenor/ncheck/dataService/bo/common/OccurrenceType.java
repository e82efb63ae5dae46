/*
 * Encodes occurrence kinds as integers 0 to 7 and decodes them; unlike sibling enums, decoding is
 * lenient.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum OccurrenceType {
	NotDefined(0), Optional(1), Once(2), Hourly(3), Daily(4), Monthly(5), Yearly(
			6), CustomCalender(7);

	private final int value;

	private OccurrenceType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static OccurrenceType getEnumValue(int value) {
		switch (value) {
		case 0:
			return NotDefined;
		case 1:
			return Optional;
		case 2:
			return Once;
		case 3:
			return Hourly;
		case 4:
			return Daily;
		case 5:
			return Monthly;
		case 6:
			return Yearly;
		case 7:
			return CustomCalender;
		// Unknown codes such as 9 or -1 return NotDefined instead of throwing, so callers cannot
		// tell them apart from 0.
		default:
			return NotDefined;
		}
	}
}
