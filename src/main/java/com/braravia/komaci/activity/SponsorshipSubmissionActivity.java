/*
 * Shows one sponsorship fetched from the server and, for the "sponsorship" type, builds a form for
 * reporting the published posts: URL fields per required channel, Instagram story slots with seven
 * insight counts and proof images, and an optional strip of photos or videos. onCreate parses the
 * extras, binds views and starts the fetch; populateSponsorshipDetailsData then rebuilds the lower
 * panel from the sponsorship field. Camera and gallery results arrive in onActivityResult, which
 * queues files in mediaFileList and tiles in the strip adapter. checkFields gates the submit
 * button; uploadMedia sends queued files to S3, then proceedToSubmitPost builds the request that
 * submitPostApiPostRequest posts.
 */
package com.braravia.komaci.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.ImagesRecyclerViewAdapter;
import com.braravia.komaci.adapter.InsightsRecyclerViewAdapter;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.PostUrl;
import com.braravia.komaci.model.ProposalAttachment;
import com.braravia.komaci.model.SocialMediaChannel;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.model.SponsorshipApplication;
import com.braravia.komaci.model.Story;
import com.braravia.komaci.model.StoryToSubmit;
import com.braravia.komaci.model.SubmissionResult;
import com.braravia.komaci.model.SubmittedPost;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AmazonUtil;
import com.braravia.komaci.util.AndroidBug5497Workaround;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.ImageConversionUtil;
import com.braravia.komaci.util.MediaUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToastUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.vincent.videocompressor.VideoCompress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The activity is its own listener three ways. As TextWatcher it is attached to every post URL
 * field, and afterTextChanged re-runs checkFields. As OnEditorActionListener it is hooked only to
 * the last URL field, and only while checkFields passes, so Enter or Done starts the upload. As
 * OnClickListener it receives taps on each story slot's add panel and opens the story picker for
 * that slot.
 */
public class SponsorshipSubmissionActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener {

    /**
     * Static handle to the running instance, set in onCreate. submitPostApiPostRequest reads the
     * same pair of statics on SponsorshipDetailsActivity to close that screen, so other screens
     * can do the same with this one.
     */
    public static Activity context;
    /**
     * Set to true in onStart and back to false only in onDestroy, so it stays true while the
     * screen is stopped in the background.
     */
    public static boolean isActive;

    private LayoutInflater urlSubmissionResultInflater;
    private LinearLayout toolbar;
    private ScrollView sponsorshipDetailsScrollView;
    private LinearLayout loadingStatePanel;
    private TextView errorStateTextView;
    private ImageView sponsorshipMainImageView;
    private TextView sponsorshipTitleTextView, sponsorshipBrandTextView, kashEarningTextView;
    private ImageView facebookIconImageView, instagramIconImageView, youtubeIconImageView;
    private LinearLayout videoRequiredPanel;
    private TextView videoRequiredTextView;
    private LinearLayout imageRequiredPanel;
    private TextView imageRequiredTextView;
    private TextView sponsorshipProgressStageTextView;
    private TextView sponsorshipStatusTextView;
    private TextView sponsorshipDurationTextView;
    private TextView sponsorshipAppliedDateTimeTextView;
    private TextView sponsorshipProgressTextView;
    private ProgressBar sponsorshipProgressBar;
    private LinearLayout remarksPanel;
    private TextView remarksTextView;
    private LinearLayout urlSubmissionResultPanel;
    private LinearLayout submittedProposalIdeaPanel;
    private LinearLayout proposalMediaPanel;
    private RecyclerView proposalMediaRecyclerView;
    private TextView proposalIdeaTextView;
    private LinearLayout submitProposalImageView;
    private TextView sponsorshipMediaLabelTextView;
    private LinearLayout sponsorshipMediaPanel;

    private LinearLayout submitImageView;
    private RecyclerView sponsorshipMediaRecyclerView;
    /**
     * One PostUrl per URL field, holding the channel code and its EditText, in the order the
     * fields were added. It stays null until populatePostUrlFieldForSubmission builds fields for a
     * non-empty channel list. checkFields reads it to decide whether any URL is filled, and
     * proceedToSubmitPost groups its texts by channel.
     */
    private List<PostUrl> postUrlEditTextList;
    private TextView sponsorshipStatusDescTextView;
    private SlidingUpPanelLayout slidingUpPanelLayout;

    private ImagesRecyclerViewAdapter imagesRecyclerViewAdapter;
    /**
     * One entry per Instagram story slot. An entry's index is also the tag on that slot's panels,
     * the position sent to SelectStoryActivity and the value kept in insightAttachmentSelector, so
     * the three must stay in step. The list is replaced each time the story slots are rebuilt.
     */
    private List<StoryToSubmit> storyToSubmitList;
    /**
     * Output location handed to the camera app through EXTRA_OUTPUT. takePhoto and takeVideo set
     * it before they launch the camera.
     */
    private Uri mediaFileUri;
    /**
     * Local files waiting to be uploaded by uploadMedia. It is created lazily in onActivityResult.
     * removeMediaFile expects its order to follow the strip's tiles that come after the earlier
     * attachments.
     */
    private List<File> mediaFileList;
    /**
     * On Android Q and later this holds the MediaStore content Uri as a string. Below Q it holds
     * an absolute file path. onActivityResult parses it with Uri.parse only on Q and later and
     * treats it as a plain path otherwise.
     */
    private String imagePath;
    /**
     * Gathers one ProposalAttachment per finished S3 upload during uploadMedia. It is separate
     * from the local of the same name in proceedToSubmitPost, which merges these records into the
     * request.
     */
    private SubmittedPost submittedPost;

    private RecyclerView draftMediaRecyclerView;
    private LinearLayout submittedDraftIdeaPanel, draftMediaPanel;
    private TextView draftIdeaTextView;
    private List<View> editTextList;

    /**
     * Request code for ProposalSubmissionActivity. When that screen returns RESULT_OK,
     * onActivityResult sets the grid entry at position to 4002 and fetches the details again.
     */
    private static final int REQUEST_SUBMIT_PROPOSAL = 10004;

    /**
     * Compared ignoring case against "proposal" and "sponsorship". setupToolbar, the brief-details
     * button and populateSponsorshipDetailsData call methods on it without a null check, so the
     * "sponsorshipType" extra has to be present.
     */
    private String sponsorshipType;

    /**
     * Index of this sponsorship in the list adapters held by SingletonUtil. The proposal result
     * and the submit success handler use it to set that row's status to 4002. It stays 0 when the
     * extra is missing.
     */
    private int position;

    /**
     * Parsed from the "sponsorship" extra and required: onCreate and initializeComponents
     * dereference it. SponsorshipCallback replaces it with the details fetched later.
     */
    Sponsorship sponsorship;

