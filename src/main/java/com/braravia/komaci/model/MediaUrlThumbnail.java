package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * A media URL with the URL of its thumbnail image (a video shows the thumbnail with a play
 * button).
 */
public class MediaUrlThumbnail {

    @SerializedName("url")
    private String url;
    @SerializedName("thumbnail")
    private String thumbnail;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
