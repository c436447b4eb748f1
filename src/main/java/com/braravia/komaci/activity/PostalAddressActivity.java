/*
 * Collects a recipient's postal address for a sponsorship received as JSON and submits it as a
 * sponsorship application. onCreate reads the extras, then builds the views, then the toolbar.
 * Every text change runs the shared afterTextChanged, which enables the done button and the
 * remarks keyboard action only while the seven required fields are filled. Submitting builds a
 * PostalAddress and posts it with an asynchronous OkHttp call, whose callbacks switch to the UI
 * thread. On success the activity sets RESULT_OK with the new sponsorship id and either goes back
 * or opens CaptionActivity.
 */
package com.braravia.komaci.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.PostalAddress;
import com.braravia.komaci.model.Sponsorship;
import com.braravia.komaci.model.SponsorshipApplication;
import com.braravia.komaci.model.Validation;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AndroidBug5497Workaround;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Registers itself as the TextWatcher on every field and as the editor-action listener for the
 * remarks field, so one set of callbacks drives the button state and keyboard submission.
 */
public class PostalAddressActivity extends BaseActivity implements TextWatcher, TextView.OnEditorActionListener {

    private LinearLayout toolbar;
    private EditText nameEditText;
    private EditText mobileNumberEditText;
    private EditText addressLine1EditText;
    private EditText addressLine2EditText;
    private EditText postcodeEditText;
    private EditText cityEditText;
    private EditText stateEditText;
    private EditText remarksEditText;
    /**
     * The view that FormUtil enables or disables and that receives the click listener that submits
     * the form.
     */
    private LinearLayout doneImageView;  // Wrapper
    private TextView doneTextView;      // Text

    /**
     * When true, a successful application goes straight back instead of possibly opening the
     * caption screen; stays false when the extra is absent.
     */
    private boolean isProposal = false;

    /**
     * Required fields checked before submission; remarks is left out, so it is the only optional
     * field.
     */
    private List<View> editTextList;

