/*
 * Gson model of an error payload: a title and a message, a flag under read_message_from_json, and
 * two strings holding title and message keys. The class only stores these and leaves any choice
 * between the literal text and the keys to its callers. A missing flag deserializes as false, and
 * missing strings as null.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class ServerResponseError {

    @SerializedName("message_title")
    private String title;
    @SerializedName("message")
    private String message;
    @SerializedName("read_message_from_json")
    private boolean readMessageFromJson;
    @SerializedName("message_title_json_key")
    private String messageTitleJsonKey;
    @SerializedName("message_json_key")
    private String messageJsonKey;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isReadMessageFromJson() {
        return readMessageFromJson;
    }

    public void setReadMessageFromJson(boolean readMessageFromJson) {
        this.readMessageFromJson = readMessageFromJson;
    }

    public String getMessageTitleJsonKey() {
        return messageTitleJsonKey;
    }

    public void setMessageTitleJsonKey(String messageTitleJsonKey) {
        this.messageTitleJsonKey = messageTitleJsonKey;
    }

    public String getMessageJsonKey() {
        return messageJsonKey;
    }

    public void setMessageJsonKey(String messageJsonKey) {
        this.messageJsonKey = messageJsonKey;
    }
}
