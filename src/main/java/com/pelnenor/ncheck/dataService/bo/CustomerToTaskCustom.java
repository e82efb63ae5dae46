/*
 * Represents a customer-defined custom field for tasks: a customer id plus the field name, display
 * text and value type, exchanged as a CustomerToTaskCustom element through Simple XML in the
 * NCheck.Core.Model namespace.
 */
package com.pelnenor.ncheck.dataService.bo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Extra elements in the input are ignored since strict is false.
 */
@Root(name = "CustomerToTaskCustom", strict = false)
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = {"CustomerId", "DisplayText", "FieldName", "ValueType"})
public class CustomerToTaskCustom {
	// Optional elements: an absent CustomerId reads as 0, absent texts as null.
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

	public CustomerToTaskCustom() {
	}

	public long getCustomerId()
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

	public void setCustomerId(long customerId)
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
