/*
 * Stand-in for the third-party danmaku library (com.opendanmaku), DanmakuItem: one line of
 * (possibly styled) text that scrolls from a start x position to the left edge of a DanmakuView.
 * Written from the app's callers only.
 */
package com.opendanmaku;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

public class DanmakuItem {

    private final StaticLayout layout;
    private final int width;
    private final int height;
    /** 滚动速度，像素/秒 */
    private final float speed;
    private float x;
    private float y;
    private long lastTime = -1;

    /**
     * @param context context for the default text size and the speed in dp
     * @param content the text; spans (colour, size) are drawn as given
     * @param startX  x position where the item appears, usually the view's width (enters from the right)
     */
    public DanmakuItem(Context context, CharSequence content, int startX) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                context.getResources().getDisplayMetrics()));
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        CharSequence text = content == null ? "" : content;
        width = Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(text, paint)));
        layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        height = layout.getHeight();
        speed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                context.getResources().getDisplayMetrics());
        x = startX;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    float getX() {
        return x;
    }

    void setY(float y) {
        this.y = y;
    }

    /** Moves the item by the time passed since the last step. */
    void step(long now) {
        if (lastTime >= 0) {
            x -= speed * (now - lastTime) / 1000f;
        }
        lastTime = now;
    }

    /** True once the item has fully left the view on the left side. */
    boolean isOut() {
        return x + width < 0;
    }

    void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }
}
