/*
 * Carries one Long value serialized as an element named long in the namespace declared on the
 * class and field.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Namespace(reference = "http://schemas.microsoft.com/2003/10/Serialization/Arrays", prefix = "b")
public class LongWrapper {
	/**
	 * Required by default, so reading fails when the long element is missing.
	 */
	@Element(name = "long")
	@Namespace(reference = "http://schemas.microsoft.com/2003/10/Serialization/Arrays")
	private Long longval;

	public final Long getLongval() {
		return longval;
	}

	public final void setLongval(Long longval) {
		this.longval = longval;
	}

}
