/*
 * Gson model pairing a description with a list of ProposalAttachment entries, read from draft_desc
 * and draft_attachment. The list is stored and returned as the same reference, so a change made
 * through either side shows in both.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DraftForSubmission {

    @SerializedName("draft_desc")
    private String draftDesc;
    @SerializedName("draft_attachment")
    private List<ProposalAttachment> draftAttachment;

    public String getDraftDesc() {
        return draftDesc;
    }

    public void setDraftDesc(String draftDesc) {
        this.draftDesc = draftDesc;
    }

    public List<ProposalAttachment> getDraftAttachment() {
        return draftAttachment;
    }

    public void setDraftAttachment(List<ProposalAttachment> draftAttachment) {
        this.draftAttachment = draftAttachment;
    }
}
