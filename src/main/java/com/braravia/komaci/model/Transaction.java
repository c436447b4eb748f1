package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * One K$ transaction: type (6001 kash out, 6002 sponsorship, 6003 referral), status (7001
 * pending, 7002 approved, 7003 unsuccessful, 7004 kash out approved), signed amount, date and the
 * date from which it can be kashed out.
 */
public class Transaction {

    @SerializedName("transaction_name")
    private String transactionName;
    @SerializedName("transaction_type")
    private int transactionType;
    @SerializedName("transaction_status")
    private int transactionStatus;
    @SerializedName("transaction_amount")
    private int transactionAmount;
    @SerializedName("transaction_date")
    private String transactionDate;
    @SerializedName("kashable_date")
    private String kashableDate;

    public String getTransactionName() {
        return transactionName;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public int getTransactionStatus() {
        return transactionStatus;
    }

    public int getTransactionAmount() {
        return transactionAmount;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getKashableDate() {
        return kashableDate;
    }
}
