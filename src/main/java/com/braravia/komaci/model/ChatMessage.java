package com.braravia.komaci.model;

import com.google.gson.annotations.SerializedName;

/**
 * One chat message, read from the chat list and sent when posting a message. The message text is
 * sent Java-escaped; an image message carries its attachment URL and mime type "image/jpeg".
 */
public class ChatMessage {

    @SerializedName("message")
    private String message;
    @SerializedName("mime_type")
    private String mimeType;
    @SerializedName("is_from_me")
    private boolean fromMe;
    @SerializedName("attachment_url")
    private String attachmentUrl;
    @SerializedName("thumbnail")
    private String thumbnail;
    /**
     * Size in bytes of the uploaded attachment.
     */
    @SerializedName("file_size")
    private long fileSize;
    @SerializedName("brand_name")
    private String brandName;
    @SerializedName("brand_image_url")
    private String brandImageUrl;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public void setFromMe(boolean fromMe) {
        this.fromMe = fromMe;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getBrandImageUrl() {
        return brandImageUrl;
    }

    public void setBrandImageUrl(String brandImageUrl) {
        this.brandImageUrl = brandImageUrl;
    }
}
