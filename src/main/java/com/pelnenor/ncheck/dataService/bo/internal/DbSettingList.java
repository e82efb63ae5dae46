/*
 * Collects DbSetting elements placed directly under the root element, whose name is left to the
 * framework default.
 */
package com.pelnenor.ncheck.dataService.bo.internal;

import com.pelnenor.ncheck.dataService.bo.DbSetting;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DbSettingList {
	/**
	 * With no entries the list stays null, so getList callers must handle null.
	 */
	@ElementList(inline = true, required = false, type = DbSetting.class)
	private List<DbSetting> list;

	public final List<DbSetting> getList() {
		return list;
	}

	public final void setList(List<DbSetting> list) {
		this.list = list;
	}
}
