/*
 * Feeds a ListView with notifications that the caller adds through addNotificationList and resets
 * through clearNotificationList. getView reuses row views through a ViewHolder stored as the view
 * tag, shows the title, description and time since the notification, and highlights unread items.
 * A click is handed to the listener given to setOnItemClickListener together with the bound
 * notification. lastLatestNotificationId is only stored and returned here, for the caller to use.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.komaci.R;
import com.braravia.komaci.model.Notification;
import com.braravia.komaci.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationListViewAdapter extends BaseAdapter {

    private List<Notification> notificationList;
    private Context context;
    /**
     * Kept for the caller; nothing in this adapter reads it.
     */
    private int lastLatestNotificationId;
    private OnItemClickListener onItemClickListener;

    public NotificationListViewAdapter(Context context) {
        this.context = context;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Notification notification);
    }

    @Override
    public int getCount() {
        // Before the first add the list is null, so the ListView sees zero rows.
        return notificationList == null ? 0 : notificationList.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationList == null ? null : notificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Derives the id from the notification's hashCode.
        return notificationList == null ? 0 : notificationList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        final View view;

        // A new row is inflated with its views cached in a ViewHolder tag; a recycled convertView
        // reuses that tag instead of calling findViewById again.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(this.context);

            view = inflater.inflate(R.layout.content_list_view_notification, parent, false);
            viewHolder.notificationTitleTextView = view.findViewById(R.id.textView_notification_title);
            viewHolder.notificationDescTextView = view.findViewById(R.id.textView_notification_desc);
            viewHolder.notificationDateTextView = view.findViewById(R.id.textView_notification_date);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Notification notification = (Notification) getItem(position);
        if (notification != null) {
            viewHolder.notificationTitleTextView.setText(notification.getNotificationTitle());
            viewHolder.notificationDescTextView.setText(notification.getNotificationDescription());
            // Shows the time from the notification's timestamp to the current epoch as text worked
            // out by DateTimeUtil.
            viewHolder.notificationDateTextView.setText(DateTimeUtil.getDateTimeDifference(context, notification.getTimestamp(), DateTimeUtil.getCurrentEpoch()));

            // Highlight the background of unread notifications
            view.setBackgroundColor(ContextCompat.getColor(context,
                    (notification.getReadAt() > 0) ? R.color.color_white : R.color.color_highlight));

            // The listener is set on each bind, so a recycled row always reports the notification
            // it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(v, notification);
                }
            });

            Log.d("###", notification.getId());
        }

        return view;
    }

    public void addNotificationList(List<Notification> notifications) {
        // Creates the list on first use; later calls append, so loaded pages build up in order.
        if (notificationList == null) {
            notificationList = new ArrayList<>();
        }

        this.notificationList.addAll(notifications);
    }

    /**
     * Swaps in a new empty list instead of null, so the count becomes zero and later adds append
     * to it; neither this method nor addNotificationList calls notifyDataSetChanged.
     */
    public void clearNotificationList() {
        this.notificationList = new ArrayList<>();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<Notification> getNotificationList() {
        return notificationList;
    }

    public int getLastLatestNotificationId() {
        return lastLatestNotificationId;
    }

    public void setLastLatestNotificationId(int lastLatestNotificationId) {
        this.lastLatestNotificationId = lastLatestNotificationId;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private static class ViewHolder {
        private TextView notificationTitleTextView;
        private TextView notificationDescTextView;
        private TextView notificationDateTextView;
    }
}
