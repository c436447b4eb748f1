package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the parts of Android that are the host's, not the app's, under Robolectric: starting
 * the manifest's content providers, the user granting the permissions the app asks for, the system's
 * download service completing DownloadManager requests, the main looper running, the activity
 * manager creating the activity that the app started, the system ending the app's process when the
 * app asks for it, Google Play services handing the app a dynamic link, and the user opening a push
 * notification. It adds no app behaviour.
 */
public final class Host {

    private static long lastDownloadId;
    private static Integer exitStatus;
    private static DynamicLinkData dynamicLink;

    private Host() {
    }

    /**
     * Android creates the providers the manifest declares before the app runs; Robolectric does
     * not, and the user grants the permissions the app asks for. Https connections behave as
     * Android's where the Facebook SDK needs it (AndroidHttps).
     */
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        AndroidHttps.install();
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        if (packageInfo.providers != null) {
            for (ProviderInfo provider : packageInfo.providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        }
        shadowOf(application).grantPermissions(packageInfo.requestedPermissions);
        lastDownloadId = -1;
        exitStatus = null;
        dynamicLink = null;
        if (!(System.getSecurityManager() instanceof ProcessEnd)) {
            System.setSecurityManager(new ProcessEnd());
        }
    }

    /**
     * The status the app's process ended with (Runtime.exit), or null while it runs. Android then
     * starts the activity the app had started before ending in a new process: startNext creates it.
     */
    public static Integer exitStatus() {
        return exitStatus;
    }

    /**
     * Ends the app's process as Android would, without ending the JVM that hosts it: an exit asked
     * for by the app's code is refused here, so the rest of the main-thread work that asked for it
     * never runs (as in a dead process), and runUntil records its status. Other exits (the test
     * runner's) and every other permission are let through.
     */
    private static final class ProcessEnd extends SecurityManager {
        @Override
        public void checkExit(int status) {
            if (StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().startsWith("com.braravia.komaci.")))) {
                throw new Exit(status);
            }
        }

        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkPermission(java.security.Permission permission, Object context) {
        }
    }

    private static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            super("process ended with " + status);
            this.status = status;
        }
    }

    /**
     * Does the download service's work for every request enqueued since the last call: fetches the
     * URL, writes the destination file and broadcasts ACTION_DOWNLOAD_COMPLETE.
     */
    public static void completeDownloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request;
        while ((request = downloads.getRequest(lastDownloadId + 1)) != null) {
            lastDownloadId++;
            ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
            File file = new File(shadowRequest.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                long size = in.transferTo(out);
                shadowRequest.setTotalSize(size);
                shadowRequest.setBytesSoFar(size);
                shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastDownloadId));
        }
    }

    /**
     * Runs the main looper (advancing its clock in small steps) and the download service until the
     * condition holds, or the timeout passes; true when the condition held.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } catch (Exit exit) {
                exitStatus = exit.status;
            }
            completeDownloads();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given real time, e.g. to let replies arrive. */
    public static void run(long millis) throws Exception {
        runUntil(() -> false, millis);
    }

    /**
     * Google Play services' part when a dynamic link opens the app: the link's data goes into the
     * intent's extras, where FirebaseDynamicLinks.getDynamicLink(Intent) reads it, and Play services
     * keeps it for the app's first getDynamicLink call, whatever intent that is given (PendingDynamicLink).
     */
    public static Intent withDynamicLink(Intent intent, String deepLink) {
        dynamicLink = new DynamicLinkData(null, deepLink, 0, System.currentTimeMillis(), null, null);
        SafeParcelableSerializer.serializeToIntentExtra(dynamicLink, intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }

    /** The link Play services captured at the launch, or null; it is removed after this first access. */
    static DynamicLinkData takeDynamicLink() {
        DynamicLinkData link = dynamicLink;
        dynamicLink = null;
        return link;
    }

    /**
     * Creates and resumes the app's activity that was started last, as the activity manager would
     * (it shows on top of any started before it), or returns null when none was started. Intents for
     * other apps (a browser, the store) are handed to the given consumer.
     */
    @SuppressWarnings("unchecked")
    public static Activity startNext(java.util.function.Consumer<Intent> otherApps) throws Exception {
        Intent last = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                last = intent;
            } else if (otherApps != null) {
                otherApps.accept(intent);
            }
        }
        if (last == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(last.getComponent().getClassName());
        return Robolectric.buildActivity(type, last).setup().get();
    }

    /**
     * The user opening one of the push service's notifications: the service hands the app the
     * notification's additional data (a JSON object) and launch URL (null when it has none).
     */
    public static void openNotification(String additionalData, String launchUrl) throws Exception {
        OneSignal.openNotification(new JSONObject(additionalData), launchUrl);
    }
}
