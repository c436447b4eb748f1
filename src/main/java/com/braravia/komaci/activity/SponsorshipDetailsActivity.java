/*
 * Shows the full details of one sponsorship and lets the user act on it. onCreate reads a list
 * position, a JSON sponsorship and a flag from the intent, then fetches fresh details from the
 * server with OkHttp. On success, populateSponsorshipDetailsData fills the views and picks which
 * action buttons to show from the numeric status. Button taps open other screens for a result.
 * onActivityResult then updates this screen and the matching entry, at the same position, in a
 * list adapter shared through SingletonUtil. Network callbacks run off the main thread, and every
 * view change is posted back with runOnUiThread.
 */
package com.braravia.komaci.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.ImagesRecyclerViewAdapter;
import com.braravia.komaci.dialog.DoubleButtonDialog;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.DraftForSubmission;
import com.braravia.komaci.model.ProposalAttachment;
import com.braravia.komaci.model.SocialMediaChannel;
import com.braravia.komaci.model.Sponsorship;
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
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SponsorshipDetailsActivity extends BaseActivity {
    /**
     * Set true in onStart and false only in onDestroy, so it stays true while this screen is
     * stopped in the back stack.
     */
    public static boolean isActive = false;
    /**
     * Public and static, and assigned the newest instance in onCreate, so code outside this class
     * can reach the current details screen.
     */
    public static Activity context;

    /**
     * Each code is distinct so onActivityResult can tell which screen returned.
     * REQUEST_APPLY_SPONSORSHIP is used both by the direct apply path and by the path that first
     * checks verification.
     */
    private static final int REQUEST_APPLY_SPONSORSHIP = 10002;
    private static final int REQUEST_SUBMIT_POST_URL = 10006;
    private static final int REQUEST_SUBMIT_DRAFT = 10007;

    /**
     * Index into the shared adapter's sponsorship list, used with get(position) whenever that
     * adapter is non-null. It stays 0 when the extra is missing, so callers that share an adapter
     * must pass the right index.
     */
    private int position;
    /**
     * Starts as the partial object from the intent and is replaced by the server's object after
     * each successful fetch. The image lists and onActivityResult read this field, not a local
     * copy.
     */
    Sponsorship sponsorship;
    /**
     * One-way flag: once the read-more link is tapped it stays true for the life of this instance.
     */
    private boolean isAllShown = false;
    /**
     * Chooses which endpoint the details request uses, and whether the server's id is stored as
     * sponsorshipId or briefId.
     */
    private boolean isMySponsorship = false;

    private LinearLayout toolbar, talkToUsPanel;

    private ScrollView sponsorshipDetailsScrollView;
    private LinearLayout loadingStatePanel;
    private TextView errorStateTextView;

    private ImageView sponsorshipMainImageView;
    private TextView sponsorshipTitleTextView, sponsorshipBrandCategoryTextView, kashEarningTextView, imageRequiredTextView, videoRequiredTextView;
    private ImageView facebookIconImageView, instagramIconImageView, youtubeIconImageView;
    private LinearLayout videoRequiredPanel, imageRequiredPanel, imageToUsePanel, postExamplePanel;
    private View imageToUsePanelDivider, postExamplePanelDivider;
    private TextView briefCategoryTextView, sponsorshipDurationTextView, briefRequirementsTextView, briefHashTagsTextView, briefToDosTextView, briefBackgroundTextView, readMoreTextView;
    private RecyclerView sponsorshipImagesRecyclerView, sponsorshipPostsRecyclerView;

    private LinearLayout briefRequirementsPanel, briefHashTagsPanel, briefToDosPanel, briefBackgroundPanel;
    private LinearLayout applyNow1ImageView, applyNow2ImageView, accept1ImageView, accept2ImageView, submitPostUrl1ImageView, submitPostUrl2ImageView, viewSubmission1ImageView, viewSubmission2ImageView, viewResult1ImageView, viewResult2ImageView, submitDraft1ImageView, submitDraft2ImageView, viewDraft1ImageView, viewDraft2ImageView;

    private TextView applyNow1TextView, applyNow2TextView, accept1TextView, accept2TextView, getCaptionTextView;
    private LinearLayout rejectSponsorshipImageView;
    private LinearLayout appliedSponsorshipButtonPanel;
    private TextView applyRejectTextView;
    private LinearLayout getCaptionImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initializeComponents, because every findViewById there
        // looks up views in it.
        setContentView(R.layout.activity_sponsorship_details);
        context = this;

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Each key is checked on its own, so a missing extra leaves that field at its default
            // of 0, null or false.
            if(bundle.containsKey("position"))
                position = bundle.getInt("position");

            if(bundle.containsKey("sponsorship"))
                sponsorship = new Gson().fromJson(bundle.getString("sponsorship"), Sponsorship.class);

            if(bundle.containsKey("isMySponsorship"))
                isMySponsorship = bundle.getBoolean("isMySponsorship");
        }

        // Views are bound before the fetch starts, because sponsorshipDetailsGetRequest shows the
        // loading panel straight away.
        initializeComponents();
        setupToolbar();

        // This call needs the sponsorship extra, since its briefId is read here. Only that id is
        // used at this point; the rest of the passed object is replaced when the response arrives.
        sponsorshipDetailsGetRequest(sponsorship.getBriefId(), isMySponsorship);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, while that fetch is still loading, so nothing
        // is fetched then. Later, the flag makes the screen reload when the user comes back, for
        // example after relinking in the browser.
        if(sponsorship != null && sponsorship.isRedirectLinkSocialPage() && loadingStatePanel.getVisibility() != View.VISIBLE) {
            sponsorshipDetailsGetRequest(sponsorship.getBriefId(), isMySponsorship);
        }
    }

    /**
     * Binds every view field, then sets the visible labels from SingletonUtil string lookups by
     * key instead of fixed layout text. The TextViews kept as fields are the ones whose text is
     * set here.
     */
    private void initializeComponents()
    {
        toolbar = findViewById(R.id.toolbar);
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
        videoRequiredPanel = findViewById(R.id.panel_video_required);
        videoRequiredTextView = findViewById(R.id.textView_video_count);
        imageRequiredPanel = findViewById(R.id.panel_image_required);
        imageRequiredTextView = findViewById(R.id.textView_image_count);
        briefCategoryTextView = findViewById(R.id.textView_brief_category);
        sponsorshipDurationTextView = findViewById(R.id.textView_sponsorship_duration);
        imageToUsePanel = findViewById(R.id.panel_image_to_use);
        imageToUsePanelDivider = findViewById(R.id.view_divider_image_to_use);
        sponsorshipImagesRecyclerView = findViewById(R.id.recyclerView_sponsorship_images);
        postExamplePanel = findViewById(R.id.panel_post_example);
        postExamplePanelDivider = findViewById(R.id.view_divider_post_example);
        sponsorshipPostsRecyclerView = findViewById(R.id.recyclerView_sponsorship_posts);
        briefRequirementsPanel = findViewById(R.id.panel_brief_requirements);
        briefRequirementsTextView = findViewById(R.id.textView_brief_requirements);
        briefHashTagsPanel = findViewById(R.id.panel_brief_hashtags);
        briefHashTagsTextView = findViewById(R.id.textView_brief_hashtags);
        briefToDosPanel = findViewById(R.id.panel_brief_to_dos);
        briefToDosTextView = findViewById(R.id.textView_brief_to_dos);
        briefBackgroundPanel = findViewById(R.id.panel_brief_background);
        briefBackgroundTextView = findViewById(R.id.textView_brief_background);
        readMoreTextView = findViewById(R.id.textView_read_more);
        applyNow1ImageView = findViewById(R.id.imageView_apply_now_1);
        applyNow2ImageView = findViewById(R.id.imageView_apply_now_2);
        accept1ImageView = findViewById(R.id.imageView_accept_1);
        accept2ImageView = findViewById(R.id.imageView_accept_2);
        accept1TextView = findViewById(R.id.button_accept_1);
        accept2TextView = findViewById(R.id.button_accept_2);
        rejectSponsorshipImageView = findViewById(R.id.imageView_reject_sponsorship);
        appliedSponsorshipButtonPanel = findViewById(R.id.panel_applied_sponsorship_button);
        applyRejectTextView = findViewById(R.id.textView_apply_reject);
        getCaptionImageView = findViewById(R.id.imageView_get_caption);
        submitPostUrl1ImageView = findViewById(R.id.imageView_submit_post_url_1);
        submitPostUrl2ImageView = findViewById(R.id.imageView_submit_post_url_2);
        viewSubmission1ImageView = findViewById(R.id.imageView_view_submission_1);
        viewSubmission2ImageView = findViewById(R.id.imageView_view_submission_2);
        viewResult1ImageView = findViewById(R.id.imageView_viewResult_1);
        viewResult2ImageView = findViewById(R.id.imageView_viewResult_2);
        submitDraft1ImageView = findViewById(R.id.imageView_submit_draft_1);
        submitDraft2ImageView = findViewById(R.id.imageView_submit_draft_2);
        viewDraft1ImageView = findViewById(R.id.imageView_view_draft_1);
        viewDraft2ImageView = findViewById(R.id.imageView_view_draft_2);
        talkToUsPanel = findViewById(R.id.panel_talk_to_us);
        applyNow1TextView = findViewById(R.id.button_applynow_1);
        applyNow2TextView = findViewById(R.id.button_applynow_2);
        getCaptionTextView = findViewById(R.id.button_getcaption);

        ((TextView)findViewById(R.id.button_reject_sponsorship)).setText(SingletonUtil.getInstance().getStringValue("label_reject"));
        ((TextView)findViewById(R.id.button_submit_draft_1)).setText(SingletonUtil.getInstance().getStringValue("label_submit_draft"));
        ((TextView)findViewById(R.id.button_submit_draft_2)).setText(SingletonUtil.getInstance().getStringValue("label_submit_draft"));
        ((TextView)findViewById(R.id.button_submit_post_url_1)).setText(SingletonUtil.getInstance().getStringValue("label_submit_post_url"));
        ((TextView)findViewById(R.id.button_submit_post_url_2)).setText(SingletonUtil.getInstance().getStringValue("label_submit_post_url"));
        ((TextView)findViewById(R.id.button_view_draft_1)).setText(SingletonUtil.getInstance().getStringValue("label_view_draft"));
        ((TextView)findViewById(R.id.button_view_draft_2)).setText(SingletonUtil.getInstance().getStringValue("label_view_draft"));
        ((TextView)findViewById(R.id.button_viewResult_1)).setText(SingletonUtil.getInstance().getStringValue("label_view_result"));
        ((TextView)findViewById(R.id.button_viewResult_2)).setText(SingletonUtil.getInstance().getStringValue("label_view_result"));
        ((TextView)findViewById(R.id.button_view_submission_1)).setText(SingletonUtil.getInstance().getStringValue("label_view_submission"));
        ((TextView)findViewById(R.id.button_view_submission_2)).setText(SingletonUtil.getInstance().getStringValue("label_view_submission"));

        ((TextView)findViewById(R.id.textView_channel_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_channel"));
        ((TextView)findViewById(R.id.textView_type_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_type"));
        ((TextView)findViewById(R.id.textView_posting_period_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_posting_period"));
        ((TextView)findViewById(R.id.textView_proposal_deadline_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_proposal_deadline"));
        ((TextView)findViewById(R.id.textView_draft_deadline_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_draft_deadline"));
        ((TextView)findViewById(R.id.textView_media_you_can_use_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_images_you_can_use"));
        ((TextView)findViewById(R.id.textView_post_example_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_post_examples"));
        ((TextView)findViewById(R.id.textView_important_requirement_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_important_requirements"));
        ((TextView)findViewById(R.id.textView_hashtag_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_hashtags"));
        ((TextView)findViewById(R.id.textView_todo_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_what_you_need_to_do"));
        ((TextView)findViewById(R.id.textView_intro_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_background"));
        // Only a label is set here; the click handler that expands the background text is attached
        // in setupButtonClickListener after data arrives.
        readMoreTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_read_more"));
        ((TextView)findViewById(R.id.textView_talk_to_us_label)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_talk_to_us"));
        // The two accept buttons and the two apply-now buttons get the same label, because both
        // copies of each run the same listener.
        accept1TextView.setText(SingletonUtil.getInstance().getStringValue("label_accept"));
        accept2TextView.setText(SingletonUtil.getInstance().getStringValue("label_accept"));
        applyNow1TextView.setText(SingletonUtil.getInstance().getStringValue("label_apply_now"));
        applyNow2TextView.setText(SingletonUtil.getInstance().getStringValue("label_apply_now"));
        getCaptionTextView.setText(SingletonUtil.getInstance().getStringValue("label_get_caption"));
    }

    /**
     * The back icon runs onBackPressed, so leaving through the toolbar also clears the shared grid
     * adapter reference.
     */
    private void setupToolbar()
    {
        String pageTitle = SingletonUtil.getInstance().getStringValue("sponsorship_details_title");

        ToolbarUtil.setupToolbar(toolbar, pageTitle, R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Called after every successful fetch and replaces each listener. Inside the listeners,
     * sponsorship means this parameter. It is the same object stored in the field at that moment,
     * so a later change such as a new sponsorshipId in onActivityResult is seen by the listeners
     * too.
     */
    final void setupButtonClickListener(Sponsorship sponsorship) {
        // Lifts the line limit on the background text and hides the link. Because of the
        // isAllShown check, only the first tap does anything.
        readMoreTextView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                if(!isAllShown) {
                    isAllShown = true;
                    readMoreTextView.setVisibility(View.GONE);
                    briefBackgroundTextView.setMaxLines(Integer.MAX_VALUE);
                }
            }
        });

        // One listener serves all four apply and accept buttons. If the fetched sponsorship marks
        // the user as verified, the terms screen opens at once. Otherwise the server is asked for
        // the current verification status first.
        SingleClickListener applyNowListener = new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                // Registering event track.
                eventTracking(getString(R.string.ga_category_brief), getString(R.string.ga_event_action_apply_sponsorship));

                // This flag comes from the sponsorship response, not from the cached logged-in
                // user that verifyStatusGetRequest updates.
                if (sponsorship.isUserIsVerified()) {
                    Intent intent = new Intent(SponsorshipDetailsActivity.this, SponsorshipTermsActivity.class);
                    intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                    startActivityForResult(intent, REQUEST_APPLY_SPONSORSHIP);
                } else {
                    verifyStatusGetRequest();
                }
            }
        };

        applyNow1ImageView.setOnClickListener(applyNowListener);
        applyNow2ImageView.setOnClickListener(applyNowListener);

        // Accept and apply now run the same flow. populateSponsorshipDetailsData only chooses
        // which pair is visible, based on isPremium.
        accept1ImageView.setOnClickListener(applyNowListener);
        accept2ImageView.setOnClickListener(applyNowListener);

        // A plain View.OnClickListener rather than SingleClickListener. The screen changes only in
        // the request's success callback, not on the tap itself.
        rejectSponsorshipImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registering event track.
                eventTracking(getString(R.string.ga_category_brief), getString(R.string.ga_event_action_reject_sponsorship));

                sponsorshipRejectionPostRequest(sponsorship);
            }
        });

        // Opens the caption screen with the current sponsorship. No result is expected, so
        // returning triggers only onResume.
        getCaptionImageView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                Intent intent = new Intent(SponsorshipDetailsActivity.this, CaptionActivity.class);
                intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                startAppActivity(intent);
            }
        });

        // Shared by the submit-post-URL, view-submission and view-result buttons. All three open
        // the same submission screen with type "sponsorship" and the isMySponsorship flag, and its
        // result comes back under REQUEST_SUBMIT_POST_URL.
        SingleClickListener submitPostUrlListener = new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                Intent intent = new Intent(SponsorshipDetailsActivity.this, SponsorshipSubmissionActivity.class);
                intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                intent.putExtra("sponsorshipType", "sponsorship");
                intent.putExtra("isMySponsorship", isMySponsorship);
                startActivityForResult(intent, REQUEST_SUBMIT_POST_URL);
            }
        };

        // Opens the draft screen for a result. On RESULT_OK, onActivityResult marks the list entry
        // as 4002 and may refetch.
        SingleClickListener submitDraftListener = new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                Intent intent = new Intent(SponsorshipDetailsActivity.this, SponsorshipDraftActivity.class);
                intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                startActivityForResult(intent, REQUEST_SUBMIT_DRAFT);
            }
        };

        // Started without a result code, so nothing in onActivityResult reacts when the draft
        // details screen closes.
        SingleClickListener viewDraftListener = new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                Intent intent = new Intent(SponsorshipDetailsActivity.this, DraftDetailsActivity.class);
                intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                startActivity(intent);
            }
        };

        submitPostUrl1ImageView.setOnClickListener(submitPostUrlListener);
        submitPostUrl2ImageView.setOnClickListener(submitPostUrlListener);
        viewSubmission1ImageView.setOnClickListener(submitPostUrlListener);
        viewSubmission2ImageView.setOnClickListener(submitPostUrlListener);
        viewResult1ImageView.setOnClickListener(submitPostUrlListener);
        viewResult2ImageView.setOnClickListener(submitPostUrlListener);
        submitDraft1ImageView.setOnClickListener(submitDraftListener);
        submitDraft2ImageView.setOnClickListener(submitDraftListener);
        viewDraft1ImageView.setOnClickListener(viewDraftListener);
        viewDraft2ImageView.setOnClickListener(viewDraftListener);

        talkToUsPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                // Registering event track.
                eventTracking(getString(R.string.ga_category_brief), getString(R.string.ga_event_action_talk_to_us));

                // Passes this activity and the sponsorship this listener was bound with; the chat
                // request itself is made outside this class.
                createNewChatApiPostRequest(SponsorshipDetailsActivity.this, sponsorship);
            }
        });
    }

    /**
     * Shows the loading panel, then sends the request asynchronously. The briefId argument serves
     * both endpoints; isMySponsorship decides which one APIsUtil builds. The parameter hides the
     * field of the same name, but every call in this class passes the field's value.
     */
    private void sponsorshipDetailsGetRequest(String briefId, boolean isMySponsorship)
    {
        showSponsorshipDetailsLoadingState();

        // APIsUtil.getInstance() supplies the client and getSponsorshipDetails builds the request.
        // enqueue returns at once, and the callbacks below run on an OkHttp worker thread.
        Call call = APIsUtil.getInstance().newCall(APIsUtil.getSponsorshipDetails(this, briefId, isMySponsorship));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Views may only be touched on the main thread. The error panel is shown before
                // the shared failure handler runs with the exception message.
                runOnUiThread(() -> {
                    showSponsorshipDetailsErrorState();
                    handleFailedApiCall(SponsorshipDetailsActivity.this, e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful())
                {
                    // The body is read and parsed on the worker thread, since string() does
                    // blocking I/O. It can be read only once per response. This local object hides
                    // the field until it is stored below.
                    Sponsorship sponsorship = new Gson().fromJson(response.body().string(), Sponsorship.class);

                    runOnUiThread(() -> {
                        // Switching to the content panel first means a later exception while
                        // filling views still leaves the content visible rather than the spinner.
                        showSponsorshipDetails();

                        // The server's id goes into the id slot this screen's mode uses. With
                        // isMySponsorship true, id becomes sponsorshipId; otherwise it becomes
                        // briefId, which onResume and the draft refetch pass back to the server.
                        if(isMySponsorship) {
                            sponsorship.setSponsorshipId(sponsorship.getId());
                        } else {
                            sponsorship.setBriefId(sponsorship.getId());
                        }
                        // Must happen before populateSponsorshipDetailsData. The image and post
                        // list setup reads the field's thumbnail lists, and would otherwise use
                        // the partial object from the intent.
                        SponsorshipDetailsActivity.this.sponsorship = sponsorship;

                        // Listeners are bound before the views are filled, so the buttons that
                        // populate makes visible already have current handlers.
                        setupButtonClickListener(sponsorship);
                        populateSponsorshipDetailsData(sponsorship);

                        // This check runs on every successful fetch, so the relink dialog appears
                        // again after each reload in onResume while the flag stays set, unless the
                        // user has left the screen.
                        if(sponsorship.isRedirectLinkSocialPage() && !isFinishing()) {
                            // Button 1 leaves the screen through onBackPressed. Button 2 opens the
                            // logged-in user's manage-social-page URL in the browser, and onResume
                            // refetches when the user returns.
                            new DoubleButtonDialog(SponsorshipDetailsActivity.this, null, SingletonUtil.getInstance().getStringValue("accept_campaign_relink_social_media"),  SingletonUtil.getInstance().getStringValue("back"), SingletonUtil.getInstance().getStringValue("relink_now"), new DoubleButtonDialog.OnButtonClickListener() {
                                @Override
                                public void onButton1Clicked() {
                                    onBackPressed();
                                }

                                @Override
                                public void onButton2Clicked() {
                                    // The URL is read from the cached logged-in user. If it is
                                    // null or empty, nothing is opened.
                                    if(!StringUtil.isNullOrEmpty(CacheManagerUtil.getLoggedInUserData(SponsorshipDetailsActivity.this).getManageSocialPageUrl())){
                                        openUrlInBrowser(CacheManagerUtil.getLoggedInUserData(SponsorshipDetailsActivity.this).getManageSocialPageUrl());
                                    }
                                }
                            }).show();
                        }
                    });
                } else {
                    // A non-2xx HTTP status shows the error panel and hands the whole response to
                    // the shared handler, unlike onFailure, which only has an exception message.
                    runOnUiThread(() -> {
                        showSponsorshipDetailsErrorState();
                        handleFailedApiCallResponse(SponsorshipDetailsActivity.this, response);
                    });
                }
            }
        });
    }

    /**
     * Asks the server for the user's verification status behind a progress dialog. Every branch
     * dismisses the dialog before doing anything else. On success, the status is copied into the
     * cached logged-in user. The terms screen opens only when the user is verified; otherwise a
     * one-button dialog explains that verification is needed.
     */
    private void verifyStatusGetRequest()
    {
        showProgressDialog(this);

        Call call = APIsUtil.getInstance().newCall(APIsUtil.getVerifyStatus(this));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    dismissProgressDialog();
                    handleFailedApiCall(SponsorshipDetailsActivity.this, e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful())
                {
                    // Only isVerified is used from the parsed user.
                    User user = new Gson().fromJson(response.body().string(), User.class);

                    runOnUiThread(()-> {
                        dismissProgressDialog();
                        // The cached user is updated, but the sponsorship's isUserIsVerified flag
                        // is not. A later apply tap takes this path again until a refetch brings a
                        // new sponsorship.
                        CacheManagerUtil.getLoggedInUserData(SponsorshipDetailsActivity.this).setVerified(user.isVerified());
                        if (user.isVerified()) {
                            Intent intent = new Intent(SponsorshipDetailsActivity.this, SponsorshipTermsActivity.class);
                            // Same launch as the direct branch of applyNowListener, so either path
                            // returns under REQUEST_APPLY_SPONSORSHIP.
                            intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                            startActivityForResult(intent, REQUEST_APPLY_SPONSORSHIP);
                        } else {
                            new SingleButtonDialog(SponsorshipDetailsActivity.this, SingletonUtil.getInstance().getStringValue("dialog_verification_needed_title"), SingletonUtil.getInstance().getStringValue("dialog_verification_needed_message"), SingletonUtil.getInstance().getStringValue("button_okay"), null).show();
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        dismissProgressDialog();
                        handleFailedApiCallResponse(SponsorshipDetailsActivity.this, response);
                    });
                }
            }
        });
    }


    /**
     * Posts the rejection and, on success, updates the shared grid entry and this screen's buttons
     * in place, without refetching details.
     */
    private void sponsorshipRejectionPostRequest(Sponsorship sponsorship)
    {
        showProgressDialog(this);

        Call call = APIsUtil.getInstance().newCall(APIsUtil.postSponsorshipRejection(this, sponsorship));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    dismissProgressDialog();
                    handleFailedApiCall(SponsorshipDetailsActivity.this, e.getMessage());
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful())
                {
                    runOnUiThread(() -> {
                        dismissProgressDialog();

                        // The grid adapter is null after onBackPressed cleared it, or when nothing
                        // has set it. In that case only this screen is updated.
                        if(SingletonUtil.getInstance().getSponsorshipGridListViewAdapter() != null) {
                            // Status 4007 is the code that populateSponsorshipDetailsData labels
                            // with the "sponsorship_details_rejected" string, the same text set on
                            // this screen two lines below.
                            SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().getSponsorshipList().get(position).setStatus(4007);
                            SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().notifyDataSetChanged();
                        }
                        appliedSponsorshipButtonPanel.setVisibility(View.VISIBLE);
                        applyRejectTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_rejected"));
                        getCaptionImageView.setVisibility(View.GONE);
                        submitPostUrl2ImageView.setVisibility(View.GONE);

                        // Hides both the apply-now and accept pairs, since a premium sponsorship
                        // shows accept rather than apply.
                        hideAcceptAndApplyNowButton();
                        rejectSponsorshipImageView.setVisibility(View.GONE);
                    });
                } else {
                    runOnUiThread(() -> {
                        dismissProgressDialog();
                        handleFailedApiCallResponse(SponsorshipDetailsActivity.this, response);
                    });
                }

            }
        });
    }

    /**
     * showSponsorshipDetails, showSponsorshipDetailsLoadingState and
     * showSponsorshipDetailsErrorState each leave exactly one of the content, loading and error
     * views visible.
     */
    final void showSponsorshipDetails() {
        sponsorshipDetailsScrollView.setVisibility(View.VISIBLE);
        loadingStatePanel.setVisibility(View.GONE);
        errorStateTextView.setVisibility(View.GONE);
    }

    /**
     * onResume treats a visible loading panel as a fetch in progress and skips its reload, so this
     * must stay the only place that shows it.
     */
    private void showSponsorshipDetailsLoadingState() {
        sponsorshipDetailsScrollView.setVisibility(View.GONE);
        loadingStatePanel.setVisibility(View.VISIBLE);
        errorStateTextView.setVisibility(View.GONE);
    }

    final void showSponsorshipDetailsErrorState() {
        sponsorshipDetailsScrollView.setVisibility(View.GONE);
        loadingStatePanel.setVisibility(View.GONE);
        errorStateTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the header, the channel icons, the dates, the media lists and the brief texts. It then
     * sets the action buttons from the status in three groups: 4000; every status except 4000,
     * 4003, 4005 and 4006; and those last three. The label under the buttons is set last by a
     * switch that overrides earlier texts.
     */
    final void populateSponsorshipDetailsData(Sponsorship sponsorship)
    {
        // A null or empty cover URL leaves the image view as it was, so a reload without a cover
        // keeps the earlier picture.
        if (sponsorship.getCoverUrl() != null && !sponsorship.getCoverUrl().equals("")) {
            Picasso.get().load(sponsorship.getCoverUrl()).centerCrop().fit().into(sponsorshipMainImageView);
        }

        sponsorshipTitleTextView.setText(sponsorship.getBriefTitle());
        sponsorshipBrandCategoryTextView.setText(String.format("%s", sponsorship.getBrandName()));
        // Prefixes the earning with "K$ ", so an earning of 150 displays as "K$ 150".
        kashEarningTextView.setText(String.format("K$ %s", sponsorship.getKashEarning()));

        // All three icons are hidden first, so a reload with fewer channels does not leave icons
        // from the previous data visible.
        facebookIconImageView.setVisibility(View.GONE);
        instagramIconImageView.setVisibility(View.GONE);
        youtubeIconImageView.setVisibility(View.GONE);

        // Each channel code shows at most one icon: 3001, 3002 or 3003. Other codes are ignored,
        // and a repeated code just sets the same icon visible again. The channel list must not be
        // null, since the for-each reads it directly.
        for (SocialMediaChannel socialMediaChannel : sponsorship.getSocialMediaChannelRequiredList())
        {
            switch (socialMediaChannel.getChannel())
            {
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

        // Each count panel shows only for a count above zero. The count text is set either way, so
        // a hidden panel holds "0".
        videoRequiredPanel.setVisibility(sponsorship.getNumberOfRequiredVideos() > 0 ? View.VISIBLE : View.GONE);
        videoRequiredTextView.setText(String.valueOf(sponsorship.getNumberOfRequiredVideos()));
        imageRequiredPanel.setVisibility(sponsorship.getNumberOfRequiredImages() > 0 ? View.VISIBLE : View.GONE);
        imageRequiredTextView.setText(String.valueOf(sponsorship.getNumberOfRequiredImages()));
        briefCategoryTextView.setText(sponsorship.getBriefCategory());

        // With an end date the text reads "start - end", for example "1 Jan - 5 Jan" if
        // DateTimeUtil formats dates that way. With a null or empty end date, only the start date
        // is shown.
        sponsorshipDurationTextView.setText(!StringUtil.isNullOrEmpty(sponsorship.getEndDate()) ?
                String.format("%s - %s", DateTimeUtil.getDisplayDateFormat(this, sponsorship.getStartDate()), DateTimeUtil.getDisplayDateFormat(this, sponsorship.getEndDate()))
                : DateTimeUtil.getDisplayDateFormat(this, sponsorship.getStartDate()));

        // An empty proposal or draft deadline hides that whole row instead of showing a blank
        // date.
        if(!StringUtil.isNullOrEmpty(sponsorship.getProposalDeadline())) {
            ((TextView) findViewById(R.id.textView_sponsorship_proposal_deadline)).setText(DateTimeUtil.getDisplayDateFormat(this, sponsorship.getProposalDeadline()));
        } else {
            findViewById(R.id.panel_proposal_deadline).setVisibility(View.GONE);
        }

        if(!StringUtil.isNullOrEmpty(sponsorship.getDraftDeadline())) {
            ((TextView) findViewById(R.id.textView_sponsorship_draft_deadline)).setText(DateTimeUtil.getDisplayDateFormat(this, sponsorship.getDraftDeadline()));
        } else {
            findViewById(R.id.panel_draft_deadline).setVisibility(View.GONE);
        }

        setupSponsorshipImagesRecyclerView(sponsorship.getImageToUseUrlList());
        setupSponsorshipPostsRecyclerView(sponsorship.getPostExampleUrlList());

        // Each tag becomes "#tag" followed by a space, so ["summer", "sale"] gives "#summer #sale
        // " with a trailing space. A null list leaves the text unchanged, and the panel's
        // visibility is decided further down.
        if (sponsorship.getBriefHashtagList() != null) {
            StringBuilder hashTags = new StringBuilder();

            for(String tag: sponsorship.getBriefHashtagList()) {
                hashTags.append("#").append(tag).append(" ");
            }

            briefHashTagsTextView.setText(hashTags.toString());
        }

        briefRequirementsTextView.setText(sponsorship.getBriefImportant());
        briefToDosTextView.setText(sponsorship.getBriefRequirement());
        briefBackgroundTextView.setText(sponsorship.getBriefBackground());

        // Each brief section shows only when its text is non-empty. The hashtag panel needs a
        // non-null list with at least one tag.
        briefRequirementsPanel.setVisibility(!StringUtil.isNullOrEmpty(sponsorship.getBriefImportant()) ? View.VISIBLE : View.GONE);
        briefHashTagsPanel.setVisibility(sponsorship.getBriefHashtagList() != null && sponsorship.getBriefHashtagList().size() > 0 ? View.VISIBLE : View.GONE);
        briefToDosPanel.setVisibility(!StringUtil.isNullOrEmpty(sponsorship.getBriefRequirement()) ? View.VISIBLE : View.GONE);
        briefBackgroundPanel.setVisibility(!StringUtil.isNullOrEmpty(sponsorship.getBriefBackground()) ? View.VISIBLE : View.GONE);

        // Status 4000 is the only case that offers accept or apply. Premium shows accept plus
        // reject; otherwise apply now shows without reject. The status panel and both submit
        // button pairs are hidden.
        if (sponsorship.getStatus() == 4000) {
            if(sponsorship.isPremium()) {
                showAcceptButton();
                rejectSponsorshipImageView.setVisibility(View.VISIBLE);
            } else {
                showApplyNowButton();
                rejectSponsorshipImageView.setVisibility(View.GONE);
            }

            appliedSponsorshipButtonPanel.setVisibility(View.GONE);
            hideSubmitPostUrlButton();
            hideSubmitDraftButton();
        } else if(sponsorship.getStatus() != 4005 && sponsorship.getStatus() != 4006 && sponsorship.getStatus() != 4003) {
            hideAcceptAndApplyNowButton();
            rejectSponsorshipImageView.setVisibility(View.GONE);

            appliedSponsorshipButtonPanel.setVisibility(View.VISIBLE);
            getCaptionImageView.setVisibility(!sponsorship.hasMessageToUse() ? View.GONE : View.VISIBLE);
            // This text is replaced by the switch at the end. For a status outside that switch,
            // such as 4009, the label ends up empty.
            applyRejectTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_applied"));

            showSubmitPostUrlButton();

            // getProgressStage is compared ignoring case and must be non-null here. "submit draft"
            // shows view draft for 4002 and submit draft for 4004. "submit post" shows view
            // submission. Any other stage keeps the submit URL buttons shown above.
            if (sponsorship.getStatus() == 4004 || sponsorship.getStatus() == 4002) {
                if(sponsorship.getProgressStage().equalsIgnoreCase("submit draft")) {
                   if(sponsorship.getStatus() == 4002) {
                       showViewDraftButton();
                   } else if (sponsorship.getStatus() == 4004){
                       showSubmitDraftButton();
                   }
                } else if (sponsorship.getProgressStage().equalsIgnoreCase("submit post")) {
                    showViewSubmissionButton();
                }

            }
            else if(sponsorship.getStatus() == 4007 || sponsorship.getStatus() == 4008) {
                hideSubmitPostUrlButton();
                hideSubmitDraftButton();
            }
            else if(sponsorship.getStatus() == 4001) {
                if(sponsorship.getProgressStage().equalsIgnoreCase("submit draft")) {
                    showSubmitDraftButton();
                } else if (sponsorship.getProgressStage().equalsIgnoreCase("submit post")) {
                    showSubmitPostUrlButton();
                }
            }
        } else {
            // Reached only for 4003, 4005 and 4006. No action except view result, shown for 4003,
            // is offered.
            hideAcceptAndApplyNowButton();
            rejectSponsorshipImageView.setVisibility(View.GONE);

            appliedSponsorshipButtonPanel.setVisibility(View.VISIBLE);
            if(sponsorship.getStatus() == 4005) {
                applyRejectTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_rejected"));
            } else if(sponsorship.getStatus() == 4006) {
                applyRejectTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_closed"));
            } else if(sponsorship.getStatus() == 4003) {
                // None of the show and hide helpers ever hides the view-result, view-submission or
                // view-draft buttons. Their starting visibility comes from the layout, and once
                // shown they stay shown for this instance.
                showViewResultButton();
            }
            getCaptionImageView.setVisibility(View.GONE);
            hideSubmitPostUrlButton();
            hideSubmitDraftButton();
        }

        // Sets the final status label. For example, 4002 with isDraftRequired true shows the
        // "sponsorship_details_draft_submitted" string, and 4001 shows the accepted or applied
        // string depending on isPremium.
        String applyRejectButtonText = "";
        switch (sponsorship.getStatus())
        {
            case 4001:
                applyRejectButtonText = sponsorship.isPremium() ? SingletonUtil.getInstance().getStringValue("sponsorship_details_accepted") :  SingletonUtil.getInstance().getStringValue("sponsorship_details_applied");
                break;
            case 4002:
                if(sponsorship.isDraftRequired()) {
                    applyRejectButtonText = SingletonUtil.getInstance().getStringValue("sponsorship_details_draft_submitted");
                } else {
                    applyRejectButtonText = SingletonUtil.getInstance().getStringValue("sponsorship_details_submitted");
                }
                break;
            case 4003:
                applyRejectButtonText = SingletonUtil.getInstance().getStringValue("sponsorship_details_completed");
                break;
            case 4004:
                applyRejectButtonText = SingletonUtil.getInstance().getStringValue("sponsorship_details_amend");
                break;
            case 4005:
                applyRejectButtonText = SingletonUtil.getInstance().getStringValue("sponsorship_details_rejected_admin");
                break;
            case 4006:
                applyRejectButtonText = SingletonUtil.getInstance().getStringValue("sponsorship_details_closed");
                break;
            case 4007:
                applyRejectButtonText = SingletonUtil.getInstance().getStringValue("sponsorship_details_rejected");
                break;
            case 4008:
                applyRejectButtonText = SingletonUtil.getInstance().getStringValue("sponsorship_details_expired");
                break;
            default:
                break;
        }
        applyRejectTextView.setText(applyRejectButtonText);
    }

    /**
     * Clears both submit pairs first, so the view-submission buttons replace them instead of
     * appearing next to them.
     */
    private void showViewSubmissionButton()
    {
        hideSubmitDraftButton();
        hideSubmitPostUrlButton();

        viewSubmission1ImageView.setVisibility(View.VISIBLE);
        viewSubmission2ImageView.setVisibility(View.VISIBLE);
    }

    private void showViewResultButton()
    {
        hideSubmitDraftButton();
        hideSubmitPostUrlButton();

        viewResult1ImageView.setVisibility(View.VISIBLE);
        viewResult2ImageView.setVisibility(View.VISIBLE);
    }

    /**
     * showAcceptButton and showApplyNowButton are mirror images: each shows one pair and hides the
     * other.
     */
    private void showAcceptButton()
    {
        applyNow1ImageView.setVisibility(View.GONE);
        applyNow2ImageView.setVisibility(View.GONE);
        accept1ImageView.setVisibility(View.VISIBLE);
        accept2ImageView.setVisibility(View.VISIBLE);
    }

    private void showApplyNowButton()
    {
        applyNow1ImageView.setVisibility(View.VISIBLE);
        applyNow2ImageView.setVisibility(View.VISIBLE);
        accept1ImageView.setVisibility(View.GONE);
        accept2ImageView.setVisibility(View.GONE);
    }

    private void hideAcceptAndApplyNowButton()
    {
        applyNow1ImageView.setVisibility(View.GONE);
        applyNow2ImageView.setVisibility(View.GONE);
        accept1ImageView.setVisibility(View.GONE);
        accept2ImageView.setVisibility(View.GONE);
    }

    private void hideSubmitPostUrlButton()
    {
        submitPostUrl1ImageView.setVisibility(View.GONE);
        submitPostUrl2ImageView.setVisibility(View.GONE);
    }

    /**
     * Hides the draft buttons first. Together with showSubmitDraftButton, which hides these, at
     * most one of the two submit pairs is visible after either call.
     */
    private void showSubmitPostUrlButton()
    {
        hideSubmitDraftButton();

        submitPostUrl1ImageView.setVisibility(View.VISIBLE);
        submitPostUrl2ImageView.setVisibility(View.VISIBLE);
    }

    private void showSubmitDraftButton()
    {
        hideSubmitPostUrlButton();

        submitDraft1ImageView.setVisibility(View.VISIBLE);
        submitDraft2ImageView.setVisibility(View.VISIBLE);
    }

    private void hideSubmitDraftButton()
    {
        submitDraft1ImageView.setVisibility(View.GONE);
        submitDraft2ImageView.setVisibility(View.GONE);
    }

    /**
     * Clears both submit pairs, so only the view-draft buttons remain among the draft and post
     * actions.
     */
    private void showViewDraftButton()
    {
        hideSubmitPostUrlButton();
        hideSubmitDraftButton();

        viewDraft1ImageView.setVisibility(View.VISIBLE);
        viewDraft2ImageView.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty list hides the section and its divider. Otherwise each URL is wrapped in a
     * ProposalAttachment, with the same URL as attachment and thumbnail, and shown in a horizontal
     * list. The thumbnail list comes from the sponsorship field, so that field must already hold
     * the fetched object.
     */
    private void setupSponsorshipImagesRecyclerView(List<String> imageToUseUrlList)
    {
        if ((imageToUseUrlList == null || imageToUseUrlList.size() <= 0))
        {
            imageToUsePanel.setVisibility(View.GONE);
            imageToUsePanelDivider.setVisibility(View.GONE);
        }
        else
        {
            final List<ProposalAttachment> imageToUseUrlObjectList = new ArrayList<>();

            for(String imageUrl: imageToUseUrlList) {
                ProposalAttachment image = new ProposalAttachment();
                image.setAttachmentUrl(imageUrl);
                image.setThumbnail(imageUrl);
                imageToUseUrlObjectList.add(image);
            }

            final ImagesRecyclerViewAdapter imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, false);
            sponsorshipImagesRecyclerView.setAdapter(imagesRecyclerViewAdapter);
            sponsorshipImagesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            // The adapter gets the wrapped images and the separate thumbnail list before
            // notifyDataSetChanged redraws it.
            imagesRecyclerViewAdapter.addImagesList(imageToUseUrlObjectList);
            imagesRecyclerViewAdapter.addMediaUrilThumbailList(sponsorship.getMediaToUseUrls());
            imagesRecyclerViewAdapter.notifyDataSetChanged();

            imagesRecyclerViewAdapter.setOnItemClickListener(new ImagesRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onImageItemClick(View view, int position, String imageUrl)
                {
                    Intent intent = new Intent(SponsorshipDetailsActivity.this, ViewImagesActivity.class);
                    // The viewer gets every image, the thumbnails and the tapped index as JSON
                    // arrays, with type "image". getMediaToUseUrls must be non-null when the tap
                    // happens.
                    intent.putExtra("images", new Gson().toJson(imageToUseUrlObjectList.toArray()));
                    intent.putExtra("thumbnails", new Gson().toJson(sponsorship.getMediaToUseUrls().toArray()));
                    intent.putExtra("position", position);
                    intent.putExtra("type", "image");
                    startAppActivity(intent);
                }

                @Override
                public void onBitmapItemClick(View view, int position, ProposalAttachment attachment) {

                }
            });
        }
    }

    /**
     * Same construction as the image section, but for post example URLs. Its thumbnails come from
     * getPostExamplesUrlList, and the viewer is opened with type "post".
     */
    private void setupSponsorshipPostsRecyclerView(List<String> postExampleUrlList)
    {
        if ((postExampleUrlList == null || postExampleUrlList.size() <= 0))
        {
            postExamplePanel.setVisibility(View.GONE);
            postExamplePanelDivider.setVisibility(View.GONE);
        }
        else
        {
            final List<ProposalAttachment> postExampleUrlObjectList = new ArrayList<>();

            for(String imageUrl: postExampleUrlList) {
                ProposalAttachment image = new ProposalAttachment();
                image.setAttachmentUrl(imageUrl);
                image.setThumbnail(imageUrl);
                postExampleUrlObjectList.add(image);
            }

            final ImagesRecyclerViewAdapter imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, false);
            sponsorshipPostsRecyclerView.setAdapter(imagesRecyclerViewAdapter);
            sponsorshipPostsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            imagesRecyclerViewAdapter.addImagesList(postExampleUrlObjectList);
            imagesRecyclerViewAdapter.addMediaUrilThumbailList(sponsorship.getPostExamplesUrlList());
            imagesRecyclerViewAdapter.notifyDataSetChanged();

            imagesRecyclerViewAdapter.setOnItemClickListener(new ImagesRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onImageItemClick(View view, int position, String imageUrl)
                {
                    Intent intent = new Intent(SponsorshipDetailsActivity.this, ViewImagesActivity.class);
                    intent.putExtra("images", new Gson().toJson(postExampleUrlObjectList.toArray()));
                    intent.putExtra("position", position);
                    intent.putExtra("type", "post");
                    // getPostExamplesUrlList is read at tap time from the field, so after a
                    // refetch it reflects the newest sponsorship.
                    intent.putExtra("thumbnails", new Gson().toJson(sponsorship.getPostExamplesUrlList().toArray()));
                    startAppActivity(intent);
                }

                @Override
                public void onBitmapItemClick(View view, int position, ProposalAttachment attachment) {

                }
            });
        }
    }

    /**
     * Handles the result of each screen this one launched, identified by request code. Results
     * with other codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_APPLY_SPONSORSHIP)
        {
            if (resultCode == RESULT_OK) {
                // getExtras is called on data without a null check, so the terms screen must
                // return an intent with RESULT_OK.
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    if(bundle.containsKey("sponsorshipId")) {
                        // Stored on the same object the listeners hold, so later submission and
                        // draft launches carry the new sponsorshipId.
                        sponsorship.setSponsorshipId(bundle.getString("sponsorshipId"));
                    }
                }

                // Mirrors populate's handling of 4001 without a refetch: it marks the shared list
                // entry as 4001 and shows the accepted or applied label, the caption button when
                // there is a message, and one submit pair.
                if(SingletonUtil.getInstance().getSponsorshipGridListViewAdapter() != null) {
                    SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().getSponsorshipList().get(position).setStatus(4001);
                    SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().notifyDataSetChanged();
                }
                appliedSponsorshipButtonPanel.setVisibility(View.VISIBLE);
                applyRejectTextView.setText(sponsorship.isPremium() ? SingletonUtil.getInstance().getStringValue("sponsorship_details_accepted") : SingletonUtil.getInstance().getStringValue("sponsorship_details_applied"));
                getCaptionImageView.setVisibility(!sponsorship.hasMessageToUse() ? View.GONE : View.VISIBLE);

                // Draft-required sponsorships start with submit draft, the others with submit URL.
                // Each helper hides the other pair.
                if(sponsorship.isDraftRequired()) {
                    showSubmitDraftButton();
                } else {
                    showSubmitPostUrlButton();
                }

                hideAcceptAndApplyNowButton();
                rejectSponsorshipImageView.setVisibility(View.GONE);
            } else if (resultCode == RESULT_CANCELED) {
                appliedSponsorshipButtonPanel.setVisibility(View.GONE);

                submitPostUrl2ImageView.setVisibility(View.GONE);

                applyNow1ImageView.setVisibility(sponsorship.isPremium() ? View.GONE : View.VISIBLE);
                applyNow2ImageView.setVisibility(sponsorship.isPremium() ? View.GONE : View.VISIBLE);
                accept1ImageView.setVisibility(sponsorship.isPremium() ? View.VISIBLE : View.GONE);
                accept2ImageView.setVisibility(sponsorship.isPremium() ? View.VISIBLE : View.GONE);

                rejectSponsorshipImageView.setVisibility(!sponsorship.isPremium() ? View.GONE : View.VISIBLE);
            }
        } else if (requestCode == REQUEST_SUBMIT_POST_URL){
            // Only the shared list entry changes, to 4002. This screen keeps its buttons until it
            // is next reloaded.
            if (resultCode == RESULT_OK && SingletonUtil.getInstance().getSponsorshipGridListViewAdapter() != null) {
                SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().getSponsorshipList().get(position).setStatus(4002);
                SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_SUBMIT_DRAFT) {
            // The grid adapter is checked first. Only when it is null is the list adapter updated,
            // and only in that case are the details refetched so this screen's buttons follow the
            // new status.
            if (resultCode == RESULT_OK) {
                if(SingletonUtil.getInstance().getSponsorshipGridListViewAdapter() != null) {
                    DraftForSubmission draftForSubmission = new DraftForSubmission();

                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        if (bundle.containsKey("DraftForSubmission")) {
                            draftForSubmission = new Gson().fromJson(bundle.getString("DraftForSubmission"), DraftForSubmission.class);
                        }
                    }

                    SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().getSponsorshipList().get(position).setStatus(4002);
                    SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().notifyDataSetChanged();
                } else if(SingletonUtil.getInstance().getSponsorshipListViewAdapter() != null) {
                    SingletonUtil.getInstance().getSponsorshipListViewAdapter().getSponsorshipList().get(position).setStatus(4002);
                    SingletonUtil.getInstance().getSponsorshipListViewAdapter().notifyDataSetChanged();
                    sponsorshipDetailsGetRequest(sponsorship.getBriefId(), isMySponsorship);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onDestroy rather than onStop, so isActive means "created and not yet
        // destroyed" once started.
        isActive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    @Override
    public void onBackPressed()
    {
        // The superclass finishes the screen first. Clearing the shared grid adapter afterwards
        // makes later null checks on it skip list updates. The toolbar back icon and the relink
        // dialog's back button also end here.
        super.onBackPressed();

        SingletonUtil.getInstance().setSponsorshipGridListViewAdapter(null);
    }
}
