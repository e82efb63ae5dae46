/*
 * Two constants, CURRENT then STRICT, with ordinals 0 and 1.
 */
package com.pelnenor.ncheck.dataService.bo;

public enum ShiftSelectionEnum {
	CURRENT, STRICT
}
