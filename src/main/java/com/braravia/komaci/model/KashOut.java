package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response to a kash out request: the user's remaining K balance and the title and message to
 * show.
 */
public class KashOut {

    /**
     * The JSON key k_balance maps to kBalance; the getter is named getkBalance to match.
     */
    @SerializedName("k_balance")
    private int kBalance;
    @SerializedName("title")
    private String title;
    @SerializedName("message")
    private String message;

    public int getkBalance() {
        return kBalance;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
