/*
 * Alert levels; ToastHelper picks the toast icon from these.
 */
package com.pelnenor.ncheck.ui.activity.alert;

public enum Severity {
	Information,
	Warning,
	Error
}
