package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Length rule of a Validation: the maximum number of characters of the field.
 */
public class Length {

    @SerializedName("max")
    private int max;

    public int getMax() {
        return max;
    }
}
