/*
 * Shows the logged-in user's transactions as a paged list, fetched page by page over OkHttp and
 * parsed with Gson into a TransactionPagination. onCreateView wires the views, builds the list
 * with its cash-out status footer and requests page 1. After that, the scroll listener asks for
 * the next page when the end of the list shows, and pull-to-refresh clears the rows and starts
 * again from page 1. mPage, mIsLoading and mHasMoreData are shared by the scroll listener, the
 * response handler and the refresh, so scrolling cannot start a page while another is loading.
 * Each good response also writes the earnings into the cached user and the shared earnings text
 * view.
 */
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
import com.braravia.komaci.adapter.TransactionListViewAdapter;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.model.TransactionPagination;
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
import okhttp3.Request;
import okhttp3.Response;

public class TransactionFragment extends BaseFragment {

    /**
     * Set only by newInstance. The network callbacks cast it to BaseActivity, so it must be one.
     */
    private Context mContext;
    private View mView;
    private ListView mTransactionListView;
    private LinearLayout mTransactionLoadingStatePanel;
    private TextView mTransactionEmptyStateTextView;
    /**
     * Spinner footer shown at the end of the list while a later page loads. A new one is inflated
     * for every page after the first.
     */
    private ViewGroup mLoadingFooterView;
    /**
     * Cash-out status legend under the rows. It is removed when a later page is requested and
     * rebuilt when the last page arrives.
     */
    private ViewGroup mFooterView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private LayoutInflater mLayoutInflater;

    private TransactionListViewAdapter mTransactionListViewAdapter;

    /**
     * 1-based page of the latest request. The scroll listener increments it and a refresh resets
     * it to 1.
     */
    private int mPage;

    /**
     * True from the moment a request starts until its response or failure is handled. While it is
     * true, scrolling requests nothing.
     */
    private boolean mIsLoading = false;
    /**
     * Cleared when a response has no next link, or by any failure. Once false, scrolling stops
     * paging until a refresh response sets it again.
     */
    private boolean mHasMoreData = true;

    /**
     * The latest list request, which a refresh cancels.
     */
    private Call mTransactionListCall;

    /**
     * Builds a separate fragment that starts at page 1. The context is kept in a field, not in the
     * arguments Bundle, so a fragment that the system recreates has a null mContext.
     */
    public TransactionFragment newInstance(Context context) {

        Bundle args = new Bundle();
        TransactionFragment fragment = new TransactionFragment();
        fragment.mContext = context;
        fragment.mPage = 1;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_transaction, container, false);

        // A null mContext means the fragment was not built through newInstance. In that case the
        // user is sent to the splash screen and the inflated view stays unpopulated.
        if (mContext == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            initializeComponents();
            setupTransactionListView();
            // Requesting page 1 here also sets mTransactionListCall before any refresh can cancel
            // it.
            transactionListGetRequest(mPage);
        }

