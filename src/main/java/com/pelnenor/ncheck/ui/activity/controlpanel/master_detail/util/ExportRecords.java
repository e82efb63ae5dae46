/*
 * Keeps one static, mutable list of identification records shared across the whole process,
 * starting empty.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import com.pelnenor.ncheck.dataService.bo.IdentificationRecord;

import java.util.ArrayList;
import java.util.List;

public class ExportRecords {
	public static List<IdentificationRecord> records = new ArrayList<IdentificationRecord>();
}
