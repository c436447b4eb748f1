/*
 * Groups what was posted for a sponsorship: per-channel post URL lists, extra URLs, attachments,
 * stories, and the story ids to remove, all mapped by Gson keys. Getters and setters store and
 * return the references unchanged.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubmittedPost {

    @SerializedName("fb_post_urls")
    private List<String> fbPostUrlList;

    @SerializedName("insta_post_urls")
    private List<String> instaPostUrlList;

    /**
     * The field name drops Url, unlike the other two channel lists, but it holds the yt_post_urls
     * strings the same way.
     */
    @SerializedName("yt_post_urls")
    private List<String> ytPostList;

    @SerializedName("additional_urls")
    private List<String> additionalUrlList;

    /**
     * attachment_urls and attachment both hold ProposalAttachment lists but are separate keys and
     * fields, so filling one leaves the other untouched.
     */
    @SerializedName("attachment_urls")
    private List<ProposalAttachment> attachmentUrl;

    @SerializedName("attachment")
    private List<ProposalAttachment> attachment;

    /**
     * Each StoryToSubmit is written with only its non-transient fields, so its views and adapter
     * stay out of the JSON.
     */
    @SerializedName("stories")
    private List<StoryToSubmit> storyList;

    /**
     * The ids to delete travel as one string rather than a list; its format is whatever the caller
     * builds, since nothing here splits or joins it.
     */
    @SerializedName("campaign_submission_story_ids_to_delete")
    private String campaignSubmissionStoryIdsToDelete;

    public List<String> getFbPostUrlList() {
        return fbPostUrlList;
    }

    public void setFbPostUrlList(List<String> fbPostUrlList) {
        this.fbPostUrlList = fbPostUrlList;
    }

    public List<String> getInstaPostUrlList() {
        return instaPostUrlList;
    }

    public void setInstaPostUrlList(List<String> instaPostUrlList) {
        this.instaPostUrlList = instaPostUrlList;
    }

    public List<String> getYtPostList() {
        return ytPostList;
    }

    public void setYtPostList(List<String> ytPostList) {
        this.ytPostList = ytPostList;
    }

    public List<String> getAdditionalUrlList() {
        return additionalUrlList;
    }

    public void setAdditionalUrlList(List<String> additionalUrlList) {
        this.additionalUrlList = additionalUrlList;
    }

    public List<ProposalAttachment> getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(List<ProposalAttachment> attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public List<ProposalAttachment> getAttachment() {
        return attachment;
    }

    public void setAttachment(List<ProposalAttachment> attachment) {
        this.attachment = attachment;
    }

    public List<StoryToSubmit> getStoryList() {
        return storyList;
    }

    public void setStoryList(List<StoryToSubmit> storyList) {
        this.storyList = storyList;
    }

    public String getCampaignSubmissionStoryIdsToDelete() {
        return campaignSubmissionStoryIdsToDelete;
    }

    public void setCampaignSubmissionStoryIdsToDelete(String campaignSubmissionStoryIdsToDelete) {
        this.campaignSubmissionStoryIdsToDelete = campaignSubmissionStoryIdsToDelete;
    }
}
