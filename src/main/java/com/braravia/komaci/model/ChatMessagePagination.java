package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a conversation's messages, newest first, with the paging block.
 */
public class ChatMessagePagination {

    @SerializedName("chat_messages")
    private List<ChatMessage> chatMessageList;
    @SerializedName("paging")
    private PaginationPaging paginationPaging;

    public List<ChatMessage> getChatMessageList() {
        return chatMessageList;
    }

    public PaginationPaging getPaginationPaging() {
        return paginationPaging;
    }
}
