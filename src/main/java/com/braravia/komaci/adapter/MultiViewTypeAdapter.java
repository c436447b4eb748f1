/*
 * Shows a profile screen as one RecyclerView list. Each entry of userData is only a row
 * descriptor: its recyclerViewType code (531 to 539) picks the layout, and for some types its
 * position and typeTitle pick what to show. The profile content itself comes from the separate
 * user object. getItemViewType passes the code through, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder fills that holder from user. isEditMode decides what a
 * click does: open the featured-post editor through ProfileSettingsActivity, or log an event and
 * open WebViewActivity through BaseActivity. The context must therefore be such an activity for
 * those clicks to work.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.ProfileSettingsActivity;
import com.braravia.komaci.activity.WebViewActivity;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.FeaturedItem;
import com.braravia.komaci.model.Interest;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

/**
 * Uses the raw RecyclerView.Adapter type, so each bind case casts the holder to the class that
 * onCreateViewHolder made for the same code.
 */
public class MultiViewTypeAdapter extends RecyclerView.Adapter {

    /**
     * Fixed for the adapter's lifetime; every click handler reads it to choose between editing an
     * item and opening its URL.
     */
    private final boolean isEditMode;
    /**
     * Row descriptors in display order; only their getRecyclerViewType, getPosition and
     * getTypeTitle are read, and their count is the item count.
     */
    private List<User> userData;
    /**
     * The profile shown on every row; a row's getPosition is used as an index into this user's
     * post, blog and award lists.
     */
    private final User user;
    private Context context;

