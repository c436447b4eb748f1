/*
 * Gson fills the sponsorship list and the paging block from the "sponsorships" and "paging" keys,
 * and a reply without one of those keys leaves that getter returning null.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a sponsorship list with the paging block.
 */
public class SponsorshipPagination {

    @SerializedName("sponsorships")
    private List<Sponsorship> sponsorshipList;
    @SerializedName("paging")
    private PaginationPaging paginationPaging;

    public List<Sponsorship> getSponsorshipList() {
        return sponsorshipList;
    }

    public PaginationPaging getPaginationPaging() {
        return paginationPaging;
    }
}
