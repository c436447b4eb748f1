/*
 * Lists interests as tappable text rows whose background shows whether each one is selected. On
 * every bind, an interest's selected flag picks the primary or white color. Nothing here changes
 * the flag: a tap only hands the interest to the OnItemClickListener, and notifyDataSetChanged
 * repaints the rows.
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
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Interest;

import java.util.ArrayList;
import java.util.List;

public class InterestsListViewAdapter extends BaseAdapter {

    private Context context;
    private List<Interest> interestList;
    private OnItemClickListener onItemClickListener;

    public InterestsListViewAdapter(Context context) {
        this.context        = context;
    }

    @Override
    public int getCount() {
        return interestList == null ? 0 : interestList.size();
    }

    @Override
    public Object getItem(int position) {
        return interestList == null ? null : interestList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the item's hashCode as its id, so the id follows the object rather than its row.
        return interestList == null ? 0 : interestList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;

        if (view == null){
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.content_list_view_interests, parent, false);
            viewHolder.interestTextView = view.findViewById(R.id.textView_interest);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Goes through getItem, so a null list yields null and the recycled row is left as it was.
        final Interest interest = (Interest) getItem(position);
        if (interest != null){
            viewHolder.interestTextView.setText(interest.getInterest());
            // The color is set on every bind, so a recycled row never keeps a previous item's
            // highlight.
            viewHolder.interestTextView.setBackgroundColor(
                    ContextCompat.getColor(
                            context, interest.isSelected() ? R.color.colorPrimary : R.color.color_white
                    )
            );
            viewHolder.interestTextView.setOnClickListener(new SingleClickListener() {
                @Override
                protected void onSingleClick(View view) {
                    // The listener is used without a null check, so setOnItemClickListener must be
                    // called before any row is tapped.
                    onItemClickListener.onItemClick(view, interest);
                }
            });
        }

        return view;
    }

    /**
     * Appends to any existing items without notifying the view.
     */
    public void addInterestList(List<Interest> list) {
        if (interestList == null ) {
            interestList = new ArrayList<>();
        }
        interestList.addAll(list);
    }

    /**
     * Returns the adapter's own list, so changes made through it show after notifyDataSetChanged.
     */
    public List<Interest> getInterestList() {
        return interestList;
    }

    private static class ViewHolder {
        private TextView interestTextView;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Interest interest);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
}
