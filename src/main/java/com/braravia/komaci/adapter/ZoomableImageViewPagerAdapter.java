/*
 * Builds ViewPager pages for proposal attachments, each showing either a pinch-zoomable image or a
 * video thumbnail with a play button. instantiateItem asks MediaUtil whether the attachment URL is
 * an image. Images load into the zoomable view. Other media show the thumbnail from the same
 * position of the thumbnail list and open in an external player on tap. Each page key is the
 * inflated view itself, added to and removed from the container directly.
 */
package com.braravia.komaci.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.braravia.komaci.R;
import com.braravia.komaci.model.MediaUrlThumbnail;
import com.braravia.komaci.model.ProposalAttachment;
import com.braravia.komaci.util.MediaUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToastUtil;
import com.braravia.komaci.widget.TouchImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ZoomableImageViewPagerAdapter extends PagerAdapter {

    /**
     * Passed to setMaxZoom as the largest zoom factor.
     */
    private static final int DEFAULT_ZOOM_MULTIPLIER = 4;
    private Context context;
    private List<ProposalAttachment> imagesList;
    private List<MediaUrlThumbnail> mediaUrlThumbnailList;
    /**
     * Overwritten on every instantiateItem, so these always point at the most recently created
     * page, not necessarily the visible one.
     */
    private TouchImageView touchImageView;
    private ImageView thumbnailImageView;
    private ImageView playButtonImageView;

    public ZoomableImageViewPagerAdapter(Context context, List<ProposalAttachment> imagesList, List<MediaUrlThumbnail> mediaUrlThumbnailList) {
        this.context = context;
        this.imagesList = imagesList;
        this.mediaUrlThumbnailList = mediaUrlThumbnailList;
    }

    @Override
    public int getCount() {
        return (imagesList != null) ? imagesList.size() : 0;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The attachment and thumbnail lists share the same position, so a non-null thumbnail list
        // must be at least as long as the image list.
        final String imageUrl = imagesList.get(position).getAttachmentUrl();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = null;

        if (inflater != null) {
            itemView = inflater.inflate(R.layout.content_image, container, false);
        }

        // Without an inflater, nothing is added and null is returned as the page key.
        if (itemView != null) {
            touchImageView = itemView.findViewById(R.id.touchImageView);
            thumbnailImageView = itemView.findViewById(R.id.thumbnailImageView);
            playButtonImageView = itemView.findViewById(R.id.imageView_play_button);
            if (MediaUtil.isImage(context, Uri.parse(imageUrl))) {
                playButtonImageView.setVisibility(View.GONE);
                thumbnailImageView.setVisibility(View.GONE);
                touchImageView.setVisibility(View.VISIBLE);
                touchImageView.setTag(position);
                touchImageView.setMaxZoom(DEFAULT_ZOOM_MULTIPLIER);
                // Only exceptions thrown while starting the load are caught and reported as an
                // oversized image. Failures during Picasso's asynchronous load do not reach this
                // block.
                try {
                    Picasso.get().load(imageUrl).noFade().into(touchImageView);
                } catch (Exception e) {
                    ToastUtil.showToast(context, SingletonUtil.getInstance().getStringValue("image_size_too_big"));
                }
            } else {
                touchImageView.setVisibility(View.GONE);
                thumbnailImageView.setVisibility(View.VISIBLE);
                playButtonImageView.setVisibility(View.VISIBLE);
                if (mediaUrlThumbnailList != null && !StringUtil.isNullOrEmpty(mediaUrlThumbnailList.get(position).getThumbnail())) {
                    Picasso.get().load(mediaUrlThumbnailList.get(position).getThumbnail()).centerCrop().fit().into(thumbnailImageView);
                }

                playButtonImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The URL goes to ACTION_VIEW with a generic video MIME type so an
                        // installed video player can handle it; startActivity throws
                        // ActivityNotFoundException if none can.
                        intent.setDataAndType(Uri.parse(imageUrl), "video/*");
                        context.startActivity(intent);
                    }
                });
            }

            container.addView(itemView);
        }

        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the page view that instantiateItem returned.
        container.removeView(((View) object));
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // An identity check suffices because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all live pages.
        return POSITION_NONE;
    }
}
