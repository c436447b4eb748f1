/*
 * Pairs one submitted story's JSON data (identifiers, insight counters, content image and insight
 * attachments) with the Android views and adapter that show it while a story is picked and
 * insights are added. Gson reads and writes only the annotated, non-transient fields. The panels,
 * selected Story and adapter are transient, so they never reach JSON and are null on any instance
 * Gson creates. The constructor is the only place the four panels are set together; the selected
 * story and the adapter are attached later through setters.
 */
package com.braravia.komaci.model;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.braravia.komaci.adapter.InsightsRecyclerViewAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoryToSubmit
{
    /**
     * Each integer identifier defaults to 0 when its key is missing, so 0 cannot be told apart
     * from an explicit zero.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("campaign_submission_story_id")
    private int campaignSubmissionStoryId;
    @SerializedName("story_id")
    private int storyId;
    /**
     * Insight counters are plain ints filled from JSON or through setters; nothing in this class
     * sums or checks them.
     */
    @SerializedName("impression_count")
    private int impressionCount;
    @SerializedName("reach_count")
    private int reachCount;
    @SerializedName("click_count")
    private int clickCount;
    @SerializedName("exits")
    private int exits;
    @SerializedName("taps_forward")
    private int tapsForward;
    @SerializedName("taps_back")
    private int tapsBack;
    @SerializedName("replies")
    private int replies;
    /**
     * The content image can arrive as an attachment object under content_image or as a bare URL
     * under content_image_url; both are kept, and neither fills the other.
     */
    @SerializedName("content_image")
    private ProposalAttachment contentImageAttachment;
    @SerializedName("content_image_url")
    private String contentImageUrl;
    private transient Story storySelected; //This is for adding story
    private transient RelativeLayout addStoryPanel; //This is for adding story panel

    /**
     * The transient keyword keeps these view and adapter references out of Gson input and output,
     * so serializing a submission sends only story data.
     */
    private transient RelativeLayout selectedStoryPanel;
    private transient LinearLayout storyInsightsPanel;
    private transient LinearLayout storyInsightsAttachmentPanel;
    private transient InsightsRecyclerViewAdapter insightsRecyclerViewAdapter;
    /**
     * Insight images form a list of ProposalAttachment, separate from the single content image
     * above.
     */
    @SerializedName("insight_images")
    private List<ProposalAttachment> insightsAttachmentFileList;

    /**
     * A nested StoryInsights object is kept beside the flat counters; this class does not copy
     * values between them.
     */
    @SerializedName("insights")
    private StoryInsights storyInsights;

    /**
     * The only constructor takes the four panels, so code building a story for the screen must
     * supply them. Gson, lacking a no-argument constructor, allocates instances without running
     * it, which leaves all four panels null.
     */
    public StoryToSubmit(RelativeLayout addStoryPanel, RelativeLayout selectedStoryPanel,
                         LinearLayout storyInsightsPanel,
                         LinearLayout storyInsightsAttachmentPanel) {
        this.addStoryPanel = addStoryPanel;
        this.selectedStoryPanel = selectedStoryPanel;
        this.storyInsightsPanel = storyInsightsPanel;
        this.storyInsightsAttachmentPanel = storyInsightsAttachmentPanel;
    }

    public int getStoryId() {
        return storyId;
    }

    public void setStoryId(int storyId) {
        this.storyId = storyId;
    }

    public int getCampaignSubmissionStoryId() {
        return campaignSubmissionStoryId;
    }

    public void setCampaignSubmissionStoryId(int campaignSubmissionStoryId) {
        this.campaignSubmissionStoryId = campaignSubmissionStoryId;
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

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public int getExits() {
        return exits;
    }

    public void setExits(int exits) {
        this.exits = exits;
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

    public int getReplies() {
        return replies;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public ProposalAttachment getContentImageAttachment() {
        return contentImageAttachment;
    }

    public void setContentImageAttachment(ProposalAttachment contentImageAttachment) {
        this.contentImageAttachment = contentImageAttachment;
    }

    public Story getStorySelected() {
        return storySelected;
    }

    public void setStorySelected(Story storySelected) {
        this.storySelected = storySelected;
    }

    public RelativeLayout getAddStoryPanel() {
        return addStoryPanel;
    }

    public void setAddStoryPanel(RelativeLayout addStoryPanel) {
        this.addStoryPanel = addStoryPanel;
    }

    public RelativeLayout getSelectedStoryPanel() {
        return selectedStoryPanel;
    }

    public void setSelectedStoryPanel(RelativeLayout selectedStoryPanel) {
        this.selectedStoryPanel = selectedStoryPanel;
    }

    public LinearLayout getStoryInsightsPanel() {
        return storyInsightsPanel;
    }

    public void setStoryInsightsPanel(LinearLayout storyInsightsPanel) {
        this.storyInsightsPanel = storyInsightsPanel;
    }

    public LinearLayout getStoryInsightsAttachmentPanel() {
        return storyInsightsAttachmentPanel;
    }

    public void setStoryInsightsAttachmentPanel(LinearLayout storyInsightsAttachmentPanel) {
        this.storyInsightsAttachmentPanel = storyInsightsAttachmentPanel;
    }

    /**
     * The adapter is not set by the constructor; it stays null until
     * setInsightsRecyclerViewAdapter is called.
     */
    public InsightsRecyclerViewAdapter getInsightsRecyclerViewAdapter() {
        return insightsRecyclerViewAdapter;
    }

    public void setInsightsRecyclerViewAdapter(InsightsRecyclerViewAdapter insightsRecyclerViewAdapter) {
        this.insightsRecyclerViewAdapter = insightsRecyclerViewAdapter;
    }

    public List<ProposalAttachment> getInsightsAttachmentFileList() {
        return insightsAttachmentFileList;
    }

    public void setInsightsAttachmentFileList(List<ProposalAttachment> insightsAttachmentFileList) {
        this.insightsAttachmentFileList = insightsAttachmentFileList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContentImageUrl() {
        return contentImageUrl;
    }

    public void setContentImageUrl(String contentImageUrl) {
        this.contentImageUrl = contentImageUrl;
    }

    public StoryInsights getStoryInsights() {
        return storyInsights;
    }

    public void setStoryInsights(StoryInsights storyInsights) {
        this.storyInsights = storyInsights;
    }
}
