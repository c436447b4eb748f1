/*
 * Gson model holding two strings read from attachment_url and thumbnail, with plain getters and
 * setters only. A key absent from the JSON leaves its field null.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class DraftMedia {

    @SerializedName("attachment_url")
    private String attachmentUrl;

    @SerializedName("thumbnail")
    private String thumbnail;

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
