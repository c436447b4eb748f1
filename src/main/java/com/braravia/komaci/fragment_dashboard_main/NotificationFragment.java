package com.braravia.komaci.fragment_dashboard_main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.DashboardActivity;
import com.braravia.komaci.adapter.NotificationListViewAdapter;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.model.Notification;
import com.braravia.komaci.model.NotificationPagination;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Paged notification list with pull-to-refresh. It loads the next page when scrolled to the end
 * and marks an item read when tapped.
 */
public class NotificationFragment extends BaseFragment {

    private Context context;

    private View view;

    private LinearLayout toolbar;

    private LayoutInflater layoutInflater;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView notificationListView;
    private NotificationListViewAdapter notificationListViewAdapter;

    private ViewGroup loadingFooterView;

    private LinearLayout notificationLoadingStatePanel;
    private TextView notificationEmptyStateTextView;

    /**
     * Pages are 1-based. isLoading blocks a second page request while one is in flight.
     * hasMoreData turns false when the server gives no next link or a request fails.
     */
    private int page;
    private boolean isLoading = false;
    private boolean hasMoreData = true;

    /** The latest list request, which a reload cancels. */
    private Call notificationListCall;

    /**
     * The context lives on a field rather than in the Bundle, so an instance not built here has it
     * null and goes to the splash screen. Nothing loads page 1 on creation; reloadNotificationData
     * must be called, since end-of-list paging needs a non-empty list.
     */
    public NotificationFragment newInstance(Context context) {
        Bundle args = new Bundle();

        NotificationFragment fragment = new NotificationFragment();

        fragment.context = context;

        fragment.page = 1;

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notification, container, false);

        // Check if context is null then start splash screen
        if (context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            // Initialize components
            initializeComponents();

            // Setup toolbar
            setupToolbar();

            // Setup notification list view
            setupNotificationListView();
        }

