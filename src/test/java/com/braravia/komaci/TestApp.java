package com.braravia.komaci;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.braravia.komaci.activity.DashboardActivity;
import com.braravia.komaci.activity.ProfileSettingsActivity;
import com.braravia.komaci.adapter.ViewPagerAdapter;
import com.braravia.komaci.fragment_dashboard_main.ProfileFragment;
import com.braravia.komaci.fragment_dashboard_profile.EditProfileFragmentTest;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.Language;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import standin.Host;
import standin.StandIns;

/**
 * What the tests share: the stand-ins back at their seed, the host started, and the app's state as a
 * device would hold it after the first run (country and language chosen) or after a log in; the user's
 * steps through the screens, what other apps hand back, and reads of what the stand-ins stored.
 */
public final class TestApp {

    private TestApp() {
    }

    /** A new device: stand-ins at their seed, nothing cached, no language loaded. */
    public static Context newDevice() throws Exception {
        StandIns.reset();
        Host.start();
        SingletonUtil.getInstance().clearResetSingletonData();
        SingletonUtil.getInstance().setLanguageMap(new HashMap<>());
        SingletonUtil.getInstance().setDeeplink(null);
        CacheManagerUtil.clearCache(RuntimeEnvironment.getApplication());
        return RuntimeEnvironment.getApplication();
    }

