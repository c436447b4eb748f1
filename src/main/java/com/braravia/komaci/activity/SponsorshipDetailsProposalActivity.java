/*
 * Shows one sponsorship brief on the proposal tab and lets the user start, submit or view a
 * proposal, depending on the status the server reports. onCreate reads the position, the
 * sponsorship as JSON and the isMySponsorship flag from the intent, binds the views, then
 * reloadData fetches fresh details through sponsorshipDetailsGetRequest. A successful load
 * replaces the sponsorship field, attaches the click listeners and fills the views, so no button
 * works until a load has succeeded. Starting a proposal goes through a verification check, then
 * either the postal address screen or a direct application request. Results from child screens
 * update the shared grid adapter item at position, held in SingletonUtil, and swap the visible
 * buttons.
 */
package com.braravia.komaci.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.dialog.DoubleButtonDialog;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.SocialMediaChannel;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.model.SponsorshipApplication;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * SponsorshipDetailsProposalActivity class is the Proposal tab sponsorship details page
 * to show the details of requesting sponsorship brief
 */
public class SponsorshipDetailsProposalActivity extends BaseActivity {
    /** Proposal */
    private static final int REQUEST_START_PROPOSAL                         = 10003;
    /**
     * Request code for the proposal submission screen; onActivityResult tells the two child
     * screens apart only by comparing against these constants, so the two values must stay
     * different.
     */
    private static final int REQUEST_SUBMIT_PROPOSAL                        = 10004;

    /** context references */
    public static Activity context                                          = null;

    /** activity status to determine if the activity is still active */
    public static boolean isActive                                          = false;

    /** layout container references */
    private LinearLayout toolbar;
    /**
     * Content, loading and error panels form a three-way state; the show* methods always set all
     * three so that exactly one is visible.
     */
    private ScrollView sponsorshipDetailsScrollView;
    /**
     * Besides showing progress, its visibility is what onResume checks to tell whether a details
     * request is still in flight.
     */
    private LinearLayout loadingStatePanel;
    private TextView errorStateTextView;
    private ImageView sponsorshipMainImageView;
    private TextView sponsorshipTitleTextView;
    private TextView sponsorshipBrandCategoryTextView;
    private TextView kashEarningTextView;
    private ImageView facebookIconImageView;
    private ImageView instagramIconImageView;
    private ImageView youtubeIconImageView;
    private TextView briefCategoryTextView;
    private TextView sponsorshipDurationTextView;
    private LinearLayout briefHashTagsPanel;
    private TextView briefHashTagsTextView;
    private LinearLayout briefToDosPanel;
    private TextView briefToDosTextView;
    private LinearLayout briefBackgroundPanel;
    private TextView briefBackgroundTextView;
    private TextView readMoreTextView;
    /**
     * Status label under the title; populateSponsorshipDetailsData fills it and hides it for the
     * available status.
     */
    private TextView applyRejectTextView;
    /**
     * Start, submit and view actions each come as a pair of views that are always shown or hidden
     * together by the four action helpers further down.
     */
    private LinearLayout startProposal1ImageView;
    private LinearLayout startProposal2ImageView;
    private LinearLayout submitProposal1ImageView;
    private LinearLayout submitProposal2ImageView;
    private LinearLayout viewProposal1ImageView;
    private LinearLayout viewProposal2ImageView;
    private LinearLayout talkToUsPanel;

    /** sponsorship details expanded flag */
    private boolean isAllShown = false;

    /** object references */
    Sponsorship sponsorship = null;

    /** local parameter properties */
    private int position;
    /**
     * Chooses which id reloadData sends and whether the id returned by the server is stored as the
     * sponsorship id or as the brief id.
     */
    private boolean isMySponsorship = false;

