/*
 * Gson model of six strings read from the annotated keys. The Java names follow the keys, except
 * that faq_inst_biz maps to faqInstBiz and signup to signUp. Each getter returns the string as
 * deserialized, or null when the key was absent.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

public class CountryUrl {

    @SerializedName("faq")
    private String faq;
    @SerializedName("tnc")
    private String tnc;
    @SerializedName("hiw")
    private String hiw;
    @SerializedName("pp")
    private String pp;
    @SerializedName("faq_inst_biz")
    private String faqInstBiz;
    @SerializedName("signup")
    private String signUp;

    public String getFaq() {
        return faq;
    }

    public void setFaq(String faq) {
        this.faq = faq;
    }

    public String getTnc() {
        return tnc;
    }

    public void setTnc(String tnc) {
        this.tnc = tnc;
    }

    public String getHiw() {
        return hiw;
    }

    public void setHiw(String hiw) {
        this.hiw = hiw;
    }

    public String getPp() {
        return pp;
    }

    public void setPp(String pp) {
        this.pp = pp;
    }

    public String getFaqInstBiz() {
        return faqInstBiz;
    }

    public void setFaqInstBiz(String faqInstBiz) {
        this.faqInstBiz = faqInstBiz;
    }

    public String getSignUp() {
        return signUp;
    }

    public void setSignUp(String signUp) {
        this.signUp = signUp;
    }
}
