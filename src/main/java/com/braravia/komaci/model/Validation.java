/*
 * Describes one validation rule: a purpose, a prefix and a nested Length, mapped by Gson to the
 * JSON keys purpose, prefix and length.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class Validation {

    @SerializedName("purpose")
    private String purpose;

    @SerializedName("prefix")
    private String prefix;

    @SerializedName("length")
    private Length length;

    /**
     * Sets only purpose and prefix. Length stays null until setLength is called or Gson fills it
     * from JSON.
     */
    public Validation(String purpose, String prefix) {
        this.purpose = purpose;
        this.prefix = prefix;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Length getLength() {
        return length;
    }

    public void setLength(Length length) {
        this.length = length;
    }
}
