/*
 * Holds process-wide static state: labels keyed by setting, and a page index and page size that
 * both start at zero.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import com.pelnenor.ncheck.dataService.bo.SettingsEnum;

import java.util.HashMap;
import java.util.Map;

public class SettingsStore {
    public static final Map<SettingsEnum, String> settingLabels = new HashMap<>();


    public static int pageIndex;

    public static int pageSize;

}
