/*
 * Generic result holder pairing a value of type T with a ReturnCode; Code starts as Error and
 * ReturnValue as null until the setters are called.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public class NCheckServiceObject<T> {
	public T ReturnValue;
	public ReturnCode Code = ReturnCode.Error;

	public ReturnCode getCode() {
		return Code;
	}

	public T getValue() {
		return ReturnValue;
	}

	public void setCode(ReturnCode code) {
		Code = code;
	}

	public void setValue(T value) {
		ReturnValue = value;
	}

}
