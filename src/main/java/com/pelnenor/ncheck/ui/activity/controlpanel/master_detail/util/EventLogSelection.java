/*
 * Holds one process-wide selected event log, null until some code assigns it.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import com.pelnenor.ncheck.dataService.bo.view.EventLogView;

public class EventLogSelection {

	public static EventLogView selectedEventLog = null;
	
}
