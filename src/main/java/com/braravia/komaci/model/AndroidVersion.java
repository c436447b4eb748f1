package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "android" block of the version response: the newest published build number.
 */
public class AndroidVersion {

    @SerializedName("build")
    private int build;

    public int getBuild() {
        return build;
    }
}
