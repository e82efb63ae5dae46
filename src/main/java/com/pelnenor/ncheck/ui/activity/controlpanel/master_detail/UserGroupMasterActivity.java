package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.UserGroupWithTasks;
import com.pelnenor.ncheck.ui.activity.controlpanel.BaseControlPanelActivity;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;

/**
 * The cached user groups; a tap (or Add) opens UserGroupDetailFragment for that group.
 */
public class UserGroupMasterActivity extends BaseControlPanelActivity implements UserGroupDetailFragment.GroupChangeListener {
    private static final String KEY = "usergroupIndex";

    public UserGroupMasterActivity() {
        super(KEY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDetail(KEY)) {
            UserGroupDetailFragment fragment = new UserGroupDetailFragment();
            fragment.setListener(this);
            showDetail(fragment);
        } else {
            ListView list = new ListView(this);
            ArrayAdapter<UserGroupWithTasks> adapter = new ArrayAdapter<UserGroupWithTasks>(this, android.R.layout.simple_list_item_1, ControlPanelCache.getUserGroups());
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openDetail(KEY, position);
                }
            });
            showList(list, adapter::notifyDataSetChanged);
        }
    }

    @Override
    public void onGroupCreated() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onGroupUpdated() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onGroupDeleted() {
        setResult(RESULT_OK);
        finish();
    }
}
