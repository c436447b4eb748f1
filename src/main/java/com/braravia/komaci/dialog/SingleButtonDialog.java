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
 * A message with one button (layout dialog_single_button). Clicking the button calls the
 * listener, if any, and dismisses the dialog. An empty title hides the title line. Back and
 * outside touches do not close it, so the button's action always runs.
 */
public class SingleButtonDialog extends Dialog {

    public interface OnButtonClickListener {
        void onButtonClicked();
    }

    private final String title;
    private final String message;
    private final String buttonLabel;
    private final OnButtonClickListener onButtonClickListener;

    public SingleButtonDialog(Context context, String title, String message, String buttonLabel, OnButtonClickListener onButtonClickListener) {
        super(context);
        this.title = title;
        this.message = message;
        this.buttonLabel = buttonLabel;
        this.onButtonClickListener = onButtonClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_single_button);
        setCancelable(false);

        TextView titleTextView = findViewById(R.id.textView_dialog_title);
        titleTextView.setText(title);
        titleTextView.setVisibility(StringUtil.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);

        ((TextView) findViewById(R.id.textView_dialog_message)).setText(message);

        TextView buttonTextView = findViewById(R.id.textView_dialog_button);
        buttonTextView.setText(buttonLabel);
        buttonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onButtonClickListener!=null){
                    onButtonClickListener.onButtonClicked();
                }
                dismiss();
            }
        });
    }
}
