/*
 * Displays the saved draft of a sponsorship brief passed as a JSON "sponsorship" intent extra.
 * onCreate parses the extra, then initView binds the views and sets their localized labels from
 * SingletonUtil. It then wires the read-more and talk-to-us clicks and fills every view from the
 * sponsorship in populateSponsorshipDetailsData. That method passes the draft media to a
 * horizontal image list whose clicks open ViewImagesActivity. The static isActive flag is set in
 * onStart and cleared in onDestroy, and going back also clears the grid adapter held by
 * SingletonUtil.
 */
package com.braravia.komaci.activity;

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
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.MediaUrlThumbnail;
import com.braravia.komaci.model.ProposalAttachment;
import com.braravia.komaci.model.SocialMediaChannel;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DraftDetailsActivity extends BaseActivity {
    private LinearLayout toolbar;
    private LinearLayout loadingStatePanel;
    private ScrollView sponsorshipDetailsScrollView;
    private TextView errorStateTextView;

    private ImageView sponsorshipMainImageView;
    private TextView sponsorshipTitleTextView;
    private TextView sponsorshipBrandCategoryTextView;
    private TextView kashEarningTextView;
    private ImageView facebookIconImageView;
    private ImageView instagramIconImageView;
    private ImageView youtubeIconImageView;

    private LinearLayout videoRequiredPanel;
    private TextView videoRequiredTextView;
    private LinearLayout imageRequiredPanel;
    private TextView imageRequiredTextView;
    private TextView briefCategoryTextView;
    private TextView sponsorshipDurationTextView;

    private View postExamplePanelDivider;
    private RecyclerView draftMediaRecyclerView;
    private LinearLayout draftMediaPanel;
    private LinearLayout draftContentPanel;
    private TextView draftContentTextView;
    private TextView readMoreTextView;

    private LinearLayout talkToUsPanel;

    private Sponsorship sponsorship;

    /**
     * Becomes true the first time read-more is tapped and is never reset, so the draft text stays
     * expanded for the life of this activity.
     */
    private boolean isAllShown = false;

    /**
     * Static, so it is shared by all instances. It is set in onStart and cleared only in
     * onDestroy, which means it stays true while the screen is stopped in the background.
     */
    public static boolean isActive = false;

    private boolean isMySponsorship = false;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft_details);

        Bundle bundle = getIntent().getExtras();

        // sponsorship stays null if the extra is missing; the setup calls below expect it to be
        // set.
        if (bundle != null && bundle.containsKey("sponsorship")) {
            sponsorship = new Gson().fromJson(bundle.getString("sponsorship"), Sponsorship.class);
        }

        initView();
        setupToolbar();
        // The listeners capture this sponsorship; the talk-to-us click sends it with the chat
        // request.
        setupButtonClickListener(sponsorship);

        populateSponsorshipDetailsData(sponsorship);
    }

    /**
     * Static labels are set from keyed strings in SingletonUtil before the views are looked up, so
     * the texts follow whatever language SingletonUtil holds.
     */
    private void initView() {
        ((TextView)findViewById(R.id.draft_details_channel_label_textview)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_channel"));
        ((TextView)findViewById(R.id.draft_details_brief_label_textview)).setText(SingletonUtil.getInstance().getStringValue("draft_details_brief_label"));
        ((TextView)findViewById(R.id.draft_details_proposal_deadline_label_textview)).setText(SingletonUtil.getInstance().getStringValue("draft_details_proposal_deadline_label"));
        ((TextView)findViewById(R.id.draft_details_draft_media_label_textview)).setText(SingletonUtil.getInstance().getStringValue("draft_details_post_media_label"));
        ((TextView)findViewById(R.id.draft_details_content_label_textview)).setText(SingletonUtil.getInstance().getStringValue("draft_details_content_label"));

        toolbar = (LinearLayout)findViewById(R.id.toolbar);
        sponsorshipDetailsScrollView = (ScrollView)findViewById(R.id.scrollView_sponsorship_details);
        loadingStatePanel = (LinearLayout)findViewById(R.id.panel_loading_state_sponsorship_details);
        errorStateTextView = (TextView)findViewById(R.id.textView_error_empty_state);
        errorStateTextView.setText(SingletonUtil.getInstance().getStringValue("error_loading_sponsorship_details"));

        sponsorshipMainImageView = (ImageView)findViewById(R.id.imageView_sponsorship_main);
        sponsorshipTitleTextView = (TextView)findViewById(R.id.textView_sponsorship_title);
        sponsorshipBrandCategoryTextView = (TextView)findViewById(R.id.textView_sponsorship_brand_category);
        kashEarningTextView = (TextView)findViewById(R.id.textView_kash_earning);
        facebookIconImageView = (ImageView)findViewById(R.id.imageView_facebook_icon);
        instagramIconImageView = (ImageView)findViewById(R.id.imageView_instagram_icon);
        youtubeIconImageView = (ImageView)findViewById(R.id.imageView_youtube_icon);

        videoRequiredPanel = (LinearLayout)findViewById(R.id.panel_video_required);
        videoRequiredTextView = (TextView)findViewById(R.id.textView_video_count);
        imageRequiredPanel = (LinearLayout)findViewById(R.id.panel_image_required);
        imageRequiredTextView = (TextView)findViewById(R.id.textView_image_count);
        briefCategoryTextView = (TextView)findViewById(R.id.textView_brief_category);
        sponsorshipDurationTextView = (TextView)findViewById(R.id.textView_sponsorship_duration);

        postExamplePanelDivider = findViewById(R.id.view_divider_post_example);
        draftMediaRecyclerView = (RecyclerView)findViewById(R.id.recyclerView_draft_media);
        draftMediaPanel = (LinearLayout)findViewById(R.id.panel_draft_media);
        draftContentPanel = (LinearLayout)findViewById(R.id.panel_draft_content);
        draftContentTextView = (TextView)findViewById(R.id.textView_draft_content);

        readMoreTextView = (TextView)findViewById(R.id.textView_read_more);
        readMoreTextView.setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_read_more"));

        talkToUsPanel = (LinearLayout)findViewById(R.id.panel_talk_to_us);
        ((TextView)findViewById(R.id.textView_draft_details_talk_to_us)).setText(SingletonUtil.getInstance().getStringValue("sponsorship_details_talk_to_us"));
    }

    private void setupToolbar() {
        ToolbarUtil.setupToolbar(
                toolbar,
                SingletonUtil.getInstance().getStringValue("draft_details_toolbar_title"),
                R.mipmap.icon_backbutton,
                new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        onBackPressed();
                    }
                });
    }

    private void setupButtonClickListener(final Sponsorship sponsorship) {
        readMoreTextView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // Expands only once: lifting the line cap shows the full draft text, and hiding
                // the link stops further taps.
                if (!isAllShown) {
                    isAllShown = true;
                    readMoreTextView.setVisibility(View.GONE);
                    draftContentTextView.setMaxLines(Integer.MAX_VALUE);
                }
            }
        });

        talkToUsPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // eventTracking and createNewChatApiPostRequest are inherited from BaseActivity.
                // The event is recorded before the chat request is made.
                eventTracking(SingletonUtil.getInstance().getStringValue("ga_category_brief"),
                        SingletonUtil.getInstance().getStringValue("ga_event_action_talk_to_us"));
                createNewChatApiPostRequest(DraftDetailsActivity.this, sponsorship);
            }
        });
    }

    private void populateSponsorshipDetailsData(Sponsorship sponsorship) {
        // Handle image
        if (sponsorship.getCoverUrl()!= null && !sponsorship.getCoverUrl().equals("")) {
            Picasso.get()
                    .load(sponsorship.getCoverUrl())
                    .centerCrop()
                    .fit()
                    .into(sponsorshipMainImageView);
        }

        sponsorshipTitleTextView.setText(sponsorship.getBriefTitle());
        // Formatting with %s turns a null brand name into the text "null".
        sponsorshipBrandCategoryTextView.setText(String.format("%s", sponsorship.getBrandName()));

        // The earning gets a "K$ " prefix; for example, 150 is shown as "K$ 150".
        kashEarningTextView.setText(String.format("K$ %s", sponsorship.getKashEarning()));

        // Hide all social media channel first, then show accordingly
        facebookIconImageView.setVisibility(View.GONE);
        instagramIconImageView.setVisibility(View.GONE);
        youtubeIconImageView.setVisibility(View.GONE);
        List<SocialMediaChannel> socialMediaChannelList = sponsorship.getSocialMediaChannelRequiredList();

        // Each matching channel code reveals its icon. Unlisted codes are ignored, and repeated
        // codes simply set the same icon visible again.
        for (int i = 0; i < socialMediaChannelList.size(); i++) {
            SocialMediaChannel socialMediaChannel = socialMediaChannelList.get(i);

            switch (socialMediaChannel.getChannel()) {
                case 3001:
                    facebookIconImageView.setVisibility(View.VISIBLE);
                    break;
                case 3002:
                    instagramIconImageView.setVisibility(View.VISIBLE);
                    break;
                case 3003:
                    youtubeIconImageView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // Each panel is hidden when its required count is zero or less, but the count is still
        // written into its text view.
        videoRequiredPanel.setVisibility(sponsorship.getNumberOfRequiredVideos() > 0 ? View.VISIBLE : View.GONE);
        videoRequiredTextView.setText(String.valueOf(sponsorship.getNumberOfRequiredVideos()));
        imageRequiredPanel.setVisibility(sponsorship.getNumberOfRequiredImages() > 0 ? View.VISIBLE : View.GONE);
        imageRequiredTextView.setText(String.valueOf(sponsorship.getNumberOfRequiredImages()));

        briefCategoryTextView.setText(sponsorship.getBriefCategory());

        // Handle duration
        String duration = !StringUtil.isNullOrEmpty(sponsorship.getEndDate()) ?
                String.format("%s - %s", DateTimeUtil.getDisplayDateFormat(this, sponsorship.getStartDate()), DateTimeUtil.getDisplayDateFormat(this, sponsorship.getEndDate())) :
                DateTimeUtil.getDisplayDateFormat(this, sponsorship.getStartDate());

        // With an end date the text reads "start - end", each date formatted by DateTimeUtil. A
        // null or empty end date shows the start date alone.
        sponsorshipDurationTextView.setText(duration);

        // Handle draft media images
        setupDraftMediaRecyclerView(sponsorship.getDraftMedia());

        draftContentTextView.setText(sponsorship.getDraftDesc());
        // The text is always set, but the panel shows only for a non-empty description.
        draftContentPanel.setVisibility(StringUtil.isNullOrEmpty(sponsorship.getDraftDesc()) ? View.GONE : View.VISIBLE);
    }

    /**
     * An adapter is created only for a non-empty media list; a null or empty list hides the whole
     * draft-media panel. The adapter also gets the post-example URLs from the sponsorship field,
     * not from this parameter.
     */
    private void setupDraftMediaRecyclerView(final List<ProposalAttachment> draftMedia) {
        if (draftMedia != null && draftMedia.size() > 0) {
            ImagesRecyclerViewAdapter adapter = new ImagesRecyclerViewAdapter(this, false);
            draftMediaRecyclerView.setAdapter(adapter);
            draftMediaRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            adapter.addImagesList(draftMedia);
            adapter.addMediaUrilThumbailList(sponsorship.getPostExamplesUrlList());
            // Called once after both lists are added, so the first layout shows them together.
            adapter.notifyDataSetChanged();
            adapter.setOnItemClickListener(new ImagesRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onImageItemClick(View view, int position, String imageUrl) {
                    // Sends the whole draft-media list as JSON plus the tapped position, so the
                    // viewer can open at that image and page through the rest.
                    Intent it = new Intent(DraftDetailsActivity.this, ViewImagesActivity.class);
                    it.putExtra("images", new Gson().toJson(draftMedia.toArray()));
                    it.putExtra("position", position);
                    it.putExtra("type", "image");

                    // add thumbnail
                    List<MediaUrlThumbnail> mediaUrlThumbnailList = new ArrayList<>();

                    // Builds a thumbnail list in the same order as draftMedia, so index i in
                    // "thumbnails" matches index i in "images".
                    for (int i = 0; i < draftMedia.size(); i++) {
                        MediaUrlThumbnail mediaUrlThumbnail = new MediaUrlThumbnail();
                        mediaUrlThumbnail.setThumbnail(draftMedia.get(i).getThumbnail());
                        mediaUrlThumbnail.setUrl(draftMedia.get(i).getAttachmentUrl());

                        mediaUrlThumbnailList.add(mediaUrlThumbnail);
                    }

                    it.putExtra("thumbnails", new Gson().toJson(mediaUrlThumbnailList.toArray()));
                    startAppActivity(it);
                }

                @Override
                public void onBitmapItemClick(View view, int position, ProposalAttachment proposalAttachment) {

                }
            });
        } else {
            draftMediaPanel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the screen as present each time it becomes visible.
        isActive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The grid adapter in SingletonUtil is cleared only after the default back handling has
        // run.
        SingletonUtil.getInstance().setSponsorshipGridListViewAdapter(null);
    }
}