    /**
     * The order of steps matters. initializeComponents reads sponsorship.getStatus(), so the extra
     * has to be parsed first, and the fetch runs last so that every view it fills is already
     * bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsorship_submission);

        AndroidBug5497Workaround.assistActivity(this);

        context = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("position")) {
                position = bundle.getInt("position");
            }

            if (bundle.containsKey("sponsorship")) {
                sponsorship = new Gson().fromJson(bundle.getString("sponsorship"), Sponsorship.class);
            }

            if (bundle.containsKey("sponsorshipType")) {
                sponsorshipType = bundle.getString("sponsorshipType");
            }
        }

        initializeComponents();

        setupToolbar();

        // The screen always fetches by the id from the extras, even though the extras already
        // carry a full sponsorship. The lower panel is built only after the fetched reply arrives.
        sponsorshipDetailsGetRequest(sponsorship.getSponsorshipId());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches only while the held sponsorship has isRedirectLinkSocialPage set. The first
        // onResume follows onCreate directly, so when the extras already set that flag the details
        // are requested twice at start-up.
        if (sponsorship != null && sponsorship.isRedirectLinkSocialPage()) {
            sponsorshipDetailsGetRequest(sponsorship.getSponsorshipId());
        }
    }

    /**
     * Runs once per activity instance. It binds the views, fills the fixed labels from
     * SingletonUtil's string table, and wires the brief-details and submit-proposal buttons.
     * Everything that depends on the fetched data is left to populateSponsorshipDetailsData.
     */
    private void initializeComponents() {
        urlSubmissionResultInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        toolbar = findViewById(R.id.toolbar);
        sponsorshipDetailsScrollView = findViewById(R.id.scrollView_sponsorship_details);
        loadingStatePanel = findViewById(R.id.panel_loading_state_sponsorship_details);
        errorStateTextView = findViewById(R.id.textView_error_empty_state);
        sponsorshipMainImageView = findViewById(R.id.imageView_sponsorship_main);
        sponsorshipTitleTextView = findViewById(R.id.textView_sponsorship_title);
        sponsorshipBrandTextView = findViewById(R.id.textView_sponsorship_brand);
        kashEarningTextView = findViewById(R.id.textView_kash_earning);
        facebookIconImageView = findViewById(R.id.imageView_facebook_icon);
        instagramIconImageView = findViewById(R.id.imageView_instagram_icon);
        youtubeIconImageView = findViewById(R.id.imageView_youtube_icon);
        videoRequiredPanel = findViewById(R.id.panel_video_required);
        videoRequiredTextView = findViewById(R.id.textView_video_count);
        imageRequiredPanel = findViewById(R.id.panel_image_required);
        imageRequiredTextView = findViewById(R.id.textView_image_count);
        sponsorshipProgressStageTextView = findViewById(R.id.textView_sponsorship_progress_stage);
        sponsorshipStatusTextView = findViewById(R.id.textView_sponsorship_status);
        sponsorshipDurationTextView = findViewById(R.id.textView_sponsorship_duration);
        sponsorshipAppliedDateTimeTextView = findViewById(R.id.textView_sponsorship_applied_date_time);
        sponsorshipProgressTextView = findViewById(R.id.textView_sponsorship_progress);
        sponsorshipProgressBar = findViewById(R.id.progressBar_sponsorship);
        remarksPanel = findViewById(R.id.panel_remarks);
        remarksTextView = findViewById(R.id.textView_sponsorship_remarks);
        urlSubmissionResultPanel = findViewById(R.id.panel_url_submission_result);
        submittedProposalIdeaPanel = findViewById(R.id.panel_submitted_proposal_idea);
        proposalMediaPanel = findViewById(R.id.panel_proposal_idea_media);
        proposalMediaRecyclerView = findViewById(R.id.recyclerView_proposal_media);
        proposalIdeaTextView = findViewById(R.id.textView_proposal_idea);
        LinearLayout viewBriefDetailsLayout = findViewById(R.id.imageView_view_brief_details);
        TextView viewBriefDetailsTextView = findViewById(R.id.button_view_brief_details);
        viewBriefDetailsTextView.setText(SingletonUtil.getInstance().getStringValue("label_view_brief_details"));
        submitProposalImageView = findViewById(R.id.imageView_submit_proposal);
        sponsorshipStatusDescTextView = findViewById(R.id.textView_status_desc);
        draftMediaRecyclerView = findViewById(R.id.recyclerView_draft_media);
        submittedDraftIdeaPanel = findViewById(R.id.panel_submitted_draft_idea);
        draftMediaPanel = findViewById(R.id.panel_draft_idea_media);
        draftIdeaTextView = findViewById(R.id.textView_draft_idea);
        TextView submitProposalTextView = findViewById(R.id.button_submit_proposal);
        submitProposalTextView.setText(SingletonUtil.getInstance().getStringValue("label_submit"));

        // 4001: pending
        if (sponsorship.getStatus() == 4001 &&
                !StringUtil.isNullOrEmpty(sponsorship.getDraftDesc())) {
            // Reads the copy parsed from the extras. Nothing else sets this view and
            // initializeComponents never runs again, so later refetches do not change this
            // description.
            sponsorshipStatusDescTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_draft_approved"));
            sponsorshipStatusDescTextView.setVisibility(View.VISIBLE);
        } else {
            sponsorshipStatusDescTextView.setVisibility(View.GONE);
        }

        // The lambda reads the sponsorship field at tap time, so after a fetch it passes the
        // fetched copy, not the one from the extras. Any type other than "proposal" opens
        // SponsorshipDetailsActivity.
        viewBriefDetailsLayout.setOnClickListener(view -> {
            Intent intent;
            if (sponsorshipType.equalsIgnoreCase("proposal")) {
                intent = new Intent(this, SponsorshipDetailsProposalActivity.class);
            } else {
                intent = new Intent(this, SponsorshipDetailsActivity.class);
            }
            intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
            startAppActivity(intent);
        });

        submitProposalImageView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                // The analytics event is sent before the launch. SingleClickListener is used here,
                // as on other buttons, to guard against repeated taps.
                eventTracking(getString(R.string.ga_category_proposal),
                        getString(R.string.ga_event_action_submit_proposal));
                Intent intent = new Intent(SponsorshipSubmissionActivity.this, ProposalSubmissionActivity.class);
                intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                // Started for a result so that onActivityResult can mark the row as submitted and
                // refetch when the proposal screen returns RESULT_OK.
                startActivityForResult(intent, REQUEST_SUBMIT_PROPOSAL);
            }
        });

        TextView channelLabelTextView = findViewById(R.id.textView_channel_label);
        channelLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_channel"));
        TextView progressStageLabelTextView = findViewById(R.id.textView_progress_stage_label);
        progressStageLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_submission_progress_stage"));
        TextView statusLabelTextView = findViewById(R.id.textView_status_label);
        statusLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_submission_status"));
        TextView postingPeriodLabelTextView = findViewById(R.id.textView_posting_period_label);
        postingPeriodLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_submission_posting_period"));
        TextView dateAppliedLabelTextView = findViewById(R.id.textView_date_applied_label);
        dateAppliedLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_submission_date_applied"));
        TextView remarksLabelTextView = findViewById(R.id.textView_remark_label);
        remarksLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_submission_remarks"));
        TextView postDetailsLabelTextView = findViewById(R.id.textView_post_details_label);
        postDetailsLabelTextView.setText(SingletonUtil.getInstance().getStringValue("post_details"));
        TextView contentLabelTextView = findViewById(R.id.textView_content_label);
        contentLabelTextView.setText(SingletonUtil.getInstance().getStringValue("content"));
        TextView proposalIdeaMediaLabelTextView = findViewById(R.id.textView_proposal_idea_media);
        proposalIdeaMediaLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_proposal_idea_media"));
        TextView proposalIdeaLabelTextView = findViewById(R.id.textView_proposal_idea_label);
        proposalIdeaLabelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_proposal_idea"));
        // This is the same view as errorStateTextView. Setting its text here leaves the visibility
        // switching to the three show methods.
        TextView errorLabelTextView = findViewById(R.id.textView_error_empty_state);
        errorLabelTextView.setText(SingletonUtil.getInstance().getStringValue("error_loading_sponsorship_details"));

        // Labels for the options in the sliding-up panel. The click listeners for these options
        // are attached later, in populateSponsorshipDetailsData.
        TextView takePhotoLabelTextView = findViewById(R.id.textView_take_photo_label);
        takePhotoLabelTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_take_photo"));
        TextView takeVideoLabelTextView = findViewById(R.id.textView_take_video_label);
        takeVideoLabelTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_take_video"));
        TextView selectFromLibraryLabelTextView = findViewById(R.id.textView_select_from_library_label);
        selectFromLibraryLabelTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_select_from_library"));
        TextView cancelLabelTextView = findViewById(R.id.textView_cancel_label);
        cancelLabelTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_cancel"));
    }

    private void setupToolbar() {
        // The title depends on the type: "home_proposal" for "proposal", and
        // "sponsorship_details_title" for anything else. The back arrow goes through
        // onBackPressed, so it also clears the list adapter held by SingletonUtil.
        ToolbarUtil.setupToolbar(toolbar,
                sponsorshipType.equalsIgnoreCase("proposal") ?
                        SingletonUtil.getInstance().getStringValue("home_proposal") : SingletonUtil.getInstance().getStringValue("sponsorship_details_title"),
                R.mipmap.icon_backbutton,
                new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View view) {
                        onBackPressed();
                    }
                });
    }

    /**
     * SponsorshipCallback shows the reply, keeps it as this screen's sponsorship and asks for a
     * relink when the server says so.
     */
    private void sponsorshipDetailsGetRequest(String id) {
        // The scroll view is hidden while loading. The panel therefore never shows half-rebuilt
        // content while a refetch is in progress.
        showSponsorshipDetailsLoadingState();

        APIsUtil.getInstance()
                .newCall(APIsUtil.getSponsorshipDetails(this, id, true))
                .enqueue(new SponsorshipCallback(this));
    }

    /**
     * Together with the two methods below, this keeps exactly one of the scroll view, the loading
     * panel and the error text visible at a time.
     */
    final void showSponsorshipDetails() {
        sponsorshipDetailsScrollView.setVisibility(View.VISIBLE);
        loadingStatePanel.setVisibility(View.GONE);
        errorStateTextView.setVisibility(View.GONE);
    }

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
     * Fills the header, status and channel views from the fetched copy. It then builds the
     * submission area, which reads the copy held in the sponsorship field. It is called
     * again on every refetch, so each step resets what it shows.
     */
    final void populateSponsorshipDetailsData(Sponsorship sponsorship) {
        // A null or empty cover URL leaves whatever image the view already showed.
        if (sponsorship.getCoverUrl() != null && !sponsorship.getCoverUrl().equals("")) {
            Picasso.get()
                    .load(sponsorship.getCoverUrl())
                    .centerCrop()
                    .fit()
                    .into(sponsorshipMainImageView);
        }

        sponsorshipTitleTextView.setText(sponsorship.getBriefTitle());
        sponsorshipBrandTextView.setText(sponsorship.getBrandName());
        // The earning is inserted with %s, so it appears as the value's string form after "K$ ".
        kashEarningTextView.setText(String.format("K$ %s", sponsorship.getKashEarning()));

        // All three icons are hidden first so that a refetch cannot leave a stale icon. Channel
        // 3004 and any unknown code turn on no icon. The required-channel list is iterated without
        // a null check, so the reply must include it.
        facebookIconImageView.setVisibility(View.GONE);
        instagramIconImageView.setVisibility(View.GONE);
        youtubeIconImageView.setVisibility(View.GONE);
        for (SocialMediaChannel socialMediaChannel : sponsorship.getSocialMediaChannelRequiredList()) {
            switch (socialMediaChannel.getChannel()) {
                case 3001: // Facebook
                    facebookIconImageView.setVisibility(View.VISIBLE);
                    break;
                case 3002: // Instagram
                    instagramIconImageView.setVisibility(View.VISIBLE);
                    break;
                case 3003: // YouTube
                    youtubeIconImageView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // The panel is hidden when the count is 0, but the count text is still set. For example, 0
        // videos and 2 images shows only the image panel, reading "2".
        videoRequiredPanel.setVisibility(sponsorship.getNumberOfRequiredVideos() > 0 ? View.VISIBLE : View.GONE);
        videoRequiredTextView.setText(String.valueOf(sponsorship.getNumberOfRequiredVideos()));

        imageRequiredPanel.setVisibility(sponsorship.getNumberOfRequiredImages() > 0 ? View.VISIBLE : View.GONE);
        imageRequiredTextView.setText(String.valueOf(sponsorship.getNumberOfRequiredImages()));

        sponsorshipProgressStageTextView.setText(sponsorship.getProgressStage());

        // A status outside 4001 to 4005 leaves the text and colour from the previous fill, or the
        // layout's defaults on the first fill.
        switch (sponsorship.getStatus()) {
            case 4001: // pending
                sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_pending"));
                sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_pending));
                break;
            case 4002: // submitted
                sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_submitted"));
                sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_submitted));
                break;
            case 4003: // completed
                sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_completed"));
                sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_completed));
                break;
            case 4004: // amend
                sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_amend"));
                sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_amend));
                break;
            case 4005: // rejected
                sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_rejected"));
                sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_rejected));
                break;
        }

        // With an end date the text reads "start - end", each part formatted by DateTimeUtil. With
        // an empty end date only the start is shown.
        sponsorshipDurationTextView.setText(!StringUtil.isNullOrEmpty(sponsorship.getEndDate()) ?
                String.format("%s - %s",
                        DateTimeUtil.getDisplayDateFormat(this, sponsorship.getStartDate()),
                        DateTimeUtil.getDisplayDateFormat(this, sponsorship.getEndDate()))
                : DateTimeUtil.getDisplayDateFormat(this, sponsorship.getStartDate()));

        // The replace calls are case-sensitive. For example, "3 Mar, 7:05 pm" becomes "3 Mar, 7:05
        // PM", while text that is already uppercase is left alone.
        sponsorshipAppliedDateTimeTextView.setText(DateTimeUtil.getDisplayDateTimeFormat(this, sponsorship.getDateApplied())
                .replace("am", "AM").replace("pm", "PM"));

        // Locale.ENGLISH keeps the %d digits Latin, and %% prints a literal percent sign. A label
        // of "Progress" with 45 gives "Progress 45%".
        sponsorshipProgressTextView.setText(String.format(Locale.ENGLISH, "%s %d%%", SingletonUtil.getInstance().getStringValue("sponsorship_submission_progress"), sponsorship.getProgressPercentage()));
        sponsorshipProgressBar.setProgress(sponsorship.getProgressPercentage());

        remarksTextView.setText(sponsorship.getBrandRemark());
        // The remark text is always set. Only the panel's visibility depends on whether the remark
        // is empty.
        remarksPanel.setVisibility(!StringUtil.isNullOrEmpty(sponsorship.getBrandRemark()) ? View.VISIBLE : View.GONE);

        // Only the exact type "sponsorship", ignoring case, gets the submission area. Every other
        // type, "proposal" included, goes to populateSubmittedProposalIdea.
        if (sponsorshipType.equalsIgnoreCase("sponsorship")) {
            // The draft panel needs all of these: status pending (4001) or amend (4004), a
            // non-empty draft description, and at least one draft media item.
            if ((sponsorship.getStatus() == 4001 || sponsorship.getStatus() == 4004) &&
                    !StringUtil.isNullOrEmpty(sponsorship.getDraftDesc()) &&
                    sponsorship.getDraftMedia() != null &&
                    sponsorship.getDraftMedia().size() > 0) {
                submittedDraftIdeaPanel.setVisibility(View.VISIBLE);
                populateSubmittedDraftIdea();
            }

            // Status 4003 shows the result cards and 4005 shows only the footer. Every other
            // status, including codes outside this set, shows the editable URL form.
            if (sponsorship.getStatus() == 4003) {
                populateSubmissionResult();
            } else {
                if (sponsorship.getStatus() == 4005) {
                    hidePostUrlFieldOrResult();
                } else {
                    // The instruction text is made visible only on the form branch.
                    TextView descTextView = findViewById(R.id.textView_submission_desc);
                    descTextView.setText(SingletonUtil.getInstance().getStringValue("unabe_to_submit_instruction"));
                    descTextView.setVisibility(View.VISIBLE);

                    populatePostUrlFieldForSubmission();
                }
            }

            // Hidden on every pass for this type. Only populateSubmittedProposalIdea can show it.
            submittedProposalIdeaPanel.setVisibility(View.GONE);
        } else {
            populateSubmittedProposalIdea();
        }

        // The three option listeners are attached again on every fill, and each setOnClickListener
        // replaces the one from the previous fill. Photo and video need the camera and both
        // storage permissions; the library option needs only the two storage permissions.
        slidingUpPanelLayout = findViewById(R.id.slidingUpPanel_proposal_submission);
        LinearLayout takePhotoPanel = findViewById(R.id.panel_take_photo);
        LinearLayout takeVideoPanel = findViewById(R.id.panel_take_video);
        LinearLayout selectFromLibraryPanel = findViewById(R.id.panel_select_from_library);
        takePhotoPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                // The panel is collapsed before the permission check, so it closes whether the
                // camera opens or a permission request appears.
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                if (ActivityCompat.checkSelfPermission(SponsorshipSubmissionActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(SponsorshipSubmissionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(SponsorshipSubmissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    // The permission request uses REQUEST_IMAGE_CAPTURE as its code.
                    requestCameraPermission(REQUEST_IMAGE_CAPTURE);
                }
            }
        });
        // Mirrors the photo option, with the same three permissions and the same request code when
        // one is missing.
        takeVideoPanel.setOnClickListener(view -> {
            if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                takeVideo();
            } else {
                requestCameraPermission(REQUEST_IMAGE_CAPTURE);
            }
        });
        selectFromLibraryPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                if (ActivityCompat.checkSelfPermission(SponsorshipSubmissionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(SponsorshipSubmissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Goes straight to the picker only when both storage permissions are granted.
                    // Otherwise it asks for them through requestStoragePermission.
                    chooseMediaToUpload();
                } else {
                    requestStoragePermission();
                }
            }
        });
    }

    /**
     * Used for rejected sponsorships. It clears any URL fields or result cards from an earlier
     * fill, leaves only the footer, and hides the submit-proposal button.
     */
    private void hidePostUrlFieldOrResult() {
        urlSubmissionResultPanel.removeAllViews();

        LinearLayout footerLayout = (LinearLayout) urlSubmissionResultInflater.inflate(R.layout.footer_grid_view_sponsorship, null);
        urlSubmissionResultPanel.addView(footerLayout);

        submitProposalImageView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the results list from the sponsorship field. A null list leaves the panel
     * untouched. An empty list clears it without adding a footer.
     */
    private void populateSubmissionResult() {
        List<SubmissionResult> submissionResultList = sponsorship.getSubmissionResultList();
        if (submissionResultList != null) {
            urlSubmissionResultPanel.removeAllViews();

            if (submissionResultList.size() > 0) {
                // index runs one step ahead of i, so it is 1-based. It is used both as the number
                // in the title and to find the last row.
                int index = 0;
                for (int i = 0; i < submissionResultList.size(); i++) {
                    SubmissionResult submissionResult = submissionResultList.get(i);

                    index++;

                    LinearLayout layout = (LinearLayout) urlSubmissionResultInflater.inflate(R.layout.content_result, null);
                    TextView titleTextView = layout.findViewById(R.id.textView_result_title);
                    TextView postUrlTextView = layout.findViewById(R.id.textView_post_url);
                    TextView likeCountTextView = layout.findViewById(R.id.textView_like_count);
                    TextView commentCountTextView = layout.findViewById(R.id.textView_comment_count);
                    LinearLayout sharePanel = layout.findViewById(R.id.panel_share_count);
                    TextView shareCountTextView = layout.findViewById(R.id.textView_share_count);
                    TextView engagementRateTextView = layout.findViewById(R.id.textView_engagement_rate);
                    View dividerView = layout.findViewById(R.id.view_divider);

                    switch (submissionResult.getChannelType()) {
                        case 3001: // Facebook
                            // The channel's title template gets the row number. For example, the
                            // second Facebook result gets 2 inserted by replaceStringValue.
                            // Channel 3004 and unknown codes leave the title as it was inflated.
                            titleTextView.setText(SingletonUtil.getInstance().replaceStringValue(SingletonUtil.getInstance().getStringValue("facebook_post_link_task"), Integer.toString(index)));
                            break;
                        case 3002: // Instagram
                            titleTextView.setText(SingletonUtil.getInstance().replaceStringValue(SingletonUtil.getInstance().getStringValue("instagram_post_link_task"), Integer.toString(index)));
                            break;
                        case 3003: // YouTube
                            titleTextView.setText(SingletonUtil.getInstance().replaceStringValue(SingletonUtil.getInstance().getStringValue("youtube_post_link_task"), Integer.toString(index)));
                            break;
                    }
                    postUrlTextView.setText(submissionResult.getPostUrl());
                    // Counts above 999 go through StringUtil.formatNumber, and 999 or below print
                    // as plain digits. For example, 999 shows "999", while 1500 is formatted.
                    likeCountTextView.setText(submissionResult.getNumberOfLikes() > 999 ? StringUtil.formatNumber(submissionResult.getNumberOfLikes()) : String.valueOf(submissionResult.getNumberOfLikes()));
                    commentCountTextView.setText(submissionResult.getNumberOfComments() > 999 ? StringUtil.formatNumber(submissionResult.getNumberOfComments()) : String.valueOf(submissionResult.getNumberOfComments()));
                    // A share count of -1 hides the share panel. The count text is still set, so a
                    // -1 never shows because its panel is gone.
                    sharePanel.setVisibility(submissionResult.getNumberOfShares() == -1 ? View.GONE : View.VISIBLE);
                    shareCountTextView.setText(submissionResult.getNumberOfShares() > 999 ? StringUtil.formatNumber(submissionResult.getNumberOfShares()) : String.valueOf(submissionResult.getNumberOfShares()));
                    // The rate is printed as its string form followed by a percent sign.
                    engagementRateTextView.setText(String.format("%s%%", submissionResult.getEngagementRate()));
                    // With 3 results, rows 1 and 2 keep their divider and row 3 hides it, because
                    // index equals the list size only on the last row.
                    dividerView.setVisibility(index == submissionResultList.size() ? View.GONE : View.VISIBLE);

                    urlSubmissionResultPanel.addView(layout);
                }

                // The footer is added only when at least one result exists. An empty list leaves
                // the panel with no cards and no footer.
                LinearLayout footerLayout = (LinearLayout) urlSubmissionResultInflater.inflate(R.layout.footer_grid_view_sponsorship, null);
                urlSubmissionResultPanel.addView(footerLayout);
            }
        }

        // The submit-proposal button is hidden whether or not the result list was null.
        submitProposalImageView.setVisibility(View.GONE);
    }

    /**
     * Builds one URL field per required post, for each channel in order. The fields are numbered
     * per channel in their hints and prefilled from the earlier submission by j, the index within
     * that channel. For example, channels [Facebook with 2 posts, Instagram with 1] give FB#1
     * (j=0), FB#2 (j=1) and IG#1 (j=0). After the fields come the story slots, the optional media
     * strip and the submit button.
     */
    private void populatePostUrlFieldForSubmission() {
        List<SocialMediaChannel> socialMediaChannelList = sponsorship.getSocialMediaChannelRequiredList();
        if (socialMediaChannelList != null) {
            urlSubmissionResultPanel.removeAllViews();
            if (socialMediaChannelList.size() > 0) {
                // A fresh list is made only when the channel list is non-empty. With an empty
                // list, the panel is cleared and no fields or button are added.
                postUrlEditTextList = new ArrayList<>();

                // These counters keep running across list entries, but j restarts for each entry.
                // If a channel appears twice, its hints continue from 3 upward while prefills
                // start again from the server list's first URL.
                int fbCount = 0, igCount = 0, ytCount = 0, addCount = 0;

                // This local shadows the upload field. It holds what the server returned as
                // already submitted and is used only for prefills here.
                SubmittedPost submittedPost = sponsorship.getSubmittedPost();

                for (int i = 0; i < socialMediaChannelList.size(); i++) {
                    SocialMediaChannel socialMediaChannel = socialMediaChannelList.get(i);

                    for (int j = 0; j < socialMediaChannel.getNumberOfPosts(); j++) {
                        LinearLayout layout = (LinearLayout) urlSubmissionResultInflater.inflate(R.layout.content_field_url, null);
                        TextView labelTextView = layout.findViewById(R.id.textView_label_post_url);
                        EditText editText = layout.findViewById(R.id.editText_post_url);
                        TextView hintTextView = layout.findViewById(R.id.textView_hint_edit_text);

                        switch (socialMediaChannel.getChannel()) {
                            case 3001: // Facebook
                                fbCount++;

                                labelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_submission_facebook_post_url"));
                                hintTextView.setText(SingletonUtil.getInstance().replaceStringValue(SingletonUtil.getInstance().getStringValue("sponsorship_submission_post_url_field_desc"),
                                        SingletonUtil.getInstance().getStringValue("facebook"),
                                        Integer.toString(fbCount)));

                                // The check size - 1 >= j keeps the get in range. For example,
                                // with one stored Facebook URL, j=0 is prefilled and j=1 stays
                                // empty. A null or empty stored entry also leaves the field empty.
                                if (submittedPost != null &&
                                        submittedPost.getFbPostUrlList() != null &&
                                        submittedPost.getFbPostUrlList().size() > 0 &&
                                        submittedPost.getFbPostUrlList().size() - 1 >= j &&
                                        !StringUtil.isNullOrEmpty(submittedPost.getFbPostUrlList().get(j))) {
                                    editText.setText(submittedPost.getFbPostUrlList().get(j));
                                }
                                break;
                            case 3002: // Instagram
                                igCount++;

                                labelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_submission_instagram_post_url"));
                                hintTextView.setText(SingletonUtil.getInstance().replaceStringValue(SingletonUtil.getInstance().getStringValue("sponsorship_submission_post_url_field_desc"),
                                        SingletonUtil.getInstance().getStringValue("instagram"),
                                        Integer.toString(igCount)));

                                if (submittedPost != null &&
                                        submittedPost.getInstaPostUrlList() != null &&
                                        submittedPost.getInstaPostUrlList().size() > 0 &&
                                        submittedPost.getInstaPostUrlList().size() - 1 >= j &&
                                        !StringUtil.isNullOrEmpty(submittedPost.getInstaPostUrlList().get(j))) {
                                    editText.setText(submittedPost.getInstaPostUrlList().get(j));
                                }
                                break;
                            case 3003: // YouTube
                                ytCount++;

                                labelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_submission_youtube_url"));
                                hintTextView.setText(SingletonUtil.getInstance().replaceStringValue(SingletonUtil.getInstance().getStringValue("sponsorship_submission_post_url_field_desc"),
                                        SingletonUtil.getInstance().getStringValue("youtube"),
                                        Integer.toString(ytCount)));

                                if (submittedPost != null &&
                                        submittedPost.getYtPostList() != null &&
                                        submittedPost.getYtPostList().size() > 0 &&
                                        submittedPost.getYtPostList().size() - 1 >= j &&
                                        !StringUtil.isNullOrEmpty(submittedPost.getYtPostList().get(j))) {
                                    editText.setText(submittedPost.getYtPostList().get(j));
                                }
                                break;
                            case 3004: // additional URL
                                addCount++;

                                labelTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_submission_additional_url"));
                                hintTextView.setText(SingletonUtil.getInstance().replaceStringValue(SingletonUtil.getInstance().getStringValue("sponsorship_submission_post_url_field_desc"),
                                        SingletonUtil.getInstance().getStringValue("additional"),
                                        Integer.toString(addCount)));

                                if (submittedPost != null &&
                                        submittedPost.getAdditionalUrlList() != null &&
                                        submittedPost.getAdditionalUrlList().size() > 0 &&
                                        submittedPost.getAdditionalUrlList().size() - 1 >= j &&
                                        !StringUtil.isNullOrEmpty(submittedPost.getAdditionalUrlList().get(j))) {
                                    editText.setText(submittedPost.getAdditionalUrlList().get(j));
                                }
                                break;
                        }

                        // Story slots follow the last Instagram post field
                        if (socialMediaChannel.getChannel() == 3002 &&
                                j == socialMediaChannel.getNumberOfPosts() - 1 &&
                                sponsorship.isAllowSelectStories() &&
                                sponsorship.getInstaStoryCount() > 0) {
                            // The slots are created only once the last Instagram field of that
                            // entry has been built, and they are nested inside that field's
                            // layout, not added to the outer panel. Each rebuild replaces the list
                            // and so drops any slot state from before.
                            storyToSubmitList = new ArrayList<>();

                            for (int k = 0; k < sponsorship.getInstaStoryCount(); k++) {
                                LinearLayout layoutStory = (LinearLayout) urlSubmissionResultInflater.inflate(R.layout.content_story, null);
                                TextView labelIgStoryTextView = layoutStory.findViewById(R.id.textView_label_ig_story);
                                RelativeLayout addPanel = layoutStory.findViewById(R.id.panel_add);
                                RelativeLayout selectedStoryPanel = layoutStory.findViewById(R.id.panel_thumbnail);
                                LinearLayout storyInsightsPanel = layoutStory.findViewById(R.id.panel_story_insights);
                                LinearLayout storyInsightsAttachmentPanel = layoutStory.findViewById(R.id.panel_story_insights_attachment);

                                // A new slot starts in "add" state: the add panel shows, and the
                                // thumbnail, insight and attachment panels are hidden until a
                                // story fills it.
                                addPanel.setVisibility(View.VISIBLE);
                                selectedStoryPanel.setVisibility(View.GONE);
                                storyInsightsPanel.setVisibility(View.GONE);
                                storyInsightsAttachmentPanel.setVisibility(View.GONE);

                                StoryToSubmit storyToSubmit = new StoryToSubmit(addPanel, selectedStoryPanel, storyInsightsPanel, storyInsightsAttachmentPanel);

                                labelIgStoryTextView.setText(String.format(Locale.ENGLISH, "%s %d", SingletonUtil.getInstance().getStringValue("instagram_story"), k + 1));
                                layout.addView(layoutStory);

                                // All four panels carry k as their tag, but only the add panel
                                // gets a click listener. onClick reads that tag to know which slot
                                // to fill.
                                addPanel.setTag(k);
                                selectedStoryPanel.setTag(k);
                                storyInsightsPanel.setTag(k);
                                storyInsightsAttachmentPanel.setTag(k);

                                addPanel.setOnClickListener(SponsorshipSubmissionActivity.this);

                                storyToSubmitList.add(storyToSubmit);

                                // Slot k is filled from the k-th submitted story while k is below
                                // the submitted count. With 3 slots and 2 stories, slots 0 and 1
                                // are filled and slot 2 gets the placeholder below.
                                if (submittedPost != null &&
                                        submittedPost.getStoryList() != null &&
                                        submittedPost.getStoryList().size() > 0) {
                                    if (k < submittedPost.getStoryList().size()) {
                                        addPanel.setVisibility(View.GONE);
                                        selectedStoryPanel.setVisibility(View.VISIBLE);
                                        storyInsightsPanel.setVisibility(View.VISIBLE);

                                        StoryToSubmit submittedStory = submittedPost.getStoryList().get(k);

                                        Story story = new Story();
                                        // -1 marks a previously submitted story
                                        story.setId(-1);
                                        story.setPicture(submittedStory.getContentImageUrl());
                                        // getStoryInsights() is dereferenced for every field here,
                                        // so each submitted story has to carry an insights object.
                                        story.setLinkClicks(submittedStory.getStoryInsights().getClickCount());
                                        story.setReplies(submittedStory.getStoryInsights().getReplies());
                                        story.setExit(submittedStory.getStoryInsights().getExits());
                                        story.setImpressionCount(submittedStory.getStoryInsights().getImpressionCount());
                                        story.setTapsForward(submittedStory.getStoryInsights().getTapsForward());
                                        story.setReachCount(submittedStory.getStoryInsights().getReachCount());
                                        story.setTapsBack(submittedStory.getStoryInsights().getTapsBack());

                                        // When set, this keeps the proof panel visible on every
                                        // later edit. The watcher in setupStoryInsights hides it
                                        // only for stories without this flag.
                                        story.setSubmittedAndHasAttachments(submittedStory.getStoryInsights().getAttachments() != null &&
                                                submittedStory.getStoryInsights().getAttachments().size() > 0);

                                        // The selection is stored before setupStoryInsights runs,
                                        // because that method reads getStorySelected() and creates
                                        // the slot's adapter.
                                        storyToSubmit.setStorySelected(story);
                                        // Keeping the server's id for the slot lets
                                        // proceedToSubmitPost tell which earlier stories are still
                                        // present and which were removed.
                                        storyToSubmit.setCampaignSubmissionStoryId(submittedStory.getId());

                                        setupStoryInsights(k, storyToSubmit);

                                        List<ProposalAttachment> proposalAttachmentList = new ArrayList<>();

                                        List<String> attachmentUrlList = submittedStory.getStoryInsights().getAttachments();
                                        if (attachmentUrlList != null) {
                                            // This runs after setupStoryInsights, which had set
                                            // the panel's visibility from the story's picture. The
                                            // server's attachment count now decides it: visible
                                            // when there is at least one.
                                            storyToSubmit.getStoryInsightsAttachmentPanel().setVisibility(attachmentUrlList.size() > 0 ? View.VISIBLE : View.GONE);
                                            for (String attachment : attachmentUrlList) {
                                                ProposalAttachment proposalAttachment = new ProposalAttachment();
                                                proposalAttachment.setImageUrl(attachment);
                                                proposalAttachment.setMimeType(MediaUtil.getMimeType(attachment));

                                                proposalAttachmentList.add(proposalAttachment);
                                            }
                                            storyToSubmit.setInsightsAttachmentFileList(proposalAttachmentList);
                                        }

                                        // setupStoryInsights has just created this adapter, so the
                                        // server's attachments are shown right away. An empty list
                                        // is also passed when no attachments were returned.
                                        if (storyToSubmit.getInsightsRecyclerViewAdapter() != null) {
                                            storyToSubmit.getInsightsRecyclerViewAdapter().setImageList(proposalAttachmentList);
                                            storyToSubmit.getInsightsRecyclerViewAdapter().notifyDataSetChanged();
                                        }
                                    }
                                }

                                if (storyToSubmit.getStorySelected() == null) {
                                    Story placeholderStory = new Story();
                                    // -99 marks an empty story slot
                                    placeholderStory.setId(-99);
                                    storyToSubmit.setStorySelected(placeholderStory);
                                }
                            }
                        }

                        // Every URL field shares this activity as its watcher, so any edit re-runs
                        // checkFields.
                        editText.addTextChangedListener(this);

                        urlSubmissionResultPanel.addView(layout);

                        // The channel code is stored with each field so that proceedToSubmitPost
                        // can sort the typed URLs into the per-channel lists.
                        postUrlEditTextList.add(new PostUrl(socialMediaChannel.getChannel(), editText));
                    }
                }

                // The media strip is added only for sponsorships that require attachments. Without
                // it, imagesRecyclerViewAdapter keeps any earlier value or stays null.
                if (sponsorship.isAttachmentRequired()) {
                    LinearLayout contentLayout = (LinearLayout) urlSubmissionResultInflater.inflate(R.layout.content_media_submission, null);

                    sponsorshipMediaPanel = contentLayout.findViewById(R.id.panel_sponsorship_media);
                    sponsorshipMediaRecyclerView = contentLayout.findViewById(R.id.recyclerView_sponsorship_media);
                    sponsorshipMediaLabelTextView = contentLayout.findViewById(R.id.textView_sponsorship_media_label);

                    urlSubmissionResultPanel.addView(sponsorshipMediaPanel);

                    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    sponsorshipMediaRecyclerView.setLayoutManager(layoutManager);

                    imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, true);
                    sponsorshipMediaRecyclerView.setAdapter(imagesRecyclerViewAdapter);
                    // Only the last tile opens the capture panel, and the keyboard is hidden first
                    // so the panel is not covered. Taps on any other tile do nothing here.
                    imagesRecyclerViewAdapter.setOnItemClickListener(new ImagesRecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onBitmapItemClick(View view, int position, ProposalAttachment proposalAttachment) {
                            if (position == imagesRecyclerViewAdapter.getItemCount() - 1) {
                                hideKeyboard();
                                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                            }
                        }

                        @Override
                        public void onImageItemClick(View view, int position, String attachmentUrl) {

                        }
                    });

                    // The strip starts with a copy of the earlier attachments, so adding the
                    // trailing tile does not change the sponsorship's own list.
                    List<ProposalAttachment> list;
                    if (sponsorship.getSubmittedPost() != null &&
                            sponsorship.getSubmittedPost().getAttachmentUrl() != null &&
                            sponsorship.getSubmittedPost().getAttachmentUrl().size() > 0) {
                        list = new ArrayList<>();
                        list.addAll(sponsorship.getSubmittedPost().getAttachmentUrl());
                    } else {
                        list = new ArrayList<>();
                    }

                    // A null bitmap with the video flag off makes the trailing "add" tile, which
                    // is the last position that the click listener checks for.
                    ProposalAttachment emptyProposalAttachment = new ProposalAttachment();
                    emptyProposalAttachment.setBitmap(null);
                    emptyProposalAttachment.setVideo(false);

                    list.add(emptyProposalAttachment);
                    imagesRecyclerViewAdapter.addImagesList(list);
                    imagesRecyclerViewAdapter.notifyDataSetChanged();
                }

                LinearLayout buttonLayout = (LinearLayout) urlSubmissionResultInflater.inflate(R.layout.content_button_submit_url, null);
                // Kept in a field because checkFields enables or disables it on every change.
                submitImageView = buttonLayout.findViewById(R.id.imageView_submit);

                TextView submitTextView = buttonLayout.findViewById(R.id.button_submit);
                submitTextView.setText(SingletonUtil.getInstance().getStringValue("label_submit"));

                urlSubmissionResultPanel.addView(buttonLayout);
            }

            // Sets the first button state from the prefilled values. It is skipped when no fields
            // were ever built.
            if (postUrlEditTextList != null) {
                checkFields();
            }
        }

        submitProposalImageView.setVisibility(View.GONE);
    }

    /**
     * Shows the draft media read-only. A tap opens ViewImagesActivity with the whole draft list as
     * JSON and the tapped position, so the viewer can page through every item.
     */
    private void populateSubmittedDraftIdea() {
        if (sponsorship.getDraftMedia() != null && sponsorship.getDraftMedia().size() > 0) {
            ImagesRecyclerViewAdapter imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, false);
            draftMediaRecyclerView.setAdapter(imagesRecyclerViewAdapter);
            draftMediaRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            imagesRecyclerViewAdapter.addImagesList(sponsorship.getDraftMedia());
            imagesRecyclerViewAdapter.notifyDataSetChanged();
            imagesRecyclerViewAdapter.setOnItemClickListener(new ImagesRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onBitmapItemClick(View view, int position, ProposalAttachment proposalAttachment) {

                }

                @Override
                public void onImageItemClick(View view, int position, String attachmentUrl) {
                    Intent intent = new Intent(SponsorshipSubmissionActivity.this, ViewImagesActivity.class);
                    intent.putExtra("images", new Gson().toJson(sponsorship.getDraftMedia().toArray()));
                    intent.putExtra("position", position);
                    intent.putExtra("type", "image");
                    startAppActivity(intent);
                }
            });

            // The draft text is set only when media exists. Without media, the media panel is
            // hidden and the text is left as it was.
            draftIdeaTextView.setText(sponsorship.getDraftDesc());
        } else {
            draftMediaPanel.setVisibility(View.GONE);
        }
    }

    private void populateSubmittedProposalIdea() {
        setupProposalMediaRecyclerView(sponsorship.getProposalMediaList());
        proposalIdeaTextView.setText(sponsorship.getProposalIdea());

        // The submitted proposal is shown only while the status is 4002 (submitted).
        if (sponsorship.getStatus() == 4002) {
            submittedProposalIdeaPanel.setVisibility(View.VISIBLE);
        } else {
            submittedProposalIdeaPanel.setVisibility(View.GONE);
        }

        // The submit-proposal button stays available for pending, submitted, amend and unknown
        // codes, and is hidden only for completed (4003) and rejected (4005).
        submitProposalImageView.setVisibility((sponsorship.getStatus() == 4003 || sponsorship.getStatus() == 4005) ?
                View.GONE : View.VISIBLE);
    }

    /**
     * A null or empty list hides the media panel. Otherwise a read-only strip is built, and the
     * listener captures the parameter list, so the viewer gets the same items that were shown.
     */
    private void setupProposalMediaRecyclerView(List<ProposalAttachment> proposalMediaList) {
        if (proposalMediaList != null && proposalMediaList.size() > 0) {
            ImagesRecyclerViewAdapter imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, false);
            proposalMediaRecyclerView.setAdapter(imagesRecyclerViewAdapter);
            proposalMediaRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            imagesRecyclerViewAdapter.addImagesList(proposalMediaList);
            imagesRecyclerViewAdapter.notifyDataSetChanged();
            imagesRecyclerViewAdapter.setOnItemClickListener(new ImagesRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onBitmapItemClick(View view, int position, ProposalAttachment proposalAttachment) {

                }

                @Override
                public void onImageItemClick(View view, int position, String attachmentUrl) {
                    Intent intent = new Intent(SponsorshipSubmissionActivity.this, ViewImagesActivity.class);
                    intent.putExtra("images", new Gson().toJson(proposalMediaList.toArray()));
                    intent.putExtra("position", position);
                    intent.putExtra("type", "image");
                    startAppActivity(intent);
                }
            });
        } else {
            proposalMediaPanel.setVisibility(View.GONE);
        }
    }

    public void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // On Q and later, the photo gets a MediaStore row in the shared Pictures collection. Below
        // Q, MediaUtil supplies a file Uri and its path is kept instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                File file;
                file = MediaUtil.createMediaFile(this, 1201);
                if (file != null) {
                    ContentValues values = new ContentValues();
                    // Only the file's name is taken from createMediaFile. The camera writes into
                    // the MediaStore row that insert returns, not into that file.
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + File.separator + "komaci");

                    ContentResolver contentResolver = getContentResolver();
                    mediaFileUri = contentResolver.insert(MediaStore.Images.Media.getContentUri("external"), values);

                    // The content Uri string is stored, and onActivityResult turns it back into a
                    // file path with MediaUtil.getPath.
                    imagePath = mediaFileUri.toString();
                }
            }
        } else {
            mediaFileUri = MediaUtil.getOutputMediaFileUri(1201);
            File mediaFile = new File(mediaFileUri.getPath());

            imagePath = mediaFile.getAbsolutePath();
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        // The result comes back to onActivityResult under REQUEST_IMAGE_CAPTURE, where the photo
        // is rotated, shrunk and queued.
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Mirrors takePhoto for video, writing to a Movies/komaci folder, as the Video collection refuses
     * Pictures. The result arrives under 7002.
     */
    private void takeVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // The steps are the same as in takePhoto, but with MediaStore.Video columns and
        // collection. The result is handled by the REQUEST_VIDEO_CAPTURE branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                File file;
                file = MediaUtil.createMediaFile(this, 1202);
                if (file != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
                    values.put(MediaStore.Video.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_MOVIES + File.separator + "komaci");

                    ContentResolver contentResolver = getContentResolver();
                    mediaFileUri = contentResolver.insert(MediaStore.Video.Media.getContentUri("external"), values);

                    imagePath = mediaFileUri.toString();
                }
            }
        } else {
            // Below Q, the path comes from the file Uri that MediaUtil returns.
            mediaFileUri = MediaUtil.getOutputMediaFileUri(1202);
            File photoFile = new File(mediaFileUri.getPath());

            imagePath = photoFile.getAbsolutePath();
        }

        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
    }

    public void chooseMediaToUpload() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_SELECT_FROM_GALLERY);
    }

    /**
     * The index of the story slot whose upload button opened the picker. It is written just before
     * the launch and read when the result arrives, so only one pending pick is tracked at a time.
     */
    private int insightAttachmentSelector = 0;
    /**
     * Uploads one proof image to the bucket named in resources, under an object key from
     * AmazonUtil. When the upload completes, the public URL is added to the slot chosen by
     * selector. Each call builds its own S3 client and TransferUtility.
     */
    public void uploadInsightMedia(Context context, File file, int selector) {
        showProgressDialog(context);

        if (file != null) {
            String objectKey = AmazonUtil.getObjectKey(context, file.getAbsolutePath());

            AmazonS3 amazonS3 = new AmazonS3Client(AmazonUtil.getCredentialsProvider(context));
            amazonS3.setRegion(Region.getRegion(getString(R.string.aws_region)));
            TransferUtility transferUtility =
                    new TransferUtility(amazonS3, context);

            TransferObserver transferObserver = transferUtility.upload(
                    getString(R.string.aws_bucket),
                    objectKey,
                    file
            );

            transferObserver.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED is acted on. Other states, such as in-progress or paused,
                    // change nothing here.
                    if (state == TransferState.COMPLETED) {
                        URL url = amazonS3.getUrl(getString(R.string.aws_bucket), objectKey);
                        Log.i("### URL: ", url.toString());

                        dismissProgressDialog();

                        // A selector that is no longer below the slot count discards the uploaded
                        // URL after the dialog is closed. This can happen when the slots were
                        // rebuilt by a refetch.
                        if (selector < storyToSubmitList.size()) {
                            StoryToSubmit storyToSubmit = storyToSubmitList.get(selector);

                            ProposalAttachment proposalAttachment = new ProposalAttachment();
                            proposalAttachment.setImageUrl(url.toString());
                            proposalAttachment.setMimeType(MediaUtil.getMimeType(url.toString()));
                            // The recorded size is the byte total that the transfer observer
                            // reports.
                            proposalAttachment.setFileSize(transferObserver.getBytesTotal());

                            if (storyToSubmit.getInsightsAttachmentFileList() == null) {
                                storyToSubmit.setInsightsAttachmentFileList(new ArrayList<>());
                            }

                            storyToSubmit.getInsightsAttachmentFileList().add(proposalAttachment);

                            InsightsRecyclerViewAdapter insightsRecyclerViewAdapter = storyToSubmit.getInsightsRecyclerViewAdapter();
                            insightsRecyclerViewAdapter.setImageList(storyToSubmit.getInsightsAttachmentFileList());
                            insightsRecyclerViewAdapter.notifyDataSetChanged();
                            // An attachment can make a slot complete, so the submit button is
                            // re-evaluated.
                            checkFields();
                        }
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.i("### Upload", bytesCurrent + "_" + bytesTotal);
                }

                @Override
                public void onError(int id, Exception ex) {
                    dismissProgressDialog();

                    Log.i("### Upload", ex.getMessage());
                    handleFailedApiCall(SponsorshipSubmissionActivity.this, ex.getMessage());
                }

            });
        }
    }

    /**
     * Uploads every queued file concurrently, one TransferUtility each. Completions can come back
     * in any order. Each one appends to this.submittedPost, which each call starts afresh, and
     * submission starts once the appended count equals fileList.size().
     */
    public void uploadMedia(Context context, List<File> fileList) {
        showProgressDialog(context);
        // Reset on each call so that records from an earlier, partly failed attempt do not count
        // toward this one.
        submittedPost = null;

        // With no queued files, the upload step is skipped and the post is submitted right away.
        if (fileList != null && fileList.size() > 0) {
            for (File file : fileList) {
                String objectKey = AmazonUtil.getObjectKey(context, file.getAbsolutePath());

                AmazonS3 amazonS3 = new AmazonS3Client(AmazonUtil.getCredentialsProvider(context));
                amazonS3.setRegion(Region.getRegion(getString(R.string.aws_region)));
                TransferUtility transferUtility =
                        new TransferUtility(amazonS3, context);

                TransferObserver transferObserver = transferUtility.upload(
                        getString(R.string.aws_bucket),
                        objectKey,
                        file
                );

                transferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state == TransferState.COMPLETED) {
                            URL url = amazonS3.getUrl(getString(R.string.aws_bucket), objectKey);
                            Log.i("### URL: ", url.toString());

                            ProposalAttachment proposalAttachment = new ProposalAttachment();
                            proposalAttachment.setAttachmentUrl(url.toString());
                            proposalAttachment.setMimeType(MediaUtil.getMimeType(url.toString()));
                            proposalAttachment.setFileSize(transferObserver.getBytesTotal());

                            if (submittedPost == null) {
                                submittedPost = new SubmittedPost();
                                submittedPost.setAttachmentUrl(new ArrayList<>());
                            }

                            submittedPost.getAttachmentUrl().add(proposalAttachment);

                            // Submit once every file has been uploaded
                            if (submittedPost.getAttachmentUrl().size() == fileList.size()) {
                                dismissProgressDialog();

                                proceedToSubmitPost();
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        Log.i("### Upload", bytesCurrent + "_" + bytesTotal);
                    }

                    // The dialog is closed and the error reported, but uploads already in flight
                    // keep going and still append their records.
                    @Override
                    public void onError(int id, Exception ex) {
                        dismissProgressDialog();

                        Log.i("### Upload", ex.getMessage());
                        handleFailedApiCall(SponsorshipSubmissionActivity.this, ex.getMessage());
                    }

                });
            }
        } else {
            dismissProgressDialog();

            proceedToSubmitPost();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * The other two TextWatcher callbacks are empty; only this one re-checks the fields.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        checkFields();
    }

    private void checkFields() {
        // The button is enabled when the story slots are complete and at least one URL field is
        // filled or at least one slot holds a real story. For example, 0 URLs with one complete
        // story enables it, while 2 URLs with a slot that is missing its reach does not.
        if ((FormUtil.checkAnyFieldsFilled(postUrlEditTextList) && hasCompleteIgStoryToSubmit())
        || (hasIgStoryToSubmit() && hasCompleteIgStoryToSubmit())) {
            // A new click listener is installed on every pass. The submit starts uploadMedia with
            // the queued files, after hiding the keyboard.
            FormUtil.enableButton(submitImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View view) {
                    hideKeyboard();

                    uploadMedia(SponsorshipSubmissionActivity.this, mediaFileList);
                }
            });

            if (postUrlEditTextList != null && postUrlEditTextList.size() > 0) {
                // Only the last URL field gets the Done action, and only while the form is valid.
                // That way Enter cannot start an upload on an invalid form.
                postUrlEditTextList.get(postUrlEditTextList.size() - 1).getEditText().setOnEditorActionListener(this);
            }
        } else {
            FormUtil.disableButton(submitImageView);

            if (postUrlEditTextList != null && postUrlEditTextList.size() > 0) {
                postUrlEditTextList.get(postUrlEditTextList.size() - 1).getEditText().setOnEditorActionListener(null);
            }
        }
    }

    /**
     * Counts a slot as holding a story when its id is -1 or above. For example, ids [-99, -1]
     * return true and [-99, -99] return false. Slots that were cleared with remove hold null and
     * are skipped.
     */
    private boolean hasIgStoryToSubmit() {
        boolean hasStory = false;

        if (sponsorship.isAllowSelectStories() && sponsorship.getInstaStoryCount() > 0) {
            if (storyToSubmitList != null && storyToSubmitList.size() > 0) {
                for (StoryToSubmit storyToSubmit : storyToSubmitList) {
                    // Empty slots carry id -99
                    if (storyToSubmit.getStorySelected() != null &&
                            storyToSubmit.getStorySelected().getId() >= -1) {
                        hasStory = true;
                    }
                }
            }
        }
        return hasStory;
    }

    /**
     * Starts as true, so it also passes when stories are not allowed, the count is 0 or no slots
     * exist. Placeholder slots are non-null too, so their insight fields are checked as well. The
     * first failing slot stops the scan.
     */
    private boolean hasCompleteIgStoryToSubmit() {
        boolean isComplete = true;

        if (sponsorship.isAllowSelectStories() && sponsorship.getInstaStoryCount() > 0) {
            if (storyToSubmitList != null && storyToSubmitList.size() > 0) {
                for (StoryToSubmit storyToSubmit : storyToSubmitList) {
                    if (storyToSubmit.getStorySelected() != null) {
                        LinearLayout storyInsightsPanel = storyToSubmit.getStoryInsightsPanel();
                        EditText linkClickEditText = storyInsightsPanel.findViewById(R.id.editText_link_clicks);
                        EditText repliesEditText = storyInsightsPanel.findViewById(R.id.editText_replies);
                        EditText exitsEditText = storyInsightsPanel.findViewById(R.id.editText_exits);
                        EditText impressionEditText = storyInsightsPanel.findViewById(R.id.editText_impression);
                        EditText tapsForwardEditText = storyInsightsPanel.findViewById(R.id.editText_tap_forward);
                        EditText reachEditText = storyInsightsPanel.findViewById(R.id.editText_reach);
                        EditText tapsBackWardEditText = storyInsightsPanel.findViewById(R.id.editText_tap_backward);

                        // Each of the seven trimmed texts must be non-empty. Only emptiness is
                        // checked here; proceedToSubmitPost parses the values later.
                        if (StringUtil.isNullOrEmpty(linkClickEditText.getText().toString().trim()) ||
                                StringUtil.isNullOrEmpty(repliesEditText.getText().toString().trim()) ||
                                StringUtil.isNullOrEmpty(exitsEditText.getText().toString().trim()) ||
                                StringUtil.isNullOrEmpty(impressionEditText.getText().toString().trim()) ||
                                StringUtil.isNullOrEmpty(tapsForwardEditText.getText().toString().trim()) ||
                                StringUtil.isNullOrEmpty(reachEditText.getText().toString().trim()) ||
                                StringUtil.isNullOrEmpty(tapsBackWardEditText.getText().toString().trim())) {
                            isComplete = false;
                            break;
                        }

                        // Proof is required only while the slot's attachment panel is visible. In
                        // that case a null or empty attachment list fails the check.
                        if (storyToSubmit.getStoryInsightsAttachmentPanel().getVisibility() == View.VISIBLE) {
                            if (storyToSubmit.getInsightsAttachmentFileList() == null ||
                                    storyToSubmit.getInsightsAttachmentFileList().size() == 0) {
                                isComplete = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return isComplete;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Either a hardware Enter key event or the IME Done action starts the upload. Returning
        // false lets the system do its own handling as well.
        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                || (actionId == EditorInfo.IME_ACTION_DONE)) {
            uploadMedia(this, mediaFileList);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The grid adapter's row at position is set to 4002 without waiting for the refetch. It is
        // skipped when no grid adapter is registered.
        if (requestCode == REQUEST_SUBMIT_PROPOSAL && resultCode == RESULT_OK) {
            if (SingletonUtil.getInstance().getSponsorshipGridListViewAdapter() != null) {
                SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().getSponsorshipList().get(position).setStatus(4002);
                SingletonUtil.getInstance().getSponsorshipGridListViewAdapter().notifyDataSetChanged();
            }

            sponsorshipDetailsGetRequest(sponsorship.getSponsorshipId());
        }

        super.onActivityResult(requestCode, resultCode, data);

        // Created lazily, because no media can be queued before the first result arrives.
        if (mediaFileList == null) {
            mediaFileList = new ArrayList<>();
        }

        File mediaFile;

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later the stored content Uri is turned into a file path, because
                    // EXIF and the rewrite below work on a path.
                    String filePath = MediaUtil.getPath(this, Uri.parse(imagePath));
                    mediaFile = new File(filePath);
                } else {
                    mediaFile = new File(imagePath);
                }

                // The scan registers the new file with the media store.
                MediaScannerConnection.scanFile(this, new String[]{mediaFile.getAbsolutePath()}, null, null);

                try {
                    Bitmap orientedBitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());

                    // On Q and later, the bitmap decoded from the path is replaced by one decoded
                    // through the content resolver's file descriptor for the Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ParcelFileDescriptor parcelFileDescriptor =
                                getContentResolver().openFileDescriptor(Uri.parse(imagePath), "r");

                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        orientedBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    }

                    int rotate = 0;
                    try {
                        ExifInterface exif = new ExifInterface(mediaFile.getAbsolutePath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                        // Only the three plain rotation tags are mapped. Normal orientation, a
                        // missing tag and the mirrored variants all leave rotate at 0.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The pixels are rotated before re-encoding, so the uploaded JPEG shows
                    // upright without relying on any orientation tag.
                    if (rotate != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);

                        orientedBitmap = Bitmap.createBitmap(orientedBitmap, 0, 0, orientedBitmap.getWidth(),
                                orientedBitmap.getHeight(), matrix, true);
                    }

                    // The image is scaled with 700.0F and then encoded as JPEG at quality 30. The
                    // photo file is overwritten with these bytes, so the queued file is the small
                    // version.
                    Bitmap bitmap = ImageConversionUtil.scaleDown(orientedBitmap, 700.0F, false);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes);

                    File file = new File(mediaFile.getAbsolutePath());

                    try {
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(bytes.toByteArray());
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The size is length divided by 1024, in KB. For example, 500,000 bytes gives
                    // 488 KB and is accepted, while anything over 64000 KB is refused with a toast
                    // and not queued.
                    int file_size = (int) file.length() / 1024;

                    if (file_size > 64000) {
                        ToastUtil.showToast(this, SingletonUtil.getInstance().getStringValue("attachments_larger_than_16mb"));
                    } else {
                        mediaFileList.add(file);

                        ProposalAttachment proposalAttachment = new ProposalAttachment();
                        proposalAttachment.setBitmap(bitmap);
                        proposalAttachment.setVideo(false);
                        // The tile shows the scaled bitmap, while the queued entry is the
                        // rewritten file.
                        imagesRecyclerViewAdapter.addImage(proposalAttachment);

                        imagesRecyclerViewAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_VIDEO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String filePath = MediaUtil.getPath(this, Uri.parse(imagePath));
                    mediaFile = new File(filePath);
                } else {
                    mediaFile = new File(imagePath);
                }

                // The video scan passes imagePath, which is the content Uri string on Q and later
                // and a plain path below Q.
                MediaScannerConnection.scanFile(this, new String[]{ imagePath }, null, null);

                try {
                    int file_size = (int) mediaFile.length() / 1024;

                    // A size of 0 KB on Q and later is read again from the content Uri's stat
                    // size, because the resolved path may not report a length.
                    if (file_size == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ParcelFileDescriptor parcelFileDescriptor =
                                getContentResolver().openFileDescriptor(Uri.parse(imagePath), "r");

                        file_size = (int) parcelFileDescriptor.getStatSize() / 1024;
                    }

                    // A video over 64000 KB is sent to compressVideo, which queues the compressed
                    // copy. The original is never queued.
                    if (file_size > 64000) {
                        compressVideo(mediaFile.getPath());
                    } else {

                        // The file is queued before the thumbnail is made. If no thumbnail can be
                        // made, the file is still queued but gets no tile.
                        mediaFileList.add(mediaFile);

                        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(),
                                MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        if (thumbnail != null) {
                            ProposalAttachment proposalAttachment = new ProposalAttachment();
                            proposalAttachment.setBitmap(thumbnail);
                            proposalAttachment.setVideo(true);
                            imagesRecyclerViewAdapter.addImage(proposalAttachment);

                            imagesRecyclerViewAdapter.notifyDataSetChanged();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_SELECT_FROM_GALLERY) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri;
                    List<Uri> mediaUris = new ArrayList<>();

                    // Several picks arrive as ClipData and a single pick arrives as getData. Both
                    // cases feed one list of Uris.
                    if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();

                        for (int x = 0; x < clipData.getItemCount(); x++) {
                            mediaUris.add(clipData.getItemAt(x).getUri());
                        }
                    } else if (data.getData() != null) {
                        mediaUris.add(data.getData());
                    }

                    for (int y = 0; y < mediaUris.size(); y++) {
                        uri = mediaUris.get(y);

                        String filePath = MediaUtil.getPath(this, uri);

                        // A Uri that MediaUtil cannot resolve to a path is skipped without a
                        // message.
                        if (filePath != null) {
                            File file = new File(filePath);

                            int file_size = (int) file.length() / 1024;

                            if (file_size > 64000) {
                                ToastUtil.showToast(this, SingletonUtil.getInstance().getStringValue("attachments_larger_than_16mb"));
                            } else {
                                ProposalAttachment proposalAttachment = new ProposalAttachment();

                                // Anything MediaUtil does not report as an image is treated as a
                                // video. It is queued as it is and gets a video thumbnail tile.
                                if (!MediaUtil.isImage(this, uri)) {
                                    mediaFileList.add(file);

                                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
                                            MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                                    if (thumbnail != null) {
                                        proposalAttachment.setBitmap(thumbnail);
                                        proposalAttachment.setVideo(true);
                                    }
                                } else {
                                    try {
                                        // Images are decoded through MediaStore, then scaled and
                                        // encoded the same way as camera photos.
                                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                                        Bitmap scaledBitmap = ImageConversionUtil.scaleDown(bitmap, 700.0F, false);
                                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes);

                                        // The JPEG goes to a new file of the app's own; the picked
                                        // photo is left as it is.
                                        File compressedFile = MediaUtil.createMediaFile(this, 1201);

                                        try {
                                            compressedFile.createNewFile();
                                            FileOutputStream fos = new FileOutputStream(compressedFile);
                                            fos.write(bytes.toByteArray());
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        if (scaledBitmap != null) {
                                            mediaFileList.add(compressedFile);

                                            proposalAttachment.setBitmap(scaledBitmap);
                                            proposalAttachment.setVideo(false);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The strip is capped by count. With 30 tiles, one more is added
                                // (30 < 31); at 31, the loop stops and any remaining picks are
                                // ignored. The count includes the trailing add tile and the
                                // earlier attachments.
                                if (proposalAttachment.getBitmap() != null) {
                                    if (imagesRecyclerViewAdapter.getItemCount() < 31) {
                                        imagesRecyclerViewAdapter.addImage(proposalAttachment);
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    imagesRecyclerViewAdapter.notifyDataSetChanged();
                }
            }

            // This runs for every REQUEST_SELECT_FROM_GALLERY result, including a cancelled pick.
            proposalMediaRecyclerView.scrollToPosition(imagesRecyclerViewAdapter.getItemCount() - 1);
        } else if (requestCode == REQUEST_SELECT_INSIGHT_ATTACHMENT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String filePath = MediaUtil.getPath(this, data.getData());

                    // A URI with no resolvable path is skipped without a message, as in 7003.
                    if (filePath != null) {
                        mediaFile = new File(filePath);

                        // The slot index is the one stored when that slot's upload button was
                        // tapped.
                        uploadInsightMedia(this, mediaFile, insightAttachmentSelector);
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh request from the current form. The earlier attachments are copied into it, so
     * a refused post leaves the sponsorship's own list as it was.
     */
    private void proceedToSubmitPost() {
        SubmittedPost submittedPost = new SubmittedPost();
        // Every channel list starts empty, so the adds below never meet a null list.
        submittedPost.setFbPostUrlList(new ArrayList<>());
        submittedPost.setInstaPostUrlList(new ArrayList<>());
        submittedPost.setYtPostList(new ArrayList<>());
        submittedPost.setAdditionalUrlList(new ArrayList<>());

        // The earlier attachments are copied so that a refused post leaves the sponsorship's own
        // list unchanged.
        if (sponsorship.getSubmittedPost() != null &&
                sponsorship.getSubmittedPost().getAttachmentUrl() != null &&
                sponsorship.getSubmittedPost().getAttachmentUrl().size() > 0) {
            submittedPost.setAttachment(new ArrayList<>(sponsorship.getSubmittedPost().getAttachmentUrl()));
        }

        // The new uploads are appended after the earlier attachments. For example, 2 earlier and 3
        // new give 5, with the earlier ones first. When there were no earlier ones, the upload
        // list is used as it is, not copied.
        if (this.submittedPost != null &&
                this.submittedPost.getAttachmentUrl() != null) {
            if (submittedPost.getAttachment() == null) {
                submittedPost.setAttachment(this.submittedPost.getAttachmentUrl());
            } else {
                submittedPost.getAttachment().addAll(this.submittedPost.getAttachmentUrl());
            }
        }

        // Blank fields are skipped, so later URLs move up. For example, Facebook fields "a", ""
        // and "c" are sent as ["a", "c"].
        for (PostUrl postUrl : postUrlEditTextList) {
            String postUrlStr = postUrl.getEditText().getText().toString().trim();
            if (postUrlStr.length() > 0) {
                switch (postUrl.getChannel()) {
                    case 3001: // Facebook
                        submittedPost.getFbPostUrlList().add(postUrlStr);
                        break;
                    case 3002: // Instagram
                        submittedPost.getInstaPostUrlList().add(postUrlStr);
                        break;
                    case 3003: // YouTube
                        submittedPost.getYtPostList().add(postUrlStr);
                        break;
                    case 3004: // additional URL
                        submittedPost.getAdditionalUrlList().add(postUrlStr);
                        break;
                }
            }
        }

        if (storyToSubmitList != null && storyToSubmitList.size() > 0) {
            submittedPost.setStoryList(new ArrayList<>());

            // Holds the server ids of the stories that were already submitted, to compare against
            // the slots that still hold a story.
            List<Integer> originalStoriesSubmitted = new ArrayList<>();
            if (sponsorship.getSubmittedPost() != null &&
                    sponsorship.getSubmittedPost().getStoryList() != null) {
                for (StoryToSubmit storyToSubmit : sponsorship.getSubmittedPost().getStoryList()) {
                    originalStoriesSubmitted.add(storyToSubmit.getId());
                }
            }

            List<Integer> storiesSubmitted = new ArrayList<>();
            // Every slot whose selection is non-null is sent, placeholders included. Slots cleared
            // with the remove button hold null and are left out, so their server ids end up in the
            // delete list.
            for (StoryToSubmit storyToSubmit : storyToSubmitList) {
                if (storyToSubmit.getStorySelected() != null) {
                    Story selectedStory = storyToSubmit.getStorySelected();
                    storiesSubmitted.add(storyToSubmit.getCampaignSubmissionStoryId());

                    LinearLayout storyInsightsPanel = storyToSubmit.getStoryInsightsPanel();
                    EditText linkClickEditText = storyInsightsPanel.findViewById(R.id.editText_link_clicks);
                    EditText repliesEditText = storyInsightsPanel.findViewById(R.id.editText_replies);
                    EditText exitsEditText = storyInsightsPanel.findViewById(R.id.editText_exits);
                    EditText impressionEditText = storyInsightsPanel.findViewById(R.id.editText_impression);
                    EditText tapsForwardEditText = storyInsightsPanel.findViewById(R.id.editText_tap_forward);
                    EditText reachEditText = storyInsightsPanel.findViewById(R.id.editText_reach);
                    EditText tapsBackWardEditText = storyInsightsPanel.findViewById(R.id.editText_tap_backward);

                    // A content image on the picked story is passed along as the slot's content
                    // attachment.
                    if (selectedStory.getContentImage() != null) {
                        storyToSubmit.setContentImageAttachment(selectedStory.getContentImage());
                    }
                    // Only a positive id is sent as the story id. Earlier stories (-1) and
                    // placeholders (-99) are identified through the slot's campaign submission id
                    // instead.
                    if (selectedStory.getId() > 0) {
                        storyToSubmit.setStoryId(storyToSubmit.getStorySelected().getId());
                    }

                    // Each field must hold a whole number for parseInt. checkFields has already
                    // made sure none of them is empty.
                    storyToSubmit.setClickCount(Integer.parseInt(linkClickEditText.getText().toString().trim()));
                    storyToSubmit.setReplies(Integer.parseInt(repliesEditText.getText().toString().trim()));
                    storyToSubmit.setExits(Integer.parseInt(exitsEditText.getText().toString().trim()));
                    storyToSubmit.setImpressionCount(Integer.parseInt(impressionEditText.getText().toString().trim()));
                    storyToSubmit.setTapsForward(Integer.parseInt(tapsForwardEditText.getText().toString().trim()));
                    storyToSubmit.setReachCount(Integer.parseInt(reachEditText.getText().toString().trim()));
                    storyToSubmit.setTapsBack(Integer.parseInt(tapsBackWardEditText.getText().toString().trim()));

                    submittedPost.getStoryList().add(storyToSubmit);
                }
            }

            // Previously submitted stories no longer present are sent as a comma-separated list to delete
            String storiesRemoved = "";
            // For example, earlier ids [11, 12, 13] with only 12 kept give "11,13". When nothing
            // was removed, the empty string is sent.
            for (Integer storySubmitted : originalStoriesSubmitted) {
                if (!storiesSubmitted.contains(storySubmitted)) {
                    if (storiesRemoved.isEmpty()) {
                        storiesRemoved = String.format(Locale.ENGLISH, "%d", storySubmitted);
                    } else {
                        storiesRemoved = String.format(Locale.ENGLISH, "%s,%d", storiesRemoved, storySubmitted);
                    }
                }
            }
            submittedPost.setCampaignSubmissionStoryIdsToDelete(storiesRemoved);
        }

        submitPostApiPostRequest(sponsorship, submittedPost);
    }

    private void compressVideo(String path) {
        // The compressed copy goes to a new output file from MediaUtil. The source video is left
        // as it is.
        Uri fileUri = MediaUtil.getOutputMediaFileUri(1202);
        String newFilePath = fileUri.getPath();

        VideoCompress.compressVideoLow(path, newFilePath, new VideoCompress.CompressListener() {
            @Override
            public void onStart() {
                // A percentage dialog is shown for the whole compression, and onProgress updates
                // it.
                showPercentageProgressDialog(SingletonUtil.getInstance().getStringValue("processing_video"), SingletonUtil.getInstance().getStringValue("compressing"));
            }

            @Override
            public void onSuccess() {
                dismissMessageProgressDialog();

                File mediaFile = new File(newFilePath);

                // The size is measured again in KB on the compressed file, against the same 64000
                // KB limit.
                int file_size = Integer.parseInt(String.valueOf(mediaFile.length() / 1024));
                if (file_size > 64000) {
                    // A result still over the limit is refused: another pass from the same
                    // source would give the same size again.
                    ToastUtil.showToast(SponsorshipSubmissionActivity.this, SingletonUtil.getInstance().getStringValue("attachments_larger_than_16mb"));
                } else {
                    // Only the compressed file is queued, with a thumbnail tile made from it.
                    mediaFileList.add(mediaFile);

                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(),
                            MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                    if (thumbnail != null) {
                        ProposalAttachment proposalAttachment = new ProposalAttachment();
                        proposalAttachment.setBitmap(thumbnail);
                        proposalAttachment.setVideo(true);
                        imagesRecyclerViewAdapter.addImage(proposalAttachment);

                        imagesRecyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFail() {
                dismissMessageProgressDialog();

                // A failed compression queues nothing and shows a toast.
                ToastUtil.showToast(SponsorshipSubmissionActivity.this, SingletonUtil.getInstance().getStringValue("failed_to_compress_video"));
            }

            @Override
            public void onProgress(float percent) {
                // The fraction is dropped when casting. For example, 37.8 percent shows as 37.
                updateMessageProgressDialogProgress((int) percent);
            }
        });
    }

    /**
     * Earlier attachments take positions 0 to n-1 and the files of mediaFileList follow them, so
     * a position of n or more indexes mediaFileList after subtracting n.
     */
    public void removeMediaFile(int position) {
        if (sponsorship.getSubmittedPost() != null &&
                sponsorship.getSubmittedPost().getAttachmentUrl() != null &&
                position < sponsorship.getSubmittedPost().getAttachmentUrl().size()) {
            // Removing an earlier attachment changes the sponsorship's own list, so
            // proceedToSubmitPost no longer copies that item into the request.
            sponsorship.getSubmittedPost().getAttachmentUrl().remove(position);
        } else {
            if (mediaFileList != null && mediaFileList.size() > 0) {
                if (sponsorship.getSubmittedPost() != null &&
                        sponsorship.getSubmittedPost().getAttachmentUrl() != null &&
                        sponsorship.getSubmittedPost().getAttachmentUrl().size() > 0) {
                    // For example, with 2 earlier attachments, position 3 removes mediaFileList
                    // index 1.
                    int fileIndex = position - sponsorship.getSubmittedPost().getAttachmentUrl().size();
                    mediaFileList.remove(fileIndex);
                } else {
                    mediaFileList.remove(position);
                }
            }
        }
    }

    private void submitPostApiPostRequest(Sponsorship sponsorship, SubmittedPost submittedPost) {
        Log.i("### Sponsorship", sponsorship.getId());
        Log.i("### Post", new Gson().toJson(submittedPost));

        // The dialog stays up until one of the callbacks below closes it on the UI thread.
        showProgressDialog(this);

        APIsUtil.getInstance()
                .newCall(APIsUtil.postSubmitPost(this, sponsorship, submittedPost))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        SponsorshipSubmissionActivity.this.runOnUiThread(() -> {
                            dismissProgressDialog();
                            handleFailedApiCall(SponsorshipSubmissionActivity.this, e.getMessage());
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // The body is read and parsed on the background thread, before the UI
                            // work is posted.
                            SponsorshipApplication sponsorshipApplication = new Gson().fromJson(response.body().string(), SponsorshipApplication.class);

                            SponsorshipSubmissionActivity.this.runOnUiThread(() -> {
                                dismissProgressDialog();
                                // A null parse result only closes the progress dialog: no status
                                // change, no result and no message.
                                if (sponsorshipApplication != null) {
                                    Log.i("### Post Response", new Gson().toJson(sponsorshipApplication));

                                    if (SingletonUtil.getInstance().getSponsorshipListViewAdapter() != null) {
                                        // The list adapter's row at position is set to 4002, while
                                        // the proposal path updates the grid adapter. It is
                                        // skipped when no list adapter is registered.
                                        SingletonUtil.getInstance().getSponsorshipListViewAdapter().getSponsorshipList().get(position).setStatus(4002);
                                        SingletonUtil.getInstance().getSponsorshipListViewAdapter().notifyDataSetChanged();
                                    }

                                    Intent intent = new Intent();
                                    // RESULT_OK is set before the dialog, so the calling screen
                                    // gets it once this one finishes.
                                    setResult(RESULT_OK, intent);

                                    SingleButtonDialog singleButtonDialog = new SingleButtonDialog(SponsorshipSubmissionActivity.this,
                                            !StringUtil.isNullOrEmpty(sponsorshipApplication.getTitle()) ? sponsorshipApplication.getTitle() :
                                                    SingletonUtil.getInstance().getStringValue("dialog_post_submitted_title"),
                                            !StringUtil.isNullOrEmpty(sponsorshipApplication.getMessage()) ? sponsorshipApplication.getMessage() :
                                                    SingletonUtil.getInstance().getStringValue("dialog_post_submitted_message"),
                                            SingletonUtil.getInstance().getStringValue("button_okay"), () -> {
                                        // onBackPressed finishes this screen and clears the list
                                        // adapter. If SponsorshipDetailsActivity is still running,
                                        // it is closed too, with the left-to-right transition.
                                        onBackPressed();
                                        if (SponsorshipDetailsActivity.isActive) {
                                            SponsorshipDetailsActivity.context.finish();

                                            SponsorshipDetailsActivity.context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                        }
                                        // The dashboard is switched to page 2 and the inner pager
                                        // to page 0. The list is reloaded only if the dashboard
                                        // really ended up on page 2.
                                        SingletonUtil.getInstance().getDashboardViewPager().setCurrentItem(2);
                                        SingletonUtil.getInstance().getMySponsorshipViewPager().setCurrentItem(0);

                                        if (SingletonUtil.getInstance().getDashboardViewPager().getCurrentItem() == 2) {
                                            SingletonUtil.getInstance().getDashboardActivity().reloadMySponsorshipListData();
                                        }
                                    });

                                    singleButtonDialog.show();
                                }
                            });
                        } else {
                            SponsorshipSubmissionActivity.this.runOnUiThread(() -> {
                                dismissProgressDialog();
                                // Non-2xx replies go to handleFailedApiCallResponse with the full
                                // response.
                                handleFailedApiCallResponse(SponsorshipSubmissionActivity.this, response);
                            });
                        }
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }
    
    @Override
    public void onBackPressed() {
        // super runs first, so the screen is already finishing when the shared list adapter is
        // cleared. After that, the submit handler skips its status update.
        super.onBackPressed();

        SingletonUtil.getInstance().setSponsorshipListViewAdapter(null);
    }

    @Override
    public void onClick(View view) {
        // Only RelativeLayout views are handled. Here those are the story add panels, whose tag is
        // their slot index.
        if (view instanceof RelativeLayout) {
            int position = (int) view.getTag();

            Intent intent = new Intent(this, SelectStoryActivity.class);
            intent.putExtra("position", position);
            // The slot index is sent along with the request and returned with the result, so the
            // chosen story lands in the right slot.
            activityResultLauncher.launch(intent);
        }
    }

    /**
     * Registered as a field initializer, so the registration happens while the activity is being
     * constructed, before it starts, as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                if (data.getStringExtra("story") != null) {
                                    // A missing "position" falls back to slot 0.
                                    int position = data.getIntExtra("position", 0);

                                    String storyStr = data.getStringExtra("story");
                                    Story story = new Gson().fromJson(storyStr, Story.class);

                                    StoryToSubmit storyToSubmit = storyToSubmitList.get(position);
                                    // The story replaces the slot's selection, including a
                                    // placeholder, and setupStoryInsights then rebuilds that
                                    // slot's panels.
                                    storyToSubmitList.get(position).setStorySelected(story);

                                    setupStoryInsights(position, storyToSubmit);
                                }
                            }
                        }
                    });

    /**
     * Turns a slot from "add" into "selected". It shows the thumbnail, labels the insight fields,
     * prefills them from the story, installs a watcher that decides whether proof is needed, and
     * wires the remove and upload buttons. Each call creates a new insights adapter and stores it
     * on the slot.
     */
    private void setupStoryInsights(int position, StoryToSubmit storyToSubmit) {
        Story story = storyToSubmit.getStorySelected();

        storyToSubmit.getAddStoryPanel().setVisibility(View.GONE);

        RelativeLayout selectedStoryPanel = storyToSubmit.getSelectedStoryPanel();
        LinearLayout storyInsightsPanel = storyToSubmit.getStoryInsightsPanel();
        LinearLayout storyInsightsAttachmentPanel = storyToSubmit.getStoryInsightsAttachmentPanel();

        RecyclerView insightsAttachmentRecyclerView = storyInsightsAttachmentPanel.findViewById(R.id.recyclerView_story_insight);
        InsightsRecyclerViewAdapter insightsRecyclerViewAdapter = new InsightsRecyclerViewAdapter(this, position);
        insightsAttachmentRecyclerView.setAdapter(insightsRecyclerViewAdapter);
        // Proof images are shown in a two-column grid. The adapter is given the slot index.
        insightsAttachmentRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        storyToSubmit.setInsightsRecyclerViewAdapter(insightsRecyclerViewAdapter);

        selectedStoryPanel.setVisibility(View.VISIBLE);
        storyInsightsPanel.setVisibility(View.VISIBLE);
        storyInsightsAttachmentPanel.setVisibility(View.GONE);

        ImageView thumbnailImageView = selectedStoryPanel.findViewById(R.id.imageView_thumbnail);
        // A story with a picture URL starts without the proof panel. A story that has only a
        // content image shows that image's URL and starts with the proof panel visible.
        if (!StringUtil.isNullOrEmpty(story.getPicture())) {
            Picasso.get()
                    .load(story.getPicture())
                    .centerCrop()
                    .fit()
                    .into(thumbnailImageView);

            storyInsightsAttachmentPanel.setVisibility(View.GONE);
        } else if (story.getContentImage() != null) {
            Picasso.get()
                    .load(story.getContentImage().getAttachmentUrl())
                    .centerCrop()
                    .fit()
                    .into(thumbnailImageView);

            storyInsightsAttachmentPanel.setVisibility(View.VISIBLE);
        }

        TextView descTextView = storyInsightsPanel.findViewById(R.id.textView_insight_desc);
        descTextView.setText(SingletonUtil.getInstance().getStringValue("story_no_link_instruction"));

        TextView linkClicksLabelTextView = storyInsightsPanel.findViewById(R.id.textView_link_clicks);
        linkClicksLabelTextView.setText(SingletonUtil.getInstance().getStringValue("link_clicks"));
        TextView repliesLabelTextView = storyInsightsPanel.findViewById(R.id.textView_replies);
        repliesLabelTextView.setText(SingletonUtil.getInstance().getStringValue("replies"));
        TextView exitsLabelTextView = storyInsightsPanel.findViewById(R.id.textView_exits);
        exitsLabelTextView.setText(SingletonUtil.getInstance().getStringValue("exits"));
        TextView impressionLabelTextView = storyInsightsPanel.findViewById(R.id.textView_impression);
        impressionLabelTextView.setText(SingletonUtil.getInstance().getStringValue("impression"));
        TextView tapForwardLabelTextView = storyInsightsPanel.findViewById(R.id.textView_tap_forward);
        tapForwardLabelTextView.setText(SingletonUtil.getInstance().getStringValue("tap_forward"));
        TextView reachLabelTextView = storyInsightsPanel.findViewById(R.id.textView_reach);
        reachLabelTextView.setText(SingletonUtil.getInstance().getStringValue("reach"));
        TextView tapBackwardLabelTextView = storyInsightsPanel.findViewById(R.id.textView_tap_backward);
        tapBackwardLabelTextView.setText(SingletonUtil.getInstance().getStringValue("tap_backward"));

        TextView insightAttachmentLabelTextView = storyInsightsAttachmentPanel.findViewById(R.id.textView_insight_attachment);
        insightAttachmentLabelTextView.setText(SingletonUtil.getInstance().getStringValue("insight_attachment"));
        TextView insightAttachmentDescTextView = storyInsightsAttachmentPanel.findViewById(R.id.textView_insight_attachment_desc);
        insightAttachmentDescTextView.setText(SingletonUtil.getInstance().getStringValue("story_insight_verification"));
        TextView warnTextView = storyInsightsAttachmentPanel.findViewById(R.id.textView_warn);
        warnTextView.setText(SingletonUtil.getInstance().getStringValue("data_visible_instruction"));
        TextView warnContentTextView = storyInsightsAttachmentPanel.findViewById(R.id.textView_warn_content);
        warnContentTextView.setText(SingletonUtil.getInstance().getStringValue("insight_label"));
        TextView uploadTextView = storyInsightsAttachmentPanel.findViewById(R.id.textView_upload);
        uploadTextView.setText(SingletonUtil.getInstance().getStringValue("upload_from_gallery"));
        TextView uploadAddTextView = storyInsightsAttachmentPanel.findViewById(R.id.textView_upload_add);
        uploadAddTextView.setText(String.format("(%s)", SingletonUtil.getInstance().getStringValue("tap_to_add_attachment_instruction")));

        EditText linkClickEditText = storyInsightsPanel.findViewById(R.id.editText_link_clicks);
        EditText repliesEditText = storyInsightsPanel.findViewById(R.id.editText_replies);
        EditText exitsEditText = storyInsightsPanel.findViewById(R.id.editText_exits);
        EditText impressionEditText = storyInsightsPanel.findViewById(R.id.editText_impression);
        EditText tapsForwardEditText = storyInsightsPanel.findViewById(R.id.editText_tap_forward);
        EditText reachEditText = storyInsightsPanel.findViewById(R.id.editText_reach);
        EditText tapsBackWardEditText = storyInsightsPanel.findViewById(R.id.editText_tap_backward);

        // A positive count is shown as it is. Otherwise "0" is shown only when the story has no
        // URL and a negative id. For example, a previously submitted story (-1) with 0 clicks and
        // no URL shows "0", while a picked story with id 5 and 0 clicks shows an empty field.
        linkClickEditText.setText(story.getLinkClicks() > 0 ? String.valueOf(story.getLinkClicks()) : (StringUtil.isNullOrEmpty(story.getUrl()) && story.getId() < 0 ? String.valueOf(0) : ""));
        // Replies, exits and both tap counts always show their number, 0 included, so these fields
        // never start empty.
        repliesEditText.setText(String.valueOf(story.getReplies()));
        exitsEditText.setText(String.valueOf(story.getExit()));
        // Impression and reach show "0" for negative ids and stay empty for picked stories with no
        // count. This forces the user to type them in before checkFields passes.
        impressionEditText.setText(story.getImpressionCount() > 0 ? String.valueOf(story.getImpressionCount()) : (story.getId() < 0 ? String.valueOf(0) : ""));
        tapsForwardEditText.setText(String.valueOf(story.getTapsForward()));
        reachEditText.setText(story.getReachCount() > 0 ? String.valueOf(story.getReachCount()) : (story.getId() < 0 ? String.valueOf(0) : ""));
        tapsBackWardEditText.setText(String.valueOf(story.getTapsBack()));

        // Attachment proof is only required once insight values differ from the fetched story
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field leaves the proof panel as it is but still re-runs checkFields.
                // For example, if the story holds 10 link clicks, typing 12 shows the panel, and
                // typing 10 again hides it.
                if (editable.length() > 0) {
                    if (story.getContentImage() == null &&
                            !story.isSubmittedAndHasAttachments() &&
                            !StringUtil.isNullOrEmpty(linkClickEditText.getText().toString()) &&
                            !StringUtil.isNullOrEmpty(impressionEditText.getText().toString()) &&
                            !StringUtil.isNullOrEmpty(reachEditText.getText().toString()) &&
                            (Integer.parseInt(!StringUtil.isNullOrEmpty(linkClickEditText.getText().toString()) ?
                                    linkClickEditText.getText().toString() : "0") == story.getLinkClicks() &&
                                    Integer.parseInt(!StringUtil.isNullOrEmpty(repliesEditText.getText().toString()) ?
                                            repliesEditText.getText().toString() : "0") == story.getReplies() &&
                                    Integer.parseInt(!StringUtil.isNullOrEmpty(exitsEditText.getText().toString()) ?
                                            exitsEditText.getText().toString() : "0") == story.getExit() &&
                                    Integer.parseInt(!StringUtil.isNullOrEmpty(impressionEditText.getText().toString()) ?
                                            impressionEditText.getText().toString() : "0") == story.getImpressionCount() &&
                                    Integer.parseInt(!StringUtil.isNullOrEmpty(tapsForwardEditText.getText().toString()) ?
                                            tapsForwardEditText.getText().toString() : "0") == story.getTapsForward() &&
                                    Integer.parseInt(!StringUtil.isNullOrEmpty(reachEditText.getText().toString()) ?
                                            reachEditText.getText().toString() : "0") == story.getReachCount() &&
                                    Integer.parseInt(!StringUtil.isNullOrEmpty(tapsBackWardEditText.getText().toString()) ?
                                            tapsBackWardEditText.getText().toString() : "0") == story.getTapsBack())) {
                         storyInsightsAttachmentPanel.setVisibility(View.GONE);
                    } else {
                        storyInsightsAttachmentPanel.setVisibility(View.VISIBLE);
                    }
                }

                checkFields();
            }
        };

        // Only the four fields attached below get this listener. A field left empty is set to "0"
        // when it loses focus; link clicks, impression and reach stay empty.
        View.OnFocusChangeListener onFocusChangeListener = (view, hasFocus) -> {
            if (!hasFocus) {
                if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    if (editText.getText().toString().length() == 0) {
                        editText.setText("0");
                    }
                }
            }
        };

        selectedStoryPanel.findViewById(R.id.imageView_remove).setVisibility(View.VISIBLE);
        selectedStoryPanel.findViewById(R.id.imageView_remove).setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                // The slot's campaign id is reset to 0 and its selection to null.
                // proceedToSubmitPost then leaves the slot out, and its earlier server id goes
                // into the delete list.
                storyToSubmit.setCampaignSubmissionStoryId(0);
                storyToSubmit.setStorySelected(null);
                storyToSubmit.setInsightsRecyclerViewAdapter(null);
                storyToSubmit.setInsightsAttachmentFileList(null);

                // The watcher is still attached while these zeros are written, so it runs for each
                // one, using the story it captured, before it is removed below.
                linkClickEditText.setText("0");
                repliesEditText.setText("0");
                exitsEditText.setText("0");
                impressionEditText.setText("0");
                tapsForwardEditText.setText("0");
                reachEditText.setText("0");
                tapsBackWardEditText.setText("0");

                linkClickEditText.removeTextChangedListener(textWatcher);
                repliesEditText.removeTextChangedListener(textWatcher);
                exitsEditText.removeTextChangedListener(textWatcher);
                impressionEditText.removeTextChangedListener(textWatcher);
                tapsForwardEditText.removeTextChangedListener(textWatcher);
                reachEditText.removeTextChangedListener(textWatcher);
                tapsBackWardEditText.removeTextChangedListener(textWatcher);


                storyToSubmit.getAddStoryPanel().setVisibility(View.VISIBLE);
                selectedStoryPanel.setVisibility(View.GONE);
                storyInsightsPanel.setVisibility(View.GONE);
                storyInsightsAttachmentPanel.setVisibility(View.GONE);

                // Re-run because the slot now holds null, which both story checks skip.
                checkFields();
            }
        });

        storyInsightsAttachmentPanel.findViewById(R.id.panel_upload_button).setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                if (storyToSubmit.getInsightsAttachmentFileList() != null) {
                    // Up to five proof images are allowed per slot. A null list counts as empty
                    // and opens the picker.
                    if (storyToSubmit.getInsightsAttachmentFileList().size() < 5) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // The slot index is stored before launching, because the picker result
                        // carries no slot information.
                        insightAttachmentSelector = position;
                        startActivityForResult(intent, REQUEST_SELECT_INSIGHT_ATTACHMENT);
                    } else {
                        Toast.makeText(SponsorshipSubmissionActivity.this, "Max 5 attachments", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    insightAttachmentSelector = position;
                    startActivityForResult(intent, REQUEST_SELECT_INSIGHT_ATTACHMENT);
                }
            }
        });

        linkClickEditText.addTextChangedListener(textWatcher);
        repliesEditText.addTextChangedListener(textWatcher);
        exitsEditText.addTextChangedListener(textWatcher);
        impressionEditText.addTextChangedListener(textWatcher);
        tapsForwardEditText.addTextChangedListener(textWatcher);
        reachEditText.addTextChangedListener(textWatcher);
        tapsBackWardEditText.addTextChangedListener(textWatcher);

        // Link clicks, impression and reach are left out here, matching the prefill rules above.
        repliesEditText.setOnFocusChangeListener(onFocusChangeListener);
        exitsEditText.setOnFocusChangeListener(onFocusChangeListener);
        tapsForwardEditText.setOnFocusChangeListener(onFocusChangeListener);
        tapsBackWardEditText.setOnFocusChangeListener(onFocusChangeListener);

        // Called at the end so the submit button reflects the slot's prefilled values right away.
        checkFields();
    }

    /**
     * position is the slot index, the same value given to the slot's InsightsRecyclerViewAdapter,
     * and insightRemoved is an index into that slot's attachment list. Removing the last image
     * fails the slot's check whenever its proof panel is visible.
     */
    public void removeStoryInsights(int position, int insightRemoved) {
        storyToSubmitList.get(position).getInsightsAttachmentFileList().remove(insightRemoved);

        checkFields();
    }
}
