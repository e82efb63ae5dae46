/*
 * Two choices with no integer codes, unlike sibling enums here.
 */
package com.pelnenor.ncheck.dataService.bo.common;

public enum MissingWorkedEndTimeCalculationMehtod {
	Ignore, UseShiftEnd;
}
