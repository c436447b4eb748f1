/*
 * Gson wrapper whose only field, read from the "labels" key, holds a CountryKashoutAndroidLabel.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class CountryKashoutAndroid {

    @SerializedName("labels")
    private CountryKashoutAndroidLabel labels;

    public CountryKashoutAndroidLabel getLabels() {
        return labels;
    }

    public void setLabels(CountryKashoutAndroidLabel labels) {
        this.labels = labels;
    }
}
