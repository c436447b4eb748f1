package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Target of a notification (list entry or push payload): its type ("sponsorship",
 * "premium-sponsorship", "proposal-sponsorship", "submission", "proposal-submission", "chat"), the
 * id of the item of that type, and an optional URL to open instead.
 */
public class NotificationData {

    @SerializedName("type")
    private String type;
    @SerializedName("type_id")
    private String typeId;
    @SerializedName("url")
    private String url;

    public String getType() {
        return type;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getUrl() {
        return url;
    }
}
