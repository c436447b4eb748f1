package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "insights" block of a submitted story: the counters as last submitted (same keys as the
 * counters of StoryToSubmit) and the URLs of the insight screenshots sent as proof.
 */
public class StoryInsights {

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
    @SerializedName("attachments")
    private List<String> attachments;

    public int getImpressionCount() {
        return impressionCount;
    }

    public int getReachCount() {
        return reachCount;
    }

    public int getClickCount() {
        return clickCount;
    }

    public int getExits() {
        return exits;
    }

    public int getTapsForward() {
        return tapsForward;
    }

    public int getTapsBack() {
        return tapsBack;
    }

    public int getReplies() {
        return replies;
    }

    public List<String> getAttachments() {
        return attachments;
    }
}
