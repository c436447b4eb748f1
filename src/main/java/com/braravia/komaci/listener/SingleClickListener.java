/*
 * Click listener that drops any click arriving within 800 ms of the previous one and passes the
 * rest to onSingleClick.
 */
package com.braravia.komaci.listener;

import android.os.SystemClock;
import android.view.View;

public abstract class SingleClickListener implements View.OnClickListener {
    /**
     * A single click event shall only occur once between this set duration
     */
    private static final long MIN_CLICK_INTERVAL = 800;


    private long mLastClickTime;

    @Override
    public final void onClick(View v) {
        long currentClickTime = SystemClock.uptimeMillis();
        long elapsedTime = currentClickTime - mLastClickTime;
        // The time is recorded even for dropped clicks, so tapping every 500 ms keeps dropping
        // every tap after the first. A new instance starts at 0, so its first click passes.
        mLastClickTime = currentClickTime;

        if(elapsedTime <= MIN_CLICK_INTERVAL){
            return;
        }

        onSingleClick(v);
    }

    protected abstract void onSingleClick(View v);
}
