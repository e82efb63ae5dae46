/*
 * Replaces the tab widget lookup of Robolectric's TabHost shadow: the real TabHost, injected
 * through @RealObject, is searched instead of the activity, so the lookup also works for a TabHost
 * that is not yet attached.
 */
package com.pelnenor.ncheck.ui;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost shadow looks the tab widget up in the activity, where it is not yet while
 * a fragment builds its view; this one finds it inside the TabHost, as TabHost itself does.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowTabHost {
    @RealObject
    private TabHost tabHost;

    @Implementation
    @Override
    protected TabWidget getTabWidget() {
        // The search covers only the host's own subtree; if no child carries android.R.id.tabs the
        // result is null, and casting null does not throw.
        return (TabWidget) tabHost.findViewById(android.R.id.tabs);
    }
}
