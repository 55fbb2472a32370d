/*
 * Stand-in for the third-party pull-to-refresh library (com.handmark.pulltorefresh.library),
 * PullToRefreshBase: a LinearLayout that holds one refreshable view and turns an over-scroll
 * past its start (or its end) into a refresh callback. Written from the app's callers only.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls start a refresh. */
    public enum Mode {
        /** Only pulling down from the top. */
        PULL_FROM_START,
        /** Pulling down from the top and pulling up from the bottom. */
        BOTH
    }

    /** One callback for both directions. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Separate callbacks for the pull down (refresh) and the pull up (load more). */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** 拖动距离与手指移动距离之比 */
    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    private final int mTouchSlop;
    private float mInitialX, mInitialY;
    private boolean mBeingDragged;
    private boolean mDragFromStart;
    private int mPullDistance;
    private boolean mRefreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Builds the wrapped view (called once, from the constructor). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the wrapped view shows its first row at the top, so a pull down may begin. */
    protected abstract boolean isReadyForPullStart();

    /** True when the wrapped view shows its last row at the bottom, so a pull up may begin. */
    protected abstract boolean isReadyForPullEnd();

    /** Shows the pull in progress: distance in pixels, and whether releasing now would refresh. */
    protected abstract void onPullProgress(boolean fromStart, int distance, boolean releaseToRefresh);

    /** Shows the refreshing state at the start (header) or the end (footer). */
    protected abstract void onRefreshingShown(boolean fromStart);

    /** Hides any pull or refresh indicator. */
    protected abstract void onResetShown();

    /** Distance in pixels a pull has to reach to start a refresh. */
    protected abstract int getRefreshThreshold();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        if (mode != null) {
            mMode = mode;
        }
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    /** Ends the current refresh: the header or footer goes away and new pulls are accepted again. */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mBeingDragged = false;
        mPullDistance = 0;
        onResetShown();
    }

    private boolean pullStartEnabled() {
        return mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH;
    }

    private boolean pullEndEnabled() {
        return mMode == Mode.BOTH;
    }

    private void startRefresh(boolean fromStart) {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        mBeingDragged = false;
        onRefreshingShown(fromStart);
        // The listener may call onRefreshComplete() at once; the state above is already set.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (fromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mRefreshing || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = event.getX();
                mInitialY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged) {
                    checkDragStart(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        return mBeingDragged;
    }

    private void checkDragStart(MotionEvent event) {
        float dy = event.getY() - mInitialY;
        float dx = event.getX() - mInitialX;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        if (dy > 0 && pullStartEnabled() && isReadyForPullStart()) {
            mBeingDragged = true;
            mDragFromStart = true;
        } else if (dy < 0 && pullEndEnabled() && isReadyForPullEnd()) {
            mBeingDragged = true;
            mDragFromStart = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRefreshing || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when the wrapped view did not take the touch (e.g. an empty list).
                mInitialX = event.getX();
                mInitialY = event.getY();
                mBeingDragged = false;
                return pullStartEnabled() || pullEndEnabled();
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged) {
                    checkDragStart(event);
                }
                if (mBeingDragged) {
                    float dy = event.getY() - mInitialY;
                    if (mDragFromStart ? dy < 0 : dy > 0) {
                        dy = 0;
                    }
                    mPullDistance = Math.round(Math.abs(dy) / FRICTION);
                    onPullProgress(mDragFromStart, mPullDistance, mPullDistance >= getRefreshThreshold());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && mPullDistance >= getRefreshThreshold()) {
                        startRefresh(mDragFromStart);
                    } else {
                        mPullDistance = 0;
                        onResetShown();
                    }
                    return true;
                }
                break;
        }
        return false;
    }
}
