package com.braravia.komaci.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The onboarding quote pager: a WrapContentViewPager that, once started, moves on by one page
 * every few seconds and returns to the first page after the last one. It stops when it leaves
 * the window.
 */
public class QuoteViewPager extends WrapContentViewPager {

    private static final long AUTO_SCROLL_INTERVAL = 4000;

    private final Handler autoScrollHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if(adapter != null && adapter.getCount() > 0){
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
            }
            autoScrollHandler.postDelayed(this, AUTO_SCROLL_INTERVAL);
        }
    };

    public QuoteViewPager(Context context) {
        super(context);
    }

    public QuoteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calling it again restarts the interval rather than adding a second timer.
     */
    public void startAutoScroll() {
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        autoScrollHandler.postDelayed(autoScrollRunnable, AUTO_SCROLL_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        super.onDetachedFromWindow();
    }
}
