/*
 * Stand-in for the third-party badge library (com.readystatesoftware.viewbadger), BadgeView:
 * a small red TextView badge drawn over the top-right corner of a target view. It is drawn in
 * the target's overlay, so the target keeps its parent, id and layout rules, and the badge
 * follows the target's own visibility. Written from the app's callers only.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BadgeView extends TextView {

    private final View target;
    private final int margin;
    private final Drawable overlay = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            if (getVisibility() != VISIBLE) {
                return;
            }
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measure(spec, spec);
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            layout(0, 0, w, h);
            canvas.save();
            canvas.translate(Math.max(0, target.getWidth() - w - margin), margin);
            BadgeView.this.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    };

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        float density = context.getResources().getDisplayMetrics().density;
        margin = (int) (2 * density);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        bg.setCornerRadius(8 * density);
        setBackground(bg);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        int pad = (int) (4 * density);
        setPadding(pad, 0, pad, 0);
        setMinWidth((int) (8 * density));
        setMinHeight((int) (8 * density));
        setVisibility(GONE);
        // It has no parent to give it layout params, and TextView needs them once it has been measured.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        overlay.setBounds(0, 0, target.getWidth(), target.getHeight());
        target.getOverlay().add(overlay);
        target.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                overlay.setBounds(0, 0, right - left, bottom - top);
            }
        });
    }

    /** Shows the badge over the target. */
    public void show() {
        setVisibility(VISIBLE);
        target.invalidate();
    }

    /** Hides the badge. */
    public void hide() {
        setVisibility(GONE);
        target.invalidate();
    }
}
