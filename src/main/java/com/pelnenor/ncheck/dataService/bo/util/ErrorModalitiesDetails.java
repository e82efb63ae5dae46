/*
 * Holds three settings from an ErrorModalitiesDetails element in the NCheck.Core.Model namespace:
 * an expiry in days, a maximum count and a save flag, written in that order.
 */
package com.pelnenor.ncheck.dataService.bo.util;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false, name = "ErrorModalitiesDetails")
@Namespace(reference = "NCheck.Core.Model")
@Order(elements = { "ExpireTimeInDays", "MaxCount", "SaveErrorModalities" })
public class ErrorModalitiesDetails {

	// All three fields are primitives with required false, so an absent element leaves 0 or false
	// rather than null.
	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private int ExpireTimeInDays;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private int MaxCount;

	@Namespace(reference = "NCheck.Core.Model")
	@Element(required = false)
	private boolean SaveErrorModalities;

	// Returns the day count as received; no unit conversion happens here.
	public int getExpireTimeInDays() {
		return ExpireTimeInDays;
	}

	public int getMaxCount() {
		return MaxCount;
	}

	public boolean isSaveErrorModalities() {
		return SaveErrorModalities;
	}

	public void setExpireTimeInDays(int expireTimeInDays) {
		ExpireTimeInDays = expireTimeInDays;
	}

	public void setMaxCount(int maxCount) {
		MaxCount = maxCount;
	}

	public void setSaveErrorModalities(boolean saveErrorModalities) {
		SaveErrorModalities = saveErrorModalities;
	}
}
