/*
 * Shows a list of users in a RecyclerView and narrows it by a text query. The adapter keeps two
 * lists: users, the full set it was built with, and filteredUsers, the copy that the item count
 * and binding read from. UserFilter scans the full list for each query, and publishResults swaps
 * the matches into filteredUsers in place before asking the view to redraw everything. Tapping a
 * row hands the user bound to that row to the OnUserClickListener.
 */
package com.pelnenor.ncheck.ui.activity.controlpanel.master_detail.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ActiveUserAdapter extends RecyclerView.Adapter implements Filterable{

    /**
     * Full source list. Filtering always scans this one and the adapter never changes it, so
     * clearing the query brings every user back.
     */
    private final List<ActiveUserView> users;
    private List<ActiveUserView> filteredUsers;
    private final UserFilter filter;
    private OnUserClickListener listener;
    private Context context;

    public ActiveUserAdapter(Context context, List<ActiveUserView> users, OnUserClickListener listener) {
        this.context = context;
        this.users = users;
        // A separate copy is needed because publishResults clears filteredUsers; clearing the
        // caller's list itself would empty users too.
        this.filteredUsers = new ArrayList<>(users);
        this.filter = new UserFilter();
        this.listener = listener;
    }

    public interface OnUserClickListener {
        void onUserClicked(ActiveUserView activeUser);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        public View rootView;

        public ActiveUserView user;

        private TextView nameText;
        private TextView emailText;
        private ImageView statusImage;

        public UserViewHolder(View view) {
            super(view);
            rootView = view;
            nameText = (TextView)view.findViewById(R.id.name);
            emailText = (TextView)view.findViewById(R.id.email);
            statusImage = (ImageView)view.findViewById(R.id.imageUserBlocked);
        }
    }

    /**
     * Called from onCreateViewHolder. The item is inflated against the parent without attaching
     * it, so the RecyclerView adds it itself.
     */
    public UserViewHolder createUserHolder(ViewGroup parent, int i) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);
        return new UserViewHolder(rootView);
    }

    public void bindUserViewHolder(final UserViewHolder holder, int position) {

        // Positions index the filtered list, so after a query position 0 is the first match rather
        // than the first user.
        ActiveUserView user = filteredUsers.get(position);
        // Kept on the holder so the click handler reports whichever user is bound when the tap
        // happens, since holders are reused for other rows.
        holder.user = user;

        holder.nameText.setText(user.getFirstName() + " " + user.getLastName());
        holder.emailText.setText(user.getEmailAddress());

        // Set on every bind so that a reused holder always shows the icon.
        holder.statusImage.setVisibility(View.VISIBLE);

        // Only Active users get the online or offline icon, chosen by is_isOnline. Any other
        // status shows the blocked icon.
        if (user.getStatus() == UserStatus.Active)
            holder.statusImage.setImageResource(user.is_isOnline() ? R.drawable.in : R.drawable.out);
        else
            holder.statusImage.setImageResource(R.drawable.blocked);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUserClicked(holder.user);
            }
        });
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        return filteredUsers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

        // The cast holds because onCreateViewHolder only ever creates UserViewHolder.
        bindUserViewHolder((UserViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createUserHolder(viewGroup, i);
    }

    private class UserFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence query) {

            // The user fields and the query are both lower-cased, so matching ignores case.
            String queryString = query.toString().toLowerCase();
            FilterResults results = new FilterResults();
            List<ActiveUserView> entities = users;
            final int count = entities.size();
            final ArrayList<ActiveUserView> filtered = new ArrayList<>();

            // An empty query keeps every user. query.toString() runs above first, so query itself
            // must not be null.
            if (query.length() == 0) {
                filtered.addAll(entities);
            } else {
                for (int i=0; i<count; i++){
                    ActiveUserView entity = entities.get(i);
                    // The four fields are joined with no separator, so a query can match across
                    // their edges. For example, first name Ann and last name Lee give "annlee...",
                    // which contains "nle".
                    if (((entity.getFirstName() + entity.getLastName()
                            + entity.getLoginName() + entity.getEmailAddress())
                            .toLowerCase().contains(queryString))) {
                        filtered.add(entity);
                    }
                }
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence query, FilterResults filterResults) {

            // Runs on the main thread, so filteredUsers only changes there. The list is refilled
            // in place rather than reassigned.
            filteredUsers.clear();
            filteredUsers.addAll((Collection<ActiveUserView>) filterResults.values);
            // Every row is redrawn, since the shown set can change anywhere in the list.
            notifyDataSetChanged();
        }
    }
}
