/*
 * Arranges child views in rows that wrap, as chips or tags are often shown. onMeasure and onLayout
 * walk the visible children in the same order with the same break rule, so the rows laid out match
 * the size that was measured. A child's width and height include its margins, a row is as tall as
 * its tallest child, and GONE children take no space. The LayoutParams overrides give every child
 * margin-aware params, which both passes rely on when they cast.
 */
package com.braravia.komaci.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child would not fit
 * in the width. Children's margins are kept (see LayoutParams), and a line is as tall as its
 * tallest child.
 */
public class FlowLayoutDetail extends ViewGroup {

    public FlowLayoutDetail(Context context) {
        super(context);
    }

    public FlowLayoutDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width no row ever breaks, so all children sit on one line.
        int availableWidth = (widthMode == MeasureSpec.UNSPECIFIED)
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Children get unbounded height and so take their natural height; the row height comes
        // from them.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int lineWidth = 0;
        int lineHeight = 0;
        int widestLine = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE){
                continue;
            }
            // The width spec is passed on as given, so a child's width is limited by this layout's
            // width minus its padding and the child's margins.
            measureChildWithMargins(child, widthMeasureSpec, 0, childHeightSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // Requiring lineWidth > 0 puts a child wider than the row alone on its own row instead
            // of leaving an empty row first. Example: with 300 px available and children 120, 120
            // and 120 wide, the third breaks (240 + 120 = 360 > 300) and the first row's height is
            // added.
            if(lineWidth > 0 && lineWidth + childWidth > availableWidth){
                totalHeight += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
            widestLine = Math.max(widestLine, lineWidth);
        }
        // Adds the last row; with no visible children the height stays 0, so only padding remains.
        totalHeight += lineHeight;

        int width = resolveSize(widestLine + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Walks the children the same way as onMeasure, within the width this layout was given.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Breaks against the final width, so rows match the measured ones only when that width
        // equals the width measured.
        int availableWidth = (r - l) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE){
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            if(x > 0 && x + childWidth > availableWidth){
                y += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            // x and y count from the padding edge; the left and top margins then offset the child
            // within its slot.
            int left = getPaddingLeft() + x + lp.leftMargin;
            int top = getPaddingTop() + y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    /**
     * Returning false makes ViewGroup convert the params through generateLayoutParams(p), so the
     * casts in both passes hold.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Width, height and margins of a child; margins are read from android:layout_margin* in XML.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Copies width and height from plain params; margins start at 0.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
