/*
 * OkHttp callback for a sponsorship details request made by SponsorshipSubmissionActivity. Success
 * parses the body into a Sponsorship, then on the UI thread shows and fills the details and stores
 * the object on the activity. When the sponsorship asks for a social-page relink, it also opens a
 * two-button dialog handled by SponsorshipRelinkListener. Failures and unsuccessful responses show
 * the error state and pass the cause to the activity's handlers.
 */
package com.braravia.komaci.activity;

import com.braravia.komaci.dialog.DoubleButtonDialog;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.util.SingletonUtil;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class SponsorshipCallback implements Callback {

    /**
     * Package-visible so SponsorshipRelinkListener can reach the activity through this callback.
     */
    final SponsorshipSubmissionActivity sponsorshipActivity;

    SponsorshipCallback(SponsorshipSubmissionActivity sponsorshipActivity){
        this.sponsorshipActivity = sponsorshipActivity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        sponsorshipActivity.runOnUiThread(() -> {
            sponsorshipActivity.showSponsorshipDetailsErrorState();
            sponsorshipActivity.handleFailedApiCall(sponsorshipActivity, e.getMessage());
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.isSuccessful()) {

            Gson gson = new Gson();
            // Parsed on the OkHttp thread before posting, so the UI thread does no network
            // reading.
            Sponsorship sponsorship = gson.fromJson(response.body().string(), Sponsorship.class);

            sponsorshipActivity.runOnUiThread(() -> {
                sponsorshipActivity.showSponsorshipDetails();
                // Copies id into sponsorshipId before the activity keeps the object, so later code
                // can read the id under either name.
                sponsorship.setSponsorshipId(sponsorship.getId());
                sponsorshipActivity.sponsorship = sponsorship;
                sponsorshipActivity.populateSponsorshipDetailsData(sponsorship);

                if(sponsorship.isRedirectLinkSocialPage()) {
                    // The dialog has no title; button 1 reads "back" and button 2 reads
                    // "relink_now".
                    new DoubleButtonDialog(sponsorshipActivity, null, SingletonUtil.getInstance().getStringValue("accept_campaign_relink_social_media"),
                            SingletonUtil.getInstance().getStringValue("back"), SingletonUtil.getInstance().getStringValue("relink_now")
                            , new SponsorshipRelinkListener(SponsorshipCallback.this)).show();
                }
            });

        } else {
            sponsorshipActivity.runOnUiThread(() -> {
                sponsorshipActivity.showSponsorshipDetailsErrorState();
                sponsorshipActivity.handleFailedApiCallResponse(sponsorshipActivity, response);
            });
        }
    }
}
