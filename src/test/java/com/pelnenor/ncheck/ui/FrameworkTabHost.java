package com.pelnenor.ncheck.ui;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own TabHost shadow looks the tab widget up in the activity, where it is not yet
 * while a fragment builds its view; this empty shadow takes its place so TabHost runs its own code.
 */
@Implements(TabHost.class)
public class FrameworkTabHost {
}
