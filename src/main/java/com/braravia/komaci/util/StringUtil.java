package com.braravia.komaci.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.Locale;

public class StringUtil {

    /**
     * True for null and for "", false otherwise. A string of spaces is not empty.
     */
    public static boolean isNullOrEmpty(String value){
        return value==null || value.isEmpty();
    }

    /**
     * Shortens a count with K, M or B and at most one decimal, dropping a ".0". Example: 1000
     * gives "1K", 1250 gives "1.3K", 999999 gives "1M", 2500000 gives "2.5M". Below 1000 the
     * digits are returned as they are.
     */
    public static String formatNumber(long number){
        String[] suffixes = {"", "K", "M", "B"};
        double value = number;
        int index = 0;
        // 999.95 and above would round to "1000.0", so they move to the next suffix.
        while(Math.abs(value)>=999.95 && index<suffixes.length-1){
            value /= 1000;
            index++;
        }
        String text = String.format(Locale.ENGLISH, "%.1f", value);
        if(text.endsWith(".0")){
            text = text.substring(0, text.length()-2);
        }
        return text+suffixes[index];
    }

    /**
     * Puts the text on the system clipboard as plain text.
     */
    public static void copyToClipboard(Context context, String text){
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
