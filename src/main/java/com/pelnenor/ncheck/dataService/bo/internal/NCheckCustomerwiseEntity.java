/*
 * Carries a single optional SystemId string as the NCheckCustomerwiseEntity XML element.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "NCheckCustomerwiseEntity", strict = false)
@Order(elements = { "SystemId" })
public class NCheckCustomerwiseEntity {
	// The element name comes from the field name SystemId, so renaming the field changes the XML.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String SystemId;

	public String getSystemId() {
		return SystemId;
	}

	public void setSystemId(String systemId) {
		SystemId = systemId;
	}

}