        return mView;
    }

    private void initializeComponents() {

        mSwipeRefreshLayout = mView.findViewById(R.id.swipeRefreshLayout);
        mTransactionListView = mView.findViewById(R.id.listView_transaction);
        mTransactionLoadingStatePanel = mView.findViewById(R.id.panel_loading_state_transaction);
        mTransactionEmptyStateTextView = mView.findViewById(R.id.textView_empty_state_transaction);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadTransactionData();
            }
        });

        mTransactionEmptyStateTextView.setText(SingletonUtil.getInstance().getStringValue("empty_state_transactions"));
    }

    private void setupTransactionListView() {

        // The inflater is kept because later footers are inflated in the request and response
        // code.
        mLayoutInflater = getLayoutInflater();
        mFooterView = (ViewGroup) mLayoutInflater.inflate(R.layout.footer_list_view_transaction, mTransactionListView, false);

        final TextView cashOutMinimumRequirementTextView
                = mFooterView.findViewById(R.id.textView_minimum_kearnings_required);

        final TextView cashOutPendingTextView
                = mFooterView.findViewById(R.id.textView_pending_label);

        final TextView cashOutPendingDescriptionTextView
                = mFooterView.findViewById(R.id.textView_pending_desc_label);

        final TextView cashOutProcessingtextView
                = mFooterView.findViewById(R.id.textView_processing_label);

        final TextView cashOutProcessingDescriptionTextView
                = mFooterView.findViewById(R.id.textView_processing_desc_label);

        final TextView cashOutApprovedTextView
                = mFooterView.findViewById(R.id.textView_approved_label);

        final TextView cashOutApprovedDescriptionTextView
                = mFooterView.findViewById(R.id.textView_approved_desc_label);

        CacheManagerUtil.getCountrySelected(mContext);

        cashOutPendingTextView.setText(SingletonUtil.getInstance().getStringValue("cash_out_pending"));

        cashOutPendingDescriptionTextView.setText(SingletonUtil.getInstance().getStringValue("cash_out_pending_desc"));

        cashOutProcessingtextView.setText(SingletonUtil.getInstance().getStringValue("cash_out_processing"));

        cashOutProcessingDescriptionTextView.setText(SingletonUtil.getInstance().getStringValue("cash_out_processing_desc"));

        cashOutApprovedTextView.setText(SingletonUtil.getInstance().getStringValue("cash_out_approved"));

        cashOutApprovedDescriptionTextView.setText(SingletonUtil.getInstance().getStringValue("cash_out_approved_desc"));

        cashOutMinimumRequirementTextView.setText(SingletonUtil.getInstance().getStringValue("cash_out_desc"));

        // Added before setAdapter as a footer that can't be selected. It stays attached until a
        // page after the first is requested.
        mTransactionListView.addFooterView(mFooterView, null, false);

        mTransactionListViewAdapter = new TransactionListViewAdapter(mContext);
        mTransactionListView.setAdapter(mTransactionListViewAdapter);
        mTransactionListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is only allowed while the list is scrolled to the very top
                if (mTransactionListView.getChildAt(0) != null) {
                    mSwipeRefreshLayout.setEnabled(mTransactionListView.getFirstVisiblePosition() == 0 && mTransactionListView.getChildAt(0).getTop() == 0);
                }

                // Load the next page once the end of the list is reached
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0 && !mIsLoading && mHasMoreData) {
                    // totalItemCount counts the footer too, so paging starts when the footer comes
                    // into view. For example, with 10 rows plus the footer the total is 11, and
                    // firstVisibleItem 3 with 8 visible gives 11, which requests page 2.
                    mPage = mPage + 1;
                    transactionListGetRequest(mPage);
                }
            }
        });
    }

    private void transactionListGetRequest(int page) {

        // Set first, so that scroll events fired while the footers change cannot start a second
        // request.
        mIsLoading = true;

        if (page == 1)
            showTransactionLoadingState();
        else {
            // Later pages swap the legend for a spinner at the end of the list and keep the loaded
            // rows visible, instead of showing the full-screen loading panel.
            mTransactionListView.removeFooterView(mFooterView);
            mLoadingFooterView = (ViewGroup) mLayoutInflater.inflate(R.layout.content_data_loading, null);
            mTransactionListView.addFooterView(mLoadingFooterView);
        }

        Request request = APIsUtil.getTransactionList(mContext, page);

        // Every request overwrites this field, so a refresh cancels only the latest call.
        mTransactionListCall = APIsUtil.getInstance().newCall(request);

        // OkHttp runs these callbacks on a background thread, so every view change is posted to
        // the UI thread. This requires mContext to be a BaseActivity. A call that a refresh
        // cancelled changes nothing.
        mTransactionListCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {

                ((BaseActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (call.isCanceled()) {
                            return;
                        }
                        showTransactionEmptyState();
                        ((BaseActivity) mContext).handleFailedApiCall(mContext, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                if (response.isSuccessful()) {
                    // The body is read and parsed on the background thread. Only the parsed object
                    // is handed to the UI thread.
                    final TransactionPagination transactionPagination =
                            new Gson().fromJson(response.body().string(), TransactionPagination.class);

                    ((BaseActivity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (call.isCanceled()) {
                                return;
                            }

                            mIsLoading = false;
                            mTransactionListView.removeFooterView(mLoadingFooterView);

                            if (transactionPagination != null) {
                                // A null or empty next link marks this as the last page. This
                                // stops the scroll listener from asking for more.
                                mHasMoreData = !StringUtil.isNullOrEmpty(transactionPagination.getPaginationPaging().getNext());

                                // The cached user's earnings and cash-out amount are overwritten
                                // with this response's values and saved back, so every page
                                // refreshes them.
                                User loggedInUser = CacheManagerUtil.getInstance().getLoggedInUserData(mContext);
                                loggedInUser.setkEarnings(transactionPagination.getkEarnings());
                                loggedInUser.setCashOutAmount(transactionPagination.getCashOutAmount());
                                CacheManagerUtil.saveLoggedInUserData(mContext, loggedInUser);

                                // Formatted as a whole-dollar value with English digits, for
                                // example 25 becomes "$25".
                                SingletonUtil.getInstance().getKashEarnedTextView().setText(String.format(Locale.ENGLISH, "$%d", transactionPagination.getkEarnings()));

                                if (transactionPagination.getTransactionList() != null) {

                                    if (transactionPagination.getTransactionList().size() > 0) {
                                        showTransactionList();
                                        // Rows are appended to the adapter's existing list. Only
                                        // reloadTransactionData clears it.
                                        mTransactionListViewAdapter.addTransactionList(transactionPagination.getTransactionList());
                                        mTransactionListViewAdapter.notifyDataSetChanged();

                                        // When everything fits on page 1, the footer added in
                                        // setupTransactionListView is still attached. A fresh
                                        // footer is built only once paging has removed it, even
                                        // when a refresh then brings a single page.
                                        if (!mHasMoreData && mTransactionListView.getFooterViewsCount() == 0) {

                                            mFooterView = (ViewGroup) mLayoutInflater.inflate(R.layout.footer_list_view_transaction, mTransactionListView, false);

                                            final TextView footerTextView
                                                    = mFooterView.findViewById(R.id.textView_minimum_kearnings_required);

                                            // Here the minimum-requirement line takes the shared
                                            // variable's cash-out text, while the first footer
                                            // used the "cash_out_desc" string.
                                            footerTextView.setText(SingletonUtil.getInstance().getVariable().getCashOutText());

                                            ((TextView) mFooterView.findViewById(R.id.textView_pending_label)).setText(SingletonUtil.getInstance().getStringValue("cash_out_pending"));
                                            ((TextView) mFooterView.findViewById(R.id.textView_pending_desc_label)).setText(SingletonUtil.getInstance().getStringValue("cash_out_pending_desc"));
                                            ((TextView) mFooterView.findViewById(R.id.textView_processing_label)).setText(SingletonUtil.getInstance().getStringValue("cash_out_processing"));
                                            ((TextView) mFooterView.findViewById(R.id.textView_processing_desc_label)).setText(SingletonUtil.getInstance().getStringValue("cash_out_processing_desc"));
                                            ((TextView) mFooterView.findViewById(R.id.textView_approved_label)).setText(SingletonUtil.getInstance().getStringValue("cash_out_approved"));
                                            ((TextView) mFooterView.findViewById(R.id.textView_approved_desc_label)).setText(SingletonUtil.getInstance().getStringValue("cash_out_approved_desc"));

                                            mTransactionListView.addFooterView(mFooterView, null, false);
                                        }

                                    }

                                    else if(page == 1) {
                                        // An empty later page leaves the loaded rows on screen.
                                        // Only an empty first page switches to the empty state.
                                        showTransactionEmptyState();
                                    }
                                }

                            }
                        }
                    });
                } else {

                    ((BaseActivity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (call.isCanceled()) {
                                return;
                            }
                            // Besides showing the message, showTransactionEmptyState clears
                            // mIsLoading and mHasMoreData and hides any rows already loaded.
                            showTransactionEmptyState();
                            ((BaseActivity) mContext).handleFailedApiCallResponse(mContext, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Each of the three show methods makes one panel visible, hides the other two and stops the
     * refresh spinner.
     */
    private void showTransactionList() {
        mSwipeRefreshLayout.setRefreshing(false);
        mTransactionListView.setVisibility(View.VISIBLE);
        mTransactionLoadingStatePanel.setVisibility(View.GONE);
        mTransactionEmptyStateTextView.setVisibility(View.GONE);
    }

    private void showTransactionLoadingState() {
        mSwipeRefreshLayout.setRefreshing(false);
        mTransactionListView.setVisibility(View.GONE);
        mTransactionLoadingStatePanel.setVisibility(View.VISIBLE);
        mTransactionEmptyStateTextView.setVisibility(View.GONE);
    }

    /**
     * Besides the view change, this ends paging: with mHasMoreData false, only a refresh can make
     * another request.
     */
    private void showTransactionEmptyState() {
        mIsLoading = false;
        mHasMoreData = false;
        mSwipeRefreshLayout.setRefreshing(false);
        mTransactionListView.setVisibility(View.GONE);
        mTransactionLoadingStatePanel.setVisibility(View.GONE);
        mTransactionEmptyStateTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Restarts from page 1 with cleared rows, cancelling the request still in flight so that its
     * older page is not added. mHasMoreData stays false until the new response sets it from the
     * next link.
     */
    private void reloadTransactionData() {

        mTransactionListCall.cancel();
        mPage = 1;
        mIsLoading = false;
        mHasMoreData = false;
        // A spinner added for an in-flight later page would otherwise stay, because that call's
        // cancelled callback returns before removing it.
        mTransactionListView.removeFooterView(mLoadingFooterView);
        mTransactionListViewAdapter.clearTransactionList();
        mTransactionListViewAdapter.notifyDataSetChanged();
        transactionListGetRequest(mPage);
    }

}
