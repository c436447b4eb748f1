package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One kash out: the payee's bank details, its date, status (7001 pending, 7002 approved, 7003
 * unsuccessful), amount and breakdown. The same shape is the kash out request body (name, IC
 * number, bank id and account number) and the User's last kash out ("kashout"), used to pre-fill
 * the form.
 */
public class KashOutHistory {

    @SerializedName("full_name")
    private String fullName;
    @SerializedName("ic_number")
    private String icNumber;
    @SerializedName("bank_id")
    private String bankId;
    @SerializedName("bank_name")
    private String bankName;
    @SerializedName("bank_account_number")
    private long bankAccountNumber;
    @SerializedName("transaction_date")
    private String transactionDate;
    @SerializedName("transaction_status")
    private int transactionStatus;
    /**
     * The JSON key k_amount maps to kAmount; the getter is named getkAmount to match.
     */
    @SerializedName("k_amount")
    private int kAmount;
    @SerializedName("info")
    private List<KashOutHistoryInfo> kashOutHistoryInfoList;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getIcNumber() {
        return icNumber;
    }

    public void setIcNumber(String icNumber) {
        this.icNumber = icNumber;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getBankName() {
        return bankName;
    }

    public long getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(long bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public int getTransactionStatus() {
        return transactionStatus;
    }

    public int getkAmount() {
        return kAmount;
    }

    public List<KashOutHistoryInfo> getKashOutHistoryInfoList() {
        return kashOutHistoryInfoList;
    }
}
