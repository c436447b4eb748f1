package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the country API: every country the app can be used in.
 */
public class CountryList {

    @SerializedName("countries")
    private List<Country> countries;

    public List<Country> getCountries() {
        return countries;
    }
}
