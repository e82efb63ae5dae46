/*
 * Binds active users into RecyclerView rows with the user_info_item layout, showing the name, the
 * last log time to the minute and an avatar border color, and reports row clicks through
 * UserClickListener. users is the source list used by filtering and refresh, while displayedUsers
 * is a separate list object that every holder captures and that replaceItems empties and refills
 * in place. Filtering, setUsers and refresh all end in replaceItems, so the rows on screen change
 * only through it. onCreateViewHolder and onBindViewHolder just delegate to createHolder and
 * bindHolder.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.control.AppSettings;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.dataService.util.OperationMode;
import com.pelnenor.ncheck.logging.BitmapLoader;
import com.pelnenor.ncheck.logging.SettingsManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActiveUserRecyclerAdapter extends RecyclerView.Adapter implements Filterable {
    private static final String TAG = "j";
    private final UserRecyclerFilter filter;
    /**
     * Shared by every holder; each click is passed here together with the user at the clicked row.
     */
    private final UserClickListener listener;
    /**
     * Source list for filtering and refresh, replaced by setUsers.
     */
    private List<ActiveUserView> users;
    /**
     * Never reassigned after the constructor, because holders keep this exact list object to look
     * up clicked users; a new list here would leave them reading old contents.
     */
    private List<ActiveUserView> displayedUsers;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * One Calendar reused across binds and reset by setTime for each user.
     */
    private Calendar calendar = Calendar.getInstance();


    public interface UserClickListener {
        void onUserClick(ActiveUserView user);
    }

    public ActiveUserRecyclerAdapter( UserClickListener listener, List<ActiveUserView> users) {
        this.filter = new UserRecyclerFilter();
        this.listener = listener;
        this.users = users;
        // Own copy, so that replacing the shown items does not clear the source list
        this.displayedUsers = users != null ? new ArrayList<>(users) : new ArrayList<ActiveUserView>();
    }

    /**
     * Empties and refills displayedUsers in place. The old size is read before clear so the
     * removal notice covers the rows that were there: 5 rows replaced by 3 give a removal of range
     * 0..5 and then an insertion of range 0..3.
     */
    private void replaceItems(List<ActiveUserView> nUsers) {
        int oldSize = displayedUsers.size();
        displayedUsers.clear();
        notifyItemRangeRemoved(0, oldSize);
        notifyDataSetChanged();
        displayedUsers.addAll(nUsers);
        notifyItemRangeInserted(0, displayedUsers.size());
    }

    public ActiveUserRecyclerViewHolder createHolder(ViewGroup parent, int viewType) {

        // Inflated with parent to get layout params but not attached, since RecyclerView attaches
        // the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_info_item, parent, false);
        final ActiveUserRecyclerViewHolder holder = new ActiveUserRecyclerViewHolder(view, listener, displayedUsers);
        return holder;
    }

    public void refresh() {
        // Shows the whole source list again and drops any filter result.
        replaceItems(users);
    }

    public void bindHolder(ActiveUserRecyclerViewHolder holder, int position) {
        ActiveUserView user = null;
        // An out-of-range position leaves the holder as it was.
        if (displayedUsers != null && displayedUsers.size() > position) {
            user = displayedUsers.get(position);
        }
        if (user == null) {
            return;
        }
        holder.nameView.setText(user.getFirstName() + " " + user.getLastName());
        if(user.getLastLogTime()!=null) {
            Date mDate = user.getLastLogTime();
            calendar.setTime(mDate);
            // Only years after 2000 are printed: a time in 1999 leaves the field blank.
            String lastUpdate = dateFormat.format(calendar.getTime());
            // Dates up to the year 2000 are shown as empty
            if(calendar.get(Calendar.YEAR)>2000) {
                holder.lastUpdateView.setText(lastUpdate);
            }else{
                holder.lastUpdateView.setText("");
            }
        }else{
            holder.lastUpdateView.setText("");
        }
        // While the app runs in ONLINE mode with offline support enabled, every avatar gets a
        // black border and the user's status is ignored; otherwise blocked takes precedence over
        // online.
        if (SettingsManager.getInstance().getApplicationMode() == OperationMode.ONLINE && AppSettings.isOfflineEnabled()) {
            holder.avatarView.setBorderColor(holder.avatarView.getResources().getColor(R.color.black));
        } else
        if (user.getStatus() == UserStatus.Blocked){
            holder.avatarView.setBorderColor(holder.avatarView.getResources().getColor(R.color.gray));
        } else if (user.is_isOnline()) {
            holder.avatarView.setBorderColor(holder.avatarView.getResources().getColor(R.color.green));
        } else {
            holder.avatarView.setBorderColor(holder.avatarView.getResources().getColor(R.color.red));
        }

        byte[] photo = user.getPhoto();
        // Reset to the placeholder before decoding so a recycled holder never shows the previous
        // user's photo.
        holder.avatarView.setImageResource(R.drawable.ic_person_black_36dp);

        if (photo != null) {
            Bitmap bitmap = BitmapLoader.decodeSampled(photo, 80, 80);
            if (bitmap != null) {
                holder.avatarView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Static, so it holds no reference to the adapter; it receives the listener and the displayed
     * list through its constructor.
     */
    static class ActiveUserRecyclerViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView avatarView;
        private TextView lastUpdateView;
        private TextView nameView;

        public ActiveUserRecyclerViewHolder(View view, final UserClickListener listener, final List<ActiveUserView> displayedUsers) {
            super(view);
            nameView = view.findViewById(R.id.full_name);
            avatarView = view.findViewById(R.id.profilePic);
            lastUpdateView = view.findViewById(R.id.last_update);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the user from the shared displayed list at the holder's current
                    // adapter position, so the click reflects the list as it stands after any
                    // filter.
                    ActiveUserView user = displayedUsers.get(getAdapterPosition());
                    listener.onUserClick(user);
                }
            });
        }
    }

    /**
     * The new list becomes the base for later filtering and refresh and is shown in full right
     * away.
     */
    public void setUsers(List<ActiveUserView> users) {
        this.users = users;
        replaceItems(this.users);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        if (displayedUsers != null) {
            return displayedUsers.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position) {
        bindHolder((ActiveUserRecyclerViewHolder) rvHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    private class UserRecyclerFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            final String scPrefix = prefix.toString().toLowerCase();
            final FilterResults results = new FilterResults();
            // Filters the whole source list each time, not the subset currently shown.
            final List<ActiveUserView> users = ActiveUserRecyclerAdapter.this.users;
            final int count = users.size();
            final ArrayList<ActiveUserView> newValues = new ArrayList<>(count);
            ActiveUserView user;
            String searchStr;
            for (int i = 0; i < count; i++) {
                user = users.get(i);
                // The fields are joined without separators, so a query can match across them, and
                // an empty query keeps every user.
                searchStr = user.getFirstName() + user.getLastName() + user.getLoginName() + user.getEmailAddress();
                if (searchStr.toLowerCase().contains(scPrefix)) {
                    newValues.add(user);
                }
            }
            results.values = newValues;
            results.count = newValues.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; replaceItems copies the matches into displayedUsers.
            replaceItems((ArrayList<ActiveUserView>) results.values);
        }
    }
}
