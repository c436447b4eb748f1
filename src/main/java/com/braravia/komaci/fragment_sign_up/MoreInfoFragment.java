/*
 * Builds the sign-up step that collects date of birth, country, an optional state and city,
 * gender, race, a description and an optional referral code, then writes them onto the registering
 * user held by SingletonUtil. The spinner data and the context come in through newInstance, and
 * onCreateView either builds the form from them or, if no context was injected, sends the user
 * back to the splash screen. Every watched text edit, spinner selection and picked date reruns
 * proceedToNext, which enables the next button only when FormUtil finds the required fields filled
 * and the registered spinners selected. On click, a non-empty referral code is first validated
 * with the server, and then compileUserProfileData copies the form into the user and asks
 * SignUpActivity for the next page.
 */
package com.braravia.komaci.fragment_sign_up;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.SignUpActivity;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.AddressCity;
import com.braravia.komaci.model.AddressState;
import com.braravia.komaci.model.Country;
import com.braravia.komaci.model.Race;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.DateTimeUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.google.gson.Gson;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The fragment is its own listener for text edits, keyboard actions, spinner selections and the
 * date dialog, so each callback below is shared by several widgets and must tell them apart where
 * it matters.
 */
public class MoreInfoFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemSelectedListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Set only by newInstance and never restored from the arguments Bundle, so it is null when
     * Android recreates the fragment through its no-argument constructor; onCreateView checks for
     * this.
     */
    private Context context;

    private View view;

    /**
     * The date of birth and description fields are required through editTextList, while the
     * referral code is optional and only watched for changes.
     */
    private EditText dobEditText, referralCodeEditText, descriptionEditText;
    private Spinner countrySpinner, stateSpinner, citySpinner, genderSpinner, raceSpinner;
    /**
     * The panel held in nextImageView acts as the next button that FormUtil enables and disables.
     */
    private LinearLayout nextImageView, referralCodePanel;

    /**
     * These are the collections proceedToNext passes to FormUtil, so a view missing from them is
     * never required.
     */
    private List<View> editTextList, spinnerList;

    private List<String> genderList;
    private List<Race> raceList;
    private List<Country> countryList;
    private List<AddressState> stateList;
    /**
     * Replaced whenever a state is picked; before that it holds only a placeholder city with id
     * -1.
     */
    private List<AddressCity> cityList;
    private ArrayAdapter<AddressCity> cityArrayAdapter;

    /**
     * All three at zero means no date has been picked yet; month is zero-based, as with
     * Calendar.MONTH.
     */
    private int year = 0, month = 0, day = 0;

    /**
     * Builds and returns a new fragment rather than configuring the one it is called on, and
     * leaves the Bundle empty, so the injected lists and context live only in fields.
     */
    public MoreInfoFragment newInstance(Context context, List<String> genderList,
                                        List<Race> raceList, List<Country> countryList, List<AddressState> stateList) {
        Bundle args = new Bundle();

        MoreInfoFragment fragment = new MoreInfoFragment();
        fragment.context = context;
        fragment.genderList = genderList;
        fragment.raceList = raceList;
        fragment.countryList = countryList;
        fragment.stateList = stateList;

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_up_more_info, container, false);

        // Without the injected context the lists are also absent, so initialization is skipped and
        // the activity restarts the flow at the splash screen instead.
        if (this.context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            initializeComponents();
        }

        return view;
    }

    /**
     * Needs view to be inflated first, and must assign the state and city spinners before
     * spinnerList is built near the end, or they would never be required.
     */
    private void initializeComponents() {
        // initialize UI
        LinearLayout parentPanel = view.findViewById(R.id.panel_parent);
        ((BaseActivity) this.context).setupUI(parentPanel);

        this.dobEditText = view.findViewById(R.id.editText_dob);

        this.referralCodeEditText = view.findViewById(R.id.editText_referral_code);
        this.descriptionEditText = view.findViewById(R.id.editText_description);
        this.nextImageView = view.findViewById(R.id.imageView_next);
        this.referralCodePanel = view.findViewById(R.id.panel_referral_code);

        ((TextView) view.findViewById(R.id.button_next)).setText(SingletonUtil.getInstance().getStringValue("label_next"));

        this.dobEditText.setHint(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_dob_hint"));
        ((TextView) view.findViewById(R.id.textView_title)).setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info"));
        ((TextView) view.findViewById(R.id.textView_dob)).setText(SingletonUtil.getInstance().getStringValue("field_dob"));
        ((TextView) view.findViewById(R.id.textView_country)).setText(SingletonUtil.getInstance().getStringValue("field_country"));
        ((TextView) view.findViewById(R.id.textView_state)).setText(SingletonUtil.getInstance().getStringValue("field_state"));
        ((TextView) view.findViewById(R.id.textView_city)).setText(SingletonUtil.getInstance().getStringValue("field_city"));
        ((TextView) view.findViewById(R.id.textView_gender)).setText(SingletonUtil.getInstance().getStringValue("field_gender"));
        ((TextView) view.findViewById(R.id.textView_race)).setText(SingletonUtil.getInstance().getStringValue("field_race"));
        ((TextView) view.findViewById(R.id.textView_description)).setText(SingletonUtil.getInstance().getStringValue("field_description"));
        this.descriptionEditText.setHint(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_description_hint"));
        ((TextView) view.findViewById(R.id.textView_referal_code)).setText(SingletonUtil.getInstance().getStringValue("field_referral_code"));

        this.dobEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDatePickerDialog();
            }
        });

        // initialize country spinner
        this.countrySpinner = view.findViewById(R.id.spinner_country);
        // A null country list becomes an empty adapter so the spinner can still be set up and the
        // required check simply stays unmet.
        ArrayAdapter<Country> countryArrayAdapter = new ArrayAdapter<>(this.context, R.layout.spinner_item,
                this.countryList == null ? new ArrayList<Country>() : this.countryList);
        countryArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.countrySpinner.setAdapter(countryArrayAdapter);
        this.countrySpinner.setOnItemSelectedListener(this);

        if (countryList != null) {
            // Preselects the second entry only when the list has exactly two entries (size 2, so 2
            // - 1 == 1); any other size leaves the spinner's default selection.
            if ((countryList.size() - 1) == 1) {
                this.countrySpinner.setSelection(1);
            }
        }

        // check if any state
        if (this.stateList != null && this.stateList.size() > 0) {
            this.stateSpinner = view.findViewById(R.id.spinner_state);
            this.citySpinner = view.findViewById(R.id.spinner_city);

            // initialize state spinner
            ArrayAdapter<AddressState> stateArrayAdapter = new ArrayAdapter<>(this.context, R.layout.spinner_item, this.stateList);
            stateArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            this.stateSpinner.setAdapter(stateArrayAdapter);
            this.stateSpinner.setOnItemSelectedListener(this);

            // initialize city spinner
            cityList = new ArrayList<>();
            // Index 0 is a hint entry with id -1, so the city spinner shows a prompt until a state
            // is chosen.
            cityList.add(0, new AddressCity(-1, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_city_hint")));
            // Kept in a field because onItemSelected refills this same adapter whenever the state
            // changes.
            cityArrayAdapter = new ArrayAdapter<>(this.context, R.layout.spinner_item, cityList);
            cityArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            this.citySpinner.setAdapter(cityArrayAdapter);
            this.citySpinner.setOnItemSelectedListener(this);
        } else {
            // hide both spinners label and its parent panel
            view.findViewById(R.id.textView_state).setVisibility(View.GONE);
            // With no states, the state and city labels and panels are hidden so the form shows
            // only the fields that can be filled.
            view.findViewById(R.id.textView_city).setVisibility(View.GONE);
            view.findViewById(R.id.panel_field_state).setVisibility(View.GONE);
            view.findViewById(R.id.panel_field_city).setVisibility(View.GONE);
        }

        // initialize gender spinner
        this.genderSpinner = view.findViewById(R.id.spinner_gender);
        ArrayAdapter<String> genderArrayAdapter = new ArrayAdapter<>(this.context, R.layout.spinner_item,
                this.genderList == null ? new ArrayList<String>() : this.genderList);
        genderArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.genderSpinner.setAdapter(genderArrayAdapter);
        this.genderSpinner.setOnItemSelectedListener(this);

        // initialize race spinner
        this.raceSpinner = view.findViewById(R.id.spinner_race);
        ArrayAdapter<Race> raceArrayAdapter = new ArrayAdapter<>(this.context, R.layout.spinner_item,
                this.raceList == null ? new ArrayList<Race>() : this.raceList);
        raceArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.raceSpinner.setAdapter(raceArrayAdapter);
        this.raceSpinner.setOnItemSelectedListener(this);

        // initialize components listeners
        this.referralCodeEditText.addTextChangedListener(this);
        // Both watched fields rerun proceedToNext on every edit; the referral code is watched too,
        // though it never affects whether the form is complete.
        this.descriptionEditText.addTextChangedListener(this);

        // initialize EditText list
        editTextList = new ArrayList<>();
        // Only these two text fields are required; the referral code is left out so it stays
        // optional.
        editTextList.add(this.dobEditText);
        editTextList.add(this.descriptionEditText);

        // initialize Spinner list
        spinnerList = new ArrayList<>();
        spinnerList.add(this.countrySpinner);
        // State and city become required spinners only when they were created.
        if (this.stateSpinner != null) spinnerList.add(this.stateSpinner);
        if (this.citySpinner != null) spinnerList.add(this.citySpinner);
        spinnerList.add(this.genderSpinner);
        spinnerList.add(this.raceSpinner);

        // Needs the registering user to exist already, which ProfileNameFragment.proceedToNext
        // ensures before advancing; the referral panel is shown only when isFirstTimeUser is
        // false.
        if (!SingletonUtil.getInstance().getNewRegisteringUser().isFirstTimeUser()) {
            // not a first time user
            this.referralCodePanel.setVisibility(View.VISIBLE);
        } else {
            // first time user
            this.referralCodePanel.setVisibility(View.GONE);
        }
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
        // Enter or the IME done action calls proceedToNext, which re-checks the form and rebinds
        // the button rather than submitting.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            proceedToNext();
        }
        // Returning false leaves the action unconsumed, so the system still applies its default
        // handling.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the state spinner needs extra work; every other spinner just falls through to the
        // completeness check.
        switch (parent.getId()) {
            case R.id.spinner_state:
                // Resets the city to index 0 so a city chosen for the previous state is not
                // carried over.
                this.citySpinner.setSelection(0);
                // Position 0 counts as no state: picking position 2 loads stateList.get(2)'s
                // cities, while picking 0 restores the single placeholder entry.
                if (position > 0) {
                    cityList = this.stateList.get(position).getAddressCityList();
                } else {
                    cityList = new ArrayList<>();
                    cityList.add(0, new AddressCity(-1, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_city_hint")));
                }

                // Clears, refills and notifies the existing adapter in place, so the city spinner
                // keeps the same adapter object.
                cityArrayAdapter.clear();
                cityArrayAdapter.addAll(cityList);
                cityArrayAdapter.notifyDataSetChanged();
                break;
        }

        proceedToNext();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * When the form is complete, binds a fresh click handler to the next button and attaches the
     * keyboard action to the description field; otherwise disables the button and detaches that
     * action.
     */
    private void proceedToNext() {
        if (FormUtil.checkAllFieldsFilled(editTextList) && FormUtil.checkAllSpinnersSelected(spinnerList)) {
            FormUtil.enableButton(this.nextImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    ((BaseActivity) MoreInfoFragment.this.context).eventTracking(
                            getString(R.string.ga_category_account_creation),
                            getString(R.string.ga_event_action_enter_additional_info)
                    );

                    ((BaseActivity) MoreInfoFragment.this.context).hideKeyboard();

                    // check if referral code has been entered
                    if (MoreInfoFragment.this.referralCodeEditText.getText().toString().trim().length() > 0) {
                        // A non-empty referral code is sent alone in a new User for server
                        // validation before anything is compiled; an empty code skips the request.
                        User user = new User();
                        user.setReferralCode(MoreInfoFragment.this.referralCodeEditText.getText().toString().trim());

                        registerValidationApiPostRequest(user);
                    } else {
                        compileUserProfileData();
                    }
                }
            });

            // The description field's keyboard action is attached only while the form is complete
            // and removed again in the else branch.
            this.descriptionEditText.setOnEditorActionListener(this);
        } else {
            FormUtil.disableButton(this.nextImageView);
            this.descriptionEditText.setOnEditorActionListener(null);
        }
    }

    private void promptDatePickerDialog() {
        // Today's date serves both as the first default and as the maximum, so a birth date in the
        // future cannot be picked.
        final Calendar calendar = Calendar.getInstance();

        // check if date is not set
        if (this.year == 0 && this.month == 0 && this.day == 0) {
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        new SpinnerDatePickerDialogBuilder()
                .context(this.context)
                .callback(this)
                .spinnerTheme(R.style.DatePickerSpinner)
                .defaultDate(this.year, this.month, this.day)
                .maxDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                .build()
                .show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;

        // Day 5, month 0 and year 1990 display as day, month abbreviation from DateTimeUtil, then
        // year; Locale.ENGLISH keeps the digits ASCII, and compileUserProfileData parses this same
        // text, so both must agree.
        this.dobEditText.setText(String.format(Locale.ENGLISH, "%d %s %d", dayOfMonth, DateTimeUtil.getMonthNameAbbreviation(monthOfYear), year));

        // No TextWatcher is attached to the date field, so setting its text does not trigger a
        // check and it must be done here.
        this.proceedToNext();
    }

    /**
     * Shows a progress dialog and queues the request with OkHttp; its callbacks arrive off the UI
     * thread, so each branch posts back through runOnUiThread and dismisses the dialog before
     * doing anything else.
     */
    public void registerValidationApiPostRequest(final User requestBody) {
        // Logs the request body as JSON.
        Log.i("### User: ", new Gson().toJson(requestBody));

        ((BaseActivity) this.context).showProgressDialog(this.context);

        APIsUtil.getInstance().newCall(APIsUtil.postUserRegisterValidation(this.context, requestBody)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ((BaseActivity) MoreInfoFragment.this.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity) MoreInfoFragment.this.context).dismissProgressDialog();
                        ((BaseActivity) MoreInfoFragment.this.context).handleFailedApiCall(MoreInfoFragment.this.context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Only the status code matters on success, so the response is closed here; the
                    // failure branch hands the response to handleFailedApiCallResponse without
                    // closing it.
                    response.close();
                    ((BaseActivity) MoreInfoFragment.this.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity) MoreInfoFragment.this.context).dismissProgressDialog();

                            // Only a successful validation continues to compile the profile and
                            // advance.
                            compileUserProfileData();
                        }
                    });
                } else {
                    ((BaseActivity) MoreInfoFragment.this.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity) MoreInfoFragment.this.context).dismissProgressDialog();

                            ((BaseActivity) MoreInfoFragment.this.context).handleFailedApiCallResponse(MoreInfoFragment.this.context, response);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the shared registering user from the form; an absent selection becomes id 0, and the
     * date is converted from the displayed text through DateTimeUtil.
     */
    private void compileUserProfileData() {
        User user = SingletonUtil.getInstance().getNewRegisteringUser();
        user.setDateOfBirth(DateTimeUtil.getSubmissionDateFormat(this.context, this.dobEditText.getText().toString().trim()));
        // Gender is stored as the displayed text, while country, state, city and race are stored
        // by id.
        user.setGender(this.genderSpinner.getSelectedItem().toString());

        Country selectedCountry = (Country) this.countrySpinner.getSelectedItem();
        // The country id is stored as a string, so a null selection becomes "0".
        user.setCountry(String.valueOf(selectedCountry != null ? selectedCountry.getId() : 0));

        // With no state list the user's state and city are left unchanged.
        if (this.stateSpinner != null && this.citySpinner != null) {
            AddressState selectedState = (AddressState) this.stateSpinner.getSelectedItem();
            user.setState(String.valueOf(selectedState != null ? selectedState.getId() : 0));

            AddressCity selectedCity = (AddressCity) this.citySpinner.getSelectedItem();
            user.setCity(String.valueOf(selectedCity != null ? selectedCity.getId() : 0));
        }

        Race selectedRace = (Race) this.raceSpinner.getSelectedItem();
        // Race is stored as its numeric id rather than as a string, with 0 standing for no
        // selection.
        user.setRace(selectedRace != null ? selectedRace.getId() : 0);

        user.setReferralCode(this.referralCodeEditText.getText().toString().trim());
        user.setProfileDescription(this.descriptionEditText.getText().toString().trim());

        // Stores the user back on the singleton before SignUpActivity moves on to the next page.
        SingletonUtil.getInstance().setNewRegisteringUser(user);

        ((SignUpActivity) this.context).showNextPage(this.context);
    }
}
