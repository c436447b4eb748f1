package com.braravia.komaci.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

/**
 * An uploaded media file of a proposal, draft, post submission or story insight. The attachment
 * URL and thumbnail come from DraftMedia ("attachment_url", "thumbnail"); insight images use
 * imageUrl instead. The bitmap and the video flag only drive the local preview and are never sent.
 */
public class ProposalAttachment extends DraftMedia {

    @SerializedName("mime_type")
    private String mimeType;
    /**
     * Size in bytes of the uploaded file.
     */
    @SerializedName("file_size")
    private long fileSize;
    @SerializedName("image_url")
    private String imageUrl;

    private transient Bitmap bitmap;
    private transient boolean video;

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}
