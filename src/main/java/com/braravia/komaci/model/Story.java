/*
 * Holds one story's JSON fields and its local picker flags, with a getter for every field. Setters
 * exist for all but createdTime and url, so code building or editing a story can fill the id,
 * picture, counters, content image and flags, while createdTime and url come only from parsed
 * JSON.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * An Instagram story of the user with its insights, as listed by the story API, or built in code:
 * id -1 for a previously submitted story, -99 for an empty slot, 0 for an uploaded image (held in
 * contentImage). createdTime groups the stories in the picker. The selection and layout flags are
 * local state only and are not carried in JSON.
 */
public class Story {

    /**
     * A plain int, so a story whose JSON lacks an id reads as 0, the same value the class comment
     * gives an uploaded image.
     */
    @SerializedName("id")
    private int id;
    /**
     * Epoch seconds held in an int; DateTimeUtil.getStoryDisplayDate takes it as a long before
     * multiplying by 1000, so the millisecond value does not overflow.
     */
    @SerializedName("created_time")
    private int createdTime;
    @SerializedName("picture")
    private String picture;
    @SerializedName("url")
    private String url;
    /**
     * Each counter stays 0 when its key is absent from the JSON. The setters let code fill the
     * counters on a story built without JSON.
     */
    @SerializedName("impression_count")
    private int impressionCount;
    @SerializedName("reach_count")
    private int reachCount;
    @SerializedName("link_clicks")
    private int linkClicks;
    @SerializedName("exit")
    private int exit;
    @SerializedName("replies")
    private int replies;
    @SerializedName("taps_forward")
    private int tapsForward;
    @SerializedName("taps_back")
    private int tapsBack;
    /**
     * Stays null unless the JSON carries "content_image" or setContentImage is called.
     */
    @SerializedName("content_image")
    private ProposalAttachment contentImage;

    /**
     * Marked transient, so Gson neither reads nor writes these flags, and every parsed story
     * starts with all three false until a setter changes them.
     */
    private transient boolean selected;
    private transient boolean firstItem;
    private transient boolean submittedAndHasAttachments;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCreatedTime() {
        return createdTime;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getUrl() {
        return url;
    }

    public int getImpressionCount() {
        return impressionCount;
    }

    public void setImpressionCount(int impressionCount) {
        this.impressionCount = impressionCount;
    }

    public int getReachCount() {
        return reachCount;
    }

    public void setReachCount(int reachCount) {
        this.reachCount = reachCount;
    }

    public int getLinkClicks() {
        return linkClicks;
    }

    public void setLinkClicks(int linkClicks) {
        this.linkClicks = linkClicks;
    }

    public int getExit() {
        return exit;
    }

    public void setExit(int exit) {
        this.exit = exit;
    }

    public int getReplies() {
        return replies;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public int getTapsForward() {
        return tapsForward;
    }

    public void setTapsForward(int tapsForward) {
        this.tapsForward = tapsForward;
    }

    public int getTapsBack() {
        return tapsBack;
    }

    public void setTapsBack(int tapsBack) {
        this.tapsBack = tapsBack;
    }

    public ProposalAttachment getContentImage() {
        return contentImage;
    }

    public void setContentImage(ProposalAttachment contentImage) {
        this.contentImage = contentImage;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFirstItem() {
        return firstItem;
    }

    public void setFirstItem(boolean firstItem) {
        this.firstItem = firstItem;
    }

    public boolean isSubmittedAndHasAttachments() {
        return submittedAndHasAttachments;
    }

    public void setSubmittedAndHasAttachments(boolean submittedAndHasAttachments) {
        this.submittedAndHasAttachments = submittedAndHasAttachments;
    }
}
