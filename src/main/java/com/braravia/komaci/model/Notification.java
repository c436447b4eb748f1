package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the notification list. readAt is the epoch time it was read, 0 while unread;
 * notificationData says where a tap leads.
 */
public class Notification {

    @SerializedName("id")
    private String id;
    @SerializedName("notification_title")
    private String notificationTitle;
    @SerializedName("notification_description")
    private String notificationDescription;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("read_at")
    private long readAt;
    @SerializedName("notification_data")
    private NotificationData notificationData;

    public String getId() {
        return id;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationDescription() {
        return notificationDescription;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getReadAt() {
        return readAt;
    }

    public NotificationData getNotificationData() {
        return notificationData;
    }
}
