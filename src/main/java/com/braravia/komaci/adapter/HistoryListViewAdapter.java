/*
 * Shows cash-out history rows with recipient, date, bank, account number, amount and a colored
 * status label. Entries are appended through addKashOutHistoryList into a lazily created list and
 * reset by clearKashOutHistoryList. Neither method notifies the list, so callers refresh it.
 * Status and link texts come from SingletonUtil's lookup by key rather than from Android string
 * resources. Rows that have detail entries get a link that sends those entries as JSON to
 * KashOutInfoActivity.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.KashOutInfoActivity;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.KashOutHistory;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryListViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until the first add or clear; getCount then returns 0 and getItem returns null.
     */
    private List<KashOutHistory> kashOutHistoryList;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, KashOutHistory kashOutHistory);
    }

    public HistoryListViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return kashOutHistoryList == null ? 0 : kashOutHistoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return kashOutHistoryList == null ? null : kashOutHistoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return kashOutHistoryList == null ? 0 : kashOutHistoryList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder viewHolder;

        // Child views are looked up only for a new row; a recycled row takes its ViewHolder back
        // from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.content_list_view_history, parent, false);

            viewHolder.recipientNameTextView = view.findViewById(R.id.textView_recipient_name);
            viewHolder.kashOutDateTextView = view.findViewById(R.id.textView_kash_out_date);
            viewHolder.bankNameTextView = view.findViewById(R.id.textView_bank_name);
            viewHolder.bankAccountNumberTextView = view.findViewById(R.id.textView_bank_account);
            viewHolder.kashOutAmountTextView = view.findViewById(R.id.textView_transaction_amount);
            viewHolder.statusTextView = view.findViewById(R.id.textView_transaction_status);
            viewHolder.viewMoreInfoTextView = view.findViewById(R.id.textView_view_more_info);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        final KashOutHistory kashOutHistory = (KashOutHistory) getItem(position);

        if (kashOutHistory != null) {
            viewHolder.recipientNameTextView.setText(kashOutHistory.getFullName());
            // The stored transaction date is formatted for display by DateTimeUtil using the
            // current context.
            viewHolder.kashOutDateTextView.setText(DateTimeUtil.getDisplayDateFormat(context, kashOutHistory.getTransactionDate()));
            viewHolder.bankNameTextView.setText(kashOutHistory.getBankName());
            // String.valueOf keeps a numeric account number from being treated by setText as a
            // string resource id.
            viewHolder.bankAccountNumberTextView.setText(String.valueOf(kashOutHistory.getBankAccountNumber()));
            // %d needs an integral amount, and Locale.ENGLISH keeps plain ASCII digits whatever
            // the device locale; for example, 1500 becomes "K$ 1500".
            viewHolder.kashOutAmountTextView.setText(String.format(Locale.ENGLISH, "K$ %d", kashOutHistory.getkAmount()));
            // Each of the three status codes checked here sets both the label text, looked up by
            // key, and its background color.
            if (kashOutHistory.getTransactionStatus() == 7001) {
                viewHolder.statusTextView.setText(SingletonUtil.getInstance().getStringValue("transaction_in_progress"));
                viewHolder.statusTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_pending));
            } else if (kashOutHistory.getTransactionStatus() == 7002) {
                viewHolder.statusTextView.setText(SingletonUtil.getInstance().getStringValue("transaction_paid"));
                viewHolder.statusTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_approved));
            } else if (kashOutHistory.getTransactionStatus() == 7003) {
                viewHolder.statusTextView.setText(SingletonUtil.getInstance().getStringValue("transaction_unsuccessful"));
                viewHolder.statusTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_unsuccessful));
            }

            // The link appears only for rows with at least one detail entry; a null list and an
            // empty list both hide it.
            if (kashOutHistory.getKashOutHistoryInfoList() != null && kashOutHistory.getKashOutHistoryInfoList().size() > 0) {
                viewHolder.viewMoreInfoTextView.setVisibility(View.VISIBLE);
                viewHolder.viewMoreInfoTextView.setText(SingletonUtil.getInstance().getStringValue("profile_settings_kearning_history_view_more_info"));
                // The detail list goes out as JSON in the "info" extra. The context is cast to
                // BaseActivity, so the adapter must be built with one.
                viewHolder.viewMoreInfoTextView.setOnClickListener(new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View view) {
                        Intent intent = new Intent(context, KashOutInfoActivity.class);
                        intent.putExtra("info", new Gson().toJson(kashOutHistory.getKashOutHistoryInfoList()));
                        ((BaseActivity)context).startAppActivity(intent);
                    }
                });
            } else {
                // Clearing the listener stops a recycled row from opening the previous row's
                // details.
                viewHolder.viewMoreInfoTextView.setVisibility(View.GONE);
                viewHolder.viewMoreInfoTextView.setOnClickListener(null);
            }
        }

        return view;
    }

    /**
     * Appends after any entries already held, keeping the given order.
     */
    public void addKashOutHistoryList(List<KashOutHistory> kashOutHistoryList) {
        if (this.kashOutHistoryList == null) {
            this.kashOutHistoryList = new ArrayList<>();
        }
        this.kashOutHistoryList.addAll(kashOutHistoryList);
    }

    /**
     * Replaces the list instead of emptying it, so a list taken earlier from getKashOutHistoryList
     * keeps its old entries.
     */
    public void clearKashOutHistoryList() {
        this.kashOutHistoryList = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy, or null before any add or clear.
     */
    public List<KashOutHistory> getKashOutHistoryList() {
        return kashOutHistoryList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private static class ViewHolder {

        private TextView recipientNameTextView;
        private TextView kashOutDateTextView;
        private TextView bankNameTextView;
        private TextView bankAccountNumberTextView;
        private TextView kashOutAmountTextView;
        private TextView statusTextView;
        private TextView viewMoreInfoTextView;
    }
}
