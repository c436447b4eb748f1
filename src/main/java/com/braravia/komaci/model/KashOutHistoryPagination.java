/*
 * Gson model of one page of history results: integer totals and amounts, the current page number,
 * the list of KashOutHistory entries under "history" and a PaginationPaging object under "paging".
 * Integers missing from the JSON stay 0 and objects stay null.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KashOutHistoryPagination {

    @SerializedName("total")
    private int total;
    /**
     * The k prefix gives the accessors the names getkEarnings and setkEarnings; the JSON key is
     * k_earnings.
     */
    @SerializedName("k_earnings")
    private int kEarnings;
    @SerializedName("cash_out_amount")
    private int cashOutAmount;
    @SerializedName("current_page")
    private int currentPage;
    /**
     * The getter returns this list by reference, so a caller's changes to it alter this object.
     */
    @SerializedName("history")
    private List<KashOutHistory> kashOutHistoryList;
    @SerializedName("paging")
    private PaginationPaging paginationPaging;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public PaginationPaging getPaginationPaging() {
        return paginationPaging;
    }

    public void setPaginationPaging(PaginationPaging paginationPaging) {
        this.paginationPaging = paginationPaging;
    }

    public List<KashOutHistory> getKashOutHistoryList() {
        return kashOutHistoryList;
    }

    public void setKashOutHistoryList(List<KashOutHistory> kashOutHistoryList) {
        this.kashOutHistoryList = kashOutHistoryList;
    }

    public int getkEarnings() {
        return kEarnings;
    }

    public void setkEarnings(int kEarnings) {
        this.kEarnings = kEarnings;
    }

    public int getCashOutAmount() {
        return cashOutAmount;
    }

    public void setCashOutAmount(int cashOutAmount) {
        this.cashOutAmount = cashOutAmount;
    }
}
