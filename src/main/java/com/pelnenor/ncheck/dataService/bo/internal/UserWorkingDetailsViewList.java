/*
 * Maps the UserWorkingDetailsView entries inside a ReturnValue XML element to a list; its
 * accessors are not final, so a subclass can override them.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.view.UserWorkingDetailsView;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ReturnValue", strict = false)
public class UserWorkingDetailsViewList {

	@ElementList(inline = true, required = false, type = UserWorkingDetailsView.class)
	private List<UserWorkingDetailsView> list;

	public List<UserWorkingDetailsView> getList() {
		return list;
	}

	public void setList(List<UserWorkingDetailsView> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		// With no entries parsed the field is null and the text is Empty List.
		if (list != null) {
			return "Number of Items: " + list.size();
		} else {
			return "Empty List";
		}
	}

}
