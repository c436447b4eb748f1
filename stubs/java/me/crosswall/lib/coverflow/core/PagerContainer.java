/*
 * Stand-in for the coverflow library's PagerContainer (me.crosswall.lib.coverflow): not served
 * by any registry reachable here; only the members this app calls.
 */
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A FrameLayout around a ViewPager narrower than itself, so the neighbouring pages show beside
 * the current one. It does not clip its children, and touches that land beside the pager are
 * handed to the pager, so the visible neighbours can be swiped too. Its ViewPager must be a
 * direct child declared in XML.
 */
public class PagerContainer extends FrameLayout {

    private ViewPager viewPager;

    public PagerContainer(Context context) {
        super(context);
        setClipChildren(false);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child instanceof ViewPager){
                viewPager = (ViewPager) child;
                break;
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Only reached by touches no child took, i.e. those beside the pager. They are moved into
     * the pager's coordinates and dispatched to it; the whole gesture follows the first touch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        event.offsetLocation(-viewPager.getLeft(), -viewPager.getTop());
        boolean handled = viewPager.dispatchTouchEvent(event);
        event.offsetLocation(viewPager.getLeft(), viewPager.getTop());
        return handled;
    }
}
