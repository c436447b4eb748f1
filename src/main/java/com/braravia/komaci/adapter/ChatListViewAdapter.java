/*
 * Feeds a chat list view with message rows and caches each row's child views in a ViewHolder on
 * the row's tag, so recycled rows skip the lookups. Messages live in a lazily created list.
 * Callers insert with addChatMessage, append with addChatMessageList and drop the last entry with
 * removeChatMessage. None of these notify the list, so callers must refresh it themselves. getView
 * chooses an image or a text bubble from the message's MIME type and lays the row out by whether
 * the current user sent it. Row taps go to the registered OnItemClickListener, thumbnail taps open
 * ViewImagesActivity, and long presses copy the text.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.ViewImagesActivity;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.ChatMessage;
import com.braravia.komaci.model.ProposalAttachment;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.widget.RoundedTransformation;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class ChatListViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until the first add call; every reader treats null as empty, so getCount returns 0 and
     * getItem returns null.
     */
    private List<ChatMessage> chatMessageList;

    /**
     * Each row's click handler calls this without a null check, so setOnItemClickListener must be
     * called before any row can be tapped.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, ChatMessage chatMessage);
    }

    public ChatListViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return chatMessageList == null ? 0 : chatMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatMessageList == null ? null : chatMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the message's hashCode as the row id, so two equal messages get the same id.
        return chatMessageList == null ? 0 : chatMessageList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder viewHolder;

        // A new row is inflated and its child views looked up once. A recycled convertView reuses
        // the ViewHolder from its tag, so each branch below must reset every view it changes.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.content_list_view_chat, parent, false);

            viewHolder.leftSpaceView = view.findViewById(R.id.view_left_space);
            viewHolder.rightSpaceView = view.findViewById(R.id.view_right_space);

            viewHolder.recipientProfileImageView = view.findViewById(R.id.imageView_recipient_profile_image);

            viewHolder.messageContentPanel = view.findViewById(R.id.panel_message_content);
            viewHolder.messageThumbnailPanel = view.findViewById(R.id.panel_message_thumbnail);
            viewHolder.progressBar = view.findViewById(R.id.progressBar);
            viewHolder.messageThumbnailImageView = view.findViewById(R.id.imageView_message_thumbnail);

            viewHolder.extraSpaceView = view.findViewById(R.id.view_extra_space);
            viewHolder.chatTextView = view.findViewById(R.id.textView_chat);

            viewHolder.myProfileImageView = view.findViewById(R.id.imageView_my_profile_image);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        final ChatMessage chatMessage = (ChatMessage) getItem(position);

        if (chatMessage != null) {

            // unescapeJava turns Java escape sequences stored in the text into real characters;
            // for example, a backslash followed by n becomes a line break.
            viewHolder.chatTextView.setText(StringEscapeUtils.unescapeJava(chatMessage.getMessage()));
            // Shown by default; the image branch hides it again when the caption is empty.
            viewHolder.chatTextView.setVisibility(View.VISIBLE);

            // Only image/jpeg, compared without regard to case, gets the thumbnail bubble:
            // IMAGE/JPEG matches, but image/png falls through to the text branch.
            if ((!StringUtil.isNullOrEmpty(chatMessage.getMimeType()) && chatMessage.getMimeType().equalsIgnoreCase("image/jpeg"))) {
                viewHolder.chatTextView.setVisibility(StringUtil.isNullOrEmpty(chatMessage.getMessage()) ? View.GONE : View.VISIBLE);
                // The thumbnail loads asynchronously, and the spinner is hidden only when the load
                // succeeds; the error callback does nothing.
                Picasso.get().load(chatMessage.getThumbnail()).transform(new RoundedTransformation(32, 0)).centerCrop().fit().into(viewHolder.messageThumbnailImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        viewHolder.progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                // The extra spacer separates the thumbnail from a caption, so it appears only when
                // there is caption text.
                viewHolder.extraSpaceView.setVisibility(StringUtil.isNullOrEmpty(chatMessage.getMessage()) ? View.GONE : View.VISIBLE);
                viewHolder.messageThumbnailPanel.setVisibility(View.VISIBLE);
                viewHolder.messageThumbnailImageView.setVisibility(View.VISIBLE);
                // The context is cast to BaseActivity here, so the adapter must be built with one.
                // The viewer gets a one-element ProposalAttachment array as JSON with position 0,
                // so it opens on this message's image.
                viewHolder.messageThumbnailImageView.setOnClickListener(new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View view) {
                        ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_chat), context.getString(R.string.ga_event_action_click_attached_image));
                        Intent intent = new Intent(context, ViewImagesActivity.class);
                        ProposalAttachment proposalAttachment = new ProposalAttachment();
                        proposalAttachment.setAttachmentUrl(chatMessage.getAttachmentUrl());
                        proposalAttachment.setThumbnail(chatMessage.getThumbnail());
                        intent.putExtra("images", new Gson().toJson(new ProposalAttachment[]{proposalAttachment}));
                        intent.putExtra("position", 0);
                        intent.putExtra("type", "others");
                        ((BaseActivity) context).startAppActivity(intent);
                    }
                });
                // Image bubbles use their own backgrounds, chosen by sender, separate from the
                // text ones.
                viewHolder.messageContentPanel.setBackgroundResource(chatMessage.isFromMe() ? R.drawable.background_chat_me_image : R.drawable.background_chat_recipient_image);
            } else {
                // Text-only rows hide every thumbnail view that a recycled image row may have
                // shown.
                viewHolder.extraSpaceView.setVisibility(View.GONE);
                viewHolder.messageThumbnailPanel.setVisibility(View.GONE);
                viewHolder.messageThumbnailImageView.setVisibility(View.GONE);
                viewHolder.messageContentPanel.setBackgroundResource(chatMessage.isFromMe() ? R.drawable.background_chat_me_text : R.drawable.background_chat_recipient_text);
            }

            // Own messages take the avatar from the cached logged-in user data, while others use
            // the message's brand image URL. The unused avatar is INVISIBLE rather than GONE, so
            // it still holds its space. The spacer on the opposite side sets the two kinds of
            // bubble apart.
            if (chatMessage.isFromMe()) {
                Picasso.get().load(CacheManagerUtil.getInstance().getLoggedInUserData(context).getProfileImageUrl()).centerCrop().fit().into(viewHolder.myProfileImageView);
                viewHolder.recipientProfileImageView.setVisibility(View.INVISIBLE);
                viewHolder.myProfileImageView.setVisibility(View.VISIBLE);
                viewHolder.leftSpaceView.setVisibility(View.VISIBLE);
                viewHolder.rightSpaceView.setVisibility(View.GONE);
            } else {
                Picasso.get().load(chatMessage.getBrandImageUrl()).centerCrop().fit().into(viewHolder.recipientProfileImageView);
                viewHolder.recipientProfileImageView.setVisibility(View.VISIBLE);
                viewHolder.myProfileImageView.setVisibility(View.INVISIBLE);
                viewHolder.leftSpaceView.setVisibility(View.GONE);
                viewHolder.rightSpaceView.setVisibility(View.VISIBLE);
            }

            // Copies the displayed text, which is already unescaped. Returning false leaves the
            // long press unconsumed.
            viewHolder.chatTextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    StringUtil.copyToClipboard(context, viewHolder.chatTextView.getText().toString());
                    return false;
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(v, chatMessage);
                }
            });
        }

        return view;
    }

    /**
     * position must lie between 0 and the current size; for example, 0 puts the message first.
     */
    public void addChatMessage(int position, ChatMessage chatMessage) {
        if (chatMessageList == null) {
            chatMessageList = new ArrayList<>();
        }
        chatMessageList.add(position, chatMessage);
    }

    /**
     * Drops the last message. The list must not be empty: size() - 1 is then -1, and remove
     * throws.
     */
    public void removeChatMessage() {
        if (chatMessageList == null) {
            chatMessageList = new ArrayList<>();
        }
        chatMessageList.remove(chatMessageList.size() - 1);
    }

    /**
     * Appends the messages in the order given, after any already held.
     */
    public void addChatMessageList(List<ChatMessage> chatMessageList) {
        if (this.chatMessageList == null) {
            this.chatMessageList = new ArrayList<>();
        }
        this.chatMessageList.addAll(chatMessageList);
    }

    /**
     * Returns the live list, not a copy, or null before any add; changes made through it bypass
     * the adapter.
     */
    public List<ChatMessage> getChatMessageList() {
        return chatMessageList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private static class ViewHolder {

        private View leftSpaceView;
        private View rightSpaceView;

        private ImageView recipientProfileImageView;

        private LinearLayout messageContentPanel;
        private RelativeLayout messageThumbnailPanel;
        private ProgressBar progressBar;
        private ImageView messageThumbnailImageView;

        private View extraSpaceView;
        private TextView chatTextView;

        private ImageView myProfileImageView;
    }
}