    /**
     * Keeps the given list and user references as they are, so later changes to them show up only
     * after the caller notifies the adapter.
     */
    public MultiViewTypeAdapter(Context context, List<User> userData, User user, boolean isEditMode) {
        this.user = user;
        this.userData = userData;
        this.context = context;
        this.isEditMode = isEditMode;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each code maps to one layout; 534 and 535 share a layout and ListItemViewHolder, while
        // 532 and 537 share SectionTitleViewHolder but use different layouts.
        switch (viewType) {
            case 531:
                final View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_user_profile_header, parent, false);
                return new HeaderViewHolder(headerView);
            case 532:
                final View sectionTitleView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_user_profile_section_title, parent, false);
                return new SectionTitleViewHolder(sectionTitleView);
            case 533:
                final View gridInTwoView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_user_profile_grid_item_in_two, parent, false);
                return new GridInTwoViewHolder(gridInTwoView);
            case 534:
                final View blogPostView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_user_profile_list_item, parent, false);
                return new ListItemViewHolder(blogPostView);
            case 535:
                final View awardView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_user_profile_list_item, parent, false);
                return new ListItemViewHolder(awardView);
            case 536:
                final View othersView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.footer_grid_view_sponsorship, parent, false);
                return new OthersViewHolder(othersView);
            case 537:
                final View featuredPostsTitleView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_featured_section_title, parent, false);
                return new SectionTitleViewHolder(featuredPostsTitleView);
            case 538:
                final View featuredPostsAddNewView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_featured_add_new, parent, false);
                return new AddNewViewHolder(featuredPostsAddNewView);
            case 539:
                final View featuredPostsEmptyView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.content_featured_empty, parent, false);
                return new EmptyStateViewHolder(featuredPostsEmptyView);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the row's own code when it is 531 to 539 and -1 otherwise, so the view type
        // always equals the code that onBindViewHolder switches on; e.g. a row with code 533 gets
        // view type 533.
        int recyclerViewType = userData.get(position).getRecyclerViewType();
        switch (recyclerViewType) {
            case 531:
                return 531;
            case 532:
                return 532;
            case 533:
                return 533;
            case 534:
                return 534;
            case 535:
                return 535;
            case 536:
                return 536;
            case 537:
                return 537;
            case 538:
                return 538;
            case 539:
                return 539;
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final User row = userData.get(position);
        if (row != null) {
            switch (row.getRecyclerViewType()) {
                // The header binds only from user, not from row. Reach above 999 goes through
                // StringUtil.formatNumber and smaller values print as plain digits. Engagement
                // prints with one decimal and a percent sign, and kFluence out of ten, e.g. 7
                // gives "7.0/10". Locale.ENGLISH keeps a dot as the decimal separator on every
                // device locale.
                case 531:
                    // Set header text
                    ((HeaderViewHolder) holder).profileRatingReachTextView.setText(SingletonUtil.getInstance().getStringValue("profile_rating_reach"));
                    ((HeaderViewHolder) holder).profileRatingEngagementTextView.setText(SingletonUtil.getInstance().getStringValue("profile_rating_engagement"));
                    ((HeaderViewHolder) holder).profileRatingKfluenceTextView.setText(SingletonUtil.getInstance().getStringValue("profile_rating_kfluence"));

                    // Profile image
                    Picasso.get().load(user.getProfileImageUrl()).centerCrop().fit().into(((HeaderViewHolder) holder).profileImageView);
                    // Kash earning
                    ((HeaderViewHolder) holder).kashEarningTextView.setText(String.format(Locale.ENGLISH, "K$ %d", user.getkEarnings()));
                    // Profile name
                    ((HeaderViewHolder) holder).profileNameTextView.setText(user.getProfileName());
                    // User interests
                    StringBuilder sb = new StringBuilder();
                    // Joins interest names with " • ". E.g. [Food, the 999 entry holding ["Cars",
                    // "Art"], Travel] gives "Food • Cars • Art • Travel". A null list leaves the
                    // text empty.
                    List<Interest> interests = user.getInterestsList();
                    if (interests != null) {
                        for (int i = 0; i < interests.size(); i++) {
                            Interest interest = interests.get(i);

                            // 999 marks the "others" interest holding free-text entries
                            if (interest.getId() == 999) {
                                // Each free-text entry of the 999 interest is listed in place of
                                // its own name.
                                List<String> others = interest.getOthers();
                                if (others != null) {
                                    for (int j = 0; j < others.size(); j++) {
                                        String other = others.get(j);
                                        sb.append(other);

                                        // Separates entries inside the free-text interest; the
                                        // separator between this interest and the next one is
                                        // added below.
                                        if (j != others.size() - 1) {
                                            sb.append(" \u2022 ");
                                        }
                                    }
                                }
                            } else {
                                sb.append(interest.getInterest());
                            }

                            // Adds a separator after every interest but the last, so the string
                            // never ends with one.
                            if (i != interests.size() - 1) {
                                sb.append(" \u2022 ");
                            }

                        }
                    }
                    ((HeaderViewHolder) holder).interestsTextView.setText(sb.toString());
                    // Reach, engagement, kFluence
                    ((HeaderViewHolder) holder).reachTextView.setText(user.getReach() > 999 ? StringUtil.formatNumber(user.getReach()) : String.valueOf(user.getReach()));
                    ((HeaderViewHolder) holder).engagementTextView.setText(String.format(Locale.ENGLISH, "%.1f%%", user.getEngagementRate()));
                    ((HeaderViewHolder) holder).kFluenceTextView.setText(String.format(Locale.ENGLISH, "%.1f/10", user.getkFluence()));

                    // Profile description
                    ((HeaderViewHolder) holder).descriptionTextView.setText(user.getProfileDescription());
                    break;
                // Both title rows take their text from the row descriptor's typeTitle rather than
                // from user.
                case 532: // fall through
                case 537:
                    ((SectionTitleViewHolder) holder).sectionTitleTextView.setText(row.getTypeTitle());
                    break;
                case 533:
                    // Each 533 row shows two posts side by side: row position p uses post indices
                    // 2p and 2p + 1, e.g. p = 2 shows posts 4 and 5.
                    final List<FeaturedItem> instaFeaturedPostList = user.getInstaFeaturedPostList();

                    // First item
                    final int leftPosition = row.getPosition() * 2;
                    // Unlike the right cell, this index is not range-checked, so each 533 row
                    // relies on a post existing at index 2p.
                    final FeaturedItem leftFeaturedItem = instaFeaturedPostList.get(leftPosition);
                    // A null post hides the cell with INVISIBLE rather than GONE, so it keeps its
                    // space and the other cell stays in its column; a later bind sets VISIBLE
                    // again on a reused holder.
                    if (leftFeaturedItem != null) {
                        // Set visibility of first grid item
                        ((GridInTwoViewHolder) holder).gridItem1Panel.setVisibility(View.VISIBLE);
                        // Sponsorship thumbnail
                        if (!StringUtil.isNullOrEmpty(leftFeaturedItem.getPostImageUrl())) {
                            // An empty or null URL skips the load and clears what a reused
                            // holder showed or was still loading.
                            Picasso.get().load(leftFeaturedItem.getPostImageUrl()).centerCrop().fit().into(((GridInTwoViewHolder) holder).thumbnailImageView1);
                        } else {
                            Picasso.get().cancelRequest(((GridInTwoViewHolder) holder).thumbnailImageView1);
                            ((GridInTwoViewHolder) holder).thumbnailImageView1.setImageDrawable(null);
                        }
                        // Sponsorship brand logo
                        if (!StringUtil.isNullOrEmpty(leftFeaturedItem.getBrandLogoUrl())) {
                            Picasso.get().load(leftFeaturedItem.getBrandLogoUrl()).centerCrop().fit().into(((GridInTwoViewHolder) holder).brandImageView1);
                        } else {
                            Picasso.get().cancelRequest(((GridInTwoViewHolder) holder).brandImageView1);
                            ((GridInTwoViewHolder) holder).brandImageView1.setImageDrawable(null);
                        }
                        // Sponsorship likes and comments
                        ((GridInTwoViewHolder) holder).likeCountTextView1.setText(leftFeaturedItem.getNumberOfLikes() > 999 ? StringUtil.formatNumber(leftFeaturedItem.getNumberOfLikes()) : String.valueOf(leftFeaturedItem.getNumberOfLikes()));
                        ((GridInTwoViewHolder) holder).commentCountTextView1.setText(leftFeaturedItem.getNumberOfComments() > 999 ? StringUtil.formatNumber(leftFeaturedItem.getNumberOfComments()) : String.valueOf(leftFeaturedItem.getNumberOfComments()));
                        // Edit the post, or open it in a webview
                        ((GridInTwoViewHolder) holder).gridItem1Panel.setOnClickListener(new SingleClickListener() {
                            // leftPosition is the index into the full post list, not the row
                            // position, so the editor receives the post's own index.
                            @Override
                            protected void onSingleClick(View v) {
                                // Edit mode opens the editor with "edit" and the post. Otherwise
                                // the click is logged with eventTracking and the post URL opens in
                                // WebViewActivity under the "url" extra.
                                if (isEditMode) {
                                    ((ProfileSettingsActivity) context).startAddEditFeaturedPostActivity(context,
                                            "edit", leftPosition, "instagram", leftFeaturedItem);
                                } else {
                                    ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_profile),
                                            context.getString(R.string.ga_event_action_click_featured_post));

                                    Intent i = new Intent(context, WebViewActivity.class);
                                    i.putExtra("url", leftFeaturedItem.getPostUrl());
                                    ((BaseActivity) context).startAppActivity(i);
                                }
                            }
                        });
                    } else {
                        // Hide first grid item
                        ((GridInTwoViewHolder) holder).gridItem1Panel.setVisibility(View.INVISIBLE);
                    }

                    // Second item
                    final int rightPosition = row.getPosition() * 2 + 1;
                    // With an odd number of posts the last row has no right post, e.g. 5 posts and
                    // row 2 give index 5, which fails this check and hides the right cell.
                    if (rightPosition < instaFeaturedPostList.size()) {
                        final FeaturedItem rightFeaturedItem = instaFeaturedPostList.get(rightPosition);
                        // Mirrors the left cell, using the suffix-2 views and rightPosition.
                        if (rightFeaturedItem != null) {
                            // Set visibility of second grid item
                            ((GridInTwoViewHolder) holder).gridItem2Panel.setVisibility(View.VISIBLE);
                            // Sponsorship thumbnail
                            if (!StringUtil.isNullOrEmpty(rightFeaturedItem.getPostImageUrl())) {
                                Picasso.get().load(rightFeaturedItem.getPostImageUrl()).centerCrop().fit().into(((GridInTwoViewHolder) holder).thumbnailImageView2);
                            } else {
                                Picasso.get().cancelRequest(((GridInTwoViewHolder) holder).thumbnailImageView2);
                                ((GridInTwoViewHolder) holder).thumbnailImageView2.setImageDrawable(null);
                            }
                            // Sponsorship brand logo
                            if (!StringUtil.isNullOrEmpty(rightFeaturedItem.getBrandLogoUrl())) {
                                Picasso.get().load(rightFeaturedItem.getBrandLogoUrl()).centerCrop().fit().into(((GridInTwoViewHolder) holder).brandImageView2);
                            } else {
                                Picasso.get().cancelRequest(((GridInTwoViewHolder) holder).brandImageView2);
                                ((GridInTwoViewHolder) holder).brandImageView2.setImageDrawable(null);
                            }
                            // Sponsorship likes and comments
                            ((GridInTwoViewHolder) holder).likeCountTextView2.setText(rightFeaturedItem.getNumberOfLikes() > 999 ? StringUtil.formatNumber(rightFeaturedItem.getNumberOfLikes()) : String.valueOf(rightFeaturedItem.getNumberOfLikes()));
                            ((GridInTwoViewHolder) holder).commentCountTextView2.setText(rightFeaturedItem.getNumberOfComments() > 999 ? StringUtil.formatNumber(rightFeaturedItem.getNumberOfComments()) : String.valueOf(rightFeaturedItem.getNumberOfComments()));
                            // Edit the post, or open it in a webview
                            ((GridInTwoViewHolder) holder).gridItem2Panel.setOnClickListener(new SingleClickListener() {
                                @Override
                                protected void onSingleClick(View v) {
                                    if (isEditMode) {
                                        ((ProfileSettingsActivity) context).startAddEditFeaturedPostActivity(context,
                                                "edit", rightPosition, "instagram", rightFeaturedItem);
                                    } else {
                                        ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_profile),
                                                context.getString(R.string.ga_event_action_click_featured_post));

                                        Intent i = new Intent(context, WebViewActivity.class);
                                        i.putExtra("url", rightFeaturedItem.getPostUrl());
                                        ((BaseActivity) context).startAppActivity(i);
                                    }
                                }
                            });
                        } else {
                            // Hide second grid item
                            ((GridInTwoViewHolder) holder).gridItem2Panel.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // Hide second grid item
                        ((GridInTwoViewHolder) holder).gridItem2Panel.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 534:
                    // Blog rows show one post each, so the row position indexes the blog list
                    // directly, and the text shown is the post URL itself.
                    final FeaturedItem blogPost = user.getBlogFeaturedPostList().get(row.getPosition());
                    ((ListItemViewHolder) holder).postAwardTextView.setText(blogPost.getPostUrl());
                    ((ListItemViewHolder) holder).postAwardPanel.setOnClickListener(new SingleClickListener() {
                        @Override
                        protected void onSingleClick(View v) {
                            // row is final and captured, so the editor gets the index this holder
                            // was bound with.
                            if (isEditMode) {
                                ((ProfileSettingsActivity) context).startAddEditFeaturedPostActivity(context,
                                        "edit", row.getPosition(), "blog", blogPost);
                            } else {
                                ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_profile),
                                        context.getString(R.string.ga_event_action_click_featured_post));

                                Intent i = new Intent(context, WebViewActivity.class);
                                i.putExtra("url", blogPost.getPostUrl());
                                ((BaseActivity) context).startAppActivity(i);
                            }
                        }
                    });
                    break;
                // Awards also use ListItemViewHolder but under their own view type, so
                // RecyclerView never hands a 535 holder, with the award icon set below, to a 534
                // row.
                case 535:
                    final FeaturedItem award = user.getAwardList().get(row.getPosition());
                    ((ListItemViewHolder) holder).postAwardTextView.setText(award.getAwardTitle());
                    ((ListItemViewHolder) holder).brandImageView.setImageResource(R.mipmap.icon_awards);
                    ((ListItemViewHolder) holder).postAwardPanel.setOnClickListener(new SingleClickListener() {
                        @Override
                        protected void onSingleClick(View v) {
                            if (isEditMode) {
                                ((ProfileSettingsActivity) context).startAddEditFeaturedPostActivity(context,
                                        "edit", row.getPosition(), "pressMediaAward", award);
                            } else {
                                ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_profile),
                                        context.getString(R.string.ga_event_action_click_featured_post));

                                // Opens the award URL and passes the award title as
                                // "toolbarTitle".
                                Intent i = new Intent(context, WebViewActivity.class);
                                i.putExtra("url", award.getAwardUrl());
                                i.putExtra("toolbarTitle", award.getAwardTitle());
                                ((BaseActivity) context).startAppActivity(i);
                            }
                        }
                    });
                    break;
                // The add-new row reuses its typeTitle both as the button text and, on click, to
                // work out which kind of item to add.
                case 538:
                    ((AddNewViewHolder) holder).addNewTextView.setText(row.getTypeTitle());
                    ((AddNewViewHolder) holder).addNewTextView.setOnClickListener(new SingleClickListener() {
                        @Override
                        protected void onSingleClick(View v) {
                            // The title is compared case-insensitively with each localized
                            // add-description string; if none matches, the type passed on stays
                            // null.
                            String featuredPostType = null;
                            if (row.getTypeTitle().equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_featured_instagram_posts_add_desc"))) {
                                featuredPostType = "instagram";
                            } else if (row.getTypeTitle().equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_featured_blog_posts_add_desc"))) {
                                featuredPostType = "blog";
                            } else if (row.getTypeTitle().equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("profile_featured_press_media_awards_add_desc"))) {
                                featuredPostType = "pressMediaAward";
                            }

                            ((ProfileSettingsActivity) context).startAddEditFeaturedPostActivity(context, "add", -1, featuredPostType, null);
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts row descriptors, not posts; e.g. five posts shown two per row take three 533
        // rows.
        return userData.size();
    }

    /**
     * Looks up every header view once per inflated layout, so each bind only sets values.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView profileImageView;
        private TextView kashEarningTextView;
        private TextView profileNameTextView;
        private TextView interestsTextView;
        private TextView reachTextView;
        private TextView engagementTextView;
        private TextView kFluenceTextView;
        private TextView descriptionTextView;

        private TextView profileRatingReachTextView;
        private TextView profileRatingEngagementTextView;
        private TextView profileRatingKfluenceTextView;

        HeaderViewHolder(final View view) {
            super(view);

            this.profileImageView = view.findViewById(R.id.imageView_profile_image);
            this.kashEarningTextView = view.findViewById(R.id.textView_kash_earning);
            this.profileNameTextView = view.findViewById(R.id.textView_profile_name);
            this.interestsTextView = view.findViewById(R.id.textView_interest);
            this.reachTextView = view.findViewById(R.id.textView_reach);
            this.engagementTextView = view.findViewById(R.id.textView_engagement_rate);
            this.kFluenceTextView = view.findViewById(R.id.textView_kfluence);
            this.descriptionTextView = view.findViewById(R.id.textView_description);
            this.profileRatingReachTextView = view.findViewById(R.id.textView_profile_rating_reach);
            this.profileRatingEngagementTextView = view.findViewById(R.id.textView_profile_rating_engagement);
            this.profileRatingKfluenceTextView = view.findViewById(R.id.textView_profile_rating_kfluence);
        }
    }

    public static class SectionTitleViewHolder extends RecyclerView.ViewHolder {
        private TextView sectionTitleTextView;

        SectionTitleViewHolder(final View view) {
            super(view);

            sectionTitleTextView = view.findViewById(R.id.textView_section_title);
        }
    }

    /**
     * Suffix 1 fields belong to the left cell and suffix 2 fields to the right cell of a two-post
     * row.
     */
    public static class GridInTwoViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout gridItem1Panel;
        private LinearLayout gridItem2Panel;
        private ImageView thumbnailImageView1;
        private ImageView thumbnailImageView2;
        private ImageView brandImageView1;
        private ImageView brandImageView2;
        private TextView likeCountTextView1;
        private TextView likeCountTextView2;
        private TextView commentCountTextView1;
        private TextView commentCountTextView2;

        GridInTwoViewHolder(final View view) {
            super(view);

            gridItem1Panel = view.findViewById(R.id.panel_grid_item_1);
            gridItem2Panel = view.findViewById(R.id.panel_grid_item_2);
            thumbnailImageView1 = view.findViewById(R.id.imageView_sponsorship_thumbnail);
            thumbnailImageView2 = view.findViewById(R.id.imageView_sponsorship_thumbnail_2);
            brandImageView1 = view.findViewById(R.id.imageView_brand);
            brandImageView2 = view.findViewById(R.id.imageView_brand_2);
            likeCountTextView1 = view.findViewById(R.id.textView_like_count);
            likeCountTextView2 = view.findViewById(R.id.textView_like_count_2);
            commentCountTextView1 = view.findViewById(R.id.textView_comment_count);
            commentCountTextView2 = view.findViewById(R.id.textView_comment_count_2);
        }
    }

    /**
     * Has no fields, and onBindViewHolder has no 536 case, so this footer shows its layout exactly
     * as inflated.
     */
    public static class OthersViewHolder extends RecyclerView.ViewHolder {
        OthersViewHolder(final View view) {
            super(view);
        }
    }

    /**
     * Sets its two texts once, when the holder is created, because onBindViewHolder has no 539
     * case; the strings come from SingletonUtil by key.
     */
    public static class EmptyStateViewHolder extends RecyclerView.ViewHolder {
        EmptyStateViewHolder(final View view) {
            super(view);

            ((TextView) view.findViewById(R.id.textView_profile_featured_posts)).setText(SingletonUtil.getInstance().getStringValue("profile_featured_posts"));
            ((TextView) view.findViewById(R.id.textView_profile_posts_empty)).setText(SingletonUtil.getInstance().getStringValue("profile_featured_posts_empty"));
        }
    }

    /**
     * Holds the single text view that is both the label and the click target of an add-new row.
     */
    public static class AddNewViewHolder extends RecyclerView.ViewHolder {
        private TextView addNewTextView;

        AddNewViewHolder(final View view) {
            super(view);

            this.addNewTextView = view.findViewById(R.id.textView_add_new);
        }
    }

    /**
     * Shared by blog rows (534) and award rows (535), which use the same layout.
     */
    public static class ListItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView brandImageView;
        private TextView postAwardTextView;
        private LinearLayout postAwardPanel;

        ListItemViewHolder(final View view) {
            super(view);

            this.brandImageView = view.findViewById(R.id.imageView_brand);
            this.postAwardTextView = view.findViewById(R.id.textView_post_award);
            this.postAwardPanel = view.findViewById(R.id.panel_post_award);
        }
    }
}
