/*
 * Parity settings a Peripheral stores in its Parity XML element.
 */
package com.pelnenor.ncheck.dataService.bo;

public enum Parity {
	None,
	Odd,
	Even,
	Mark,
	Space;
}
