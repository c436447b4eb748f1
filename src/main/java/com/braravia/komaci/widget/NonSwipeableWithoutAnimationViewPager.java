package com.braravia.komaci.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A NonSwipeableViewPager that jumps straight to the requested page instead of scrolling to it.
 */
public class NonSwipeableWithoutAnimationViewPager extends NonSwipeableViewPager {

    public NonSwipeableWithoutAnimationViewPager(Context context) {
        super(context);
    }

    public NonSwipeableWithoutAnimationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Also used by TabLayout when a tab is selected, so tab switches show no page animation either.
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }
}
