/*
 * Supplies a ListView-style adapter over active users. It inflates one user_info_item row per user
 * and shows the name, the last log time and a round avatar whose border color reflects the blocked
 * or online state. The constructor's list is the source, while getCount, getItem and getView read
 * filteredUsers, which starts as the same list object. UserListFilter builds a new list of matches
 * off the UI thread, and publishResults swaps that list in and notifies the view, so filtering
 * never modifies the source list.
 */
package com.pelnenor.ncheck.ui.activity.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelnenor.ncheck.R;
import com.pelnenor.ncheck.dataService.bo.common.UserStatus;
import com.pelnenor.ncheck.dataService.bo.view.ActiveUserView;
import com.pelnenor.ncheck.logging.BitmapLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActiveUserAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = "i";
    private final List<ActiveUserView> users;
    private final Context context;
    /**
     * Single filter instance returned by every getFilter call.
     */
    private final UserListFilter filter;
    /**
     * Reassigned only by publishResults; until the first filter run it refers to the same list as
     * users.
     */
    private List<ActiveUserView> filteredUsers;
    /**
     * One formatter reused for every row, with second precision, unlike the minute format of the
     * recycler adapter.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ActiveUserAdapter(Context context, List<ActiveUserView> users) {
            this.filter = new UserListFilter();
            this.context = context;
            this.users = users;
            this.filteredUsers = users;
    }

    @Override
    public int getCount() {
        if (filteredUsers != null) {
            return filteredUsers.size();
        } else {
            return 0;
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for a position past the end, and getView treats that as
        // nothing to bind.
        if (filteredUsers == null || filteredUsers.size() <= position) {
            return null;
        }

        return filteredUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when a filter drops items.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ActiveUserListViewHolder holder = null;
        // A new row is inflated and its child views are looked up once; the holder kept in the
        // view's tag lets recycled rows skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.user_info_item, null);
            holder = new ActiveUserListViewHolder();
            holder.nameView = view.findViewById(R.id.full_name);
            holder.avatarView = view.findViewById(R.id.profilePic);
            holder.lastUpdateView = view.findViewById(R.id.last_update);
            view.setTag(holder);
        } else {
            holder = (ActiveUserListViewHolder) view.getTag();
        }

        ActiveUserView user = (ActiveUserView) getItem(position);
        if (user == null) {
            // The row is returned showing whatever the recycled view last displayed.
            return view;
        }

        holder.nameView.setText(user.getFirstName() + " " + user.getLastName());
        if(user.getLastLogTime()!=null) {
            Date mDate = user.getLastLogTime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(mDate);
            // The string is formatted before the year check but used only when the year is after
            // 2000, so a time in 2001 is shown and one on 2000-12-31 leaves the field blank.
            String lastUpdate = dateFormat.format(cal.getTime());
            // Dates up to the year 2000 are shown as empty
            if(cal.get(Calendar.YEAR)>2000) {
                holder.lastUpdateView.setText(lastUpdate);
            } else{
                holder.lastUpdateView.setText("");
            }
        }else{
            // Text is set in every branch so that a recycled row never keeps the previous user's
            // time.
            holder.lastUpdateView.setText("");
        }

        // Blocked takes precedence over online, so a blocked user who is online still gets the
        // gray border.
        if (user.getStatus() == UserStatus.Blocked ){
            holder.avatarView.setBorderColor(parent.getResources().getColor(R.color.gray));
        } else if (user.is_isOnline()) {
            holder.avatarView.setBorderColor(parent.getResources().getColor(R.color.green));
        } else {
            holder.avatarView.setBorderColor(parent.getResources().getColor(R.color.red));
        }

        byte[] photV = user.getPhoto();
        // The placeholder is set first so a recycled row never keeps the previous user's photo
        // when this user has none or decoding returns null.
        holder.avatarView.setImageResource(R.drawable.noimage);
        if (photV != null ) {
            // The photo bytes are decoded again on every bind, with 80 by 80 passed as the
            // requested size.
            Bitmap bitmap = BitmapLoader.decodeSampled(photV, 80, 80);
            if (bitmap != null) {
                holder.avatarView.setImageBitmap(bitmap);
            }
        }
        return view;
    }

    /**
     * Caches the three child views of one row and is stored as the row view's tag.
     */
    private class ActiveUserListViewHolder {
        private TextView nameView;
        private TextView lastUpdateView;
        private CircleImageView avatarView;

    }

    private class UserListFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Case is ignored by lowercasing both the query and the searched text.
            final String scPrefix = prefix.toString().toLowerCase();
            final FilterResults results = new FilterResults();
            // Always searches the full source list, so a new query is not narrowed by the previous
            // result.
            final List<ActiveUserView> users = ActiveUserAdapter.this.users;
            final int count = users.size();
            final ArrayList<ActiveUserView> newValues = new ArrayList<>(count);
            ActiveUserView user;
            String searchStr;
            for (int i = 0; i < count; i++) {
                user = users.get(i);
                // The fields are joined without separators, so a query can match across them:
                // first name Ann and last name Lee match the query nle. An empty query matches
                // every user.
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
            // Runs on the UI thread; replacing the reference rather than the contents leaves the
            // source list untouched.
            filteredUsers = (ArrayList<ActiveUserView>) results.values;
            notifyDataSetChanged();
        }
    }

}
