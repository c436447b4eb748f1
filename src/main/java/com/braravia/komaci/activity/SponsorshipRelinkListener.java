/*
 * Handles the two buttons of the relink dialog from SponsorshipCallback. The first button leaves
 * the sponsorship screen through its back path. The second opens the logged-in user's
 * manage-social-page URL in the browser, but only when the cached user has a non-empty one.
 */
package com.braravia.komaci.activity;

import com.braravia.komaci.dialog.DoubleButtonDialog;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.StringUtil;

class SponsorshipRelinkListener implements DoubleButtonDialog.OnButtonClickListener {

    final SponsorshipCallback sponsorshipCallback;

    SponsorshipRelinkListener(SponsorshipCallback sponsorshipCallback) {
        this.sponsorshipCallback = sponsorshipCallback;
    }

    @Override
    public void onButton1Clicked() {
        sponsorshipCallback.sponsorshipActivity.onBackPressed();
    }

    @Override
    public void onButton2Clicked() {
        // An empty or null URL makes the second button do nothing, and the dialog's own behaviour
        // decides what happens next.
        if(!StringUtil.isNullOrEmpty(CacheManagerUtil.getLoggedInUserData(sponsorshipCallback.sponsorshipActivity).getManageSocialPageUrl())) {
            sponsorshipCallback.sponsorshipActivity.openUrlInBrowser(CacheManagerUtil.getLoggedInUserData(sponsorshipCallback.sponsorshipActivity).getManageSocialPageUrl());
        }
    }
}
