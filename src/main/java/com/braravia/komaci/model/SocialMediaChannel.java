/*
 * Gson model pairing an integer channel with a post count read from no_posts; both stay 0 when
 * their keys are absent.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class SocialMediaChannel {

    @SerializedName("channel")
    private int channel;

    @SerializedName("no_posts")
    private int numberOfPosts;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getNumberOfPosts() {
        return numberOfPosts;
    }

    public void setNumberOfPosts(int numberOfPosts) {
        this.numberOfPosts = numberOfPosts;
    }
}
