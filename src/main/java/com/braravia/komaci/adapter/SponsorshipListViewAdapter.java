/*
 * Backs a ListView of Sponsorship cards. Each card shows a Picasso-loaded cover, title, brand,
 * premium badge, a status label and colour picked from the numeric status code, required video and
 * image counts, and the earning. Items are appended by addSponsorshipList and emptied by
 * clearSponsorshipList. getCount, getItem and getItemId read the same list, which stays null until
 * one of those is called. Neither mutator notifies the list view, so callers refresh it
 * themselves. Row taps go to the listener set through setOnItemClickListener, which must be set
 * before a row is tapped because onClick calls it directly.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.komaci.R;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.util.SingletonUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SponsorshipListViewAdapter extends BaseAdapter {
    private Context context;
    /**
     * Null until addSponsorshipList or clearSponsorshipList runs, and the adapter reports zero
     * rows until then.
     */
    private List<Sponsorship> sponsorshipList;
    private OnItemClickListener onItemClickListener;

    public SponsorshipListViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return sponsorshipList == null ? 0 : sponsorshipList.size();
    }

    @Override
    public Object getItem(int position) {
        return sponsorshipList == null ? null : sponsorshipList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from Sponsorship.hashCode, so they are only as distinct as that method makes
        // them.
        return sponsorshipList == null ? 0 : sponsorshipList.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // Inflated only when nothing is recycled. The holder kept as the tag spares later binds
        // the findViewById lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.content_list_view_sponsorship, parent, false);

            viewHolder.premiumIconImageView = (ImageView) view.findViewById(R.id.imageView_premium);
            viewHolder.thumbnailImageView = (ImageView) view.findViewById(R.id.imageView_sponsorship_thumbnail);
            viewHolder.sponsorshipTitleTextView = (TextView) view.findViewById(R.id.textView_sponsorship_title);
            viewHolder.sponsorshipBrandTextView = (TextView) view.findViewById(R.id.textView_sponsorship_brand);
            viewHolder.sponsorshipStatusTextView = (TextView) view.findViewById(R.id.textView_sponsorship_status);
            viewHolder.requiredVideoTextView = (TextView) view.findViewById(R.id.textView_video_count);
            viewHolder.requiredVideoPanel = (LinearLayout) view.findViewById(R.id.panel_video_required);
            viewHolder.requiredImageTextView = (TextView) view.findViewById(R.id.textView_image_count);
            viewHolder.requiredImagePanel = (LinearLayout) view.findViewById(R.id.panel_image_required);
            viewHolder.kashEarningTextView = (TextView) view.findViewById(R.id.textView_kash_earning);
            viewHolder.statusTextView = (TextView) view.findViewById(R.id.textView_status_code);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Sponsorship sponsorship = (Sponsorship) getItem(position);
        if (sponsorship != null) {
            // A null or empty cover URL starts no image load, and clears what a recycled row
            // showed or was still loading.
            if(sponsorship.getCoverUrl() != null && !sponsorship.getCoverUrl().equals("")){
                // fit() waits for the ImageView's measured size and centerCrop() fills it. A new
                // request for the same ImageView replaces one still pending for an earlier row.
                Picasso.get().load(sponsorship.getCoverUrl()).centerCrop().fit().into(viewHolder.thumbnailImageView);
            } else {
                Picasso.get().cancelRequest(viewHolder.thumbnailImageView);
                viewHolder.thumbnailImageView.setImageDrawable(null);
            }
            viewHolder.sponsorshipTitleTextView.setText(sponsorship.getBriefTitle());
            viewHolder.sponsorshipBrandTextView.setText(sponsorship.getBrandName());
            // The badge is set on every bind, so a recycled row does not keep it for a non-premium
            // item.
            viewHolder.premiumIconImageView.setVisibility(sponsorship.isPremium() ? View.VISIBLE : View.GONE);
            // Each listed status code selects a localized label and a colour, and 4006 and 4008
            // share the expired colour. Any other code clears the label a recycled row showed.
            switch (sponsorship.getStatus()){
                case 4001:
                    viewHolder.sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_pending"));
                    viewHolder.sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this.context, R.color.color_pending));
                    break;
                case 4002:
                    viewHolder.sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_submitted"));
                    viewHolder.sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this.context, R.color.color_submitted));
                    break;
                case 4003:
                    viewHolder.sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_completed"));
                    viewHolder.sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this.context, R.color.color_completed));
                    break;
                case 4004:
                    viewHolder.sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_amend"));
                    viewHolder.sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this.context, R.color.color_amend));
                    break;
                case 4005:
                    viewHolder.sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_rejected"));
                    viewHolder.sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this.context, R.color.color_rejected));
                    break;
                case 4006:
                    viewHolder.sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_close"));
                    viewHolder.sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this.context, R.color.color_expired));
                    break;
                case 4008:
                    viewHolder.sponsorshipStatusTextView.setText(SingletonUtil.getInstance().getStringValue("home_sponsorship_expired"));
                    viewHolder.sponsorshipStatusTextView.setTextColor(ContextCompat.getColor(this.context, R.color.color_expired));
                    break;
                default:
                    viewHolder.sponsorshipStatusTextView.setText("");
                    break;
            }
            // The counts are always written, but each panel shows only above zero. For example, 0
            // required videos hides the video panel, and 3 shows it with "3".
            viewHolder.requiredVideoTextView.setText(String.valueOf(sponsorship.getNumberOfRequiredVideos()));
            viewHolder.requiredVideoPanel.setVisibility(sponsorship.getNumberOfRequiredVideos() > 0 ? View.VISIBLE : View.GONE);
            viewHolder.requiredImageTextView.setText(String.valueOf(sponsorship.getNumberOfRequiredImages()));
            viewHolder.requiredImagePanel.setVisibility(sponsorship.getNumberOfRequiredImages() > 0 ? View.VISIBLE : View.GONE);
            // The earning is passed through %s, so it appears in its string form after the "K$ "
            // prefix.
            viewHolder.kashEarningTextView.setText(String.format("K$ %s", sponsorship.getKashEarning()));

            // The raw status code is also written to its own view, alongside the label chosen by
            // the switch above.
            viewHolder.statusTextView.setText(String.valueOf(sponsorship.getStatus()));

            // A new listener is set on each bind, capturing this position and sponsorship, and it
            // replaces the one a recycled view held. The sponsorship id is logged before the
            // callback.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("###", String.valueOf(sponsorship.getId()));
                    onItemClickListener.onItemClick(v, position, sponsorship);
                }
            });
        }

        return view;
    }

    /**
     * Appends rather than replaces, creating the list on first use.
     */
    public void addSponsorshipList(List<Sponsorship> sponsorshipList){
        if(this.sponsorshipList == null)
            this.sponsorshipList = new ArrayList<>();

        this.sponsorshipList.addAll(sponsorshipList);
    }

    /**
     * Swaps in a new empty list instead of clearing the old one, so a list returned earlier by
     * getSponsorshipList keeps its items.
     */
    public void clearSponsorshipList(){
        this.sponsorshipList = new ArrayList<>();
    }

    /**
     * Returns the adapter's own list, not a copy, or null before any add or clear.
     */
    public List<Sponsorship> getSponsorshipList() {
        return sponsorshipList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        /**
         * Receives the tapped row view, its position and the Sponsorship bound there.
         */
        void onItemClick(View view, int position, Sponsorship sponsorship);
    }

    /**
     * Holds the views of one row, looked up once at inflation.
     */
    private static class ViewHolder{
        private ImageView premiumIconImageView;
        private ImageView thumbnailImageView;
        private TextView sponsorshipTitleTextView;
        private TextView sponsorshipBrandTextView;
        private TextView sponsorshipStatusTextView;
        private TextView requiredVideoTextView;
        private LinearLayout requiredVideoPanel;
        private TextView requiredImageTextView;
        private LinearLayout requiredImagePanel;
        private TextView kashEarningTextView;
        private TextView statusTextView;
    }
}
