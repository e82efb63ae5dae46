/*
 * Status values an InitReply can carry, matched by constant name when the XML is read.
 */
package com.pelnenor.ncheck.dataService.bo.util;

public enum InitReplyStatus {

	Error, Accepted, DeviceNotIdentified

}
