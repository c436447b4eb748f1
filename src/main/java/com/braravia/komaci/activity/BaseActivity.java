/*
 * Base class for the app's screens. It wires lifecycle callbacks to shared helpers: a
 * network-change listener, an app-killed callback, and a real-time connection held in
 * SingletonUtil that is reconnected on resume and disconnected when another app comes to the
 * front. It also provides navigation helpers with transitions, permission prompts, keyboard
 * helpers and progress dialogs. Its OkHttp calls run their callbacks on a background thread,
 * switch to the UI thread with runOnUiThread, and send errors through handleFailedApiCall or
 * handleFailedApiCallResponse. Both logout paths end the same way: they clear the cache and
 * SingletonUtil and restart MainActivity in a cleared task.
 */
package com.braravia.komaci.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.braravia.komaci.KomaciApp;
import com.braravia.komaci.R;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.listener.NetworkConnectionListener;
import com.braravia.komaci.model.AddressCity;
import com.braravia.komaci.model.AddressState;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.CoverNotification;
import com.braravia.komaci.model.Identity;
import com.braravia.komaci.model.Interest;
import com.braravia.komaci.model.Messaging;
import com.braravia.komaci.model.Race;
import com.braravia.komaci.model.ServerResponse;
import com.braravia.komaci.model.SettingsOptions;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.model.SponsorshipApplication;
import com.braravia.komaci.model.User;
import com.braravia.komaci.model.Variable;
import com.braravia.komaci.service.FinalizingOperationsService;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qiu.niorgai.StatusBarCompat;

/**
 * Screens extend this class to receive network-change and app-killed callbacks. Both are
 * registered in onCreate through static setters, so the screen created or resumed most recently
 * receives them.
 */
public class BaseActivity extends AppCompatActivity implements NetworkConnectionListener.InternetChange, FinalizingOperationsService.AppKilled {

    /**
     * Request codes for camera and video results. Values 7001 to 7005 are all distinct, so one
     * onActivityResult or onRequestPermissionsResult can tell the results apart.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 7001;
    public static final int REQUEST_VIDEO_CAPTURE = 7002;

    /**
     * Also used as the permission request code in requestStoragePermission, so a permission result
     * with this code follows a storage prompt.
     */
    public static final int REQUEST_SELECT_FROM_GALLERY = 7003;

    /**
     * Permission request code used by downloadFile when write access is missing.
     */
    public static final int REQUEST_WRITE_STORAGE = 7004;

    public static final int REQUEST_SELECT_INSIGHT_ATTACHMENT = 7005;

    /**
     * Both requestCameraPermission and requestStoragePermission request this whole group, so
     * either prompt asks for storage and camera together.
     */
    private final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Guard shared by handleFailedApiCall and the 401 branches of handleFailedApiCallResponse.
     * While one of those dialogs is open, new ones are skipped. The flag resets only when that
     * dialog's OK button is pressed.
     */
    private boolean isDialogShown = false;

    /**
     * Indeterminate spinner created by showProgressDialog. Each call replaces this reference, so
     * dismissProgressDialog reaches only the most recent one.
     */
    protected ProgressDialog progressDialog;
    /**
     * Horizontal 0 to 100 dialog from showPercentageProgressDialog. It is kept apart from
     * progressDialog so each can be dismissed on its own.
     */
    protected ProgressDialog messageProgressDialog;

    /**
     * Parse targets for settingsOptionsGetRequest. They are written on the OkHttp callback thread,
     * read on the UI thread inside runOnUiThread, and published to SingletonUtil only when all
     * required ones are non-null.
     */
    private Variable variable;

    private List<String> genderList;
    private List<Race> raceList;
    private List<Interest> interestList;
    private List<Identity> identityList;
    private List<Country> countryList;
    private List<AddressState> addressStateList;
    private List<CoverNotification> coverNotificationList;

    /**
     * The activity registered last as the network listener (in onCreate, and again in onResume).
     * Only that activity clears the listener in onDestroy, so a screen destroyed after the next one
     * registered or resumed, as on back, leaves that one listening.
     */
    private static BaseActivity networkListenerActivity;