    /** After the first run: the seed's first country and the given language chosen and loaded. */
    public static Context firstRunDone(String languageKey) throws Exception {
        Context context = newDevice();
        Country country = new Gson().fromJson(StandIns.data().getAsJsonArray("countries").get(0), Country.class);
        CacheManagerUtil.setCountrySelected(context, country);
        for (Language language : country.getLanguages()) {
            if (language.getKey().equals(languageKey)) {
                CacheManagerUtil.setLanguageSelected(context, language);
                JSONObject json = new JSONObject(new String(get(language.getDownloadUrl(), null), StandardCharsets.UTF_8));
                Map<String, Object> map = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.get(key));
                }
                SingletonUtil.getInstance().setLanguageMap(map);
            }
        }
        return context;
    }

    /** Logged in with a seed user's token: the user as the backend's profile endpoint gives it. */
    public static User loggedIn(String token) throws Exception {
        Context context = firstRunDone("en");
        User user = new Gson().fromJson(new String(get(CacheManagerUtil.getCountrySelected(context).getBase() + "/api/v1.1/profile", token),
                StandardCharsets.UTF_8), User.class);
        user.setToken(token);
        CacheManagerUtil.saveLoggedInUserData(context, user);
        return user;
    }

    /** The language file's text for a key of the language loaded. */
    public static String text(String key) {
        return SingletonUtil.getInstance().getStringValue(key);
    }

    /**
     * The user's tap, a moment after the last one: the app's SingleClickListener drops a click within
     * 800 ms of the previous one (or of the clock's start). The main looper runs that second, the view
     * must take the click, and what the click posted runs.
     */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app starts an activity, creates the one it started last (as Android would) and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws Exception {
        waitForStart();
        return (T) Host.startNext(null);
    }

    /** Waits until the app starts an activity and takes the intent off the queue (for other apps' screens and checks). */
    public static Intent started() throws Exception {
        waitForStart();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void waitForStart() throws Exception {
        assertTrue(Host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
    }

    /** Waits for the app's own dialog (single or double button, not the progress dialog) and returns it. */
    public static Dialog dialog() throws Exception {
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_message) != null, 15000));
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog's TextView. */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The message of the app's dialog. */
    public static String message(Dialog dialog) {
        return text(dialog, R.id.textView_dialog_message);
    }

    /** The text of the activity's TextView, or null while it is not shown. */
    public static String shown(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    /** The first view of the type in the tree (e.g. the DatePicker of a date dialog), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device loses its network: the system broadcasts the change with no active network. */
    public static void loseNetwork() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user pulls the list down to refresh it: the layout calls its refresh listener. */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Waits until a sponsorship screen (details, submission) shows the sponsorship, and returns it. */
    public static <T extends Activity> T loaded(T screen) throws Exception {
        assertTrue(Host.runUntil(() -> screen.findViewById(R.id.scrollView_sponsorship_details).isShown(), 15000));
        return screen;
    }

    /** The list of a Home tab (public, premium) on the dashboard. */
    public static ListView homeList(DashboardActivity dashboard, int tab) {
        ViewPager pager = dashboard.findViewById(R.id.viewPager_home);
        return ((ViewPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.listView_sponsorship);
    }

    /** Taps a card of a Home tab's grid (row, left or right) and returns the details screen once loaded. */
    public static Activity openFromHome(DashboardActivity dashboard, int tab, int row, boolean right) throws Exception {
        ListView list = homeList(dashboard, tab);
        assertTrue(Host.runUntil(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() > row, 15000));
        shadowOf(list).populateItems();
        tap(list.getChildAt(row).findViewById(right ? R.id.panel_sponsorship_2 : R.id.panel_sponsorship_1));
        return loaded(next());
    }

    /** A new dashboard on its My Sponsorship tab with the given page shown; returns that page's list. */
    public static ListView mySponsorshipTab(int page, int listId) {
        Robolectric.buildActivity(DashboardActivity.class).setup();
        SingletonUtil.getInstance().getDashboardViewPager().setCurrentItem(2);
        SingletonUtil.getInstance().getMySponsorshipViewPager().setCurrentItem(page);
        return SingletonUtil.getInstance().getMySponsorshipViewPager().findViewById(listId);
    }

    /** An intent for a screen of my sponsorship, with the sponsorship as the details screen passes it. */
    public static Intent mySponsorship(Class<? extends Activity> screen, String id) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String json = new String(get(CacheManagerUtil.getCountrySelected(app).getBase() + "/api/v1.1/my-sponsorship/" + id,
                CacheManagerUtil.getLoggedInUserData(app).getToken()), StandardCharsets.UTF_8);
        return new Intent(app, screen).putExtra("sponsorship", json);
    }

    /** Logs the seed user in, opens the dashboard and, from its Profile tab, the settings. */
    public static ProfileSettingsActivity openSettings(String token) throws Exception {
        return openSettings(token, "en");
    }

    /** As above, with the app in the given language. */
    public static ProfileSettingsActivity openSettings(String token, String languageKey) throws Exception {
        User user = loggedIn(token);
        if (!languageKey.equals("en")) {
            CacheManagerUtil.saveLoggedInUserData(firstRunDone(languageKey), user);
        }
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> SingletonUtil.getInstance().getInterestList() != null, 15000));
        tap(profileTab(dashboard).getView().findViewById(R.id.imageView_toolbar_right));
        return (ProfileSettingsActivity) Host.startNext(null);
    }

    /** The dashboard's Profile tab. */
    public static ProfileFragment profileTab(DashboardActivity dashboard) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileFragment) {
                return (ProfileFragment) fragment;
            }
        }
        return null;
    }

    /** Taps the settings entry with the language file's text for the key. */
    public static void openEntry(ProfileSettingsActivity settings, String key) {
        ListView list = settings.findViewById(R.id.listView_profile_setting);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text(key).equals(adapter.getItem(i))) {
                tap(adapter.getView(i, null, list).findViewById(R.id.textView_profile_setting));
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    /** The settings page stacked last, once it shows. */
    public static View page(ProfileSettingsActivity settings) throws Exception {
        assertTrue(Host.runUntil(() -> current(settings) != null && current(settings).getView() != null, 15000));
        return current(settings).getView();
    }

    /** The settings page stacked last, or null. */
    public static Fragment current(ProfileSettingsActivity settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.panel_stacked_fragment_profile_settings);
    }

    /** A small JPEG on the device, as a gallery or camera app leaves it. */
    public static File photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures"), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The picker the activity started last hands back the file, as Android delivers it. */
    public static void pick(Activity activity, File file) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The user records a video of the given size from the screen's Take video panel: the camera app
     * writes it to the media store row the screen hands it, and the screen gets the result.
     */
    public static void recordVideo(Activity activity, long bytes) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        Robolectric.setupContentProvider(EditProfileFragmentTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        tap(activity.findViewById(R.id.panel_take_video));
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Cursor row = activity.getContentResolver().query(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
        row.moveToFirst();
        try (RandomAccessFile video = new RandomAccessFile(row.getString(0), "rw")) {
            video.setLength(bytes);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /** The caller gets the result the screen it started (with the request) finished with, as Android delivers it. */
    public static void returnResult(Activity caller, Intent request, Activity screen) {
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The backend's stored user with this e-mail. */
    public static JsonObject storedUser(String email) {
        for (JsonElement user : StandIns.data().getAsJsonArray("users")) {
            if (email.equalsIgnoreCase(user.getAsJsonObject().get("email").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** The backend's stored item of a collection (applications, notifications, briefs...) with this id. */
    public static JsonObject stored(String collection, String id) {
        for (JsonElement item : StandIns.data().getAsJsonArray(collection)) {
            if (item.getAsJsonObject().get("id").getAsString().equals(id)) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + collection + " " + id);
    }

    /** The backend's record of the user's application to a brief, or null. */
    public static JsonObject application(int userId, String briefId) {
        for (JsonElement e : StandIns.data().getAsJsonArray("applications")) {
            JsonObject app = e.getAsJsonObject();
            if (app.get("_user_id").getAsInt() == userId && app.get("brief_id").getAsString().equals(briefId)) {
                return app;
            }
        }
        return null;
    }

    /** GET of a URL, with the user's token if given (the S3 stand-in serves stored objects without one). */
    public static byte[] get(String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
