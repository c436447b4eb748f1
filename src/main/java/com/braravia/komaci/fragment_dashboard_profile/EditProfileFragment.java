/*
 * Shows an edit form for the cached logged-in user, lets the user replace the profile photo from
 * the camera or gallery, and posts the edited profile to the API. newInstance stores the context,
 * the cached user and the country list, and onCreateView then wires the views and fills them from
 * that user. Every field listener, the country spinner and the date picker lead back to
 * proceedToNext, which enables the save button only while all listed fields and the spinner pass
 * FormUtil's checks. The camera and gallery results arrive in onActivityResult and set mediaFile.
 * Saving first uploads mediaFile to S3 when one was chosen, then compileUpdatedUserProfileData
 * builds the user and updateUserProfileApiPostRequest sends it and caches the server's copy.
 */
package com.braravia.komaci.fragment_dashboard_profile;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.User;
import com.braravia.komaci.model.Validation;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AmazonUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.FragmentUtil;
import com.braravia.komaci.util.ImageConversionUtil;
import com.braravia.komaci.util.MediaUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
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
import com.squareup.picasso.Picasso;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The fragment itself is the listener for the country spinner, the form's text watchers, the
 * description's editor action and the date picker, so each of those events reaches one method
 * here.
 */
public class EditProfileFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, TextWatcher, TextView.OnEditorActionListener, DatePickerDialog.OnDateSetListener {

    /**
     * Set only by newInstance; when it is null, onCreateView skips all setup and hands off to the
     * splash screen instead.
     */
    private Context context;
    private View view;
    private LinearLayout toolbar;

    private SlidingUpPanelLayout slidingUpPanelLayout;
    private LinearLayout takePhotoPanel, selectFromLibraryPanel;
    private ImageView profileImageView;

    private EditText profileNameEditText, firstNameEditText, lastNameEditText, emailEditText, mobileNumberEditText, dobEditText;
    private TextView emailLabelTextView, emailDescTextView;
    private Spinner countrySpinner;
    private EditText descriptionEditText;
    private LinearLayout saveImageView;

    /**
     * These lists are passed to FormUtil in proceedToNext to decide whether the save button is
     * enabled.
     */
    private List<View> editTextList, spinnerList;
    private List<Country> countryList;
    /**
     * The date of birth for the picker, with month zero-based as in Calendar. All three at zero
     * means no date is known yet, and the picker then opens on today.
     */
    private int year = 0, month = 0, day = 0;

    /**
     * takePhoto sets mediaFileUri and imagePath before it launches the camera, and
     * onActivityResult reads imagePath back. On Android Q and later imagePath holds a content URI
     * string; on earlier versions it holds a filesystem path.
     */
    private Uri mediaFileUri;
    /**
     * The image that will be uploaded on save. It stays null until a photo is taken or picked, and
     * null makes the save keep the current image URL.
     */
    private File mediaFile;
    private String imagePath;

    /**
     * Created lazily by showPercentageProgressDialog and then updated and dismissed by the S3
     * transfer listener.
     */
    private ProgressDialog progressDialog;
    /**
     * Snapshot of the cached user, used only to fill the form. compileUpdatedUserProfileData reads
     * the cache again when it saves.
     */
    private User user;

    /**
     * Builds and returns a new fragment and does not touch the instance it is called on. The
     * values are assigned directly to the new instance, so the empty arguments bundle carries none
     * of them.
     */
    public EditProfileFragment newInstance(Context context) {
        Bundle args = new Bundle();
        EditProfileFragment fragment = new EditProfileFragment();
        fragment.context = context;
        fragment.user = CacheManagerUtil.getInstance().getLoggedInUserData(context);
        fragment.countryList = SingletonUtil.getInstance().getCountryList();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        // A null context means the fragment was not built through newInstance, so user and
        // countryList are also unset and setup could not run.
        if (context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            // The order matters: the views and listeners must exist before preFillUserProfileData
            // writes into them, because each setText fires afterTextChanged and that reads
            // editTextList.
            initializeComponents();
            setupToolbar();
            preFillUserProfileData();
        }

        return view;
    }

