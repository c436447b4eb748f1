package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Captions a brand asks to be used for one channel; list index 0/1/2 is Facebook/Instagram/YouTube.
 */
public class MessageToUse {

    @SerializedName("messages")
    private List<String> messages;

    public List<String> getMessages() {
        return messages;
    }
}
