/*
 * Screen for paying out a user's earned kash to a bank account. On create it reads the cached
 * logged-in user to show the earnings and payout amount and the threshold warning. It then fills
 * the bank spinner from the singleton's bank list, or fetches that list from the API when none is
 * held. Once the spinner has an adapter, any earlier payout record pre-fills and locks the form.
 * Each text change, spinner selection or Enter/Done re-runs proceedToKashOut, which arms the
 * submit button; submitting posts the details, saves the returned balance to the cached user and
 * closes with RESULT_OK.
 */
package com.braravia.komaci.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Bank;
import com.braravia.komaci.model.KashOut;
import com.braravia.komaci.model.KashOutHistory;
import com.braravia.komaci.model.User;
import com.braravia.komaci.model.Validation;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.AndroidBug5497Workaround;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class KashOutActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, TextWatcher, TextView.OnEditorActionListener {
    private LinearLayout toolbar, kashOutImageView;
    private EditText nameEditText, icNumberEditText, bankAccountNumberEditText;
    private Spinner bankSpinner;
    private List<Bank> bankList;
    /**
     * Views grouped so FormUtil can check all text fields and all spinners in one call each.
     */
    private List<View> editTextList, spinnerList;
    /**
     * Payout amount in local currency, set from the cached user in setupKashEarned and compared
     * with the threshold on every form check; stays 0 until then.
     */
    private int kashOutAmount = 0;
    private TextView kashEarnedTextView, kashOutAmountTextView, insufficientAmountTextView;
    private View extraSpaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kash_out);
        AndroidBug5497Workaround.assistActivity(this); // fix fullscreen layout bug
        initializeComponents();
        setupToolbar();
        // Runs before the spinner is filled, because filling it can pre-fill the form and call
        // proceedToKashOut, which reads kashOutAmount.
        setupKashEarned();

        // The bank list is kept in the singleton after the first fetch, so the network request
        // happens only while none is held.
        bankList = SingletonUtil.getInstance().getBankList();
        if (bankList != null) {
            populateBankSpinnerList(bankList);
        } else {
            bankListGetRequest();
        }
    }

    private void initializeComponents() {
        toolbar = (LinearLayout) findViewById(R.id.toolbar);

        setupUI((LinearLayout) findViewById(R.id.panel_parent));

        bankSpinner = (Spinner) findViewById(R.id.spinner_bank);
        kashEarnedTextView = (TextView) findViewById(R.id.textView_kash_earned);
        kashOutAmountTextView = (TextView) findViewById(R.id.textView_kash_out_amount);
        insufficientAmountTextView = (TextView) findViewById(R.id.textView_insufficient_amount);
        extraSpaceView = findViewById(R.id.view_extra_space);
        nameEditText = (EditText) findViewById(R.id.editText_name_as_ic);
        icNumberEditText = (EditText) findViewById(R.id.editText_ic_number);
        bankAccountNumberEditText = (EditText) findViewById(R.id.editText_bank_account_number);

        // The account number length limit comes from the selected country's "bank" validation
        // rule; with a max of 12, a 13th character is rejected as it is typed.
        Validation bankValidation = CacheManagerUtil.getCountrySelected(this).getPurposeValidation("bank");
        bankAccountNumberEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(bankValidation.getLength().getMax())
        });

        // All three fields share this activity as watcher, so any edit re-checks whether the
        // button can be enabled.
        nameEditText.addTextChangedListener(this);
        icNumberEditText.addTextChangedListener(this);
        bankAccountNumberEditText.addTextChangedListener(this);

        editTextList = new ArrayList<>();
        editTextList.add(nameEditText);
        editTextList.add(icNumberEditText);
        editTextList.add(bankAccountNumberEditText);

        spinnerList = new ArrayList<>();
        spinnerList.add(bankSpinner);

        kashOutImageView = (LinearLayout) findViewById(R.id.imageView_kash_out);

        ((TextView) findViewById(R.id.button_kash_out)).setText(SingletonUtil.getInstance().getStringValue("label_kashout"));
        ((TextView) findViewById(R.id.textView_kash_earned_label)).setText(SingletonUtil.getInstance().getStringValue("profile_setting_kash_earned"));
        ((TextView) findViewById(R.id.textView_kash_out_amount_label)).setText(SingletonUtil.getInstance().getStringValue("kash_out_amount"));
        ((TextView) findViewById(R.id.textView_name_as_ic_label)).setText(SingletonUtil.getInstance().getStringValue("field_name_as_ic"));
        ((TextView) findViewById(R.id.textView_ic_number_label)).setText(SingletonUtil.getInstance().getStringValue("field_ic_number"));
        ((TextView) findViewById(R.id.textView_kash_out_bank_name_label)).setText(SingletonUtil.getInstance().getStringValue("field_bank"));
        ((TextView) findViewById(R.id.textView_kash_out_bank_account_label)).setText(SingletonUtil.getInstance().getStringValue("field_bank_account_number"));
    }

    private void setupToolbar() {
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("kash_out_title"),
                R.mipmap.icon_backbutton, new SingleClickListener() {
                    @Override
                    protected void onSingleClick(View view) {
                        onBackPressed();
                    }
                }
        );
    }

    private void setupKashEarned() {
        User user = CacheManagerUtil.getLoggedInUserData(this);
        // kashOutAmount is what can be paid out, while kEarnings is shown separately as the K$
        // balance.
        kashOutAmount = user.getCashOutAmount();

        kashEarnedTextView.setText(String.format(Locale.ENGLISH, "K$ %d", user.getkEarnings()));
        // Locale.ENGLISH keeps the digits ASCII; with currency "usd" and an amount of 50 the label
        // reads "USD 50".
        kashOutAmountTextView.setText(String.format(Locale.ENGLISH, "%s %d", CacheManagerUtil.getCountrySelected(this).getKashout().getCurrency().toUpperCase(), kashOutAmount));

        int cashOutThreshold = SingletonUtil.getInstance().getVariable().getCashOutThreshold();
        // Strict less-than: with a threshold of 100, an amount of 80 shows the warning with "100"
        // filled in and hides the spacer, while exactly 100 passes.
        if (kashOutAmount < cashOutThreshold) {
            insufficientAmountTextView.setText(SingletonUtil.getInstance().replaceStringValue(SingletonUtil.getInstance().getStringValue("profile_settings_kash_out_insufficient_amount"), Integer.toString(cashOutThreshold)));
            insufficientAmountTextView.setVisibility(View.VISIBLE);
            extraSpaceView.setVisibility(View.GONE);
        } else {
            insufficientAmountTextView.setVisibility(View.GONE);
            extraSpaceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the last payout record into the form and disables every input, so only the same
     * details can be resent. The text changes also fire afterTextChanged; the final call checks
     * again once all fields are set and locked.
     */
    private void preFillKashOutDetails(KashOutHistory kashOutHistory) {
        nameEditText.setText(kashOutHistory.getFullName());
        bankSpinner.setSelection(getSelectedBankPosition(kashOutHistory.getBankId()));
        // The stored account number is converted back to text for display.
        bankAccountNumberEditText.setText(String.valueOf(kashOutHistory.getBankAccountNumber()));
        icNumberEditText.setText(String.valueOf(kashOutHistory.getIcNumber()));

        // Disable all editable views
        nameEditText.setEnabled(false);
        bankSpinner.setEnabled(false);
        bankAccountNumberEditText.setEnabled(false);
        icNumberEditText.setEnabled(false);

        proceedToKashOut();
    }

    /**
     * Case-insensitive linear search by bank id; with no match or no list it returns 0, which is
     * the hint entry when the list was built by bankListGetRequest.
     */
    private int getSelectedBankPosition(String bankId) {
        if (bankList != null) {
            for (int i = 0; i < bankList.size(); i++) {
                if (bankList.get(i).getBankId().equalsIgnoreCase(bankId)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * OkHttp runs these callbacks on a worker thread, so every view or dialog change is posted
     * with runOnUiThread. The "banks" object maps each bank id key to its display name.
     */
    private void bankListGetRequest() {
        APIsUtil.getInstance().newCall(APIsUtil.getBankList(this)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleFailedApiCall(KashOutActivity.this, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONObject banks = json.getJSONObject("banks");

                        Iterator keys = banks.keys();
                        while (keys.hasNext()) {
                            String currentKey = (String) keys.next();
                            try {
                                // The list is created on the first key, with a "-1" hint entry at
                                // index 0; if "banks" has no keys or cannot be read, bankList
                                // stays null and the error dialog below is shown.
                                if (bankList == null) {
                                    bankList = new ArrayList<>();
                                    bankList.add(0, new Bank("-1", SingletonUtil.getInstance().getStringValue("kash_out_bank_hint")));
                                }
                                bankList.add(new Bank(currentKey, banks.get(currentKey).toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (JSONException e) {
                        // A body that is not valid JSON or lacks "banks" lands here, leaving
                        // whatever entries were already added.
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bankList != null) {
                                // Storing the list in the singleton lets later visits skip the
                                // request.
                                SingletonUtil.getInstance().setBankList(bankList);
                                populateBankSpinnerList(bankList);
                            } else {
                                // With no banks the form cannot be used, so the only button leaves
                                // the screen.
                                new SingleButtonDialog(KashOutActivity.this,
                                        SingletonUtil.getInstance().getStringValue("something_went_wrong"),
                                        SingletonUtil.getInstance().getStringValue("model_structure_changed_api_problem"),
                                        SingletonUtil.getInstance().getStringValue("button_okay"), new SingleButtonDialog.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClicked() {
                                        onBackPressed();
                                    }
                                }).show();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleFailedApiCallResponse(KashOutActivity.this, response);
                        }
                    });
                }
            }
        });
    }

    private void populateBankSpinnerList(List<Bank> bankList) {
        // A null list gives an empty adapter, so the spinner is still usable.
        ArrayAdapter<Bank> bankAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, bankList == null ? new ArrayList<Bank>() : bankList);
        bankAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        bankSpinner.setAdapter(bankAdapter);
        // The listener is set after the adapter, so selection changes from here on re-check the
        // form.
        bankSpinner.setOnItemSelectedListener(this);

        // Check for previous kash out details
        checkKashOutHistory();
    }

    private void checkKashOutHistory() {
        // The previous payout details are read from the cached user object.
        KashOutHistory kashOutHistory = CacheManagerUtil.getLoggedInUserData(this).getKashout();
        if (kashOutHistory != null) {
            // If there's previous kash out history, then pre-fill the user's details
            preFillKashOutDetails(kashOutHistory);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        proceedToKashOut();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Reacts to a hardware Enter key event or the keyboard's Done action; returning false lets
        // the default editor handling still run.
        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            proceedToKashOut();
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        proceedToKashOut();
    }

    private void proceedToKashOut() {
        // All three text fields must be filled, the bank spinner must pass FormUtil's selection
        // check, and the payout amount must reach the threshold.
        if (FormUtil.checkAllFieldsFilled(editTextList)
                && FormUtil.checkAllSpinnersSelected(spinnerList)
                && (kashOutAmount >= SingletonUtil.getInstance().getVariable().getCashOutThreshold())) {
            // The click listener is set again on each check that passes; when clicked it reads the
            // current field values, trimmed, at that moment.
            FormUtil.enableButton(kashOutImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View view) {
                    hideKeyboard();

                    KashOutHistory kashOut = new KashOutHistory();
                    kashOut.setFullName(nameEditText.getText().toString().trim());
                    kashOut.setIcNumber(icNumberEditText.getText().toString().trim());
                    kashOut.setBankId(((Bank) bankSpinner.getSelectedItem()).getBankId());
                    // The account number is sent as a long, parsed from the trimmed text.
                    kashOut.setBankAccountNumber(Long.parseLong(bankAccountNumberEditText.getText().toString().trim()));

                    kashOutApiPostRequest(kashOut);
                }
            });

            // The editor listener on the account field is attached only while the form passes and
            // is removed otherwise.
            bankAccountNumberEditText.setOnEditorActionListener(this);
        } else {
            FormUtil.disableButton(kashOutImageView);
            bankAccountNumberEditText.setOnEditorActionListener(null);
        }
    }

    private void kashOutApiPostRequest(KashOutHistory kashOut) {
        // The progress dialog is dismissed on the UI thread in each of the three callback paths
        // below.
        showProgressDialog(this);

        APIsUtil.getInstance().newCall(APIsUtil.postKashOut(this, kashOut)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        handleFailedApiCall(KashOutActivity.this, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Get k balance from response and update local user data from cache
                    Gson gson = new Gson();
                    // The body is read and parsed on the worker thread; only the balance, title
                    // and message are used afterwards.
                    final KashOut kashOut = gson.fromJson(response.body().string(), KashOut.class);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();

                            User user = CacheManagerUtil.getLoggedInUserData(KashOutActivity.this);
                            // The cached earnings are replaced with the server's new balance;
                            // kashOutAmount on this screen is not changed.
                            user.setkEarnings(kashOut.getkBalance());
                            CacheManagerUtil.saveLoggedInUserData(KashOutActivity.this, user);

                            // The server's title and message are used when present; if either is
                            // null or empty, the localized "success" text takes its place.
                            SingleButtonDialog kashOutApiResponseDialog = new SingleButtonDialog(KashOutActivity.this,
                                    !StringUtil.isNullOrEmpty(kashOut.getTitle()) ? kashOut.getTitle() : SingletonUtil.getInstance().getStringValue("success"),
                                    !StringUtil.isNullOrEmpty(kashOut.getMessage()) ? kashOut.getMessage() : SingletonUtil.getInstance().getStringValue("success"),
                                    SingletonUtil.getInstance().getStringValue("button_okay"), new SingleButtonDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClicked() {
                                    Intent resultIntent = new Intent();
                                    // RESULT_OK tells the launching screen that the payout went
                                    // through before this one closes.
                                    setResult(RESULT_OK, resultIntent);
                                    onBackPressed();
                                }
                            });
                            kashOutApiResponseDialog.show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            handleFailedApiCallResponse(KashOutActivity.this, response);
                        }
                    });
                }
            }
        });
    }
}
