/*
 * Describes a customer-defined custom field for events: a field name, display text and value type
 * linked to a customer, mapped by Simple XML to a CustomerToEventCustom element in the
 * NCheck.Core.Model namespace.
 */
package com.pelnenor.ncheck.dataService.bo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Unknown child elements are skipped on read because strict is false.
 */
@Root(name = "CustomerToEventCustom", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"CustomerId", "DisplayText", "FieldName", "ValueType"})
public class CustomerToEventCustom {
	// Unlike the sibling custom-field classes, CustomerId here is text, so a missing element
	// leaves it null rather than 0, and callers pass and receive a String.
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String CustomerId;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String DisplayText;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String FieldName;
	@Element(required = false)
	@Namespace(reference = "NCheck.Core.Model")
	private String ValueType;

	public CustomerToEventCustom() {
	}

	public String getCustomerId()
	{
		return CustomerId;
	}

	public String getDisplayText()
	{
		return DisplayText;
	}

	public String getFieldName()
	{
		return FieldName;
	}

	public String getValueType()
	{
		return ValueType;
	}

	public void setCustomerId(String customerId)
	{
		this.CustomerId = customerId;
	}

	public void setDisplayText(String displayText)
	{
		this.DisplayText = displayText;
	}

	public void setFieldName(String fieldName)
	{
		this.FieldName = fieldName;
	}

	public void setValueType(String valueType)
	{
		this.ValueType = valueType;
	}

}
