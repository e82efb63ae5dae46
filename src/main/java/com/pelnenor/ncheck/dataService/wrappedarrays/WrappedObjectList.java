/*
 * Serializes an arbitrary list as repeated elements placed directly inside a WrappedStringObject
 * root, using the serialization arrays namespace.
 */
package com.pelnenor.ncheck.dataService.wrappedarrays;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Wrapper that serializes a list inline under the serialization arrays namespace
 */
@NamespaceList({
	@Namespace(reference = "http://schemas.microsoft.com/2003/10/Serialization/Arrays") })
@Root(name = "WrappedStringObject")
public class WrappedObjectList {

	// inline = true omits any surrounding list element; entries are typed as Object.
	@ElementList(inline = true, name = "WrappedElementList", type = Object.class)
	private List<?> list;

	public final void setList(List<?> list)
	{
		this.list = list;
	}
}
