/*
 * Wraps the android entry of a version JSON object in an AndroidVersion, which stays null when
 * that key is absent.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class Version {

    @SerializedName("android")
    private AndroidVersion androidVersion;

    public AndroidVersion getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(AndroidVersion androidVersion) {
        this.androidVersion = androidVersion;
    }
}
