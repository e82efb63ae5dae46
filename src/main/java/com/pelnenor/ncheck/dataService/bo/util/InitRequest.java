/*
 * Carries a customer id and a device id as text in an InitRequest element of the NCheck.Core.Model
 * namespace, with CustomerId written first.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "InitRequest")
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "CustomerId", "DeviceId" })
public class InitRequest {

	// Both ids are optional; an absent element parses to null, and a null field is left out when
	// writing.
	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private String CustomerId;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private String DeviceId;

	public final String getCustomerId() {
		return CustomerId;
	}

	public final String getDeviceId() {
		return DeviceId;
	}

	public final void setCustomerId(String customerId) {
		CustomerId = customerId;
	}

	public final void setDeviceId(String deviceId) {
		DeviceId = deviceId;
	}

}
