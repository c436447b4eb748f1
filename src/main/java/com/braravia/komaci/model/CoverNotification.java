/*
 * Gson model with three strings read from bg_image, link_label and btn_label into camel-case
 * fields. A key absent from the JSON leaves its field null.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class CoverNotification {

    @SerializedName("bg_image")
    private String bgImage;
    @SerializedName("link_label")
    private String linkLabel;
    @SerializedName("btn_label")
    private String btnLabel;

    public String getBgImage() {
        return bgImage;
    }

    public void setBgImage(String bgImage) {
        this.bgImage = bgImage;
    }

    public String getLinkLabel() {
        return linkLabel;
    }

    public void setLinkLabel(String linkLabel) {
        this.linkLabel = linkLabel;
    }

    public String getBtnLabel() {
        return btnLabel;
    }

    public void setBtnLabel(String btnLabel) {
        this.btnLabel = btnLabel;
    }
}
