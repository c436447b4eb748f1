package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Result of one submitted post: its channel (3001 Facebook, 3002 Instagram, 3003 YouTube, 3004
 * additional), URL, counts and engagement rate in percent. A share count of -1 means the channel
 * has no shares.
 */
public class SubmissionResult {

    @SerializedName("channel_type")
    private int channelType;
    @SerializedName("post_url")
    private String postUrl;
    @SerializedName("number_of_likes")
    private int numberOfLikes;
    @SerializedName("number_of_comments")
    private int numberOfComments;
    @SerializedName("number_of_shares")
    private int numberOfShares;
    @SerializedName("engagement_rate")
    private float engagementRate;

    public int getChannelType() {
        return channelType;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public int getNumberOfLikes() {
        return numberOfLikes;
    }

    public int getNumberOfComments() {
        return numberOfComments;
    }

    public int getNumberOfShares() {
        return numberOfShares;
    }

    public float getEngagementRate() {
        return engagementRate;
    }
}
