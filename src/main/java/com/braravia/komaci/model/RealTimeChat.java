package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Payload of a realtime (Pusher) event. An empty tab updates a conversation of the messaging
 * list; "message" or "notification" with the badge on marks that dashboard tab.
 */
public class RealTimeChat {

    @SerializedName("tab")
    private String tab;
    @SerializedName("data")
    private RealTimeChatData realTimeChatData;

    public String getTab() {
        return tab;
    }

    public RealTimeChatData getRealTimeChatData() {
        return realTimeChatData;
    }
}
