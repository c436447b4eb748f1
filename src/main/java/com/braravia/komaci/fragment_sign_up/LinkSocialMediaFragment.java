package com.braravia.komaci.fragment_sign_up;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.WebViewActivity;
import com.braravia.komaci.adapter.SocialMediaExpandableListViewAdapter;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.SocialMedia;
import com.braravia.komaci.model.SocialMediaLinked;
import com.braravia.komaci.model.SocialMediaPage;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.FragmentUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state is kept in plain fields that newInstance fills, not in the arguments Bundle,
 * which is always left empty, so onCreateView works only on an object built through newInstance.
 */
public class LinkSocialMediaFragment extends BaseFragment {

    /**
     * Indexes of the groups in expandableListDetail as built by getData; the order there must
     * match these values, because clicks, Graph callbacks and restores address groups by these
     * numbers. Index 3 (blog) exists only in manage mode for users whose cached data reports
     * linked media.
     */
    public static final int SOCIAL_MEDIA_INSTAGRAM = 0;
    public static final int SOCIAL_MEDIA_FACEBOOK = 1;
    public static final int SOCIAL_MEDIA_YOUTUBE = 2;
    private static final int SOCIAL_MEDIA_BLOG_WEBSITE = 3;

    /**
     * Public flag read when finishing or restarting the Instagram link. When true,
     * completeInstagramAccountLinking skips the change-account row, and changeSocialMediaAccount
     * trims the Instagram list instead of clearing it if the user is still flagged by
     * isRequiredUpgradeToInstaProAcc. Nothing in this class sets it.
     */
    public boolean updateButtonClicked = false;

    /**
     * Set only by newInstance; onCreateView treats a null value as a fragment that was not built
     * that way and sends the app back to the splash screen.
     */
    private Context context;
    private User user;

    private CallbackManager callbackManager;
    /**
     * Token from the Instagram-permission login in linkInstagramViaFacebook; its string goes with
     * the Instagram account id in both the link and the update requests. facebookAccessToken is a
     * separate token, used for the Facebook page id.
     */
    private AccessToken instagramFacebookAccessToken;
    private AccessToken facebookAccessToken;
    /**
     * Graph user id whose /accounts edge populateFacebookPageDetails lists; it is supplied by
     * newInstance or read from the /me response after onFacebookLogin.
     */
    private String facebookUserId;

    /**
     * Link state being edited. In manage mode it is loaded from the cached user; otherwise it is
     * created on the first child click. A null network entry means that network is not linked.
     */
    private SocialMediaLinked socialMediaLinked;

    /**
     * URLs typed for YouTube and the blog, kept outside the list model. They are set through the
     * public setters, and a non-empty one enables the button only once some group is registered.
     */
    private String youtubeChannelUrl, blogWebsiteUrl;

    /**
     * Both false is the sign-up path, where the Facebook token and user id are already known and
     * pages load at once. isFromLogin alone is the login path, and isToLinkSocialMedia alone is
     * the manage screen.
     */
    private boolean isFromLogin = false;
    private boolean isToLinkSocialMedia = false;

    /**
     * Set once accounts for that network were loaded or restored; while true, a tap on that empty
     * group header does not start another login.
     */
    private boolean isFacebookLinked = false, isInstagramLinked = false;

    ExpandableListView expandableListView;
    SocialMediaExpandableListViewAdapter expandableListAdapter;
    /**
     * Shared model of the list, one SocialMedia per group in constant order. Graph callbacks,
     * click listeners and changeSocialMediaAccount all change it in place and then call
     * notifyDataSetChanged, so the adapter must be holding this same list.
     */
    List<SocialMedia> expandableListDetail;

    //views
    private LinearLayout toolbar;
    /**
     * Link button container: proceedToLinkAccount either enables it through FormUtil with the
     * submit listener or disables it.
     */
    private LinearLayout linkAccountImageView;

    /**
     * Empty constructor; every field keeps its default until newInstance copies values in.
     */
    public LinkSocialMediaFragment(){

    }

