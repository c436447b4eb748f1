/*
 * Gson model of a proposal: an idea string under proposal_idea and a list of ProposalAttachment
 * entries under proposal_attachment_url. DraftForSubmission uses the same attachment element type,
 * so the same attachment objects fit either model.
 */
package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProposalForSubmission {

    @SerializedName("proposal_idea")
    private String proposalIdea;
    @SerializedName("proposal_attachment_url")
    private List<ProposalAttachment> proposalAttachmentUrlList;

    public String getProposalIdea() {
        return proposalIdea;
    }

    public void setProposalIdea(String proposalIdea) {
        this.proposalIdea = proposalIdea;
    }

    public List<ProposalAttachment> getProposalAttachmentUrlList() {
        return proposalAttachmentUrlList;
    }

    public void setProposalAttachmentUrlList(List<ProposalAttachment> proposalAttachmentUrlList) {
        this.proposalAttachmentUrlList = proposalAttachmentUrlList;
    }
}
