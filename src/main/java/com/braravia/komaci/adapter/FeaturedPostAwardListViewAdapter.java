/*
 * Lists featured entries as either blog posts or awards, chosen once by a constructor flag. Items
 * are appended through addFeaturedItemList into a lazily created list, and clearFeaturedItemList
 * swaps in a fresh empty one. Blog rows show the post URL; award rows show an awards icon and the
 * award title. Taps are forwarded to the registered OnItemClickListener.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.model.FeaturedItem;

import java.util.ArrayList;
import java.util.List;

public class FeaturedPostAwardListViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until the first add or clear; every reader treats null as an empty list.
     */
    private List<FeaturedItem> featuredItemList;

    private OnItemClickListener onItemClickListener;
    /**
     * Fixed for the adapter's lifetime, so all rows are bound the same way and a recycled row
     * never carries the other mode's contents.
     */
    private boolean isBlogPost;

    public interface OnItemClickListener {
        void onItemClick(View view, FeaturedItem featuredItem);
    }

    public FeaturedPostAwardListViewAdapter(Context context, boolean isBlogPost) {
        this.context = context;
        this.isBlogPost = isBlogPost;
    }

    @Override
    public int getCount() {
        return featuredItemList == null ? 0 : featuredItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return featuredItemList == null ? null : featuredItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return featuredItemList == null ? 0 : featuredItemList.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.content_list_view_featured_post_award, parent, false);

            viewHolder.brandImageView = view.findViewById(R.id.imageView_brand);
            viewHolder.postAwardTextView = view.findViewById(R.id.textView_post_award);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        final FeaturedItem featuredItem = (FeaturedItem) getItem(position);

        if (featuredItem != null) {
            // In blog mode the image view keeps whatever the layout inflates it with; only award
            // rows set the icon.
            if (!isBlogPost) {
                viewHolder.brandImageView.setImageResource(R.mipmap.icon_awards);
            }
            viewHolder.postAwardTextView.setText(isBlogPost ? featuredItem.getPostUrl() : featuredItem.getAwardTitle());

            // The listener is called without a null check, so setOnItemClickListener must be
            // called before any row is tapped.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(view, featuredItem);
                }
            });
        }

        return view;
    }

    public void addFeaturedItemList(List<FeaturedItem> featuredItemList) {
        if (this.featuredItemList == null) {
            this.featuredItemList = new ArrayList<>();
        }
        this.featuredItemList.addAll(featuredItemList);
    }

    /**
     * Replaces the list instead of emptying it, so a list taken earlier from getFeaturedItemList
     * keeps its old items.
     */
    public void clearFeaturedItemList() {
        this.featuredItemList = new ArrayList<>();
    }

    /**
     * Returns the live list, or null before any add or clear.
     */
    public List<FeaturedItem> getFeaturedItemList() {
        return featuredItemList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private static class ViewHolder {

        private ImageView brandImageView;
        private TextView postAwardTextView;
    }
}