    /**
     * Acts only on download-complete broadcasts, and only for the download id held in enqueue. A
     * successful status calls downloadSuccess. Any other status, or an empty cursor, leaves the
     * progress dialog showing.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(enqueue);
                // Covers a broadcast that arrives before downloadFileToStorage has set this field
                // on this instance.
                if (downloadManager == null) downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                Cursor c = downloadManager.query(query);
                // An empty cursor means the id matched no download. The cursor is closed in either
                // case.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        downloadSuccess();
                    }
                }
                c.close();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration goes through a static setter rather than this instance's state, and is
        // undone in onDestroy by passing null while no later activity has registered.
        NetworkConnectionListener.setListener(this);
        networkListenerActivity = this;
        // Set only here and not in onResume, so the app-killed callback stays with the screen
        // created last.
        FinalizingOperationsService.setCallback(this);

        // Makes the status bar translucent so layouts draw behind it.
        StatusBarCompat.translucentStatusBar(this, true);

        // permitAll lifts the default ban on network and disk I/O on the main thread.
        // handleFailedApiCallResponse depends on this because it reads an error body inside
        // runOnUiThread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (networkListenerActivity == this) {
            NetworkConnectionListener.setListener(null);
            networkListenerActivity = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after super.onBackPressed, which finishes the screen, so this animation pair
        // replaces the default close animation.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    public void networkChange(boolean isConnected) {
        // Only a lost connection is announced; regaining the connection is silent.
        if (!isConnected) {
            Toast.makeText(this, "Network disconnected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts on a deep link stored in SingletonUtil. Paths are compared ignoring case: /new-user
     * opens login only when nobody is logged in, and /settings opens profile settings only when a
     * user is cached. The stored link is cleared only when it is acted on. For example, /settings
     * received while logged out stays pending for a later call after login.
     */
    public void handleDeepLink() {
        if (SingletonUtil.getInstance().getDeeplink() != null) {
            Uri deepLink = SingletonUtil.getSingletonUtil().getDeeplink();
            User loggedInUserData = CacheManagerUtil.getLoggedInUserData(this);
            if (deepLink.getPath().equalsIgnoreCase("/new-user")) {
                if (loggedInUserData == null) {
                    SingletonUtil.getInstance().setDeeplink(null);
                    startAppActivity(new Intent(this, LoginActivity.class));
                }
            } else if (deepLink.getPath().equalsIgnoreCase("/settings")) {
                if (loggedInUserData != null) {
                    SingletonUtil.getInstance().setDeeplink(null);
                    startAppActivity(new Intent(this, ProfileSettingsActivity.class));
                }
            }
        }
    }

