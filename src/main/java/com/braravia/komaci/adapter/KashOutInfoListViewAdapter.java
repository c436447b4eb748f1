/*
 * Adapts a growing list of cash-out history records to list rows, showing each record's remark,
 * type and earnings amount. Records arrive through addKashOutHistoryInfoList, which creates the
 * backing list on first use and appends to it afterwards. Until that first add, getCount reports
 * zero and getItem returns null. getView inflates a row only when no recycled view is passed in,
 * and otherwise reuses the ViewHolder kept in the view's tag, so the findViewById lookups run once
 * per inflated row.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.model.KashOutHistoryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KashOutInfoListViewAdapter extends BaseAdapter {

    private Context context;

    /**
     * Stays null until the first add, which is why the count, item and id methods each check for
     * null.
     */
    private List<KashOutHistoryInfo> kashOutHistoryInfoList;

    private OnItemClickListener onItemClickListener;

    public KashOutInfoListViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return (kashOutHistoryInfoList == null) ? 0 : kashOutHistoryInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return (kashOutHistoryInfoList == null) ? null : kashOutHistoryInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each row id is the element's hashCode, so two records with equal hash codes share an id.
        return (kashOutHistoryInfoList == null) ? 0 : kashOutHistoryInfoList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.content_list_view_history_info, parent, false);
            viewHolder.remarkTextView = (TextView) convertView.findViewById(R.id.textView_remark);
            viewHolder.historyTypeTextView = (TextView) convertView.findViewById(R.id.textView_history_type);
            viewHolder.kashOutAmountTextView = (TextView) convertView.findViewById(R.id.textView_kash_out_amount);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        KashOutHistoryInfo kashOutHistoryInfo = (KashOutHistoryInfo) getItem(position);

        if (kashOutHistoryInfo != null) {
            viewHolder.remarkTextView.setText(kashOutHistoryInfo.getRemark());
            viewHolder.historyTypeTextView.setText(kashOutHistoryInfo.getType());
            // Locale.ENGLISH keeps the digits the same whatever the device locale, so earnings of
            // 250 show as "K$ 250". The %d conversion needs an integral value.
            viewHolder.kashOutAmountTextView.setText(String.format(Locale.ENGLISH,"K$ %d", kashOutHistoryInfo.getEarnings()));
        }

        return convertView;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Appends rather than replaces, so repeated loads accumulate. It does not notify the list
     * view, so new rows appear only after notifyDataSetChanged is called.
     */
    public void addKashOutHistoryInfoList(List<KashOutHistoryInfo> kashOutHistoryInfoList) {
        if (this.kashOutHistoryInfoList == null) {
            this.kashOutHistoryInfoList = new ArrayList<>();
        }

        this.kashOutHistoryInfoList.addAll(kashOutHistoryInfoList);
    }

    /**
     * Returns the live backing list, not a copy, and returns null before any add.
     */
    public List<KashOutHistoryInfo> getKashOutHistoryInfoList() {
        return kashOutHistoryInfoList;
    }

    private static class ViewHolder {
        private TextView remarkTextView;
        private TextView historyTypeTextView;
        private TextView kashOutAmountTextView;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, KashOutHistoryInfo kashOutHistoryInfo);
    }

}
