package com.braravia.komaci.model;

/**
 * Bank entry built from the bank list response. Shown in a Spinner through toString, which
 * returns the bank name; id "-1" marks the hint entry.
 */
public class Bank {

    private String bankId;
    private String bankName;

    public Bank(String bankId, String bankName) {
        this.bankId = bankId;
        this.bankName = bankName;
    }

    public String getBankId() {
        return bankId;
    }

    @Override
    public String toString() {
        return bankName;
    }
}
