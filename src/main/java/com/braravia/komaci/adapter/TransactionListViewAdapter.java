/*
 * Renders a ListView of wallet transactions, reusing row views through a ViewHolder stored in each
 * row's tag. Rows come from an internal list that starts null and is filled by addTransactionList,
 * and every accessor treats a null list as empty. Each row shows the name, the formatted date with
 * a type label, a signed amount coloured by sign and a status badge whose text and colour depend
 * on status and type. An optional kashable date is also shown. All labels are looked up by key
 * through SingletonUtil.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.komaci.R;
import com.braravia.komaci.model.Transaction;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransactionListViewAdapter extends BaseAdapter {

    /**
     * Type and status codes compared against each Transaction's values. Codes outside these sets
     * get no type label and no status badge update.
     */
    private static final int TRANSACTION_TYPE_KASH_OUT = 6001;
    private static final int TRANSACTION_TYPE_SPONSORSHIP = 6002;
    private static final int TRANSACTION_TYPE_REFERRAL = 6003;
    private static final int TRANSACTION_STATUS_PENDING = 7001;
    private static final int TRANSACTION_STATUS_APPROVED = 7002;
    private static final int TRANSACTION_STATUS_UNSUCCESSFUL = 7003;
    private static final int TRANSACTION_STATUS_CASHOUT_APPROVED = 7004;

    private Context context;
    private List<Transaction> transactionList;
    private OnItemClickListener onItemClickListener;

    public TransactionListViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return (transactionList == null) ? 0 : transactionList.size();
    }

    @Override
    public Object getItem(int position) {
        return (transactionList == null) ? null : transactionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the transaction's hashCode, widened to long.
        return (transactionList == null) ? 0 : transactionList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        View rowView = convertView;

        // Only a freshly inflated row looks up its child views; a recycled row takes the holder
        // back from the tag set below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            rowView = LayoutInflater.from(context).inflate(R.layout.content_list_view_transaction, parent, false);
            viewHolder.sponsorshipTitleTextView = rowView.findViewById(R.id.textView_sponsorship_title);
            viewHolder.sponsorshipDateTypeTextView = rowView.findViewById(R.id.textView_sponsorship_date_type);
            viewHolder.kashOutAmountTextView = rowView.findViewById(R.id.textView_transaction_amount);
            viewHolder.transactionStatusTextView = rowView.findViewById(R.id.textView_transaction_status);
            viewHolder.transactionDescriptionTextView = rowView.findViewById(R.id.textView_transaction_description);
            viewHolder.kashableDateTextView = rowView.findViewById(R.id.textView_kashable_date);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Transaction transaction = (Transaction) getItem(position);

        if (transaction != null) {
            // The description text is set on every bind, but each of the four handled statuses
            // hides it. For any other status, its visibility and the badge stay as a recycled row
            // last left them.
            viewHolder.transactionDescriptionTextView.setText(SingletonUtil.getInstance().getStringValue("profile_settings_kash_earning_pending_desc"));
            viewHolder.sponsorshipTitleTextView.setText(transaction.getTransactionName());

            // An unmatched type leaves this null, which String.format writes out as the text
            // "null" after the separator.
            String type = null;
            if (transaction.getTransactionType() == TRANSACTION_TYPE_KASH_OUT) {
                type = SingletonUtil.getInstance().getStringValue("transaction_type_kash_out");
            } else if (transaction.getTransactionType() == TRANSACTION_TYPE_SPONSORSHIP) {
                type = SingletonUtil.getInstance().getStringValue("transaction_type_sponsorship");
            } else if (transaction.getTransactionType() == TRANSACTION_TYPE_REFERRAL) {
                type = SingletonUtil.getInstance().getStringValue("transaction_type_referral");
            }
            viewHolder.sponsorshipDateTypeTextView.setText(String.format("%s | %s", DateTimeUtil.getDisplayDateFormat(context, transaction.getTransactionDate()), type));

            // A negative amount loses its sign by splitting its decimal string at "-": -250
            // becomes "250" and is shown as "- K$ 250" in the accent colour. Zero and positive
            // amounts go through %d, for example "K$ 0".
            if (transaction.getTransactionAmount() < 0) {
                viewHolder.kashOutAmountTextView.setText(String.format(Locale.ENGLISH, "- K$ %s", String.valueOf(transaction.getTransactionAmount()).split("-")[1]));
                viewHolder.kashOutAmountTextView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            } else {
                viewHolder.kashOutAmountTextView.setText(String.format(Locale.ENGLISH, "K$ %d", transaction.getTransactionAmount()));
                viewHolder.kashOutAmountTextView.setTextColor(ContextCompat.getColor(context, R.color.color_progress_bar));
            }

            // A pending kash-out reads as in progress, while pending sponsorships and referrals
            // read as pending.
            if (transaction.getTransactionStatus() == TRANSACTION_STATUS_PENDING) {
                if (transaction.getTransactionType() == TRANSACTION_TYPE_KASH_OUT) {
                    viewHolder.transactionStatusTextView.setText(SingletonUtil.getInstance().getStringValue("transaction_in_progress"));
                } else {
                    viewHolder.transactionStatusTextView.setText(SingletonUtil.getInstance().getStringValue("transaction_pending"));
                }
                viewHolder.transactionStatusTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_pending));
                viewHolder.transactionDescriptionTextView.setVisibility(View.GONE);
            } else if (transaction.getTransactionStatus() == TRANSACTION_STATUS_APPROVED) {
                viewHolder.transactionStatusTextView.setText(SingletonUtil.getInstance().getStringValue("transaction_approved"));
                viewHolder.transactionStatusTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_approved));
                viewHolder.transactionDescriptionTextView.setVisibility(View.GONE);
            } else if (transaction.getTransactionStatus() == TRANSACTION_STATUS_UNSUCCESSFUL) {
                viewHolder.transactionStatusTextView.setText(SingletonUtil.getInstance().getStringValue("transaction_unsuccessful"));
                viewHolder.transactionStatusTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_unsuccessful));
                viewHolder.transactionDescriptionTextView.setVisibility(View.GONE);
            } else if (transaction.getTransactionStatus() == TRANSACTION_STATUS_CASHOUT_APPROVED) {
                viewHolder.transactionStatusTextView.setText(SingletonUtil.getInstance().getStringValue("transaction_cashout_approved"));
                viewHolder.transactionStatusTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.color_approved));
                viewHolder.transactionDescriptionTextView.setVisibility(View.GONE);
            }

            // The label and date are joined with no separator, so any spacing has to come from the
            // label string itself.
            if (!StringUtil.isNullOrEmpty(transaction.getKashableDate())) {
                viewHolder.kashableDateTextView.setText(String.format("%s%s", SingletonUtil.getInstance().getStringValue("transaction_kashable_on"), DateTimeUtil.getDisplayDateFormat(context, transaction.getKashableDate())));
                viewHolder.kashableDateTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.kashableDateTextView.setVisibility(View.GONE);
            }
        }

        return rowView;
    }

    /**
     * Appends to the existing list, creating it on first use. It does not notify, so the ListView
     * shows the new rows only after notifyDataSetChanged is called.
     */
    public void addTransactionList(List<Transaction> transactions) {
        if (transactionList == null) {
            transactionList = new ArrayList<>();
        }
        transactionList.addAll(transactions);
    }

    /**
     * Replaces the list with a new empty one instead of clearing it, so a list obtained earlier
     * from getTransactionList keeps its items.
     */
    public void clearTransactionList() {
        transactionList = new ArrayList<>();
    }

    /**
     * Returns the adapter's own list, or null before the first add or clear.
     */
    public List<Transaction> getTransactionList() {
        return transactionList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Cached child views of one row, kept as that row's tag.
     */
    private static class ViewHolder {

        private TextView sponsorshipTitleTextView;
        private TextView sponsorshipDateTypeTextView;
        private TextView kashOutAmountTextView;
        private TextView transactionStatusTextView;
        private TextView transactionDescriptionTextView;
        private TextView kashableDateTextView;
    }

    public interface OnItemClickListener {

        void onItemClick(View view, Transaction transaction);
    }
}
