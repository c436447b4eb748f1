/*
 * One conversation row mapped by Gson, whose setters let the app build or update a row in code.
 * RealTimeChatData carries the same conversation_id, latest_message, timestamp and
 * number_of_new_message keys, but sends is_from_me as a number where 1 corresponds to true here.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * One conversation in the messaging list: the brand, the latest message, its time (epoch
 * seconds, 0 when there is none), who sent it and the unread count.
 */
public class Messaging {

    /**
     * Identifies the conversation; realtime data is tied to a row through the same conversation_id
     * value.
     */
    @SerializedName("conversation_id")
    private int conversationId;
    @SerializedName("brand_name")
    private String brandName;
    @SerializedName("brand_image_url")
    private String brandImageUrl;
    @SerializedName("latest_message")
    private String latestMessage;
    /**
     * Held as a long; Gson leaves it 0 when the key is absent, the same value that marks a
     * conversation with no message.
     */
    @SerializedName("timestamp")
    private long timestamp;
    /**
     * A JSON boolean here, unlike the 0/1 integer under the same key in RealTimeChatData.
     */
    @SerializedName("is_from_me")
    private boolean fromMe;
    /**
     * Unread count; stays 0 when the key is missing.
     */
    @SerializedName("number_of_new_message")
    private int numberOfNewMessage;

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getBrandImageUrl() {
        return brandImageUrl;
    }

    public String getLatestMessage() {
        return latestMessage;
    }

    public void setLatestMessage(String latestMessage) {
        this.latestMessage = latestMessage;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }

    public int getNumberOfNewMessage() {
        return numberOfNewMessage;
    }

    public void setNumberOfNewMessage(int numberOfNewMessage) {
        this.numberOfNewMessage = numberOfNewMessage;
    }
}
