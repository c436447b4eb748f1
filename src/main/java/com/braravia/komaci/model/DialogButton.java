package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * One button of a server Dialog: its label and the URL opened when it is tapped (may be empty).
 */
public class DialogButton {

    @SerializedName("label")
    private String label;
    @SerializedName("url")
    private String url;

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
