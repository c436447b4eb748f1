package com.braravia.komaci.util;

import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.model.PostUrl;
import com.braravia.komaci.model.Validation;

import java.util.List;

/**
 * Form checks and the enabled look of the forms' LinearLayout buttons. Fields are text views
 * (EditTexts); the validators tell the fields apart by their view ids.
 */
public class FormUtil {

    /**
     * Result of the validate methods. FAILED means a field is empty.
     */
    public enum ValidationResult {
        PASS,
        FAILED,
        INVALID_EMAIL,
        INVALID_PASSWORD,
        INVALID_MOBILE_NO,
        INVALID_FIRST_NAME,
        INVALID_LAST_NAME
    }

    private static final int PASSWORD_MIN_LENGTH = 8;

    /**
     * Letters a-z and A-Z, digits, Chinese characters (CJK unified ideographs) and spaces.
     */
    private static final String LETTER_NUMBER_AND_CHINESE_WORD = "[a-zA-Z0-9\\u4e00-\\u9fa5 ]+";

    /**
     * True when every field holds text other than spaces.
     */
    public static boolean checkAllFieldsFilled(List<View> fieldList){
        for(View field : fieldList){
            if(getText(field).isEmpty()){
                return false;
            }
        }
        return true;
    }

    /**
     * True when every spinner has an item past index 0, which holds the hint.
     */
    public static boolean checkAllSpinnersSelected(List<View> spinnerList){
        for(View spinner : spinnerList){
            if(((Spinner) spinner).getSelectedItemPosition()<=0){
                return false;
            }
        }
        return true;
    }

    /**
     * True when at least one of the URL fields holds text other than spaces.
     */
    public static boolean checkAnyFieldsFilled(List<PostUrl> postUrlList){
        for(PostUrl postUrl : postUrlList){
            if(!getText(postUrl.getEditText()).isEmpty()){
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the button clickable with the listener. A button not built yet (null) is left alone:
     * the submission screen checks its story fields while it builds them, before its submit button.
     */
    public static void enableButton(LinearLayout button, View.OnClickListener listener){
        if(button==null){
            return;
        }
        button.setEnabled(true);
        button.setAlpha(1f);
        button.setOnClickListener(listener);
    }

    /**
     * Greys the button out and drops its click listener; a null button as in enableButton.
     */
    public static void disableButton(LinearLayout button){
        if(button==null){
            return;
        }
        button.setEnabled(false);
        button.setAlpha(0.5f);
        button.setOnClickListener(null);
    }

    /**
     * Checks in list order: an empty field gives FAILED; an email field (editText_email) must be
     * an email address; a password field (editText_password, editText_new_password,
     * editText_confirm_new_password) needs at least 8 characters with a letter and a digit. The
     * current password only has to be filled.
     */
    public static ValidationResult validateFormFields(List<View> fieldList){
        for(View field : fieldList){
            String text = getText(field);
            if(text.isEmpty()){
                return ValidationResult.FAILED;
            }
            int id = field.getId();
            if(id==R.id.editText_email){
                if(!Patterns.EMAIL_ADDRESS.matcher(text).matches()){
                    return ValidationResult.INVALID_EMAIL;
                }
            }else if(id==R.id.editText_password || id==R.id.editText_new_password || id==R.id.editText_confirm_new_password){
                if(!isValidPassword(text)){
                    return ValidationResult.INVALID_PASSWORD;
                }
            }
        }
        return ValidationResult.PASS;
    }

    /**
     * The first and last name fields may hold only letters, digits, Chinese characters and
     * spaces. The first field of the list is the first name and the second the last name.
     */
    public static ValidationResult validateLetterNumberAndChineseWordOnly(List<View> fieldList){
        for(int i=0; i<fieldList.size(); i++){
            String text = getText(fieldList.get(i));
            if(text.isEmpty()){
                return ValidationResult.FAILED;
            }
            if(!text.matches(LETTER_NUMBER_AND_CHINESE_WORD)){
                return i==0 ? ValidationResult.INVALID_FIRST_NAME : ValidationResult.INVALID_LAST_NAME;
            }
        }
        return ValidationResult.PASS;
    }

    /**
     * Checks the numbers against the selected country's "mobile" validation: the text must start
     * with the prefix, followed by at least one digit and nothing but digits, and be no shorter
     * than length.min and no longer than length.max (prefix included). Example: prefix "+60", min
     * 12 and max 13 accept "+60123456789" but not "+6012345" or "+6012a".
     */
    public static ValidationResult validateMobileNumberFields(List<View> fieldList, Context context){
        Validation mobileValidation = CacheManagerUtil.getCountrySelected(context).getPurposeValidation("mobile");
        String prefix = mobileValidation.getPrefix();
        for(View field : fieldList){
            String text = getText(field);
            if(text.isEmpty()){
                return ValidationResult.FAILED;
            }
            if(!text.startsWith(prefix)
                    || !text.substring(prefix.length()).matches("[0-9]+")
                    || text.length()<mobileValidation.getLength().getMin()
                    || text.length()>mobileValidation.getLength().getMax()){
                return ValidationResult.INVALID_MOBILE_NO;
            }
        }
        return ValidationResult.PASS;
    }

    private static boolean isValidPassword(String password){
        return password.length()>=PASSWORD_MIN_LENGTH
                && password.matches(".*[a-zA-Z].*")
                && password.matches(".*[0-9].*");
    }

    private static String getText(View field){
        return ((TextView) field).getText().toString().trim();
    }
}
