/*
 * Shows a story picker as a RecyclerView whose rows are either a three-cell grid of stories or a
 * single upload-from-gallery panel, chosen per row from the StoryData's recycler view type. Each
 * grid row reads three stories from its story list at indices derived from the row's position. It
 * loads their thumbnails with Picasso and shows a date label and a selection overlay per cell.
 * Selection lives in the Story objects themselves. Tapping a cell clears the flag on the stories
 * of every positioned row, marks the tapped story and rebinds the whole list, and getSelectedStory
 * later reads that flag back.
 */
package com.braravia.komaci.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.SelectStoryActivity;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Story;
import com.braravia.komaci.model.StoryData;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class StoryMultiViewTypeAdapter extends RecyclerView.Adapter {

    /**
     * Row type codes. getItemViewType passes these through from StoryData.getRecyclerViewType, so
     * they must equal the values the data carries.
     */
    private static final int VIEW_TYPE_GRID_IN_THREE = 540;
    private static final int VIEW_TYPE_UPLOAD_FROM_GALLERY = 541;

    /**
     * Used for date formatting and, in the upload button, cast to the hosting activity, so it has
     * to be an activity context.
     */
    private Context context;
    /**
     * The adapter holds this list directly, and selection flags are changed in place on the
     * stories its rows hold.
     */
    private List<StoryData> storyDataList;


    public StoryMultiViewTypeAdapter(Context context, List<StoryData> storyDataList) {
        this.context = context;
        this.storyDataList = storyDataList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two known codes.
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case VIEW_TYPE_GRID_IN_THREE:
                View gridInThreeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_story_grid_item_in_three, parent, false);
                viewHolder = new GridInThreeViewHolder(gridInThreeView);
                break;
            case VIEW_TYPE_UPLOAD_FROM_GALLERY:
                View uploadFromGalleryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_story_upload_from_gallery, parent, false);
                viewHolder = new UploadFromGalleryViewHolder(uploadFromGalleryView);
                break;
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        StoryData storyData = storyDataList.get(position);

        // Maps the row's recycler view type straight to one of the two codes; any other value
        // becomes -1, which onCreateViewHolder has no case for.
        switch (storyData.getRecyclerViewType()) {
            case VIEW_TYPE_GRID_IN_THREE:
                viewType = VIEW_TYPE_GRID_IN_THREE;
                break;
            case VIEW_TYPE_UPLOAD_FROM_GALLERY:
                viewType = VIEW_TYPE_UPLOAD_FROM_GALLERY;
                break;
            default:
                viewType = -1;
                break;
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        StoryData storyData = storyDataList.get(position);

        if (storyData != null) {
            switch (storyData.getRecyclerViewType()) {
                case VIEW_TYPE_GRID_IN_THREE:
                    Story story1;
                    Story story2;
                    Story story3;
                    List<Story> storyList = storyData.getStoryList();
                    // Each grid row covers three consecutive stories. For a row position of 2, the
                    // cells read indices 6, 7 and 8 of the list.
                    int firstStoryItem = storyData.getPosition() * 3;
                    int secondStoryItem = (storyData.getPosition() * 3) + 1;
                    int thirdStoryItem = (storyData.getPosition() * 3) + 2;

                    // The first index is read without a bounds check, so each grid row needs an
                    // entry at position * 3. A null entry there hides the first cell.
                    if ((story1 = storyList.get(firstStoryItem)) != null) {
                        GridInThreeViewHolder gridInThreeViewHolder = ((GridInThreeViewHolder) holder);
                        gridInThreeViewHolder.gridItem1Panel.setVisibility(View.VISIBLE);
                        // With no picture URL, the pending Picasso request is cancelled and the
                        // image cleared, so a recycled holder neither keeps nor later receives
                        // another story's thumbnail.
                        if (!StringUtil.isNullOrEmpty(story1.getPicture()))
                            Picasso.get().load(story1.getPicture()).centerCrop().fit().into(gridInThreeViewHolder.thumbnailImageView1);
                        else {
                            Picasso.get().cancelRequest(gridInThreeViewHolder.thumbnailImageView1);
                            gridInThreeViewHolder.thumbnailImageView1.setImageDrawable(null);
                        }
                        // The date label is visible only for stories flagged as the first item,
                        // though its text is set either way.
                        gridInThreeViewHolder.dateTextView1.setVisibility(story1.isFirstItem() ? View.VISIBLE : View.GONE);
                        gridInThreeViewHolder.dateTextView1.setText(DateTimeUtil.getStoryDisplayDate(context, story1.getCreatedTime()));
                        // When unselected, the check mark is GONE but the overlay is only
                        // INVISIBLE.
                        gridInThreeViewHolder.checkImageView1.setVisibility(story1.isSelected() ? View.VISIBLE : View.GONE);
                        gridInThreeViewHolder.selectedView1.setVisibility(story1.isSelected() ? View.VISIBLE : View.INVISIBLE);

                        gridInThreeViewHolder.gridItem1Panel.setOnClickListener(new SingleClickListener() {
                            @Override
                            protected void onSingleClick(View view) {
                                // Clearing every flag first makes the toggle on the next line
                                // always set true, so tapping an already selected cell keeps it
                                // selected rather than deselecting it.
                                resetStorySelected();
                                story1.setSelected(!story1.isSelected());
                                ((GridInThreeViewHolder) holder).checkImageView1.setVisibility(story1.isSelected() ? View.VISIBLE : View.GONE);
                                ((GridInThreeViewHolder) holder).selectedView1.setVisibility(story1.isSelected() ? View.VISIBLE : View.INVISIBLE);
                                // The visibility updates just above take effect at once; this full
                                // rebind then refreshes every row so the previously selected cell
                                // loses its marks.
                                notifyDataSetChanged();
                            }
                        });
                    } else {
                        ((GridInThreeViewHolder) holder).gridItem1Panel.setVisibility(View.INVISIBLE);
                    }

                    // Cells two and three are bounds-checked. Past the end of the list, for
                    // example index 7 of a 7-story list, the cell is hidden. A null entry within
                    // range leaves the cell's visibility as it was.
                    if (secondStoryItem < storyList.size()) {
                        if ((story2 = storyList.get(secondStoryItem)) != null) {
                            GridInThreeViewHolder gridInThreeViewHolder = ((GridInThreeViewHolder) holder);
                            gridInThreeViewHolder.gridItem2Panel.setVisibility(View.VISIBLE);
                            if (!StringUtil.isNullOrEmpty(story2.getPicture()))
                                Picasso.get().load(story2.getPicture()).centerCrop().fit().into(gridInThreeViewHolder.thumbnailImageView2);
                            else {
                                Picasso.get().cancelRequest(gridInThreeViewHolder.thumbnailImageView2);
                                gridInThreeViewHolder.thumbnailImageView2.setImageDrawable(null);
                            }
                            gridInThreeViewHolder.dateTextView2.setVisibility(story2.isFirstItem() ? View.VISIBLE : View.GONE);
                            gridInThreeViewHolder.dateTextView2.setText(DateTimeUtil.getStoryDisplayDate(context, story2.getCreatedTime()));
                            gridInThreeViewHolder.checkImageView2.setVisibility(story2.isSelected() ? View.VISIBLE : View.GONE);
                            gridInThreeViewHolder.selectedView2.setVisibility(story2.isSelected() ? View.VISIBLE : View.INVISIBLE);

                            // Same reset-then-select sequence as the first cell.
                            gridInThreeViewHolder.gridItem2Panel.setOnClickListener(new SingleClickListener() {
                                @Override
                                protected void onSingleClick(View view) {
                                    resetStorySelected();
                                    story2.setSelected(!story2.isSelected());
                                    ((GridInThreeViewHolder) holder).checkImageView2.setVisibility(story2.isSelected() ? View.VISIBLE : View.GONE);
                                    ((GridInThreeViewHolder) holder).selectedView2.setVisibility(story2.isSelected() ? View.VISIBLE : View.INVISIBLE);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        ((GridInThreeViewHolder) holder).gridItem2Panel.setVisibility(View.INVISIBLE);
                    }

                    if (thirdStoryItem < storyList.size()) {
                        if ((story3 = storyList.get(thirdStoryItem)) != null) {
                            GridInThreeViewHolder gridInThreeViewHolder = ((GridInThreeViewHolder) holder);
                            gridInThreeViewHolder.gridItem3Panel.setVisibility(View.VISIBLE);
                            if (!StringUtil.isNullOrEmpty(story3.getPicture()))
                                Picasso.get().load(story3.getPicture()).centerCrop().fit().into(gridInThreeViewHolder.thumbnailImageView3);
                            else {
                                Picasso.get().cancelRequest(gridInThreeViewHolder.thumbnailImageView3);
                                gridInThreeViewHolder.thumbnailImageView3.setImageDrawable(null);
                            }
                            gridInThreeViewHolder.dateTextView3.setVisibility(story3.isFirstItem() ? View.VISIBLE : View.GONE);
                            gridInThreeViewHolder.dateTextView3.setText(DateTimeUtil.getStoryDisplayDate(context, story3.getCreatedTime()));
                            gridInThreeViewHolder.checkImageView3.setVisibility(story3.isSelected() ? View.VISIBLE : View.GONE);
                            gridInThreeViewHolder.selectedView3.setVisibility(story3.isSelected() ? View.VISIBLE : View.INVISIBLE);

                            // Same reset-then-select sequence as the first cell.
                            gridInThreeViewHolder.gridItem3Panel.setOnClickListener(new SingleClickListener() {
                                @Override
                                protected void onSingleClick(View view) {
                                    resetStorySelected();
                                    story3.setSelected(!story3.isSelected());
                                    ((GridInThreeViewHolder) holder).checkImageView3.setVisibility(story3.isSelected() ? View.VISIBLE : View.GONE);
                                    ((GridInThreeViewHolder) holder).selectedView3.setVisibility(story3.isSelected() ? View.VISIBLE : View.INVISIBLE);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        ((GridInThreeViewHolder) holder).gridItem3Panel.setVisibility(View.INVISIBLE);
                    }

                    break;
                case VIEW_TYPE_UPLOAD_FROM_GALLERY:
                    UploadFromGalleryViewHolder uploadFromGalleryViewHolder = ((UploadFromGalleryViewHolder) holder);

                    // Labels come from SingletonUtil lookups by key rather than Android string
                    // resources.
                    uploadFromGalleryViewHolder.uploadDescTextView.setText(SingletonUtil.getInstance().getStringValue("choose_to_upload"));
                    uploadFromGalleryViewHolder.uploadTextView.setText(SingletonUtil.getInstance().getStringValue("upload_from_gallery"));
                    uploadFromGalleryViewHolder.uploadButtonPanel.setOnClickListener(new SingleClickListener() {
                        @Override
                        protected void onSingleClick(View view) {
                            // Both read and write storage permissions must be granted. If either
                            // is missing, the activity is asked for permission and nothing is
                            // picked on this tap. The context must be a SelectStoryActivity for
                            // the pick path and a BaseActivity for the request path.
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                ((SelectStoryActivity) context).pickImageFromGallery();
                            } else {
                                ((BaseActivity) context).requestStoragePermission();
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Clears the flag on every story in rows whose position is not -1, so rows with position -1
     * keep their flags. Then it rebinds all rows. Each cell click calls this before setting its
     * own story and rebinds again afterwards.
     */
    private void resetStorySelected() {
        for (StoryData storyData : storyDataList) {
            if (storyData.getPosition() != -1) {
                for (Story story : storyData.getStoryList()) {
                    story.setSelected(false);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Scans rows in list order and each row's stories in order, skipping rows with position -1.
     * Returns the first selected story, or null when none is selected.
     */
    public Story getSelectedStory() {
        for (StoryData storyData : storyDataList) {
            if (storyData.getPosition() != -1) {
                for (Story story : storyData.getStoryList()) {
                    if (story.isSelected()) {
                        return story;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return storyDataList.size();
    }

    /**
     * Holds the three cells of a grid row. Fields ending in 1, 2 and 3 belong to the stories at
     * position * 3, position * 3 + 1 and position * 3 + 2.
     */
    public static class GridInThreeViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout gridItem1Panel;
        private RelativeLayout gridItem2Panel;
        private RelativeLayout gridItem3Panel;
        private ImageView thumbnailImageView1;
        private ImageView thumbnailImageView2;
        private ImageView thumbnailImageView3;
        private ImageView checkImageView1;
        private ImageView checkImageView2;
        private ImageView checkImageView3;
        private View selectedView1;
        private View selectedView2;
        private View selectedView3;
        private TextView dateTextView1;
        private TextView dateTextView2;
        private TextView dateTextView3;

        GridInThreeViewHolder(View v) {
            super(v);
            gridItem1Panel = v.findViewById(R.id.panel_grid_item_1);
            gridItem2Panel = v.findViewById(R.id.panel_grid_item_2);
            gridItem3Panel = v.findViewById(R.id.panel_grid_item_3);
            thumbnailImageView1 = v.findViewById(R.id.imageView_thumbnail_1);
            thumbnailImageView2 = v.findViewById(R.id.imageView_thumbnail_2);
            thumbnailImageView3 = v.findViewById(R.id.imageView_thumbnail_3);
            checkImageView1 = v.findViewById(R.id.imageView_check_1);
            checkImageView2 = v.findViewById(R.id.imageView_check_2);
            checkImageView3 = v.findViewById(R.id.imageView_check_3);
            selectedView1 = v.findViewById(R.id.view_selected_1);
            selectedView2 = v.findViewById(R.id.view_selected_2);
            selectedView3 = v.findViewById(R.id.view_selected_3);
            dateTextView1 = v.findViewById(R.id.textView_date_1);
            dateTextView2 = v.findViewById(R.id.textView_date_2);
            dateTextView3 = v.findViewById(R.id.textView_date_3);
        }
    }

    /**
     * Holds the upload row's two labels and its clickable button panel.
     */
    public static class UploadFromGalleryViewHolder extends RecyclerView.ViewHolder {

        private TextView uploadDescTextView;
        private TextView uploadTextView;
        private LinearLayout uploadButtonPanel;

        UploadFromGalleryViewHolder(View v) {
            super(v);
            uploadDescTextView = v.findViewById(R.id.textView_upload_desc);
            uploadTextView = v.findViewById(R.id.textView_upload);
            uploadButtonPanel = v.findViewById(R.id.panel_upload_button);
        }
    }
}
