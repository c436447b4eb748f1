/*
 * Gson model holding a currency string and a nested CountryKashoutAndroid read from the "android"
 * key. The currency field has no annotation, so Gson maps it by its field name.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class CountryKashout {

    @SerializedName("android")
    private CountryKashoutAndroid android;
    private String currency;

    public CountryKashoutAndroid getAndroid() {
        return android;
    }

    public void setAndroid(CountryKashoutAndroid android) {
        this.android = android;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
