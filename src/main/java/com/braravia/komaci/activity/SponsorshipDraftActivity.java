/*
 * Builds a draft for a sponsorship and submits it, starting from a sponsorship passed in as a JSON
 * extra and letting the user add photos and videos to the draft's existing media. Captured or
 * picked media are resized or compressed when needed and checked against a size limit, then
 * recorded twice: as a File in mediaFileList for upload and as a thumbnail tile in a horizontal
 * RecyclerView. The thumbnail strip ends in a placeholder tile that opens a sliding panel of
 * capture and library choices. Submitting uploads every new file to S3 through TransferUtility,
 * waits until all have completed, then merges their URLs after the existing draft media and posts
 * the draft with OkHttp. The fields imagePath, mediaFileUri, mediaFileList and draftForSubmission
 * carry state between the launching methods, onActivityResult and the asynchronous upload and HTTP
 * callbacks.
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
import com.braravia.komaci.model.DraftForSubmission;
import com.braravia.komaci.model.ProposalAttachment;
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
 * Acts as both the TextWatcher and the editor action listener of the description field, so typing
 * re-evaluates the submit button and Enter or Done can submit.
 */
public class SponsorshipDraftActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener {

    private RecyclerView proposalMediaRecyclerView;
    private ImagesRecyclerViewAdapter imagesRecyclerViewAdapter;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private LinearLayout toolbar;
    private EditText proposalIdeaEditText;
    private LinearLayout submitImageView;

    /**
     * Views handed to FormUtil.checkAllFieldsFilled to decide whether submitting is allowed; only
     * the description EditText is ever put in it.
     */
    private List<View> editTextList;
    /**
     * Where the last camera capture was sent: on Android Q and later it holds the string form of a
     * MediaStore content Uri, on earlier versions an absolute file path. onActivityResult parses
     * it back for both photos and videos.
     */
    private String imagePath;
    /**
     * Output Uri given to the camera app through EXTRA_OUTPUT; it keeps its old value if a launch
     * method could not create a new one.
     */
    private Uri mediaFileUri;
    /**
     * New files to upload, in the order they were accepted; created lazily on the first
     * onActivityResult and not touched for media the draft already had.
     */
    private List<File> mediaFileList;

