package com.braravia.komaci.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Shows the message as a short toast.
     */
    public static void showToast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