    /**
     * Resolves a Firebase Dynamic Link from this activity's launch intent and routes on its
     * app_redirect query value, using the same login-state rules as handleDeepLink. Nothing is
     * stored, so the link is acted on only when this result arrives. The listeners are scoped to
     * this activity and are removed if it stops before the task completes.
     */
    public void handleDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            if (deepLink != null) {
                                String appRedirect = deepLink.getQueryParameter("app_redirect");
                                User loggedInUserData = CacheManagerUtil.getLoggedInUserData(BaseActivity.this);
                                if ("login".equalsIgnoreCase(appRedirect)) {
                                    if (loggedInUserData == null) {
                                        startAppActivity(new Intent(BaseActivity.this, LoginActivity.class));
                                    }
                                } else if ("settings".equalsIgnoreCase(appRedirect)) {
                                    if (loggedInUserData != null) {
                                        startAppActivity(new Intent(BaseActivity.this, ProfileSettingsActivity.class));
                                    }
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failures are only logged, and no screen is opened.
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Builds an analytics event name from category and action. Spaces become underscores,
     * apostrophes are dropped and commas become underscores. For example, "Profile" and "Don't
     * save, exit" give "Profile Don't save, exit", then "Profile_Don't_save,_exit", then
     * "Profile_Dont_save,_exit", and finally "Profile_Dont_save__exit".
     */
    public void eventTracking(String category, String action) {
        KomaciApp.firebaseAnalytics.logEvent((category + " " + action).replace(" ", "_").replace("'", "").replace(",", "_"), null);
    }

    /**
     * Three-way prompt flow. If the system would show a rationale, it asks again. On the first
     * call ever, it records that and asks. Otherwise it shows a dialog leading to the app's
     * settings page, because requestPermissions would no longer show a prompt there.
     */
    public void requestCameraPermission(int requestCode) {
        SharedPreferences sharedPreferences = getSharedPreferences("configuration", Context.MODE_PRIVATE);
        boolean isFirstCaptureImage = sharedPreferences.getBoolean("firstCaptureImage", true);
        // True after an earlier denial without "don't ask again", so the system prompt can still
        // appear.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            // No explanation needed; request the permission
            if (isFirstCaptureImage) {
                // The first-time flag is cleared before the result is known. From then on, any
                // call where the rationale check returns false shows the settings dialog instead
                // of the system prompt.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("firstCaptureImage", false);
                editor.apply();
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            } else {
                // Reached once the flag is spent and no rationale is due, which covers a permanent
                // denial.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                alertDialog
                        .setMessage(R.string.msg_grant_permissions_in_settings)
                        .setCancelable(false)
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Builds a package: URI for this app so the settings screen opens
                                // directly on its details page.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(SingletonUtil.getInstance().getStringValue("cancel"), new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog, and no permission request is made.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        }
    }

    /**
     * Same three-way flow as requestCameraPermission, but keyed on READ_EXTERNAL_STORAGE and its
     * own firstChooseImage flag, and both request paths use REQUEST_SELECT_FROM_GALLERY as the
     * code.
     */
    public void requestStoragePermission() {
        SharedPreferences sharedPreferences = getSharedPreferences("configuration", Context.MODE_PRIVATE);
        boolean isFirstChooseImage = sharedPreferences.getBoolean("firstChooseImage", true);
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_SELECT_FROM_GALLERY);
        } else {
            // No explanation needed; request the permission
            if (isFirstChooseImage) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("firstChooseImage", false);
                editor.apply();
                ActivityCompat.requestPermissions(this, permissions, REQUEST_SELECT_FROM_GALLERY);
            } else {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                alertDialog
                        .setMessage(R.string.msg_grant_permissions_in_settings)
                        .setCancelable(false)
                        .setPositiveButton(SingletonUtil.getInstance().getStringValue("settings"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(SingletonUtil.getInstance().getStringValue("cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        }
    }

    /**
     * Makes a short tap on the given view hide the keyboard. It applies only to that view, not its
     * children, and EditText views are skipped so that tapping a field doesn't close its own
     * keyboard.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                private long startClickTime;

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Wall-clock timestamps are used and other actions such as ACTION_MOVE are
                        // ignored, so only the time from down to up counts. For example, with a
                        // 100 ms tap timeout, a 60 ms press hides the keyboard and a 300 ms press
                        // doesn't.
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration < ViewConfiguration.getTapTimeout()) {
                            hideKeyboard();
                        }
                    }

                    // Returning true consumes every event, so the view's own touch handling, such
                    // as clicks or scrolling, never receives them.
                    return true;
                }
            });
        }
    }

    /**
     * Posted on the EditText's queue with a 200 ms delay, so the request runs after pending layout
     * and focus work. A null InputMethodManager makes it a no-op.
     */
    private void showKeyboard(final EditText editText) {
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);
    }

    /**
     * Hides the keyboard using the focused view's window token and then clears that focus. With
     * nothing focused, it does nothing.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            view.clearFocus();
        }
    }

    /**
     * Expects an Activity as context because of the cast. Any exception here, such as a failed
     * cast or a window that can't show dialogs, is printed and the spinner simply isn't shown.
     */
    public void showProgressDialog(Context context) {
        try {
            progressDialog = new ProgressDialog((Activity) context);
            progressDialog.setTitle(null);
            progressDialog.setMessage(null);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // Must follow show(): the dialog builds its default layout while being shown, and this
            // call replaces that layout with the custom spinner layout.
            progressDialog.setContentView(R.layout.content_progress_dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Horizontal dialog with a maximum of 100, so a progress value of 42 draws 42%. It can't be
     * cancelled by the user and stays up until dismissMessageProgressDialog runs. Unlike
     * showProgressDialog, it has no try/catch.
     */
    public void showPercentageProgressDialog(String title, String body) {
        messageProgressDialog = new ProgressDialog(BaseActivity.this);
        messageProgressDialog.setTitle(title);
        messageProgressDialog.setMessage(body);
        messageProgressDialog.setMax(100);
        messageProgressDialog.setCanceledOnTouchOutside(false);
        messageProgressDialog.setCancelable(false);
        messageProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        messageProgressDialog.show();
    }

    public void updateMessageProgressDialogProgress(int value) {
        // Updates are dropped when the dialog was never created or is already dismissed.
        if (messageProgressDialog != null && messageProgressDialog.isShowing()) {
            messageProgressDialog.setProgress(value);
        }
    }

    public void dismissProgressDialog() {
        // Safe to call when no spinner exists or it has already been closed; the null and
        // isShowing checks make it a no-op.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissMessageProgressDialog() {
        if (messageProgressDialog != null && messageProgressDialog.isShowing()) {
            messageProgressDialog.dismiss();
        }
    }

    public void openUrlInBrowser(String url) {
        // Expects a URL that some installed app can view; startActivity throws
        // ActivityNotFoundException when none can.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void startAppActivity(Intent intent) {
        startActivity(intent);
        // overridePendingTransition must come right after startActivity to apply to this
        // navigation. The current screen stays on the back stack.
        overridePendingTransition(R.anim.enter, R.anim.exit);
    }

    public void startAppActivityWithFinish(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        // Same as startAppActivity, but finishes this screen so back doesn't return to it.
        finish();
    }

    public void startSplashScreenActivity(Context context) {
        Intent intent = new Intent(context, SplashScreenActivity.class);
        // CLEAR_TASK with NEW_TASK removes every screen in the task, this one included, so neither
        // finish nor a custom transition is used.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void startDashboardActivity(Context context, Bundle bundle) {
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The bundle is optional; when it is null, the dashboard starts without extras.
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        finish();
        // Drops the in-progress registration data held in SingletonUtil once the dashboard is
        // reached.
        SingletonUtil.getInstance().setNewRegisteringUser(null);
    }

    public void startMainActivity(Context context) {
        // Shared state is reset before the cleared task starts, so MainActivity begins with empty
        // SingletonUtil data.
        SingletonUtil.getInstance().clearResetSingletonData();

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.enter, R.anim.exit);
        finish();
    }

    // smart api call methods

    public void createNewChatApiPostRequest(Context context, final Sponsorship sponsorship) {
        ((BaseActivity) context).eventTracking(context.getString(R.string.ga_category_chat), context.getString(R.string.ga_event_action_create_new_chat));
        // Requires context to be a BaseActivity because of the tracking cast. Every callback
        // branch dismisses the spinner before doing anything else.
        showProgressDialog(context);
        APIsUtil.getInstance()
                .newCall(APIsUtil.postCreateNewChat(context, sponsorship))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                handleFailedApiCall(BaseActivity.this, e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // The body is read and parsed on the OkHttp thread; only the UI work
                            // after it moves to the main thread.
                            final SponsorshipApplication sponsorshipApplication = new Gson().fromJson(response.body().string(), SponsorshipApplication.class);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();

                                    if (sponsorshipApplication != null) {
                                        Messaging messaging = new Messaging();
                                        // Without a sponsorship, the chat is labelled with the
                                        // fixed brand name "KOMACI".
                                        messaging.setBrandName(sponsorship != null ? sponsorship.getBriefTitle() : "KOMACI");
                                        // The application id arrives as a string and is parsed
                                        // into the int conversation id the chat screen opens. For
                                        // example, "315" becomes 315.
                                        messaging.setConversationId(Integer.parseInt(sponsorshipApplication.getId()));

                                        Intent intent = new Intent(context, ChatActivity.class);
                                        // ChatActivity receives the conversation as JSON under the
                                        // "messaging" extra.
                                        intent.putExtra("messaging", new Gson().toJson(messaging));
                                        startAppActivity(intent);
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    handleFailedApiCallResponse(BaseActivity.this, response);
                                }
                            });
                        }
                    }
                });
    }

    // end smart api call methods

    protected void settingsOptionsGetRequest() {
        // Fetches settings options without a spinner. Each parse step fills one field. The first
        // required key that is missing throws JSONException, which skips every later step and
        // leaves those fields null, and the UI-thread check then catches it.
        APIsUtil.getInstance()
                .newCall(APIsUtil.getSettingsOptions(this))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleFailedApiCall(BaseActivity.this, e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());

                                // Required sections are read in a fixed order: variables, genders,
                                // races, interests, identities, countries. States are read last
                                // because they are optional.
                                JSONObject variablesJsonObject = jsonObject.getJSONObject("variables");
                                setupVariable(variablesJsonObject);

                                JSONArray gendersJsonArray = jsonObject.getJSONArray("genders");
                                setupGenderList(gendersJsonArray);

                                JSONObject racesJsonObject = jsonObject.getJSONObject("races");
                                setupRaceList(racesJsonObject);

                                JSONObject interestsJsonObject = jsonObject.getJSONObject("interests");
                                setupInterestList(interestsJsonObject);

                                JSONObject identitiesJsonObject = jsonObject.getJSONObject("identities");
                                setupIdentityList(identitiesJsonObject);

                                JSONObject countriesJsonObject = jsonObject.getJSONObject("countries");
                                setupCountryList(countriesJsonObject);

                                // States are optional, and cities are read only when states are
                                // present, since each state looks up its own cities.
                                if (jsonObject.has("states")) {
                                    JSONObject statesJsonObject = jsonObject.getJSONObject("states");

                                    JSONObject citiesJsonObject = null;
                                    if (jsonObject.has("cities")) {
                                        citiesJsonObject = jsonObject.getJSONObject("cities");
                                    }

                                    setupStateList(statesJsonObject, citiesJsonObject);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A required list is null after a missing key, or after an
                                    // empty array or object, because each list is created only on
                                    // its first entry. In that case an error dialog is shown whose
                                    // OK goes back rather than publishing partial data. The state
                                    // list is not checked and may stay null.
                                    if (variable == null || genderList == null || raceList == null || interestList == null || identityList == null || countryList == null) {
                                        SingleButtonDialog singleButtonDialog = new SingleButtonDialog(BaseActivity.this,
                                                SingletonUtil.getInstance().getStringValue("something_went_wrong"),
                                                SingletonUtil.getInstance().getStringValue("model_structure_changed_api_problem"),
                                                SingletonUtil.getInstance().getStringValue("button_okay"),
                                                new SingleButtonDialog.OnButtonClickListener() {
                                                    @Override
                                                    public void onButtonClicked() {
                                                        onBackPressed();
                                                    }
                                                });
                                        singleButtonDialog.show();
                                    } else {
                                        // Publishes the parsed data to SingletonUtil, then hands
                                        // everything, including the possibly null state and
                                        // cover-notification lists, to the
                                        // onSettingsOptionsGetSuccess hook.
                                        SingletonUtil.getInstance().setVariable(variable);
                                        SingletonUtil.getInstance().setGenderList(genderList);
                                        SingletonUtil.getInstance().setRaceList(raceList);
                                        SingletonUtil.getInstance().setInterestList(interestList);
                                        SingletonUtil.getInstance().setIdentityList(identityList);
                                        SingletonUtil.getInstance().setCountryList(countryList);
                                        SingletonUtil.getInstance().setStateList(addressStateList);

                                        SettingsOptions settingsOptions = new SettingsOptions(variable, genderList, raceList, interestList, identityList, countryList, addressStateList, coverNotificationList);
                                        onSettingsOptionsGetSuccess(settingsOptions);
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    handleFailedApiCallResponse(BaseActivity.this, response);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * variable is created before parsing. A missing key stops filling at that point but leaves
     * variable non-null: fields read before it keep their values and the rest stay at their
     * defaults, and the null check in settingsOptionsGetRequest passes.
     */
    private void setupVariable(JSONObject variablesJsonObject) {
        variable = new Variable();
        try {
            variable.setMinFollowerCount(variablesJsonObject.getInt("min_follower_count"));
            variable.setMinFollowerText(variablesJsonObject.getString("min_follower_text"));

            variable.setCashOutThreshold(variablesJsonObject.getInt("cash_out_threshold"));
            variable.setCashOutSurcharge(variablesJsonObject.getInt("cash_out_surcharge"));
            variable.setCashOutText(variablesJsonObject.getString("cash_out_text"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the hint text at index 0 ahead of the server values, so ["a","b"] becomes
     * [hint,"a","b"]. An empty array leaves genderList null.
     */
    private void setupGenderList(JSONArray gendersJsonArray) {
        for (int i = 0; i < gendersJsonArray.length(); i++) {
            if (genderList == null) {
                genderList = new ArrayList<>();
                genderList.add(0, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_gender_hint"));
            }

            try {
                genderList.add(gendersJsonArray.get(i).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys are numeric ids and values are names. Each pair becomes a Race in keys() order after a
     * placeholder with id -1 that holds the hint text. For example, {"3":"X"} gives
     * [(-1,hint),(3,"X")].
     */
    private void setupRaceList(JSONObject racesJsonObject) {
        Iterator<String> keys = racesJsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (raceList == null) {
                    raceList = new ArrayList<>();
                    raceList.add(0, new Race(-1, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_race_hint")));
                }

                raceList.add(new Race(Integer.parseInt(key), racesJsonObject.get(key).toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike races and countries, there is no placeholder entry, and every interest starts
     * unselected. An empty object leaves interestList null.
     */
    private void setupInterestList(JSONObject interestsJsonObject) {
        Iterator<String> keys = interestsJsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (interestList == null) {
                    interestList = new ArrayList<>();
                }

                Interest interest = new Interest();
                interest.setId(Integer.parseInt(key));
                interest.setInterest(interestsJsonObject.get(key).toString());
                interest.setSelected(false);
                interestList.add(interest);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same shape as setupInterestList: numeric keys become ids, values become labels, and every
     * identity starts unselected with no placeholder.
     */
    private void setupIdentityList(JSONObject identitiesJsonObject) {
        Iterator<String> keys = identitiesJsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (identityList == null) {
                    identityList = new ArrayList<>();
                }

                Identity identity = new Identity();
                identity.setId(Integer.parseInt(key));
                identity.setIdentity(identitiesJsonObject.get(key).toString());
                identity.setSelected(false);
                identityList.add(identity);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as setupRaceList: a placeholder Country with id -1 holds the hint, followed by one
     * entry per numeric key.
     */
    private void setupCountryList(JSONObject countriesJsonObject) {
        Iterator<String> keys = countriesJsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (countryList == null) {
                    countryList = new ArrayList<>();
                    countryList.add(0, new Country(-1, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_country_hint")));
                }

                countryList.add(new Country(Integer.parseInt(key), countriesJsonObject.get(key).toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one AddressState per state id, each with its own city list looked up under the same
     * id in the cities object. For example, states {"5":"A"} with cities {"5":{"12":"X"}} gives
     * [(-1,hint,null),(5,"A",[(-1,city hint),(12,"X")])].
     */
    private void setupStateList(JSONObject statesJsonObject, JSONObject citiesJsonObject) {
        Iterator<String> keys = statesJsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                List<AddressCity> cityList = new ArrayList<>();
                // A state whose id has no entry in cities gets an empty list, without the city
                // hint that setupCityList would add.
                if (citiesJsonObject != null && citiesJsonObject.has(key)) {
                    cityList.addAll(setupCityList((JSONObject) citiesJsonObject.get(key)));
                }

                if (addressStateList == null) {
                    addressStateList = new ArrayList<>();
                    // The placeholder state carries a null city list rather than an empty one.
                    addressStateList.add(0, new AddressState(-1, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_state_hint"), null));
                }

                addressStateList.add(new AddressState(Integer.parseInt(key), statesJsonObject.get(key).toString(), cityList));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private List<AddressCity> setupCityList(JSONObject citiesJsonObject) {
        List<AddressCity> cityList = new ArrayList<>();
        // Every city list built here starts with a placeholder with id -1, so a state with cities
        // always has at least that entry.
        cityList.add(0, new AddressCity(-1, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_city_hint")));

        Iterator<String> ids = citiesJsonObject.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            try {
                cityList.add(new AddressCity(Integer.parseInt(id), citiesJsonObject.get(id).toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return cityList;
    }

    /**
     * Shows the generic timeout dialog for transport failures, whatever the exception message
     * says. The isDialogShown guard keeps overlapping failures, such as several parallel calls
     * timing out, to a single dialog.
     */
    public void handleFailedApiCall(Context context, String exceptionMessage) {
        if (!isDialogShown) {
            isDialogShown = true;
            SingleButtonDialog singleButtonDialog = new SingleButtonDialog(context,
                    SingletonUtil.getInstance().getStringValue("dialog_timeout_title"),
                    SingletonUtil.getInstance().getStringValue("dialog_timeout_message"),
                    SingletonUtil.getInstance().getStringValue("button_okay"),
                    new SingleButtonDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClicked() {
                            isDialogShown = false;
                        }
                    });
            singleButtonDialog.show();
        }
    }

    /**
     * Turns an unsuccessful response into a dialog. The body can be read only once, so callers
     * must not have consumed it; here it is read on the UI thread. A null response shows nothing.
     */
    public void handleFailedApiCallResponse(Context context, Response response) {
        if (response != null) {
            try {
                ServerResponse serverResponse = new Gson().fromJson(response.body().string(), ServerResponse.class);
                if (serverResponse != null) {
                    String title;
                    String message;

                    // When readMessageFromJson is set, the title and message are keys resolved
                    // through SingletonUtil. Otherwise they are literal text, with the timeout
                    // title used when the server's title is null or empty.
                    if (serverResponse.getError().isReadMessageFromJson()) {
                        title = SingletonUtil.getInstance().getStringValue(serverResponse.getError().getMessageTitleJsonKey());
                        message = SingletonUtil.getInstance().getStringValue(serverResponse.getError().getMessageJsonKey());
                    } else {
                        title = !StringUtil.isNullOrEmpty(serverResponse.getError().getTitle()) ? serverResponse.getError().getTitle() : SingletonUtil.getInstance().getStringValue("dialog_timeout_title");
                        message = serverResponse.getError().getMessage();
                    }

                    // 401 dialogs share the isDialogShown guard, and their OK runs a local logout
                    // with manual set to true, so no further server call is made.
                    if (response.code() == 401) {
                        if (!isDialogShown) {
                            isDialogShown = true;
                            SingleButtonDialog singleButtonDialog = new SingleButtonDialog(context, title, message, SingletonUtil.getInstance().getStringValue("button_okay"), () -> {
                                isDialogShown = false;
                                logout(context, true);
                            });
                            singleButtonDialog.show();
                        }
                    } else {
                        // "||" in the message marks line breaks. For example, "Name
                        // required||Email required" shows as two lines.
                        SingleButtonDialog singleButtonDialog = new SingleButtonDialog(context, title, message.replace("||", "\n"), SingletonUtil.getInstance().getStringValue("button_okay"), null);
                        singleButtonDialog.show();
                    }
                } else {
                    // Gson returns null for an empty body. response.message() is the HTTP reason
                    // phrase, replaced by the localized timeout text when it contains "timeout".
                    SingleButtonDialog singleButtonDialog = new SingleButtonDialog(context,
                            SingletonUtil.getInstance().getStringValue("dialog_timeout_title"),
                            response.message().contains("timeout") ? SingletonUtil.getInstance().getStringValue("dialog_timeout_message") : response.message(),
                            SingletonUtil.getInstance().getStringValue("button_okay"), null);
                    singleButtonDialog.show();
                }
            } catch (Exception e) {
                // Reached when the body can't be read or parsed, or when the parsed error lacks
                // the fields used above. The same 401-versus-other split applies, with fixed
                // English text for 401.
                e.printStackTrace();

                if (response.code() == 401) {
                    if (!isDialogShown) {
                        isDialogShown = true;
                        SingleButtonDialog singleButtonDialog = new SingleButtonDialog(context, "Access Denied", "Unauthenticated.", SingletonUtil.getInstance().getStringValue("button_okay"), new SingleButtonDialog.OnButtonClickListener() {
                            @Override
                            public void onButtonClicked() {
                                isDialogShown = false;
                                logout(context, true);
                            }
                        });
                        singleButtonDialog.show();
                    }
                } else {
                    SingleButtonDialog singleButtonDialog = new SingleButtonDialog(context,
                            SingletonUtil.getInstance().getStringValue("dialog_timeout_title"),
                            response.message().contains("timeout") ? SingletonUtil.getInstance().getStringValue("dialog_timeout_message") : response.message(),
                            SingletonUtil.getInstance().getStringValue("button_okay"), null);
                    singleButtonDialog.show();
                }
            }
        }
    }

    /**
     * With manual set to true, clears local state and restarts immediately. Otherwise it asks the
     * server first, and logoutApiPostRequest clears local state only after a successful response.
     */
    public void logout(Context context, boolean manual) {
        if (manual) {
            CacheManagerUtil.clearCache(context);
            SingletonUtil.getInstance().clearResetSingletonData();
            startMainActivity(context);
        } else {
            User user = new User();
            // The server logout carries the player id stored in SingletonUtil.
            user.setPlayerId(SingletonUtil.getInstance().getOneSignalPlayerId());
            logoutApiPostRequest(context, user);
        }
    }

    /**
     * Dialogs use the given context, while thread switching uses this activity. With no parsed
     * body, both title and message fall back to the same success string.
     */
    public void resendVerificationEmailApiPostRequest(Context context) {
        showProgressDialog(context);
        APIsUtil.getInstance()
                .newCall(APIsUtil.postResendVerificationEmail(context))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                handleFailedApiCall(context, e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            final ServerResponse serverResponse = new Gson().fromJson(response.body().string(), ServerResponse.class);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();

                                    SingleButtonDialog singleButtonDialog = new SingleButtonDialog(context,
                                            serverResponse != null ? serverResponse.getTitle() : SingletonUtil.getInstance().getStringValue("dialog_title_success"),
                                            serverResponse != null ? serverResponse.getMessage() : SingletonUtil.getInstance().getStringValue("dialog_title_success"),
                                            SingletonUtil.getInstance().getStringValue("button_okay"),
                                            null);
                                    singleButtonDialog.show();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    handleFailedApiCallResponse(context, response);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * On failure nothing is cleared: the user stays logged in locally and sees an error dialog.
     */
    public void logoutApiPostRequest(Context context, User user) {
        showProgressDialog(context);
        APIsUtil.getInstance()
                .newCall(APIsUtil.postLogout(context, user))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                handleFailedApiCall(context, e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // The body is not needed, so the response is closed to release its
                            // connection.
                            response.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();

                                    CacheManagerUtil.clearCache(context);
                                    SingletonUtil.getInstance().clearResetSingletonData();

                                    startMainActivity(context);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    handleFailedApiCallResponse(context, response);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * True only when the top task's top activity belongs to another package. An empty task list
     * gives false, so moving between this app's screens counts as foreground.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        return !runningTasks.isEmpty() && !runningTasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }

    /**
     * Below Android M, or with a null context or null permissions, the result is true without any
     * check. An empty permissions array is also true. Otherwise a single missing permission makes
     * it false.
     */
    protected static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Id of the latest download. Starting another download replaces it, so the receiver then
     * reacts only to the newer one.
     */
    private long enqueue;
    private DownloadManager downloadManager;

    /**
     * On Android M and later, missing write access triggers a permission request and returns
     * without downloading. Nothing in this method retries after the grant arrives with
     * REQUEST_WRITE_STORAGE.
     */
    protected void downloadFile(Context context, String downloadURL, String downloadFileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

            //Check if permission granted, if not request the permission
            if (!hasPermissions(context, permissions)) {
                ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_WRITE_STORAGE);
            } else {
                downloadFileToStorage(context, downloadURL, downloadFileName);
            }
        } else {
            downloadFileToStorage(context, downloadURL, downloadFileName);
        }
    }

    protected void downloadFileToStorage(Context context, String downloadURL, String downloadFileName) {
        // The spinner goes through runOnUiThread, so this method can be called from a background
        // thread.
        runOnUiThread(() -> showProgressDialog(context));

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Saves into the app-specific external files directory under the given name, so the path
        // is deleted with the app.
        File file = new File(getExternalFilesDir("/") + "/" + downloadFileName);
        DownloadManager.Request request =
                new DownloadManager.Request(Uri.parse(downloadURL))
                        .setDestinationUri(Uri.fromFile(file));
        // The download is hidden from the Downloads list and shows no notification, so the
        // progress dialog is the only visible sign until the receiver sees completion.
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        enqueue = downloadManager.enqueue(request);
    }

    /**
     * Hook called by the receiver on a successful download. The default only dismisses the
     * spinner, so overrides should call super or dismiss it themselves.
     */
    protected void downloadSuccess() {
        dismissProgressDialog();
    }

    /**
     * Copies only top-level pairs. Nested objects and arrays stay as JSONObject and JSONArray
     * values. The new map is passed to SingletonUtil on every call, and an empty object yields an
     * empty map.
     */
    public void toMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();

        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);
            retMap.put(key, value);
        }

        SingletonUtil.getInstance().setLanguageMap(retMap);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The resumed screen takes the network listener back from one it covered.
        NetworkConnectionListener.setListener(this);
        networkListenerActivity = this;

        // Reconnects the connection held in SingletonUtil whenever any screen resumes. After
        // appIsKilled has set it to null, nothing reconnects.
        if (SingletonUtil.getInstance().getPusher() != null) {
            SingletonUtil.getInstance().getPusher().connect();
        }
    }

    @Override
    protected void onStop() {
        // Disconnects only when another app is on top. Moving between this app's screens keeps the
        // connection, since the next screen's onResume reconnects anyway.
        if (isApplicationSentToBackground(this)) {
            if (SingletonUtil.getInstance().getPusher() != null) {
                SingletonUtil.getInstance().getPusher().disconnect();
            }
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        // Same check as onStop, so leaving the app disconnects as early as pause. The later onStop
        // then finds the connection already disconnected.
        if (isApplicationSentToBackground(this)) {
            if (SingletonUtil.getInstance().getPusher() != null) {
                SingletonUtil.getInstance().getPusher().disconnect();
            }
        }

        super.onPause();
    }

    @Override
    public void appIsKilled(boolean isKilled) {
        // Besides disconnecting, clears the reference so that a later onResume has nothing to
        // reconnect.
        if (isKilled) {
            if (SingletonUtil.getInstance().getPusher() != null) {
                SingletonUtil.getInstance().getPusher().disconnect();
                SingletonUtil.getInstance().setPusher(null);
            }
        }
    }

    /**
     * Runs on the UI thread only after every required list parsed. The default does nothing, so
     * screens that don't use the options can ignore it.
     */
    protected void onSettingsOptionsGetSuccess(SettingsOptions settingsOptions) {
    }
}