    /**
     * Called on an existing instance but returns a separate new fragment. The arguments are copied
     * into that fragment's fields, not into the Bundle. isToLinkSocialMedia stays false, so this
     * form selects sign-up or login mode only.
     */
    public LinkSocialMediaFragment newInstance(Context context, AccessToken accessToken, String facebookUserId, boolean isFromLogin){
        // Instantiate a new Fragment
        Bundle args = new Bundle();
        LinkSocialMediaFragment fragment = new LinkSocialMediaFragment();
        fragment.context = context;
        fragment.facebookAccessToken = accessToken;
        fragment.facebookUserId = facebookUserId;
        fragment.isFromLogin = isFromLogin;
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as the four-argument form, but it also sets isToLinkSocialMedia. With isFromLogin
     * false, that selects the manage-accounts mode, which restores links from the cached user.
     */
    public LinkSocialMediaFragment newInstance(Context context, AccessToken accessToken, String facebookUserId, boolean isFromLogin, boolean isToLinkSocialMedia){
        // Instantiate a new Fragment
        Bundle args = new Bundle();
        LinkSocialMediaFragment fragment = new LinkSocialMediaFragment();
        fragment.context = context;
        fragment.facebookAccessToken = accessToken;
        fragment.facebookUserId = facebookUserId;
        fragment.isFromLogin = isFromLogin;
        fragment.isToLinkSocialMedia = isToLinkSocialMedia;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is always inflated and returned, but it is filled only when context is set.
        View v = inflater.inflate(R.layout.fragment_sign_up_link_social_media, container, false);
        // context is only set by newInstance. A fragment built by the platform through the
        // no-argument constructor has none, so the app restarts at the splash screen instead of
        // filling the view.
        if(context == null){
            ((BaseActivity)getContext()).startSplashScreenActivity(getContext());
        } else {
            // Restores the shared settings variable from the cached settings when it is missing.
            // Click and Graph callbacks later call getMinFollowerCount on it, so it has to be
            // present before any of them run.
            if(SingletonUtil.getInstance().getVariable() == null){
                if(CacheManagerUtil.getInstance().getSettingsOptions(context) != null)
                    SingletonUtil.getInstance().setVariable(CacheManagerUtil.getInstance().getSettingsOptions(context).getVariable());

            }
            // Cached logged-in user; it is read only for isRequiredUpgradeToInstaProAcc, and every
            // use checks it for null.
            user = CacheManagerUtil.getInstance().getLoggedInUserData(context);

            toolbar = v.findViewById(R.id.toolbar);
            // The toolbar is shown only on the manage screen, that is, when isToLinkSocialMedia is
            // true and isFromLogin is false.
            toolbar.setVisibility(isFromLogin || !isToLinkSocialMedia ? View.GONE : View.VISIBLE);
            setupToolbar();

            LinearLayout rootView = v.findViewById(R.id.panel_parent);
            ((BaseActivity)context).setupUI(rootView);

            TextView titleTextView = v.findViewById(R.id.textView_title);
            titleTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_link_social_media"));


            // get the listview
            expandableListView = v.findViewById(R.id.expandableListView_social_media);
            // getData has to run after the mode flags are set, because they decide whether the
            // blog group is added.
            expandableListDetail = getData(context);
            expandableListAdapter = new SocialMediaExpandableListViewAdapter(LinkSocialMediaFragment.this, context, expandableListDetail);
            expandableListView.setAdapter(expandableListAdapter);
            expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                @Override
                public void onGroupExpand(int groupPosition) {

                }
            });

            expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

                @Override
                public void onGroupCollapse(int groupPosition) {
                    ((BaseActivity)LinkSocialMediaFragment.this.context).hideKeyboard();
                }
            });

            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                    // An empty group has nothing to expand, so a tap on it starts the matching
                    // login instead. Facebook does so only in login or manage mode and only while
                    // not linked, and Instagram whenever it is not linked. Returning true consumes
                    // the click. A group with children returns false and expands or collapses as
                    // usual.
                    if(expandableListDetail.get(groupPosition).getSocialMediaPageList().size() == 0) {
                        if (groupPosition == SOCIAL_MEDIA_FACEBOOK) {
                            if ((isFromLogin || isToLinkSocialMedia) && !isFacebookLinked)
                                onFacebookLogin();
                        } else if (groupPosition == SOCIAL_MEDIA_INSTAGRAM) {
                            if (!isInstagramLinked)
                                linkInstagramViaFacebook();
                        }

                        return true;
                    }

                    return false;
                }
            });

            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    SocialMedia socialMedia = expandableListDetail.get(groupPosition);
                    // Rows of a registered, already linked group do nothing when clicked.
                    if(socialMedia.isRegistered()){

                    } else {
                        SocialMediaPage socialMediaPage = socialMedia.getSocialMediaPageList().get(childPosition);
                        // Only pages at or above the minimum follower count can toggle. Tapping a
                        // selected page clears its own and its group's selection and drops that
                        // network from socialMediaLinked. Tapping an unselected page asks the
                        // adapter to deselect the group's other pages, then selects this page and
                        // its group and records it as the pending link.
                        if(socialMediaPage.getFollowers() >= SingletonUtil.getInstance().getVariable().getMinFollowerCount()) {
                            if (socialMediaPage.isSelected()) {
                                socialMedia.setSelected(false);
                                socialMediaPage.setSelected(false);
                                if (socialMediaLinked == null)
                                    socialMediaLinked = new SocialMediaLinked();
                                if (groupPosition == SOCIAL_MEDIA_FACEBOOK) {
                                    socialMediaLinked.setFacebook(null);
                                } else if (groupPosition == SOCIAL_MEDIA_INSTAGRAM) {
                                    socialMediaLinked.setInstagram(null);
                                }

                                proceedToLinkAccount();
                            } else {
                                // Placeholder rows from getNoEligibleSocialMediaPageObject and
                                // getChangeSocialMediaPageObject carry -1 followers, so this check
                                // keeps them from ever being selected.
                                if (expandableListDetail.get(groupPosition).getSocialMediaPageList().get(childPosition).getFollowers() != -1) {
                                    expandableListAdapter.deselectAllOtherSocialMediaPage(groupPosition);
                                    socialMedia.setSelected(true);
                                    socialMediaPage.setSelected(true);
                                    if (socialMediaLinked == null)
                                        socialMediaLinked = new SocialMediaLinked();
                                    if (groupPosition == SOCIAL_MEDIA_FACEBOOK) {
                                        socialMediaLinked.setFacebook(socialMediaPage);
                                    } else if (groupPosition == SOCIAL_MEDIA_INSTAGRAM) {
                                        socialMediaLinked.setInstagram(socialMediaPage);
                                    }
                                }
                            }
                        }

                        // Puts the page and the group back into the shared list (they are the same
                        // objects read above), refreshes the adapter and re-evaluates the link
                        // button for the new selection.
                        socialMedia.getSocialMediaPageList().set(childPosition, socialMediaPage);
                        expandableListDetail.set(groupPosition, socialMedia);
                        expandableListAdapter.notifyDataSetChanged();

                        proceedToLinkAccount();
                    }
                    
                    return false;
                }
            });

            TextView textView = v.findViewById(R.id.textView_minimum_follower_required);
            textView.setText(SingletonUtil.getInstance().getStringValue("min_follower_desc"));

            TextView textView_know_more = v.findViewById(R.id.textView_know_more);
            String knowMore = SingletonUtil.getInstance().getStringValue("label_know_more");
            // The two strings are joined by one space, and the blue span runs from that space to
            // the end. Example: "abc" and "more" give "abc more", of length 8, so the span runs
            // from 8 - 1 - 4 = 3 (the space) to 8.
            textView_know_more.setText(String.format("%s %s", SingletonUtil.getInstance().getStringValue("insta_influencer_need_business_account"), knowMore), TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable)textView_know_more.getText();

            spannable.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.com_facebook_blue)),
                    spannable.length() - 1 - knowMore.length(),
                    spannable.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            textView_know_more.setOnClickListener(new SingleClickListener() {

                @Override
                protected void onSingleClick(View v) {
                    // Opens the FAQ link for the selected country in WebViewActivity, titled with
                    // the same "know more" label.
                    Country country = CacheManagerUtil.getCountrySelected(context);

                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", country.getUrls().getFaqInstBiz());
                    intent.putExtra("toolbarTitle", SingletonUtil.getInstance().getStringValue("label_know_more"));
                    ((BaseActivity)context).startAppActivity(intent);

                }
            });

            // Disabled or enabled right away in every mode by the proceedToLinkAccount calls that
            // follow, or later after the pages load.
            linkAccountImageView = v.findViewById(R.id.imageView_link_account);
            TextView button_link_account = v.findViewById(R.id.button_link_account);
            button_link_account.setText(SingletonUtil.getInstance().getStringValue("label_link_account"));

            // Mode dispatch. Sign-up (both flags false) lists the Facebook pages at once with the
            // token given to newInstance. Manage mode restores the already linked accounts from
            // the cached user. Login mode waits for the user to tap a group header.
            if(!isFromLogin && !isToLinkSocialMedia){
                populateFacebookPageDetails();
            } else {
                if(!isFromLogin && isToLinkSocialMedia){
                   // Each linked network becomes a registered, selected group. Facebook and
                   // Instagram get a new one-item list holding the stored page, so the group has a
                   // row to expand. YouTube and blog keep their placeholder row and copy the
                   // stored URL into the field that canProceedToLinkAccount reads.
                   socialMediaLinked = CacheManagerUtil.getInstance().getLoggedInUserData(context).getSocialMediaLinked();
                   if(socialMediaLinked.getFacebook() != null) {
                       isFacebookLinked = true;
                       socialMediaLinked.getFacebook().setSelected(true);
                       expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).setSelected(true);
                       expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).setRegistered(true);
                       expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).setSocialMediaPageList(new ArrayList<SocialMediaPage>());
                       expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).getSocialMediaPageList().add(socialMediaLinked.getFacebook());
                       expandableListAdapter.notifyDataSetChanged();
                       expandableListView.expandGroup(SOCIAL_MEDIA_FACEBOOK);
                   }


                    if(socialMediaLinked.getInstagram() != null) {
                        isInstagramLinked = true;
                        socialMediaLinked.getInstagram().setSelected(true);
                        // A restored Instagram account is marked outdated when the user is flagged
                        // by isRequiredUpgradeToInstaProAcc.
                        if (user != null && user.isRequiredUpgradeToInstaProAcc())
                            socialMediaLinked.getInstagram().setOutdated(true);
                        expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).setSelected(true);
                        expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).setRegistered(true);
                        expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).setSocialMediaPageList(new ArrayList<SocialMediaPage>());
                        expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).getSocialMediaPageList().add(socialMediaLinked.getInstagram());
                        expandableListAdapter.notifyDataSetChanged();
                        expandableListView.expandGroup(SOCIAL_MEDIA_INSTAGRAM);
                    }

                    if(socialMediaLinked.getYoutube() != null) {
                        socialMediaLinked.getYoutube().setSelected(true);
                        expandableListDetail.get(SOCIAL_MEDIA_YOUTUBE).setSelected(true);
                        expandableListDetail.get(SOCIAL_MEDIA_YOUTUBE).setRegistered(true);
                        youtubeChannelUrl = socialMediaLinked.getYoutube().getUrl();
                        expandableListAdapter.notifyDataSetChanged();
                        expandableListView.expandGroup(SOCIAL_MEDIA_YOUTUBE);
                    }

                    if(socialMediaLinked.getBlog() != null) {
                        socialMediaLinked.getBlog().setSelected(true);
                        expandableListDetail.get(SOCIAL_MEDIA_BLOG_WEBSITE).setSelected(true);
                        expandableListDetail.get(SOCIAL_MEDIA_BLOG_WEBSITE).setRegistered(true);
                        blogWebsiteUrl = socialMediaLinked.getBlog().getUrl();
                        expandableListAdapter.notifyDataSetChanged();
                        expandableListView.expandGroup(SOCIAL_MEDIA_BLOG_WEBSITE);
                    }

                    // Restored groups are registered, and canProceedToLinkAccount counts that, so
                    // the button can already be enabled here if a restored URL is non-empty.
                    proceedToLinkAccount();
                }
            }
        }
        return v;
    }

    private void setupToolbar(){
        // Back navigation hides the keyboard, clears the shared interests-selected flag and
        // removes this fragment with a slide animation.
        ToolbarUtil.setupToolbar(
                toolbar,
                SingletonUtil.getInstance().getStringValue("profile_setting_manage_social_media_accounts"),
                R.mipmap.icon_backbutton,
                new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        ((BaseActivity)context).hideKeyboard();
                        SingletonUtil.getInstance().setInterestsSelected(false);
                        FragmentUtil.removeFragment(
                                context,
                                LinkSocialMediaFragment.this,
                                R.anim.left_to_right,
                                R.anim.right_to_left);
                    }
                });
    }

    /**
     * Starts a fresh Facebook login to list the user's pages. Each call creates a new
     * CallbackManager and stores it in the field, so onActivityResult can give it the login
     * result. Logging out first makes the SDK ask again instead of reusing the earlier session.
     * The callback is registered after the login starts, which is enough because the result only
     * arrives later through onActivityResult.
     */
    public void onFacebookLogin(){
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(LinkSocialMediaFragment.this, Arrays.asList("email", "public_profile", "pages_show_list"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                Log.i("### FB Login", loginResult.getAccessToken().getUserId());
                // Declining any of the three permissions restarts the whole login, so the user is
                // asked again until all are granted, the login is cancelled, or it fails.
                if (loginResult.getRecentlyDeniedPermissions().size() == 0) {

                    // Uses the new token to read the user's id from /me, then stores the id and
                    // token and loads that user's pages with them.
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    Log.i("### FB Login", object.toString());
                                    try {
                                        facebookAccessToken = loginResult.getAccessToken();
                                        facebookUserId = object.getString("id");
                                        populateFacebookPageDetails();
                                    } catch(JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Only the id from these fields is used, to build the /accounts path.
                    parameters.putString("fields", "id,name,link,email,first_name,last_name,gender,locale,timezone,updated_time,verified");
                    request.setParameters(parameters);
                    request.executeAsync();

                } else {
                    onFacebookLogin();
                }
            }

            @Override
            public void onError(FacebookException error) {
                // An authorization error while a token exists logs out and starts the same login
                // again; its result comes back through the callbackManager field. Cancelling does
                // nothing here, because this flow shows no progress dialog before the login.
                if(error instanceof FacebookAuthorizationException){
                    if (AccessToken.getCurrentAccessToken() != null){
                        LoginManager.getInstance().logOut();
                        LoginManager.getInstance().logInWithReadPermissions(LinkSocialMediaFragment.this, Arrays.asList("email", "public_profile", "pages_show_list"));
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Lists the pages of facebookUserId through the Graph /accounts edge, then fetches fan_count,
     * name and is_published for every page with one asynchronous request each. Published pages
     * with at least the minimum follower count become selectable rows of the Facebook group. After
     * the last page reply, the group gets a placeholder if nothing qualified and always ends with
     * a change-account row. The progress dialog is shown only in login and manage modes, and the
     * exit paths below dismiss it.
     */
    private void populateFacebookPageDetails(){
        if(isFromLogin || isToLinkSocialMedia)
            ((BaseActivity)context).showProgressDialog(context);
        GraphRequest.newGraphPathRequest(
                facebookAccessToken,
                "/" + facebookUserId + "/accounts",
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                        // A failed request has no raw response to log or read.
                        if(response.getRawResponse() == null) {
                            ((BaseActivity)context).dismissProgressDialog();
                            return;
                        }
                        Log.i("### Graph Response ", response.getRawResponse());
                        try {
                            // One-element arrays let the anonymous callbacks update the counts.
                            // totalResponses decides when the last page reply has arrived.
                            final int[] totalPublishedPages = {0};
                            final int[] totalResponses = {0};
                            // An empty data array goes to the else branch, which finishes at once
                            // without making any page requests.
                            JSONArray facebookPageArray = new JSONObject(response.getRawResponse()).getJSONArray("data");
                            if(facebookPageArray != null && facebookPageArray.length() > 0) {
                                for(int i = 0; i < facebookPageArray.length(); i++) {
                                    JSONObject facebookPageJSONObject = (JSONObject) facebookPageArray.get(i);

                                    // The page lookup uses the SDK's current access token, not
                                    // facebookAccessToken.
                                    new GraphRequest(
                                            AccessToken.getCurrentAccessToken(),
                                            "/" + facebookPageJSONObject.get("id") + "?fields=fan_count,name,is_published",
                                            null,
                                            HttpMethod.GET,
                                            new GraphRequest.Callback() {
                                                public void onCompleted(GraphResponse response) {
                                                    try{
                                                        // Each reply updates the shared list on its own, so
                                                        // rows appear in the order the replies arrive, not
                                                        // in page order.
                                                        JSONObject fbPageDetails = new JSONObject(response.getRawResponse());
                                                        boolean isPublished = fbPageDetails.getBoolean("is_published");
                                                        totalPublishedPages[0] += isPublished ? 1 : 0;
                                                        int followers = Integer.parseInt(fbPageDetails.getString("fan_count"));
                                                        // Example with a minimum of 100: a published page
                                                        // with fan_count "250" is added, while an
                                                        // unpublished page with 5000 is not.
                                                        if (followers >= SingletonUtil.getInstance().getVariable().getMinFollowerCount() && isPublished) {
                                                            SocialMediaPage socialMediaPage = new SocialMediaPage();
                                                            socialMediaPage.setPageIdOld(fbPageDetails.getString("id"));
                                                            socialMediaPage.setPageName(fbPageDetails.getString("name"));
                                                            socialMediaPage.setFollowers(followers);
                                                            socialMediaPage.setSelected(false);
                                                            expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).getSocialMediaPageList().add(socialMediaPage);
                                                            // Finding at least one eligible page marks Facebook
                                                            // as linked, so later header taps do not start
                                                            // another login.
                                                            isFacebookLinked = true;
                                                        }
                                                    } catch(JSONException e) {
                                                        e.printStackTrace();
                                                        ((BaseActivity)context).dismissProgressDialog();
                                                    }
                                                    // After a JSON error the code still reaches the
                                                    // count below, so one bad page reply does not stop
                                                    // the finishing step.
                                                    expandableListAdapter.notifyDataSetChanged();

                                                    // Finishing is keyed to the count of completed
                                                    // responses, so it runs 500 ms after the last one to
                                                    // arrive, whatever its page index.
                                                    if(++totalResponses[0] == facebookPageArray.length()){
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ((BaseActivity)context).dismissProgressDialog();
                                                                if(isFromLogin || isToLinkSocialMedia)
                                                                    expandableListView.expandGroup(SOCIAL_MEDIA_FACEBOOK);
                                                                // The no-eligible placeholder is added only when no
                                                                // page qualified. The change-account row is appended
                                                                // last either way, so a finished Facebook group ends
                                                                // with it.
                                                                if(expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).getSocialMediaPageList().size() == 0)
                                                                    expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).getSocialMediaPageList().add(getNoEligibleSocialMediaPageObject());
                                                                expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).getSocialMediaPageList().add(getChangeSocialMediaPageObject());
                                                                expandableListAdapter.notifyDataSetChanged();
                                                            }
                                                        }, 500);
                                                    }
                                                }
                                            }
                                    ).executeAsync();
                                }

                            } else {
                                ((BaseActivity)context).dismissProgressDialog();
                                // No pages at all: the group gets the same two rows and is
                                // expanded in every mode, unlike the delayed path, which expands
                                // only in login and manage modes.
                                if(expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).getSocialMediaPageList().size() == 0)
                                    expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).getSocialMediaPageList().add(getNoEligibleSocialMediaPageObject());
                                expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).getSocialMediaPageList().add(getChangeSocialMediaPageObject());
                                expandableListAdapter.notifyDataSetChanged();
                                expandableListView.expandGroup(SOCIAL_MEDIA_FACEBOOK);
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                            ((BaseActivity)context).dismissProgressDialog();
                        }
                    }
                }
        ).executeAsync();
    }

    /**
     * Links Instagram through two logins. The first asks only for email and public_profile; if
     * everything is granted, it sends a DELETE to the /me/permissions edge, and that call's
     * callback starts a second login asking for the page and Instagram permissions. The second
     * token lists /me/accounts. Each page's instagram_business_account is looked up, then the
     * details of each business account are read. Accounts at or above the minimum follower count
     * are added to the Instagram group, and completeInstagramAccountLinking runs once the count of
     * page replies reaches the page total.
     */
    public void linkInstagramViaFacebook(){
        if(isFromLogin || isToLinkSocialMedia)
            ((BaseActivity)context).showProgressDialog(context);
        // Logging out first makes the SDK show a login again instead of reusing the current
        // session.
        if (AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut();

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().logInWithReadPermissions(LinkSocialMediaFragment.this, Arrays.asList("email", "public_profile"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                if (loginResult.getRecentlyDeniedPermissions().size() == 0) {
                    // Saved for the link and update requests, and replaced by the second login's
                    // token below.
                    instagramFacebookAccessToken = loginResult.getAccessToken();

                    // The callback ignores the DELETE response and always starts the second login,
                    // whether or not the DELETE succeeded.
                    new GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            "/me/permissions?fields=pages_show_list,instagram_basic,instagram_manage_insights,pages_read_engagement",
                            null,
                            HttpMethod.DELETE,
                            new GraphRequest.Callback() {
                                public void onCompleted(GraphResponse response) {
                                    LoginManager.getInstance().logInWithReadPermissions(LinkSocialMediaFragment.this, Arrays.asList("email", "public_profile", "pages_show_list", "instagram_basic", "instagram_manage_insights", "pages_read_engagement"));
                                    // Registered on the callbackManager created above, so the
                                    // second login's result, which arrives through
                                    // onActivityResult, reaches this callback.
                                    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                                        @Override
                                        public void onSuccess(LoginResult loginResult) {

                                            if (loginResult.getRecentlyDeniedPermissions().size() == 0) {
                                                instagramFacebookAccessToken = loginResult.getAccessToken();
                                                new GraphRequest(
                                                        AccessToken.getCurrentAccessToken(),
                                                        "/me/accounts",
                                                        null,
                                                        HttpMethod.GET,
                                                        new GraphRequest.Callback() {
                                                            public void onCompleted(GraphResponse response) {

                                                                // As for the Facebook pages: a failed listing has no raw response.
                                                                if(response.getRawResponse() == null) {
                                                                    ((BaseActivity)context).dismissProgressDialog();
                                                                    return;
                                                                }
                                                                try{

                                                                    // Counts page replies. It starts at 1 and is
                                                                    // compared before it is incremented, so it equals
                                                                    // the page total on the last reply. Example with 3
                                                                    // pages: the replies see 1, 2 and 3, and the third
                                                                    // one finishes the linking.
                                                                    final int[] counter = {1};

                                                                    JSONArray facebookPageArray = new JSONObject(response.getRawResponse()).getJSONArray("data");
                                                                    // An empty account list just dismisses the dialog:
                                                                    // the Instagram group stays empty and is not marked
                                                                    // linked, so tapping its header starts the flow
                                                                    // again.
                                                                    if(facebookPageArray != null && facebookPageArray.length() > 0) {

                                                                        for(int i = 0; i < facebookPageArray.length(); i++) {
                                                                            JSONObject facebookPageJSONObject = (JSONObject) facebookPageArray.get(i);

                                                                            new GraphRequest(
                                                                                    AccessToken.getCurrentAccessToken(),
                                                                                    "/" + facebookPageJSONObject.getString("id") + "?fields=instagram_business_account",
                                                                                    null,
                                                                                    HttpMethod.GET,
                                                                                    new GraphRequest.Callback() {
                                                                                        public void onCompleted(GraphResponse response) {
                                                                                            try {
                                                                                                // getJSONObject throws when a page has no
                                                                                                // instagram_business_account. The page then goes to
                                                                                                // the catch below, where it is counted like any
                                                                                                // other reply.
                                                                                                JSONObject instagramObject = new JSONObject(response.getRawResponse()).getJSONObject("instagram_business_account");
                                                                                                String instagramId = instagramObject.getString("id");

                                                                                                new GraphRequest(
                                                                                                        AccessToken.getCurrentAccessToken(),
                                                                                                        "/" + instagramId + "?fields=id,ig_id,username,name,followers_count",
                                                                                                        null,
                                                                                                        HttpMethod.GET,
                                                                                                        new GraphRequest.Callback() {
                                                                                                            public void onCompleted(GraphResponse response) {
                                                                                                                try {
                                                                                                                    JSONObject instagram = new JSONObject(response.getRawResponse());
                                                                                                                    // followers_count is read with getInt, and name and
                                                                                                                    // id are copied into a new row, using the same field
                                                                                                                    // names as the Facebook rows.
                                                                                                                    int followers = instagram.getInt("followers_count");

                                                                                                                    // isHandled marks the case where the account found
                                                                                                                    // is the stored one that has to be updated. That
                                                                                                                    // reply neither adds a row nor runs the completion
                                                                                                                    // check.
                                                                                                                    boolean isHandled = false;

                                                                                                                    if (followers >= SingletonUtil.getInstance().getVariable().getMinFollowerCount()) {

                                                                                                                        SocialMediaPage socialMediaPage = new SocialMediaPage();
                                                                                                                        socialMediaPage.setPageIdOld(instagram.getString("id"));
                                                                                                                        socialMediaPage.setPageName(instagram.getString("name"));
                                                                                                                        socialMediaPage.setFollowers(followers);
                                                                                                                        socialMediaPage.setSelected(false);

                                                                                                                        // With an Instagram account already linked, the
                                                                                                                        // group is marked registered, and the new row is
                                                                                                                        // preselected when its name matches the stored one,
                                                                                                                        // ignoring case.
                                                                                                                        if(socialMediaLinked != null && socialMediaLinked.getInstagram() != null){
                                                                                                                            expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).setRegistered(true);

                                                                                                                            if(socialMediaLinked.getInstagram().getPageName().equalsIgnoreCase(socialMediaPage.getPageName()))
                                                                                                                                socialMediaPage.setSelected(true);

                                                                                                                            // When the stored account's id equals this account's
                                                                                                                            // ig_id and the user is flagged by
                                                                                                                            // isRequiredUpgradeToInstaProAcc, the stored row at
                                                                                                                            // index 0 is removed, and this account's id and the
                                                                                                                            // Instagram token are posted to the update endpoint.
                                                                                                                            if (socialMediaLinked.getInstagram().getPageIdOld().equalsIgnoreCase(instagram.getString("ig_id"))
                                                                                                                                    && (user != null && user.isRequiredUpgradeToInstaProAcc())) {
                                                                                                                                SocialMedia updateInstagramRequest = new SocialMedia();
                                                                                                                                updateInstagramRequest.setInstagramAccountId(instagram.getString("id"));
                                                                                                                                updateInstagramRequest.setInstagramAccessToken(instagramFacebookAccessToken.getToken());

                                                                                                                                // update the instagram account
                                                                                                                                expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).getSocialMediaPageList().remove(0);

                                                                                                                                updateInstagramApiPostRequest(updateInstagramRequest);

                                                                                                                                isHandled = true;
                                                                                                                            }
                                                                                                                        }
                                                                                                                        // Every other eligible account is added as a row,
                                                                                                                        // selected or not, depending on the name match
                                                                                                                        // above.
                                                                                                                        if(!isHandled)
                                                                                                                            expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).getSocialMediaPageList().add(socialMediaPage);
                                                                                                                    }

                                                                                                                    if(!isHandled){
                                                                                                                        if(counter[0] == facebookPageArray.length()) {
                                                                                                                            completeInstagramAccountLinking();
                                                                                                                        }
                                                                                                                    }

                                                                                                                    // Incremented after every successful reply, handled
                                                                                                                    // or not, and after the completion check, which is
                                                                                                                    // why the count starts at 1.
                                                                                                                    counter[0] += 1;

                                                                                                                } catch(JSONException e) {
                                                                                                                    e.printStackTrace();
                                                                                                                    ((BaseActivity)context).dismissProgressDialog();
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                ).executeAsync();

                                                                                            } catch(JSONException e) {
                                                                                                e.printStackTrace();

                                                                                                // A page without a business account is counted here:
                                                                                                // if it is the last one, the linking finishes; an
                                                                                                // earlier one only increments the count.
                                                                                                if(counter[0] == facebookPageArray.length()) {
                                                                                                    completeInstagramAccountLinking();
                                                                                                } else {
                                                                                                    counter[0] += 1;
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                            ).executeAsync();
                                                                        }
                                                                    } else {
                                                                        ((BaseActivity)context).dismissProgressDialog();
                                                                    }
                                                                } catch(JSONException e) {
                                                                    e.printStackTrace();
                                                                    ((BaseActivity)context).dismissProgressDialog();
                                                                }
                                                            }
                                                        }
                                                ).executeAsync();
                                            } else {
                                                ((BaseActivity)context).dismissProgressDialog();
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            ((BaseActivity)context).dismissProgressDialog();
                                        }

                                        @Override
                                        public void onError(FacebookException error) {
                                            if(error instanceof FacebookAuthorizationException){
                                                if (AccessToken.getCurrentAccessToken() != null){
                                                    LoginManager.getInstance().logOut();
                                                    LoginManager.getInstance().logInWithReadPermissions(LinkSocialMediaFragment.this, Arrays.asList("email", "public_profile", "pages_show_list", "instagram_basic", "instagram_manage_insights", "pages_read_engagement"));
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                    ).executeAsync();

                } else {
                    ((BaseActivity)context).dismissProgressDialog();
                }
            }

            @Override
            public void onCancel() {
                ((BaseActivity)context).dismissProgressDialog();
            }

            @Override
            public void onError(FacebookException error) {
                if(error instanceof FacebookAuthorizationException){
                    if (AccessToken.getCurrentAccessToken() != null){
                        LoginManager.getInstance().logOut();
                        LoginManager.getInstance().logInWithReadPermissions(LinkSocialMediaFragment.this, Arrays.asList("email", "public_profile", "pages_show_list", "instagram_basic", "instagram_manage_insights"));
                    }
                }
            }
        });
    }

    /**
     * Marks Instagram as linked, puts the no-eligible placeholder into an empty group, and appends
     * the change-account row unless updateButtonClicked is set. It then expands the group and
     * dismisses the progress dialog.
     */
    private void completeInstagramAccountLinking(){
        isInstagramLinked = true;

        if(expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).getSocialMediaPageList().size() == 0)
            expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).getSocialMediaPageList().add(getNoEligibleSocialMediaPageObject());
        if(!updateButtonClicked)
            expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).getSocialMediaPageList().add(getChangeSocialMediaPageObject());

        expandableListAdapter.notifyDataSetChanged();
        expandableListView.expandGroup(SOCIAL_MEDIA_INSTAGRAM);
        ((BaseActivity)context).dismissProgressDialog();

        // For a user still flagged by isRequiredUpgradeToInstaProAcc, it also shows a one-button
        // dialog with the no-matching-account texts and no click listener.
        if(user != null && user.isRequiredUpgradeToInstaProAcc()){
            SingleButtonDialog singleButtonDialog = new SingleButtonDialog(
                    context,
                    SingletonUtil.getInstance().getStringValue("no_matching_account_title"),
                    SingletonUtil.getInstance().getStringValue("no_matching_account_message"),
                    SingletonUtil.getInstance().getStringValue("button_okay"),
                    null);
            singleButtonDialog.show();
        }
    }

    /**
     * An unregistered group with a selection is enough to proceed. A registered group only sets
     * hasSelectedSocialMedia, which allows proceeding when a YouTube or blog URL is non-empty.
     * Example: Facebook registered plus a typed YouTube URL gives true, and a registered group
     * with both URLs null or empty gives false, as does no group selected or registered with only
     * a YouTube URL.
     */
    private boolean canProceedToLinkAccount(){
        boolean canProceedLinkAccount = false;
        boolean hasSelectedSocialMedia = false;

        for (SocialMedia socialMedia: expandableListDetail) {
            if(!socialMedia.isRegistered()){
                if(socialMedia.isSelected()){
                    canProceedLinkAccount = true;
                }
            } else {
                hasSelectedSocialMedia = true;
            }
        }

        if(hasSelectedSocialMedia){
            if((blogWebsiteUrl != null && blogWebsiteUrl.length() > 0) || (youtubeChannelUrl != null && youtubeChannelUrl.length() > 0))
                canProceedLinkAccount = true;
        }

        return canProceedLinkAccount;
    }

    /**
     * Called after each selection, restore, account change or URL edit, so the button follows
     * canProceedToLinkAccount.
     */
    public void proceedToLinkAccount(){
        if(canProceedToLinkAccount()){
            enableLinkAccountButton();
        } else {
            FormUtil.disableButton(linkAccountImageView);
        }
    }

    /**
     * On click, builds a single request from the selected page of each unregistered, selected
     * group. Instagram sends the page id with the Instagram login token, and Facebook sends it
     * with the Facebook token. YouTube gets no id, and the blog group's index has no case at all.
     */
    private void enableLinkAccountButton() {
        FormUtil.enableButton(linkAccountImageView, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) context).hideKeyboard();

                SocialMedia socialMedia = new SocialMedia();
                for (int i = 0; i < expandableListDetail.size(); i++) {
                    SocialMedia socialMediaGroup = expandableListDetail.get(i);
                    if ((!socialMediaGroup.isRegistered()) && socialMediaGroup.isSelected()) {
                        for (SocialMediaPage socialMediaPage : socialMediaGroup.getSocialMediaPageList()) {
                            if (socialMediaPage.isSelected()) {
                                switch (i) {
                                    case SOCIAL_MEDIA_INSTAGRAM:
                                        socialMedia.setInstagramAccountId(socialMediaPage.getPageIdOld());
                                        // Instagram rows in an unregistered group are added only
                                        // by linkInstagramViaFacebook, which also sets this token.
                                        socialMedia.setInstagramAccessToken(instagramFacebookAccessToken.getToken());
                                        break;
                                    case SOCIAL_MEDIA_FACEBOOK:
                                        socialMedia.setFacebookPageId(socialMediaPage.getPageIdOld());
                                        socialMedia.setFacebookAccessToken(facebookAccessToken.getToken());
                                        break;
                                    case SOCIAL_MEDIA_YOUTUBE:
                                        break;
                                }
                            }
                        }
                    }
                }

                // Both URLs are always copied from the fields, null included, so the server
                // receives whatever is currently typed or restored.
                socialMedia.setYoutubeChannelUrl(youtubeChannelUrl);
                socialMedia.setBlogUrl(blogWebsiteUrl);

                linkSocialMediaApiPostRequest(socialMedia, isFromLogin, isToLinkSocialMedia);
            }
        });
    }

    /**
     * Posts the link request. OkHttp runs the callbacks off the main thread, so every dialog and
     * navigation step is posted through runOnUiThread. On success, sign-up and login mode save the
     * user held in SingletonUtil as the logged-in user and open the dashboard. Manage mode fetches
     * the profile again with the server's dialog message and register = true, so the fragment
     * closes afterwards.
     */
    private void linkSocialMediaApiPostRequest(final SocialMedia socialMedia, final boolean isFromLogin, final boolean isToLinkSocialMedia){
        ((BaseActivity)context).showProgressDialog(context);

        APIsUtil.getInstance().newCall(APIsUtil.postUserRegisterSocialMedia(context, socialMedia, isFromLogin, isToLinkSocialMedia)).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                ((BaseActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity)context).dismissProgressDialog();
                        ((BaseActivity)context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                if (response.isSuccessful()) {
                    // An OkHttp body can be read only once, so it is parsed here, before switching
                    // threads; only its dialog message is used.
                    final User user = new Gson().fromJson(response.body().string(), User.class);
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity)context).dismissProgressDialog();
                            // The mode values are the parameters passed in, which shadow the
                            // fields of the same names.
                            if(isFromLogin || !isToLinkSocialMedia){
                                CacheManagerUtil.getInstance().saveLoggedInUserData(context, SingletonUtil.getInstance().getNewRegisteringUser());
                                ((BaseActivity)context).startDashboardActivity(context, null);
                            } else {
                                userProfileGetRequest(user.getDialogMessage(), true);
                            }

                        }
                    });
                } else {
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity)context).dismissProgressDialog();
                            ((BaseActivity)context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts the Instagram account change. On success the progress dialog is left open for
     * userProfileGetRequest, which dismisses it, and register = false rebuilds the fragment
     * instead of removing it.
     */
    private void updateInstagramApiPostRequest(final SocialMedia socialMedia){
        ((BaseActivity)context).showProgressDialog(context);

        APIsUtil.getInstance().newCall(APIsUtil.postUpdateInstagram(context, socialMedia)).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                ((BaseActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity)context).dismissProgressDialog();
                        ((BaseActivity)context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                if (response.isSuccessful()) {
                    final User user = new Gson().fromJson(response.body().string(), User.class);
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userProfileGetRequest(user.getDialogMessage(), false);
                        }
                    });
                } else {
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity)context).dismissProgressDialog();
                            ((BaseActivity)context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the profile, then copies the cached user's token onto it before saving, because the
     * saved object replaces the cached user. It then shows a success dialog with the server
     * message, or the default text when that message is null or empty.
     */
    private void userProfileGetRequest(final String dialogMessage, final boolean register){
        APIsUtil.getInstance().newCall(APIsUtil.getUserProfile(context)).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                ((BaseActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity)context).dismissProgressDialog();
                        ((BaseActivity)context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                if (response.isSuccessful()) {
                    final User user = new Gson().fromJson(response.body().string(), User.class);
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(user != null){
                                user.setToken(CacheManagerUtil.getInstance().getLoggedInUserData(context).getToken());
                                CacheManagerUtil.getInstance().saveLoggedInUserData(context, user);
                                SingleButtonDialog singleButtonDialog = new SingleButtonDialog(
                                        context,
                                        "Success",
                                        !StringUtil.isNullOrEmpty(dialogMessage) ? dialogMessage : SingletonUtil.getInstance().getStringValue("success"),
                                        SingletonUtil.getInstance().getStringValue("button_okay"),
                                        new SingleButtonDialog.OnButtonClickListener() {
                                            @Override
                                            public void onButtonClicked() {
                                                // register = true closes the fragment. Otherwise
                                                // detaching and reattaching reruns onCreateView,
                                                // which rebuilds the list from scratch, restoring
                                                // from the cached user in manage mode.
                                                if(register){
                                                    FragmentUtil.removeFragment(
                                                            context,
                                                            LinkSocialMediaFragment.this,
                                                            R.anim.left_to_right,
                                                            R.anim.right_to_left);
                                                } else {
                                                    // The fragment may already be detached when the
                                                    // button is pressed, which is why the null check is
                                                    // there.
                                                    if(getFragmentManager() != null)
                                                        getFragmentManager().beginTransaction().detach(LinkSocialMediaFragment.this).attach(LinkSocialMediaFragment.this).commit();
                                                }
                                            }
                                        });
                                singleButtonDialog.show();
                                ((BaseActivity)context).dismissProgressDialog();
                            }
                        }
                    });
                } else {
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity)context).dismissProgressDialog();
                            ((BaseActivity)context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Row telling the user that no account qualified. Its -1 follower count keeps onChildClick
     * from selecting it, and its null id keeps it out of any request.
     */
    private SocialMediaPage getNoEligibleSocialMediaPageObject(){

        SocialMediaPage socialMediaPage = new SocialMediaPage();
        socialMediaPage.setPageIdOld(null);
        socialMediaPage.setPageName(SingletonUtil.getInstance().getStringValue("link_social_media_no_eligible_accounts"));
        socialMediaPage.setFollowers(-1);
        socialMediaPage.setSelected(false);
        socialMediaPage.setOutdated(false);

        return socialMediaPage;
    }

    /**
     * Row that ends each finished Facebook group, and each finished Instagram group while
     * updateButtonClicked is false. Like the placeholder, it has -1 followers and can never be
     * selected by a click.
     */
    private SocialMediaPage getChangeSocialMediaPageObject(){

        SocialMediaPage socialMediaPage = new SocialMediaPage();
        socialMediaPage.setPageIdOld(null);
        socialMediaPage.setPageName(SingletonUtil.getInstance().getStringValue("link_social_media_change_account"));
        socialMediaPage.setFollowers(-1);
        socialMediaPage.setSelected(false);
        socialMediaPage.setOutdated(false);

        return socialMediaPage;
    }

    public String getYoutubeChannelUrl() {
        return youtubeChannelUrl;
    }

    /**
     * Stores the URL and re-evaluates the link button, because a non-empty URL can enable it once
     * a group is registered.
     */
    public void setYoutubeChannelUrl(String youtubeChannelUrl) {
        this.youtubeChannelUrl = youtubeChannelUrl;
        proceedToLinkAccount();
    }

    public String getBlogWebsiteUrl() {
        return blogWebsiteUrl;
    }

    /**
     * Same as the YouTube setter: it stores the URL and re-evaluates the button.
     */
    public void setBlogWebsiteUrl(String blogWebsiteUrl) {
        this.blogWebsiteUrl = blogWebsiteUrl;
        proceedToLinkAccount();
    }

    /**
     * Restarts the link for one network. For Instagram, if the user is flagged by
     * isRequiredUpgradeToInstaProAcc and updateButtonClicked is set, the list is cut back to its
     * first row (the stored account) and the group stays registered; otherwise all Instagram link
     * state is cleared. Either way the Instagram flow then runs again. Facebook clears its state
     * and starts onFacebookLogin, and YouTube and the blog do nothing.
     */
    public void changeSocialMediaAccount(int network){
        switch (network){

            case SOCIAL_MEDIA_INSTAGRAM:
                if(user != null && user.isRequiredUpgradeToInstaProAcc() && updateButtonClicked){
                    if(expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).getSocialMediaPageList().size() > 1){
                        List<SocialMediaPage> socialMediaPageList = expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).getSocialMediaPageList();
                        // Removes rows from the end down to index 1. With 3 rows it removes
                        // indexes 2 and 1 and leaves index 0, and the size guard leaves a
                        // single-row list untouched.
                        for(int i = socialMediaPageList.size() - 1; i >= 1; i--){
                            socialMediaPageList.remove(i);
                        }

                        expandableListAdapter.notifyDataSetChanged();
                        expandableListView.collapseGroup(SOCIAL_MEDIA_INSTAGRAM);
                    }
                } else {
                    isInstagramLinked = false;
                    if (socialMediaLinked != null)
                        socialMediaLinked.setInstagram(null);
                    expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).setRegistered(false);
                    expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).setSelected(false);
                    expandableListDetail.get(SOCIAL_MEDIA_INSTAGRAM).setSocialMediaPageList(new ArrayList<SocialMediaPage>());
                    expandableListAdapter.notifyDataSetChanged();
                    expandableListView.collapseGroup(SOCIAL_MEDIA_INSTAGRAM);
                    // Clearing the registration can disable the button before the new login
                    // starts.
                    proceedToLinkAccount();
                }

                linkInstagramViaFacebook();

                break;

            case SOCIAL_MEDIA_FACEBOOK:
                isFacebookLinked = false;
                if(socialMediaLinked != null)
                    socialMediaLinked.setFacebook(null);
                expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).setRegistered(false);
                expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).setSelected(false);
                expandableListDetail.get(SOCIAL_MEDIA_FACEBOOK).setSocialMediaPageList(new ArrayList<SocialMediaPage>());
                expandableListAdapter.notifyDataSetChanged();
                expandableListView.collapseGroup(SOCIAL_MEDIA_FACEBOOK);
                // The Facebook group is emptied and unregistered before the login, so the new
                // pages replace the old ones instead of being appended after them.
                proceedToLinkAccount();
                onFacebookLogin();

                break;

            case SOCIAL_MEDIA_YOUTUBE:

                break;

            case SOCIAL_MEDIA_BLOG_WEBSITE:

                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login was started with this fragment, so the SDK's result returns here and has to be
        // passed to the callbackManager the last login created; without that, no FacebookCallback
        // runs. Results without data, or arriving before any login, are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if(data != null && callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the groups in constant order. Instagram and Facebook start empty, so tapping their
     * headers starts a login. YouTube and blog each get one placeholder page with a null name and
     * -1 followers, so they have a child row to expand. The list has 3 groups, or 4 when the blog
     * group is added.
     */
    private List<SocialMedia> getData(Context c) {
        List<SocialMedia> list = new ArrayList<>();

        List<SocialMediaPage> socialMediaPageList_youtube = new ArrayList<>();
        SocialMediaPage socialMediaPage_youtube = new SocialMediaPage();
        socialMediaPage_youtube.setPageIdOld(null);
        socialMediaPage_youtube.setPageName(null);
        socialMediaPage_youtube.setFollowers(-1);
        socialMediaPage_youtube.setSelected(false);
        socialMediaPage_youtube.setOutdated(false);
        socialMediaPageList_youtube.add(socialMediaPage_youtube);

        List<SocialMediaPage> socialMediaPageList_blogwebsite = new ArrayList<>();
        SocialMediaPage socialMediaPage_blogwebsite = new SocialMediaPage();
        socialMediaPage_blogwebsite.setPageIdOld(null);
        socialMediaPage_blogwebsite.setPageName(null);
        socialMediaPage_blogwebsite.setFollowers(-1);
        socialMediaPage_blogwebsite.setSelected(false);
        socialMediaPage_blogwebsite.setOutdated(false);
        socialMediaPageList_blogwebsite.add(socialMediaPage_blogwebsite);

        list.add(new SocialMedia(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_link_social_media_ig"), R.mipmap.icon_instagram, new ArrayList<SocialMediaPage>(), false, false));
        list.add(new SocialMedia(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_link_social_media_fb"), R.mipmap.icon_facebook, new ArrayList<SocialMediaPage>(), false, false));
        list.add(new SocialMedia(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_link_social_media_yt_url"), R.mipmap.icon_youtube, socialMediaPageList_youtube, false, false));
        // The blog group is added only in manage mode and only when the cached user reports linked
        // media, so in other cases index 3 does not exist.
        if(!isFromLogin && isToLinkSocialMedia){
            if(CacheManagerUtil.getInstance().getLoggedInUserData(c).isHasLinkedSocialMedia()) {
                list.add(new SocialMedia(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_link_social_media_bw"), R.mipmap.icon_blogwebsite, socialMediaPageList_blogwebsite, false, false));
            }
        }

        return list;
    }
}
