/*
 * Lists the cached active users in a RecyclerView and passes a tapped user's id to the
 * UserSelectionListener. refresh and filterUsers both go through the adapter created in
 * onCreateView, so they can only be called once the view exists. The listener receives just the
 * id, not the user view object.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.ui.activity.controlpanel.common.ControlPanelCache;
import com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util.ActiveUserAdapter;

public class UserMasterFragment extends Fragment {

    private static final String TAG = UserMasterFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ActiveUserAdapter adapter;

    private UserSelectionListener listener;

    public void setUserSelectionListener(UserSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws the list for changes in the cached users, then reapplies the given filter text so
     * the visible rows stay narrowed to it.
     */
    public void refresh(String filter) {
        adapter.notifyDataSetChanged();

        filterUsers(filter);
    }

    public void filterUsers(String text) {
        adapter.getFilter().filter(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_master_user, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.filter_user_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter works on the shared active-user list from ControlPanelCache, which the event
        // log form also reads.
        adapter = new ActiveUserAdapter(getActivity(), ControlPanelCache.getActiveUsers(), new ActiveUserAdapter.OnUserClickListener() {
            @Override
            public void onUserClicked(ActiveUserView activeUser) {
                listener.onUserSelected(activeUser.getUserId());
            }
        });
        recyclerView.setAdapter(adapter);

        return view;
    }

    public interface UserSelectionListener {
        void onUserSelected(long userId);
    }
}
