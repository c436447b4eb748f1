/*
 * Robolectric tests of the edit-profile settings page for one seeded user. The tests cover a name
 * change, a malformed email, a birth date chosen in a date picker, a gallery photo, and a camera
 * photo. Photo results are handed straight to the current page fragment through onActivityResult
 * with the page's request codes. The camera path also needs an activity that answers
 * ACTION_IMAGE_CAPTURE, and MediaStoreStandIn registered under the MediaStore authority so the
 * page's output Uri maps to a real file. Each test checks the dialog text and the stored user
 * afterwards.
 */
package com.braravia.komaci.fragment_dashboard_profile;

import static com.braravia.komaci.TestApp.current;
import static com.braravia.komaci.TestApp.dialog;
import static com.braravia.komaci.TestApp.find;
import static com.braravia.komaci.TestApp.get;
import static com.braravia.komaci.TestApp.message;
import static com.braravia.komaci.TestApp.openEntry;
import static com.braravia.komaci.TestApp.openSettings;
import static com.braravia.komaci.TestApp.page;
import static com.braravia.komaci.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.braravia.komaci.R;
import com.braravia.komaci.TestApp;
import com.braravia.komaci.activity.ProfileSettingsActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditProfileFragmentTest {

    private ProfileSettingsActivity settings;
    private View page;

    @Before
    public void setUp() throws Exception {
        settings = openSettings("seed-token-aisyah");
        openEntry(settings, "profile_setting_edit_profile");
        page = page(settings);
    }

    private JsonObject stored() {
        return TestApp.storedUser("aisyah@example.com");
    }

    @Test
    public void aChangedNameIsSavedAndTheRestKept() throws Exception {
        ((EditText) page.findViewById(R.id.editText_profile_name)).setText("aisyah.travels");
        tap(page.findViewById(R.id.imageView_save));
        assertEquals(TestApp.text("api_profile_saved_message"), message(dialog()));
        assertEquals("aisyah.travels", stored().get("profile_name").getAsString());
        // Birth date and mobile number keep their seeded values, so saving one edited field does
        // not wipe the others.
        assertEquals("12/03/1994", stored().get("date_of_birth").getAsString());
        assertEquals("+60123456789", stored().get("mobile_no").getAsString());
    }

    @Test
    public void aMalformedEmailIsRefused() throws Exception {
        ((EditText) page.findViewById(R.id.editText_email)).setText("aisyah@example");
        tap(page.findViewById(R.id.imageView_save));
        // An address without a dot after the @ is refused, and the stored email stays as seeded.
        assertEquals(TestApp.text("error_email_invalid_message"), message(dialog()));
        assertEquals("aisyah@example.com", stored().get("email").getAsString());
    }

    @Test
    public void aPickedBirthDateIsSaved() throws Exception {
        tap(page.findViewById(R.id.editText_dob));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May. The field shows "5 May 1990", and the
        // save stores it as day/month/year, "05/05/1990", in the same form as the seeded
        // "12/03/1994".
        find(picker.getWindow().getDecorView(), DatePicker.class).updateDate(1990, 4, 5);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("5 May 1990", ((EditText) page.findViewById(R.id.editText_dob)).getText().toString());
        tap(page.findViewById(R.id.imageView_save));
        dialog();
        assertEquals("05/05/1990", stored().get("date_of_birth").getAsString());
    }

    @Test
    public void aPhotoFromTheGalleryIsUploadedAndBecomesTheProfilePicture() throws Exception {
        File photo = new File(settings.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1400, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Request code 7003 carries the gallery pick as a file Uri to the page fragment returned
        // by current(settings).
        current(settings).onActivityResult(7003, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        tap(page.findViewById(R.id.imageView_save));
        assertEquals(TestApp.text("api_profile_saved_message"), message(dialog()));
        String url = stored().get("profile_img_url").getAsString();
        assertTrue(url, url.endsWith("/photo.jpg"));
        // The downloaded upload is exactly as long as the file on disk, so a gallery photo is sent
        // as picked, with no rescaling.
        assertEquals(photo.length(), get(url, null).length);
    }

    @Test
    public void aCameraPhotoIsScaledDownAndUploaded() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the capture intent resolve when
        // the take-photo panel is tapped.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);

        tap(page.findViewById(R.id.panel_take_photo));
        Intent capture = shadowOf(settings).getNextStartedActivityForResult().intent;
        // EXTRA_OUTPUT is the Uri the page got from the media store insert. Querying it returns
        // the backing file path, and the test writes a JPEG there as a camera would.
        Cursor row = settings.getContentResolver().query(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
        row.moveToFirst();
        try (OutputStream out = new FileOutputStream(row.getString(0))) {
            Bitmap.createBitmap(1400, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Request code 7001 reports the capture; the empty Intent carries no data because the
        // photo already sits at the output Uri.
        current(settings).onActivityResult(7001, Activity.RESULT_OK, new Intent());
        tap(page.findViewById(R.id.imageView_save));
        assertEquals(TestApp.text("api_profile_saved_message"), message(dialog()));
        byte[] jpeg = get(stored().get("profile_img_url").getAsString(), null);
        Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 1400 by 1000 capture comes back as 700 by 500, each side halved.
        assertEquals(700, uploaded.getWidth());
        assertEquals(500, uploaded.getHeight());
    }

    /** The device's media store as far as the camera path uses it: rows backed by files. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted files in order; a row's id is its index plus one, so the first insert gets id
         * 1.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The file lives under the app's external files directory, in the RELATIVE_PATH from
            // the insert. mkdirs runs first so a later FileOutputStream on it can succeed.
            File directory = new File(getContext().getExternalFilesDir(null), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            directory.mkdirs();
            files.add(new File(directory, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, files.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One DATA column holding the file's absolute path, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file(uri).getAbsolutePath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string, such as "w", is parsed into ParcelFileDescriptor flags and applied
            // to the backing file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        private File file(Uri uri) {
            // Turns id 1 back into index 0; an id that was never inserted throws
            // IndexOutOfBoundsException.
            return files.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
