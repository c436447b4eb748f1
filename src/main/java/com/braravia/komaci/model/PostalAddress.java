/*
 * A request body the app fills through setters only, with no getters; Gson serializes each field
 * under the JSON key named in its annotation.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * Postal address sent when applying for a sponsorship that ships products.
 */
public class PostalAddress {

    @SerializedName("receiver_name")
    private String receiverName;
    /**
     * The Java name is spelled differently from its JSON key; the field can be renamed freely, but
     * the annotation value must stay.
     */
    @SerializedName("recipient_phone_number")
    private String receipientPhoneNumber;
    @SerializedName("address_line1")
    private String addressLine1;
    /**
     * Gson omits null fields by default, so leaving this line unset drops the key from the body.
     */
    @SerializedName("address_line2")
    private String addressLine2;
    /**
     * Held as an int, so leading zeros are not kept: a postcode set from 01000 is sent as 1000.
     */
    @SerializedName("postcode")
    private int postcode;
    @SerializedName("city")
    private String city;
    @SerializedName("state")
    private String state;
    /**
     * Optional note; like addressLine2, a null value is left out of the serialized body.
     */
    @SerializedName("remark")
    private String remark;

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setReceipientPhoneNumber(String receipientPhoneNumber) {
        this.receipientPhoneNumber = receipientPhoneNumber;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setPostcode(int postcode) {
        this.postcode = postcode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
