package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Generic response body: a title and message to show on success, or the error block of a failed
 * call.
 */
public class ServerResponse {

    @SerializedName("title")
    private String title;
    @SerializedName("message")
    private String message;
    @SerializedName("error")
    private ServerResponseError error;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ServerResponseError getError() {
        return error;
    }
}
