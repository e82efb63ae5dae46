package com.pelnenor.ncheck.dataService.wrappedarrays;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Wrapper that serializes a single string under the serialization arrays namespace
 */
@Namespace(prefix = "b", reference = "http://schemas.microsoft.com/2003/10/Serialization/Arrays")
@Root
public class StringWrapper {

	/**
	 * This uses the same namespace reference as the class, so the string element shares the b
	 * prefix declared on the root.
	 */
	@Element
	@Namespace(reference = "http://schemas.microsoft.com/2003/10/Serialization/Arrays")
	private String string;

	public final void setString(String string)
	{
		this.string = string;
	}
}
