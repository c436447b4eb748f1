package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * A language offered by a country: display name, key (sent as the user's "lan"), the URL of its
 * text file and whether it can be chosen.
 */
public class Language {

    @SerializedName("name")
    private String name;
    @SerializedName("key")
    private String key;
    @SerializedName("download_url")
    private String downloadUrl;
    @SerializedName("is_active")
    private boolean active;

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isActive() {
        return active;
    }
}
