/*
 * Shows the logged-in user's profile in a dashboard tab, either as an authenticated web page or as
 * a native list built from the profile data. Each onStart binds the views, sets up the share and
 * settings toolbar, and requests the profile. The OkHttp callback saves the result as the cached
 * logged-in user and switches back to the UI thread. showProfileData then reads that cached user,
 * not the response, to choose between the WebView and the RecyclerView; showLoadingState and
 * showEmptyErrorState cover the other two screen states. Pull-to-refresh and the public
 * reloadProfileData repeat the same request, and the inner WebViewClient routes in-page links and
 * reports page load errors.
 */
package com.braravia.komaci.fragment_dashboard_main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.DashboardActivity;
import com.braravia.komaci.adapter.MultiViewTypeAdapter;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ProfileFragment extends BaseFragment {

    /**
     * Host activity, set by newInstance or, failing that, in onAttach. It is cast to BaseActivity
     * and DashboardActivity below, so the fragment must be hosted by a DashboardActivity.
     */
    private Context context;
    private View view;

    private LinearLayout toolbar;
    private LinearLayout loadingStatePanel;
    private WebView webView;
    private RecyclerView userProfileRecyclerView;
    private TextView emptyErrorStateTextView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Kept in a field so onStop can remove the same listener instance that initializeComponents
     * registered.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    /**
     * Stores the given context directly on the new fragment and attaches an empty argument bundle;
     * onAttach falls back to getContext only when no context was supplied here.
     */
    public ProfileFragment newInstance(Context context) {
        Bundle args = new Bundle();
        ProfileFragment fragment = new ProfileFragment();
        fragment.context = context;
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.fragment_profile, container, false);
        return view;
    }

    @Override
    public void onStart() {
        // Views must be bound before the toolbar setup and the request, since both use the fields
        // that initializeComponents fills; this runs on every start, so returning to the fragment
        // fetches the profile again.
        super.onStart();
        initializeComponents();
        setupToolbar();
        userProfileGetRequest();
    }

    @Override
    public void onStop() {
        // Removes the scroll listener added in onStart, so listeners from earlier starts do not
        // stay on the view tree after a stop; the null checks cover a stop before the views were
        // bound.
        if (swipeRefreshLayout != null && onScrollChangedListener != null) {
            swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        }

        super.onStop();
    }

    private void initializeComponents() {
        // Does nothing when onCreateView has not inflated the layout yet, leaving every view field
        // null.
        if (view != null) {
            toolbar = view.findViewById(R.id.toolbar);
            webView = view.findViewById(R.id.webView);
            userProfileRecyclerView = view.findViewById(R.id.recyclerView_user_profile);
            emptyErrorStateTextView = view.findViewById(R.id.textView_empty_error_state);
            loadingStatePanel = view.findViewById(R.id.panel_loading_state);
            swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
            // A pull logs an analytics event through the host activity, then runs the same reload
            // as the public entry point.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_profile), context.getString(R.string.ga_event_action_pull_to_refresh));
                reloadProfileData();
            });
            // Pull-to-refresh is enabled only while the WebView is scrolled to its top (scrollY
            // 0), so scrolling back up inside a long profile page moves the page instead of
            // starting a refresh.
            onScrollChangedListener = () -> swipeRefreshLayout.setEnabled(webView.getScrollY() == 0);
            swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        }
    }

    private void setupToolbar() {
        // The title and chooser text are looked up by key in SingletonUtil. The share action sends
        // the cached user's profileShareUrl as plain text through a system chooser.
        ToolbarUtil.setupIconsToolbar(toolbar, SingletonUtil.getInstance().getStringValue("profile_title"), R.mipmap.icon_share_black, new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, CacheManagerUtil.getInstance().getLoggedInUserData(context).getProfileShareUrl());
                startActivity(Intent.createChooser(shareIntent, SingletonUtil.getInstance().getStringValue("share_my_profile")));
            }
        }, R.mipmap.icon_settings_black, new SingleClickListener() {
            // Logs the settings click, then asks the host DashboardActivity to open profile
            // settings with a null second argument.
            @Override
            protected void onSingleClick(View view) {
                ((BaseActivity) context).eventTracking(getString(R.string.ga_category_profile), getString(R.string.ga_event_action_click_settings));
                ((DashboardActivity) context).startProfileSettingsActivity(context, null);
            }
        });
    }

    //User Profile REST API GET request
    private void userProfileGetRequest() {
        // Only the loading panel is visible until a callback replaces it with content or the error
        // text.
        showLoadingState();
        // OkHttp runs both callbacks on a background thread, so every view change below is posted
        // through runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.getUserProfile(context)).enqueue(
                new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // The body is read on the network thread before posting. Gson returns
                            // null for an empty body, and in that case only the refresh spinner
                            // stops while the loading panel stays up.
                            final User user = new Gson().fromJson(response.body().string(), User.class);

                            ((BaseActivity) context).runOnUiThread(() -> {
                                swipeRefreshLayout.setRefreshing(false);
                                if (user != null) {
                                    // The cached user's token is copied onto the parsed user
                                    // before it replaces the cached record, so the saved user
                                    // keeps the token used for the Bearer headers. Saving must
                                    // come before showProfileData, which reads the cache rather
                                    // than this object.
                                    user.setToken(CacheManagerUtil.getInstance().getLoggedInUserData(context).getToken());
                                    CacheManagerUtil.saveLoggedInUserData(context, user);

                                    // A non-empty profile URL selects the web path: JavaScript is
                                    // enabled and the page is loaded with an Authorization header
                                    // of the form "Bearer <token>"; the native list and the tab
                                    // badges are skipped.
                                    if (!StringUtil.isNullOrEmpty(user.getProfileUrl())) {
                                        webView.getSettings().setJavaScriptEnabled(true);
                                        HashMap<String, String> customHeaders = new HashMap<>();
                                        customHeaders.put("Authorization", String.format("%s %s", "Bearer", user.getToken()));
                                        webView.loadUrl(user.getProfileUrl(), customHeaders);
                                        webView.requestFocus(View.FOCUS_DOWN);
                                        // WebViewController handles later link navigation and the
                                        // page finished and error callbacks.
                                        webView.setWebViewClient(new WebViewController());
                                    } else {
                                        // Without a profile URL, the messaging and notification
                                        // tab indicators follow the two badge flags, and the
                                        // native list is built from the user.
                                        if (user.isBadgeOnMessages()) {
                                            ((DashboardActivity) context).showNewBriefDashboardTabIndicator(DashboardActivity.PAGE_MESSAGING);
                                        } else {
                                            ((DashboardActivity) context).hideNewBriefIndicator(DashboardActivity.PAGE_MESSAGING);
                                        }

                                        if (user.isBadgeOnNotifications()) {
                                            ((DashboardActivity) context).showNewBriefDashboardTabIndicator(DashboardActivity.PAGE_NOTIFICATION);
                                        } else {
                                            ((DashboardActivity) context).hideNewBriefIndicator(DashboardActivity.PAGE_NOTIFICATION);
                                        }

                                        compileUserProfileData(user);
                                    }
                                    // Switches visibility right away. On the web path the WebView
                                    // becomes visible before the page finishes, and onPageFinished
                                    // repeats this call.
                                    showProfileData();
                                }
                            });
                        } else {
                            ((BaseActivity) context).runOnUiThread(() -> {
                                // On a non-success HTTP status the error text replaces any
                                // content, and the host activity handles the response.
                                showEmptyErrorState();
                                swipeRefreshLayout.setRefreshing(false);
                                ((BaseActivity) context).handleFailedApiCallResponse(context, response);
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        ((BaseActivity) context).runOnUiThread(() -> {
                            // A network or I/O failure leads to the same error state, with the
                            // exception message passed to the host activity.
                            showEmptyErrorState();
                            swipeRefreshLayout.setRefreshing(false);
                            ((BaseActivity) context).handleFailedApiCall(context, e.getMessage());
                        });
                    }
                });
    }

    // Web View Controller Client
    private class WebViewController extends WebViewClient {
        // Set by an error while a page loads, so that its end keeps the error text shown.
        private boolean isPageLoadFailed;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Reset at each page start, so a reload that succeeds after a failed one shows content
            // again.
            isPageLoadFailed = false;
        }

        /**
         * Returns true for every URL, so the WebView never navigates on its own and each link
         * takes one of three paths. URLs listed in the cached user's open-in-browser list go to an
         * ACTION_VIEW intent. Same-origin URLs are loaded with the Bearer header. Any other URL is
         * loaded without it, so the token is sent only to the profile's own origin.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs listed here are opened in the external browser
            User loggedInUser = CacheManagerUtil.getInstance().getLoggedInUserData(context);
            List<String> profileUrlOpenBrowserList = loggedInUser.getProfileUrlOpenBrowserList();
            HashMap<String, String> customHeaders = new HashMap<>();
            customHeaders.put("Authorization", String.format("%s %s", "Bearer", loggedInUser.getToken()));

            // The match uses List.contains on whole strings, so a listed URL that differs in query
            // or trailing slash falls through to the other branches.
            if (profileUrlOpenBrowserList != null && profileUrlOpenBrowserList.contains(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (isSameOrigin(url, loggedInUser.getProfileUrl())) {
                view.loadUrl(url, customHeaders);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Compares scheme and host ignoring case, and compares the port exactly; Uri.getPort gives
         * -1 when no port is written. Example: https with host A.b and no port, checked against
         * https with host a.B and no port, gives true. The same host over http, or with :8443 on
         * one side only, gives false. A null input, or a URL without a scheme or host, gives
         * false.
         */
        private boolean isSameOrigin(String url, String profileUrl) {
            if (url == null || profileUrl == null) {
                return false;
            }
            Uri target = Uri.parse(url);
            Uri profile = Uri.parse(profileUrl);
            return target.getScheme() != null && target.getScheme().equalsIgnoreCase(profile.getScheme())
                    && target.getHost() != null && target.getHost().equalsIgnoreCase(profile.getHost())
                    && target.getPort() == profile.getPort();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After an error during this load, the error text from onReceivedError stays on screen
            // instead of being hidden by showProfileData.
            if (!isPageLoadFailed) {
                showProfileData();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Marks the load as failed before onPageFinished runs, then shows the error text.
            super.onReceivedError(view, request, error);
            isPageLoadFailed = true;
            showEmptyErrorState();
        }
    }

    private void showProfileData() {
        User user = CacheManagerUtil.getInstance().getLoggedInUserData(context);
        // The choice comes from the cached user: a non-empty profile URL shows the WebView,
        // otherwise the list, and both status views are hidden. With no cached user the else
        // branch fetches again, which shows the loading panel first.
        if (user != null) {
            if (!StringUtil.isNullOrEmpty(user.getProfileUrl())) {
                webView.setVisibility(View.VISIBLE);
                userProfileRecyclerView.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.GONE);
                userProfileRecyclerView.setVisibility(View.VISIBLE);
            }

            loadingStatePanel.setVisibility(View.GONE);
            emptyErrorStateTextView.setVisibility(View.GONE);
        } else {
            //If no user profile data found then update from server by user profile api
            userProfileGetRequest();
        }
    }

    private void showLoadingState() {
        webView.setVisibility(View.GONE);
        userProfileRecyclerView.setVisibility(View.GONE);
        loadingStatePanel.setVisibility(View.VISIBLE);
        emptyErrorStateTextView.setVisibility(View.GONE);
    }

    /**
     * Hides the content and loading views and sets a fixed error message. It is used for HTTP
     * errors, network failures and WebView load errors.
     */
    private void showEmptyErrorState() {
        webView.setVisibility(View.GONE);
        userProfileRecyclerView.setVisibility(View.GONE);
        loadingStatePanel.setVisibility(View.GONE);
        emptyErrorStateTextView.setVisibility(View.VISIBLE);
        emptyErrorStateTextView.setText(R.string.error_loading_profile_data);
    }

    /**
     * Builds the row list for MultiViewTypeAdapter. Each entry is a bare User carrying only a
     * view-type code and, for item rows, a position into one of the real user's lists; the real
     * user is passed to the adapter alongside. Order: a 531 row first, then for each non-empty
     * list (Instagram posts, blog posts, awards) a titled 532 row and its item rows, then a 539
     * row only if all three lists are empty, and a 536 row last.
     */
    private void compileUserProfileData(User user) {
        List<User> recyclerViewTypeListData = new ArrayList<>();
        User typeRecyclerView = new User();
        typeRecyclerView.setRecyclerViewType(531);
        recyclerViewTypeListData.add(typeRecyclerView);

        boolean isAnyInstaFeaturedPostAdded = false;
        if (user.getInstaFeaturedPostList() != null && user.getInstaFeaturedPostList().size() > 0) {
            typeRecyclerView = new User();
            typeRecyclerView.setRecyclerViewType(532);
            typeRecyclerView.setTypeTitle(SingletonUtil.getInstance().getStringValue("profile_featured_instagram_posts"));
            recyclerViewTypeListData.add(typeRecyclerView);

            // The Instagram row count is half the post count, rounded up. For example, 5 posts
            // give 5/2+1 = 3 rows with positions 0 to 2, and 4 posts give 2 rows.
            int instaFeaturedPostListSize = (user.getInstaFeaturedPostList().size() % 2 == 0) ? user.getInstaFeaturedPostList().size() / 2 :
                    (user.getInstaFeaturedPostList().size() / 2) + 1;
            for (int i = 0; i < instaFeaturedPostListSize; i++) {
                typeRecyclerView = new User();
                typeRecyclerView.setRecyclerViewType(533);
                typeRecyclerView.setPosition(i);
                recyclerViewTypeListData.add(typeRecyclerView);
            }

            isAnyInstaFeaturedPostAdded = true;
        }

        boolean isAnyBlogFeaturedPostAdded = false;
        if (user.getBlogFeaturedPostList() != null && user.getBlogFeaturedPostList().size() > 0) {
            typeRecyclerView = new User();
            typeRecyclerView.setRecyclerViewType(532);
            typeRecyclerView.setTypeTitle(SingletonUtil.getInstance().getStringValue("profile_featured_blog_posts"));
            recyclerViewTypeListData.add(typeRecyclerView);

            // Blog posts, like awards below, get one row per item, with the item's index as its
            // position.
            int blogFeaturedPostListSize = user.getBlogFeaturedPostList().size();
            for (int i = 0; i < blogFeaturedPostListSize; i++) {
                typeRecyclerView = new User();
                typeRecyclerView.setRecyclerViewType(534);
                typeRecyclerView.setPosition(i);
                recyclerViewTypeListData.add(typeRecyclerView);
            }

            isAnyBlogFeaturedPostAdded = true;
        }

        boolean isAnyAwardAdded = false;
        if (user.getAwardList() != null && user.getAwardList().size() > 0) {
            typeRecyclerView = new User();
            typeRecyclerView.setRecyclerViewType(532);
            typeRecyclerView.setTypeTitle(SingletonUtil.getInstance().getStringValue("profile_featured_press_media_awards"));
            recyclerViewTypeListData.add(typeRecyclerView);

            int awardListSize = user.getAwardList().size();
            for (int i = 0; i < awardListSize; i++) {
                typeRecyclerView = new User();
                typeRecyclerView.setRecyclerViewType(535);
                typeRecyclerView.setPosition(i);
                recyclerViewTypeListData.add(typeRecyclerView);
            }

            isAnyAwardAdded = true;
        }

        // The 539 row is added only when none of the three sections added any rows.
        if (!isAnyInstaFeaturedPostAdded &&
                !isAnyBlogFeaturedPostAdded && !isAnyAwardAdded) {
            typeRecyclerView = new User();
            typeRecyclerView.setRecyclerViewType(539);
            recyclerViewTypeListData.add(typeRecyclerView);
        }

        typeRecyclerView = new User();
        typeRecyclerView.setRecyclerViewType(536);
        recyclerViewTypeListData.add(typeRecyclerView);

        // A new adapter and layout manager are installed on every successful native-path response,
        // replacing the previous list.
        MultiViewTypeAdapter multiViewTypeAdapter = new MultiViewTypeAdapter(context, recyclerViewTypeListData, user, false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        userProfileRecyclerView.setLayoutManager(linearLayoutManager);
        userProfileRecyclerView.setItemAnimator(new DefaultItemAnimator());
        userProfileRecyclerView.setAdapter(multiViewTypeAdapter);
    }

    /**
     * Public entry point for a refresh. It first rebinds the views if any of them is still null,
     * as when it is called before onStart has run, then requests the profile again.
     */
    public void reloadProfileData() {
        if (userProfileRecyclerView == null || webView == null ||
                loadingStatePanel == null || emptyErrorStateTextView == null ||
                swipeRefreshLayout == null) {
            initializeComponents();
        }
        userProfileGetRequest();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Keeps a context already given to newInstance; otherwise takes the context this fragment
        // is attached to.
        if (this.context == null) {
            this.context = getContext();
        }
    }
}
