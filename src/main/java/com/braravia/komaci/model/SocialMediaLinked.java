/*
 * Holds one linked page per channel (facebook, instagram, youtube and blog) as Gson reads or
 * writes JSON objects with those keys. Each slot is an independent SocialMediaPage, and a key
 * missing from the JSON leaves its field null, so callers must check each getter's result before
 * use.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class SocialMediaLinked {

    @SerializedName("facebook")
    private SocialMediaPage facebook;

    @SerializedName("instagram")
    private SocialMediaPage instagram;

    @SerializedName("youtube")
    private SocialMediaPage youtube;

    @SerializedName("blog")
    private SocialMediaPage blog;

    public SocialMediaPage getFacebook() {
        return facebook;
    }

    public void setFacebook(SocialMediaPage facebook) {
        this.facebook = facebook;
    }

    public SocialMediaPage getInstagram() {
        return instagram;
    }

    public void setInstagram(SocialMediaPage instagram) {
        this.instagram = instagram;
    }

    public SocialMediaPage getYoutube() {
        return youtube;
    }

    public void setYoutube(SocialMediaPage youtube) {
        this.youtube = youtube;
    }

    public SocialMediaPage getBlog() {
        return blog;
    }

    public void setBlog(SocialMediaPage blog) {
        this.blog = blog;
    }
}
