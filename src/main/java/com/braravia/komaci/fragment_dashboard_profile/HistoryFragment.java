package com.braravia.komaci.fragment_dashboard_profile;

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
import com.braravia.komaci.adapter.HistoryListViewAdapter;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.model.KashOutHistoryPagination;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Paged list of cash-out history. Page 1 swaps the whole screen for a loading panel. Later pages
 * are appended under the list, with a loading footer shown while they are fetched. isLoading and
 * hasMoreData together decide whether the next page may be requested.
 */
public class HistoryFragment extends BaseFragment
{
    private View view;
    private LayoutInflater layoutInflater;

    private Context context;
    private int page;
    private HistoryListViewAdapter historyListViewAdapter;
    private ViewGroup footerView;
    private ViewGroup loadingFooterView;
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    // the latest history request, which a refresh cancels
    private Call historyListCall;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView historyListView;
    private LinearLayout historyLoadingStatePanel;
    private TextView historyEmptyStateTextView;

    public HistoryFragment newInstance(final Context context)
    {
        Bundle args = new Bundle();
        HistoryFragment fragment = new HistoryFragment();
        fragment.context = context;
        fragment.page = 1;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // INFLATE THE LAYOUT FOR THIS FRAGMENT
        view = inflater.inflate(R.layout.fragment_history,container,false);

        // context is set only by newInstance, so a fragment the system recreates on its own has it
        // null. The app then restarts from the splash screen instead of building this screen.
        if(context == null)
        {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        }
        else
        {
            //initialize all components
            initializeComponents();

            //setup history list view
            setupHistoryListView();

            //execute history get request
            historyListGetRequest(page);
        }

        return(view);
    }

