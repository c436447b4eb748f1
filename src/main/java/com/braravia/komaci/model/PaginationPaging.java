package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Paging block of a list page. next is the link to the next page; null or empty on the last page.
 */
public class PaginationPaging {

    @SerializedName("next")
    private String next;

    public String getNext() {
        return next;
    }
}
