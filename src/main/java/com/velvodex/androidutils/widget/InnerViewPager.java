/*
 * A ViewPager that also reports taps: it records where a touch went down and, when the finger
 * lifts within the touch slop on both axes, calls the listener before the normal pager handling.
 */
package com.velvodex.androidutils.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 可报告单击的ViewPager: 按下与抬起之间移动不超过触摸阈值时视为一次单击
 */
public class InnerViewPager extends ViewPager {

    private OnSingleTouchListener onSingleTouchListener;

    private float downX;
    private float downY;
    private final int touchSlop;

    public InnerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The system's drag threshold in pixels, scaled for the screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Each axis is checked on its own, so with a slop of 8 a move of 8 right and 8
                // down still counts as a tap; a swipe that ends near its start also counts,
                // because only the end point is compared.
                if (Math.abs(ev.getX() - downX) <= touchSlop && Math.abs(ev.getY() - downY) <= touchSlop) {
                    onSingleTouch();
                }
                break;
        }
        // Every event still reaches the pager, so a tap does not block paging.
        return super.dispatchTouchEvent(ev);
    }

    private void onSingleTouch() {
        if (onSingleTouchListener != null) {
            onSingleTouchListener.onSingleTouch();
        }
    }

    public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }

    /**
     * 单击监听
     */
    public interface OnSingleTouchListener {
        void onSingleTouch();
    }
}
