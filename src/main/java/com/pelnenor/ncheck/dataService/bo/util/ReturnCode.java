/*
 * Outcome codes held by NCheckServiceObject, where Error is the default before any result is set.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public enum ReturnCode {
	Ok, OperationFailed, Error, DuplicateRecord, DuplicateLoginName, DuplicateEmployeCode, EndpointNotFound, BadRequest, TimeOut, CustomerNotFound, InvalidSession, InvalidGroup, ModalitiesDuplicated
}
