/*
 * Shows the user's proposal-type sponsorships as a paged list. onCreateView builds a header with a
 * link to KashEarningActivity, attaches the grid adapter, asks the server for page 1 and sets up
 * pull-to-refresh. Every request goes through mySponsorshipListGetRequest, which swaps the end
 * footer for a loading footer, enqueues an OkHttp call and applies the parsed
 * SponsorshipPagination on the UI thread. Scrolling to the last row asks for the next page while
 * hasMoreData is true, and reloadData starts again from page 1. The scroll listener, the callbacks
 * and reloadData share isLoading, hasMoreData, page and the two footer references.
 */
package com.braravia.komaci.fragment_dashboard_my_sponsorship;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.KashEarningActivity;
import com.braravia.komaci.adapter.SponsorshipGridListViewAdapter;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.model.SponsorshipPagination;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ProposalFragment extends BaseFragment {

    /**
     * Assigned only in newInstance. A fragment built any other way reaches onCreateView with this
     * still null.
     */
    private Context context;
    private View view;
    private String sponsorshipType;
    /**
     * Set when a request is sent and cleared in each of its callbacks. Both the scroll listener
     * and reloadData refuse to start a request while it is true, so the many onScroll calls made
     * near the bottom do not send the same page twice.
     */
    private boolean isLoading = false;
    /**
     * Cleared by any failure and by a reply without a next link. reloadData does not reset it, so
     * only a later successful reply can make it true again.
     */
    private boolean hasMoreData = true;
    /**
     * Page last asked for. The scroll listener raises it before each request, and reloadData sets
     * it back to 1.
     */
    private int page;
    private LayoutInflater layoutInflater;
    /**
     * footerView is the current end footer, either the end-of-list one or the error/empty-state
     * one, and each request removes it first. loadingFooterView is reassigned on every request, so
     * later removals target the view that is actually attached.
     */
    private ViewGroup footerView, loadingFooterView;
    private ListView sponsorshipListView;
    private SponsorshipGridListViewAdapter sponsorshipGridListViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The fields are set on the new instance, not on this one. page starts at 1, as in
     * SponsorshipFragment, so the first request is page 1 and an empty first reply shows the empty
     * state.
     */
    public ProposalFragment newInstance(Context context) {
        Bundle args = new Bundle();
        ProposalFragment proposalFragment = new ProposalFragment();
        proposalFragment.context = context;
        proposalFragment.sponsorshipType = "proposal";
        proposalFragment.page = 1;
        proposalFragment.setArguments(args);
        return proposalFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ms_proposal, container, false);
        // The host is cast to BaseActivity here and in every callback, so this fragment must live
        // in a BaseActivity.
        if(context == null ) {
            ((BaseActivity)getContext()).startSplashScreenActivity(getContext());
        }
        else {
            // initializeComponents must run first because the adapter setup and the request both
            // use the list view and the inflater it assigns.
            initializeComponents();
            setupSponsorshipGridView();
            mySponsorshipListGetRequest(sponsorshipType, page);
            setupSwipeRefreshLayout();
        }
        return view;
    }

    private void initializeComponents() {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        sponsorshipListView = view.findViewById(R.id.listView_sponsorship);
        layoutInflater = LayoutInflater.from(context);
        ViewGroup headerView = (ViewGroup)layoutInflater.inflate(R.layout.header_grid_view_sponsorship_ms_proposal, sponsorshipListView, false);
        LinearLayout imageViewKashOut = headerView.findViewById(R.id.imageView_kash_out);
        imageViewKashOut.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                ((BaseActivity)context).startAppActivity(new Intent(context, KashEarningActivity.class));
            }
        });
        TextView buttonKashOut = headerView.findViewById(R.id.button_kash_out);
        buttonKashOut.setText(SingletonUtil.getInstance().getStringValue("label_kashout"));
        // The header is added as not selectable, and it counts in the totalItemCount that the
        // scroll listener compares against.
        sponsorshipListView.addHeaderView(headerView, null, false);
        footerView = (ViewGroup) layoutInflater.inflate(R.layout.footer_grid_view_sponsorship, sponsorshipListView, false);
        loadingFooterView = (ViewGroup) layoutInflater.inflate(R.layout.content_data_loading, sponsorshipListView, false);
        // This end footer is in place before the first request, which removes it again at once.
        sponsorshipListView.addFooterView(footerView, null, false);
        sponsorshipListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row, footers included, is on screen. Example: 1 header + 10
                // rows + 1 footer gives a total of 12, so first visible 4 with 8 visible adds up
                // to 12 and triggers a load. A list short enough to fit on screen also meets the
                // condition. The check on 0 skips a list with no rows at all.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                    if(ProposalFragment.this.isLoading == false && hasMoreData) {
                        page += 1;
                        mySponsorshipListGetRequest(sponsorshipType, page);
                    }
                }
            }
        });
    }

    private void setupSponsorshipGridView() {
        sponsorshipGridListViewAdapter = new SponsorshipGridListViewAdapter(context, sponsorshipType, true);
        sponsorshipListView.setAdapter(sponsorshipGridListViewAdapter);
    }

    private void setupSwipeRefreshLayout(){
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });
    }

    /**
     * The parameters shadow the fields, so the callbacks' page == 1 test uses the page this call
     * asked for, even if reloadData changes the field before the reply arrives.
     */
    private void mySponsorshipListGetRequest(String sponsorshipType, int page) {
        isLoading = true;
        sponsorshipListView.removeFooterView(footerView);
        // A new loading view is inflated each time with no parent, and the field is pointed at it
        // so the callbacks and reloadData remove this exact view.
        loadingFooterView = (ViewGroup) layoutInflater.inflate(R.layout.content_data_loading, null);
        sponsorshipListView.addFooterView(loadingFooterView);
        // OkHttp runs these callbacks off the main thread, so every view change below is posted
        // through runOnUiThread on the host activity.
        APIsUtil.getInstance().newCall(APIsUtil.getMySponsorshipList(context, sponsorshipType, page)).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                ((BaseActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        // A failure stops scroll paging until a successful reply sets hasMoreData
                        // again.
                        hasMoreData = false;
                        swipeRefreshLayout.setRefreshing(false);
                        sponsorshipListView.removeFooterView(loadingFooterView);
                        showSponsorshipListErrorEmptyState("Failed to load sponsorship list");
                        ((BaseActivity)context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    // The body is read and parsed on the background thread before anything is
                    // posted. Gson gives null for an empty body, which the null check below
                    // handles by only clearing the loading state.
                    SponsorshipPagination sponsorshipPagination = gson.fromJson(response.body().string(), SponsorshipPagination.class);
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            swipeRefreshLayout.setRefreshing(false);
                            sponsorshipListView.removeFooterView(loadingFooterView);
                            if (sponsorshipPagination != null) {
                                // A null or empty next link ends paging. Example: next is empty,
                                // hasMoreData becomes false, and populateSponsorshipListData then
                                // appends the end-of-list footer.
                                hasMoreData = !StringUtil.isNullOrEmpty(sponsorshipPagination.getPaginationPaging().getNext());
                                if (sponsorshipPagination.getSponsorshipList() != null && sponsorshipPagination.getSponsorshipList().size() > 0) {
                                    populateSponsorshipListData(sponsorshipPagination.getSponsorshipList());
                                }
                                else if(page == 1) {
                                    showSponsorshipListErrorEmptyState(SingletonUtil.getInstance().getStringValue("no_proposal_available"));
                                }
                            }
                        }
                    });
                }
                else {
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            hasMoreData = false;
                            swipeRefreshLayout.setRefreshing(false);
                            sponsorshipListView.removeFooterView(loadingFooterView);
                            showSponsorshipListErrorEmptyState(SingletonUtil.getInstance().getStringValue("failed_to_load_sponsorship_list"));
                            ((BaseActivity)context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Appends rows to what the adapter already holds. On the last page it adds a newly inflated
     * end-of-list footer, which ends up last because the loading footer was removed just before
     * this call.
     */
    private void populateSponsorshipListData(List<Sponsorship> sponsorshipList) {
        sponsorshipGridListViewAdapter.addSponsorshipList(sponsorshipList);
        sponsorshipGridListViewAdapter.notifyDataSetChanged();
        if(hasMoreData == false) {
            footerView = (ViewGroup) layoutInflater.inflate(R.layout.footer_grid_view_sponsorship, null);
            sponsorshipListView.addFooterView(footerView);
        }
    }

    /**
     * Replaces the current end footer with the error/empty-state footer and keeps it in
     * footerView, so the next request or reload removes it.
     */
    private void showSponsorshipListErrorEmptyState(String text) {
        sponsorshipListView.removeFooterView(footerView);
        footerView = (ViewGroup) layoutInflater.inflate(R.layout.footer_sponsorship_error_empty_state, null);
        TextView textViewErrorEmptyState = footerView.findViewById(R.id.textView_error_empty_state);
        textViewErrorEmptyState.setText(text);
        sponsorshipListView.addFooterView(footerView);
    }

    /**
     * Does nothing while a request is running or before the views exist. A swipe ignored this way
     * still has its spinner stopped by the running request's callback. Otherwise it detaches both
     * footers, empties the adapter and asks for page 1, and that reply decides hasMoreData.
     */
    public void reloadData() {
        if(isLoading == false && sponsorshipListView != null && sponsorshipGridListViewAdapter != null) {
            sponsorshipListView.removeFooterView(footerView);
            sponsorshipListView.removeFooterView(loadingFooterView);
            page = 1;
            sponsorshipGridListViewAdapter.clearSponsorshipList();
            sponsorshipGridListViewAdapter.notifyDataSetChanged();
            mySponsorshipListGetRequest(sponsorshipType, page);
        }
    }
}
