/*
 * Gson maps one notification list response; the paging block's next link tells whether another
 * page follows (null or empty on the last page).
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of notifications with the paging block.
 */
public class NotificationPagination {

    @SerializedName("notifications")
    private List<Notification> notificationList;
    @SerializedName("paging")
    private PaginationPaging paginationPaging;

    public List<Notification> getNotificationList() {
        return notificationList;
    }

    public PaginationPaging getPaginationPaging() {
        return paginationPaging;
    }
}
