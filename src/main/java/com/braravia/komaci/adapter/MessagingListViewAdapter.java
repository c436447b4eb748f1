/*
 * Shows one row per conversation: the brand image and name, how long ago the last message was, a
 * preview of that message, and an unread badge. Conversations are appended with addMessagingList
 * or dropped with clearMessagingList, and neither method notifies the list view, so the caller
 * triggers the redraw. getView reuses each row's ViewHolder from the view tag, binds the current
 * Messaging, and installs a row click handler that clears the unread count before passing the
 * conversation to the listener.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.model.Messaging;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class MessagingListViewAdapter extends BaseAdapter {

    private Context context;

    /**
     * Null until the first add. clearMessagingList leaves it as an empty list rather than null.
     */
    private List<Messaging> messagingList;

    private OnItemClickListener onItemClickListener;

    public MessagingListViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return (messagingList == null) ? 0 : messagingList.size();
    }

    @Override
    public Object getItem(int position) {
        return (messagingList == null) ? null : messagingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (messagingList == null) ? 0 : messagingList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.content_list_view_messaging, parent, false);
            viewHolder.receiverProfileImageView = (ImageView) convertView.findViewById(R.id.imageView_receiver_profile_image);
            viewHolder.receiverTextView = (TextView) convertView.findViewById(R.id.textView_receiver);
            viewHolder.lastMessageTimeTextView = (TextView) convertView.findViewById(R.id.textView_last_message_time);
            viewHolder.lastMessageTextView = (TextView) convertView.findViewById(R.id.textView_last_message);
            viewHolder.newMessageCountTextView = (TextView) convertView.findViewById(R.id.textView_new_message_count);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Messaging messaging = (Messaging) getItem(position);

        if (messaging != null) {
            // Picasso loads the image asynchronously, and with fit and centerCrop it scales the
            // image to the view's measured size and crops the overflow.
            Picasso.get()
                    .load(messaging.getBrandImageUrl())
                    .centerCrop()
                    .fit()
                    .into(viewHolder.receiverProfileImageView);

            viewHolder.receiverTextView.setText(messaging.getBrandName());

            // A timestamp of 0 means there is no message yet, so the time stays blank. Otherwise
            // DateTimeUtil turns the timestamp and the current epoch into relative time text.
            viewHolder.lastMessageTimeTextView.setText((0 != messaging.getTimestamp()) ? DateTimeUtil.getDateTimeDifference(context, messaging.getTimestamp(), DateTimeUtil.getCurrentEpoch()) : "");

            if (!StringUtil.isNullOrEmpty(messaging.getLatestMessage())) {
                // unescapeJava turns stored escape sequences back into characters, so a stored \n
                // becomes a line break. Messages from the user get the prefix, so "Hello" becomes
                // "You: Hello".
                viewHolder.lastMessageTextView.setText(String.format("%s%s", (messaging.isFromMe() ? "You: " : ""), StringEscapeUtils.unescapeJava(messaging.getLatestMessage())));
            } else {
                // An empty preview with a nonzero timestamp is treated as a photo, labelled as
                // sent or received according to isFromMe.
                viewHolder.lastMessageTextView.setText((0 != messaging.getTimestamp()) ? messaging.isFromMe() ? SingletonUtil.getInstance().getStringValue("you_sent_a_photo"): SingletonUtil.getInstance().getStringValue("photo_received") : "");
            }

            viewHolder.newMessageCountTextView.setText(String.valueOf(messaging.getNumberOfNewMessage()));
            // The count text is always set, but the badge shows only when the count is above zero.
            viewHolder.newMessageCountTextView.setVisibility(messaging.getNumberOfNewMessage() > 0 ? View.VISIBLE : View.GONE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zeroing the count on the model keeps the badge hidden on later rebinds.
                    // Hiding the view directly updates this row without a full
                    // notifyDataSetChanged.
                    messaging.setNumberOfNewMessage(0);
                    viewHolder.newMessageCountTextView.setVisibility(View.GONE);
                    onItemClickListener.onItemClick(v, messaging);
                }
            });
        }

        return convertView;
    }

    public void addMessagingList(List<Messaging> messagingList) {
        if (this.messagingList == null) {
            this.messagingList = new ArrayList<>();
        }

        this.messagingList.addAll(messagingList);
    }

    /**
     * Replaces the list with a new empty one rather than clearing it, so a list taken earlier from
     * getMessagingList keeps its old contents.
     */
    public void clearMessagingList() {
        messagingList = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy, and returns null before any add or clear.
     */
    public List<Messaging> getMessagingList() {
        return messagingList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private static class ViewHolder {
        private ImageView receiverProfileImageView;
        private TextView receiverTextView;
        private TextView lastMessageTimeTextView;
        private TextView lastMessageTextView;
        private TextView newMessageCountTextView;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Messaging messaging);
    }

}
