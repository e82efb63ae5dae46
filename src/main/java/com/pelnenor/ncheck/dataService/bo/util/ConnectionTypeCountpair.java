/*
 * Pairs a DeviceConnectionStatEnum value with a count in a ConnectionTypeCountpair element of the
 * NCheck.Core.Model namespace, written in the order ClientConnectionType then Count.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "ConnectionTypeCountpair", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "ClientConnectionType", "Count" })
public class ConnectionTypeCountpair {
	// The enum element is matched by constant name, and a missing element leaves this null.
	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private DeviceConnectionStatEnum ClientConnectionType;

	// Count is a primitive, so an absent element leaves it at 0.
	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private int Count;

	public DeviceConnectionStatEnum getClientConnectionType() {
		return ClientConnectionType;
	}

	public int getCount() {
		return Count;
	}

	public void setClientConnectionType(
			DeviceConnectionStatEnum clientConnectionType) {
		ClientConnectionType = clientConnectionType;
	}

	public void setCount(int count) {
		Count = count;
	}
}
