package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Length rule of a Validation: the minimum (0 when not given) and maximum number of characters of
 * the field.
 */
public class Length {

    @SerializedName("min")
    private int min;

    @SerializedName("max")
    private int max;

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
