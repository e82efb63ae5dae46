/*
 * Shows four settings pages, report, client, misc and administrator, in a swipeable ViewPager
 * linked to action-bar tabs. The four fragments are created once in onCreate and the pager adapter
 * hands out those same instances, tagging each with its position as "section_number". Selecting a
 * tab moves the pager, and swiping the pager selects the matching tab, so both show the same page
 * index.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings.AdminSettingsFragment;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings.ClientSettingsFragment;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings.MiscSettingsFragment;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.settings.ReportSettingsFragment;

public class ControlPanelSettingsActivity extends FragmentActivity implements ActionBar.TabListener {
    private ViewPager pager;

    /**
     * Created in onCreate before the adapter is attached; getItem reads these fields, so they must
     * be set before the pager asks for pages.
     */
    private ReportSettingsFragment reportFragment;
    private MiscSettingsFragment miscFragment;
    private AdminSettingsFragment administratorFragment;
    private ClientSettingsFragment clientSettingsFragment;

    /**
     * The page order is fixed as 0 report, 1 client settings, 2 misc, 3 administrator; getItem and
     * getPageTitle must follow the same order and the count of 4.
     */
    public class SettingsPagerAdapter extends FragmentPagerAdapter {
        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle args;
            // Each case writes the position as "section_number" into fresh arguments on the shared
            // fragment; a position outside 0 to 3 throws AssertionError.
            switch (position) {
                case 0:
                    args = new Bundle();
                    args.putInt("section_number", 0);
                    reportFragment.setArguments(args);
                    fragment = reportFragment;
                    break;
                case 1:
                    args = new Bundle();
                    args.putInt("section_number", 1);
                    clientSettingsFragment.setArguments(args);
                    fragment = clientSettingsFragment;
                    break;
                case 2:
                    args = new Bundle();
                    args.putInt("section_number", 2);
                    miscFragment.setArguments(args);
                    fragment = miscFragment;
                    break;
                case 3:
                    args = new Bundle();
                    args.putInt("section_number", 3);
                    administratorFragment.setArguments(args);
                    fragment = administratorFragment;
                    break;
                default:
                    throw new AssertionError("Invalid page number!");
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int resId;
            switch (position) {
                case 0:
                    resId = R.string.report;
                    break;
                case 1:
                    resId = R.string.client_settings;
                    break;
                case 2:
                    resId = R.string.misc;
                    break;
                case 3:
                    resId = R.string.administrator;
                    break;
                default:
                    throw new AssertionError("Invalid page number!");
            }

            // The title is resolved through the outer activity because the adapter has no Context
            // of its own.
            return ControlPanelSettingsActivity.this.getString(resId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.settings));
        setContentView(R.layout.activity_settings);

        reportFragment = new ReportSettingsFragment();
        miscFragment = new MiscSettingsFragment();
        administratorFragment = new AdminSettingsFragment();
        clientSettingsFragment = new ClientSettingsFragment();
        final SettingsPagerAdapter adapter = new SettingsPagerAdapter(getSupportFragmentManager());
        final ActionBar actionBar = getActionBar();

        actionBar.setHomeButtonEnabled(false);
        // Tab mode makes the action bar show the tabs added at the end of onCreate.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Keeps the tab bar in step with swipes: a swipe to page 2 selects tab 2, which then calls
        // onTabSelected with the pager already on that page.
        pager
                .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                });

        // One tab per page, titled like the pager pages, so tab position i maps to page i.
        for (int i = 0; i < adapter.getCount(); i++) {
            actionBar.addTab(
                    actionBar.newTab().setText(adapter.getPageTitle(i)).setTabListener(this));
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab positions equal page indices, so the tab's position is used directly as the page.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
