/*
 * Carries one sponsorship as exchanged through Gson as JSON: brief text, brand details, posting
 * period and deadlines, required channels and media, proposal and draft content, progress, and the
 * posts already submitted. Every field is bound to an explicit @SerializedName key and exposed
 * through a getter and setter that store or return the reference unchanged, so any list handed out
 * is the same object the instance holds. Dates and earnings stay as the strings the JSON carries,
 * and nothing here parses them. The only derived value is hasMessageToUse, which scans the nested
 * message groups.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Sponsorship {

    /**
     * Three separate identifiers arrive under brief_id, id and mysponsorship_id; each is stored as
     * given, and none is derived from another.
     */
    @SerializedName("brief_id")
    private String briefId;
    @SerializedName("id")
    private String id;
    @SerializedName("mysponsorship_id")
    private String sponsorshipId;
    @SerializedName("cover_url")
    private String coverUrl;
    @SerializedName("cover_type")
    private String coverType;
    @SerializedName("brief_title")
    private String briefTitle;
    @SerializedName("brief_category")
    private String briefCategory;
    @SerializedName("brief_background")
    private String briefBackground;
    @SerializedName("brief_requirement")
    private String briefRequirement;
    @SerializedName("brief_important")
    private String briefImportant;
    /**
     * Gson fills a list field with a new list when its key holds a JSON array and leaves it null
     * when the key is absent, so an empty array and a missing key look different here.
     */
    @SerializedName("brief_hashtags")
    private List<String> briefHashtagList;
    @SerializedName("brief_terms")
    private String briefTerms;
    @SerializedName("brand_name")
    private String brandName;
    @SerializedName("brand_remark")
    private String brandRemark;
    /**
     * Earning is held as the raw JSON string; no number parsing happens in this class.
     */
    @SerializedName("kash_earning")
    private String kashEarning;
    /**
     * Gson reads this field from either start_date or posting_start_period, so both response
     * shapes land in startDate, and when writing it always uses start_date; if both keys appear in
     * one object, the one read last overwrites the other.
     */
    @SerializedName(value = "start_date", alternate = "posting_start_period")
    private String startDate;
    /**
     * Follows the same alternate-key rule as startDate: end_date or posting_end_period both fill
     * this field, and output uses end_date.
     */
    @SerializedName(value = "end_date", alternate = "posting_end_period")
    private String endDate;
    @SerializedName("proposal_deadline")
    private String proposalDeadline;
    @SerializedName("draft_deadline")
    private String draftDeadline;
    /**
     * Primitive counts and flags default to 0 or false when their key is missing, so a zero here
     * cannot distinguish an absent value from an explicit one.
     */
    @SerializedName("no_posts")
    private int numberOfPosts;
    @SerializedName("channels_required")
    private List<SocialMediaChannel> socialMediaChannelRequiredList;
    @SerializedName("img_to_use_urls")
    private List<String> imageToUseUrlList;
    /**
     * Media entries are MediaUrlThumbnail objects, unlike the plain URL strings in
     * imageToUseUrlList.
     */
    @SerializedName("media_to_use_urls")
    private List<MediaUrlThumbnail> mediaToUseUrls;
    /**
     * post_example_urls holds plain URL strings, while post_examples_urls, one letter longer,
     * holds MediaUrlThumbnail objects; the two keys fill different fields and must not be swapped.
     */
    @SerializedName("post_example_urls")
    private List<String> postExampleUrlList;
    @SerializedName("post_examples_urls")
    private List<MediaUrlThumbnail> postExamplesUrlList;
    /**
     * Each MessageToUse wraps its own messages list, and hasMessageToUse checks whether any of
     * them is non-empty.
     */
    @SerializedName("msgs_to_use")
    private List<MessageToUse> messageToUseList;
    @SerializedName("is_premium")
    private boolean isPremium;
    @SerializedName("required_no_video")
    private int numberOfRequiredVideos;
    @SerializedName("required_no_img")
    private int numberOfRequiredImages;
    /**
     * dateApplied, progressStage and progressPercentage describe where this sponsorship stands;
     * the percentage is stored as sent and is not clamped to any range here.
     */
    @SerializedName("date_applied")
    private String dateApplied;
    @SerializedName("progress_stage")
    private String progressStage;
    @SerializedName("progress_percentage")
    private int progressPercentage;
    @SerializedName("redirect_link_social_page")
    private boolean redirectLinkSocialPage;
    /**
     * Status arrives as a bare integer code and is stored unchanged.
     */
    @SerializedName("status")
    private int status;
    @SerializedName("results")
    private List<SubmissionResult> submissionResultList;
    /**
     * Holds the posts already sent for this sponsorship, grouped per channel in SubmittedPost.
     */
    @SerializedName("submitted_posts")
    private SubmittedPost submittedPost;
    /**
     * The address, draft and attachment requirements are independent booleans; no setter here
     * enforces any relationship between them.
     */
    @SerializedName("is_post_addr_required")
    private boolean isRequiredAddress;
    @SerializedName("proposal_idea")
    private String proposalIdea;
    /**
     * Proposal and draft attachments share the ProposalAttachment type but come from separate
     * keys, proposal_media and draft_media.
     */
    @SerializedName("proposal_media")
    private List<ProposalAttachment> proposalMediaList;
    @SerializedName("is_draft_required")
    private boolean isDraftRequired;
    @SerializedName("is_attachment_required")
    private boolean isAttachmentRequired;
    @SerializedName("draft_desc")
    private String draftDesc;
    @SerializedName("draft_media")
    private List<ProposalAttachment> draftMedia;
    @SerializedName("allow_select_stories")
    private boolean allowSelectStories;
    /**
     * Stored as sent under insta_story_count; this class checks it neither against
     * allow_select_stories nor against any story list.
     */
    @SerializedName("insta_story_count")
    private int instaStoryCount;
    @SerializedName("user_is_verified")
    private boolean userIsVerified;//whether user is verified

    public boolean isUserIsVerified() {
        return userIsVerified;
    }

    public void setUserIsVerified(boolean userIsVerified) {
        this.userIsVerified = userIsVerified;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCoverType() {
        return coverType;
    }

    public void setCoverType(String coverType) {
        this.coverType = coverType;
    }

    public String getBriefId() {
        return briefId;
    }

    public void setBriefId(String briefId) {
        this.briefId = briefId;
    }

    public String getBriefTitle() {
        return briefTitle;
    }

    public void setBriefTitle(String briefTitle) {
        this.briefTitle = briefTitle;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getProposalDeadline() {
        return proposalDeadline;
    }

    public void setProposalDeadline(String proposalDeadline) {
        this.proposalDeadline = proposalDeadline;
    }

    public String getDraftDeadline() {
        return draftDeadline;
    }

    public void setDraftDeadline(String draftDeadline) {
        this.draftDeadline = draftDeadline;
    }

    public String getBrandName() {
        return brandName;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    /**
     * Returns the stored list itself, so edits made by the caller change this sponsorship too.
     */
    public List<String> getImageToUseUrlList() {
        return imageToUseUrlList;
    }

    public void setImageToUseUrlList(List<String> imageToUseUrlList) {
        this.imageToUseUrlList = imageToUseUrlList;
    }

    public List<String> getPostExampleUrlList() {
        return postExampleUrlList;
    }

    public void setPostExampleUrlList(List<String> postExampleUrlList) {
        this.postExampleUrlList = postExampleUrlList;
    }

    public List<MessageToUse> getMessageToUseList() {
        return messageToUseList;
    }

    public void setMessageToUseList(List<MessageToUse> messageToUseList) {
        this.messageToUseList = messageToUseList;
    }

    public List<SocialMediaChannel> getSocialMediaChannelRequiredList() {
        return socialMediaChannelRequiredList;
    }

    public List<MediaUrlThumbnail> getMediaToUseUrls() {
        return mediaToUseUrls;
    }

    public void setMediaToUseUrls(List<MediaUrlThumbnail> mediaToUseUrls) {
        this.mediaToUseUrls = mediaToUseUrls;
    }

    public List<MediaUrlThumbnail> getPostExamplesUrlList() {
        return postExamplesUrlList;
    }

    public void setPostExamplesUrlList(List<MediaUrlThumbnail> postExamplesUrlList) {
        this.postExamplesUrlList = postExamplesUrlList;
    }

    /**
     * This setter sits apart from its getter but works the same way, storing the list reference it
     * is given.
     */
    public void setSocialMediaChannelRequiredList(List<SocialMediaChannel> socialMediaChannelRequiredList) {
        this.socialMediaChannelRequiredList = socialMediaChannelRequiredList;
    }

    public int getNumberOfPosts() {
        return numberOfPosts;
    }

    public void setNumberOfPosts(int numberOfPosts) {
        this.numberOfPosts = numberOfPosts;
    }

    public String getKashEarning() {
        return kashEarning;
    }

    public void setKashEarning(String kashEarning) {
        this.kashEarning = kashEarning;
    }

    /**
     * The getter and setter drop the is prefix, so bean-style tools see a premium property while
     * Gson keeps using the is_premium key.
     */
    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    public String getBriefBackground() {
        return briefBackground;
    }

    public void setBriefBackground(String briefBackground) {
        this.briefBackground = briefBackground;
    }

    public String getBriefRequirement() {
        return briefRequirement;
    }

    public void setBriefRequirement(String briefRequirement) {
        this.briefRequirement = briefRequirement;
    }

    public String getBriefImportant() {
        return briefImportant;
    }

    public void setBriefImportant(String briefImportant) {
        this.briefImportant = briefImportant;
    }

    public List<String> getBriefHashtagList() {
        return briefHashtagList;
    }

    public void setBriefHashtagList(List<String> briefHashtagList) {
        this.briefHashtagList = briefHashtagList;
    }

    public String getBriefTerms() {
        return briefTerms;
    }

    public void setBriefTerms(String briefTerms) {
        this.briefTerms = briefTerms;
    }

    public String getBriefCategory() {
        return briefCategory;
    }

    public void setBriefCategory(String briefCategory) {
        this.briefCategory = briefCategory;
    }

    public int getNumberOfRequiredVideos() {
        return numberOfRequiredVideos;
    }

    public void setNumberOfRequiredVideos(int numberOfRequiredVideos) {
        this.numberOfRequiredVideos = numberOfRequiredVideos;
    }

    public int getNumberOfRequiredImages() {
        return numberOfRequiredImages;
    }

    public void setNumberOfRequiredImages(int numberOfRequiredImages) {
        this.numberOfRequiredImages = numberOfRequiredImages;
    }

    public String getDateApplied() {
        return dateApplied;
    }

    public void setDateApplied(String dateApplied) {
        this.dateApplied = dateApplied;
    }

    public String getProgressStage() {
        return progressStage;
    }

    public void setProgressStage(String progressStage) {
        this.progressStage = progressStage;
    }

    public int getProgressPercentage() {
        return progressPercentage;
    }

    public void setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
    }

    public String getBrandRemark() {
        return brandRemark;
    }

    public void setBrandRemark(String brandRemark) {
        this.brandRemark = brandRemark;
    }

    public SubmittedPost getSubmittedPost() {
        return submittedPost;
    }

    public void setSubmittedPost(SubmittedPost submittedPost) {
        this.submittedPost = submittedPost;
    }

    public List<SubmissionResult> getSubmissionResultList() {
        return submissionResultList;
    }

    public void setSubmissionResultList(List<SubmissionResult> submissionResultList) {
        this.submissionResultList = submissionResultList;
    }

    public boolean isRequiredAddress() {
        return isRequiredAddress;
    }

    public void setRequiredAddress(boolean requiredAddress) {
        isRequiredAddress = requiredAddress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSponsorshipId() {
        return sponsorshipId;
    }

    public void setSponsorshipId(String sponsorshipId) {
        this.sponsorshipId = sponsorshipId;
    }

    public String getProposalIdea() {
        return proposalIdea;
    }

    public void setProposalIdea(String proposalIdea) {
        this.proposalIdea = proposalIdea;
    }

    public List<ProposalAttachment> getProposalMediaList() {
        return proposalMediaList;
    }

    public void setProposalMediaList(List<ProposalAttachment> proposalMediaList) {
        this.proposalMediaList = proposalMediaList;
    }

    public String getDraftDesc() {
        return draftDesc;
    }

    public void setDraftDesc(String draftDesc) {
        this.draftDesc = draftDesc;
    }

    public List<ProposalAttachment> getDraftMedia() {
        return draftMedia;
    }

    public void setDraftMedia(List<ProposalAttachment> draftMedia) {
        this.draftMedia = draftMedia;
    }

    public boolean isAttachmentRequired() {
        return isAttachmentRequired;
    }

    public void setAttachmentRequired(boolean attachmentRequired) {
        isAttachmentRequired = attachmentRequired;
    }

    public boolean isDraftRequired() {
        return isDraftRequired;
    }

    public void setDraftRequired(boolean draftRequired) {
        isDraftRequired = draftRequired;
    }

    public boolean isAllowSelectStories() {
        return allowSelectStories;
    }

    public void setAllowSelectStories(boolean allowSelectStories) {
        this.allowSelectStories = allowSelectStories;
    }

    public int getInstaStoryCount() {
        return instaStoryCount;
    }

    public void setInstaStoryCount(int instaStoryCount) {
        this.instaStoryCount = instaStoryCount;
    }

    public boolean isRedirectLinkSocialPage() {
        return redirectLinkSocialPage;
    }

    public void setRedirectLinkSocialPage(boolean redirectLinkSocialPage) {
        this.redirectLinkSocialPage = redirectLinkSocialPage;
    }

    /**
     * Returns true as soon as one MessageToUse has a non-null, non-empty messages list, and false
     * when the outer list is null or empty or no entry has messages. For example, entries with
     * messages [] and ["Hi"] give true on the second pass, while entries with null and [] give
     * false.
     */
    public boolean hasMessageToUse() {
        if (messageToUseList != null) {
            for (MessageToUse messageToUse : messageToUseList) {
                if (messageToUse.getMessages() != null && messageToUse.getMessages().size() > 0) {
                    return true;
                }
            }
            // Reached only after every entry was checked and none had a message.
            return false;
        } else { // No message_to_use
            return false;
        }
    }
}
