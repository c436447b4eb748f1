package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Data of a realtime event: the conversation's latest message and badge state. Unlike Messaging,
 * isFromMe is a number here: 1 means the user sent the message.
 */
public class RealTimeChatData {

    @SerializedName("conversation_id")
    private int conversationId;
    @SerializedName("is_from_me")
    private int isFromMe;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("latest_message")
    private String latestMessage;
    @SerializedName("number_of_new_message")
    private int numberOfNewMessage;
    @SerializedName("brand_image_url")
    private String brandImageUrl;
    @SerializedName("is_badge_on")
    private boolean badgeOn;

    public int getConversationId() {
        return conversationId;
    }

    public int getIsFromMe() {
        return isFromMe;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLatestMessage() {
        return latestMessage;
    }

    public int getNumberOfNewMessage() {
        return numberOfNewMessage;
    }

    public String getBrandImageUrl() {
        return brandImageUrl;
    }

    public boolean isBadgeOn() {
        return badgeOn;
    }
}
