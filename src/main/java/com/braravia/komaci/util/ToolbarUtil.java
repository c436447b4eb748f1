package com.braravia.komaci.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braravia.komaci.R;
import com.braravia.komaci.listener.SingleClickListener;

/**
 * Fills the shared toolbar layout (res/layout/toolbar.xml): a left icon, a logo, a title and a
 * right icon. Each setup method sets all four parts, so a toolbar can be set up again with
 * another form.
 */
public class ToolbarUtil {

    /**
     * Shows the title, and the left icon with its listener when iconResId is not 0. A null title
     * leaves the title empty.
     */
    public static void setupToolbar(View toolbar, String title, int iconResId, SingleClickListener listener){
        setupIcon((ImageView) toolbar.findViewById(R.id.imageView_toolbar_left), iconResId, listener);
        setupIcon((ImageView) toolbar.findViewById(R.id.imageView_toolbar_right), 0, null);
        toolbar.findViewById(R.id.imageView_toolbar_logo).setVisibility(View.GONE);
        setupTitle(toolbar, title);
    }

    /**
     * As setupToolbar, plus the right icon with its own listener.
     */
    public static void setupIconsToolbar(View toolbar, String title, int leftIconResId, SingleClickListener leftListener, int rightIconResId, SingleClickListener rightListener){
        setupToolbar(toolbar, title, leftIconResId, leftListener);
        setupIcon((ImageView) toolbar.findViewById(R.id.imageView_toolbar_right), rightIconResId, rightListener);
    }

    /**
     * Shows only the logo image: no title and no icons.
     */
    public static void setupImageToolbar(View toolbar, int imageResId){
        setupToolbar(toolbar, null, 0, null);
        toolbar.findViewById(R.id.textView_toolbar_title).setVisibility(View.GONE);
        ImageView logoImageView = toolbar.findViewById(R.id.imageView_toolbar_logo);
        logoImageView.setImageResource(imageResId);
        logoImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows only the title.
     */
    public static void setupTextToolbar(View toolbar, String title){
        setupToolbar(toolbar, title, 0, null);
    }

    /**
     * Changes the title and leaves the icons as they are.
     */
    public static void updateToolbarTitle(Activity activity, View toolbar, String title){
        setupTitle(toolbar, title);
    }

    private static void setupTitle(View toolbar, String title){
        TextView titleTextView = toolbar.findViewById(R.id.textView_toolbar_title);
        titleTextView.setText(title);
        titleTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Icon 0 hides the view and drops its listener.
     */
    private static void setupIcon(ImageView iconImageView, int iconResId, SingleClickListener listener){
        if(iconResId!=0){
            iconImageView.setImageResource(iconResId);
            iconImageView.setOnClickListener(listener);
            iconImageView.setVisibility(View.VISIBLE);
        }else{
            iconImageView.setOnClickListener(null);
            iconImageView.setVisibility(View.GONE);
        }
    }
}
