/*
 * ViewPager whose paging by touch can be switched off with setSwipeEnable; paging starts on.
 */
package com.soldetra.soldetra.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixedViewPager extends ViewPager {

    private boolean isSwipeEnable = true;

    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled this returns false, so the pager neither intercepts nor consumes touches
        // and leaves them to its children and parents.
        return isSwipeEnable ? super.onTouchEvent(ev) : isSwipeEnable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSwipeEnable ? super.onInterceptTouchEvent(ev) : isSwipeEnable;
    }

    public void setSwipeEnable(boolean enable) {
        this.isSwipeEnable = enable;
    }

    public boolean isSwipeEnable() {
        return this.isSwipeEnable;
    }
}
