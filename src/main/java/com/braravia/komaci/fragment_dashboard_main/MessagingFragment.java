/*
 * Shows the dashboard's conversation list. Data is fetched over HTTP with OkHttp, parsed with Gson
 * into MessagingPagination and fed into a MessagingListViewAdapter, while the screen switches
 * between loading, list and empty panels. Only reloadData starts a fetch, either from
 * pull-to-refresh or when called from outside. It clears the adapter first, so each fetch refills
 * the list from scratch. updateMessagingList changes a conversation already in the adapter in
 * place with realtime chat data.
 */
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
import com.braravia.komaci.adapter.MessagingListViewAdapter;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.model.Messaging;
import com.braravia.komaci.model.MessagingPagination;
import com.braravia.komaci.model.RealTimeChat;
import com.braravia.komaci.model.RealTimeChatData;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MessagingFragment extends BaseFragment {

    private LinearLayout toolbar;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView messagingListView;

    private MessagingListViewAdapter messagingListViewAdapter;

    private LinearLayout messagingLoadingStatePanel;
    private TextView messagingEmptyStateTextView;

    /**
     * Only ever set to 1, by newInstance and reloadData. It is used only to decide whether an
     * empty response shows the empty state.
     */
    private int page;

    private Context context;
    private View view;

    /**
     * An instance method that returns a new fragment with its context set and page 1; the context
     * is not kept in the empty arguments Bundle.
     */
    public MessagingFragment newInstance(Context context) {

        Bundle args = new Bundle();

        MessagingFragment fragment = new MessagingFragment();
        fragment.context = context;
        fragment.page = 1;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_messaging, container, false);

        // A null context means this instance did not come from newInstance: no setup happens, so
        // the adapter stays null and reloadData does nothing.
        if (context == null) {

            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        }
        else {

            initializeComponents();
            setupToolbar();
            setupMessagingListView();
        }

        return view;
    }

    //region Components

    /**
     * Method to reference the components
     */
    private void initializeComponents() {

        toolbar = view.findViewById(R.id.toolbar);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        messagingListView = view.findViewById(R.id.listView_messaging);
        messagingLoadingStatePanel = view.findViewById(R.id.panel_loading_state_messaging);
        messagingEmptyStateTextView = view.findViewById(R.id.textView_empty_state_messaging);
        messagingEmptyStateTextView.setText(SingletonUtil.getInstance().getStringValue("empty_state_messages"));
    }

    //endregion

    //region Toolbar

    /**
     * Method to setup the toolbar, displaying the title
     */
    private void setupToolbar() {
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("messaging_title"), 0, null);
    }

    //endregion

    //region Messaging List View

    /**
     * Method to setup the messaging list view and event listener
     */
    private void setupMessagingListView() {

        // reloadData checks this adapter for null, so calls made before this point are ignored.
        messagingListViewAdapter = new MessagingListViewAdapter(context);
        messagingListView.setAdapter(messagingListViewAdapter);

        messagingListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // No child exists while the list is empty, and then the refresh layout keeps its
                // last enabled state.
                if (messagingListView.getChildAt(0) != null) {

                    // Pull-to-refresh is enabled only when the first row is fully at the top. For
                    // example, position 0 with a top of -12 px disables it, so the gesture scrolls
                    // the list up instead.
                    swipeRefreshLayout.setEnabled(messagingListView.getFirstVisiblePosition() == 0 && messagingListView.getChildAt(0).getTop() == 0);
                }
            }
        });

        messagingListViewAdapter.setOnItemClickListener(new MessagingListViewAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, Messaging messagingItem) {

                ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_chat), context.getString(R.string.ga_event_action_view_single_chat));
                ((DashboardActivity) context).startChatActivity(messagingItem);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                ((BaseActivity) context).eventTracking(getString(R.string.ga_category_chat), getString(R.string.ga_event_action_pull_to_refresh));
                reloadData();
            }
        });
    }

    //endregion

    //region HTTP Request

    /**
     * Method to call GET messaging list HTTP request
     */
    private void messagingListGetRequest(final int page) {

        // Needs a context, because the request, the UI-thread posts and the error handling all go
        // through it.
        if (context == null) { return; }

        // Hides the list and the empty text until the call finishes. This also stops the
        // pull-to-refresh spinner, since the loading panel replaces it.
        showMessagingLoadingState();

        // The request is built from the context alone; page is not part of it.
        Call call = APIsUtil.getInstance().newCall(APIsUtil.getMessagingList(context));

        call.enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {

                ((BaseActivity) context).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        showMessagingEmptyState();
                        ((BaseActivity) context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                if (response.isSuccessful()) {

                    // The body is read and parsed on the background thread before posting. A null
                    // result is handled inside the posted runnable.
                    final MessagingPagination messagingPagination = new Gson().fromJson(response.body().string(), MessagingPagination.class);

                    ((BaseActivity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // When the result or its list is null, nothing changes and the loading
                            // panel stays visible.
                            if (messagingPagination != null && messagingPagination.getMessagingList() != null) {

                                // Items are appended to the adapter, not swapped in; reloadData
                                // clears it first, so the list holds only this response.
                                if (messagingPagination.getMessagingList().size() > 0) {

                                    showMessagingList();
                                    messagingListViewAdapter.addMessagingList(messagingPagination.getMessagingList());
                                    messagingListViewAdapter.notifyDataSetChanged();
                                }
                                else if (page == 1) {

                                    showMessagingEmptyState();
                                }
                            }
                        }
                    });
                }
                else {

                    ((BaseActivity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            showMessagingEmptyState();
                            ((BaseActivity) context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }

    //endregion

    //region Loading States

    /**
     * Method to show messaging list
     */
    private void showMessagingList() {

        // Each of these three state methods stops the refresh spinner, so it ends whatever the
        // outcome.
        swipeRefreshLayout.setRefreshing(false);
        messagingListView.setVisibility(View.VISIBLE);
        messagingLoadingStatePanel.setVisibility(View.GONE);
        messagingEmptyStateTextView.setVisibility(View.GONE);
    }

    /**
     * Method to show the messaging loading state
     */
    private void showMessagingLoadingState() {

        swipeRefreshLayout.setRefreshing(false);
        messagingListView.setVisibility(View.GONE);
        messagingLoadingStatePanel.setVisibility(View.VISIBLE);
        messagingEmptyStateTextView.setVisibility(View.GONE);
    }

    /**
     * Method to show the empty state for the messaging list
     */
    private void showMessagingEmptyState() {

        swipeRefreshLayout.setRefreshing(false);
        messagingListView.setVisibility(View.GONE);
        messagingLoadingStatePanel.setVisibility(View.GONE);
        messagingEmptyStateTextView.setVisibility(View.VISIBLE);
    }

    //endregion

    //region Reload Data

    /**
     * Method to reload the messaging list data
     */
    public void reloadData() {

        if (messagingListViewAdapter != null) {

            // Old rows are cleared and the view told before the request, so stale conversations do
            // not stay on screen while loading.
            page = 1;
            messagingListViewAdapter.clearMessagingList();
            messagingListViewAdapter.notifyDataSetChanged();
            messagingListGetRequest(page);
        }
    }

    /**
     * Method to update the messaging list using realtime chat listener data
     * @param realTimeChat - realtime chat listener object
     */
    public void updateMessagingList(RealTimeChat realTimeChat) {

        // realTimeChat must not be null. Null chat data, a missing adapter or a missing list makes
        // this a no-op.
        RealTimeChatData realTimeChatData = realTimeChat.getRealTimeChatData();

        if (realTimeChatData != null && messagingListViewAdapter != null && messagingListViewAdapter.getMessagingList() != null) {

            for (Messaging messagingItem: messagingListViewAdapter.getMessagingList()) {

                // Only the first matching conversation is updated, because of the break. A
                // conversation not in the list is not added.
                if (realTimeChatData.getConversationId() == messagingItem.getConversationId()) {

                    // isFromMe is an int; only 1 counts as from me, and any other value counts as
                    // not.
                    messagingItem.setFromMe(realTimeChatData.getIsFromMe() == 1);
                    messagingItem.setTimestamp(realTimeChatData.getTimestamp());
                    messagingItem.setLatestMessage(realTimeChatData.getLatestMessage());
                    messagingItem.setNumberOfNewMessage(realTimeChatData.getNumberOfNewMessage());

                    messagingListViewAdapter.notifyDataSetChanged();

                    break;
                }
            }
        }
    }

    //endregion
}
