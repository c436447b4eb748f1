/*
 * Describes a single social media page as mapped by Gson. Two identifier strings, the name, the
 * follower count and the URL come from JSON keys, while the selected and outdated flags are plain
 * fields the app sets. A missing total_followers key leaves followers at 0, and a missing string
 * key leaves its field null.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class SocialMediaPage {

    @SerializedName("page_id")
    private String pageIdOld;

    @SerializedName("page_id2")
    private String pageIdNew;

    @SerializedName("page_name")
    private String pageName;

    @SerializedName("total_followers")
    private int followers;

    @SerializedName("url")
    private String url;

    private boolean isSelected;
    private boolean isOutdated;

    public String getPageIdOld() {
        return pageIdOld;
    }

    public void setPageIdOld(String pageIdOld) {
        this.pageIdOld = pageIdOld;
    }

    public String getPageIdNew() {
        return pageIdNew;
    }

    public void setPageIdNew(String pageIdNew) {
        this.pageIdNew = pageIdNew;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isOutdated() {
        return isOutdated;
    }

    public void setOutdated(boolean outdated) {
        isOutdated = outdated;
    }
}
