/*
 * Stop-bit settings a Peripheral stores in its StopBits XML element.
 */
package com.pelnenor.ncheck.dataService.bo;

public enum StopBits {
	None,
	One,
	Two,
	OnePointFive;
}
