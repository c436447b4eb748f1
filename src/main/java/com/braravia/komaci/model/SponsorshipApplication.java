package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response to applying, submitting or creating a chat: the new id (a number in a string: the
 * my-sponsorship id, or the conversation id for a new chat) and the title and message to show.
 */
public class SponsorshipApplication {

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("message")
    private String message;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
