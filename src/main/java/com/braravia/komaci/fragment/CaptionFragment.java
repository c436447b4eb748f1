package com.braravia.komaci.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braravia.komaci.R;
import com.braravia.komaci.activity.BaseActivity;
import com.braravia.komaci.listener.SingleClickListener;
import com.braravia.komaci.util.StringUtil;

/**
 * One page of the caption pager: a card with one suggested caption. Tapping the card copies the
 * caption, so the user can paste it into the post on the chosen channel.
 */
public class CaptionFragment extends BaseFragment {

    private Context context;
    private View view;
    private String message;

    private TextView captionTextView;

    /**
     * The fields are set on the new instance, not on this one.
     */
    public CaptionFragment newInstance(Context context, String message) {
        Bundle args = new Bundle();
        CaptionFragment captionFragment = new CaptionFragment();
        captionFragment.context = context;
        captionFragment.message = message;
        captionFragment.setArguments(args);
        return captionFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_caption, container, false);
        // context is only set in newInstance. A fragment recreated through the no-arg constructor
        // arrives here with null and goes to the splash screen.
        if(context == null) {
            ((BaseActivity)getContext()).startSplashScreenActivity(getContext());
        }
        else {
            initializeComponents();
        }
        return view;
    }

    private void initializeComponents() {
        captionTextView = view.findViewById(R.id.textView_caption);
        captionTextView.setText(message);

        View captionPanel = view.findViewById(R.id.panel_caption);
        captionPanel.setOnClickListener(new SingleClickListener() {
            @Override
            protected void onSingleClick(View v) {
                // Copies the text shown on the card.
                StringUtil.copyToClipboard(context, captionTextView.getText().toString());
            }
        });
    }
}
