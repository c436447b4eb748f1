/*
 * Collects the new account's password on one sign-up step. Each edit re-checks through FormUtil
 * whether the field is filled, and turns the next button and the keyboard Enter/Done action on or
 * off together. Either action runs proceedToNext, which validates the field. On PASS it stores the
 * trimmed password on SingletonUtil's registering user and asks SignUpActivity for the next page.
 * A tap on the field's end icon switches between masked and plain text, and the host context must
 * come from newInstance.
 */
package com.braravia.komaci.fragment_sign_up;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.braravia.komaci.util.AsteriskPasswordTransformationMethod;
import com.braravia.komaci.util.FormUtil;
import com.braravia.komaci.util.SingletonUtil;

import java.util.ArrayList;
import java.util.List;

public class CreatePasswordFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener {

    private View view;
    private LinearLayout nextImageView;
    private EditText passwordEditText;
    /**
     * Single-element list passed to the FormUtil fill and validation checks; it holds only the
     * password field.
     */
    private List<View> editTextList;
    /**
     * Host activity, set only in newInstance and cast to BaseActivity or SignUpActivity where
     * used.
     */
    private Context context;

    private boolean isPasswordShown;

    /**
     * The arguments bundle stays empty; the context lives only in the field set here.
     */
    public CreatePasswordFragment newInstance(Context context) {

        Bundle arguments = new Bundle();
        CreatePasswordFragment fragment = new CreatePasswordFragment();

        fragment.context = context;
        fragment.isPasswordShown = false;

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_sign_up_create_password, container, false);

        // A fragment not made through newInstance has no context, so no views are wired and the
        // user is sent to the splash screen instead.
        if (context == null) {
            ((BaseActivity) getContext()).startSplashScreenActivity(getContext());
        } else {
            initializeComponents();
        }

        return view;
    }

    private void initializeComponents() {

        LinearLayout parentView = view.findViewById(R.id.panel_parent);
        ((BaseActivity) context).setupUI(parentView);

        nextImageView = view.findViewById(R.id.imageView_next);

        TextView nextTextView = view.findViewById(R.id.button_next);
        nextTextView.setText(SingletonUtil.getInstance().getStringValue("label_next"));

        passwordEditText = view.findViewById(R.id.editText_password);
        passwordEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        passwordEditText.addTextChangedListener(this);
        passwordEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A tap on the trailing drawable toggles password visibility
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // The hit area is the width of the right-hand compound drawable (index 2),
                    // counted back from the field's right edge; returning true consumes the
                    // release so the EditText does not handle it itself.
                    if(event.getRawX() >= (passwordEditText.getRight() - passwordEditText.getCompoundDrawables()[2].getBounds().width())) {
                        togglePasswordVisibility();
                        return true;
                    }
                }

                return false;
            }
        });

        editTextList = new ArrayList<>();
        editTextList.add(passwordEditText);

        TextView titleTextView = view.findViewById(R.id.textView_title);
        titleTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_password"));

        TextView hintTextView = view.findViewById(R.id.textView_create_password);
        hintTextView.setText(SingletonUtil.getInstance().getStringValue("field_create_password"));

        TextView descTextView = view.findViewById(R.id.textView_desc);
        descTextView.setText(SingletonUtil.getInstance().getStringValue("onboarding_account_creation_password_desc"));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {

        if (FormUtil.checkAllFieldsFilled(editTextList)) {

            FormUtil.enableButton(nextImageView, new SingleClickListener() {

                @Override
                protected void onSingleClick(View v) {

                    ((BaseActivity) context).eventTracking(getString(R.string.ga_category_account_creation), getString(R.string.ga_event_action_enter_password));

                    proceedToNext();
                }
            });

            // Enter/Done advances only while the field is filled; the else branch removes the
            // listener so an empty field cannot submit from the keyboard.
            passwordEditText.setOnEditorActionListener(this);

        } else {

            FormUtil.disableButton(nextImageView);
            passwordEditText.setOnEditorActionListener(null);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Either a hardware Enter key event or the soft keyboard's Done action advances; returning
        // false leaves the default editor handling in place.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            proceedToNext();
        }

        return false;
    }

    private void togglePasswordVisibility() {

        if(isPasswordShown) {
            isPasswordShown = false;
            // The icon matches the state being entered: the hide icon goes with masked text and
            // the show icon with plain text, where a null transformation method shows the
            // characters as typed.
            passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_hidepassword, 0);
            passwordEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        } else {
            isPasswordShown = true;
            passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_showpassword, 0);
            passwordEditText.setTransformationMethod(null);
        }

        // After the transformation swap the cursor is put back after the last character; for
        // "abc1" the selection goes to 4.
        passwordEditText.setSelection(passwordEditText.getText().toString().length());
    }

    private void proceedToNext() {

        ((BaseActivity) context).hideKeyboard();

        // With no default branch, any result other than the three below does nothing.
        switch (FormUtil.validateFormFields(editTextList)) {

            case PASS:
                // Leading and trailing spaces are trimmed off before the password is stored.
                SingletonUtil.getInstance().getNewRegisteringUser().setPassword(passwordEditText.getText().toString().trim());
                ((SignUpActivity) context).showNextPage(context);
                break;

            case FAILED:
                // A failed check greys the next button out until the next edit re-enables it.
                FormUtil.disableButton(nextImageView);
                break;

            case INVALID_PASSWORD:
                // An invalid password only shows a one-button dialog; the typed text stays so the
                // user can correct it.
                SingleButtonDialog dialog = new SingleButtonDialog(context,
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_password_title"),
                        SingletonUtil.getInstance().getStringValue("dialog_invalid_password_message"),
                        SingletonUtil.getInstance().getStringValue("button_okay"),
                        null);
                dialog.show();
                break;
        }
    }
}
