package com.braravia.komaci.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.adapter.SponsorshipGridListViewAdapter;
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

/**
 * One page of the home feed: the paged two-column grid of public, premium or proposal briefs.
 * Pages load as the list is scrolled to its end, and a swipe refresh starts again from page 1.
 * Every list and flag update runs on the UI thread, so isLoading and hasMoreData need no locking.
 * Taps on a brief are handled by the grid adapter itself.
 */
public class SponsorshipListFragment extends BaseFragment {

    private Context context;
    private View view;
    private String sponsorshipType;
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    private int page;
    private LayoutInflater layoutInflater;
    private ViewGroup footerView, loadingFooterView;
    private ListView sponsorshipListView;
    private SponsorshipGridListViewAdapter sponsorshipGridListViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The fields are set on the new instance, not on this one. sponsorshipType is "public",
     * "premium" or "proposal" and is both the URL segment of the list request and the adapter's
     * type. page starts at 1, so an empty first reply shows the empty state.
     */
    public SponsorshipListFragment newInstance(Context context, String sponsorshipType) {
        Bundle args = new Bundle();
        SponsorshipListFragment sponsorshipListFragment = new SponsorshipListFragment();
        sponsorshipListFragment.context = context;
        sponsorshipListFragment.sponsorshipType = sponsorshipType;
        sponsorshipListFragment.page = 1;
        sponsorshipListFragment.setArguments(args);
        return sponsorshipListFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sponsorship_list, container, false);
        // context is only set in newInstance. A fragment built through the no-arg constructor, as
        // Android does when it recreates fragments, arrives here with null and goes to the splash
        // screen instead of building the list.
        if(context == null) {
            ((BaseActivity)getContext()).startSplashScreenActivity(getContext());
        }
        else {
            // The footer is added before setupSponsorshipGridView calls setAdapter.
            initializeComponents();
            setupSponsorshipGridView();
            sponsorshipListGetRequest(sponsorshipType, page);
            setupSwipeRefreshLayout();
        }
        return view;
    }

    private void initializeComponents() {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        sponsorshipListView = view.findViewById(R.id.listView_sponsorship);
        layoutInflater = LayoutInflater.from(context);
        footerView = (ViewGroup) layoutInflater.inflate(R.layout.footer_grid_view_sponsorship, sponsorshipListView, false);
        loadingFooterView = (ViewGroup) layoutInflater.inflate(R.layout.content_data_loading, sponsorshipListView, false);
        sponsorshipListView.addFooterView(footerView, null, false);
        sponsorshipListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The total counts the rows and all footers. onScroll also fires on layout, so a
                // first page too short to fill the screen fetches the next one at once.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                    // isLoading keeps this to one request at a time, and hasMoreData stops it
                    // after the last page or an error.
                    if(SponsorshipListFragment.this.isLoading == false && hasMoreData) {
                        page += 1;
                        sponsorshipListGetRequest(sponsorshipType, page);
                    }
                }
            }
        });
    }

    /**
     * The home feed is never the user's own list, so the adapter gets isMySponsorship false and
     * shows the earning or state label instead of the my-sponsorship status.
     */
    private void setupSponsorshipGridView() {
        sponsorshipGridListViewAdapter = new SponsorshipGridListViewAdapter(context, sponsorshipType, false);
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

    private void sponsorshipListGetRequest(String sponsorshipType, int page) {
        // Set before enqueueing so scroll events during the call are ignored.
        isLoading = true;
        sponsorshipListView.removeFooterView(footerView);
        // Each request gets a new loading footer. The field always holds the latest one, so the
        // callbacks remove the right view.
        loadingFooterView = (ViewGroup) layoutInflater.inflate(R.layout.content_data_loading, null);
        sponsorshipListView.addFooterView(loadingFooterView);
        APIsUtil.getInstance().newCall(APIsUtil.getSponsorshipList(context, sponsorshipType, page)).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                ((BaseActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        // Paging stays off after a failure until reloadData starts again from page
                        // 1.
                        hasMoreData = false;
                        swipeRefreshLayout.setRefreshing(false);
                        sponsorshipListView.removeFooterView(loadingFooterView);
                        showSponsorshipListErrorEmptyState(SingletonUtil.getInstance().getStringValue("failed_to_load_sponsorship_list"));
                        ((BaseActivity)context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    // Read on the OkHttp thread because string() blocks. The body can only be read
                    // once.
                    SponsorshipPagination sponsorshipPagination = gson.fromJson(response.body().string(), SponsorshipPagination.class);
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            swipeRefreshLayout.setRefreshing(false);
                            sponsorshipListView.removeFooterView(loadingFooterView);
                            if (sponsorshipPagination != null) {
                                // A null or empty next link marks the last page.
                                hasMoreData = !StringUtil.isNullOrEmpty(sponsorshipPagination.getPaginationPaging().getNext());
                                if (sponsorshipPagination.getSponsorshipList() != null && sponsorshipPagination.getSponsorshipList().size() > 0) {
                                    populateSponsorshipListData(sponsorshipPagination.getSponsorshipList());
                                }
                                else if(page == 1) {
                                    // page here is this request's parameter, so only an empty
                                    // first page shows the empty state.
                                    showSponsorshipListErrorEmptyState(sponsorshipType.equalsIgnoreCase("proposal") ?
                                            SingletonUtil.getInstance().getStringValue("no_proposal_available") :
                                            SingletonUtil.getInstance().getStringValue("no_sponsorship_available"));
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
     * Appends to what the adapter already holds. Each request removes the end footer, so it is
     * added back only once the last page has arrived.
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
     * The end footer and the error state share footerView, so after this the next removeFooterView
     * targets this view.
     */
    private void showSponsorshipListErrorEmptyState(String text) {
        sponsorshipListView.removeFooterView(footerView);
        footerView = (ViewGroup) layoutInflater.inflate(R.layout.footer_sponsorship_error_empty_state, null);
        TextView textViewErrorEmptyState = footerView.findViewById(R.id.textView_error_empty_state);
        textViewErrorEmptyState.setText(text);
        sponsorshipListView.addFooterView(footerView);
    }

    /**
     * Can be called before onCreateView, hence the null checks. The call is ignored while a
     * request is in flight, and that request still clears the refresh spinner when it finishes.
     * hasMoreData is recomputed from the first page's reply.
     */
    public void reloadData() {
        if(isLoading == false && sponsorshipListView != null && sponsorshipGridListViewAdapter != null) {
            sponsorshipListView.removeFooterView(footerView);
            sponsorshipListView.removeFooterView(loadingFooterView);
            page = 1;
            sponsorshipGridListViewAdapter.clearSponsorshipList();
            sponsorshipGridListViewAdapter.notifyDataSetChanged();
            sponsorshipListGetRequest(sponsorshipType, page);
        }
    }
}
