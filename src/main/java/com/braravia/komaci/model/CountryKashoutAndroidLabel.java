/*
 * Gson model of seven strings read from the annotated keys: pending, approved and processing, each
 * paired with a description, plus a general desc. Accessor names follow the Java field names, not
 * the JSON keys. The pending and approved description getters keep the underscore, while the
 * processing one is camel case, so callers must use the exact names. A key absent from the JSON
 * leaves its field null.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class CountryKashoutAndroidLabel {

    @SerializedName("pending")
    private String pending;
    @SerializedName("pending_desc")
    private String pending_desc;
    @SerializedName("approved")
    private String approved;
    @SerializedName("approved_desc")
    private String approved_desc;
    @SerializedName("processing")
    private String processing;
    /**
     * The field is camel case but the key keeps the underscore; the annotation links the two.
     */
    @SerializedName("processing_desc")
    private String processingDesc;
    @SerializedName("desc")
    private String desc;

    public String getPending() {
        return pending;
    }

    public void setPending(String pending) {
        this.pending = pending;
    }

    public String getPending_desc() {
        return pending_desc;
    }

    public void setPending_desc(String pending_desc) {
        this.pending_desc = pending_desc;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public String getApproved_desc() {
        return approved_desc;
    }

    public void setApproved_desc(String approved_desc) {
        this.approved_desc = approved_desc;
    }

    public String getProcessing() {
        return processing;
    }

    public void setProcessing(String processing) {
        this.processing = processing;
    }

    public String getProcessingDesc() {
        return processingDesc;
    }

    public void setProcessingDesc(String processingDesc) {
        this.processingDesc = processingDesc;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
