/*
 * A Gson-mapped identity option whose setters also let the app build or change an entry in code;
 * the is_selected flag can be written through setSelected.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An identity the user describes themself with. Id 999 is "Others", whose free-text entries go
 * in others.
 */
public class Identity {

    @SerializedName("id")
    private int id;
    @SerializedName("identity")
    private String identity;
    /**
     * Null when the response has no "others" key, since Gson leaves unmatched fields at their
     * defaults.
     */
    @SerializedName("others")
    private List<String> others;
    /**
     * False when is_selected is absent from the JSON.
     */
    @SerializedName("is_selected")
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public List<String> getOthers() {
        return others;
    }

    public void setOthers(List<String> others) {
        this.others = others;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