    /**
     * Extras are parsed before any view work so that reloadData, called last, already has the
     * sponsorship; if the sponsorship extra is absent, reloadData does nothing, no request is made
     * and no click listeners are ever attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsorship_details_proposal);

        // Static reference readable by other classes. It holds the most recently created
        // instance.
        context = this;

        // Each key is checked on its own, so a missing key keeps the field default: position 0,
        // sponsorship null, isMySponsorship false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("position")) {
                position = extras.getInt("position");
            }
            if (extras.containsKey("sponsorship")) {
                // The sponsorship travels as a Gson JSON string, the same form this screen uses
                // when it passes the sponsorship on to other screens.
                sponsorship = new Gson().fromJson(extras.getString("sponsorship"), Sponsorship.class);
            }
            if (extras.containsKey("isMySponsorship")) {
                isMySponsorship = extras.getBoolean("isMySponsorship");
            }
        }

        // Views must be bound before reloadData, because the details request switches panel
        // visibility straight away.
        initializeComponents();
        setupToolbar();
        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back from the browser after a social page relink lands here, so a fresh load
        // picks up the new state. On first launch the load from onCreate is still running, so
        // nothing more is requested.
        if (sponsorship != null && sponsorship.isRedirectLinkSocialPage() && loadingStatePanel.getVisibility() != View.VISIBLE) {
            reloadData();
        }
    }

    /**
     * initializeComponents method: initialize the container and objects for later use.
     */
    private void initializeComponents() {
        // Every view is looked up once here; all later methods use these fields without null
        // checks, so this must run before any of them.
        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        sponsorshipDetailsScrollView = findViewById(R.id.scrollView_sponsorship_details);
        loadingStatePanel = findViewById(R.id.panel_loading_state_sponsorship_details);
        errorStateTextView = findViewById(R.id.textView_error_empty_state);

        sponsorshipMainImageView = findViewById(R.id.imageView_sponsorship_main);
        sponsorshipTitleTextView = findViewById(R.id.textView_sponsorship_title);
        sponsorshipBrandCategoryTextView = findViewById(R.id.textView_sponsorship_brand_category);
        kashEarningTextView = findViewById(R.id.textView_kash_earning);
        facebookIconImageView = findViewById(R.id.imageView_facebook_icon);
        instagramIconImageView = findViewById(R.id.imageView_instagram_icon);
        youtubeIconImageView = findViewById(R.id.imageView_youtube_icon);
        briefCategoryTextView = findViewById(R.id.textView_brief_category);
        sponsorshipDurationTextView = findViewById(R.id.textView_sponsorship_duration);

        briefHashTagsPanel = findViewById(R.id.panel_brief_hashtags);
        briefHashTagsTextView = findViewById(R.id.textView_brief_hashtags);

        briefToDosPanel = findViewById(R.id.panel_brief_to_dos);
        briefToDosTextView = findViewById(R.id.textView_brief_to_dos);

        briefBackgroundPanel = findViewById(R.id.panel_brief_background);
        briefBackgroundTextView = findViewById(R.id.textView_brief_background);
        readMoreTextView = findViewById(R.id.textView_read_more);

        startProposal1ImageView = findViewById(R.id.imageView_start_proposal_1);
        startProposal2ImageView = findViewById(R.id.imageView_start_proposal_2);
        submitProposal1ImageView = findViewById(R.id.imageView_submit_proposal_1);
        submitProposal2ImageView = findViewById(R.id.imageView_submit_proposal_2);
        viewProposal1ImageView = findViewById(R.id.imageView_view_proposal_1);
        viewProposal2ImageView = findViewById(R.id.imageView_view_proposal_2);

        talkToUsPanel = findViewById(R.id.panel_talk_to_us);

        applyRejectTextView = findViewById(R.id.textView_apply_reject);

        /**
         * update labels with the localized string values
         */
        TextView buttonStartProposal1TextView = findViewById(R.id.button_start_proposal_1);
        TextView buttonStartProposal2TextView = findViewById(R.id.button_start_proposal_2);
        TextView buttonSubmitProposal1TextView = findViewById(R.id.button_submit_proposal_1);
        TextView buttonSubmitProposal2TextView = findViewById(R.id.button_submit_proposal_2);
        TextView buttonViewProposal1TextView = findViewById(R.id.button_view_proposal_1);
        TextView buttonViewProposal2TextView = findViewById(R.id.button_view_proposal_2);
        TextView channelLabelTextView = findViewById(R.id.textView_channel_label);
        TextView typeLabelTextView = findViewById(R.id.textView_type_label);
        TextView proposalPeriodLabelTextView = findViewById(R.id.textView_proposal_period_label);
        TextView proposalDeadlineLabelTextView = findViewById(R.id.textView_proposal_deadline_label);
        TextView draftDeadlineLabelTextView = findViewById(R.id.textView_draft_deadline_label);
        TextView hashtagLabelTextView = findViewById(R.id.textView_hashtag_label);
        TextView whatYouNeedTodoLabelTextView = findViewById(R.id.textView_todo_label);
        TextView introLabelTextView = findViewById(R.id.textView_intro_label);
        // This looks up the same id as readMoreTextView, so the label set here is the text of the
        // read more button that its click listener later hides.
        TextView readMoreLabelTextView = findViewById(R.id.textView_read_more);
        TextView talkToUsLabelTextView = findViewById(R.id.textView_talk_to_us_label);

        // Labels come from the SingletonUtil key lookup rather than Android string resources; both
        // views of each action pair get the same label.
        buttonStartProposal1TextView.setText(SingletonUtil.getInstance().getStringValue("label_start_proposal"));
        buttonStartProposal2TextView.setText(SingletonUtil.getInstance().getStringValue("label_start_proposal"));
        buttonSubmitProposal1TextView.setText(SingletonUtil.getInstance().getStringValue("label_submit_proposal"));
        buttonSubmitProposal2TextView.setText(SingletonUtil.getInstance().getStringValue("label_submit_proposal"));
        buttonViewProposal1TextView.setText(SingletonUtil.getInstance().getStringValue("label_view_proposal"));
        buttonViewProposal2TextView.setText(SingletonUtil.getInstance().getStringValue("label_view_proposal"));
        channelLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_channel"));
        typeLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_type"));
        proposalPeriodLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_posting_period"));
        proposalDeadlineLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_proposal_deadline"));
        draftDeadlineLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_draft_deadline"));
        hashtagLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_hashtags"));
        whatYouNeedTodoLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_what_you_need_to_do"));
        introLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_background"));
        readMoreLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_read_more"));
        talkToUsLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_talk_to_us"));
    }

