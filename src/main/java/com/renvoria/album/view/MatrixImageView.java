/*
 * Image view that manages its own transform: with scale type MATRIX, fitCenter places the
 * drawable, and it is recomputed whenever a new drawable is set or the view's size changes. All
 * touch events go to a GestureDetector, which reports confirmed single taps and double taps to the
 * optional listeners; a double tap does not also report a single tap.
 */
package com.renvoria.album.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 用矩阵把图片居中缩放显示，单击、双击通过监听器报告。
 */
public class MatrixImageView extends ImageView {

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    public interface OnDoubleTapListener {
        void onDoubleTap();
    }

    private final GestureDetector mGestureDetector;
    private final Matrix mMatrix = new Matrix();
    private OnSingleTapListener singleTapListener;
    private OnDoubleTapListener doubleTapListener;

    public MatrixImageView(Context context) {
        this(context, null);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event claims the gesture; otherwise the view would
                // not receive the later events needed to recognise taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) singleTapListener.onSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapListener != null) doubleTapListener.onDoubleTap();
                return true;
            }
        });
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = listener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is returned and ImageView's own handling is not called, so click
        // listeners set on this view never fire.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Refits after every drawable change; during construction the width is 0, so the call
        // returns early and onSizeChanged fits later.
        fitCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCenter();
    }

    /** 图片按比例缩放到控件内并居中 */
    private void fitCenter() {
        Drawable d = getDrawable();
        // Waits until the view has been laid out and the drawable has a size; drawables without an
        // intrinsic size report -1 and are left untransformed.
        if (d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // Example: a 400x200 image in a 1000x1000 view scales by min(2.5, 5) = 2.5 to 1000x500 and
        // is shifted down (1000 - 500) / 2 = 250 to sit centred.
        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // Takes effect because the scale type is MATRIX; mMatrix is reused for every fit.
        setImageMatrix(mMatrix);
    }
}
