/*
 * Stand-in for the third-party danmaku library (com.opendanmaku), DanmakuView: a View that
 * scrolls DanmakuItems from right to left in horizontal lanes. Items added before show() wait
 * and start moving once the view is shown. Written from the app's callers only.
 */
package com.opendanmaku;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DanmakuView extends View {

    private final LinkedList<DanmakuItem> waiting = new LinkedList<DanmakuItem>();
    private final List<DanmakuItem> running = new ArrayList<DanmakuItem>();
    /** 每条弹道上最后进入的弹幕 */
    private DanmakuItem[] laneLast = new DanmakuItem[0];
    private boolean shown;
    private final int laneGap;

    public DanmakuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        laneGap = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    /** Queues an item; it scrolls as soon as a lane is free and the view is shown. */
    public void addItem(DanmakuItem item) {
        if (item == null) {
            return;
        }
        waiting.add(item);
        invalidate();
    }

    /** Starts (or resumes) drawing and moving the items. */
    public void show() {
        shown = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    private void placeWaiting(int viewWidth, int viewHeight) {
        if (waiting.isEmpty()) {
            return;
        }
        int laneHeight = waiting.getFirst().getHeight() + laneGap;
        int lanes = Math.max(1, viewHeight / Math.max(1, laneHeight));
        if (laneLast.length != lanes) {
            DanmakuItem[] resized = new DanmakuItem[lanes];
            System.arraycopy(laneLast, 0, resized, 0, Math.min(lanes, laneLast.length));
            laneLast = resized;
        }
        Iterator<DanmakuItem> it = waiting.iterator();
        while (it.hasNext()) {
            DanmakuItem item = it.next();
            int lane = -1;
            for (int i = 0; i < lanes; i++) {
                DanmakuItem last = laneLast[i];
                // A lane is free once its last item is completely inside the view.
                if (last == null || last.isOut() || last.getX() + last.getWidth() + laneGap < viewWidth) {
                    lane = i;
                    break;
                }
            }
            if (lane < 0) {
                return;
            }
            item.setY(lane * laneHeight + laneGap / 2f);
            laneLast[lane] = item;
            running.add(item);
            it.remove();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shown) {
            return;
        }
        placeWaiting(getWidth(), getHeight());
        long now = SystemClock.uptimeMillis();
        Iterator<DanmakuItem> it = running.iterator();
        while (it.hasNext()) {
            DanmakuItem item = it.next();
            item.step(now);
            if (item.isOut()) {
                it.remove();
                continue;
            }
            item.draw(canvas);
        }
        if (!running.isEmpty() || !waiting.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }
}
