package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pelnenor.ncheck.ui.activity.controlpanel.BaseControlPanelActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.ShiftAdapter;

/**
 * The cached shifts; a tap (or Add) opens ShiftDetailFragment for that shift.
 */
public class ShiftMasterActivity extends BaseControlPanelActivity implements ShiftDetailFragment.OnShiftChangeListener {
    private static final String KEY = "ShiftIndex";

    public ShiftMasterActivity() {
        super(KEY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDetail(KEY)) {
            ShiftDetailFragment fragment = new ShiftDetailFragment();
            fragment.setShiftListener(this);
            showDetail(fragment);
        } else {
            RecyclerView list = new RecyclerView(this);
            list.setLayoutManager(new LinearLayoutManager(this));
            ShiftAdapter adapter = new ShiftAdapter(ControlPanelCache.getAttachedTasks(), new ShiftAdapter.OnShiftClickListener() {
                @Override
                public void onShiftClicked(int selectedIndex) {
                    openDetail(KEY, selectedIndex);
                }
            });
            list.setAdapter(adapter);
            showList(list, adapter::notifyDataSetChanged);
        }
    }

    @Override
    public void onShiftRemoved() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onShiftUpdated() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onShiftAdded() {
        setResult(RESULT_OK);
        finish();
    }
}
