/*
 * Lets the user pick between one and three interests from a list passed in as JSON under the
 * "interests" extra, and returns the choice to the caller. Each tap on a row updates the
 * interest's selected flag, its row colour, the running count totalSelection and
 * selectedInterestList. After each tap checkToEnableButton re-enables or disables the confirm
 * button. Confirming stores the adapter's whole list in SingletonUtil and attaches
 * selectedInterestList to the user being registered. It then finishes with RESULT_OK and the
 * selected names joined by commas.
 */
package com.braravia.komaci.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.braravia.komaci.R;
import com.braravia.komaci.adapter.InterestsListViewAdapter;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Interest;
import com.braravia.komaci.model.User;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;
import com.braravia.komaci.util.ToastUtil;
import com.braravia.komaci.util.ToolbarUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignUpSelectInterestsActivity extends BaseActivity {

    /**
     * Upper bound on selections; a tap that would pass it only shows a toast.
     */
    public static final int MAX_SELECTION_NUMBER = 3;
    /**
     * Lower bound for enabling the confirm button, so confirming with nothing selected is not
     * possible.
     */
    private static final int MIN_SELECTION_NUMBER = 1;

    private LinearLayout toolbar;
    private ListView interestsListView;
    private LinearLayout confirmSelectionImageView;
    private TextView confirmSelectionTextView;

    private InterestsListViewAdapter interestsListViewAdapter;

    /**
     * Every interest from the launching intent, in display order; the adapter receives it.
     */
    private List<Interest> interestList;
    /**
     * Created lazily on the first tap or preselected interest, so it stays null until one of those
     * happens.
     */
    private List<Interest> selectedInterestList;

    /**
     * Kept separately from selectedInterestList and drives the enable check; it is incremented
     * even when the list already holds the interest.
     */
    private int totalSelection = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_select_interests);

        // Without extras or the "interests" key, interestList stays null and is still handed to
        // setupListView.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("interests")) {
            Gson gson = new Gson();
            Interest[] interestListArr = gson.fromJson(extras.getString("interests"), Interest[].class);
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that can be
            // changed later.
            interestList = new ArrayList<>(Arrays.asList(interestListArr));
        }

        // Views must be looked up first, because every following setup step uses them.
        initializeComponents();
        setupToolbar();
        // The header is added before the adapter is set in setupListView, an order older ListView
        // versions require.
        setupListViewHeaderFooterView();
        setupListView(interestList);

        // Restores the count from the interest list saved in SingletonUtil by an earlier confirm,
        // so returning here keeps the button enabled.
        checkIsInterestsSelected();
    }

    private void initializeComponents() {
        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        interestsListView = (ListView) findViewById(R.id.listView_interests);
        confirmSelectionImageView = (LinearLayout) findViewById(R.id.imageView_confirm_selection);

        confirmSelectionTextView = (TextView) findViewById(R.id.button_confirmselection);
        confirmSelectionTextView.setText(SingletonUtil.getInstance().getStringValue("label_confirm_selection"));
    }

    private void setupToolbar() {
        ToolbarUtil.setupToolbar(toolbar, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_select_interests_title"), R.mipmap.icon_backbutton, new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                Intent intent = new Intent();
                // Going back through the toolbar reports RESULT_CANCELED with an empty intent, so
                // the caller gets no interests.
                setResult(RESULT_CANCELED, intent);
                onBackPressed();
            }
        });
    }

    private void setupListViewHeaderFooterView() {
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.header_list_view_interests, interestsListView, false);
        TextView headerTextView = (TextView) header.findViewById(R.id.onboarding_account_creation_select_interests_desc);
        headerTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_select_interests_desc"));

        // Passing false makes the description header unselectable, so taps on it never reach the
        // item listener.
        interestsListView.addHeaderView(header, null, false);
    }

    private void setupListView(List<Interest> interestList) {
        interestsListViewAdapter = new InterestsListViewAdapter(this);
        interestsListView.setAdapter(interestsListViewAdapter);
        interestsListViewAdapter.addInterestList(interestList);
        interestsListViewAdapter.notifyDataSetChanged();
        interestsListViewAdapter.setOnItemClickListener(new InterestsListViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Interest interest) {
                if (selectedInterestList == null) {
                    selectedInterestList = new ArrayList<>();
                }
                // Deselect path: clears the flag, paints the row white, lowers the count and
                // removes the entry whose id matches.
                if (interest.isSelected()) {
                    interest.setSelected(false);
                    view.setBackgroundColor(ContextCompat.getColor(SignUpSelectInterestsActivity.this, R.color.color_white));
                    totalSelection--;

                    for (Interest i : selectedInterestList) {
                        if (i.getId() == interest.getId()) {
                            selectedInterestList.remove(i);
                            // Stopping right after remove matters, because continuing a for-each
                            // over a list changed inside the loop throws
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                    checkToEnableButton();
                } else {
                    // Example: with three interests already selected, a fourth tap shows the
                    // header description as a toast and changes no state.
                    if (totalSelection < MAX_SELECTION_NUMBER) {
                        interest.setSelected(true);
                        view.setBackgroundColor(ContextCompat.getColor(SignUpSelectInterestsActivity.this, R.color.colorPrimary));
                        totalSelection++;
                        if (!selectedInterestList.contains(interest)) {
                            selectedInterestList.add(interest);
                        }
                    } else {
                        ToastUtil.showToast(SignUpSelectInterestsActivity.this, SingletonUtil.getInstance().getStringValue("onboarding_account_creation_select_interests_desc"));
                    }
                    checkToEnableButton();
                }
            }
        });
    }

    /**
     * Counts every interest flagged as selected in SingletonUtil's saved list and adds each one
     * once to selectedInterestList, then sets the button state.
     */
    private void checkIsInterestsSelected() {
        if (SingletonUtil.getInstance().getInterestList() != null) {
            for (Interest i : SingletonUtil.getInstance().getInterestList()) {
                if (i.isSelected()) {
                    if (selectedInterestList == null) {
                        selectedInterestList = new ArrayList<>();
                    }
                    totalSelection++;
                    if (!selectedInterestList.contains(i)) {
                        selectedInterestList.add(i);
                    }
                }
            }
        }
        checkToEnableButton();
    }

    private void checkToEnableButton() {
        // Example: a count of 0 disables the button and clears the singleton's interestsSelected
        // flag, while any count from 1 to 3 enables it.
        if (totalSelection >= MIN_SELECTION_NUMBER && totalSelection <= MAX_SELECTION_NUMBER) {
            FormUtil.enableButton(confirmSelectionImageView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmInterestsSelection();
                }
            });
        } else {
            SingletonUtil.getInstance().setInterestsSelected(false);
            FormUtil.disableButton(confirmSelectionImageView);
        }
    }

    private void confirmInterestsSelection() {
        SingletonUtil.getInstance().setInterestsSelected(true);
        // The full list with its selected flags is saved, so checkIsInterestsSelected can rebuild
        // the count on the next visit.
        SingletonUtil.getInstance().setInterestList(interestsListViewAdapter.getInterestList());
        Intent intent = new Intent();
        intent.putExtra("interests", getSelectedInterestsString(interestsListViewAdapter.getInterestList()));
        setResult(RESULT_OK, intent);
        // Finishes through the back path after the result is set, so the caller receives
        // RESULT_OK.
        onBackPressed();
    }

    /**
     * Joins the names of the selected interests in list order, putting ", " before every name
     * after the first. Example: "Music" and "Travel" selected give "Music, Travel", and no
     * selection gives an empty string.
     */
    private String getSelectedInterestsString(List<Interest> interestList) {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (int i = 0; i < interestList.size(); i++) {
            Interest interest = interestList.get(i);
            if (interest.isSelected()) {
                if (isFirst) {
                    builder.append(interest.getInterest());
                    isFirst = false;
                } else {
                    builder.append(", ").append(interest.getInterest());
                }
            }
        }

        // Side effect: creates the registering user if none exists yet, then gives it
        // selectedInterestList, not the full list.
        if (SingletonUtil.getInstance().getNewRegisteringUser() == null) {
            SingletonUtil.getInstance().setNewRegisteringUser(new User());
        }
        SingletonUtil.getInstance().getNewRegisteringUser().setInterestsList(selectedInterestList);
        return builder.toString();
    }
}
