package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the messaging list: the user's conversations (this list is not paged).
 */
public class MessagingPagination {

    @SerializedName("messaging")
    private List<Messaging> messagingList;

    public List<Messaging> getMessagingList() {
        return messagingList;
    }
}
