/*
 * Lets a user write a proposal idea for a sponsorship, attach photos and videos from the camera or
 * the gallery, upload those files to S3, and then post the proposal to the app's API. onCreate
 * rebuilds the sponsorship from a JSON extra, and initializeComponents wires the views. Each media
 * action starts an external activity, and its result comes back in onActivityResult. There, images
 * are shrunk and re-encoded, oversized videos are compressed, files are added to mediaFileList and
 * thumbnails to the adapter. checkToProceedNext enables Next only while the idea text is filled.
 * proceedToNext builds a fresh ProposalForSubmission, uploads any files, and posts once every
 * upload has completed. takePhoto and takeVideo store the output location in mediaFileUri and
 * imagePath, and onActivityResult reads it back, so those fields must survive between the two
 * calls.
 */
package com.braravia.komaci.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.ImagesRecyclerViewAdapter;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.ProposalAttachment;
import com.braravia.komaci.model.ProposalForSubmission;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.model.SponsorshipApplication;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AmazonUtil;
import com.braravia.komaci.util.AndroidBug5497Workaround;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.ImageConversionUtil;
import com.braravia.komaci.util.MediaUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToastUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.vincent.videocompressor.VideoCompress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Implements TextWatcher and OnEditorActionListener itself, so the idea field reports edits and
 * keyboard actions straight back to this activity. Only afterTextChanged and onEditorAction do any
 * work.
 */
