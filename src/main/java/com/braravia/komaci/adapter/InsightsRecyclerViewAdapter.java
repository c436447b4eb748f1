/*
 * Shows the story insight images that belong to one parent item, whose position is given at
 * construction. Every row uses one layout and one view type, loads its image URL with Picasso and
 * gets a remove control. Removal is handed to the hosting SponsorshipSubmissionActivity with both
 * the parent position and the row position, and then every row is rebound.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.SponsorshipSubmissionActivity;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.ProposalAttachment;
import com.squareup.picasso.Picasso;

import java.util.List;

public class InsightsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SUBMISSION = 1;

    private Context context;
    private List<ProposalAttachment> imagesList;
    /**
     * Index of the owning item, passed back to the activity with every removal.
     */
    private int parentPosition;

    public InsightsRecyclerViewAdapter(Context context, int position) {
        this.context            = context;
        this.parentPosition     = position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // viewType is ignored, since getItemViewType always returns TYPE_SUBMISSION.
        return new ViewHolder(inflater.inflate(R.layout.content_story_insight, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        if (viewHolder != null) {

            // Even positions show the extra spacer and odd positions hide it: rows 0, 2 and 4 get
            // it, while rows 1, 3 and 5 do not.
            viewHolder.extraSpaceView.setVisibility(position % 2 == 0
                    ? View.VISIBLE
                    : View.GONE
            );

            final ProposalAttachment proposalAttachment = imagesList.get(position);
            if (proposalAttachment != null) {
                viewHolder.thumbnailPanel.setVisibility(View.VISIBLE);
                viewHolder.removeImageView.setVisibility(View.VISIBLE);
                viewHolder.removeImageView.setOnClickListener(new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View view) {
                        ((SponsorshipSubmissionActivity) context).removeStoryInsights(parentPosition, position);
                        // Rebinds all rows so each remove listener captures its updated position.
                        notifyDataSetChanged();
                    }
                });

                Picasso.get().load(proposalAttachment.getImageUrl()).centerCrop().fit().into(viewHolder.thumbnailImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        return imagesList != null ? imagesList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_SUBMISSION;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout thumbnailPanel;
        private ImageView thumbnailImageView;
        private ImageView removeImageView;
        private View extraSpaceView;

        ViewHolder(View view) {
            super(view);
            thumbnailPanel = view.findViewById(R.id.panel_thumbnail);
            thumbnailImageView = view.findViewById(R.id.imageView_thumbnail);
            removeImageView = view.findViewById(R.id.imageView_remove);
            extraSpaceView = view.findViewById(R.id.view_extra_space);
        }
    }

    public void setImageList(List<ProposalAttachment> list) {
        // Keeps the caller's list itself rather than a copy, and sends no notification.
        imagesList = list;
    }
}
