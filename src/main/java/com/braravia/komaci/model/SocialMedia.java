/*
 * Holds a social account in two parts. The first is eight annotated strings read from the keys
 * shown: page or account ids, access tokens and two URLs. The second is six unannotated fields for
 * a name, an icon resource id, a generic access token, a page list and two flags; Gson would map
 * these by their own field names. The five-argument constructor fills the second part except
 * accessToken, and every getter and setter only reads or writes its field.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SocialMedia {

    @SerializedName("fb_page_id")
    private String facebookPageId;
    @SerializedName("fb_access_token")
    private String facebookAccessToken;
    @SerializedName("insta_account_id")
    private String instagramAccountId;
    @SerializedName("insta_access_token")
    private String instagramAccessToken;
    @SerializedName("yt_channel_id")
    private String youtubeChannelId;
    @SerializedName("yt_access_token")
    private String youtubeAccessToken;
    @SerializedName("youtube_channel_url")
    private String youtubeChannelUrl;
    @SerializedName("blog_url")
    private String blogUrl;

    private String socialMedia;
    /**
     * Holds an int resource id, which is 0 after the no-argument constructor.
     */
    private int socialMediaIconResourceId;
    /**
     * Generic token kept apart from the per-platform token fields. No constructor sets it; only
     * setAccessToken does.
     */
    private String accessToken;
    /**
     * Stored by reference from the constructor or the setter, so later edits to the caller's list
     * show here.
     */
    private List<SocialMediaPage> socialMediaPageList;
    /**
     * Both flags use an is prefix, so their accessors are isSelected/setSelected and
     * isRegistered/setRegistered.
     */
    private boolean isSelected;
    private boolean isRegistered;

    /**
     * Leaves every field at its default: strings and the list null, the resource id 0, both flags
     * false.
     */
    public SocialMedia() {

    }

    /**
     * Sets five of the six unannotated fields, while every annotated field and accessToken stay
     * null.
     */
    public SocialMedia(String socialMedia, int socialMediaIconResourceId, List<SocialMediaPage> socialMediaPageList,
                       boolean isSelected, boolean isRegistered) {
        this.socialMedia = socialMedia;
        this.socialMediaIconResourceId = socialMediaIconResourceId;
        this.socialMediaPageList = socialMediaPageList;
        this.isSelected = isSelected;
        this.isRegistered = isRegistered;
    }

    public String getFacebookPageId() {
        return facebookPageId;
    }

    public void setFacebookPageId(String facebookPageId) {
        this.facebookPageId = facebookPageId;
    }

    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    public void setFacebookAccessToken(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }

    public String getInstagramAccountId() {
        return instagramAccountId;
    }

    public void setInstagramAccountId(String instagramAccountId) {
        this.instagramAccountId = instagramAccountId;
    }

    public String getInstagramAccessToken() {
        return instagramAccessToken;
    }

    public void setInstagramAccessToken(String instagramAccessToken) {
        this.instagramAccessToken = instagramAccessToken;
    }

    public String getYoutubeChannelId() {
        return youtubeChannelId;
    }

    public void setYoutubeChannelId(String youtubeChannelId) {
        this.youtubeChannelId = youtubeChannelId;
    }

    public String getYoutubeAccessToken() {
        return youtubeAccessToken;
    }

    public void setYoutubeAccessToken(String youtubeAccessToken) {
        this.youtubeAccessToken = youtubeAccessToken;
    }

    public String getYoutubeChannelUrl() {
        return youtubeChannelUrl;
    }

    public void setYoutubeChannelUrl(String youtubeChannelUrl) {
        this.youtubeChannelUrl = youtubeChannelUrl;
    }

    public String getBlogUrl() {
        return blogUrl;
    }

    public void setBlogUrl(String blogUrl) {
        this.blogUrl = blogUrl;
    }

    public String getSocialMedia() {
        return socialMedia;
    }

    public void setSocialMedia(String socialMedia) {
        this.socialMedia = socialMedia;
    }

    public int getSocialMediaIconResourceId() {
        return socialMediaIconResourceId;
    }

    public void setSocialMediaIconResourceId(int socialMediaIconResourceId) {
        this.socialMediaIconResourceId = socialMediaIconResourceId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public List<SocialMediaPage> getSocialMediaPageList() {
        return socialMediaPageList;
    }

    public void setSocialMediaPageList(List<SocialMediaPage> socialMediaPageList) {
        this.socialMediaPageList = socialMediaPageList;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }
}