    //initialize all components
    private void initializeComponents()
    {
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        historyListView = view.findViewById(R.id.listView_history);
        historyLoadingStatePanel = view.findViewById(R.id.panel_loading_state_history);
        historyEmptyStateTextView = view.findViewById(R.id.textView_empty_state_history);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                reloadHistoryData();
            }
        });

        historyEmptyStateTextView.setText(SingletonUtil.getInstance().getStringValue("empty_state_history"));
    }

    //setup history list view
    private void setupHistoryListView()
    {
        //inflate footer view
        layoutInflater = getLayoutInflater();
        // The footer shows the cash-out text from the shared variables.
        footerView = (ViewGroup) layoutInflater.inflate(R.layout.footer_list_view_transaction, historyListView, false);
        TextView minimuKEarningsRequiredTextView = footerView.findViewById(R.id.textView_minimum_kearnings_required);
        minimuKEarningsRequiredTextView.setText(SingletonUtil.getInstance().getVariable().getCashOutText());
        historyListView.addFooterView(footerView, null, false);

        //setup the adapter
        historyListViewAdapter = new HistoryListViewAdapter(context);
        historyListView.setAdapter(historyListViewAdapter);

        //setup the history list view scroll listener
        historyListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

                if(historyListView.getChildAt(0) != null)
                {
                    // Pull-to-refresh is enabled only while the first row sits flush with the top.
                    // A downward swipe anywhere else in the list scrolls instead of reloading.
                    swipeRefreshLayout.setEnabled((historyListView.getFirstVisiblePosition() == 0) && (historyListView.getChildAt(0).getTop() == 0));
                }

                // This fires when the last item is visible in a nonempty list. onScroll is called
                // many times, so isLoading keeps it to one request per page. hasMoreData stops
                // paging after the last page or after any failure.
                if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
                {
                    if(!isLoading && hasMoreData)
                    {
                        // The page counter advances before the request and is not rolled back if
                        // the request fails.
                        page++;
                        historyListGetRequest(page);
                    }
                }
            }
        });
    }

    //method to execute history get request
    private void historyListGetRequest(final int page)
    {
        //set loading
        isLoading = true;

        // isLoading is raised before the call is enqueued. It is cleared only on the UI thread
        // once a response or failure is handled.
        if(page == 1)
        {
            //show loading state
            showHistoryLoadingState();
        }
        else
        {
            //remove current footer view and display loading footer view
            historyListView.removeFooterView(footerView);
            // A fresh loading footer is inflated for each later page. It is removed when that
            // page's response arrives or on refresh.
            loadingFooterView = (ViewGroup) layoutInflater.inflate(R.layout.content_data_loading, null);
            historyListView.addFooterView(loadingFooterView);
        }

        //request for history records
        historyListCall = APIsUtil.getInstance().newCall(APIsUtil.getHistoryList(context,page));
        historyListCall.enqueue(new Callback()
        {
            // OkHttp runs these callbacks off the main thread, so every view change is posted
            // through the activity. The context must be a BaseActivity. A call that a refresh
            // cancelled changes nothing.
            @Override
            public void onFailure(Call call, final IOException e)
            {
                ((BaseActivity)context).runOnUiThread(new Runnable()
                {
                    // Any failure, on the first or a later page, hides the list and sets
                    // hasMoreData to false. Paging then stops until a pull-to-refresh.
                    @Override
                    public void run()
                    {
                        if(call.isCanceled())
                        {
                            return;
                        }

                        //show empty state layout
                        showHistoryEmptyState();

                        //handle failed api call
                        ((BaseActivity)context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
                if(response.isSuccessful())
                {
                    //deserialize data here
                    Gson gson = new Gson();
                    // The body is read here on the network thread, and it can be consumed only
                    // once.
                    final KashOutHistoryPagination kashOutHistoryPagination = gson.fromJson(response.body().string(), KashOutHistoryPagination.class);

                    ((BaseActivity)context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(call.isCanceled())
                            {
                                return;
                            }

                            //set not loading
                            isLoading = false;

                            //remove loading footer view
                            historyListView.removeFooterView(loadingFooterView);

                            // hasMoreData follows the server: a null or empty next link marks the
                            // last page. A null result only clears isLoading and removes the
                            // loading footer.
                            if(kashOutHistoryPagination != null)
                            {
                                //update has more data
                                hasMoreData = !StringUtil.isNullOrEmpty(kashOutHistoryPagination.getPaginationPaging().getNext());

                                //update logged in user cash out data
                                User loggedInUser = CacheManagerUtil.getInstance().getLoggedInUserData(context);
                                // The cached logged-in user is overwritten with the earnings and
                                // cash-out amount from every page, not only the first.
                                loggedInUser.setkEarnings(kashOutHistoryPagination.getkEarnings());
                                loggedInUser.setCashOutAmount(kashOutHistoryPagination.getCashOutAmount());
                                CacheManagerUtil.getInstance().saveLoggedInUserData(context,loggedInUser);

                                //update various label on screen
                                TextView kashEarnedTextView = SingletonUtil.getInstance().getKashEarnedTextView();
                                // Locale.ENGLISH keeps ASCII digits whatever the device locale, so
                                // earnings of 25 show as "$25". getkEarnings must return an
                                // integer type for %d.
                                kashEarnedTextView.setText(String.format(Locale.ENGLISH,"$%d",kashOutHistoryPagination.getkEarnings()));

                                if(kashOutHistoryPagination.getKashOutHistoryList() != null)
                                {
                                    if(kashOutHistoryPagination.getKashOutHistoryList().size() > 0)
                                    {
                                        //show history list view
                                        showHistoryList();

                                        //add data into list view adapter
                                        historyListViewAdapter.addKashOutHistoryList(kashOutHistoryPagination.getKashOutHistoryList());
                                        historyListViewAdapter.notifyDataSetChanged();

                                        //inflate footer view with minimum k earnings amount required
                                        //when the last page leaves the list without its footer
                                        if(!hasMoreData && historyListView.getFooterViewsCount() == 0)
                                        {
                                            footerView = (ViewGroup) layoutInflater.inflate(R.layout.footer_list_view_transaction, historyListView, false);
                                            TextView minimuKEarningsRequiredTextView = footerView.findViewById(R.id.textView_minimum_kearnings_required);
                                            minimuKEarningsRequiredTextView.setText(SingletonUtil.getInstance().getVariable().getCashOutText());
                                            historyListView.addFooterView(footerView, null, false);
                                        }
                                    }
                                    else
                                    {
                                        // An empty later page leaves the rows already shown in
                                        // place. Only an empty first page shows the empty state.
                                        if(page == 1)
                                        {
                                            //display no history record found panel
                                            showHistoryEmptyState();
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
                else
                {
                    ((BaseActivity)context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(call.isCanceled())
                            {
                                return;
                            }

                            //show empty state layout
                            showHistoryEmptyState();

                            //handle failed api call response
                            ((BaseActivity)context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }

    //show history list
    private void showHistoryList()
    {
        swipeRefreshLayout.setRefreshing(false);
        historyListView.setVisibility(View.VISIBLE);
        historyLoadingStatePanel.setVisibility(View.GONE);
        historyEmptyStateTextView.setVisibility(View.GONE);
    }

    //show history loading panel when load data
    private void showHistoryLoadingState()
    {
        // The swipe spinner is hidden because the full-screen loading panel already shows
        // progress.
        swipeRefreshLayout.setRefreshing(false);
        historyListView.setVisibility(View.GONE);
        historyLoadingStatePanel.setVisibility(View.VISIBLE);
        historyEmptyStateTextView.setVisibility(View.GONE);
    }

    //show empty state panel when there is no data
    private void showHistoryEmptyState()
    {
        //set not loading
        isLoading = false;

        //set can't load more
        hasMoreData = false;

        // Besides switching panels, this clears isLoading and hasMoreData, so reaching the empty
        // state ends paging until the next refresh.
        swipeRefreshLayout.setRefreshing(false);
        historyListView.setVisibility(View.GONE);
        historyLoadingStatePanel.setVisibility(View.GONE);
        historyEmptyStateTextView.setVisibility(View.VISIBLE);
    }

    //reload history data
    private void reloadHistoryData()
    {
        // hasMoreData is held false while the list is cleared, so scroll callbacks from the
        // emptied list cannot start a second request. The page 1 response sets it again. The
        // request still in flight is cancelled, so its older page is not added to the new list.
        historyListCall.cancel();

        page = 1;

        //set not loading
        isLoading = false;

        //set can't load more
        hasMoreData = false;

        //remove loading footer view anyway
        historyListView.removeFooterView(loadingFooterView);

        //clear existing history list data
        historyListViewAdapter.clearKashOutHistoryList();
        historyListViewAdapter.notifyDataSetChanged();

        //execute history get request
        historyListGetRequest(page);
    }
}
