/*
 * A Gson-mapped interest option that also carries the user's choice: isSelected reads the
 * is_selected flag and setSelected changes it, so the same object can be shown and then sent back.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An interest the user can pick (one to three). Id 999 is "Others", whose free-text entries go
 * in others.
 */
public class Interest {

    @SerializedName("id")
    private int id;
    @SerializedName("interest")
    private String interest;
    /**
     * Null when the response has no "others" key; Gson does not create an empty list.
     */
    @SerializedName("others")
    private List<String> others;
    /**
     * False when the key is missing, so an entry starts unpicked.
     */
    @SerializedName("is_selected")
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public List<String> getOthers() {
        return others;
    }

    public void setOthers(List<String> others) {
        this.others = others;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
