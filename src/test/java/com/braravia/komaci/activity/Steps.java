package com.braravia.komaci.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.util.CacheManagerUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import standin.Host;
import standin.StandIns;

/**
 * What the user and the host do in the submission tests: taps a second apart (the app drops taps
 * within 800 ms), a photo the camera or gallery left on the device, the result the picker hands
 * back, and reads of what the stand-ins stored.
 */
public final class Steps {

    private Steps() {
    }

    public static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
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

    /** Waits for the app's dialog and returns it. */
    public static Dialog dialog() throws Exception {
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.textView_dialog_message) != null, 20000));
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The backend's stored application (my sponsorship) with this id. */
    public static JsonObject application(String id) {
        for (JsonElement app : StandIns.data().getAsJsonArray("applications")) {
            if (app.getAsJsonObject().get("id").getAsString().equals(id)) {
                return app.getAsJsonObject();
            }
        }
        return null;
    }

    /** GET of a URL (the S3 stand-in serves stored objects without credentials). */
    public static byte[] get(String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** An intent for a screen of my sponsorship, with the sponsorship as the details screen passes it. */
    public static Intent mySponsorship(Class<? extends Activity> screen, String id) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String json = new String(get(CacheManagerUtil.getCountrySelected(app).getBase() + "/api/v1.1/my-sponsorship/" + id,
                CacheManagerUtil.getLoggedInUserData(app).getToken()), "UTF-8");
        return new Intent(app, screen).putExtra("sponsorship", json);
    }
}
