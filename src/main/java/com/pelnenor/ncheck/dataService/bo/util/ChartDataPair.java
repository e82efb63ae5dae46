/*
 * A key and value pair, both text, in a ChartDataPair element of the NCheck.Core.Model namespace,
 * with ItemKey written before ItemValue.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "ChartDataPair")
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "ItemKey", "ItemValue" })
public class ChartDataPair {

	// Field names match the XML element names exactly; an absent element leaves its field null.
	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private String ItemKey;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private String ItemValue;

	public String getItemKey() {
		return ItemKey;
	}

	public String getItemValue() {
		return ItemValue;
	}

	public void setItemKey(String itemKey) {
		ItemKey = itemKey;
	}

	public void setItemValue(String itemValue) {
		ItemValue = itemValue;
	}
}
