/*
 * Sets the height of an activity's content view to match the window's visible area whenever that
 * area changes, such as when the soft keyboard opens or closes. A global layout listener
 * registered on the content child rechecks the height on each layout pass. It writes a new height
 * and requests layout only when the measured height differs from the last one recorded.
 */
package com.braravia.komaci.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.braravia.komaci.R;

public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.

    public static void assistActivity (Activity activity) {
        // No reference is kept here; the instance stays alive through the layout listener
        // registered in its constructor.
        new AndroidBug5497Workaround(activity);
    }

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always sets a height.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private Activity activity;

    private AndroidBug5497Workaround(Activity activity) {
        this.activity=activity;

        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the view given to setContentView, which is
        // why the content view must already be set.
        mChildOfContent = content.getChildAt(0);

        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A loss of more than a quarter of the root height counts as the keyboard being shown.
            // With root 2000 and usable 1200 the difference is 800, which is above 500, so height
            // = 2000 - 800 = 1200. With usable 1900 the difference is 100 and the height is 1900.
            if (heightDifference > (usableHeightSansKeyboard/4)) {

                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                frameLayoutParams.height = usableHeightNow;
            }
            mChildOfContent.requestLayout();
            // Recording the height stops the requestLayout from retriggering a resize on the
            // layout pass it causes.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int statusBarHeight = (int) activity.getResources().getDimension(R.dimen.height_status_bar);
        // Visible frame height plus the status bar dimension; for a frame from 80 to 1280 with a
        // 60-pixel status bar, the result is 1200 + 60 = 1260.
        return (r.bottom - r.top)+statusBarHeight;//note we include statusbar's height
    }

}
