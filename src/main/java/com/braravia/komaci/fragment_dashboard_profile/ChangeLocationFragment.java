/*
 * Lets the logged-in user pick a new state and city from two linked spinners and send them to the
 * profile-update API. The state list comes from SingletonUtil and the cached user from
 * CacheManagerUtil. Picking a state refills the city spinner from that state's cities, and each
 * selection re-checks whether the save button should be enabled. Saving builds a User holding only
 * the chosen state and city IDs and posts it through OkHttp. On success it copies those IDs onto
 * the cached user, shows a confirmation dialog and closes the fragment when the dialog is
 * dismissed.
 */
package com.braravia.komaci.fragment_dashboard_profile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.AddressCity;
import com.braravia.komaci.model.AddressState;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.APIsUtil;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.FragmentUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.StringUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ChangeLocationFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
    /**
     * Set only by newInstance, not by the arguments bundle, so a fragment created any other way
     * starts with this null and is sent to the splash screen.
     */
    private Context context;
    private View view;
    private User user;
    private LinearLayout toolbar;

    private Spinner stateSpinner;
    private Spinner citySpinner;
    private LinearLayout saveImageView;

    /**
     * Holds both spinners so FormUtil can decide in one call whether the form is complete and
     * saving is allowed.
     */
    private List<View> spinnerList;
    private List<AddressState> stateList;
    private List<AddressCity> cityList;

    /**
     * Kept as a field because onItemSelected empties and refills this same adapter whenever the
     * state changes, instead of creating a new one.
     */
    private ArrayAdapter<AddressCity> cityArrayAdapter;

    /**
     * An instance method that creates a new fragment and passes the caller's Context to it
     * directly, so the returned fragment, not this one, is the one to show.
     */
    public ChangeLocationFragment newInstance(Context context) {
        Bundle args = new Bundle();
        ChangeLocationFragment changeLocationFragment = new ChangeLocationFragment();
        changeLocationFragment.context = context;
        changeLocationFragment.setArguments(args);

        return changeLocationFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_location, container, false);

        // A null context means the fragment did not come from newInstance, so the user is routed
        // to the splash screen and none of the fields below are initialised.
        if (context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            user = CacheManagerUtil.getLoggedInUserData(context);
            // May be null, which initializeComponents handles by giving the state adapter an empty
            // list.
            stateList = SingletonUtil.getInstance().getStateList();

            // Initialize components
            initializeComponents();

            // Setup toolbar
            setupToolbar();

            // Prefill user info
            preFillUserProfileData();
        }

        return view;
    }

    private void initializeComponents() {
        LinearLayout content = view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(content);

        toolbar = view.findViewById(R.id.toolbar);
        saveImageView = view.findViewById(R.id.imageView_save);
        TextView saveTextView = view.findViewById(R.id.button_save);
        saveTextView.setText(SingletonUtil.getInstance().getStringValue("label_save"));

        stateSpinner = view.findViewById(R.id.spinner_state);
        citySpinner = view.findViewById(R.id.spinner_city);

        // Falls back to an empty list so the spinner can still be built when no states are loaded,
        // and every selection then resolves to position 0.
        ArrayAdapter<AddressState> stateArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, stateList != null ? stateList : new ArrayList<AddressState>());
        stateArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        stateSpinner.setAdapter(stateArrayAdapter);
        stateSpinner.setOnItemSelectedListener(this);

        cityList = new ArrayList<>();
        // Until a state is chosen, the city spinner shows a single hint entry with ID -1. That ID
        // sits below the greater-than-zero test onItemSelected uses for a saved city.
        cityList.add(0, new AddressCity(-1, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_city_hint")));

        cityArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, cityList);
        cityArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        citySpinner.setAdapter(cityArrayAdapter);
        citySpinner.setOnItemSelectedListener(this);

        spinnerList = new ArrayList<>();
        spinnerList.add(stateSpinner);
        spinnerList.add(citySpinner);

        TextView stateTextView = view.findViewById(R.id.textView_state);
        stateTextView.setText(SingletonUtil.getInstance().getStringValue("field_state"));

        TextView cityTextView = view.findViewById(R.id.textView_city);
        cityTextView.setText(SingletonUtil.getInstance().getStringValue("field_city"));
    }

    private void setupToolbar() {
        // Initialize toolbar and functionalities
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("profile_setting_change_location"), R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((BaseActivity) context).hideKeyboard();
                // Closes this screen without saving and plays the slide animations in the opposite
                // direction to how it opened.
                FragmentUtil.removeFragment(context, ChangeLocationFragment.this, R.anim.left_to_right, R.anim.right_to_left);
            }
        });
    }

    private void preFillUserProfileData() {
        // Selecting the saved state lets onItemSelected load that state's cities and restore the
        // saved city, and proceedToNext then sets the save button's starting state.
        stateSpinner.setSelection(getSelectedStatePosition(user.getState()));

        proceedToNext();
    }

    /**
     * Return the spinner position of the passed state ID
     */
    private int getSelectedStatePosition(int idToSearch) {
        // Linear search by ID. For example, with state IDs [0, 5, 7], an idToSearch of 7 returns
        // 2, while an unknown ID such as 9 falls through to position 0.
        if (stateList != null) {
            for (int i = 0; i < stateList.size(); i++) {
                if (stateList.get(i).getId() == idToSearch) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Return the spinner position of the passed city ID
     */
    private int getSelectedCityPosition(int idToSearch) {
        // Searches whatever list cityList currently points to, which onItemSelected has just
        // reassigned, so the position matches what the adapter now shows. An ID that is not found
        // gives 0, the first entry.
        if (cityList != null) {
            for (int i = 0; i < cityList.size(); i++) {
                if (cityList.get(i).getId() == idToSearch) {
                    return i;
                }
            }
        }

        return 0;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        // Only the state spinner needs extra handling here, because a city change just re-checks
        // the form below.
        switch (adapterView.getId()) {
            case R.id.spinner_state:
                // Every time state changes, select the first item of city spinner
                citySpinner.setSelection(0);

                // Position 0 is treated as no state chosen, so the city spinner goes back to the
                // single hint entry.
                if (pos > 0) {
                    // The field is pointed at the selected state's own city list before the
                    // adapter is refilled, so later lookups search the same entries the spinner
                    // displays.
                    cityList = stateList.get(pos).getAddressCityList();
                } else {
                    cityList = new ArrayList<>();
                    cityList.add(0, new AddressCity(-1, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_extra_info_city_hint")));
                }

                // Clearing, adding all and notifying makes the existing city spinner redraw with
                // the new entries without replacing its adapter.
                cityArrayAdapter.clear();
                cityArrayAdapter.addAll(cityList);
                cityArrayAdapter.notifyDataSetChanged();

                // Select the user's saved city, if any
                if (user.getCity() > 0) {
                    // Runs only when the cached user has a positive city ID, so a user with no
                    // saved city stays on the first entry. A saved city that is not in this
                    // state's list also lands on position 0.
                    citySpinner.setSelection(getSelectedCityPosition(user.getCity()));
                }
                break;
        }

        // Runs for both spinners, so changing the city alone also re-evaluates whether saving is
        // allowed.
        proceedToNext();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void proceedToNext() {
        // When both spinners count as selected, the save button is enabled with a fresh click
        // handler; otherwise it is disabled.
        if (FormUtil.checkAllSpinnersSelected(spinnerList)) {
            FormUtil.enableButton(saveImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    ((BaseActivity) context).hideKeyboard();

                    // Go to next
                    compileUpdatedUserProfileData();
                }
            });
        } else {
            FormUtil.disableButton(saveImageView);
        }
    }

    private void compileUpdatedUserProfileData() {
        // A new User rather than the cached one, so the request carries only the state and city.
        User user = new User();

        AddressState selectedState = (AddressState) stateSpinner.getSelectedItem();
        // The spinner's selected item is turned into a string ID, for example a state with ID 5
        // becomes "5". A null selection sends "0".
        user.setState(String.valueOf(selectedState != null ? selectedState.getId() : 0));

        AddressCity selectedCity = (AddressCity) citySpinner.getSelectedItem();
        user.setCity(String.valueOf(selectedCity != null ? selectedCity.getId() : 0));

        Log.i("### Updated: ", new Gson().toJson(user));

        updateUserProfileApiPostRequest(user);
    }

    public void updateUserProfileApiPostRequest(final User userData) {
        ((BaseActivity) context).showProgressDialog(context);

        // OkHttp runs both callbacks on a background thread, so every UI step below is posted back
        // with runOnUiThread.
        APIsUtil.getInstance().newCall(APIsUtil.postUpdateUserProfile(context, userData)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ((BaseActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity) context).dismissProgressDialog();
                        ((BaseActivity) context).handleFailedApiCall(context, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read and parsed here, off the UI thread. OkHttp lets a response body
                // be read only once.
                if (response.isSuccessful()) {
                    // Get response object
                    final User updatedUserResponse = new Gson().fromJson(response.body().string(), User.class);

                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Update user data
                            if (updatedUserResponse != null) {
                                CacheManagerUtil cacheManagerUtil = CacheManagerUtil.getInstance();
                                // The cached user field gets the submitted state and city IDs and
                                // is saved back, so later screens read the new location from the
                                // cache.
                                user.setState(String.valueOf(userData.getState()));
                                user.setCity(String.valueOf(userData.getCity()));
                                cacheManagerUtil.saveLoggedInUserData(context, user);
                            }

                            ((BaseActivity) context).dismissProgressDialog();

                            // Show dialog
                            SingleButtonDialog dialog = new SingleButtonDialog(
                                    context,
                                    updatedUserResponse != null && !StringUtil.isNullOrEmpty(updatedUserResponse.getDialogTitle()) ? updatedUserResponse.getDialogTitle() : SingletonUtil.getInstance().getStringValue("dialog_profile_saved_title"),
                                    updatedUserResponse != null && !StringUtil.isNullOrEmpty(updatedUserResponse.getDialogMessage()) ? updatedUserResponse.getDialogMessage() : SingletonUtil.getInstance().getStringValue("dialog_profile_saved_message"),
                                    SingletonUtil.getInstance().getStringValue("button_okay"),
                                    new SingleButtonDialog.OnButtonClickListener() {
                                        @Override
                                        public void onButtonClicked() {
                                            FragmentUtil.removeFragment(context, ChangeLocationFragment.this, R.anim.left_to_right, R.anim.right_to_left);
                                        }
                                    });
                            // Title and message come from the response when it provides non-empty
                            // ones, and otherwise fall back to the localized profile-saved
                            // strings. Pressing OK closes this fragment.
                            dialog.show();
                        }
                    });
                } else {
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        // A response outside the success range is handed, unread, to the
                        // activity's shared error handling after the progress dialog is closed.
                        @Override
                        public void run() {
                            ((BaseActivity) context).dismissProgressDialog();
                            ((BaseActivity) context).handleFailedApiCallResponse(context, response);
                        }
                    });
                }
            }
        });
    }
}
