package standin;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Stand-in for the device's storage rule for this app under Robolectric: Android gives an app that
 * targets SDK 28, as the manifest does, legacy external storage, where a download may go to any
 * public folder; Robolectric's own shadow applies the SDK 29 rule (standard folders only) to every
 * app. Registered in src/test/resources/robolectric.properties.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageDownloads extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        // Android's public folder of a type is that name under the external storage (a leading "/"
        // included); Robolectric's getExternalStoragePublicDirectory would give the absolute path.
        File folder = new File(Environment.getExternalStorageDirectory(), dirType);
        folder.mkdirs();
        setDestinationFromBase(folder, subPath);
        return request;
    }
}