    /**
     * setupToolbar method: initialize the toolbar components
     */
    private void setupToolbar() {
        // The toolbar back icon goes through onBackPressed, so the shared adapter reference is
        // cleared the same way as with the system back button.
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("home_proposal"),
                R.mipmap.icon_backbutton, new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        onBackPressed();
                    }
                });
    }

    /**
     * setupButtonClickListener method: setup button click listener
     */
    final void setupButtonClickListener() {
        /**
         * Read more button
         */
        readMoreTextView.setOnClickListener(new SingleClickListener() {
            // Expands the background text once; the isAllShown flag is never reset, so the text
            // stays fully expanded for the life of this activity, across reloads too.
            @Override
            protected void onSingleClick(View v) {
                if (!isAllShown) {
                    isAllShown = true;

                    readMoreTextView.setVisibility(View.GONE);
                    // Integer.MAX_VALUE lifts any line limit on the background text, so the whole
                    // background is shown.
                    briefBackgroundTextView.setMaxLines(Integer.MAX_VALUE);
                }
            }
        });

        /**
         * Start proposal button
         */
        SingleClickListener clickStartProposalListener = new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // The event is logged before any check, so every tap is counted even when the user
                // turns out not to be verified.
                eventTracking(getString(R.string.ga_category_proposal), getString(R.string.ga_event_action_start_proposal));

                // isUserIsVerified comes from the last loaded sponsorship. When it is false,
                // verifyStatusGetRequest asks the server again and, if the user is verified by
                // then, follows the same address or apply branch.
                if (sponsorship.isUserIsVerified()) {
                    // When an address is required, PostalAddressActivity finishes the start flow
                    // and its result arrives in onActivityResult under REQUEST_START_PROPOSAL;
                    // otherwise the application is posted from here.
                    if (sponsorship.isRequiredAddress()) {
                        Intent intent = new Intent(SponsorshipDetailsProposalActivity.this, PostalAddressActivity.class);
                        // The current field is serialized, so the next screen gets the loaded
                        // copy, including any id set after loading.
                        intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                        intent.putExtra("isProposal", true);
                        startActivityForResult(intent, REQUEST_START_PROPOSAL);
                    }
                    else {
                        sponsorshipApplicationPostRequest(sponsorship);
                    }
                }
                else {
                    verifyStatusGetRequest();
                }
            }
        };
        // Both start views share one listener object, so the two buttons behave the same, and
        // SingleClickListener's onSingleClick is what runs on a tap.
        startProposal1ImageView.setOnClickListener(clickStartProposalListener);
        startProposal2ImageView.setOnClickListener(clickStartProposalListener);

        /**
         * Submit proposal button listener
         */
        SingleClickListener clickSubmitProposalListener = new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                eventTracking(getString(R.string.ga_category_proposal), getString(R.string.ga_event_action_submit_proposal));

                // The submission screen reports back under REQUEST_SUBMIT_PROPOSAL; an OK result
                // marks the list item as submitted and reloads this screen.
                Intent intent = new Intent(SponsorshipDetailsProposalActivity.this, ProposalSubmissionActivity.class);
                intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                startActivityForResult(intent, REQUEST_SUBMIT_PROPOSAL);
            }
        };
        submitProposal1ImageView.setOnClickListener(clickSubmitProposalListener);
        submitProposal2ImageView.setOnClickListener(clickSubmitProposalListener);

        /**
         * View button listener
         */
        SingleClickListener clickViewProposalListener = new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // Started through startAppActivity with no request code, so returning from the
                // view screen does not change anything here.
                Intent intent = new Intent(SponsorshipDetailsProposalActivity.this, SponsorshipSubmissionActivity.class);
                intent.putExtra("sponsorshipType", "proposal");
                intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                intent.putExtra("isMySponsorship", isMySponsorship);
                startAppActivity(intent);
            }
        };
        viewProposal1ImageView.setOnClickListener(clickViewProposalListener);
        viewProposal2ImageView.setOnClickListener(clickViewProposalListener);

        /**
         * Talk to us listener
         */
        talkToUsPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                eventTracking(getString(R.string.ga_category_proposal), getString(R.string.ga_event_action_talk_to_us));

                // Passes the currently loaded sponsorship so the chat request carries the latest
                // server copy.
                createNewChatApiPostRequest(SponsorshipDetailsProposalActivity.this, sponsorship);
            }
        });
    }

    /**
     * sponsorshipDetailsGetRequest method: get request to retrieve the individual available
     * proposal sponsorship details
     *
     * @param sponsorshipId String object sponsorship id (or brief id when not my sponsorship)
     * @param isMySponsorship whether the id is a sponsorship id of the user's own sponsorship
     */
    private void sponsorshipDetailsGetRequest(String sponsorshipId, boolean isMySponsorship) {
        // Hides the content and error panels before the request goes out; onResume relies on this
        // visible loading panel to avoid firing a second load.
        showSponsorshipDetailsLoadingState();

        // OkHttp runs the call asynchronously and invokes the callbacks on a background thread,
        // which is why every view change below is wrapped in runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.getSponsorshipDetails(this, sponsorshipId, isMySponsorship))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(() -> {
                            showSponsorshipDetailsErrorState();
                            SponsorshipDetailsProposalActivity.this.handleFailedApiCall(SponsorshipDetailsProposalActivity.this, e.getMessage());
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // The body is read and parsed on the background thread, and only the
                            // parsed object is handed to the UI thread. The body string can be
                            // read only once.
                            Sponsorship sponsorship = new Gson().fromJson(response.body().string(), Sponsorship.class);

                            runOnUiThread(() -> {
                                showSponsorshipDetails();

                                // The server response carries a single id. Storing it under the
                                // matching setter keeps reloadData working: with isMySponsorship
                                // true the next reload reads getSponsorshipId, otherwise
                                // getBriefId, and both now hold the id just returned.
                                if (isMySponsorship) {
                                    sponsorship.setSponsorshipId(sponsorship.getId());
                                }
                                else {
                                    sponsorship.setBriefId(sponsorship.getId());
                                }

                                // The field is replaced by the server copy, so the click
                                // listeners, which read the field when tapped, act on fresh data
                                // and not on the copy from the intent.
                                SponsorshipDetailsProposalActivity.this.sponsorship = sponsorship;

                                // Runs after the field is set and on every successful load;
                                // setOnClickListener replaces any earlier listener, so repeated
                                // reloads do not stack handlers.
                                setupButtonClickListener();

                                populateSponsorshipDetailsData(sponsorship);

                                // The relink prompt appears after every successful load while the
                                // server still reports the flag, unless the user has left the screen.
                                if (sponsorship.isRedirectLinkSocialPage() && !isFinishing()) {
                                    // Null title, so the dialog carries only the relink message;
                                    // the first button leaves the screen and the second opens the
                                    // page for managing social accounts.
                                    DoubleButtonDialog dialog = new DoubleButtonDialog(SponsorshipDetailsProposalActivity.this, null,
                                            SingletonUtil.getInstance().getStringValue("accept_campaign_relink_social_media"),
                                            SingletonUtil.getInstance().getStringValue("back"),
                                            SingletonUtil.getInstance().getStringValue("relink_now"),
                                            new DoubleButtonDialog.OnButtonClickListener() {
                                                @Override
                                                public void onButton1Clicked() {
                                                    /**
                                                     * back
                                                     */
                                                    onBackPressed();
                                                }

                                                @Override
                                                public void onButton2Clicked() {
                                                    // The cached logged-in user supplies the management
                                                    // page URL; when it is null or empty the relink
                                                    // button opens nothing.
                                                    if (!StringUtil.isNullOrEmpty(CacheManagerUtil.getLoggedInUserData(SponsorshipDetailsProposalActivity.this).getManageSocialPageUrl())) {
                                                        /**
                                                         * re-link now
                                                         */
                                                        openUrlInBrowser(CacheManagerUtil.getLoggedInUserData(SponsorshipDetailsProposalActivity.this).getManageSocialPageUrl());
                                                    }
                                                }
                                            });
                                    dialog.show();
                                }
                            });
                        }
                        else {
                            runOnUiThread(() -> {
                                showSponsorshipDetailsErrorState();
                                SponsorshipDetailsProposalActivity.this.handleFailedApiCallResponse(SponsorshipDetailsProposalActivity.this, response);
                            });
                        }
                    }
                });
    }

    /**
     * verifyStatusGetRequest method: get request to check verification status
     */
    private void verifyStatusGetRequest() {
        // The progress dialog is dismissed on each of the three outcomes: network failure, success
        // and error response.
        showProgressDialog(this);

        APIsUtil.getInstance().newCall(APIsUtil.getVerifyStatus(this)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    dismissProgressDialog();
                    SponsorshipDetailsProposalActivity.this.handleFailedApiCall(SponsorshipDetailsProposalActivity.this, e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    User user = new Gson().fromJson(response.body().string(), User.class);

                    runOnUiThread(() -> {
                        dismissProgressDialog();

                        // Updates the cached user so other screens reading the cache see the new
                        // verification state. The sponsorship's own isUserIsVerified is not
                        // touched, so a later tap on start repeats this request.
                        CacheManagerUtil.getLoggedInUserData(SponsorshipDetailsProposalActivity.this).setVerified(user.isVerified());

                        // Verified users take the same address or apply branch as the start
                        // listener.
                        if (user.isVerified()) {
                            if (sponsorship.isRequiredAddress()) {
                                Intent intent = new Intent(SponsorshipDetailsProposalActivity.this, PostalAddressActivity.class);
                                intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                                intent.putExtra("isProposal", true);
                                startActivityForResult(intent, REQUEST_START_PROPOSAL);
                            }
                            else {
                                sponsorshipApplicationPostRequest(sponsorship);
                            }
                        }
                        else {
                            // Unverified users only get an informational dialog with a single okay
                            // button and no listener; the proposal is not started.
                            String title = SingletonUtil.getInstance().getStringValue("dialog_verification_needed_title");
                            String message = SingletonUtil.getInstance().getStringValue("dialog_verification_needed_message");

                            SingleButtonDialog dialog = new SingleButtonDialog(SponsorshipDetailsProposalActivity.this,
                                    title, message, SingletonUtil.getInstance().getStringValue("button_okay"), null);
                            dialog.show();
                        }
                    });
                }
                else {
                    runOnUiThread(() -> {
                        dismissProgressDialog();
                        SponsorshipDetailsProposalActivity.this.handleFailedApiCallResponse(SponsorshipDetailsProposalActivity.this, response);
                    });
                }
            }
        });
    }

    /**
     * showSponsorshipDetails method: show sponsorship details data (without loading state)
     */
    final void showSponsorshipDetails() {
        // Each of the three state methods sets all three panels, so whichever ran last alone
        // decides what is shown.
        sponsorshipDetailsScrollView.setVisibility(View.VISIBLE);
        loadingStatePanel.setVisibility(View.GONE);
        errorStateTextView.setVisibility(View.GONE);
    }

    /**
     * showSponsorshipDetailsLoadingState method: show sponsorship details loading state
     */
    private void showSponsorshipDetailsLoadingState() {
        sponsorshipDetailsScrollView.setVisibility(View.GONE);
        loadingStatePanel.setVisibility(View.VISIBLE);
        errorStateTextView.setVisibility(View.GONE);
    }

    /**
     * showSponsorshipDetailsErrorState method: show sponsorship details error state
     */
    final void showSponsorshipDetailsErrorState() {
        sponsorshipDetailsScrollView.setVisibility(View.GONE);
        loadingStatePanel.setVisibility(View.GONE);
        errorStateTextView.setVisibility(View.VISIBLE);
    }

    /**
     * populateSponsorshipDetailsData method: populate data to the individual available
     * sponsorship details page
     *
     * @param sponsorship Sponsorship object
     */
    final void populateSponsorshipDetailsData(Sponsorship sponsorship) {
        // The cover is loaded only for a non-null, non-empty URL; otherwise the image view keeps
        // whatever it showed before. centerCrop with fit scales the image to fill the view's
        // measured size.
        if ((sponsorship.getCoverUrl() != null) && (!sponsorship.getCoverUrl().equals(""))) {
            Picasso.get().load(sponsorship.getCoverUrl()).centerCrop().fit().into(sponsorshipMainImageView);
        }
        sponsorshipTitleTextView.setText(sponsorship.getBriefTitle());
        sponsorshipBrandCategoryTextView.setText(String.format("%s", sponsorship.getBrandName()));
        // The earning is prefixed with the K$ label; for example an earning of 150 is shown as "K$
        // 150".
        kashEarningTextView.setText(String.format("K$ %s", sponsorship.getKashEarning()));

        // All three icons are hidden first so an icon from a previous load does not linger; the
        // loop then shows one icon per matching channel code, and repeated or unmatched codes
        // change nothing more.
        facebookIconImageView.setVisibility(View.GONE);
        instagramIconImageView.setVisibility(View.GONE);
        youtubeIconImageView.setVisibility(View.GONE);

        Iterator<SocialMediaChannel> iterator = sponsorship.getSocialMediaChannelRequiredList().iterator();
        while (iterator.hasNext()) {
            switch (iterator.next().getChannel()) {
                case 3001:
                    facebookIconImageView.setVisibility(View.VISIBLE);
                    break;
                case 3002:
                    instagramIconImageView.setVisibility(View.VISIBLE);
                    break;
                case 3003:
                    youtubeIconImageView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        briefCategoryTextView.setText(sponsorship.getBriefCategory());
        // With an end date the period reads as "start - end", both in display format; with a null
        // or empty end date only the start date is shown.
        sponsorshipDurationTextView.setText(!StringUtil.isNullOrEmpty(sponsorship.getEndDate()) ? String.format("%s - %s",
                DateTimeUtil.getDisplayDateFormat(this, sponsorship.getStartDate()),
                DateTimeUtil.getDisplayDateFormat(this, sponsorship.getEndDate())) :
                DateTimeUtil.getDisplayDateFormat(this, sponsorship.getStartDate()));

        // Each deadline panel is shown only when its value is non-empty and hidden otherwise, so a
        // reload that drops a deadline also removes the panel.
        if (!StringUtil.isNullOrEmpty(sponsorship.getProposalDeadline())) {
            TextView proposalDeadlineTextView = findViewById(R.id.textView_sponsorship_proposal_deadline);
            proposalDeadlineTextView.setText(DateTimeUtil.getDisplayDateFormat(this, sponsorship.getProposalDeadline()));
            findViewById(R.id.panel_proposal_deadline).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.panel_proposal_deadline).setVisibility(View.GONE);
        }

        if (!StringUtil.isNullOrEmpty(sponsorship.getDraftDeadline())) {
            TextView draftDeadlineTextView = findViewById(R.id.textView_sponsorship_draft_deadline);
            draftDeadlineTextView.setText(DateTimeUtil.getDisplayDateFormat(this, sponsorship.getDraftDeadline()));
            findViewById(R.id.panel_draft_deadline).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.panel_draft_deadline).setVisibility(View.GONE);
        }

        // Each tag gets a leading # and a trailing space; for example ["food", "travel"] becomes
        // "#food #travel " with the trailing space kept. A null list leaves the old text in place,
        // but the panel is hidden below.
        if (sponsorship.getBriefHashtagList() != null) {
            StringBuilder sb = new StringBuilder();
            for (String hashtag : sponsorship.getBriefHashtagList()) {
                sb.append("#");
                sb.append(hashtag);
                sb.append(" ");
            }
            briefHashTagsTextView.setText(sb.toString());
        }
        briefToDosTextView.setText(sponsorship.getBriefRequirement());
        briefBackgroundTextView.setText(sponsorship.getBriefBackground());

        // Visibility is set after the texts: the hashtag panel needs a non-empty list, and the
        // other two panels need non-empty strings.
        briefHashTagsPanel.setVisibility(sponsorship.getBriefHashtagList() != null && sponsorship.getBriefHashtagList().size() > 0 ?
                View.VISIBLE : View.GONE);
        briefToDosPanel.setVisibility(!StringUtil.isNullOrEmpty(sponsorship.getBriefRequirement()) ? View.VISIBLE : View.GONE);
        briefBackgroundPanel.setVisibility(!StringUtil.isNullOrEmpty(sponsorship.getBriefBackground()) ? View.VISIBLE : View.GONE);

        // Picks the action buttons from the status. 4000 shows start, the four listed codes hide
        // every action, 4002 shows view, and every other code falls through to submit; for example
        // 4001, 4003, 4004 or an unlisted code all show submit.
        if (sponsorship.getStatus() == 4000) {
            /**
             * enable the start proposal button
             */
            allowStartProposalAction();
        }
        else if (sponsorship.getStatus() == 4006 || sponsorship.getStatus() == 4005 ||
                sponsorship.getStatus() == 4008 || sponsorship.getStatus() == 4007) {
            disallowAllActions();
        }
        else if (sponsorship.getStatus() == 4002) {
            /**
             * view only once the proposal is submitted
             */
            viewProposal();
        }
        else {
            allowSubmitProposalAction();
        }

        /**
         * label status indicator feature
         */
        Log.d("###", "status -> " + sponsorship.getStatus());

        // Starts empty, so an unlisted status code leaves the label visible but with empty text.
        String status = "";

        // The label is made visible before the switch, so a label hidden by an earlier 4000 load
        // reappears when the status changes.
        applyRejectTextView.setVisibility(View.VISIBLE);
        switch (sponsorship.getStatus()) {
            case 4000: // available
                applyRejectTextView.setVisibility(View.GONE);
                break;
            case 4001: // pending
                status = SingletonUtil.getInstance().getStringValue("sponsorship_proposal_pending");
                break;
            case 4002: // submitted
                status = SingletonUtil.getInstance().getStringValue("sponsorship_proposal_submitted");
                break;
            case 4003: // completed
                status = SingletonUtil.getInstance().getStringValue("sponsorship_details_completed");
                break;
            case 4004: // amend
                status = SingletonUtil.getInstance().getStringValue("sponsorship_details_amend");
                break;
            case 4005: // rejected by admin
                status = SingletonUtil.getInstance().getStringValue("sponsorship_details_rejected_admin");
                break;
            case 4006: // closed
                status = SingletonUtil.getInstance().getStringValue("sponsorship_details_closed");
                break;
            case 4007: // rejected
                status = SingletonUtil.getInstance().getStringValue("sponsorship_details_rejected");
                break;
            case 4008: // expired
                status = SingletonUtil.getInstance().getStringValue("sponsorship_details_expired");
                break;
            default:
                break;
        }

        applyRejectTextView.setText(status);
    }

    /**
     * allowStartProposalAction method: allow only start proposal action (to be attached to view)
     */
    private void allowStartProposalAction() {
        // Each of the four action helpers sets all six action views, so the resulting state never
        // depends on what was shown before.
        startProposal1ImageView.setVisibility(View.VISIBLE);
        startProposal2ImageView.setVisibility(View.VISIBLE);
        submitProposal1ImageView.setVisibility(View.GONE);
        submitProposal2ImageView.setVisibility(View.GONE);
        viewProposal1ImageView.setVisibility(View.GONE);
        viewProposal2ImageView.setVisibility(View.GONE);
    }

    /**
     * allowSubmitProposalAction method: allow only submit action (to be attached to view)
     */
    private void allowSubmitProposalAction() {
        startProposal1ImageView.setVisibility(View.GONE);
        startProposal2ImageView.setVisibility(View.GONE);
        submitProposal1ImageView.setVisibility(View.VISIBLE);
        submitProposal2ImageView.setVisibility(View.VISIBLE);
        viewProposal1ImageView.setVisibility(View.GONE);
        viewProposal2ImageView.setVisibility(View.GONE);
    }

    /**
     * disallowAllActions method: disallow all available actions (to be attached to view)
     */
    private void disallowAllActions() {
        startProposal1ImageView.setVisibility(View.GONE);
        startProposal2ImageView.setVisibility(View.GONE);
        submitProposal1ImageView.setVisibility(View.GONE);
        submitProposal2ImageView.setVisibility(View.GONE);
        viewProposal1ImageView.setVisibility(View.GONE);
        viewProposal2ImageView.setVisibility(View.GONE);
    }

    /**
     * viewProposal method: view action (to be attached to view)
     */
    private void viewProposal() {
        startProposal1ImageView.setVisibility(View.GONE);
        startProposal2ImageView.setVisibility(View.GONE);
        submitProposal1ImageView.setVisibility(View.GONE);
        submitProposal2ImageView.setVisibility(View.GONE);
        viewProposal1ImageView.setVisibility(View.VISIBLE);
        viewProposal2ImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are told apart by request code; for each request only RESULT_OK and
        // RESULT_CANCELED are handled, and any other result code leaves the screen unchanged.
        if (requestCode == REQUEST_START_PROPOSAL) {
            if (resultCode == RESULT_OK) {
                /**
                 * take over the sponsorship id returned by the request
                 */
                Bundle extras = data.getExtras();

                // The start flow may return no extras; the id is copied only when the
                // sponsorshipId key is present.
                if (extras != null) {
                    if (extras.containsKey("sponsorshipId")) {
                        Log.i("### B Sponsorship Id", extras.getString("sponsorshipId"));
                        // Keeps the new id on the current sponsorship, which the submit and view
                        // intents serialize and pass on.
                        sponsorship.setSponsorshipId(extras.getString("sponsorshipId"));
                    }
                }

                // The shared list adapter is null when it was never set or was cleared by
                // onBackPressed; when present, the item at the intent's position is updated so the
                // list shows the new status without reloading.
                if (SingletonUtil.getInstance().getSponsorshipGridListViewAdapter() != null) {
                    SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().getSponsorshipList().get(position)
                            .setStatus(4001);

                    /**
                     * Apply with Pending status
                     */
                    SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().notifyDataSetChanged();
                }

                // No reload after starting: the buttons switch to submit locally, and the status
                // label keeps its old text until the next load.
                allowSubmitProposalAction();
            }
            else if (resultCode == RESULT_CANCELED) {
                // A cancelled start flow restores the start buttons.
                allowStartProposalAction();
            }
        }
        else if (requestCode == REQUEST_SUBMIT_PROPOSAL) {
            // After a successful submission the list item becomes 4002, the code the label shows
            // as submitted.
            if (resultCode == RESULT_OK) {
                if (SingletonUtil.getInstance().getSponsorshipGridListViewAdapter() != null) {
                    SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().getSponsorshipList().get(position)
                            .setStatus(4002);

                    /**
                     * Apply with Submitted status
                     */
                    SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().notifyDataSetChanged();
                }

                // Reloads so the label and buttons come from the server instead of being switched
                // locally.
                reloadData();
            }
            else if (resultCode == RESULT_CANCELED) {
                // A cancelled submission keeps the submit buttons.
                allowSubmitProposalAction();
            }
        }
    }

    /**
     * sponsorshipApplicationPostRequest method: post a sponsorship application into the system
     *
     * @param sponsorship sponsorship object that want to apply
     */
    private void sponsorshipApplicationPostRequest(Sponsorship sponsorship) {
        // Same dialog pattern as verifyStatusGetRequest: the dialog is dismissed on failure, on
        // success and on an error response.
        showProgressDialog(this);

        APIsUtil.getInstance().newCall(APIsUtil.postSponsorshipApplication(this, sponsorship, null)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    dismissProgressDialog();
                    SponsorshipDetailsProposalActivity.this.handleFailedApiCall(SponsorshipDetailsProposalActivity.this, e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    SponsorshipApplication application = new Gson().fromJson(response.body().string(), SponsorshipApplication.class);

                    runOnUiThread(() -> {
                        dismissProgressDialog();

                        // Gson returns null for an empty body, in which case only the dialog is
                        // dismissed and nothing else changes.
                        if (application != null) {
                            if (SingletonUtil.getInstance().getSponsorshipGridListViewAdapter() != null) {
                                SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().getSponsorshipList()
                                        .get(position).setStatus(4001);

                                SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().notifyDataSetChanged();
                            }

                            // The application's id becomes the sponsorship id, as it does in the
                            // address route, where it comes back in the sponsorshipId extra.
                            sponsorship.setSponsorshipId(application.getId());
                            // Switches to submit locally, like the address route in
                            // onActivityResult; the list item was set to 4001 just above.
                            allowSubmitProposalAction();
                        }
                    });
                }
                else {
                    runOnUiThread(() -> {
                        dismissProgressDialog();
                        SponsorshipDetailsProposalActivity.this.handleFailedApiCallResponse(SponsorshipDetailsProposalActivity.this, response);
                    });
                }
            }
        });
    }

    /**
     * reloadData method: function to reload the data and retrieve the necessary server-side data
     */
    public void reloadData() {
        // Without a sponsorship there is no id to request, so the call does nothing; otherwise the
        // id matches isMySponsorship, as in sponsorshipDetailsGetRequest.
        if (sponsorship != null) {
            sponsorshipDetailsGetRequest(isMySponsorship ? sponsorship.getSponsorshipId() : sponsorship.getBriefId(), isMySponsorship);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set true in onStart and false only in onDestroy; nothing resets it in onStop, so it
        // stays true while the screen is in the background.
        isActive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isActive = false;
    }

    @Override
    public void onBackPressed() {
        // The adapter reference is cleared after the default back handling; from then on the
        // adapter updates in onActivityResult and in the application callback are skipped.
        super.onBackPressed();

        /**
         * clear the shared sponsorship adapter reference
         */
        SingletonUtil.getInstance().setSponsorshipGridListViewAdapter(null);
    }
}
