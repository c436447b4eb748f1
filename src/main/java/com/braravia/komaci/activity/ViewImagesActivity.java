/*
 * Displays a swipeable set of proposal attachments starting at a given position, and for the image
 * type lets the user download the current one through the system DownloadManager. Type,
 * attachments, start position and thumbnails are read from intent extras in onCreate, and together
 * they choose the toolbar variant and feed the pager adapter. The page listener keeps
 * currentSelectedIndex in step with the visible page, and both the download button and the toolbar
 * counter read that index. A receiver registered in onCreate and unregistered in onDestroy matches
 * completion broadcasts against the stored downloadId to dismiss the dialog and toast the outcome.
 */
package com.braravia.komaci.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.ZoomableImageViewPagerAdapter;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.MediaUrlThumbnail;
import com.braravia.komaci.model.ProposalAttachment;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.MediaUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToastUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewImagesActivity extends BaseActivity
{
    /**
     * Values of the "type" extra, compared case-insensitively; a type matching none of them leaves
     * the toolbar unconfigured.
     */
    public static final String TYPE_IMAGE = "image";
    private static final String TYPE_OTHERS = "others";
    private static final String TYPE_POST = "post";

    private List<ProposalAttachment> imagesList;
    private List<MediaUrlThumbnail> mediaUrlThumbnailList;
    private String type;
    /**
     * Zero-based index of the visible page; it stays 0 when no "position" extra is given and is
     * shown one-based in the toolbar title.
     */
    private int currentSelectedIndex;
    private LinearLayout toolbar;
    private DownloadManager downloadManager;
    /**
     * Id of the most recently enqueued download; each new download overwrites it, and the receiver
     * queries status by this id only.
     */
    private long downloadId;
    /**
     * Set right after enqueueing from the URL's media type; it picks between the video and image
     * toast texts.
     */
    private boolean videoDownloading = false;
    private BroadcastReceiver downloadCompleteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_images);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("type"))
            {
                type = bundle.getString("type");
            }

            if (bundle.containsKey("images"))
            {
                // Gson parses the JSON array, and copying it into an ArrayList gives the activity
                // a resizable list of its own.
                imagesList = new ArrayList<ProposalAttachment>(Arrays.asList(new Gson().fromJson(bundle.getString("images"), ProposalAttachment[].class)));
            }

            if (bundle.containsKey("position"))
            {
                currentSelectedIndex = bundle.getInt("position");
            }

            if (bundle.containsKey("thumbnails"))
            {
                mediaUrlThumbnailList = new ArrayList<MediaUrlThumbnail>(Arrays.asList(new Gson().fromJson(bundle.getString("thumbnails"), MediaUrlThumbnail[].class)));
            }
        }

        initializeComponents();
        setupToolbar();
        // Must run after the extras are read, because the pager uses both imagesList and
        // mediaUrlThumbnailList.
        loadZoomableImageViewComponent(imagesList, currentSelectedIndex);
        downloadCompleteReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
                {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    // The cursor holds at most the row for downloadId, and it is closed once its
                    // status has been read.
                    Cursor c = downloadManager.query(query);
                    // Any completion dismisses the progress dialog; only a successful status shows
                    // the toast.
                    dismissProgressDialog();
                    // moveToFirst is false when no row matches the id, and in that case no toast
                    // is shown.
                    if (c.moveToFirst())
                    {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))
                        {
                            ToastUtil.showToast(ViewImagesActivity.this, videoDownloading ? SingletonUtil.getInstance().getStringValue("video_downloaded") : SingletonUtil.getInstance().getStringValue("image_downloaded"));
                        }
                    }
                    c.close();
                }
            }
        };
        // Registered for the whole activity lifetime to pair with the unregister in onDestroy.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(downloadCompleteReceiver);
    }

    private void initializeComponents()
    {
        toolbar = findViewById(R.id.toolbar);
    }

    private void setupToolbar()
    {
        // type is read from extras with no default, so the "type" extra must be present before
        // this runs.
        if (type.equalsIgnoreCase(TYPE_IMAGE))
        {
            // Counter example: with 5 attachments and a start position of 2, the title ends in "
            // (3/5)".
            String toolbarTitle = SingletonUtil.getInstance().getStringValue("view_image_title") + " (" + (currentSelectedIndex + 1) + "/" + imagesList.size() + ")";
            ToolbarUtil.setupIconsToolbar(toolbar, toolbarTitle, R.mipmap.icon_backbutton, new SingleClickListener()
            {
                @Override
                protected void onSingleClick(View v)
                {
                    ViewImagesActivity.this.onBackPressed();
                }
            }, R.mipmap.icon_download, new SingleClickListener()
            {
                @Override
                protected void onSingleClick(View v)
                {
                    // Both the read and write storage permissions must be granted; if either is
                    // missing, only the request is made and the user has to tap download again.
                    if (ActivityCompat.checkSelfPermission(ViewImagesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(ViewImagesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        requestStoragePermission();
                    }
                    else
                    {
                        eventTracking(getString(R.string.ga_category_brief), getString(R.string.ga_event_action_view_brief_details));
                        showProgressDialog(ViewImagesActivity.this);
                        downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                        // The file name is the current epoch followed by a dot and the URL's
                        // extension, placed under a fixed directory in external public storage.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imagesList.get(currentSelectedIndex).getAttachmentUrl())).setDestinationInExternalPublicDir("/Komaci", DateTimeUtil.getCurrentEpoch() + "." + MediaUtil.getExtension(imagesList.get(currentSelectedIndex).getAttachmentUrl()));
                        downloadId = downloadManager.enqueue(request);

                        // Classified right after enqueueing; the receiver runs on the main thread,
                        // so this flag is set before any completion broadcast for this download is
                        // handled.
                        if (MediaUtil.isImage(ViewImagesActivity.this, Uri.parse(imagesList.get(currentSelectedIndex).getAttachmentUrl())))
                        {
                            videoDownloading = false;
                        }
                        else
                        {
                            videoDownloading = true;
                        }
                    }
                }
            });
        }
        else if (type.equalsIgnoreCase(TYPE_POST))
        {
            ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("view_post_example_title"), R.mipmap.icon_backbutton, new SingleClickListener()
            {
                @Override
                protected void onSingleClick(View v)
                {
                    ViewImagesActivity.this.onBackPressed();
                }
            });
        }
        else if (type.equalsIgnoreCase(TYPE_OTHERS))
        {
            ToolbarUtil.setupToolbar(toolbar, null, R.mipmap.icon_backbutton, new SingleClickListener()
            {
                @Override
                protected void onSingleClick(View v)
                {
                    ViewImagesActivity.this.onBackPressed();
                }
            });
        }
    }

    private void loadZoomableImageViewComponent(final List<ProposalAttachment> imagesList, int position)
    {
        final ViewPager viewPagerImages = findViewById(R.id.viewPager_images);
        // Keeps every page alive offscreen, so each attachment's view is built once instead of
        // being rebuilt on swipes.
        viewPagerImages.setOffscreenPageLimit(imagesList.size());
        viewPagerImages.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                currentSelectedIndex = position;
                // Only the image type shows a page counter, so other types skip the title update.
                if (type.equalsIgnoreCase(TYPE_IMAGE))
                {
                    String toolbarTitle = SingletonUtil.getInstance().getStringValue("view_image_title") + " (" + (currentSelectedIndex + 1) + "/" + imagesList.size() + ")";
                    ToolbarUtil.updateToolbarTitle(ViewImagesActivity.this, toolbar, toolbarTitle);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });
        viewPagerImages.setAdapter(new ZoomableImageViewPagerAdapter(ViewImagesActivity.this, imagesList, mediaUrlThumbnailList));
        // Jumps to the starting page after the adapter is attached, since the pager needs an
        // adapter before it can select a page.
        viewPagerImages.setCurrentItem(position);
    }
}
