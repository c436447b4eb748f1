/*
 * Shows the user's sponsorship-type entries as a paged list and, when a row is tapped, opens a
 * details or submission screen chosen from its status. onCreateView builds the header, the footers
 * and the adapter, asks for page 1 and sets up pull-to-refresh. The scroll listener asks for the
 * next page while hasMoreData is true, and reloadData goes back to page 1.
 * mySponsorshipListGetRequest swaps the end footer for a loading footer, enqueues an OkHttp call
 * and applies the parsed SponsorshipPagination on the UI thread. The listener, the callbacks and
 * reloadData share isLoading, hasMoreData, page and both footer references.
 */
package com.braravia.komaci.fragment_dashboard_my_sponsorship;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.braravia.komaci.activity.SponsorshipDetailsActivity;
import com.braravia.komaci.activity.SponsorshipSubmissionActivity;
import com.braravia.komaci.adapter.SponsorshipListViewAdapter;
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

public class SponsorshipFragment extends BaseFragment {

    /**
     * Comes from newInstance or, failing that, from onAttach. Every network callback casts it to
     * BaseActivity to reach the UI thread.
     */
    private Context context;
    private View view;
    /**
     * These starting values match what newInstance assigns, so a fragment built with the plain
     * constructor begins in the same state.
     */
    private String sponsorshipType = "sponsorship";
    /**
     * True from sending a request until its callback runs. It stops the scroll listener and
     * reloadData from starting a second one.
     */
    private boolean isLoading = false;
    /**
     * Turned off by a failure or by a reply with no next link. Only a later successful reply turns
     * it back on.
     */
    private boolean hasMoreData = true;
    /**
     * Page last requested. Raised by the scroll listener before each request and reset to 1 by
     * reloadData.
     */
    private int page = 1;
    private LayoutInflater layoutInflater;
    /**
     * The first is the current end footer, either end-of-list or error/empty-state, and each
     * request removes it. The second is re-inflated on every request so removals hit the attached
     * view.
     */
    private ViewGroup sponsorshipListViewFooter, sponsorshipListViewLoadingFooter;
    private ListView sponsorshipListView;
    private SponsorshipListViewAdapter sponsorshipListViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    public SponsorshipFragment newInstance(Context context) {
        Bundle args = new Bundle();
        SponsorshipFragment sponsorshipFragment = new SponsorshipFragment();
        sponsorshipFragment.context = context;
        sponsorshipFragment.sponsorshipType = "sponsorship";
        sponsorshipFragment.page = 1;
        sponsorshipFragment.setArguments(args);
        return sponsorshipFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ms_sponsorship, container, false);
        // onAttach runs before this and fills context from the host when newInstance did not, so
        // this branch is taken only when there is no host context. sponsorshipType and page start
        // with the values newInstance gives them, so a fragment the system recreates asks for the
        // same first page.
        if(context == null) {
            ((BaseActivity)getContext()).startSplashScreenActivity(getContext());
        }
        else {
            initializeComponents();
            mySponsorshipListGetRequest(sponsorshipType, page);
            setupSwipeRefreshLayout();
        }
        return view;
    }

    private void initializeComponents() {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        sponsorshipListView = view.findViewById(R.id.listView_ms_sponsorship);
        // Uses the fragment's own inflater, not one built from the stored context.
        layoutInflater = getLayoutInflater();
        ViewGroup headerView = (ViewGroup)layoutInflater.inflate(R.layout.header_list_view_sponsorship, sponsorshipListView, false);
        LinearLayout imageViewKashOut = headerView.findViewById(R.id.imageView_kash_out);
        imageViewKashOut.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                ((BaseActivity)context).startAppActivity(new Intent(context, KashEarningActivity.class));
            }
        });
        TextView buttonKashOut = headerView.findViewById(R.id.button_kash_out);
        buttonKashOut.setText(SingletonUtil.getInstance().getStringValue("label_kashout"));
        sponsorshipListView.addHeaderView(headerView, null, false);
        sponsorshipListViewFooter = (ViewGroup) layoutInflater.inflate(R.layout.footer_grid_view_sponsorship, sponsorshipListView, false);
        sponsorshipListViewLoadingFooter = (ViewGroup) layoutInflater.inflate(R.layout.content_data_loading, sponsorshipListView, false);
        sponsorshipListView.addFooterView(sponsorshipListViewFooter, null, false);
        // The adapter is set after the header and the first footer have been added.
        sponsorshipListViewAdapter = new SponsorshipListViewAdapter(context);
        sponsorshipListView.setAdapter(sponsorshipListViewAdapter);
        sponsorshipListViewAdapter.setOnItemClickListener(new SponsorshipListViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, Sponsorship sponsorship) {
                // Puts this list's adapter into SingletonUtil before any of the three launches
                // below.
                SingletonUtil.getInstance().setSponsorshipListViewAdapter(sponsorshipListViewAdapter);
                // Copies id into sponsorshipId on the object that is then serialized into the
                // intent.
                sponsorship.setSponsorshipId(sponsorship.getId());
                // Status 4008 always opens details. Status 4001, 4002 or 4004 opens details only
                // when the progress stage is "submit draft" in any letter case, and every other
                // case opens the submission screen. Example: status 4002 with stage "Submit Draft"
                // opens details, while status 4002 with any other stage opens submission. The
                // stage is read only for those three statuses, and it must then be non-null
                // because equalsIgnoreCase is called on it.
                if(sponsorship.getStatus() == 4008) {
                    Intent intent = new Intent(context, SponsorshipDetailsActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                    ((BaseActivity)context).startAppActivity(intent);
                } else if((sponsorship.getStatus() == 4001 ||
                        sponsorship.getStatus() == 4002 ||
                        sponsorship.getStatus() == 4004) &&
                        sponsorship.getProgressStage().equalsIgnoreCase("submit draft")) {
                    Intent intent = new Intent(context, SponsorshipDetailsActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                    ((BaseActivity)context).startAppActivity(intent);
                } else {
                    Intent intent = new Intent(context, SponsorshipSubmissionActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("sponsorship", new Gson().toJson(sponsorship));
                    // Only the submission route adds the sponsorshipType extra. All three routes
                    // pass position and the row as JSON.
                    intent.putExtra("sponsorshipType", "sponsorship");
                    ((BaseActivity)context).startAppActivity(intent);
                }
            }
        });
        sponsorshipListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Triggers once the last row, footers included, is visible. Example: a header, 9
                // rows and a footer give a total of 11, so first visible 3 with 8 visible matches.
                // A total of 0 is skipped. A list that fits on screen also satisfies the check.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
                    if(SponsorshipFragment.this.isLoading == false && hasMoreData) {
                        page += 1;
                        mySponsorshipListGetRequest(sponsorshipType, page);
                    }
                }
            }
        });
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
     * sponsorshipType and page here shadow the fields, so the page == 1 test in the callback sees
     * the page this request was made for.
     */
    private void mySponsorshipListGetRequest(String sponsorshipType, int page) {
        isLoading = true;
        sponsorshipListView.removeFooterView(sponsorshipListViewFooter);
        // Inflated fresh with no parent each time, and stored so that this exact view is the one
        // removed later.
        sponsorshipListViewLoadingFooter = (ViewGroup) layoutInflater.inflate(R.layout.content_data_loading, null);
        sponsorshipListView.addFooterView(sponsorshipListViewLoadingFooter);
        // OkHttp calls back off the main thread, so all view and field changes are posted with
        // runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.getMySponsorshipList(context, sponsorshipType, page)).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                ((BaseActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        // After a failure, reaching the bottom no longer asks for pages until a
                        // successful reply.
                        hasMoreData = false;
                        swipeRefreshLayout.setRefreshing(false);
                        sponsorshipListView.removeFooterView(sponsorshipListViewLoadingFooter);
                        showSponsorshipListErrorEmptyState("Failed to load sponsorship list");
                        ((BaseActivity)context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Gson gson = new Gson();
                    // Read and parsed before switching threads. Gson returns null for an empty
                    // body, in which case only the loading state is cleared.
                    SponsorshipPagination sponsorshipPagination = gson.fromJson(response.body().string(), SponsorshipPagination.class);
                    ((BaseActivity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            swipeRefreshLayout.setRefreshing(false);
                            sponsorshipListView.removeFooterView(sponsorshipListViewLoadingFooter);
                            if (sponsorshipPagination != null) {
                                // An empty or null next link marks this as the last page, which
                                // makes populateSponsorshipListData add the end-of-list footer.
                                hasMoreData = !StringUtil.isNullOrEmpty(sponsorshipPagination.getPaginationPaging().getNext());
                                if (sponsorshipPagination.getSponsorshipList() != null && sponsorshipPagination.getSponsorshipList().size() > 0) {
                                    populateSponsorshipListData(sponsorshipPagination.getSponsorshipList());
                                }
                                else if(page == 1) {
                                    showSponsorshipListErrorEmptyState(SingletonUtil.getInstance().getStringValue("no_sponsorship_available"));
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
                            sponsorshipListView.removeFooterView(sponsorshipListViewLoadingFooter);
                            showSponsorshipListErrorEmptyState(SingletonUtil.getInstance().getStringValue("failed_to_load_sponsorship_list"));
                            ((BaseActivity)context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds the page's rows after those already held. On the last page a newly inflated end-of-list
     * footer goes after them; the loading footer has already been taken off.
     */
    private void populateSponsorshipListData(List<Sponsorship> sponsorshipList) {
        sponsorshipListViewAdapter.addSponsorshipList(sponsorshipList);
        sponsorshipListViewAdapter.notifyDataSetChanged();
        if(hasMoreData == false) {
            sponsorshipListViewFooter = (ViewGroup) layoutInflater.inflate(R.layout.footer_grid_view_sponsorship, null);
            sponsorshipListView.addFooterView(sponsorshipListViewFooter);
        }
    }

    /**
     * The error/empty-state footer replaces the current end footer and is kept in the field, so
     * the next request or reload detaches it.
     */
    private void showSponsorshipListErrorEmptyState(String text) {
        sponsorshipListView.removeFooterView(sponsorshipListViewFooter);
        sponsorshipListViewFooter = (ViewGroup) layoutInflater.inflate(R.layout.footer_sponsorship_error_empty_state, null);
        TextView textViewErrorEmptyState = sponsorshipListViewFooter.findViewById(R.id.textView_error_empty_state);
        textViewErrorEmptyState.setText(text);
        sponsorshipListView.addFooterView(sponsorshipListViewFooter);
    }

    public void reloadData() {
        // Logs on every call, including calls the guard below ignores.
        Log.i("### ", "API Load 1...");
        // Skipped while a request is running or before initializeComponents has run. A refresh
        // spinner started during a running request is stopped by that request's callback.
        // Otherwise it removes both footers, clears the rows and asks for page 1.
        if(!isLoading && sponsorshipListView != null && sponsorshipListViewAdapter != null) {
            sponsorshipListView.removeFooterView(sponsorshipListViewFooter);
            sponsorshipListView.removeFooterView(sponsorshipListViewLoadingFooter);
            page = 1;
            sponsorshipListViewAdapter.clearSponsorshipList();
            sponsorshipListViewAdapter.notifyDataSetChanged();
            mySponsorshipListGetRequest(sponsorshipType, page);
        }
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Keeps a context given by newInstance and fills only a null one from the host, which is
        // the case when the fragment was not made through newInstance.
        if(this.context == null) {
            this.context = getContext();
        }
    }
}
