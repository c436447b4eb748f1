package com.braravia.komaci.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that can size itself to its pages: with wrap width and/or wrap height set, that
 * dimension becomes the widest / tallest of the pages currently held (never more than the space
 * the parent offers, unless the parent leaves it unspecified).
 */
public class WrapContentViewPager extends ViewPager {

    private boolean wrapWidth;
    private boolean wrapHeight;

    public WrapContentViewPager(Context context) {
        super(context);
    }

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWrapWidth(boolean wrapWidth) {
        this.wrapWidth = wrapWidth;
        requestLayout();
    }

    public void setWrapHeight(boolean wrapHeight) {
        this.wrapHeight = wrapHeight;
        requestLayout();
    }

    /**
     * The first pass lets ViewPager create its pages (it populates them while measuring), then
     * the pages are measured against the available space and the pager is measured again with
     * the wrapped dimensions made exact.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if((!wrapWidth && !wrapHeight) || getChildCount() == 0){
            return;
        }

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int childWidthSpec = childMeasureSpec(widthMeasureSpec, getMeasuredWidth(), horizontalPadding, wrapWidth);
        int childHeightSpec = childMeasureSpec(heightMeasureSpec, getMeasuredHeight(), verticalPadding, wrapHeight);

        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE){
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }

        if(wrapWidth){
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth + horizontalPadding, MeasureSpec.EXACTLY);
        }
        if(wrapHeight){
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight + verticalPadding, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A wrapped dimension lets a page take up to the space offered; any other dimension gives the
     * page exactly the size the first pass measured for the pager.
     */
    private int childMeasureSpec(int parentSpec, int measuredSize, int padding, boolean wrap) {
        if(!wrap){
            return MeasureSpec.makeMeasureSpec(Math.max(0, measuredSize - padding), MeasureSpec.EXACTLY);
        }
        if(MeasureSpec.getMode(parentSpec) == MeasureSpec.UNSPECIFIED){
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        return MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(parentSpec) - padding), MeasureSpec.AT_MOST);
    }
}
