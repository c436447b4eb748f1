package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * A featured post (Instagram or blog) or an award on the user's profile. Posts use the post and
 * brand fields with their counts, awards use the award fields. Items are also built in code
 * when the user adds or edits one.
 */
public class FeaturedItem {

    @SerializedName("post_url")
    private String postUrl;
    @SerializedName("post_image_url")
    private String postImageUrl;
    @SerializedName("brand_logo_url")
    private String brandLogoUrl;
    @SerializedName("number_of_likes")
    private int numberOfLikes;
    @SerializedName("number_of_comments")
    private int numberOfComments;
    @SerializedName("award_title")
    private String awardTitle;
    @SerializedName("award_url")
    private String awardUrl;

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public String getPostImageUrl() {
        return postImageUrl;
    }

    public String getBrandLogoUrl() {
        return brandLogoUrl;
    }

    public int getNumberOfLikes() {
        return numberOfLikes;
    }

    public int getNumberOfComments() {
        return numberOfComments;
    }

    public String getAwardTitle() {
        return awardTitle;
    }

    public void setAwardTitle(String awardTitle) {
        this.awardTitle = awardTitle;
    }

    public String getAwardUrl() {
        return awardUrl;
    }

    public void setAwardUrl(String awardUrl) {
        this.awardUrl = awardUrl;
    }
}
