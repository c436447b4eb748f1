/*
 * Holds follower and cash-out settings as plain mutable fields. Each is read and written unchanged
 * through its getter and setter, with no range checks.
 */
package com.braravia.komaci.model;

/**
 * Fields carry no annotations or defaults. The three ints read 0 and the two strings read null
 * until their setters are called.
 */
public class Variable {
    private int minFollowerCount;
    private String minFollowerText;
    private int cashOutThreshold;
    private int cashOutSurcharge;
    private String cashOutText;

    public int getMinFollowerCount() {
        return minFollowerCount;
    }

    public void setMinFollowerCount(int minFollowerCount) {
        this.minFollowerCount = minFollowerCount;
    }

    public String getMinFollowerText() {
        return minFollowerText;
    }

    public void setMinFollowerText(String minFollowerText) {
        this.minFollowerText = minFollowerText;
    }

    public int getCashOutThreshold() {
        return cashOutThreshold;
    }

    public void setCashOutThreshold(int cashOutThreshold) {
        this.cashOutThreshold = cashOutThreshold;
    }

    public int getCashOutSurcharge() {
        return cashOutSurcharge;
    }

    public void setCashOutSurcharge(int cashOutSurcharge) {
        this.cashOutSurcharge = cashOutSurcharge;
    }

    public String getCashOutText() {
        return cashOutText;
    }

    public void setCashOutText(String cashOutText) {
        this.cashOutText = cashOutText;
    }
}