    /**
     * Sponsorship parsed from the launching intent; its draft media, description and brand remark
     * prefill the screen and its draft media list is also edited in place by removeMediaFile.
     */
    private Sponsorship sponsorship;
    /**
     * Draft being submitted; built in proceedToNext and read later by the upload and HTTP
     * callbacks, so it must be set before uploadMedia starts.
     */
    private DraftForSubmission draftForSubmission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsorship_draft);
        AndroidBug5497Workaround.assistActivity(this);

        // The "sponsorship" extra is a JSON string turned back into a Sponsorship with Gson; if it
        // is absent the field stays null.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("sponsorship")) {
            sponsorship = new Gson().fromJson(bundle.getString("sponsorship"), Sponsorship.class);
        }

        // initView dereferences sponsorship with no null check, so the activity must be started
        // with the sponsorship extra.
        initView();
        setupToolbar();
    }

    /**
     * Binds labels from SingletonUtil strings, wires the three panel actions, fills the thumbnail
     * strip with existing draft media plus a trailing placeholder, and prefills the description
     * and the brand remark.
     */
    private void initView() {
        TextView uploadAttachmentsLabelTextView = findViewById(R.id.sponsorship_draft_upload_attachments_label_textView);
        uploadAttachmentsLabelTextView.setText(SingletonUtil.getInstance().getStringValue("media_attachment_upload_label"));

        TextView contentLabelTextView = findViewById(R.id.sponsorship_draft_content_label_textView);
        contentLabelTextView.setText(SingletonUtil.getInstance().getStringValue("upper_content"));

        TextView copyPasteDescLabelTextView = findViewById(R.id.sponsorship_draft_content_description_label_textView);
        copyPasteDescLabelTextView.setText(SingletonUtil.getInstance().getStringValue("content_copy_paste_description"));

        toolbar = findViewById(R.id.toolbar);
        setupUI(findViewById(R.id.panel_parent));
        slidingUpPanelLayout = findViewById(R.id.slidingUpPanel_proposal_submission);
        proposalMediaRecyclerView = findViewById(R.id.recyclerView_proposal_media);
        proposalIdeaEditText = findViewById(R.id.editText_proposal_idea);
        submitImageView = findViewById(R.id.imageView_submit);
        LinearLayout takePhotoPanel = findViewById(R.id.panel_take_photo);
        LinearLayout takeVideoPanel = findViewById(R.id.panel_take_video);
        LinearLayout selectFromLibraryPanel = findViewById(R.id.panel_select_from_library);

        TextView submitTextView = findViewById(R.id.button_submit);
        submitTextView.setText(SingletonUtil.getInstance().getStringValue("label_submit"));

        // Taking a photo needs camera and both storage permissions; if any one is missing the
        // camera permission request is made instead and nothing is launched. The panel is
        // collapsed first in either case.
        takePhotoPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                if (ActivityCompat.checkSelfPermission(SponsorshipDraftActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(SponsorshipDraftActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(SponsorshipDraftActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    requestCameraPermission(REQUEST_IMAGE_CAPTURE);
                }
            }
        });

        // Same flow as the photo panel, with the same three permission checks, but launches
        // takeVideo when all are granted.
        takeVideoPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                if (ActivityCompat.checkSelfPermission(SponsorshipDraftActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(SponsorshipDraftActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(SponsorshipDraftActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    takeVideo();
                } else {
                    requestCameraPermission(REQUEST_IMAGE_CAPTURE);
                }
            }
        });

        // Picking from the library needs only the two storage permissions, not the camera.
        selectFromLibraryPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }

                if (ActivityCompat.checkSelfPermission(SponsorshipDraftActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(SponsorshipDraftActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    chooseMediaToUpload();
                } else {
                    requestStoragePermission();
                }
            }
        });

        // Thumbnails scroll sideways in one row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        proposalMediaRecyclerView.setLayoutManager(linearLayoutManager);
        imagesRecyclerViewAdapter = new ImagesRecyclerViewAdapter(this, true);
        proposalMediaRecyclerView.setAdapter(imagesRecyclerViewAdapter);
        // Plain image taps do nothing; only bitmap tiles react, and only the last one.
        imagesRecyclerViewAdapter.setOnItemClickListener(new ImagesRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onImageItemClick(View v, int position, String path) {

            }

            @Override
            public void onBitmapItemClick(View v, int position, ProposalAttachment proposalAttachment) {
                // The last tile is the placeholder added below, so tapping it opens the media
                // panel. With two draft media the adapter holds three items and position 2 opens
                // it.
                if (position == imagesRecyclerViewAdapter.getItemCount() - 1) {
                    hideKeyboard();
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }
        });

        // Existing draft media come first and a blank attachment with a null bitmap and isVideo
        // false is appended last as the add tile.
        List<ProposalAttachment> mediaList = new ArrayList<>();
        if (sponsorship.getDraftMedia() != null && sponsorship.getDraftMedia().size() > 0) {
            mediaList.addAll(sponsorship.getDraftMedia());
        }
        ProposalAttachment proposalMedia = new ProposalAttachment();
        proposalMedia.setBitmap(null);
        proposalMedia.setVideo(false);
        mediaList.add(proposalMedia);
        imagesRecyclerViewAdapter.addImagesList(mediaList);
        imagesRecyclerViewAdapter.notifyDataSetChanged();

        // Both listeners are attached before the prefill below, so setText there already fires
        // afterTextChanged.
        proposalIdeaEditText.addTextChangedListener(this);
        proposalIdeaEditText.setOnEditorActionListener(this);

        // The list holds the description field only, so "all fields filled" depends only on that
        // text.
        editTextList = new ArrayList<View>();
        editTextList.add(proposalIdeaEditText);

        // A saved draft description is restored and the submit button is re-evaluated; an empty or
        // null description leaves the field blank.
        if (sponsorship.getDraftDesc() != null && !sponsorship.getDraftDesc().equals("")) {
            proposalIdeaEditText.setText(sponsorship.getDraftDesc());
            checkToProceedNext();
        }

        LinearLayout remarksPanel = findViewById(R.id.panel_remarks);
        TextView remarkLabelTextView = findViewById(R.id.textView_remark_label);
        remarkLabelTextView.setText(SingletonUtil.getInstance().getStringValue("field_remarks"));
        TextView remarkTextView = findViewById(R.id.textView_remarks);

        // The remarks panel is shown only for a non-empty brand remark and removed from the layout
        // otherwise.
        if (sponsorship.getBrandRemark() != null && !sponsorship.getBrandRemark().equalsIgnoreCase("")) {
            remarksPanel.setVisibility(View.VISIBLE);
            remarkTextView.setText(sponsorship.getBrandRemark());
        } else
            remarksPanel.setVisibility(View.GONE);
    }

    /**
     * The back icon routes through onBackPressed, so it collapses an open panel before leaving the
     * screen.
     */
    private void setupToolbar() {
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("title_draft_submission"),
                R.mipmap.icon_backbutton, new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View v) {
                        onBackPressed();
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Every edit re-checks whether submitting is allowed.
     */
    @Override
    public void afterTextChanged(Editable s) {
        checkToProceedNext();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A hardware Enter key or the IME Done action submits while the description is filled.
        // Returning false lets the default editor handling still run.
        if (FormUtil.checkAllFieldsFilled(editTextList) && ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))) {
            proceedToNext();
        }
        return false;
    }

    /**
     * Handles the three launches: a camera photo, a camera video and a library pick. Each accepted
     * item adds a File to mediaFileList and a thumbnail tile, then the submit button is
     * re-evaluated. Results that are not RESULT_OK add nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is created here rather than in onCreate, so it stays null until the first
        // result arrives.
        if (mediaFileList == null) {
            mediaFileList = new ArrayList<>();
        }

        // Camera Photo
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == android.app.Activity.RESULT_OK) {

                File mediaFile;
                // On Q and later imagePath is a content Uri string, so MediaUtil.getPath resolves
                // it to a file path; earlier versions stored the path directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    String path = MediaUtil.getPath(this, Uri.parse(imagePath));
                    mediaFile = new File(path);
                } else
                    mediaFile = new File(imagePath);

                // Asks the media scanner to index the captured photo so it shows in the gallery.
                MediaScannerConnection.scanFile(SponsorshipDraftActivity.this, new String[]{mediaFile.getAbsolutePath()}, null, null);
                try {

                    int rotateImage = 0;
                    // The bitmap is first decoded from the path; on Q it is decoded again from a
                    // descriptor of the content Uri and that result replaces the first.
                    Bitmap imgBitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(imagePath), "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        imgBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    }

                    // EXIF orientation is mapped to 90, 180 or 270 degrees; any other value,
                    // including mirrored ones, leaves rotateImage at 0. A failure to read EXIF is
                    // only printed and the photo is kept unrotated.
                    try {
                        ExifInterface exif = new ExifInterface(mediaFile.getAbsolutePath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                rotateImage = 180;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                rotateImage = 90;
                            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                rotateImage = 270;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Rotation is applied to the full bitmap before scaling, so the tile and the
                    // uploaded JPEG are upright.
                    if (rotateImage != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotateImage);
                        imgBitmap = Bitmap.createBitmap(imgBitmap, 0, 0, imgBitmap.getWidth(), imgBitmap.getHeight(), matrix,
                                true);
                    }

                    // The upright bitmap is passed to ImageConversionUtil.scaleDown with 700 and
                    // false, then encoded as JPEG at quality 30 into memory.
                    Bitmap scaledBitmap = ImageConversionUtil.scaleDown(imgBitmap, 700.0F, false);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);

                    // The compressed bytes overwrite the captured file at the same path, so the
                    // camera original is replaced and the upload sends the smaller JPEG.
                    File compressedFile = new File(mediaFile.getAbsolutePath());
                    try {
                        compressedFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(compressedFile);
                        fos.write(bos.toByteArray());
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Size is whole kilobytes compared with 64,000. A 5,242,880-byte JPEG is 5,120
                    // KB and is accepted; anything over 64,000 KB shows a toast and adds nothing.
                    int sizeInKb = (int) compressedFile.length() / 1024;
                    int maxSizeLimit = 64 * 1000;
                    if (sizeInKb > maxSizeLimit) {
                        ToastUtil.showToast(this, SingletonUtil.getInstance().getStringValue("attachments_larger_than_16mb"));
                    } else {

                        // The same file goes to the upload list and its scaled bitmap becomes the
                        // tile.
                        mediaFileList.add(compressedFile);
                        ProposalAttachment proposalMedia = new ProposalAttachment();
                        proposalMedia.setBitmap(scaledBitmap);
                        proposalMedia.setVideo(false);
                        imagesRecyclerViewAdapter.addImage(proposalMedia);

                        imagesRecyclerViewAdapter.notifyDataSetChanged();
                        checkToProceedNext();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Camera Video
        else if (requestCode == REQUEST_VIDEO_CAPTURE) {
            if (resultCode == android.app.Activity.RESULT_OK) {

                File mediaFile;
                // Video capture resolves its file the same way as a photo, through the shared
                // imagePath.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    String path = MediaUtil.getPath(this, Uri.parse(imagePath));
                    mediaFile = new File(path);
                } else
                    mediaFile = new File(imagePath);

                MediaScannerConnection.scanFile(SponsorshipDraftActivity.this, new String[]{imagePath}, null, null);

                try {
                    // If the File reports 0 KB on Q, the size is read from the content Uri's
                    // descriptor instead.
                    int sizeInKb = (int) mediaFile.length() / 1024;
                    if (sizeInKb == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(imagePath), "r");
                        sizeInKb = (int) parcelFileDescriptor.getStatSize() / 1024;
                    }

                    int maxSizeLimit = 64 * 1000;
                    // Oversized videos are not rejected but compressed asynchronously, and
                    // compressVideo adds them only if the result fits. A 70,000,000-byte video is
                    // 68,359 KB, which is over 64,000, so it is compressed.
                    if (sizeInKb > maxSizeLimit) {
                        compressVideo(mediaFile.getPath());
                    } else {

                        // Videos under the limit are uploaded as captured; a tile appears only if
                        // a thumbnail can be made.
                        mediaFileList.add(mediaFile);

                        Bitmap thumbnail =
                                ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        if (thumbnail != null) {
                            ProposalAttachment proposalMedia = new ProposalAttachment();
                            proposalMedia.setBitmap(thumbnail);
                            proposalMedia.setVideo(true);
                            imagesRecyclerViewAdapter.addImage(proposalMedia);

                            imagesRecyclerViewAdapter.notifyDataSetChanged();
                            checkToProceedNext();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        // Select from Library
        else if (requestCode == REQUEST_SELECT_FROM_GALLERY) {
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                // A multi-selection arrives as ClipData and a single pick as getData; both are
                // flattened into one Uri list.
                List<Uri> uriList = new ArrayList<>();

                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        uriList.add(uri);
                    }
                } else if (data.getData() != null) {
                    Uri uri = data.getData();
                    uriList.add(uri);
                }

                for (int x = 0; x < uriList.size(); x++) {
                    Uri selectedImageUri = uriList.get(x);
                    // Uris that MediaUtil.getPath cannot turn into a file path are skipped without
                    // a message.
                    String filePath = MediaUtil.getPath(this, selectedImageUri);
                    if (filePath != null) {

                        File mediaFile = new File(filePath);
                        int sizeInKb = (int) mediaFile.length() / 1024;
                        int maxSizeLimit = 64 * 1000;
                        if (sizeInKb > maxSizeLimit) {
                            ToastUtil.showToast(this, SingletonUtil.getInstance().getStringValue("attachments_larger_than_16mb"));
                        } else {

                            ProposalAttachment proposalMedia = new ProposalAttachment();

                            // MediaUtil.isImage decides the branch; anything it does not call an
                            // image is treated as a video.
                            if (!MediaUtil.isImage(this, selectedImageUri)) { // Video
                                mediaFileList.add(mediaFile);

                                Bitmap thumbnail =
                                        ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                                if (thumbnail != null) {
                                    proposalMedia.setBitmap(thumbnail);
                                    proposalMedia.setVideo(true);
                                }
                                
                            } else { // Image
                                try {
                                    // Picked images are decoded, scaled and compressed with the
                                    // same 700 and quality-30 settings as camera photos.
                                    Bitmap imgBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                                    Bitmap scaledBitmap = ImageConversionUtil.scaleDown(imgBitmap, 700.0F, false);

                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);

                                    // The JPEG goes to a new file of the app's own; the picked
                                    // photo is left as it is.
                                    File compressedFile = MediaUtil.createMediaFile(this, 1201);
                                    try {
                                        compressedFile.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(compressedFile);
                                        fos.write(bos.toByteArray());
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // The file and tile are recorded only when a scaled bitmap
                                    // exists, so the later getBitmap check skips images that
                                    // failed to decode.
                                    if (scaledBitmap != null) {
                                        mediaFileList.add(compressedFile);
                                        proposalMedia.setBitmap(scaledBitmap);
                                        proposalMedia.setVideo(false);
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (proposalMedia.getBitmap() != null) {
                                // Once the adapter holds 31 items, counting the add tile, the loop
                                // stops and the remaining picked Uris are not processed at all.
                                if (imagesRecyclerViewAdapter.getItemCount() >= 31) {
                                    break;
                                } else {
                                    imagesRecyclerViewAdapter.addImage(proposalMedia);
                                }
                            }

                        }
                    }
                }

                // A single refresh covers all items added in the loop.
                imagesRecyclerViewAdapter.notifyDataSetChanged();
                checkToProceedNext();
            }

            // Scrolls to the last tile, the add tile, after any library result, including a
            // cancelled one.
            proposalMediaRecyclerView.scrollToPosition(imagesRecyclerViewAdapter.getItemCount() - 1);
        }
    }

    /**
     * Creates an output location for a full-size photo, records it in mediaFileUri and imagePath,
     * and starts the camera app.
     */
    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // On Q and later a MediaStore image row is inserted under Pictures/komaci and its content
        // Uri becomes the output. MediaUtil.createMediaFile is used only to supply the display
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (intent.resolveActivity(getPackageManager()) != null) {
                File photoFile = MediaUtil.createMediaFile(this, 1201);
                if (photoFile != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, photoFile.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "komaci");
                    mediaFileUri = getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
                    imagePath = mediaFileUri.toString();
                }
            }
        } else {
            // Before Q the output is a file Uri from MediaUtil and imagePath is its absolute path.
            mediaFileUri = MediaUtil.getOutputMediaFileUri(1201);
            imagePath = new File(mediaFileUri.getPath()).getAbsolutePath();
        }
        // If no camera app resolved on Q, mediaFileUri still holds its previous value when it is
        // passed here.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    /**
     * This mirrors takePhoto, but inserts into the Video collection under Movies/komaci and uses
     * request code 7002.
     */
    private void takeVideo() {
        // imagePath is reused for the video location, which is why the video branch of
        // onActivityResult reads imagePath too.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (intent.resolveActivity(getPackageManager()) != null) {
                File videoFile = MediaUtil.createMediaFile(this, 1202);
                if (videoFile != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoFile.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "komaci");
                    mediaFileUri = getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
                    imagePath = mediaFileUri.toString();
                }
            }
        } else {
            mediaFileUri = MediaUtil.getOutputMediaFileUri(1202);
            imagePath = new File(mediaFileUri.getPath()).getAbsolutePath();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
    }

    public void chooseMediaToUpload() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_SELECT_FROM_GALLERY);
    }

    /**
     * With the description filled, the submit button is enabled with a click handler that submits
     * and the editor action listener is attached. Otherwise only the editor listener is removed,
     * which turns off Enter and Done submission.
     */
    private void checkToProceedNext() {
        if (FormUtil.checkAllFieldsFilled(editTextList)) {
            FormUtil.enableButton(submitImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    proceedToNext();
                }
            });
            proposalIdeaEditText.setOnEditorActionListener(this);

        } else {
            proposalIdeaEditText.setOnEditorActionListener(null);
        }
    }

    /**
     * Starts a submission: it hides the keyboard, snapshots the trimmed description into a new
     * draft with an empty attachment list, then either uploads new files first or submits straight
     * away.
     */
    private void proceedToNext() {
        hideKeyboard();

        draftForSubmission = new DraftForSubmission();
        draftForSubmission.setDraftDesc(proposalIdeaEditText.getText().toString().trim());
        draftForSubmission.setDraftAttachment(new ArrayList<>());

        // When there are no new files, null is passed as the uploaded list and only the existing
        // draft media are sent.
        if (mediaFileList != null && mediaFileList.size() > 0) {
            uploadMedia(this, mediaFileList);
        } else {
            proceedToSubmitDraft(sponsorship, draftForSubmission, null);
        }
    }

    /**
     * Shows a progress dialog and starts one S3 upload per file in parallel. Each completion adds
     * an attachment, and the draft is submitted when the count of completed uploads equals the
     * number of files, so attachments end up in completion order rather than list order.
     */
    public void uploadMedia(Context context,
                            final List<File> mediaFileList) {
        showProgressDialog(context);

        final List<ProposalAttachment> proposalAttachments = new ArrayList<>();

        if (mediaFileList != null && mediaFileList.size() > 0) {
            // Each file gets its own client and TransferUtility, and the client is kept so the
            // listener can build that object's URL.
            for (final File file : mediaFileList) {
                final String objectKey = AmazonUtil.getObjectKey(context, file.getAbsolutePath());
                AmazonS3 amazonS3Client = new AmazonS3Client(AmazonUtil.getCredentialsProvider(context));
                amazonS3Client.setRegion(Region.getRegion(getString(R.string.aws_region)));
                TransferUtility transferUtility = new TransferUtility(amazonS3Client, context);
                // The object key comes from AmazonUtil.getObjectKey for the file's absolute path,
                // and the bucket and region come from string resources.
                final TransferObserver uploadObserver = transferUtility.upload(getString(R.string.aws_bucket), objectKey, file);

                uploadObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Only COMPLETED is acted on; other state changes are ignored.
                        if (state == TransferState.COMPLETED) {
                            URL url = amazonS3Client.getUrl(getString(R.string.aws_bucket), objectKey);
                            Log.i("### URL: ", url.toString());

                            ProposalAttachment proposalAttachment = new ProposalAttachment();
                            proposalAttachment.setAttachmentUrl(url.toString());
                            proposalAttachment.setMimeType(MediaUtil.getMimeType(url.toString()));
                            // The recorded size is the observer's total byte count and the MIME
                            // type is derived from the URL.
                            proposalAttachment.setFileSize(uploadObserver.getBytesTotal());

                            proposalAttachments.add(proposalAttachment);
                            // With three files the draft is submitted on the third completion; the
                            // dialog is dismissed here because submitDraftApiPostRequest shows its
                            // own.
                            if (proposalAttachments.size() == mediaFileList.size()) {
                                dismissProgressDialog();
                                proceedToSubmitDraft(sponsorship, draftForSubmission, proposalAttachments);
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        Log.i("### Upload", bytesCurrent + "_" + bytesTotal);
                    }

                    // A failed upload only dismisses the dialog and logs. The completion count can
                    // then no longer reach the file count, so no submission happens in that
                    // attempt.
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
     * Builds the final attachment list: the sponsorship's existing draft media are copied in
     * first, then the newly uploaded ones are appended.
     */
    private void proceedToSubmitDraft(Sponsorship sponsorship, DraftForSubmission draftForSubmission, List<ProposalAttachment> proposalAttachments) {
        // Copying into a new ArrayList keeps the later addAll from changing the sponsorship's own
        // list.
        if (sponsorship.getDraftMedia() != null && sponsorship.getDraftMedia().size() > 0) {
            draftForSubmission.setDraftAttachment(new ArrayList<>(sponsorship.getDraftMedia()));
        }

        // If there is no existing media, the empty list set in proceedToNext receives the uploads;
        // the null branch covers a draft whose list was never set.
        if (proposalAttachments != null && proposalAttachments.size() > 0) {
            if (draftForSubmission.getDraftAttachment() == null) {
                draftForSubmission.setDraftAttachment(proposalAttachments);
            } else {
                draftForSubmission.getDraftAttachment().addAll(proposalAttachments);
            }
        }

        submitDraftApiPostRequest(sponsorship, draftForSubmission);
    }

    /**
     * Posts the draft with OkHttp. Callbacks run off the main thread, so all dialog and UI work is
     * moved back with runOnUiThread.
     */
    private void submitDraftApiPostRequest(Sponsorship sponsorship, DraftForSubmission draftForSubmission) {
        showProgressDialog(this);

        Log.i("### Sponsorship Id", sponsorship.getSponsorshipId());
        Log.i("### Proposal ", new Gson().toJson(draftForSubmission));

        APIsUtil.getInstance().newCall(APIsUtil.postSubmitDraft(this, sponsorship, draftForSubmission)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        handleFailedApiCall(SponsorshipDraftActivity.this, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed on the network thread before switching to the UI
                // thread, since body().string() can block.
                if (response.isSuccessful()) {
                    final SponsorshipApplication sponsorshipApplication = new Gson().fromJson(response.body().string(), SponsorshipApplication.class);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            if (sponsorshipApplication != null) {

                                // The result intent carries the submitted draft as JSON under the
                                // key "DraftForSubmission", the class's simple name, so the caller
                                // can update its copy.
                                Intent intent=new Intent();
                                intent.putExtra(DraftForSubmission.class.getSimpleName(),new Gson().toJson(draftForSubmission));
                                setResult(android.app.Activity.RESULT_OK,intent);

                                // Title and message come from the response when they are
                                // non-empty, otherwise from the localized "success" string.
                                SingleButtonDialog singleButtonDialog = new SingleButtonDialog(SponsorshipDraftActivity.this,
                                        !StringUtil.isNullOrEmpty(sponsorshipApplication.getTitle()) ? sponsorshipApplication.getTitle() : SingletonUtil.getInstance().getStringValue("success"),
                                        !StringUtil.isNullOrEmpty(sponsorshipApplication.getMessage()) ? sponsorshipApplication.getMessage() : SingletonUtil.getInstance().getStringValue("success"),
                                        SingletonUtil.getInstance().getStringValue("button_okay"), new SingleButtonDialog.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClicked() {
                                        // OK leaves this screen first, then closes the listed
                                        // activities through their static isActive flags and
                                        // context references if they are still open.
                                        onBackPressed();

                                        if(SponsorshipDetailsProposalActivity.isActive){
                                            SponsorshipDetailsProposalActivity.context.finish();
                                            SponsorshipDetailsProposalActivity.context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                        }

                                        if(SponsorshipSubmissionActivity.isActive){
                                            SponsorshipSubmissionActivity.context.finish();
                                            SponsorshipSubmissionActivity.context.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                        }

                                        // The dashboard's proposal list is reloaded only when its
                                        // pager is currently on page 2.
                                        if(SingletonUtil.getInstance().getDashboardViewPager().getCurrentItem() == 2)
                                            SingletonUtil.getInstance().getDashboardActivity().reloadMyProposalListData();
                                    }
                                });
                                singleButtonDialog.show();
                            }
                        }
                    });
                } else {
                    // Non-2xx responses are passed, as the whole response, to
                    // handleFailedApiCallResponse.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            handleFailedApiCallResponse(SponsorshipDraftActivity.this, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * On Q and later, the destination is the file path of a new MediaStore video row. Earlier
     * versions create an empty file at a MediaUtil path. Compression runs only when a destination
     * was obtained.
     */
    private void compressVideo(final String videoFilePath) {
        String finalDestPath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            File videoFile = MediaUtil.createMediaFile(this, 1202);
            if (videoFile != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoFile.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "komaci");
                // The new row's Uri is turned into a file path, because VideoCompress works on
                // paths rather than Uris.
                finalDestPath = MediaUtil.getPath(this, getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values));
            }
        } else {
            Uri compressedUri = MediaUtil.getOutputMediaFileUri(1202);
            File compressedFile = new File(compressedUri.getPath());
            try {
                compressedFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finalDestPath = compressedFile.getAbsolutePath();
        }

        // This copy is effectively final, so the anonymous listener below can capture it.
        String destPath = finalDestPath;
        if (!StringUtil.isNullOrEmpty(destPath)){
            VideoCompress.compressVideoLow(videoFilePath, destPath, new VideoCompress.CompressListener() {
                @Override
                public void onStart() {
                    // The percentage dialog is shown by the compressor's start callback rather
                    // than before the call.
                    showPercentageProgressDialog(SingletonUtil.getInstance().getStringValue("processing_video"), SingletonUtil.getInstance().getStringValue("compressing"));
                }

                @Override
                public void onSuccess() {
                    dismissMessageProgressDialog();
                    File mediaFile = new File(destPath);
                    // The compressed size is measured in whole kilobytes against the same 64,000
                    // KB limit used for captures.
                    int sizeInKb = Integer.parseInt(String.valueOf(mediaFile.length() / 1024));
                    int maxSizeLimit = 64 * 1000;
                    if (sizeInKb > maxSizeLimit) {
                        // A result still over the limit is refused: another pass from the same
                        // source would give the same size again.
                        ToastUtil.showToast(SponsorshipDraftActivity.this, SingletonUtil.getInstance().getStringValue("attachments_larger_than_16mb"));
                    } else {
                        // An accepted compressed file is added to the upload list whether or not a
                        // thumbnail is produced; only the tile depends on the thumbnail.
                        mediaFileList.add(mediaFile);
                        Bitmap thumbnail =
                                ThumbnailUtils.createVideoThumbnail(mediaFile.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                        if (thumbnail != null) {
                            ProposalAttachment proposalMedia = new ProposalAttachment();
                            proposalMedia.setBitmap(thumbnail);
                            proposalMedia.setVideo(true);
                            imagesRecyclerViewAdapter.addImage(proposalMedia);
                            imagesRecyclerViewAdapter.notifyDataSetChanged();
                            checkToProceedNext();
                        }
                    }
                }

                @Override
                public void onFail() {
                    dismissMessageProgressDialog();
                    ToastUtil.showToast(SponsorshipDraftActivity.this, SingletonUtil.getInstance().getStringValue("failed_to_compress_video"));
                }

                @Override
                public void onProgress(float percent) {
                    // The float percentage is truncated for the dialog, so 42.9 shows as 42.
                    updateMessageProgressDialogProgress((int) percent);
                }
            });
        }
    }

    /**
     * Removes one item by its position among the attachments, which counts the existing draft
     * media first and then the new files. Positions inside the draft media remove from the
     * sponsorship's list; later positions are shifted down to index mediaFileList.
     */
    public void removeMediaFile(int index) {
        if (sponsorship.getDraftMedia() != null && sponsorship.getDraftMedia().size() > 0
                && index < sponsorship.getDraftMedia().size()) {
            sponsorship.getDraftMedia().remove(index);
        }

        // Newly added files follow the existing draft media in the adapter
        else if (mediaFileList != null && mediaFileList.size() > 0) {
            if (sponsorship.getDraftMedia() != null && sponsorship.getDraftMedia().size() > 0) {
                // With two draft media, position 3 becomes index 1 of mediaFileList, the second
                // new file.
                index = index - sponsorship.getDraftMedia().size();
                mediaFileList.remove(index);
            } else
                mediaFileList.remove(index);
        }
    }

    /**
     * Back collapses an expanded media panel and stays on the screen; only a second press leaves.
     */
    @Override
    public void onBackPressed() {
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return;
        }
        super.onBackPressed();
    }
}
