/*
 * Holds a customer-defined custom field for users, made of a customer id with the field name,
 * display text and value type, read and written by Simple XML as a CustomerToUserCustom element.
 * Its accessors are final, and toString gives a one-line summary for logging.
 */
package com.pelnenor.ncheck.dataService.bo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "CustomerToUserCustom", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"CustomerId", "DisplayText", "FieldName", "ValueType"})
public class CustomerToUserCustom {
	// Each element is optional; the id defaults to 0 and the strings to null when missing.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private long CustomerId;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String DisplayText;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String FieldName;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String ValueType;

	public CustomerToUserCustom() {
	}


	// Declared final, so subclasses cannot override how these values are read or stored.
	public final long getCustomerId() {
		return CustomerId;
	}

	public final String getDisplayText() {
		return DisplayText;
	}

	public final String getFieldName() {
		return FieldName;
	}

	public final String getValueType() {
		return ValueType;
	}

	public final void setCustomerId(long customerId) {
		CustomerId = customerId;
	}

	public final void setDisplayText(String displayText) {
		DisplayText = displayText;
	}

	public final void setFieldName(String fieldName) {
		FieldName = fieldName;
	}

	public final void setValueType(String valueType) {
		ValueType = valueType;
	}

	@Override
	public String toString() {
		// Prints all four fields on one line; null strings appear as the text null.
		return "CustomerId: " + CustomerId + " DisplayText: " + DisplayText + " FieldName: " + FieldName + " ValueType: " + ValueType;
	}
}