    /**
     * Deserialized from the "sponsorship" extra and stays null when that extra is absent.
     */
    private Sponsorship sponsorship;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postal_address);

        AndroidBug5497Workaround.assistActivity(this);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            if (bundle.containsKey("sponsorship")) {
                // The extra holds JSON text, so Gson rebuilds the Sponsorship object from it.
                this.sponsorship = new Gson().fromJson(bundle.getString("sponsorship"), Sponsorship.class);
            }

            if (bundle.containsKey("isProposal")) {
                this.isProposal = bundle.getBoolean("isProposal");
            }

        }

        // Must run before setupToolbar, which uses the toolbar field assigned here.
        initializeComponents();
        setupToolbar();
    }

    private void initializeComponents() {

        // Toolbar
        toolbar = (LinearLayout) findViewById(R.id.toolbar);

        // EditTexts
        nameEditText = (EditText) findViewById(R.id.editText_name);
        mobileNumberEditText = (EditText) findViewById(R.id.editText_mobile_number);
        addressLine1EditText = (EditText) findViewById(R.id.editText_address_line_1);
        addressLine2EditText = (EditText) findViewById(R.id.editText_address_line_2);
        postcodeEditText = (EditText) findViewById(R.id.editText_postcode);
        cityEditText = (EditText) findViewById(R.id.editText_city);
        stateEditText = (EditText) findViewById(R.id.editText_state);
        remarksEditText = (EditText) findViewById(R.id.editText_remarks);

        // Button
        doneImageView = (LinearLayout) findViewById(R.id.imageView_done);
        doneTextView = (TextView) findViewById(R.id.button_done);
        doneTextView.setText(SingletonUtil.getInstance().getStringValue("label_done"));

        // Set listeners
        nameEditText.addTextChangedListener(this);
        mobileNumberEditText.addTextChangedListener(this);
        addressLine1EditText.addTextChangedListener(this);
        addressLine2EditText.addTextChangedListener(this);
        postcodeEditText.addTextChangedListener(this);
        cityEditText.addTextChangedListener(this);
        stateEditText.addTextChangedListener(this);
        remarksEditText.addTextChangedListener(this);
        // Enables keyboard submission from remarks; afterTextChanged later removes or restores
        // this listener depending on whether the form is complete.
        remarksEditText.setOnEditorActionListener(this);

        // Built before the mobile prefix is written below, because that setText already fires the
        // shared watcher, which reads this list.
        editTextList = new ArrayList<View>();
        editTextList.add(nameEditText);
        editTextList.add(mobileNumberEditText);
        editTextList.add(addressLine1EditText);
        editTextList.add(addressLine2EditText);
        editTextList.add(postcodeEditText);
        editTextList.add(cityEditText);
        editTextList.add(stateEditText);

        // Prefix for mobile number
        final Validation mobileValidation = CacheManagerUtil.getCountrySelected(this).getPurposeValidation("mobile");

        // The length limit applies to the whole text, prefix included. For example, a maximum of
        // 12 with a three-character prefix leaves nine characters for the user.
        mobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mobileValidation.getLength().getMax())});
        // Fires the shared watcher, so the button state is set once at startup. The prefix watcher
        // is attached afterwards, so this call does not trigger it.
        mobileNumberEditText.setText(mobileValidation.getPrefix());
        mobileNumberEditText.setSelection(mobileNumberEditText.getText().length());

        mobileNumberEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Moves the cursor back to the end whenever the text is about to change, so edits
                // land after the prefix.
                Selection.setSelection(mobileNumberEditText.getText(), mobileNumberEditText.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that breaks the prefix resets the field to the bare prefix and drops
                // the typed digits. For example, with prefix "+60", deleting the '0' from "+6012"
                // gives "+612", which becomes "+60". The nested setText runs this watcher again,
                // but the text then starts with the prefix, so it stops there.
                if (!s.toString().startsWith(mobileValidation.getPrefix())) {
                    mobileNumberEditText.setText(mobileValidation.getPrefix());
                    Selection.setSelection(mobileNumberEditText.getText(), mobileNumberEditText.getText().length());
                }
            }
        });

        //region Labels
        ((TextView) findViewById(R.id.textView_field_name)).setText(SingletonUtil.getInstance().getStringValue("field_name"));
        ((TextView) findViewById(R.id.textView_field_mobile_number)).setText(SingletonUtil.getInstance().getStringValue("field_recipient_phone_number"));
        ((TextView) findViewById(R.id.textView_field_address_line_1)).setText(SingletonUtil.getInstance().getStringValue("field_address_line_1"));
        ((TextView) findViewById(R.id.textView_field_address_line_2)).setText(SingletonUtil.getInstance().getStringValue("field_address_line_2"));

        ((TextView) findViewById(R.id.textView_field_postcode)).setText(SingletonUtil.getInstance().getStringValue("field_post_code"));
        ((TextView) findViewById(R.id.textView_field_city)).setText(SingletonUtil.getInstance().getStringValue("field_city"));
        ((TextView) findViewById(R.id.textView_field_state)).setText(SingletonUtil.getInstance().getStringValue("field_state"));
        ((TextView) findViewById(R.id.textView_field_remark)).setText(SingletonUtil.getInstance().getStringValue("field_remarks"));
        //endregion

    }

    private void setupToolbar() {
        // The back icon sets RESULT_CANCELED before going back, so the caller sees a cancelled
        // result.
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("postal_address_title"), R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                onBackPressed();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Disable and Enable button
        if (FormUtil.checkAllFieldsFilled(editTextList)) {

            // Installs a new click listener on each qualifying text change; every listener leads
            // to proceedToDone.
            FormUtil.enableButton(doneImageView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proceedToDone();
                }
            });
            remarksEditText.setOnEditorActionListener(this);

        } else {
            FormUtil.disableButton(doneImageView);
            // Removing the listener keeps the keyboard's done or enter key on remarks from
            // submitting an incomplete form.
            remarksEditText.setOnEditorActionListener(null);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

        // Either a hardware enter key or the IME done action submits. Returning false leaves the
        // default editor handling in place.
        if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            proceedToDone();
        }
        return false;
    }

    private void proceedToDone() {

        // Hides the keyboard first so it does not cover the progress dialog shown during the
        // request.
        hideKeyboard();

        PostalAddress postalAddress = new PostalAddress();

        postalAddress.setReceiverName(nameEditText.getText().toString().trim());
        postalAddress.setReceipientPhoneNumber(mobileNumberEditText.getText().toString().trim());
        postalAddress.setAddressLine1(addressLine1EditText.getText().toString().trim());
        postalAddress.setAddressLine2(addressLine2EditText.getText().toString().trim());
        // The postcode is stored as an int, so leading zeros are lost; for example "01000" becomes
        // 1000. Text that is not a number makes Integer.parseInt throw NumberFormatException.
        postalAddress.setPostcode(Integer.parseInt(postcodeEditText.getText().toString().trim()));
        postalAddress.setCity(cityEditText.getText().toString().trim());
        postalAddress.setState(stateEditText.getText().toString().trim());
        postalAddress.setRemark(remarksEditText.getText().toString().trim());

        sponsorshipApplicationPostRequest(sponsorship, postalAddress);
    }

    private void sponsorshipApplicationPostRequest(final Sponsorship sponsorship, final PostalAddress postalAddress) {

        Log.i("### Postal Address ", new Gson().toJson(postalAddress));

        // Every path below dismisses this dialog on the UI thread: failure, an unsuccessful
        // status, and a successful response.
        showProgressDialog(this);

        // APIsUtil builds the request from the sponsorship and address. enqueue runs it off the
        // main thread, so the callbacks must use runOnUiThread to touch views.
        final Call call = APIsUtil.getInstance().newCall(APIsUtil.postSponsorshipApplication(this, sponsorship, postalAddress));

        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // Network-level failures, such as no connection, pass only the exception
                        // message to the base handler.
                        handleFailedApiCall(PostalAddressActivity.this, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                if (response.isSuccessful()) {

                    // The body is read on the callback thread before switching to the UI thread.
                    // If Gson yields null, for example for an empty body, the dialog is dismissed
                    // and nothing else happens.
                    final SponsorshipApplication sponsorshipApplication = new Gson().fromJson(response.body().string(), SponsorshipApplication.class);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dismissProgressDialog();

                            if (sponsorshipApplication != null) {

                                Log.i("### Applied ", new Gson().toJson(sponsorshipApplication));

                                Intent intent = new Intent();
                                // The caller receives the new application id under "sponsorshipId"
                                // along with RESULT_OK.
                                intent.putExtra("sponsorshipId", sponsorshipApplication.getId());
                                setResult(Activity.RESULT_OK, intent);

                                // Proposals skip the caption step entirely.
                                if (isProposal) {

                                    onBackPressed();

                                } else {

                                    // Check if the message needs to be sent
                                    if (sponsorship.hasMessageToUse()) {

                                        // The new id is copied into the sponsorship before it is
                                        // serialized, so CaptionActivity receives the application
                                        // it belongs to.
                                        sponsorship.setSponsorshipId(sponsorshipApplication.getId());

                                        Intent captionIntent = new Intent(PostalAddressActivity.this, CaptionActivity.class);
                                        captionIntent.putExtra("sponsorship", new Gson().toJson(sponsorship));

                                        // Passes the updated sponsorship to CaptionActivity as
                                        // JSON instead of returning to the caller.
                                        startAppActivityWithFinish(captionIntent);

                                    } else {
                                        onBackPressed();
                                    }

                                }
                            }
                        }
                    });

                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // Non-2xx responses go to the base handler with the full response, so
                            // it can inspect the status and body.
                            handleFailedApiCallResponse(PostalAddressActivity.this, response);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent = new Intent();
        // Runs after the superclass back handling and sets RESULT_CANCELED with an empty intent.
        setResult(Activity.RESULT_CANCELED, intent);
    }
}
