/*
 * Fills an expandable list whose groups are SocialMedia entries and whose children are each
 * entry's SocialMediaPage items, calling back into LinkSocialMediaFragment for account changes and
 * link values. Groups 0 and 1 show page names with follower counts. They also show placeholder
 * rows, marked by a follower count of -1 and a localized page name, for "no eligible accounts" and
 * "change account". Groups from 2 upward show one editable link field whose text is read from and
 * written back to the fragment. Each page's selected flag is painted as its row background, and
 * deselectAllOtherSocialMediaPage clears those flags for a group.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.komaci.R;
import com.braravia.komaci.fragment_sign_up.LinkSocialMediaFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.SocialMedia;
import com.braravia.komaci.model.SocialMediaPage;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;

import java.util.List;

public class SocialMediaExpandableListViewAdapter extends BaseExpandableListAdapter {

    private Context context;
    private LinkSocialMediaFragment fragment;
    /**
     * Held by reference from the constructor. getGroupCount and getChildrenCount use it and each
     * page list without null checks, so neither may be null.
     */
    private List<SocialMedia> expandableListDetails;

    public SocialMediaExpandableListViewAdapter(LinkSocialMediaFragment fragment, Context context, List<SocialMedia> expandableListDetails) {
        this.context = context;
        this.fragment = fragment;
        this.expandableListDetails = expandableListDetails;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        return this.expandableListDetails.get(listPosition).getSocialMediaPageList().get(expandedListPosition);
    }

    /**
     * Sets selected to false on every page of the group, leaving none selected until a page's flag
     * is set again; rows repaint only when the list is redrawn. An index outside the list throws
     * before the null check is reached.
     */
    public void deselectAllOtherSocialMediaPage(int groupPosition){
        if(this.expandableListDetails.get(groupPosition) != null){
            SocialMedia socialMedia = this.expandableListDetails.get(groupPosition);
            if(socialMedia.getSocialMediaPageList() != null){
                List<SocialMediaPage> pageList = socialMedia.getSocialMediaPageList();
                for(SocialMediaPage page : pageList){
                    page.setSelected(false);
                }
            }
        }
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // Child ids are positions within a group, so ids repeat across groups; hasStableIds
        // returns false to match.
        return expandedListPosition;
    }

    @Override
    public View getChildView(final int listPosition, int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // The row's holder is stored as the tag below, so a recycled view is rebound without
        // repeating the lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            view = layoutInflater.inflate(R.layout.content_expandable_list_view_social_media_child, null);

            viewHolder.socialMediaPageFollowersPanel = (LinearLayout) view.findViewById(R.id.panel_social_media_page_followers);
            viewHolder.socialMediaPageTextView = (TextView) view.findViewById(R.id.textView_social_media_page);
            viewHolder.socialMediaPageFollowerTextView = (TextView) view.findViewById(R.id.textView_social_media_page_follower);
            viewHolder.noEligibleAccountsPanel = (LinearLayout) view.findViewById(R.id.panel_no_eligible_accounts);
            viewHolder.changeAccountsPanel = (LinearLayout) view.findViewById(R.id.panel_change_account);
            viewHolder.changeAccountTextView = (TextView) view.findViewById(R.id.textview_change_account);
            viewHolder.blogWebsiteLinkFieldPanel = (LinearLayout) view.findViewById(R.id.panel_field_blog_website_link);
            viewHolder.blogWebsiteLinkEditText = (EditText) view.findViewById(R.id.editText_blog_website_link);

            viewHolder.followersLabelTextView = (TextView) view.findViewById(R.id.textView_onboarding_account_creation_link_social_media_followers);
            viewHolder.followersCountPanel = (LinearLayout) view.findViewById(R.id.panel_followers_count);
            viewHolder.updateTextView = (TextView) view.findViewById(R.id.textView_update);
            viewHolder.noEligibleAccountsTextView = (TextView) view.findViewById(R.id.textView_link_social_media_no_eligible_accounts);
            viewHolder.blogWebsiteLinkTextView = (TextView) view.findViewById(R.id.textView_field_blog_website_link);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final SocialMediaPage socialMediaPage = (SocialMediaPage) getChild(listPosition, expandedListPosition);
        if (socialMediaPage != null) {

            // Labels are looked up by key from SingletonUtil on every bind instead of being kept
            // in the holder.
            viewHolder.followersLabelTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_link_social_media_followers"));
            viewHolder.noEligibleAccountsTextView.setText(SingletonUtil.getInstance().getStringValue("link_social_media_no_eligible_accounts"));
            // The caption reads as a YouTube channel link for the YouTube group and as a blog or
            // website link for every other group.
            viewHolder.blogWebsiteLinkTextView.setText(listPosition == LinkSocialMediaFragment.SOCIAL_MEDIA_YOUTUBE ? SingletonUtil.getInstance().getStringValue("field_youtube_channel_link") : SingletonUtil.getInstance().getStringValue("field_blog_website_link"));
            // This is a default for the change-account text; the change-account branch below
            // replaces it for the Instagram and Facebook groups.
            viewHolder.changeAccountTextView.setText(SingletonUtil.getInstance().getStringValue("field_blog_website_link"));

            // Groups 0 and 1 list account pages; every higher group shows the link field in the
            // else branch.
            if (listPosition < 2) {
                User user = CacheManagerUtil.getInstance().getLoggedInUserData(this.context);
                // The outdated layout needs all four conditions: the Instagram group, a cached
                // logged-in user, that user flagged for an upgrade, and this page marked outdated.
                // A null user falls through to the normal layout.
                if (listPosition == LinkSocialMediaFragment.SOCIAL_MEDIA_INSTAGRAM && user != null && user.isRequiredUpgradeToInstaProAcc() && socialMediaPage.isOutdated()) {
                    viewHolder.socialMediaPageTextView.setText(String.format("%s (%s)",
                            socialMediaPage.getPageName(),
                            SingletonUtil.getInstance().getStringValue("label_outdated")));
                    viewHolder.followersCountPanel.setVisibility(View.GONE);
                    viewHolder.updateTextView.setVisibility(View.VISIBLE);
                    viewHolder.updateTextView.setText(SingletonUtil.getInstance().getStringValue("label_update_now"));
                    viewHolder.updateTextView.setOnClickListener(new SingleClickListener() {
                        @Override
                        protected void onSingleClick(View v) {
                            // Sets the fragment's updateButtonClicked flag before the account
                            // change. The change-account panel further down calls the same method
                            // without setting it.
                            fragment.updateButtonClicked = true;
                            fragment.changeSocialMediaAccount(listPosition);
                        }
                    });
                } else {
                    viewHolder.socialMediaPageTextView.setText(socialMediaPage.getPageName());
                    viewHolder.followersCountPanel.setVisibility(View.VISIBLE);
                    viewHolder.updateTextView.setVisibility(View.GONE);
                    // Counts above 999 go through StringUtil.formatNumber. A count of 999 is shown
                    // as the plain text "999", while 1000 is formatted.
                    viewHolder.socialMediaPageFollowerTextView.setText(socialMediaPage.getFollowers() > 999 ? StringUtil.formatNumber(socialMediaPage.getFollowers()) : String.valueOf(socialMediaPage.getFollowers()));
                }
                // A placeholder row has -1 followers and a page name equal, ignoring case, to the
                // localized text it stands for. Only the no-eligible-accounts placeholder shows
                // this panel.
                viewHolder.noEligibleAccountsPanel.setVisibility(socialMediaPage.getFollowers() == -1 && socialMediaPage.getPageName().equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("link_social_media_no_eligible_accounts")) ? View.VISIBLE : View.GONE);
                if (socialMediaPage.getFollowers() == -1 &&
                        socialMediaPage.getPageName().equalsIgnoreCase(SingletonUtil.getInstance().getStringValue("link_social_media_change_account"))) {
                    viewHolder.changeAccountsPanel.setVisibility(View.VISIBLE);
                    // A new listener per bind captures this group's position, so a recycled row
                    // never starts the change for its earlier group.
                    viewHolder.changeAccountsPanel.setOnClickListener(new SingleClickListener() {
                        @Override
                        protected void onSingleClick(View v) {
                            fragment.changeSocialMediaAccount(listPosition);
                        }
                    });
                    // Groups other than Instagram and Facebook keep the default text set above.
                    if (listPosition == LinkSocialMediaFragment.SOCIAL_MEDIA_INSTAGRAM) {
                        viewHolder.changeAccountTextView.setText(SingletonUtil.getInstance().getStringValue("link_social_media_switch_instagram_account"));
                    } else if (listPosition == LinkSocialMediaFragment.SOCIAL_MEDIA_FACEBOOK) {
                        viewHolder.changeAccountTextView.setText(SingletonUtil.getInstance().getStringValue("link_social_media_change_account"));
                    }
                } else {
                    viewHolder.changeAccountsPanel.setVisibility(View.GONE);
                    // The listener is dropped along with the panel, so a recycled row keeps no
                    // handler from an earlier group.
                    viewHolder.changeAccountsPanel.setOnClickListener(null);
                }
                // Every row with -1 followers, placeholder or not, hides the followers panel.
                viewHolder.socialMediaPageFollowersPanel.setVisibility(socialMediaPage.getFollowers() == -1 ? View.GONE : View.VISIBLE);
                viewHolder.blogWebsiteLinkFieldPanel.setVisibility(View.GONE);
            } else {
                // The link field replaces all account panels for these groups.
                viewHolder.socialMediaPageFollowersPanel.setVisibility(View.GONE);
                viewHolder.noEligibleAccountsPanel.setVisibility(View.GONE);
                viewHolder.changeAccountsPanel.setVisibility(View.GONE);
                viewHolder.blogWebsiteLinkFieldPanel.setVisibility(View.VISIBLE);
                // Group 2 edits the fragment's YouTube URL and the others edit the blog/website
                // URL. Each edit is written straight back to the fragment. The watcher a recycled
                // row got for its earlier group is removed before the text is set.
                viewHolder.blogWebsiteLinkEditText.removeTextChangedListener(viewHolder.blogWebsiteLinkTextWatcher);
                // The text is set while no watcher is attached, so this programmatic change is not
                // written back to the fragment.
                viewHolder.blogWebsiteLinkEditText.setText(listPosition == LinkSocialMediaFragment.SOCIAL_MEDIA_YOUTUBE ? fragment.getYoutubeChannelUrl() : fragment.getBlogWebsiteUrl());
                // The watcher captures listPosition, so edits go to the YouTube value or the
                // blog/website value of the group this row is now bound to.
                viewHolder.blogWebsiteLinkTextWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (listPosition == LinkSocialMediaFragment.SOCIAL_MEDIA_YOUTUBE) {
                            fragment.setYoutubeChannelUrl(s.toString());
                        } else {
                            fragment.setBlogWebsiteUrl(s.toString());
                        }
                    }
                };
                // Attached only after setText, so it reports user edits and any later text
                // changes.
                viewHolder.blogWebsiteLinkEditText.addTextChangedListener(viewHolder.blogWebsiteLinkTextWatcher);
            }


            // Both branches set a colour, so a recycled row never keeps the highlight of the page
            // it showed before.
            if (socialMediaPage.isSelected()) {
                view.setBackgroundColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_white));
            }
        }

        return view;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        return this.expandableListDetails.get(listPosition).getSocialMediaPageList().size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return this.expandableListDetails.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.expandableListDetails.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group headers use no holder; the three views are looked up on each bind.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                convertView = layoutInflater.inflate(R.layout.content_expandable_list_view_social_media_header, null);
            }
        }

        ImageView socialMediaIconImageView = (ImageView) convertView.findViewById(R.id.imageView_social_media_icon);
        TextView socialMediaTextView = (TextView) convertView.findViewById(R.id.textView_social_media);
        ImageView dropDownImageView = (ImageView) convertView.findViewById(R.id.imageView_drop_down);

        SocialMedia socialMedia = (SocialMedia) getGroup(listPosition);
        if (socialMedia != null) {
            socialMediaIconImageView.setImageResource(socialMedia.getSocialMediaIconResourceId());
            socialMediaTextView.setText(socialMedia.getSocialMedia());
            // An up arrow marks an expanded group and a drop-down arrow a collapsed one.
            dropDownImageView.setImageResource(isExpanded ? R.mipmap.icon_uparrow_black : R.mipmap.icon_dropdown_black);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        // Every child is selectable, so child clicks reach the list's child-click handling.
        return true;
    }

    private static class ViewHolder {
        private LinearLayout socialMediaPageFollowersPanel;
        private TextView socialMediaPageTextView;
        private TextView socialMediaPageFollowerTextView;
        private TextView changeAccountTextView;
        private LinearLayout changeAccountsPanel;
        private LinearLayout blogWebsiteLinkFieldPanel;
        private EditText blogWebsiteLinkEditText;
        /**
         * The watcher currently attached to blogWebsiteLinkEditText, kept so the next bind can
         * remove it before attaching its own.
         */
        private TextWatcher blogWebsiteLinkTextWatcher;

        private TextView followersLabelTextView;
        private LinearLayout followersCountPanel;
        private TextView updateTextView;
        private LinearLayout noEligibleAccountsPanel;
        private TextView noEligibleAccountsTextView;
        private TextView blogWebsiteLinkTextView;
    }
}
