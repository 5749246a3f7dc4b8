/*
 * Holds an in-memory list of notifications and shows each one as a row with title, message and a
 * formatted time. addNotifications appends a batch and clear empties the list, and both call
 * notifyDataSetChanged so the list view asks getCount and getView again. getView reuses recycled
 * rows through a ViewHolder tag. The context passed in must be a BaseActivity, because row
 * inflation casts it to reach its layout inflater.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalreren.privotia.models.NotificationEx;
import com.dalreren.privotia.utils.Utils;

import privotia.doxpatient.BaseActivity;
import privotia.doxpatient.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    Context mContext;
    List<NotificationEx> mNotifications;

    public NotificationAdapter(Context context) {
        mContext = context;
        mNotifications = new ArrayList<>();
    }

    /**
     * Appends rather than replaces, so passing the same items twice shows them twice; a null list
     * throws from addAll.
     */
    public void addNotifications(List<NotificationEx> notifications) {
        mNotifications.addAll(notifications);
        notifyDataSetChanged();
    }

    public void clear() {
        if (mNotifications!=null)
        mNotifications.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mNotifications==null?0:mNotifications.size();
    }

    @Override
    public NotificationEx getItem(int position) {
        return mNotifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a fresh row to inflate and tag; otherwise it is a recycled row
        // whose tag already holds its ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((BaseActivity) mContext).getLayoutInflater().inflate(R.layout.row_notification, null);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            holder.tvMessage = (TextView) convertView.findViewById(R.id.textViewMessage);
            holder.tvTime = (TextView) convertView.findViewById(R.id.textViewDateTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NotificationEx notification = getItem(position);
        // Any exception while parsing or formatting the time, such as from a missing or malformed
        // value, blanks the time so the row still shows; title and message are set outside this
        // guard.
        try {
            holder.tvTime.setText(Utils.getDisplayDateTime(Utils.parseDateyyyyMMddTHHmmssSSZ(notification.getData().getTime()).getTime()));
        } catch (Exception e) {
            holder.tvTime.setText("");
        }
        holder.tvTitle.setText(notification.getData().getTitle());
        holder.tvMessage.setText(notification.getData().getMessage());
        return convertView;
    }


    class ViewHolder {

        TextView tvTitle, tvMessage, tvTime;
    }
}
