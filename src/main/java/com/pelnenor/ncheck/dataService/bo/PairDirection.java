/*
 * Direction values a PeripheralPair holds in its Direction element.
 */
package com.pelnenor.ncheck.dataService.bo;

public enum PairDirection {
	FromThenTo,
	Invalied;
}
