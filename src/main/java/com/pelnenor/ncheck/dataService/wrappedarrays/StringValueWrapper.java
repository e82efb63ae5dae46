package com.pelnenor.ncheck.dataService.wrappedarrays;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Wrapper that serializes a single value under the serialization arrays namespace
 */
@Namespace(prefix = "b", reference = "http://schemas.microsoft.com/2003/10/Serialization/Arrays")
@Root
public class StringValueWrapper {

	/**
	 * This uses the same namespace reference as the class, so the value element shares the b
	 * prefix declared on the root.
	 */
	@Element
	@Namespace(reference = "http://schemas.microsoft.com/2003/10/Serialization/Arrays")
	private String value;

	public final void setValue(String value)
	{
		this.value = value;
	}

}
