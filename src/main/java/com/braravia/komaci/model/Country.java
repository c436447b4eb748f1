package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A country as listed by the country API: its API base URL, display label, flag image, languages,
 * links, kashout settings and input validations. The (id, label) constructor builds the plain
 * entries of the settings country Spinner, which shows toString (the label); id -1 marks the hint.
 */
public class Country {

    @SerializedName("id")
    private int id;
    /**
     * Country name, used to match a cached country against a fresh list.
     */
    @SerializedName("country")
    private String country;
    @SerializedName("label")
    private String label;
    @SerializedName("image")
    private String image;
    /**
     * Server root for this country; the API lives under base + "/api/v1.1".
     */
    @SerializedName("base")
    private String base;
    @SerializedName("languages")
    private List<Language> languages;
    @SerializedName("urls")
    private CountryUrl urls;
    @SerializedName("kashout")
    private CountryKashout kashout;
    @SerializedName("validations")
    private List<Validation> validations;

    public Country(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public String getLabel() {
        return label;
    }

    public String getImage() {
        return image;
    }

    public String getBase() {
        return base;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public CountryUrl getUrls() {
        return urls;
    }

    public CountryKashout getKashout() {
        return kashout;
    }

    /**
     * Returns the first validation whose purpose equals the given one ("mobile", "bank"), or null
     * when there is none.
     */
    public Validation getPurposeValidation(String purpose) {
        for (Validation validation : validations) {
            if (purpose.equals(validation.getPurpose())) {
                return validation;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return label;
    }
}
