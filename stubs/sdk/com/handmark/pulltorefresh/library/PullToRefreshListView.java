/*
 * Stand-in for the third-party pull-to-refresh library (com.handmark.pulltorefresh.library),
 * PullToRefreshListView: a ListView inside PullToRefreshBase. The ListView carries a header row
 * (pull down) and a footer row (pull up) that stay zero-high until a pull; item positions given
 * to OnItemClickListener therefore count the header row, as the callers expect (position - 1).
 * Written from the app's callers only.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds the inner ListView with a header row and a footer row, each an Indicator whose content
 * height follows the pull. onPullProgress sets the active row to the pull distance, capped at
 * twice its 56dp full height. onRefreshingShown holds that row at full height and collapses the
 * other, and onResetShown collapses both. The header's full height is the threshold handed to the
 * base, and the two ready checks test whether the first or last child sits flush with the padded
 * list edge.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private Indicator mHeader;
    private Indicator mFooter;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The layout's list attributes (divider, selector, scrollbars...) go to the inner list; the
        // id, background and padding stay with this wrapper.
        ListView lv = attrs == null ? new ListView(context) : new ListView(context, attrs);
        lv.setId(View.NO_ID);
        lv.setBackground(null);
        lv.setPadding(0, 0, 0, 0);
        mHeader = new Indicator(context, "下拉刷新", "松开刷新", "正在刷新...");
        mFooter = new Indicator(context, "上拉加载更多", "松开加载更多", "正在加载...");
        lv.addHeaderView(mHeader.row, null, false);
        lv.addFooterView(mFooter.row, null, false);
        lv.setHeaderDividersEnabled(false);
        lv.setFooterDividersEnabled(false);
        return lv;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        if (lv.getChildCount() == 0) {
            return true;
        }
        return lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        int count = lv.getChildCount();
        if (count == 0) {
            return true;
        }
        return lv.getLastVisiblePosition() >= lv.getCount() - 1
                && lv.getChildAt(count - 1).getBottom() <= lv.getHeight() - lv.getPaddingBottom();
    }

    @Override
    protected int getRefreshThreshold() {
        return mHeader.fullHeight;
    }

    @Override
    protected void onPullProgress(boolean fromStart, int distance, boolean releaseToRefresh) {
        Indicator indicator = fromStart ? mHeader : mFooter;
        indicator.showPull(Math.min(distance, indicator.fullHeight * 2), releaseToRefresh);
        if (!fromStart) {
            ListView lv = getRefreshableView();
            lv.setSelection(lv.getCount() - 1);
        }
    }

    @Override
    protected void onRefreshingShown(boolean fromStart) {
        Indicator indicator = fromStart ? mHeader : mFooter;
        (fromStart ? mFooter : mHeader).hide();
        indicator.showRefreshing();
        ListView lv = getRefreshableView();
        lv.setSelection(fromStart ? 0 : lv.getCount() - 1);
    }

    @Override
    protected void onResetShown() {
        mHeader.hide();
        mFooter.hide();
    }

    /** 头部/底部提示行：进度圈 + 文字，高度随拉动距离变化 */
    private static final class Indicator {
        final FrameLayout row;
        final LinearLayout content;
        final ProgressBar progress;
        final TextView text;
        final String pullText, releaseText, refreshingText;
        final int fullHeight;

        Indicator(Context context, String pullText, String releaseText, String refreshingText) {
            this.pullText = pullText;
            this.releaseText = releaseText;
            this.refreshingText = refreshingText;
            fullHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                    context.getResources().getDisplayMetrics());

            row = new FrameLayout(context);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            content = new LinearLayout(context);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER);

            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            progress.setIndeterminate(true);
            content.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            text = new TextView(context);
            text.setTextColor(Color.GRAY);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setPadding(fullHeight / 6, 0, 0, 0);
            content.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            row.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            hide();
        }

        private void setContentHeight(int height) {
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            lp.height = height;
            content.setLayoutParams(lp);
        }

        void showPull(int height, boolean releaseToRefresh) {
            content.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            text.setText(releaseToRefresh ? releaseText : pullText);
            setContentHeight(height);
        }

        void showRefreshing() {
            content.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            text.setText(refreshingText);
            setContentHeight(fullHeight);
        }

        void hide() {
            content.setVisibility(View.GONE);
            setContentHeight(0);
        }
    }
}
