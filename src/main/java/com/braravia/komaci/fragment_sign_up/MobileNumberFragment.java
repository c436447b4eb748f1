/*
 * Collects the mobile number during sign-up. The field is seeded with the selected country's
 * mobile prefix, capped at that country's maximum length, and kept starting with the prefix on
 * every edit. The next button and the keyboard Enter/Done action are active only while the field
 * passes FormUtil's filled check. Both lead to proceedToNext, which validates the number and
 * either shows an error dialog or stores it on the registering user and advances.
 */
package com.braravia.komaci.fragment_sign_up;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.activity.SignUpActivity;
import com.braravia.komaci.dialog.SingleButtonDialog;
import com.braravia.komaci.fragment.BaseFragment;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.model.Validation;
import com.braravia.komaci.util.CacheManagerUtil;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;

import java.util.ArrayList;
import java.util.List;

public class MobileNumberFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener {
    private View view;
    private Context context;

    private EditText mobileNumberEditText;
    private LinearLayout nextImageView;
    private List<View> editTextList;

    /**
     * Mobile rules of the selected country, read once in initializeComponents; the text watcher
     * uses its prefix on every edit.
     */
    private Validation mobileValidation;

    public MobileNumberFragment newInstance(Context context) {
        Bundle args = new Bundle();
        MobileNumberFragment fragment = new MobileNumberFragment();
        fragment.context = context;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_up_mobile_number, container, false);

        // The context field is only set by newInstance; without it the fragment returns to the
        // splash screen instead of building its views.
        if (context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            initializeComponents();
        }

        return view;
    }

    private void initializeComponents() {
        LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(parentLayout);

        mobileNumberEditText = (EditText) view.findViewById(R.id.editText_mobile_number);
        nextImageView = (LinearLayout) view.findViewById(R.id.imageView_next);

        TextView nextButtonLabelTextView = (TextView) view.findViewById(R.id.button_next);
        nextButtonLabelTextView.setText(SingletonUtil.getInstance().getStringValue("label_next"));

        String mobileNumberTitleString = SingletonUtil.getInstance().getStringValue("onboarding_account_creation_mobile_number");
        TextView mobileNumberTitleTextView = (TextView) view.findViewById(R.id.textView_title);
        mobileNumberTitleTextView.setText(mobileNumberTitleString);

        String mobileNumberFieldString = SingletonUtil.getInstance().getStringValue("field_mobile_number");
        TextView mobileNumberFieldTextView = (TextView) view.findViewById(R.id.textView_mobile);
        mobileNumberFieldTextView.setText(mobileNumberFieldString);

        String mobileNumberDescString = SingletonUtil.getInstance().getStringValue("onboarding_account_creation_mobile_number_note");
        TextView mobileNumberDescTextView = (TextView) view.findViewById(R.id.textView_desc);
        mobileNumberDescTextView.setText(mobileNumberDescString);

        mobileValidation = CacheManagerUtil.getCountrySelected(context).getPurposeValidation("mobile");
        // The length cap counts the whole text, prefix included, because the prefix is kept in the
        // field.
        mobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mobileValidation.getLength().getMax())});
        mobileNumberEditText.setText(mobileValidation.getPrefix());
        // Puts the cursor after the seeded prefix so typing appends to it. The watcher is added
        // after this setText, so the seeding does not run the checks.
        mobileNumberEditText.setSelection(mobileNumberEditText.getText().length());

        mobileNumberEditText.addTextChangedListener(this);

        editTextList = new ArrayList<>();
        editTextList.add(mobileNumberEditText);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Moves the cursor to the end before each change to the field.
        Selection.setSelection(mobileNumberEditText.getText(), mobileNumberEditText.getText().length());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit that breaks the prefix resets the field to the prefix alone. For example, with
        // prefix "09", deleting back to "0" gives "09". The reset re-enters this method, now
        // passes the check, and re-evaluates the button.
        if (!s.toString().startsWith(mobileValidation.getPrefix())) {
            mobileNumberEditText.setText(mobileValidation.getPrefix());
            Selection.setSelection(mobileNumberEditText.getText(), mobileNumberEditText.getText().length());
        }

        // Each edit that passes installs a fresh click listener and the editor-action listener;
        // failing removes both, so Enter/Done does nothing while the field check fails.
        if (FormUtil.checkAllFieldsFilled(editTextList)) {
            FormUtil.enableButton(nextImageView, new SingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    // Event tracking
                    ((BaseActivity) context).eventTracking(getString(R.string.ga_category_account_creation), getString(R.string.ga_event_action_enter_mobile_number));

                    proceedToNext();
                }
            });

            mobileNumberEditText.setOnEditorActionListener(this);
        } else {
            FormUtil.disableButton(nextImageView);

            mobileNumberEditText.setOnEditorActionListener(null);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Both a hardware Enter key and the soft keyboard's Done action submit the number.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            proceedToNext();
        }

        // Returning false leaves the event unconsumed, so the default editor handling still runs.
        return false;
    }

    private void proceedToNext() {
        // Only the three listed results act. INVALID_MOBILE_NO shows a dialog whose okay button
        // has no action, and FAILED only disables the button.
        switch (FormUtil.validateMobileNumberFields(editTextList, context)) {
            case INVALID_MOBILE_NO:
                SingleButtonDialog validateDialog = new SingleButtonDialog(context,
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_mobile_no_title"),
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_mobile_no_message"),
                        SingletonUtil.getInstance().getStringValue("button_okay"), null);
                validateDialog.show();
                break;
            case FAILED:
                FormUtil.disableButton(nextImageView);
                break;
            case PASS:
                // Requires a user being registered in SingletonUtil; the trimmed text, prefix
                // included, is stored before the activity moves on.
                SingletonUtil.getInstance().getNewRegisteringUser().setMobileNumber(mobileNumberEditText.getText().toString().trim());
                ((SignUpActivity) context).showNextPage(context);
                break;
            default:
                break;
        }
    }
}
