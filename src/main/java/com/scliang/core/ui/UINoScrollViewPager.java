/*
 * Refuses every touch: it never intercepts its children's touches and never takes its own, so
 * swipes pass on and pages change only from code.
 */
package com.scliang.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that does not swipe: pages change only through setCurrentItem.
 */
public class UINoScrollViewPager extends ViewPager {
    public UINoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
