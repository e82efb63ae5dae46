/*
 * Defines the WrappedObject XML root whose children are arbitrary objects; the default namespace
 * is NCheck.Core.Services and the prefix a is bound to NCheck.Core.Model.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "WrappedObject", strict = false)
@NamespaceList(value = { @Namespace(reference = "NCheck.Core.Services"),
		@Namespace(prefix = "a", reference = "NCheck.Core.Model") })
public class WrapObject {

	// Required keeps its default of true here, unlike the list holders that set it to false.
	@ElementList(inline = true, name = "WrappedElementList", type = Object.class)
	private List<Object> list;

	public final List<Object> getList() {
		return list;
	}

	public final void setList(List<Object> list) {
		this.list = list;
	}
}