    /**
     * Finds the views, sets their localized texts, and attaches the listeners that feed
     * proceedToNext and the photo panel actions.
     */
    private void initializeComponents() {
        LinearLayout panelParent = view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(panelParent);

        toolbar = view.findViewById(R.id.toolbar);
        slidingUpPanelLayout = view.findViewById(R.id.slidingUpPanel_edit_profile);
        takePhotoPanel = view.findViewById(R.id.panel_take_photo);
        selectFromLibraryPanel = view.findViewById(R.id.panel_select_from_library);

        profileImageView = view.findViewById(R.id.imageView_profile_image);
        profileNameEditText = view.findViewById(R.id.editText_profile_name);
        firstNameEditText = view.findViewById(R.id.editText_first_name);
        lastNameEditText = view.findViewById(R.id.editText_last_name);
        emailLabelTextView = view.findViewById(R.id.textView_label_email);
        emailDescTextView = view.findViewById(R.id.textView_email_desc);
        emailEditText = view.findViewById(R.id.editText_email);
        mobileNumberEditText = view.findViewById(R.id.editText_mobile_number);
        dobEditText = view.findViewById(R.id.editText_dob);
        countrySpinner = view.findViewById(R.id.spinner_country);
        descriptionEditText = view.findViewById(R.id.editText_description);
        saveImageView = view.findViewById(R.id.imageView_save);

        TextView saveButton = view.findViewById(R.id.button_save);
        saveButton.setText(SingletonUtil.getInstance().getStringValue("label_save"));

        // The email label and note change with the user's verification state.
        emailLabelTextView.setText(user.isVerified() ? SingletonUtil.getInstance().getStringValue("field_email") : SingletonUtil.getInstance().getStringValue("field_email_unverified"));
        emailDescTextView.setText(user.isVerified() ? SingletonUtil.getInstance().getStringValue("onboarding_account_creation_email_verified_note") : SingletonUtil.getInstance().getStringValue("onboarding_account_creation_email_note"));

        dobEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDatePickerDialog();
            }
        });

        // Mobile number and date of birth are not watched here: mobile has its own watcher below,
        // and the date field is changed by onDateSet.
        profileNameEditText.addTextChangedListener(this);
        firstNameEditText.addTextChangedListener(this);
        lastNameEditText.addTextChangedListener(this);
        emailEditText.addTextChangedListener(this);
        descriptionEditText.addTextChangedListener(this);

        // Falls back to an empty list so the adapter can still be built when no country list is
        // cached.
        ArrayAdapter<Country> countryAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, countryList != null ? countryList : new ArrayList<Country>());
        countryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(this);

        // Seven fields must be non-empty, according to FormUtil's check, before saving is allowed.
        editTextList = new ArrayList<>();
        editTextList.add(profileNameEditText);
        editTextList.add(firstNameEditText);
        editTextList.add(lastNameEditText);
        editTextList.add(emailEditText);
        editTextList.add(mobileNumberEditText);
        editTextList.add(dobEditText);
        editTextList.add(descriptionEditText);

        spinnerList = new ArrayList<>();
        spinnerList.add(countrySpinner);

        // Uses the mobile rules of the country selected in the cache, not the one chosen in the
        // spinner, to cap the input length and fix the required prefix.
        final Validation mobileValidation = CacheManagerUtil.getCountrySelected(context).getPurposeValidation("mobile");
        mobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mobileValidation.getLength().getMax())});
        mobileNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that removes the prefix resets the field to the bare prefix. With a
                // prefix of "+65", deleting back to "+6" leaves "+65". The setText call fires this
                // watcher again, but the new text starts with the prefix, so the watcher does not
                // run a second time.
                if (!s.toString().startsWith(mobileValidation.getPrefix())) {
                    mobileNumberEditText.setText(mobileValidation.getPrefix());
                    // Puts the cursor after the prefix so that typing continues from the end.
                    Selection.setSelection(mobileNumberEditText.getText(), mobileNumberEditText.getText().length());

                }
            }
        });

        takePhotoPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // Closes the photo options panel before starting the camera or asking for
                // permission.
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                // The camera path needs camera, read storage and write storage. If any of them is
                // missing, the activity is asked to request permission with the image capture
                // request code.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    ((BaseActivity) context).requestCameraPermission(BaseActivity.REQUEST_IMAGE_CAPTURE);
                }
            }
        });

        selectFromLibraryPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                // Picking from the gallery needs only the two storage permissions.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    chooseMediaToUpload();
                } else {
                    ((BaseActivity) context).requestStoragePermission();
                }
            }
        });

        ((TextView) view.findViewById(R.id.textView_change_photo)).setText(SingletonUtil.getInstance().getStringValue("profile_change_photo"));
        ((TextView) view.findViewById(R.id.textView_profile_name)).setText(SingletonUtil.getInstance().getStringValue("field_profile_name"));
        ((TextView) view.findViewById(R.id.textView_first_name)).setText(SingletonUtil.getInstance().getStringValue("field_first_name"));
        ((TextView) view.findViewById(R.id.textView_last_name)).setText(SingletonUtil.getInstance().getStringValue("field_last_name"));
        ((TextView) view.findViewById(R.id.textView_mobile)).setText(SingletonUtil.getInstance().getStringValue("field_mobile_number"));
        mobileNumberEditText.setHint(SingletonUtil.getInstance().getStringValue("mobile_number_hint"));
        ((TextView) view.findViewById(R.id.textView_dob)).setText(SingletonUtil.getInstance().getStringValue("field_dob"));
        dobEditText.setHint(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_dob_hint"));
        ((TextView) view.findViewById(R.id.textView_country)).setText(SingletonUtil.getInstance().getStringValue("field_country"));
        ((TextView) view.findViewById(R.id.textView_description)).setText(SingletonUtil.getInstance().getStringValue("field_description"));
        descriptionEditText.setHint(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_description_hint"));
        ((TextView) view.findViewById(R.id.textView_take_photo)).setText(SingletonUtil.getInstance().getStringValue("proposal_submission_take_photo"));
        ((TextView) view.findViewById(R.id.textView_select_from_library)).setText(SingletonUtil.getInstance().getStringValue("proposal_submission_select_from_library"));
        ((TextView) view.findViewById(R.id.textView_cancel)).setText(SingletonUtil.getInstance().getStringValue("proposal_submission_cancel"));
    }

    private void setupToolbar() {
        // The back button hides the keyboard and removes this fragment with a slide animation.
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("profile_setting_edit_profile"), R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((BaseActivity) context).hideKeyboard();
                FragmentUtil.removeFragment(context, EditProfileFragment.this, R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }

    /**
     * Fills every field from the cached user. Each setText passes through the text watchers, so
     * the save button state follows the data as it loads.
     */
    private void preFillUserProfileData() {
        // fit() scales the image to the view's size and centerCrop() fills the view, cropping the
        // overflow.
        Picasso.get().load(user.getProfileImageUrl()).centerCrop().fit().into(profileImageView);
        profileImageView.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((BaseActivity) context).hideKeyboard();
                // Tapping the photo opens the sliding panel that offers camera, gallery or cancel.
                slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
        profileNameEditText.setText(user.getProfileName());
        firstNameEditText.setText(user.getFirstName());
        lastNameEditText.setText(user.getLastName());
        emailEditText.setText(user.getEmail());
        dobEditText.setText(DateTimeUtil.getDisplayDateFormat(context, user.getDateOfBirth()));
        descriptionEditText.setText(user.getProfileDescription());
        // Selecting the user's country fires onItemSelected. An unknown id falls back to position
        // 0.
        countrySpinner.setSelection(getSelectedCountryPosition(user.getCountry()));

        Validation mobileValidation = CacheManagerUtil.getCountrySelected(context).getPurposeValidation("mobile");
        // The stored number is shown with the country prefix. With a prefix of "+65", "123456"
        // becomes "+65123456", and "+65123456" is shown as is.
        if (user.getMobileNumber().startsWith(mobileValidation.getPrefix())) {
            mobileNumberEditText.setText(user.getMobileNumber());
        } else {
            String formattedMobileNumber = mobileValidation.getPrefix() + user.getMobileNumber();
            mobileNumberEditText.setText(formattedMobileNumber);
        }

        // Expects the date of birth as day/month/year, for example "05/03/1990", which gives day
        // 5, month 2 (March, zero-based) and year 1990. Text with fewer than three parts, or with
        // non-numeric parts, throws here.
        String[] dateOfBirth = user.getDateOfBirth().split("/");
        day = Integer.parseInt(dateOfBirth[0]);
        month = Integer.parseInt(dateOfBirth[1]) - 1;
        year = Integer.parseInt(dateOfBirth[2]);

        // A final check, so the button state is right even if no listener fired during the fill.
        proceedToNext();
    }

    /**
     * Linear search for the list index of a country id. It returns 0, the first entry, when the
     * list is null or no entry matches.
     */
    private int getSelectedCountryPosition(int countryId) {
        if (countryList != null) {
            for (int i = 0; i < countryList.size(); i++) {
                if (countryList.get(i).getId() == countryId) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any spinner selection, including the one set while the form is filled, re-checks the
        // form.
        proceedToNext();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        proceedToNext();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both a hardware Enter key and the keyboard's Done action count. Returning false lets the
        // system still run its default handling.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                || (actionId == EditorInfo.IME_ACTION_DONE)) {
            proceedToNext();
        }
        return false;
    }

    /**
     * Called after every change to the form. While the form is complete it rebinds the save click
     * and lets Done on the description field trigger a re-check; otherwise it disables save and
     * removes that editor listener.
     */
    private void proceedToNext() {
        if (FormUtil.checkAllFieldsFilled(editTextList) && FormUtil.checkAllSpinnersSelected(spinnerList)) {
            FormUtil.enableButton(saveImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    ((BaseActivity) context).hideKeyboard();
                    // A new photo is uploaded first, and the profile is saved from the upload's
                    // completion callback with the resulting URL. Without a new photo, the save
                    // runs at once with null, which keeps the existing image URL.
                    if (mediaFile != null) {
                        uploadMedia(context, mediaFile);
                    } else {
                        compileUpdatedUserProfileData(null);
                    }
                }
            });
            descriptionEditText.setOnEditorActionListener(this);
        } else {
            FormUtil.disableButton(saveImageView);
            descriptionEditText.setOnEditorActionListener(null);
        }
    }

    /**
     * Opens a spinner-style date picker that starts on the stored date or on today, and never
     * allows a date later than today.
     */
    private void promptDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        // Only the all-zero state counts as unset. A real date such as 0 January of some year is
        // kept.
        if (year == 0 && month == 0 && day == 0) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                .context(context)
                .callback(this)
                .spinnerTheme(R.style.DatePickerSpinner)
                .defaultDate(year, month, day)
                .maxDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        DatePickerDialog spinnerDatePickerDialog = builder.build();
        spinnerDatePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, matching how preFillUserProfileData stores month.
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;

        // Shows the date as day, month abbreviation and year, for example 5 March 1990 as "5
        // <abbreviation> 1990". Locale.ENGLISH fixes the digit format.
        // compileUpdatedUserProfileData later turns this text back into the submission format.
        dobEditText.setText(String.format(Locale.ENGLISH, "%d %s %d", dayOfMonth, DateTimeUtil.getMonthNameAbbreviation(monthOfYear), year));

        proceedToNext();
    }

    /**
     * Launches the camera to write a full-size photo to a location prepared here. onActivityResult
     * then finds the photo through imagePath.
     */
    public void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // On Android Q and later, the image is registered in MediaStore under Pictures/komaci and
        // its content URI becomes the output. The file from createMediaFile only supplies the
        // display name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (cameraIntent.resolveActivity(context.getPackageManager()) != null) {
                File imageFile = MediaUtil.createMediaFile(context, 1201);
                if (imageFile != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFile.getName());
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "komaci");
                    mediaFileUri = context.getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
                    imagePath = mediaFileUri.toString();
                }
            }
        } else {
            // Before Q, a file URI from MediaUtil is used, and imagePath becomes its absolute
            // filesystem path.
            mediaFileUri = MediaUtil.getOutputMediaFileUri(1201);
            imagePath = new File(mediaFileUri.getPath()).getAbsolutePath();
        }
        // EXTRA_OUTPUT makes the camera app write the full image to mediaFileUri instead of
        // returning a thumbnail.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);
        startActivityForResult(cameraIntent, BaseActivity.REQUEST_IMAGE_CAPTURE);
    }

    public void chooseMediaToUpload() {
        // Opens a picker over external images. The chosen item's URI comes back in the intent data
        // handled by onActivityResult.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, BaseActivity.REQUEST_SELECT_FROM_GALLERY);
    }

    /**
     * Uploads the file to the S3 bucket named in resources while a horizontal progress dialog
     * shows the percentage sent.
     */
    public void uploadMedia(Context ctx, File inputFile) {
        // The dialog is shown before the null check, so a null file leaves it on screen with no
        // upload running.
        showPercentageProgressDialog("Uploading media", "Sending....");
        if (inputFile != null) {

            // The object key, and with it the final URL, come from AmazonUtil using the file's
            // absolute path.
            final String objectKey = AmazonUtil.getObjectKey(ctx, inputFile.getAbsolutePath());

            // Region and bucket are read from string resources. TransferUtility runs the upload
            // and reports back through the observer's listener.
            AmazonS3 s3 = new AmazonS3Client(AmazonUtil.getCredentialsProvider(ctx));
            s3.setRegion(Region.getRegion(this.getString(R.string.aws_region)));
            TransferUtility transferUtility = new TransferUtility(s3, ctx);

            TransferObserver observer = transferUtility.upload(this.getString(R.string.aws_bucket), objectKey, inputFile);

            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // The profile is saved only after the upload completes, using the object's
                    // URL. onError closes the dialog and tells the user, and a failed upload sends
                    // no profile update.
                    if (state == TransferState.COMPLETED) {
                        progressDialog.dismiss();

                        // Builds the object's URL from the bucket and key, and that URL is saved
                        // as the new profile image URL.
                        URL url = s3.getUrl(EditProfileFragment.this.getString(R.string.aws_bucket), objectKey);
                        Log.i("### URL: ", url.toString());
                        compileUpdatedUserProfileData(url.toString());
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Multiplying as long before dividing keeps large sizes from overflowing;
                    // 350000 of 1000000 bytes gives 35. A bytesTotal of zero would throw an
                    // ArithmeticException here.
                    int percentage = (int) (bytesCurrent * 100L / bytesTotal);
                    progressDialog.setProgress(percentage);

                    Log.i("### Upload", bytesCurrent + "_" + bytesTotal);
                }

                @Override
                public void onError(int id, final Exception ex) {
                    progressDialog.dismiss();
                    Log.i("### Upload", ex.getMessage());
                    ((BaseActivity) context).handleFailedApiCall(context, ex.getMessage());
                }

            });
        }
    }

    /**
     * Copies the trimmed form values onto the cached user and sends that user to the API.
     */
    private void compileUpdatedUserProfileData(String profileImageUrl) {
        // Starting from the cached user keeps every field not on this form at its cached value.
        User loggedInUser = CacheManagerUtil.getInstance().getLoggedInUserData(context);

        // A null or empty URL leaves the current profile image URL unchanged.
        if (!StringUtil.isNullOrEmpty(profileImageUrl)) {
            loggedInUser.setProfileImageUrl(profileImageUrl);
        }
        loggedInUser.setProfileName(profileNameEditText.getText().toString().trim());
        loggedInUser.setFirstName(firstNameEditText.getText().toString().trim());
        loggedInUser.setLastName(lastNameEditText.getText().toString().trim());
        loggedInUser.setEmail(emailEditText.getText().toString().trim());
        loggedInUser.setMobileNumber(mobileNumberEditText.getText().toString().trim());

        // Converts the displayed date text back into the format the API is sent.
        loggedInUser.setDateOfBirth(DateTimeUtil.getSubmissionDateFormat(context, dobEditText.getText().toString().trim()));
        Country country = (Country) countrySpinner.getSelectedItem();
        // The country is stored as its id in string form, or "0" when nothing is selected.
        loggedInUser.setCountry(String.valueOf(country != null ? country.getId() : 0));
        loggedInUser.setProfileDescription(descriptionEditText.getText().toString().trim());

        // Make API call
        updateUserProfileApiPostRequest(loggedInUser);
    }

    /**
     * Creates the dialog once and reuses it, updating only the title and message.
     */
    private void showPercentageProgressDialog(String title, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            // The maximum of 100 matches the percentage from onProgressChanged. The dialog cannot
            // be dismissed by the user, so it stays up until the transfer ends.
            progressDialog.setMax(100);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Turns a camera shot into a rotated, scaled and compressed JPEG, or takes a gallery image as
     * it is. Either way it shows the image in the preview and stores it in mediaFile for the next
     * save.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BaseActivity.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                File file;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later, imagePath holds a content URI string, which MediaUtil
                    // resolves to a filesystem path.
                    Uri photoUri = Uri.parse(imagePath);
                    String picturePath = MediaUtil.getPath(context, photoUri);
                    file = new File(picturePath);
                } else {
                    file = new File(imagePath);
                }
                // Asks the media scanner to index the new photo so that it appears in galleries.
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);

                try {
                    // Decodes from the path first. On Q and later this bitmap is replaced by one
                    // decoded through the content resolver's descriptor.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(imagePath), "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();
                    }

                    // Only the three plain EXIF rotations are mapped. Any other orientation value,
                    // or a failure reading EXIF, leaves rotate at 0 and the image as decoded.
                    int rotate = 0;
                    try {
                        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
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
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (rotate != 0) {
                        // Getting width & height of the given image.
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        // Setting pre rotate
                        Matrix mtx = new Matrix();
                        // The rotation happens around the origin, and createBitmap shifts the
                        // result back into view. The filter flag smooths the resampled pixels.
                        mtx.postRotate(rotate);
                        // Rotating Bitmap
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
                    }

                    // compress image file size
                    bitmap = ImageConversionUtil.scaleDown(bitmap, 700, false);
                    // After the scaleDown call with 700, the bitmap is encoded as JPEG at quality
                    // 30 in memory, which shrinks what will be uploaded.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);

                    byte[] byteArray = baos.toByteArray();

                    // Points at the same path as the captured photo, so the compressed bytes
                    // replace the camera's original file.
                    File destination = new File(file.getAbsolutePath());
                    try {
                        destination.createNewFile();
                        FileOutputStream fo = new FileOutputStream(destination);
                        fo.write(byteArray);
                        fo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The preview and mediaFile are updated only when the whole block succeeds.
                    // Any exception leaves the previous mediaFile in place.
                    profileImageView.setImageBitmap(bitmap);
                    mediaFile = destination;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == BaseActivity.REQUEST_SELECT_FROM_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                // A gallery image is used as it is, with no rotation or compression. The preview
                // changes only if the file decodes, but mediaFile is set either way.
                if (data != null && data.getData() != null) {
                    String selectedImagePath = MediaUtil.getPath(context, data.getData());
                    if (selectedImagePath != null) {
                        File file = new File(selectedImagePath);
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (bitmap != null) {
                            profileImageView.setImageBitmap(bitmap);
                        }
                        mediaFile = file;
                    }
                }
            }
        }
    }

    // Update user profile request to API
    public void updateUserProfileApiPostRequest(final User user) {
        ((BaseActivity) context).showProgressDialog(context);
        // The request runs asynchronously and its callbacks arrive off the main thread, so every
        // view or dialog change is posted through runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.postUpdateUserProfile(context, user)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read and parsed on the callback thread before switching to the
                    // UI thread.
                    final User serverResponse = new Gson().fromJson(response.body().string(), User.class);

                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null parse result skips the cache update, but the success dialog
                            // is still shown with the default texts.
                            if (serverResponse != null) {

                                // Keep the cached session token on the updated user
                                serverResponse.setToken(CacheManagerUtil.getInstance().getLoggedInUserData(context).getToken());
                                // The cached user becomes the server's copy, so later screens and
                                // the next edit read the saved values.
                                CacheManagerUtil.saveLoggedInUserData(context, serverResponse);

                            }

                            ((BaseActivity) context).dismissProgressDialog();

                            // The server's dialog title and message are used when present, with
                            // localized defaults otherwise. Pressing the button closes this
                            // fragment.
                            SingleButtonDialog singleButtonDialog = new SingleButtonDialog(
                                    context,
                                    (serverResponse != null && !StringUtil.isNullOrEmpty(serverResponse.getDialogTitle())) ? serverResponse.getDialogTitle() : SingletonUtil.getInstance().getStringValue("dialog_profile_saved_title"),
                                    (serverResponse != null && !StringUtil.isNullOrEmpty(serverResponse.getDialogMessage())) ? serverResponse.getDialogMessage() : SingletonUtil.getInstance().getStringValue("dialog_profile_saved_message"),
                                    SingletonUtil.getInstance().getStringValue("button_okay"),
                                    new SingleButtonDialog.OnButtonClickListener() {
                                        @Override
                                        public void onButtonClicked() {
                                            FragmentUtil.removeFragment(context, EditProfileFragment.this, R.anim.left_to_right, R.anim.right_to_left);
                                        }
                                    }
                            );
                            singleButtonDialog.show();
                        }
                    });

                } else {
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        // An HTTP error status goes to the activity's response handler after the
                        // progress dialog closes.
                        @Override
                        public void run() {
                            ((BaseActivity) context).dismissProgressDialog();
                            ((BaseActivity) context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    // A network or IO failure is reported through the activity with the exception
                    // message.
                    @Override
                    public void run() {
                        ((BaseActivity) context).dismissProgressDialog();
                        ((BaseActivity) context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }
        });
    }
}