public class ProposalSubmissionActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * nextImageView is the Next control, a LinearLayout that FormUtil enables or disables in
     * checkToProceedNext.
     */
    private LinearLayout toolbar, nextImageView;
    private EditText proposalIdeaEditText;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private RecyclerView proposalMediaRecyclerView;
    private ImagesRecyclerViewAdapter imagesRecyclerViewAdapter;

    /**
     * Holds the required fields handed to FormUtil.checkAllFieldsFilled; here that is only the
     * idea field.
     */
    private List<View> editTextList;
    /**
     * Rebuilt from the "sponsorship" extra and null when the extra is missing;
     * submitProposalApiPostRequest reads its id, so it must be present by the time the user
     * submits.
     */
    private Sponsorship sponsorship;
    /**
     * Replaced on every proceedToNext call. The upload listeners append one attachment per
     * finished file and compare the list size with the number of files being uploaded.
     */
    private ProposalForSubmission proposalForSubmission;

    /**
     * Files to upload, in the order they were added. The list is created at the first activity
     * result and stays null until then, which is why proceedToNext checks for null before
     * uploading.
     */
    private List<File> mediaFileList;
    /**
     * Output target given to the camera through EXTRA_OUTPUT: a MediaStore content Uri on Android
     * Q and later, a file Uri before that.
     */
    private Uri mediaFileUri;
    /**
     * Set by takePhoto or takeVideo before the camera starts, and read back in onActivityResult.
     * On Q and later it holds the content Uri string; on earlier versions it holds an absolute
     * file path.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set first; the keyboard workaround and every findViewById call
        // below depend on it.
        setContentView(R.layout.activity_proposal_submission);

        // Bug workaround for keyboard hides input fields
        AndroidBug5497Workaround.assistActivity(this);

        // Get the bundled data
        Bundle data = getIntent().getExtras();
        if (data != null && data.containsKey("sponsorship")) {
            // The sponsorship travels as a JSON string and is turned back into an object with
            // Gson.
            sponsorship = new Gson().fromJson(data.getString("sponsorship"), Sponsorship.class);
        }

        // Setup layouts & UI elements
        this.initializeComponents();
        // setupToolbar uses the toolbar field that initializeComponents assigns, so these two
        // calls must stay in this order.
        this.setupToolbar();
    }

    private void initializeComponents(){
        toolbar = findViewById(R.id.toolbar);

        LinearLayout parentPanel = findViewById(R.id.panel_parent);
        setupUI(parentPanel);

        slidingUpPanelLayout  = findViewById(R.id.slidingUpPanel_proposal_submission);
        proposalMediaRecyclerView = findViewById(R.id.recyclerView_proposal_media);
        proposalIdeaEditText = findViewById(R.id.editText_proposal_idea);
        nextImageView = findViewById(R.id.imageView_next);

        TextView nextTextView = findViewById(R.id.button_next);
        // Visible labels come from SingletonUtil's key lookup, not from Android string resources;
        // the same applies to every label set in this method.
        nextTextView.setText(SingletonUtil.getInstance().getStringValue("label_next"));

        LinearLayout takePhotoLayout = findViewById(R.id.panel_take_photo);
        LinearLayout takeVideoLayout = findViewById(R.id.panel_take_video);
        LinearLayout selectFromLibraryLayout = findViewById(R.id.panel_select_from_library);
        // The three sheet options share the same pattern: collapse the sheet if it is open, check
        // permissions, then either request the missing ones or start the external activity.
        takePhotoLayout.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                // Check sliding panel state
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                // Check permission
                if (ActivityCompat.checkSelfPermission(ProposalSubmissionActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(ProposalSubmissionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(ProposalSubmissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    // If any of the three permissions is missing, only the request is made and no
                    // photo is taken on this click; the user has to tap again once the permission
                    // is granted.
                    requestCameraPermission(REQUEST_IMAGE_CAPTURE);
                } else {
                    takePhoto();
                }
            }
        });

        takeVideoLayout.setOnClickListener(v -> {
            // Check sliding panel state
            if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            // Check permission
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The permission request for video passes the same REQUEST_IMAGE_CAPTURE code as
                // the photo option.
                requestCameraPermission(REQUEST_IMAGE_CAPTURE);
            } else {
                takeVideo();
            }
        });

        selectFromLibraryLayout.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View view) {
                // Check sliding panel state
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                // Check permission
                if (ActivityCompat.checkSelfPermission(ProposalSubmissionActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(ProposalSubmissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    // The gallery path needs only the two storage permissions, not the camera.
                    requestStoragePermission();
                } else {
                    chooseMediaToUpload();
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Attachment thumbnails scroll horizontally in a single row.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        proposalMediaRecyclerView.setLayoutManager(layoutManager);
        imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(ProposalSubmissionActivity.this, true);
        proposalMediaRecyclerView.setAdapter(imagesRecyclerViewAdapter);

        imagesRecyclerViewAdapter.setOnItemClickListener(new ImagesRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onBitmapItemClick(View view, int position, ProposalAttachment proposalAttachment) {
                // Only a tap on the adapter's last position opens the media sheet, and the
                // keyboard is hidden first so it does not cover the sheet. Taps on other
                // thumbnails do nothing here.
                if (position == (imagesRecyclerViewAdapter.getItemCount() - 1)) {
                    hideKeyboard();
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }

            // Clicks on URL-backed images are ignored on this screen.
            @Override
            public void onImageItemClick(View view, int position, String imageUrl) {

            }
        });

        // Setup placeholder item in the adapter
        List<ProposalAttachment> initialProposalAttachmentList = new ArrayList<>();
        // A placeholder attachment with a null bitmap seeds the adapter, so the list has a tile to
        // tap before any media exists. Because of it, getItemCount starts at 1, and the gallery
        // limit of 31 counts this tile.
        ProposalAttachment initialProposalAttachment = new ProposalAttachment();
        initialProposalAttachment.setBitmap(null);
        initialProposalAttachment.setVideo(false);
        initialProposalAttachmentList.add(initialProposalAttachment);
        imagesRecyclerViewAdapter.addImagesList(initialProposalAttachmentList);
        imagesRecyclerViewAdapter.notifyDataSetChanged();

        // Listen for text changes and editor actions on the text area
        proposalIdeaEditText.addTextChangedListener(this);
        // This listener is detached again by checkToProceedNext while the idea is empty, and
        // reattached once it is filled.
        proposalIdeaEditText.setOnEditorActionListener(this);

        // Create required fields list
        editTextList = new ArrayList<>();
        // The idea text is the only required input; attachments are optional and never affect
        // whether Next is enabled.
        editTextList.add(proposalIdeaEditText);

        // Localise UI labels
        TextView proposalSubmissionAddAttachmentLabelTextView = findViewById(R.id.textView_proposal_submission_upload_attachments_label);
        proposalSubmissionAddAttachmentLabelTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_upload_image_video_attachments"));

        TextView proposalIdeaFieldLabelTextView = findViewById(R.id.textView_field_proposal_idea);
        proposalIdeaFieldLabelTextView.setText(SingletonUtil.getInstance().getStringValue("field_proposal_idea"));

        TextView takePhotoTextView = findViewById(R.id.textView_proposal_submission_take_photo);
        takePhotoTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_take_photo"));

        TextView takeVideoTextView = findViewById(R.id.textView_proposal_submission_take_video);
        takeVideoTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_take_video"));

        TextView selectFromLibraryTextView = findViewById(R.id.textView_proposal_submission_select_from_library);
        selectFromLibraryTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_select_from_library"));

        TextView cancelTextView = findViewById(R.id.proposal_submission_cancel);
        cancelTextView.setText(SingletonUtil.getInstance().getStringValue("proposal_submission_cancel"));
    }

    private void setupToolbar(){
        // The back icon goes through onBackPressed, so when the media sheet is open a tap closes
        // the sheet instead of leaving the screen.
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("proposal_submission_title"),
                R.mipmap.icon_backbutton, new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View view) {
                        onBackPressed();
                    }
                });
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit re-evaluates the Next control, so clearing the text disables it again.
        this.checkToProceedNext();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Either a hardware Enter or the IME Done action submits, but only while the idea is
        // filled: the listener is already set before the first checkToProceedNext.
        // Returning false keeps the default editor handling.
        if (FormUtil.checkAllFieldsFilled(editTextList) && ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))) {
            this.proceedToNext();
        }
        return false;
    }

    /**
     * Dispatches on the request code. Each successful branch adds the file to mediaFileList and a
     * thumbnail to the adapter side by side, then re-checks Next. Cancelled results add nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Initialize it
        if (mediaFileList == null){
            // Created here, not in onCreate, so this list exists only after the first media
            // result.
            mediaFileList = new ArrayList<>();
        }
        if (requestCode == REQUEST_IMAGE_CAPTURE){
            if (resultCode == RESULT_OK){
                File imgFile;
                // On Q and later imagePath is a content Uri string, which MediaUtil.getPath
                // resolves to a filesystem path. Earlier versions already stored a plain path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String path = MediaUtil.getPath(this, Uri.parse(imagePath));
                    imgFile = new File(path);
                } else {
                    imgFile = new File(imagePath);
                }

                // Scanning registers the new photo with the media store so it shows up in the
                // device gallery.
                MediaScannerConnection.scanFile(this, new String[]{imgFile.getAbsolutePath()}, null, null);
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                    // On Q and later the bitmap is decoded again through the content resolver's
                    // descriptor, and that result replaces the one decoded from the file path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ParcelFileDescriptor parcelFileDescriptor =
                                getContentResolver().openFileDescriptor(Uri.parse(imagePath), "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    }

                    // Adjust image orientation
                    int rotate = 0;
                    try {
                        ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                            case ExifInterface.ORIENTATION_NORMAL:
                            default:
                                rotate = 0;
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (rotate != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);
                        // The rotated copy replaces bitmap. Passing true as the last argument
                        // applies filtering while rotating.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), matrix, true);
                    }

                    // The bitmap goes to ImageConversionUtil.scaleDown with 700 and false, then is
                    // written as a JPEG at quality 30. Both the thumbnail and the uploaded file
                    // come from this reduced bitmap.
                    bitmap = ImageConversionUtil.scaleDown(bitmap, 700, false);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);

                    // The compressed bytes overwrite the captured file at the same path, so the
                    // file uploaded later is the small JPEG, not the camera's original.
                    // createNewFile simply returns false when the file already exists.
                    File imageFile = new File(imgFile.getAbsolutePath());

                    try {
                        imageFile.createNewFile();
                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                        fileOutputStream.write(stream.toByteArray());
                        fileOutputStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }

                    // Size in KB is the length in bytes divided by 1024. For example, a
                    // 2,097,152-byte file gives 2048 and passes, while anything above 64000 is
                    // turned away with a toast.
                    int sizeInKb = (int) imageFile.length() / 1024;
                    if (sizeInKb > 64000) {
                        ToastUtil.showToast(ProposalSubmissionActivity.this, SingletonUtil.getInstance().getStringValue("attachments_larger_than_16mb"));
                    } else {
                        // The file and its thumbnail are added together, so mediaFileList and the
                        // adapter's media items grow in step for camera photos.
                        mediaFileList.add(imageFile);

                        ProposalAttachment proposalAttachment = new ProposalAttachment();
                        proposalAttachment.setBitmap(bitmap);
                        proposalAttachment.setVideo(false);
                        imagesRecyclerViewAdapter.addImage(proposalAttachment);
                        imagesRecyclerViewAdapter.notifyDataSetChanged();

                        this.checkToProceedNext();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(requestCode == REQUEST_VIDEO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                File videoFile;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String path = MediaUtil.getPath(this, Uri.parse(imagePath));
                    videoFile = new File(path);
                } else {
                    videoFile = new File(imagePath);
                }

                // This scan is given imagePath itself, which on Q and later is the content Uri
                // string, not the resolved file path.
                MediaScannerConnection.scanFile(this, new String[]{imagePath}, null, null);
                try {
                    Uri fileUri = Uri.parse(imagePath);
                    // On Q and later the resolved path can report 0 KB; the size is then read from
                    // the content descriptor's stat size instead. A genuinely tiny file also takes
                    // this route, which gives the same result.
                    int sizeInKb = (int) videoFile.length() / 1024;
                    if (sizeInKb == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ParcelFileDescriptor fileDescriptor =
                                getContentResolver().openFileDescriptor(fileUri, "r");

                        sizeInKb = (int) fileDescriptor.getStatSize() / 1024;
                    }

                    if (sizeInKb > 64000) {
                        // An oversized video is not rejected here. It goes to compressVideo, which
                        // adds the compressed copy later, on its own callback.
                        this.compressVideo(videoFile.getPath());
                    } else {
                        // The video is recorded for upload before its thumbnail is made. If
                        // createVideoThumbnail returns null, the file is still uploaded but no
                        // tile appears and Next is not re-checked.
                        mediaFileList.add(videoFile);
                        Bitmap thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                        if (thumbnailBitmap != null) {
                            ProposalAttachment proposalAttachment = new ProposalAttachment();
                            proposalAttachment.setBitmap(thumbnailBitmap);
                            proposalAttachment.setVideo(true);
                            imagesRecyclerViewAdapter.addImage(proposalAttachment);
                            imagesRecyclerViewAdapter.notifyDataSetChanged();

                            this.checkToProceedNext();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_SELECT_FROM_GALLERY) {
            // A multi-select pick arrives as ClipData and a single pick as getData. When ClipData
            // is present, getData is not read.
            if (resultCode == RESULT_OK && data != null){
                List<Uri> fileUriList = new ArrayList<>();

                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        fileUriList.add(clipData.getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    fileUriList.add(data.getData());
                }

                for (int i = 0; i < fileUriList.size(); i++) {
                    // Items whose Uri does not resolve to a filesystem path are skipped without
                    // any message.
                    String realPath = MediaUtil.getPath(this, fileUriList.get(i));
                    if (realPath != null) {
                        File imgFile = new File(realPath);
                        int sizeInKb = (int) imgFile.length() / 1024;
                        // Each oversized item gets its own toast, and the loop moves on to the
                        // rest of the selection.
                        if (sizeInKb > 64000) {
                            ToastUtil.showToast(ProposalSubmissionActivity.this, SingletonUtil.getInstance().getStringValue("attachments_larger_than_16mb"));
                        } else {
                            ProposalAttachment proposalAttachment = new ProposalAttachment();

                            // Check if selected media is video or image
                            if (!MediaUtil.isImage(this, fileUriList.get(i))) {
                                mediaFileList.add(imgFile);

                                Bitmap thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(imgFile.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                                if (thumbnailBitmap != null) {
                                    proposalAttachment.setBitmap(thumbnailBitmap);
                                    proposalAttachment.setVideo(true);
                                }
                            } else {
                                try {
                                    // Gallery images are shrunk and re-encoded exactly like camera
                                    // photos: scaleDown with 700, then JPEG quality 30.
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), fileUriList.get(i));

                                    Bitmap scaledBitmap = ImageConversionUtil.scaleDown(bitmap, 700, false);
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);

                                    // The JPEG goes to a new file of the app's own; the picked
                                    // photo is left as it is.
                                    File imageFile = MediaUtil.createMediaFile(this, 1201);

                                    try {
                                        imageFile.createNewFile();
                                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                                        fileOutputStream.write(stream.toByteArray());
                                        fileOutputStream.close();
                                    } catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }

                                    if (scaledBitmap != null) {
                                        // The new file is recorded only when scaling produced a
                                        // bitmap; otherwise neither a file nor a tile is added for
                                        // this item.
                                        mediaFileList.add(imageFile);
                                        proposalAttachment.setBitmap(scaledBitmap);
                                        proposalAttachment.setVideo(false);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Only attachments that received a bitmap reach the adapter;
                            // proposalAttachment itself is always set, because it was created a
                            // few lines above.
                            if (proposalAttachment != null && proposalAttachment.getBitmap() != null) {
                                // With the placeholder counted, items are added while the count is
                                // below 31, which gives at most 30 media tiles. Reaching the limit
                                // stops the whole loop, but the current item's file has already
                                // been put in mediaFileList.
                                if (imagesRecyclerViewAdapter.getItemCount() < 31) {
                                    imagesRecyclerViewAdapter.addImage(proposalAttachment);
                                } else {
                                    // Reached maximum
                                    break;
                                }
                            }
                        }
                    }
                }
                // The adapter is refreshed once after the loop, not once per item, and Next is
                // re-checked once.
                imagesRecyclerViewAdapter.notifyDataSetChanged();
                this.checkToProceedNext();
            }

            // Scrolls to the last tile so the add tile stays in view. This runs even when the pick
            // was cancelled.
            proposalMediaRecyclerView.scrollToPosition(imagesRecyclerViewAdapter.getItemCount() - 1);
        }
    }

    /**
     * Prepares where the camera should write and then starts it. On Q and later, createMediaFile
     * with 1201 supplies only a display name for a new MediaStore image row under Pictures/komaci,
     * and imagePath keeps that row's Uri string.
     */
    public void takePhoto() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // When no camera activity resolves, or createMediaFile returns null, mediaFileUri and
            // imagePath keep whatever they held before, and the intent below is still started with
            // that value.
            if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = MediaUtil.createMediaFile(this,
                        1201);
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, photoFile.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "komaci");
                    mediaFileUri = this.getContentResolver().insert(MediaStore.Images.Media.getContentUri("external"), values);
                    imagePath = mediaFileUri.toString();
                }
            }
        } else {
            // Before Q, MediaUtil.getOutputMediaFileUri(1201) gives a file Uri, and imagePath
            // becomes that file's absolute path.
            mediaFileUri = MediaUtil
                    .getOutputMediaFileUri(1201);
            File imgFile = new File(mediaFileUri.getPath());
            imagePath = imgFile.getAbsolutePath();
        }

        // With EXTRA_OUTPUT the camera writes the full image to mediaFileUri, so the result
        // handler reads it from imagePath and ignores the returned Intent's data.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        startActivityForResult(takePhotoIntent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * Mirrors takePhoto, using 1202 for the file and the Video collection for the MediaStore row,
     * and it shares the same mediaFileUri and imagePath fields.
     */
    private void takeVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the video should go
                File photoFile = MediaUtil.createMediaFile(this,
                        1202);
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, photoFile.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");
                    // Videos go under Movies/komaci: the Video collection refuses Pictures.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "komaci");
                    mediaFileUri = this.getContentResolver().insert(MediaStore.Video.Media.getContentUri("external"), values);
                    imagePath = mediaFileUri.toString();
                }
            }
        } else {
            mediaFileUri = MediaUtil.getOutputMediaFileUri(1202);
            File photoFile = new File(mediaFileUri.getPath());
            imagePath = photoFile.getAbsolutePath();
        }

        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
    }

    public void chooseMediaToUpload() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_SELECT_FROM_GALLERY);
    }

    /**
     * Keeps the Next control and the keyboard submit action in step: both are active only while
     * every required field is filled. FormUtil.enableButton receives a fresh click listener on
     * each call.
     */
    private void checkToProceedNext(){
        if (FormUtil.checkAllFieldsFilled(editTextList)){
            FormUtil.enableButton(nextImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View view) {
                    proceedToNext();
                }
            });
            proposalIdeaEditText.setOnEditorActionListener(this);
        } else {
            FormUtil.disableButton(nextImageView);
            proposalIdeaEditText.setOnEditorActionListener(null);
        }
    }

    /**
     * A new ProposalForSubmission is built on each call, so a retry does not carry over attachment
     * URLs from an earlier attempt. The idea is trimmed, and the empty attachment list is set
     * before the upload listeners start appending to it.
     */
    private void proceedToNext(){
        hideKeyboard();
        proposalForSubmission = new ProposalForSubmission();
        proposalForSubmission.setProposalIdea(proposalIdeaEditText.getText().toString().trim());
        proposalForSubmission.setProposalAttachmentUrlList(new ArrayList<ProposalAttachment>());

        if (mediaFileList != null && mediaFileList.size() > 0) {
            this.uploadMedia(this, mediaFileList);
        } else {
            // Without any files, the proposal is posted at once with no upload step.
            submitProposalApiPostRequest(sponsorship, proposalForSubmission);
        }
    }

    /**
     * Starts one S3 upload per file at the same time. Each completed transfer appends one
     * attachment, so the list follows completion order, not mediaFileList order. When the count
     * equals the number of files, the proposal is posted. For example, with 3 files, the third
     * COMPLETED event makes the size 3, which triggers the submit.
     */
    public void uploadMedia(Context context, List<File> uploadMediaList) {
        showProgressDialog(context);
        if (uploadMediaList != null && uploadMediaList.size() > 0) {
            for (File file : uploadMediaList) {
                // The object key comes from AmazonUtil.getObjectKey for the file's absolute path,
                // and the same key is used for both the upload and the URL lookup.
                String fileKey = AmazonUtil.getObjectKey(context, file.getAbsolutePath());

                // A separate client is built for each file; its region and bucket come from the
                // string resources aws_region and aws_bucket.
                AmazonS3 s3 = new AmazonS3Client(AmazonUtil.getCredentialsProvider(context));
                s3.setRegion(Region.getRegion(getString(R.string.aws_region)));

                TransferUtility transferUtility = new TransferUtility(s3, context);
                TransferObserver observer = transferUtility.upload(getString(R.string.aws_bucket), fileKey, file);

                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state == TransferState.COMPLETED) {
                            // The public URL is built from the bucket and key. The MIME type is
                            // derived from that URL, and the size comes from the observer's total
                            // byte count.
                            URL awsURL = s3.getUrl(getString(R.string.aws_bucket), fileKey);
                            Log.i("### URL: ", awsURL.toString());

                            ProposalAttachment proposalAttachment = new ProposalAttachment();
                            proposalAttachment.setAttachmentUrl(awsURL.toString());
                            proposalAttachment.setMimeType(MediaUtil.getMimeType(awsURL.toString()));
                            proposalAttachment.setFileSize(observer.getBytesTotal());
                            proposalForSubmission.getProposalAttachmentUrlList().add(proposalAttachment);

                            // Only COMPLETED events reach this check, so a failed or stalled file
                            // keeps the count short and the proposal is not posted.
                            if (proposalForSubmission.getProposalAttachmentUrlList().size() == uploadMediaList.size()){
                                dismissProgressDialog();
                                submitProposalApiPostRequest(sponsorship, proposalForSubmission);
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        Log.i("### Upload", bytesCurrent + "_" + bytesTotal);
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        dismissProgressDialog();
                        Log.i("### Upload", ex.getMessage());
                    }
                });
            }
        }
    }

    /**
     * Posts the proposal through APIsUtil. OkHttp calls these callbacks off the main thread, so
     * every UI change is moved to runOnUiThread. sponsorship must be non-null, because its id is
     * logged first.
     */
    private void submitProposalApiPostRequest(Sponsorship sponsorship, ProposalForSubmission proposalForSubmission){
        showProgressDialog(this);
        Log.i("### Sponsorship Id", sponsorship.getSponsorshipId());
        Log.i("### Proposal ", new Gson().toJson(proposalForSubmission));
        APIsUtil.getInstance().newCall(
                APIsUtil.postStartProposal(this, sponsorship, proposalForSubmission))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                handleFailedApiCall(ProposalSubmissionActivity.this, e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if (response.isSuccessful()){
                            // The body is read here on the callback thread, because reading it is
                            // network I/O, and it is parsed before switching to the UI thread.
                            String responseString = response.body().string();
                            final SponsorshipApplication sponsorshipApplication = new Gson().fromJson(responseString,
                                    SponsorshipApplication.class);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    // Gson returns null for an empty body; in that case the dialog
                                    // is only dismissed and nothing else is shown.
                                    if (sponsorshipApplication != null){
                                        Intent returnIntent = new Intent();
                                        // RESULT_OK is set before the dialog, so the calling
                                        // screen sees success however this activity closes.
                                        setResult(RESULT_OK, returnIntent);

                                        // The server's title and message are used when present;
                                        // otherwise the localised "success" text fills in for
                                        // each.
                                        SingleButtonDialog singleButtonDialog = new SingleButtonDialog(ProposalSubmissionActivity.this,
                                                !StringUtil.isNullOrEmpty(sponsorshipApplication.getTitle()) ? sponsorshipApplication.getTitle() : SingletonUtil.getInstance().getStringValue("success"),
                                                !StringUtil.isNullOrEmpty(sponsorshipApplication.getMessage()) ? sponsorshipApplication.getMessage() : SingletonUtil.getInstance().getStringValue("success"),
                                                SingletonUtil.getInstance().getStringValue("button_okay"),
                                                new SingleButtonDialog.OnButtonClickListener() {
                                                    @Override
                                                    public void onButtonClicked() {
                                                        // Back to Proposal panel in Dashboard
                                                        onBackPressed();

                                                        // Finished Sponsorship Proposal Details activity & Sponsorship Submission activity
                                                        if (SponsorshipDetailsProposalActivity.isActive){
                                                            SponsorshipDetailsProposalActivity.context.finish();
                                                            SponsorshipDetailsProposalActivity.context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                                        }

                                                        if (SponsorshipSubmissionActivity.isActive){
                                                            SponsorshipSubmissionActivity.context.finish();
                                                            SponsorshipSubmissionActivity.context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                                        }

                                                        // Moves the dashboard to page 2 and the nested
                                                        // sponsorship pager to page 1, then reloads the
                                                        // proposal list only if the dashboard really shows
                                                        // page 2.
                                                        SingletonUtil.getInstance().getDashboardViewPager().setCurrentItem(2);
                                                        SingletonUtil.getInstance().getMySponsorshipViewPager().setCurrentItem(1);

                                                        // Refresh my proposal list
                                                        if (SingletonUtil.getInstance().getDashboardViewPager().getCurrentItem() == 2){
                                                            SingletonUtil.getInstance().getDashboardActivity().reloadMyProposalListData();
                                                        }
                                                    }
                                                });
                                        singleButtonDialog.show();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    handleFailedApiCallResponse(ProposalSubmissionActivity.this, response);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Back closes an open media sheet first; only a second back, with the sheet collapsed, leaves
     * the screen.
     */
    @Override
    public void onBackPressed() {
        // Check sliding panel state
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Required by TextWatcher; all the work happens in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Writes a low-quality copy to a new path from getOutputMediaFileUri(1202). Progress is shown
     * in a percentage dialog, and the output is checked against the same 64000 KB limit. The
     * oversized original is never added to mediaFileList.
     */
    private void compressVideo(final String videoPath){
        String destPath = MediaUtil.getOutputMediaFileUri(1202).getPath();
        VideoCompress.compressVideoLow(videoPath, destPath, new VideoCompress.CompressListener() {
            @Override
            public void onStart() {
                showPercentageProgressDialog(SingletonUtil.getInstance().getStringValue("processing_video"),
                        SingletonUtil.getInstance().getStringValue("compressing"));
            }

            @Override
            public void onSuccess() {
                dismissMessageProgressDialog();

                File videoFile = new File(destPath);
                // Here the division is done on the long length before conversion, so the KB value
                // is computed the same way as in the other size checks.
                int sizeInKb = Integer.parseInt(String.valueOf(videoFile.length() / 1024));
                if (sizeInKb > 64000) {
                    // A result still over the limit is refused: another pass from the same
                    // source would give the same size again.
                    ToastUtil.showToast(ProposalSubmissionActivity.this, SingletonUtil.getInstance().getStringValue("attachments_larger_than_16mb"));
                } else {
                    // The compressed copy, not the source video, is what gets uploaded; the tile
                    // and the Next re-check follow only when a thumbnail could be made.
                    mediaFileList.add(videoFile);
                    Bitmap thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                    if (thumbnailBitmap != null) {
                        ProposalAttachment proposalAttachment = new ProposalAttachment();
                        proposalAttachment.setBitmap(thumbnailBitmap);
                        proposalAttachment.setVideo(true);
                        imagesRecyclerViewAdapter.addImage(proposalAttachment);
                        imagesRecyclerViewAdapter.notifyDataSetChanged();

                        checkToProceedNext();
                    }
                }
            }

            @Override
            public void onFail() {
                dismissMessageProgressDialog();
                ToastUtil.showToast(ProposalSubmissionActivity.this,
                        SingletonUtil.getInstance().getStringValue("failed_to_compress_video"));
            }

            @Override
            public void onProgress(float percent) {
                // The float percentage is cut down to an int before it updates the dialog, so 42.9
                // shows as 42.
                updateMessageProgressDialogProgress((int) percent);
            }
        });
    }

    /**
     * Removes an entry from mediaFileList using position exactly as given, with no shift for the
     * adapter's placeholder item. Next is re-checked afterwards, though only the idea text decides
     * it.
     */
    public void removeMediaFile(int position) {
        mediaFileList.remove(position);
        checkToProceedNext();
    }
}
