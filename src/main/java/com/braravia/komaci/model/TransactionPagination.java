package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of transactions with the user's K earnings, the amount that can be kashed out, and
 * the paging block.
 */
public class TransactionPagination {

    /**
     * The JSON key k_earnings maps to kEarnings; the getter is named getkEarnings to match.
     */
    @SerializedName("k_earnings")
    private int kEarnings;
    @SerializedName("cash_out_amount")
    private int cashOutAmount;
    @SerializedName("transactions")
    private List<Transaction> transactionList;
    @SerializedName("paging")
    private PaginationPaging paginationPaging;

    public int getkEarnings() {
        return kEarnings;
    }

    public int getCashOutAmount() {
        return cashOutAmount;
    }

    public List<Transaction> getTransactionList() {
        return transactionList;
    }

    public PaginationPaging getPaginationPaging() {
        return paginationPaging;
    }
}
