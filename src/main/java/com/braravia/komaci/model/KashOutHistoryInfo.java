/*
 * Gson model of one history entry: a type string, an integer earnings value and a remark.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class KashOutHistoryInfo {

    @SerializedName("type")
    private String type;
    @SerializedName("earnings")
    private int earnings;
    @SerializedName("remark")
    private String remark;

    /**
     * Returns a new string with only the first character upper-cased, so "abc" comes back as
     * "Abc"; the stored type is unchanged. It needs a non-empty type: an empty one throws from
     * charAt and a null one from the StringBuilder constructor.
     */
    public String getType() {
        StringBuilder stringBuilder = new StringBuilder(type);

        stringBuilder.setCharAt(0, Character.toUpperCase(stringBuilder.charAt(0)));

        return stringBuilder.toString();
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getEarnings() {
        return earnings;
    }

    public void setEarnings(int earnings) {
        this.earnings = earnings;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
