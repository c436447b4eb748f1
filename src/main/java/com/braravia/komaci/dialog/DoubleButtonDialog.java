/*
 * Builds a modal two-choice prompt. The constructor only stores the texts and the optional
 * listener, and onCreate, which Dialog runs on first show, builds the window from them. The fields
 * are final, so different texts need a new dialog.
 */
package com.braravia.komaci.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.util.StringUtil;

/**
 * A message with two buttons side by side (layout dialog_double_button): button 1 on the left,
 * button 2 on the right. Either button calls its listener method, if there is a listener, and
 * dismisses the dialog. An empty or null title hides the title line. Back and outside touches
 * do not close it.
 */
public class DoubleButtonDialog extends Dialog {

    /**
     * Callers implement both methods. Each runs before dismiss, so the dialog is still on screen
     * while it does.
     */
    public interface OnButtonClickListener {
        void onButton1Clicked();

        void onButton2Clicked();
    }

    private final String title;
    private final String message;
    private final String button1Label;
    private final String button2Label;
    private final OnButtonClickListener onButtonClickListener;

    /**
     * Null labels or a null message show as empty text; only the title's visibility depends on
     * being null or empty.
     */
    public DoubleButtonDialog(Context context, String title, String message, String button1Label, String button2Label, OnButtonClickListener onButtonClickListener) {
        super(context);
        this.title = title;
        this.message = message;
        this.button1Label = button1Label;
        this.button2Label = button2Label;
        this.onButtonClickListener = onButtonClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_double_button);
        setCancelable(false);

        TextView titleTextView = findViewById(R.id.textView_dialog_title);
        titleTextView.setText(title);
        titleTextView.setVisibility(StringUtil.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);

        ((TextView) findViewById(R.id.textView_dialog_message)).setText(message);

        TextView button1TextView = findViewById(R.id.textView_dialog_button1);
        button1TextView.setText(button1Label);
        button1TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, so work it starts, such as showing another dialog,
                // begins while this one is still showing.
                if(onButtonClickListener!=null){
                    onButtonClickListener.onButton1Clicked();
                }
                dismiss();
            }
        });

        TextView button2TextView = findViewById(R.id.textView_dialog_button2);
        button2TextView.setText(button2Label);
        button2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onButtonClickListener!=null){
                    onButtonClickListener.onButton2Clicked();
                }
                // This runs with or without a listener, so a null listener turns both buttons into
                // plain close buttons.
                dismiss();
            }
        });
    }
}