        return view;
    }

    // Initialize components
    private void initializeComponents() {
        layoutInflater = getLayoutInflater();

        toolbar = view.findViewById(R.id.toolbar);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        notificationListView = view.findViewById(R.id.listView_notification);

        notificationLoadingStatePanel = view.findViewById(R.id.panel_loading_state_notification);
        notificationEmptyStateTextView = view.findViewById(R.id.textView_empty_state_notification);
    }

    // Setup toolbar
    private void setupToolbar() {
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("notifications_title"),
                0, null);
    }

    // Setup notification list view
    private void setupNotificationListView() {
        // Create notification list view adapter
        notificationListViewAdapter = new NotificationListViewAdapter(context);
        notificationListView.setAdapter(notificationListViewAdapter);
        notificationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Nothing
            }

            // Runs on every scroll. The end is reached when first visible plus visible count
            // equals the total, e.g. first 15 and 5 visible out of 20. page is raised before the
            // request and is not lowered if that request fails.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Set swipe layout enabled status
                if (notificationListView.getChildAt(0) != null) {
                    // Pull-to-refresh works only when the first row sits flush at the top and no
                    // refresh is running, so pulling down mid-list scrolls instead. With no rows
                    // the enabled state is left as it was.
                    swipeRefreshLayout.setEnabled((notificationListView.getFirstVisiblePosition() == 0) &&
                            (notificationListView.getChildAt(0).getTop() == 0) &&
                            !swipeRefreshLayout.isRefreshing());
                }

                // Check if the end of the list is reached and start next page request
                if ((firstVisibleItem + visibleItemCount) == totalItemCount &&
                        totalItemCount != 0 &&
                        !isLoading &&
                        hasMoreData) {
                    // Add 1 to page
                    page++;

                    // Request next notification
                    notificationListGetRequest(page);
                }
            }
        });

        // Set notification list view adapter item click listener
        notificationListViewAdapter.setOnItemClickListener(new NotificationListViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Notification notification) {
                // Event Tracking
                ((BaseActivity) context).eventTracking(getString(R.string.ga_category_notification),
                        getString(R.string.ga_event_action_click_single_notification));


                // Check unread notification and start mark read api call
                if (notification.getReadAt() == 0L) {
                    // A zero readAt marks an unread item. The redirection below starts without
                    // waiting for this call, and the call's success reloads the whole list from
                    // page 1.
                    notificationMarkReadPutRequest(notification);
                }

                // Start manage new notification redirection
                ((DashboardActivity) context).handleNotificationRedirection(
                        context,
                        notification.getNotificationData(),
                        notification.getNotificationData().getUrl()
                );
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Event Tracking
                ((BaseActivity) context).eventTracking(getString(R.string.ga_category_notification),
                        getString(R.string.ga_event_action_pull_to_refresh));

                // Reload data
                reloadNotificationData();
            }
        });
    }

    // Notification list get api
    private void notificationListGetRequest(final int page) {
        // Set loading status as true
        isLoading = true;

        // Check page then add loading footer view
        if (page == 1) {
            // Set notification loading state
            showNotificationLoadingState();
        } else {
            // Set loading content
            loadingFooterView = (ViewGroup) layoutInflater.inflate(R.layout.content_data_loading, null);

            // Set loading footer view
            notificationListView.addFooterView(loadingFooterView);
        }

        // Send request to get notification list
        notificationListCall = APIsUtil.getInstance().newCall(APIsUtil.getNotificationList(context, page));
        notificationListCall.enqueue(new Callback() {
            // OkHttp calls back on a background thread, so every view change is posted with
            // runOnUiThread. A failure on any page replaces the whole list with the empty state
            // and stops paging until a reload. A call the reload cancelled is ignored.
            @Override
            public void onFailure(Call call, final IOException e) {
                // Handling failure of api call
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (call.isCanceled()) {
                            return;
                        }

                        // Set notification empty state
                        showNotificationEmptyState();

                        // Check failed api call
                        ((BaseActivity) context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            // Any non-2xx reply is treated like a failure, and the empty state replaces the list.
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Check successful response
                if (response.isSuccessful()) {
                    // Get notification pagination from json
                    Gson gson = new Gson();
                    // The body is read here, off the UI thread, since it is a stream that can be
                    // consumed only once. Gson yields null for an empty body, which leaves the
                    // list unchanged apart from clearing the loading flag and footer.
                    final NotificationPagination notificationPagination = gson.fromJson(response.body().string(),
                            NotificationPagination.class);

                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reply to a call that a reload cancelled is dropped
                            if (call.isCanceled()) {
                                return;
                            }

                            // Set loading status as false
                            isLoading = false;

                            // Remove loading footer view
                            notificationListView.removeFooterView(loadingFooterView);

                            // Check notification pagination
                            if (notificationPagination != null) {
                                // Set has more data boolean
                                hasMoreData = !StringUtil.isNullOrEmpty(notificationPagination.getPaginationPaging().getNext());

                                // Check notification list
                                if (notificationPagination.getNotificationList() != null) {
                                    // Check notification list size
                                    if (notificationPagination.getNotificationList().size() > 0) {
                                        // Show notification list
                                        showNotificationList();

                                        // Add notification list to notification list view adapter
                                        notificationListViewAdapter.addNotificationList(notificationPagination.getNotificationList());
                                        // An empty later page changes nothing. Only an empty page
                                        // 1 shows the empty state.
                                        notificationListViewAdapter.notifyDataSetChanged();

                                    } else if (page == 1) {
                                        // Show notification empty state
                                        showNotificationEmptyState();
                                    }
                                }
                            }
                        }
                    });
                } else {
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (call.isCanceled()) {
                                return;
                            }

                            // Set notification empty state
                            showNotificationEmptyState();

                            // Check failed api call response
                            ((BaseActivity) context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }

    // Show notification list
    private void showNotificationList() {
        swipeRefreshLayout.setRefreshing(false);
        notificationListView.setVisibility(View.VISIBLE);
        notificationLoadingStatePanel.setVisibility(View.GONE);
        notificationEmptyStateTextView.setVisibility(View.GONE);
    }

    // Show notification loading state
    private void showNotificationLoadingState() {
        // Page 1 uses this full-screen panel in place of the list footer used for later pages.
        swipeRefreshLayout.setRefreshing(false);
        notificationListView.setVisibility(View.GONE);
        notificationLoadingStatePanel.setVisibility(View.VISIBLE);
        notificationEmptyStateTextView.setVisibility(View.GONE);
    }

    // Show notification empty state
    private void showNotificationEmptyState() {
        // Clearing the flags here is what makes a failed request end paging. Scrolling asks for no
        // further page until a reload gets a reply with a next link.
        isLoading = false;
        hasMoreData = false;

        swipeRefreshLayout.setRefreshing(false);
        notificationListView.setVisibility(View.GONE);
        notificationLoadingStatePanel.setVisibility(View.GONE);
        notificationEmptyStateTextView.setVisibility(View.VISIBLE);
    }

    // Notification mark read api
    private void notificationMarkReadPutRequest(final Notification notification) {
        // Send request to mark notification as read
        APIsUtil.getInstance().newCall(APIsUtil.putNotificationMarkRead(context, notification)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Handling failure of api call
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Check failed api call
                        ((BaseActivity) context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Check successful response
                if (response.isSuccessful()) {
                    response.close();
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        // A successful mark-read refetches from page 1, dropping any later pages
                        // already loaded.
                        @Override
                        public void run() {
                            // Reload data
                            reloadNotificationData();
                        }
                    });
                } else {
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Check failed api call response
                            ((BaseActivity) context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }

    // Reload notification data
    public void reloadNotificationData() {
        // The adapter is null until the list is set up, so calling this earlier, or after context
        // was null, does nothing. Resetting the page and clearing rows makes the reply start a
        // fresh list instead of appending, and cancelling the request still in flight keeps its
        // older page out of that list.
        if (notificationListViewAdapter != null) {
            if (notificationListCall != null) {
                notificationListCall.cancel();
            }

            // Reset page
            page = 1;

            // Clear notification list view adapter
            notificationListViewAdapter.clearNotificationList();
            notificationListViewAdapter.notifyDataSetChanged();

            notificationListGetRequest(page);
        }
    }

}
