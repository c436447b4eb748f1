/*
 * Shows proposal attachments as thumbnails in one of two modes fixed at construction. In display
 * mode, images load from their thumbnail URL and open on tap, while other media show a play button
 * that opens the attachment URL and take their picture from mediaUrlThumbnailList at the same
 * index. In submission mode the last item becomes an add-more tile while the list has fewer than
 * 31 items. The other items get a remove control that calls the hosting activity before the item
 * is dropped locally. All taps are reported through OnItemClickListener.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.ProposalSubmissionActivity;
import com.braravia.komaci.activity.SponsorshipDraftActivity;
import com.braravia.komaci.activity.SponsorshipSubmissionActivity;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.MediaUrlThumbnail;
import com.braravia.komaci.model.ProposalAttachment;
import com.braravia.komaci.util.MediaUtil;
import com.braravia.komaci.util.StringUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImagesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type values returned by getItemViewType and used by onCreateViewHolder to choose the
     * layout.
     */
    private static final int TYPE_DISPLAY = 0;
    private static final int TYPE_SUBMISSION = 1;
    private static final int TYPE_ADD_MORE = 2;

    private Context context;
    private List<ProposalAttachment> imagesList;
    /**
     * Read by the same index as imagesList, so the thumbnail for display item n comes from entry n
     * and both lists must stay aligned.
     */
    private List<MediaUrlThumbnail> mediaUrlThumbnailList;
    private OnItemClickListener onItemClickListener;

    /**
     * Chooses between the display type and the submission and add-more types for every position.
     */
    private boolean isForSubmission;

    public ImagesRecyclerViewAdapter(Context context, boolean isForSubmission) {
        this.context            = context;

        this.isForSubmission    = isForSubmission;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_DISPLAY) {
            return new ViewHolder(inflater.inflate(R.layout.content_images_thumbnail, parent, false));
        } else if (viewType == TYPE_SUBMISSION) {
            return new ViewHolder(inflater.inflate(R.layout.content_images_submission_thumbnail, parent, false));
        } else if (viewType == TYPE_ADD_MORE) {
            return new ViewHolder(inflater.inflate(R.layout.content_add_more, parent, false));
        }

        // Only reached for a view type other than the three that getItemViewType returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        if (viewHolder != null) {
            if (getItemViewType(position) == TYPE_DISPLAY) {
                // In display mode the thumbnail URL decides whether the item is treated as an
                // image or as playable media.
                final String imageUrl = imagesList.get(position).getThumbnail();
                if (MediaUtil.isImage(context, Uri.parse(imageUrl))) {
                    Picasso.get().load(imageUrl).centerCrop().fit().into(viewHolder.thumbnailImageView);
                    viewHolder.playButtonImageView.setVisibility(View.GONE);
                    viewHolder.thumbnailPanel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemClickListener.onImageItemClick(view, position, imageUrl);
                        }
                    });
                } else {
                    // A non-null list must still have an entry at this position, because it is
                    // indexed like imagesList.
                    if (mediaUrlThumbnailList != null && !StringUtil.isNullOrEmpty(mediaUrlThumbnailList.get(position).getThumbnail())) {
                        Picasso.get().load(mediaUrlThumbnailList.get(position).getThumbnail()).centerCrop().fit().into(viewHolder.thumbnailImageView);
                    } else {
                        // Cancelling first stops an earlier load on a recycled holder from filling
                        // the view after it is cleared.
                        Picasso.get().cancelRequest(viewHolder.thumbnailImageView);
                        viewHolder.thumbnailImageView.setImageDrawable(null);
                    }
                    // The panel opens nothing here, whatever a recycled holder's image opened.
                    viewHolder.thumbnailPanel.setOnClickListener(null);
                    viewHolder.playButtonImageView.setVisibility(View.VISIBLE);
                    viewHolder.playButtonImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The attachment URL is read from imagesList at tap time, using the
                            // position captured at bind.
                            onItemClickListener.onImageItemClick(view, position, imagesList.get(position).getAttachmentUrl());
                        }
                    });
                }
                // The remove control is never shown in display mode.
                viewHolder.removeImageView.setVisibility(View.GONE);
            } else {
                // Handles both submission and add-more items. Only the submission type loads a
                // thumbnail below, so an add-more tile keeps its layout's own image.
                final ProposalAttachment proposalAttachment = imagesList.get(position);
                if (proposalAttachment != null) {
                    // At position 30 the whole panel is hidden and no image or listener is set for
                    // this holder.
                    if (position == 30) {
                        viewHolder.thumbnailPanel.setVisibility(View.GONE);
                    } else {
                        viewHolder.thumbnailPanel.setVisibility(View.VISIBLE);
                        viewHolder.playButtonImageView.setVisibility(proposalAttachment.isVideo() ? View.VISIBLE : View.GONE);
                        viewHolder.removeImageView.setOnClickListener(new SingleClickListener() {
                            @Override
                            protected void onSingleClick(View view) {
                                // Removal happens only when the context is one of these three
                                // activities; with any other context the tap does nothing.
                                if (context instanceof ProposalSubmissionActivity) {
                                    ((ProposalSubmissionActivity) context).removeMediaFile(position);
                                    // The activity is told first with the same index, and the
                                    // local item is removed only after that, so both refer to the
                                    // same element before indices shift. The full
                                    // notifyDataSetChanged rebinds every row, which refreshes the
                                    // position each listener captured.
                                    imagesList.remove(position);
                                    notifyDataSetChanged();
                                } else if (context instanceof SponsorshipDraftActivity) {
                                    ((SponsorshipDraftActivity) context).removeMediaFile(position);
                                    imagesList.remove(position);
                                    notifyDataSetChanged();
                                } else if (context instanceof SponsorshipSubmissionActivity) {
                                    ((SponsorshipSubmissionActivity) context).removeMediaFile(position);
                                    imagesList.remove(position);
                                    notifyDataSetChanged();
                                }
                            }
                        });

                        if (getItemViewType(position) == TYPE_SUBMISSION) {
                            // A bitmap held in memory is used before loading the thumbnail URL,
                            // and a load still pending for a recycled holder is cancelled.
                            if (proposalAttachment.getBitmap() != null) {
                                Picasso.get().cancelRequest(viewHolder.thumbnailImageView);
                                viewHolder.thumbnailImageView.setImageBitmap(proposalAttachment.getBitmap());
                            } else {
                                Picasso.get().load(proposalAttachment.getThumbnail()).centerCrop().fit().into(viewHolder.thumbnailImageView);
                            }
                        }

                        viewHolder.thumbnailPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Passes the attachment object captured at bind time along with
                                // its position.
                                onItemClickListener.onBitmapItemClick(view, position, proposalAttachment);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return imagesList != null ? imagesList.size() : 0;
    }

    // in submission mode the last item is the "add more" button while fewer than 31 items are present
    @Override
    public int getItemViewType(int position) {
        // In submission mode with 5 items, position 4 is add-more and positions 0 to 3 are
        // submission; with 31 items no position is add-more. Display mode always gives
        // TYPE_DISPLAY.
        return isForSubmission ? imagesList.size() < 31 && position == (imagesList.size() - 1)
                    ? TYPE_ADD_MORE
                    : TYPE_SUBMISSION
                : TYPE_DISPLAY;
    }

    public List<ProposalAttachment> getImagesList() {
        return imagesList;
    }

    public void addImagesList(List<ProposalAttachment> list) {
        if (imagesList == null) {
            imagesList = new ArrayList<>();
        }
        // Appends to any existing items without notifying, so the caller must refresh the view.
        imagesList.addAll(list);
    }

    public void addMediaUrilThumbailList(List<MediaUrlThumbnail> list) {
        if (mediaUrlThumbnailList == null) {
            mediaUrlThumbnailList = new ArrayList<>();
        }
        // Appends without notifying, and must keep the same indexing as imagesList for display
        // thumbnails to line up.
        mediaUrlThumbnailList.addAll(list);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout thumbnailPanel;
        private ImageView thumbnailImageView;
        private ImageView playButtonImageView;
        private ImageView removeImageView;

        ViewHolder(View view) {
            super(view);
            thumbnailPanel = view.findViewById(R.id.panel_thumbnail);
            thumbnailImageView = view.findViewById(R.id.imageView_thumbnail);
            playButtonImageView = view.findViewById(R.id.imageView_play_button);
            removeImageView = view.findViewById(R.id.imageView_remove);
        }
    }

    public void addImage(ProposalAttachment proposalAttachment) {
        if (imagesList == null) {
            imagesList = new ArrayList<>();
        }
        // Inserts just before the last item, which in submission mode is the add-more tile. For
        // example, [a, b, addMore] gives a count of 3, so the insert index is 2 and the list
        // becomes [a, b, new, addMore]. No notification is sent.
        imagesList.add(getItemCount() - 1, proposalAttachment);
    }

    public void setOnItemClickListener(ImagesRecyclerViewAdapter.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /**
     * onBitmapItemClick reports taps on submission items, and onImageItemClick reports display
     * items with either the thumbnail URL or the attachment URL.
     */
    public interface OnItemClickListener {
        void onBitmapItemClick(View view, int position, ProposalAttachment proposalAttachment);
        void onImageItemClick(View view, int position, String imageUrl);
    }
}
